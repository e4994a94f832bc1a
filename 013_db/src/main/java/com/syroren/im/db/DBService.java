/*
 * Declares the service that runs Actions against an ORMLite helper, with a DaoSet for creating and
 * removing DAOs, and an optional Completion.
 */
package com.syroren.im.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.HMR;
import com.syroren.im.shared.completion.Completion;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public interface DBService extends HMR.Service {

    interface DaoSet {
        <T> Dao<T, ?> create(DatabaseTableConfig<T> tableConfig, Class<T> modelClass);
        <T> void remove(DatabaseTableConfig<T> tableConfig, Class<T> modelClass);
    }

    /**
     * Thrown by a guard step to stop a batch; err carries the error supplied to guard.
     */
    class BreakByGuard extends SQLException {
        public final com.syroren.im.Error err;
        BreakByGuard(com.syroren.im.Error err) {
            this.err = err;
        }
    }

    interface Action {
        void process(OrmLiteSqliteOpenHelper helper, DaoSet daoSet) throws BreakByGuard;
    }

    <Act extends Action>
    void execute(@NonNull Act actions);

    <Act extends Action>
    void execute(@NonNull Act actions, @Nullable Completion completion);
}
