/*
 * Collects database operations as a list of deferred DBService.Action objects and replays them in
 * order when the whole batch is itself processed as one Action. Each builder method wraps its
 * arguments in an anonymous Action, appends it and returns this, so calls can be chained; nothing
 * touches the database until process runs. Every queued action receives the same
 * OrmLiteSqliteOpenHelper and DaoSet, obtaining DAOs through DaoSet.create. A guard step or any
 * thrown exception ends the run, and the actions after it never execute.
 */
package com.syroren.im.db;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * DBService 批量动作的集合，对集合内的动作依次执行
 */
public final class DBActions implements DBService.Action {

    /**
     * Holds the queued actions in insertion order; process and toString both walk this list, and
     * nothing ever removes entries from it.
     */
    private List<DBService.Action> commands = new ArrayList<>();

    /**
     * Checked when its guard step is reached during process, not when guard is called, so it can
     * see the results of earlier actions in the same batch.
     */
    public interface Guarder {
        boolean shouldBreak();
    }

    /**
     * Receives the list returned by queryForAll, called synchronously from inside process.
     */
    public interface QueryAcceptor<R> {
        void onQueryResults(List<R> results);
    }

    /**
     * Receives the row found by queryForId, or null when no row has that id.
     */
    public interface QueryOneAcceptor<R> {
        void onQueryResult(R result);
    }

    /**
     * tableConfig may be null; the DAO is then resolved from the model's runtime class alone.
     */
    public <T> DBActions create(@NonNull final T model, final DatabaseTableConfig<T> tableConfig){
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
                // Both the config and the runtime class are passed so that DaoSet can pick a DAO
                // by table config when one is given.
                Dao<T, ?> dao = daoSet.create(tableConfig, (Class<T>) model.getClass());
                dao.create(model);
            }

            @Override
            public String toString() {
                String desc = "Create | model: " + model;
                // The table name is only appended when a config was supplied, so class-only
                // actions describe just the model.
                if (tableConfig != null) {
                    desc += ", table: " + tableConfig.getTableName();
                }
                return desc;
            }
        });
        return this;
    }

    /**
     * Same DAO lookup as create, but uses createIfNotExists.
     */
    public <T> DBActions createIfNotExists(@NonNull final T model, final DatabaseTableConfig<T> tableConfig) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
                Dao<T, ?> dao = daoSet.create(tableConfig, (Class<T>) model.getClass());
                dao.createIfNotExists(model);
            }

            @Override
            public String toString() {
                String desc = "createIfNotExists | model: " + model;
                if (tableConfig != null) {
                    desc += ", table: " + tableConfig.getTableName();
                }
                return desc;
            }
        });
        return this;
    }

    /**
     * Deletes using the model instance; the DAO finds the row from the model's id field.
     */
    public <T> DBActions delete(@NonNull final T model, final DatabaseTableConfig<T> tableConfig){
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
                Dao<T, ?> dao = daoSet.create(tableConfig, (Class<T>) model.getClass());
                dao.delete(model);
            }

            @Override
            public String toString() {
                String desc = "Delete | model: " + model;
                if (tableConfig != null) {
                    desc += ", table: " + tableConfig.getTableName();
                }
                return desc;
            }
        });
        return this;
    }

    /**
     * Resolves the DAO by class only, passing a null table config.
     */
    public <T, I> DBActions deleteById(@NonNull final Class<T> modelClass, @NonNull final I id){
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
                // The cast to Dao<T, I> is unchecked, so an id of the wrong type fails only when
                // the action runs.
                Dao<T, I> dao = (Dao<T, I>) daoSet.create(null, modelClass);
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
     * Mirror of the class-based overload: the DAO is found from the table config and the class
     * argument is null.
     */
    public <T, I> DBActions deleteById(@NonNull final DatabaseTableConfig<T> tableConfig, @NonNull final I id){
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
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
     * Clears every row of the class's table through the connection source, without going through
     * DaoSet.
     */
    public <T> DBActions deleteAll(@NonNull final Class<T> modelClass) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
                TableUtils.clearTable(helper.getConnectionSource(), modelClass);
            }

            @Override
            public String toString() {
                return "DeleteAll | modelClass: " + modelClass.getSimpleName();
            }
        });
        return this;
    }

    public <T> DBActions deleteAll(@NonNull final DatabaseTableConfig<T> tableConfig) {
        // This assertion runs when the step is queued, so a config without a table name fails at
        // build time rather than partway through a batch.
        Assert.assertNotNull("使用tableConfigs进行数据清除时，必须为其指定数据表名", tableConfig.getTableName());
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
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
     * The acceptor is invoked inside process, on whatever thread runs the batch, before the next
     * queued action starts.
     */
    public <T> DBActions queryAll(@NonNull final Class<T> modelClass, @NonNull final QueryAcceptor acceptor) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
                Dao<T, ?> dao = daoSet.create(null, modelClass);
                List<T> rtn = dao.queryForAll();
                acceptor.onQueryResults(rtn);
            }

            @Override
            public String toString() {
                return "QueryAll | modelClass: " + modelClass.getSimpleName();
            }
        });
        return this;
    }

    public <T> DBActions queryAll(@NonNull final DatabaseTableConfig<T> tableConfig, @NonNull final QueryAcceptor acceptor) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
                Dao<T, ?> dao = daoSet.create(tableConfig, null);
                List<T> rtn = dao.queryForAll();
                acceptor.onQueryResults(rtn);
            }

            @Override
            public String toString() {
                return "QueryAll | table: " + tableConfig;
            }
        });
        return this;
    }

    /**
     * Looks up a single row by id and always calls the acceptor, even when the result is null.
     */
    public <T, ID> DBActions queryById(@NonNull final Class<T> modelClass, @NonNull final ID id, @NonNull final QueryOneAcceptor acceptor) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
                Dao<T, ID> dao = (Dao<T, ID>) daoSet.create(null, modelClass);
                T rtn = dao.queryForId(id);
                acceptor.onQueryResult(rtn);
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
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
                Dao<T, ID> dao = (Dao<T, ID>) daoSet.create(tableConfig, null);
                T rtn = dao.queryForId(id);
                acceptor.onQueryResult(rtn);
            }

            @Override
            public String toString() {
                return "QueryById | table: " + tableConfig.getTableName() + ", id: " + id;
            }
        });
        return this;
    }

    /**
     * tableConfig may be null, as in create.
     */
    public <T> DBActions update(@NonNull final T model, final DatabaseTableConfig<T> tableConfig) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
                Dao<T, ?> dao = daoSet.create(tableConfig, (Class<T>) model.getClass());
                dao.update(model);
            }

            @Override
            public String toString() {
                String desc = "Update | model: " + model;
                if (tableConfig != null) {
                    desc += ", table: " + tableConfig.getTableName();
                }
                return desc;
            }
        });
        return this;
    }

    /**
     * Creates the table if it is missing, then registers a DAO for it in daoSet.
     */
    public <T> DBActions createTableIfNeeded(@NonNull final Class<T> modelClass) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
                TableUtils.createTableIfNotExists(helper.getConnectionSource(), modelClass);
                // ORMLite's global DAO cache is cleared after the schema change, so that the
                // following daoSet.create does not reuse a DAO cached before the table existed.
                DaoManager.clearDaoCache();
                // The returned DAO is discarded; the call only makes daoSet hold a DAO for the new
                // table.
                daoSet.create(null, modelClass);
            }

            @Override
            public String toString() {
                return "CreateTableIfNeeded | modelClass: " + modelClass.getSimpleName();
            }
        });
        return this;
    }

    public <T> DBActions createTableIfNeeded(@NonNull final DatabaseTableConfig<T> tableConfig) {
        // Asserted at enqueue time, like deleteAll with a config.
        Assert.assertNotNull("使用tableConfigs新建数据表时，必须为其指定数据表名", tableConfig.getTableName());
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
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

    public <T> DBActions dropTableIfExist(@NonNull final Class<T> modelClass) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
                // The final true tells ORMLite to ignore errors, so dropping a table that does not
                // exist does not throw.
                TableUtils.dropTable(helper.getConnectionSource(), modelClass, true);
                DaoManager.clearDaoCache();
                // Drops daoSet's DAO for the removed table so that later actions cannot use it.
                daoSet.remove(null, modelClass);
            }

            @Override
            public String toString() {
                return "DropTableIfExist | modelClass: " + modelClass.getSimpleName();
            }
        });
        return this;
    }

    public <T> DBActions dropTableIfExist(@NonNull final DatabaseTableConfig<T> tableConfig) {
        // Asserted at enqueue time, like deleteAll with a config.
        Assert.assertNotNull("使用tableConfigs移除数据表时，必须为其指定数据表名", tableConfig.getTableName());
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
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
     * Appends the action unchanged; because DBActions is itself an Action, a whole batch can be
     * nested this way.
     */
    public DBActions custom(@NonNull final DBService.Action action) {
        commands.add(action);
        return this;
    }

    /**
     * errIfBreak may be null; it is only carried inside the BreakByGuard exception for whoever
     * catches it.
     */
    public DBActions guard(final com.syroren.im.Error errIfBreak, @NonNull final Guarder guarder) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws DBService.BreakByGuard {
                // Throwing here is the only built-in way to stop the batch early; actions queued
                // after this guard are skipped.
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
     * The Runnable gets no helper or DaoSet, so it suits in-memory work done between database
     * steps.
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
     * Same as run(Runnable), but the given name becomes the step's description in logs.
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
     * Runs each queued action with the shared helper and daoSet; an exception from any one
     * propagates out and leaves the later actions unexecuted.
     */
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws DBService.BreakByGuard {
        for (DBService.Action action : commands) {
            action.process(helper, daoSet);
        }
    }

    @Override
    public String toString() {
        // A batch of one action is described by that action alone, without the wrapper.
        if (commands.size() == 1) {
            return commands.get(0).toString();
        }

        List<String> desc = new ArrayList<>();
        for (DBService.Action action : commands) {
            desc.add("{" + action.toString() + "}");
        }
        // For example, a guard followed by run(Runnable) gives "DBActions{{Guard}, {Custom}}", and
        // an empty batch gives "DBActions{}".
        return "DBActions{" + TextUtils.join(", ", desc) + '}';
    }
}
