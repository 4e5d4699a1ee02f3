package br.com.galvidor.shelf.extra.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.analytics.AnalyticsAppEvents;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.persistence.upgrades.TypedIdsUpgrade;
import br.com.galvidor.shelf.extra.persistence.upgrades.UnversionedReferenceUpgrade;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.SharedPreferencesFactory;
import br.com.galvidor.shelf.extra.utils.StorageUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Brings the data of an earlier viewer up to date: once per new viewer version at start, and for
 * the database whenever SQLite reports an older database version.
 */
@Singleton
public class UpgradeHelper {
    private static final String PREFERENCES_NAME = "UpgradePrefs";
    private static final String VIEWER_VERSION_KEY = "viewerVersion";

    @Inject SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject EntitlementService _entitlementService;
    @Inject FileUtils _fileUtils;
    @Inject BackgroundExecutor _backgroundExecutor;
    @Inject StorageUtils _storageUtils;
    @Inject SettingsService _settingsService;
    @Inject AnalyticsAppEvents _appEvents;

    @Inject
    public UpgradeHelper() {
    }

    /**
     * Compares the viewer version with the one stored by the last run. A first run is reported to
     * analytics as an install; any version change removes the image caches that earlier viewers
     * left behind.
     */
    public void upgradeViewer() {
        SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String previousVersion = preferences.getString(VIEWER_VERSION_KEY, null);
        String currentVersion = MainApplication.getViewerVersion();

        // The same version means nothing to do. MainApplication.getViewerVersion must not return
        // null here.
        if (currentVersion.equals(previousVersion)) {
            return;
        }

        // No stored version means no earlier run recorded one, so this run counts as an install.
        if (previousVersion == null) {
            DpsLog.i(DpsLogCategory.UPGRADE, "First run of viewer %s", currentVersion);
            _appEvents.trackInstall();
        } else {
            DpsLog.i(DpsLogCategory.UPGRADE, "Viewer upgraded from %s to %s", previousVersion, currentVersion);
        }

        // Deletion runs on the background executor. The version is stored without waiting for it,
        // so an interrupted deletion is not retried on the next start.
        _backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (File dir : _storageUtils.getAndroidUniversalImageLoaderCacheDirectories()) {
                    if (dir.exists()) {
                        long bytes = _fileUtils.recursiveDelete(dir, null);
                        DpsLog.d(DpsLogCategory.UPGRADE, "Deleted old image cache %s (%d bytes)", dir, bytes);
                    }
                }
            }
        });

        preferences.edit().putString(VIEWER_VERSION_KEY, currentVersion).apply();
    }

    /**
     * Runs inside SQLiteOpenHelper's upgrade transaction. Each step runs only while the database
     * still lacks its change, since neither may run twice: ids get their type prefix first, then
     * the unversioned references are built from those ids.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        DpsLog.i(DpsLogCategory.UPGRADE, "Upgrading database from version %d to %d", oldVersion, newVersion);

        // Order matters: the unversioned references are built from ids that already have their
        // type prefix.
        if (hasUntypedIds(db)) {
            TypedIdsUpgrade.execute(db);
        }
        // The presence of this table marks the step as done, so it never runs twice.
        if (!tableExists(db, "unversionedreference")) {
            UnversionedReferenceUpgrade.execute(db);
        }
    }

    public static boolean tableExists(SQLiteDatabase db, String table) {
        // The type filter keeps an index or view with the same name from counting as a table.
        Cursor cursor = db.query("sqlite_master", new String[] { "name" }, "type = ? AND name = ?",
                new String[] { "table", table }, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Typed ids look like "Publication::::{href}"; the publication table tells whether they are in
     * use yet.
     */
    private static boolean hasUntypedIds(SQLiteDatabase db) {
        if (!tableExists(db, "publication")) {
            return false;
        }
        // Only the first row is read, with limit "1". An empty table gives false, so
        // TypedIdsUpgrade is not run.
        Cursor cursor = db.query("publication", new String[] { "id" }, null, null, null, null, null, "1");
        try {
            return cursor.moveToFirst() && !cursor.getString(0).contains("::::");
        } finally {
            cursor.close();
        }
    }
}
