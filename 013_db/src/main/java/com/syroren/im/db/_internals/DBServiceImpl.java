/*
 * Runs the app's local SQLite database through ORMLite, naming one file per app, region and
 * logged-in user. openService builds an XDBHelper and opens it for writing on HMRContext.work, and
 * the helper's onOpen reports success or failure to the caller's completion. execute runs each
 * action on the static dbQueue and passes it the helper and this object as its DAO set. DAOs made
 * by create are cached in the static cachedDao map, whose lock also guards dbHelper. closeService
 * must clear that cache before the next openService, which asserts it is empty.
 */
package com.syroren.im.db._internals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.db.DBService;
import com.syroren.im.services.user.UserService;
import com.syroren.im.shared.DispatchQueue;
import com.syroren.im.shared.completion.Completion;
import com.syroren.im.shared.completion.CompletionUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import junit.framework.Assert;

public final class DBServiceImpl implements DBService, DBService.DaoSet {
  private static final String TAG = "DBService";

  /**
   * Passed to the helper as the schema version; onUpgrade only logs, so raising it alters no
   * tables.
   */
  private static   int VERSION = 1;

  private                 XDBHelper           dbHelper;
  private static final    DispatchQueue       dbQueue    = new DispatchQueue(new DispatchQueue.WorkerHandler("hmr_db"));
  /**
   * Keys come from daoName, as "table|<name>" or "model|<class>"; the map is also the lock that
   * open, close, create and execute take around dbHelper.
   */
  private static final    Map<String, Dao>    cachedDao  = new HashMap<>();

  @Override
  public Class[] inherentDynamicDependencies() {
    // openService builds the file name from HMR.getMe().getId(), so a logged-in user is needed
    // before opening.
    return new Class[] {
        UserService.class };
  }

  @Override
  public void initService() {
  }

  @Override
  public void openService(@NonNull Completion completion) {
    HMRContext.work.async(() -> {
      synchronized (cachedDao) {
        Assert.assertTrue("资源清理异常", cachedDao.isEmpty());
        // Example: appId 7, region type "a", name "b" and user id 42 give "hmr_7_a_b_42.db";
        // Locale.US keeps the digits ASCII.
        String schemaName = String.format(Locale.US, "hmr_%d_%s_%s_%d.db",
            HMRContext.appId,
            HMRContext.region.type,
            HMRContext.region.name,
            Long.valueOf(HMR.getMe().getId()));

        Log.i(TAG, Trace.once().method("openService").info("VERSION", VERSION).info("DB", schemaName));

        dbHelper = new XDBHelper(HMRContext.getAppContext(), schemaName, VERSION, completion);

        // Opening the writable database triggers onOpen, which reports the result to completion
        dbHelper.getWritableDatabase();
      }
    });
  }

  @Override
  public void closeService() {
    HMRContext.work.async(() -> {
      synchronized (cachedDao) {
        // The cache is cleared before the helper closes, so no DAO tied to the closed connection
        // source stays cached.
        cachedDao.clear();

        if (null != dbHelper) {
          dbHelper.close();
          dbHelper = null;
        }
      }
    });
  }

  /**
   * Reuses the DAO cached under daoName's key or builds one, from fake when it names a table and
   * otherwise from bean; an SQLException is rethrown as a RuntimeException.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> Dao<T, ?> create(DatabaseTableConfig<T> fake, Class<T> bean) {
    String daoName = daoName(fake, bean);

    synchronized (cachedDao) {
      Dao<T, ?> dao = (Dao<T, ?>) cachedDao.get(daoName);

      if (null == dao) {
        // ORMLite's own static DAO cache is cleared before and after, so each DAO is built against
        // the current connection source and cachedDao stays the only cache.
        DaoManager.clearDaoCache();

        try {
          if (null != fake && null != fake.getTableName()) {
            dao = DaoManager.createDao(dbHelper.getConnectionSource(), fake);
          } else {
            dao = DaoManager.createDao(dbHelper.getConnectionSource(), bean);
          }
        } catch (SQLException e) {
          throw new RuntimeException(e);
        }

        DaoManager.clearDaoCache();

        Assert.assertNotNull(dao);
        cachedDao.put(daoName, dao);
      }

      return dao;
    }
  }

  /**
   * Only drops the cached DAO so the next create builds a new one; the table itself is untouched.
   */
  @Override
  public <T> void remove(DatabaseTableConfig<T> fake, Class<T> bean) {
    String daoName = daoName(fake, bean);
    synchronized (cachedDao) {
      cachedDao.remove(daoName);
    }
  }

  /**
   * Example: a fake with table "msg" gives "table|msg", while a null fake with bean com.x.Foo
   * gives "model|com.x.Foo"; the prefixes keep table and class keys apart.
   */
  @NonNull
  private <T> String daoName(DatabaseTableConfig<T> fake, Class<T> bean) {
    String daoName;

    if (null != fake && null != fake.getTableName()) {
      daoName = "table|" + fake.getTableName();
    } else {
      Assert.assertNotNull(
          "如果没有明确的表名，则应提供可以确定表名的Bean类型", bean);
      daoName = "model|" + bean.getName();
    }

    return daoName;
  }

  @Override
  public <Act extends DBService.Action> void execute(@NonNull Act action) {
    execute(action, null);
  }

  @Override
  public <Act extends DBService.Action> void execute(@NonNull Act action, @Nullable Completion completion) {
    // Holding the lock during process keeps open or close from swapping dbHelper mid-action, and
    // create calls inside the action re-enter the same monitor.
    dbQueue.async(() -> {
      try {
        Log.i(TAG, Trace.once().method("execute").msg(action));
        synchronized (cachedDao) {
          action.process(dbHelper, this);
        }
        CompletionUtils.dispatchSuccess(completion);
      } catch (DBService.BreakByGuard e) {
        if (null == e.err) {
          CompletionUtils.dispatchSuccess(completion);
        } else {
          CompletionUtils.dispatchFailure(completion, e.err);
        }
      } catch (SQLException e) {
        com.syroren.im.Error err = new com.syroren.im.Error(1003, "数据库访问异常", e);
        Log.e(TAG, err, Trace.once().method("execute").msg(String.valueOf(e.getCause())));
        CompletionUtils.dispatchFailure(completion, err);
      } catch (Throwable t) {
        com.syroren.im.Error err;

        if (null == HMR.getMe()) {
          err = new com.syroren.im.Error(1011, "Missing login user");
        } else {
          err = new com.syroren.im.Error(
              -1, "Unknown exception: " + t.getLocalizedMessage());
        }

        CompletionUtils.dispatchFailure(completion, err);
      }
    });
  }

  /**
   * onCreate and onUpgrade only log, so this helper creates and migrates no tables itself.
   */
  private static class XDBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Held weakly, so the helper does not keep the caller's completion alive; if it is collected,
     * get() returns null.
     */
    private final WeakReference<Completion>  completion;

    XDBHelper(Context context, String dbName, int version, Completion completion) {
      super(context, dbName, null, version);
      this.completion = new WeakReference<>(completion);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
      Log.i(TAG, Trace.once().method("onCreate"));
    }

    @Override
    public void onUpgrade(
        SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
      Log.i(TAG, Trace.once().method("onUpgrade"));
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
      Log.i(TAG,
          Trace.once().method("onOpen").info("isOpen", db.isOpen()).info("readonly", db.isReadOnly()));

      // Only an open, writable database counts as success; a read-only one reports error 1003.
      if (db.isOpen() && !db.isReadOnly()) {
        CompletionUtils.dispatchSuccess(completion.get());
      } else {
        CompletionUtils.dispatchFailure(
            completion.get(), new com.syroren.im.Error(1003, "Couldn't open database"));
      }
    }
  }
}
