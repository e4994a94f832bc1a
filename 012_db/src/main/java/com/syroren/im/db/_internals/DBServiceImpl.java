/*
 * Opens a per-app, per-user SQLite database through an OrmLite open helper, hands out DAOs cached
 * by table name or model class, and runs submitted DBService actions on a background queue named
 * "hmr_db". openService must run before create or execute, because it sets dbHelper, which both
 * use. The open result reaches the caller's completion from the helper's onOpen callback, or from
 * openService itself if opening fails. closeService clears the DAO cache and releases the helper.
 * The cache and queue are static, so every instance shares them.
 */
package com.syroren.im.db._internals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im.HMR;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;
import com.syroren.im._internals.utility.CompletionUtils;
import com.syroren.im._internals.utility.DispatchQueue;
import com.syroren.im._internals.utility.HMRCompletion;
import com.syroren.im._internals.utility.HMRContext;
import com.syroren.im._internals.utility.ServiceProvider;
import com.syroren.im.db.DBService;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** This service provides cached DAOs over the local db.
 * */
public final class DBServiceImpl implements DBService, DBService.DaoSet, ServiceProvider.Service {
    private static final String TAG = "DBService";
    /**
     * Passed to the open helper; a stored file with a lower version goes through onUpgrade, which
     * records both numbers.
     */
    private static final int DB_VERSION = 5;

    private XDBHelper dbHelper;

    @Override
    public void initService() {

    }

    @Override
    public int serviceSort() {
        return 0;
    }

    @Override
    public void openService(@NonNull HMRCompletion completion) {

        // A non-empty cache here means an earlier session's DAOs were never cleared by
        // closeService; this is only logged, and opening goes on.
        if (!cachedDao.isEmpty())
            Log.e("DBServiceImpl", Trace.method("openService")
                    .info("资源清理异常", null));

        String dbName = "";
        try {
            // One file per app and user, e.g. appId 7 and user id 42 give
            // "hmr_7_private_share_42.db". An exception, such as no current user, fails the
            // completion.
            dbName = String.format(Locale.US, "hmr_%d_%s_%s_%d.db",
                    HMRContext.appId,
                    "private",
                    "share",
                    HMR.getMe().getId());
        } catch (Exception e) {
            Log.e(TAG, Trace.method("openService").info("Exception", "Create db name exception!"));
            CompletionUtils.dispatchFailure(completion, new Error(ErrorEnum.DB_ERROR, "Create db name exception"));
            return;
        }

        try {
            Log.i(TAG, Trace.method("openService")
                    .info("VERSION", DB_VERSION)
                    .info("DB", dbName)
                    .info("rid", completion.getRequestId().getId())
            );
            dbHelper = new XDBHelper(HMRContext.getAppContext(), dbName, DB_VERSION, completion);
            // Opening runs onCreate or onUpgrade and then onOpen, which reports success or failure
            // to the completion; below, only exceptions are reported.
            dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            Log.e(TAG, Trace.method("openService")
                    .info("DB", dbName)
                    .info("Exception", "DB open exception!"));
            CompletionUtils.dispatchFailure(completion, new Error(ErrorEnum.DB_ERROR, "DB open exception"));
        } catch (Exception e) {
            Log.e(TAG, Trace.method("openService")
                    .info("Exception", "DB open exception!" + e.toString())
            );
            CompletionUtils.dispatchFailure(completion, new Error(ErrorEnum.DB_ERROR, "DB open run exception"));
        }
    }

    @Override
    public void closeService() {
        // Clearing under the cache lock keeps create from caching a DAO bound to the helper being
        // closed.
        synchronized (cachedDao) {
            cachedDao.clear();

            if (dbHelper != null) {
                Log.i(TAG, Trace.method("closeService").info("VERSION", DB_VERSION));
                // Drops the helper's reference to the open completion before the helper is closed.
                dbHelper.closeService();
                dbHelper.close();
                dbHelper = null;
            }
        }
    }

    @Override
    public <T> Dao<T, ?> create(DatabaseTableConfig<T> tableConfig, Class<T> clazz) throws SQLException {
        String daoName = daoName(tableConfig, clazz);
        synchronized (cachedDao) {
            Dao<T, ?> dao = cachedDao.get(daoName);
            if (dao == null) {
                // Clearing OrmLite's global DAO cache before and after creation stops a DAO tied
                // to an earlier connection source from being reused or kept; cachedDao is this
                // service's only cache.
                DaoManager.clearDaoCache();
                if (null == tableConfig || null == tableConfig.getTableName()) {
                    // If `tableConfig` not provided, find table_info
                    // in `clazz`/`(DatabaseTable)` annotation or table basing on `clazz` name.
                    dao = DaoManager.createDao(dbHelper.getConnectionSource(), clazz);
                } else {
                    dao = DaoManager.createDao(dbHelper.getConnectionSource(), tableConfig);
                }
                DaoManager.clearDaoCache();

                if (dao == null)
                    Log.e(TAG, Trace.method("create").info("dao", null));

                // A null DAO is still stored, so later calls with the same key return null without
                // trying again.
                cachedDao.put(daoName, dao);
            }
            return dao;
        }
    }

    @Override
    public <T> void remove(DatabaseTableConfig<T> tableConfig, Class<T> clazz) {
        String daoName = daoName(tableConfig, clazz);
        cachedDao.remove(daoName);
    }

    /**
     * Builds the cache key, e.g. a null config and class com.x.Msg give "model|com.x.Msg", and a
     * config with table "msgs" gives "table|msgs". Keys from a class and from a config never
     * collide, because their prefixes differ.
     */
    private <T> String daoName(DatabaseTableConfig<T> tableConfig, Class<T> clazz) {
        String daoName;
        if (tableConfig == null || tableConfig.getTableName() == null)
            daoName = "model|" + clazz.getName();
        else
            daoName = "table|" + tableConfig.getTableName();
        return daoName;
    }

    @Override
    public <Act extends DBService.Action> void execute(@NonNull Act act) {
        execute(act, null);
    }

    @Override
    public <Act extends DBService.Action> void execute(@NonNull Act act, @Nullable HMRCompletion completion) {
        // The action runs later on the db queue, so this method returns at once and results reach
        // the caller only through the completion, which may be null.
        dbQueue.async(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, Trace.method("execute").msg(act));
                    act.process(dbHelper, DBServiceImpl.this);
                    CompletionUtils.dispatchSuccess(completion);
                } catch (DBService.BreakByGuard breakByGuard) {
                    if (breakByGuard.err == null) {
                        CompletionUtils.dispatchSuccess(completion);
                    } else {
                        CompletionUtils.dispatchFailure(completion, breakByGuard.err);
                    }
                } catch (SQLException e) {
                    Error err = new Error(ErrorEnum.DB_ERROR, e.getMessage());
                    Log.e(TAG, err);
                    CompletionUtils.dispatchFailure(completion, err);
                } catch (Throwable t) {
                    Error err;
                    // Any other failure is reported as a missing user if no one is logged in;
                    // otherwise it is reported with code -1 and the throwable's message.
                    if (HMR.getMe() == null) {
                        err = new Error(ErrorEnum.BAD_USER_ERROR, "Missing login user");
                    } else {
                        err = new Error(-1, "Unknown exception: " + t.getLocalizedMessage());
                    }
                    CompletionUtils.dispatchFailure(completion, err);
                }
            }
        });
    }


    @Override
    public int getOldVersion() {
        // Both versions are set only by onUpgrade, so they stay 0 when the database was just
        // created or was already at DB_VERSION.
        return dbHelper.oldVersion;
    }

    @Override
    public int getNewVersion() {
        return dbHelper.newVersion;
    }

    /*======================================
     * internals
     *=====================================*/

    private static final DispatchQueue dbQueue = new DispatchQueue(new
            DispatchQueue.WorkerHandler("hmr_db"));
    private static final Map<String, Dao> cachedDao = Collections.synchronizedMap(new HashMap<>());

    /**
     * Holds the open completion weakly until onOpen uses it once; it also records upgrade
     * versions.
     */
    private static class XDBHelper extends OrmLiteSqliteOpenHelper {

        private WeakReference<HMRCompletion> completion;
        protected int oldVersion;
        protected int newVersion;

        XDBHelper(Context ctx, String db, int version, HMRCompletion completion) {
            super(ctx, db, null, version);
            this.completion = new WeakReference<>(completion);
        }

        public void closeService() {
            this.completion = null;
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
            // No tables are created here; DAOs are created on demand by create.
            Log.i(TAG, Trace.method("onCreate"));
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
            Log.i(TAG, Trace.method("onUpgrade"));
            this.oldVersion = oldVersion;
            this.newVersion = newVersion;
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, Trace.method("onDowngrade")
                    .info("oldVersion", oldVersion)
                    .info("newVersion", newVersion)
            );
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            Log.i(TAG, Trace.method("onOpen")
                    .info("isOpen", db.isOpen())
                    .info("readonly", db.isReadOnly())
                    .info("rid", completion == null ? 0L : completion.get().getRequestId().getId())
            );
            // A database that is closed or read-only fails the open, because actions need write
            // access.
            if (!db.isOpen() || db.isReadOnly()) {
                CompletionUtils.dispatchFailure(completion.get(), new Error(ErrorEnum.DB_ERROR, "Couldn't open database"));
            } else
                CompletionUtils.dispatchSuccess(completion.get());

            // Clearing stops any later onOpen call on this helper from signalling the same
            // completion again.
            completion = null;
        }
    }
}
