/*
 * Collects database operations into an ordered list and replays them as one DBService.Action. Each
 * builder method wraps one OrmLite call (insert, delete, query, update, table creation or drop) in
 * an anonymous Action, appends it and returns this so calls can be chained. Nothing touches the
 * database until process is called with an open helper and a DaoSet. It then runs the queued steps
 * in the order they were added, and the first exception, including BreakByGuard from a guard step,
 * stops the rest. Query results reach the caller only through the acceptor callbacks, which are
 * invoked during process.
 */
package com.syroren.im.db;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class DBActions implements DBService.Action {

    /**
     * Receives every row of a queryAll step; it is called from inside process, after the query
     * finishes and before any later queued step runs.
     */
    public interface QueryAcceptor<R> {
        void onQueryResults(List<R> results);
    }

    /**
     * Receives the single row of a queryById step, which is null when OrmLite's queryForId finds
     * no row with that id.
     */
    public interface QueryOneAcceptor<R> {
        void onQueryResult(R result);
    }

    /**
     * Checked by a guard step when the batch reaches it; returning true aborts the rest of the
     * batch.
     */
    public interface Guarder {
        boolean shouldBreak();
    }

    /**
     * Queued steps in insertion order; process walks this list front to back, and DBActions keeps
     * no other state.
     */
    private List<DBService.Action> commands = new ArrayList<>();

    /**
     * Queues an insert of model. When tableConfig is null the DAO is chosen from the model's
     * runtime class alone; otherwise the config names the table, so one class can be written to
     * differently named tables.
     */
    public <T> DBActions create(@NonNull final T model, final DatabaseTableConfig<T> tableConfig) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                // The cast is needed because getClass returns Class<? extends T> rather than
                // Class<T>.
                Dao<T, ?> dao = daoSet.create(tableConfig, (Class<T>) model.getClass());
                dao.create(model);
            }

            @Override
            public String toString() {
                String string = "Create | model: " + model;
                if (tableConfig != null) {
                    string += ", table: " + tableConfig.getTableName();
                }
                return string;
            }
        });
        return this;
    }

    /**
     * Like create, but uses OrmLite's createIfNotExists, which inserts only when no row with the
     * model's id is already present.
     */
    public <T> DBActions createIfNotExists(@NonNull final T model, final DatabaseTableConfig<T> tableConfig) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                Dao<T, ?> dao = daoSet.create(tableConfig, (Class<T>) model.getClass());
                dao.createIfNotExists(model);
            }

            @Override
            public String toString() {
                String string = "createIfNotExists | model: " + model;
                if (tableConfig != null) {
                    string += ", table: " + tableConfig.getTableName();
                }
                return string;
            }
        });
        return this;
    }

    /**
     * Queues removal of the row matching model, picking the DAO by tableConfig or, when that is
     * null, by the model's class.
     */
    public <T> DBActions delete(@NonNull final T model, final DatabaseTableConfig<T> tableConfig) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                Dao<T, ?> dao = daoSet.create(tableConfig, (Class<T>) model.getClass());
                dao.delete(model);
            }

            @Override
            public String toString() {
                String string = "Delete | model: " + model;
                if (tableConfig != null) {
                    string += ", table: " + tableConfig.getTableName();
                }
                return string;
            }
        });
        return this;
    }

    public <T, I> DBActions deleteById(@NonNull final Class<T> modelClass, @NonNull final I id) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                Dao<T, I> dao = (Dao<T, I>) daoSet.create((DatabaseTableConfig<T>) null, modelClass);
                dao.deleteById(id);
            }

            @Override
            public String toString() {
                return "DeleteById | modelClass: " + modelClass.getSimpleName() + ", id: " + id;
            }
        });
        return this;
    }

    /**
     * Same as the class overload, but the table comes only from tableConfig, and the class
     * argument to the DaoSet is null.
     */
    public <T, I> DBActions deleteById(@NonNull final DatabaseTableConfig<T> tableConfig, @NonNull final I id) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                Dao<T, I> dao = (Dao<T, I>) daoSet.create(tableConfig, null);
                dao.deleteById(id);
            }

            @Override
            public String toString() {
                return "DeleteById | table: " + tableConfig.getTableName() + ", id: " + id;
            }
        });
        return this;
    }

    /**
     * Removes every row but keeps the table, going through TableUtils and the helper's connection
     * source rather than through a DAO.
     */
    public <T> DBActions deleteAll(@NonNull final Class<T> modelClass) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                TableUtils.clearTable(helper.getConnectionSource(), modelClass);
            }

            @Override
            public String toString() {
                return "DeleteAll | modelClass: " + modelClass.getSimpleName();
            }
        });
        return this;
    }

    /**
     * The config must name its table; when it does not, an error is logged, but the step is still
     * queued.
     */
    public <T> DBActions deleteAll(@NonNull final DatabaseTableConfig<T> tableConfig) {
        if (tableConfig.getTableName() == null)
            Log.e("DBActions", Trace.method("deleteAll")
                    .info("使用tableConfigs进行数据清除时，必须为其指定数据表名", null));
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                TableUtils.clearTable(helper.getConnectionSource(), tableConfig);
            }

            @Override
            public String toString() {
                return "DeleteAll | table: " + tableConfig.getTableName();
            }
        });
        return this;
    }

    /**
     * Queues a full-table read; acceptor gets the whole list, which may be empty, during process.
     */
    public <T> DBActions queryAll(@NonNull final Class<T> modelClass, @NonNull final QueryAcceptor acceptor) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                // Logs the step's description before querying, for example QueryAll | modelClass:
                // User for a class named User.
                Log.i("DBActions", toString());
                Dao<T, ?> dao = daoSet.create((DatabaseTableConfig<T>) null, modelClass);
                List<T> results = dao.queryForAll();
                acceptor.onQueryResults(results);
            }

            @Override
            public String toString() {
                return "QueryAll | modelClass: " + modelClass.getSimpleName();
            }
        });
        return this;
    }

    /**
     * Table-config variant of queryAll; the class passed to the DaoSet is null, so the config
     * alone identifies the table.
     */
    public <T> DBActions queryAll(@NonNull final DatabaseTableConfig<T> tableConfig, @NonNull final QueryAcceptor acceptor) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                Dao<T, ?> dao = daoSet.create(tableConfig, null);
                List<T> results = dao.queryForAll();
                acceptor.onQueryResults(results);
            }

            @Override
            public String toString() {
                return "QueryAll | table: " + tableConfig;
            }
        });
        return this;
    }

    /**
     * Looks up one row by primary key and passes it to acceptor, which receives null when no row
     * has that id.
     */
    public <T, ID> DBActions queryById(@NonNull final Class<T> modelClass, @NonNull final ID id, @NonNull final QueryOneAcceptor acceptor) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                Dao<T, ID> dao = (Dao<T, ID>) daoSet.create((DatabaseTableConfig<T>) null, modelClass);
                acceptor.onQueryResult(dao.queryForId(id));
            }

            @Override
            public String toString() {
                return "QueryById | modelClass: " + modelClass.getSimpleName() + ", id: " + id;
            }
        });
        return this;
    }

    public <T, ID> DBActions queryById(@NonNull final DatabaseTableConfig<T> tableConfig, @NonNull final ID id, @NonNull final QueryOneAcceptor acceptor) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                Dao<T, ID> dao = (Dao<T, ID>) daoSet.create(tableConfig, null);
                acceptor.onQueryResult(dao.queryForId(id));
            }

            @Override
            public String toString() {
                return "QueryById | table: " + tableConfig.getTableName() + ", id: " + id;
            }
        });
        return this;
    }

    /**
     * Queues an update of the row matching the model's id; the DAO is chosen the same way as in
     * create.
     */
    public <T> DBActions update(@NonNull final T model, final DatabaseTableConfig<T> tableConfig) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                Dao<T, ?> dao = daoSet.create(tableConfig, (Class<T>) model.getClass());
                dao.update(model);
            }

            @Override
            public String toString() {
                String string = "Update | model: " + model;
                if (tableConfig != null) {
                    string += ", table: " + tableConfig.getTableName();
                }
                return string;
            }
        });
        return this;
    }

    /**
     * Creates the table for modelClass only if it is absent, then registers its DAO with the
     * DaoSet so later steps in the batch can use it.
     */
    public <T> DBActions createTableIfNeeded(@NonNull final Class<T> modelClass) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                Log.i("DBActions", toString());
                TableUtils.createTableIfNotExists(helper.getConnectionSource(), modelClass);
                // Clears OrmLite's global DAO cache so that a DAO built for the table's earlier
                // state is not handed back, before a fresh one is registered.
                DaoManager.clearDaoCache();
                daoSet.create((DatabaseTableConfig<T>) null, modelClass);
            }

            @Override
            public String toString() {
                return "CreateTableIfNeeded | modelClass: " + modelClass.getSimpleName();
            }
        });
        return this;
    }

    /**
     * Config-based variant; as with deleteAll, a config without a table name is logged as an error
     * but still queued.
     */
    public <T> DBActions createTableIfNeeded(@NonNull final DatabaseTableConfig<T> tableConfig) {
        if (tableConfig.getTableName() == null)
            Log.e("DBActions", Trace.method("createTableIfNeeded")
                    .info("使用tableConfigs新建数据表时，必须为其指定数据表名", null));
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                TableUtils.createTableIfNotExists(helper.getConnectionSource(), tableConfig);
                DaoManager.clearDaoCache();
                daoSet.create(tableConfig, null);
            }

            @Override
            public String toString() {
                return "CreateTableIfNeeded | table: " + tableConfig.getTableName();
            }
        });
        return this;
    }

    /**
     * Drops the table for modelClass. Passing true to dropTable makes OrmLite ignore errors, so a
     * table that does not exist does not end the batch.
     */
    public <T> DBActions dropTableIfExist(@NonNull final Class<T> modelClass) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                TableUtils.dropTable(helper.getConnectionSource(), modelClass, true);
                // After the drop, both OrmLite's cache and the DaoSet forget the DAO, so no later
                // step reuses one bound to the removed table.
                DaoManager.clearDaoCache();
                daoSet.remove((DatabaseTableConfig<T>) null, modelClass);
            }

            @Override
            public String toString() {
                return "DropTableIfExist | modelClass: " + modelClass.getSimpleName();
            }
        });
        return this;
    }

    /**
     * Config-based drop; the table name is required, and its absence is only logged.
     */
    public <T> DBActions dropTableIfExist(@NonNull final DatabaseTableConfig<T> tableConfig) {
        if (tableConfig.getTableName() == null)
            Log.e("DBActions", Trace.method("dropTableIfExist")
                    .info("使用tableConfigs移除数据表时，必须为其指定数据表名", null));
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                TableUtils.dropTable(helper.getConnectionSource(), tableConfig, true);
                DaoManager.clearDaoCache();
                daoSet.remove(tableConfig, null);
            }

            @Override
            public String toString() {
                return "DropTableIfExist | table: " + tableConfig.getTableName();
            }
        });
        return this;
    }

    /**
     * Appends a caller-supplied action unchanged; this can be another DBActions, whose steps then
     * run in place as a nested batch.
     */
    public DBActions custom(@NonNull DBService.Action custom) {
        commands.add(custom);
        return this;
    }

    /**
     * Adds a checkpoint. When guarder.shouldBreak returns true at this point, BreakByGuard
     * carrying errIfBreak is thrown: the steps queued after it never run, while the steps before
     * it have already run.
     */
    public DBActions guard(final com.syroren.im.Error errIfBreak, @NonNull final Guarder guarder) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
                if (guarder.shouldBreak()) {
                    throw new DBService.BreakByGuard(errIfBreak);
                }
            }

            @Override
            public String toString() {
                return "Guard";
            }
        });
        return this;
    }

    /**
     * Wraps plain code as a step with no database access; toString describes it as Custom.
     */
    public DBActions run(@NonNull final Runnable action) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
                action.run();
            }

            @Override
            public String toString() {
                return "Custom";
            }
        });
        return this;
    }

    /**
     * Same as run(Runnable), but name becomes the step's description in logs.
     */
    public DBActions run(final String name, @NonNull final Runnable action) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
                action.run();
            }

            @Override
            public String toString() {
                return name;
            }
        });
        return this;
    }

    /**
     * Runs every queued step with the same helper and DaoSet. There is no catch here, so a
     * SQLException or runtime exception from any step ends the loop and reaches the caller. The
     * list is not cleared, so calling process again replays every step.
     */
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
        for (DBService.Action cmd : commands) {
            cmd.process(helper, daoSet);
        }
    }

    /**
     * Describes the batch. A single step prints only its own text; otherwise each step is wrapped
     * in braces. A create of model m followed by a guard gives DBActions{{Create | model: m},
     * {Guard}}, and an empty batch gives DBActions{}.
     */
    @Override
    public String toString() {
        if (commands.size() == 1) {
            return commands.get(0).toString();
        }
        List<String> names = new ArrayList<>();
        for (DBService.Action act : commands) {
            names.add("{" + act.toString() + "}");
        }
        return "DBActions{" + TextUtils.join(", ", names) + '}';
    }
}
