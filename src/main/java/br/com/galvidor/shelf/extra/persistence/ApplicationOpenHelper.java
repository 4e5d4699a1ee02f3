/*
 * Opens the app's SQLite database through ORMLite, using table configuration from a raw resource.
 * Dagger calls the constructor and then sets _upgradeHelper. onUpgrade delegates the schema
 * migration to that field, so the database must not be opened before injection completes. onCreate
 * does nothing.
 */
package br.com.galvidor.shelf.extra.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import br.com.galvidor.shelf.extra.R;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {
    // Database Characteristics
    private static final int DATABASE_VERSION = 30;
    private static final String DATABASE_NAME = "br.com.galvidor.shelf.extra.db";
    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    @Inject
    UpgradeHelper _upgradeHelper;

    @Inject
    public ApplicationOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

        // The count spans the whole process. The first construction goes from 0 to 1 and passes. A
        // second goes from 1 to 2, reverts to 1 and throws.
        if (_instanceCount.incrementAndGet() != 1) {
            // Should never get here
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        _upgradeHelper.upgradeDatabase(db, oldVersion, newVersion);
    }
}
