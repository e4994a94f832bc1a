/*
 * Defines the contract between queued database work and the service that runs it. Callers pass an
 * Action to execute, optionally with a completion, and the service calls its process method with
 * an OrmLite helper and a DaoSet that supplies DAOs by table config or model class.
 */
package com.syroren.im.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syroren.im._internals.utility.HMRCompletion;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public interface DBService {

    <Act extends Action> void execute(@NonNull Act sql);
    <Act extends Action> void execute(@NonNull Act sql, @Nullable HMRCompletion completion);

    int getOldVersion();
    int getNewVersion();

    interface DaoSet {
        <T> Dao<T, ?> create(DatabaseTableConfig<T> tableConfig, Class<T> modelClass) throws SQLException;
        <T> void remove(DatabaseTableConfig<T> tableConfig, Class<T> modelClass);
    }
    interface Action {
        void process(OrmLiteSqliteOpenHelper helper, DaoSet daoSet) throws SQLException;
    }

    /**
     * Thrown by a guard step to stop a batch; err carries the caller's error, and the
     * package-private constructor means only code in this package creates it.
     */
    public class BreakByGuard extends SQLException {
        public final com.syroren.im.Error err;
        BreakByGuard(com.syroren.im.Error err) {
            this.err = err;
        }
    }
}
