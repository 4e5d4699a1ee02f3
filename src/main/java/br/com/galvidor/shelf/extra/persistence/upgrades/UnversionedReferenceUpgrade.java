package br.com.galvidor.shelf.extra.persistence.upgrades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.galvidor.shelf.extra.persistence.UpgradeHelper;

/**
 * Creates the unversioned reference table and fills it with the latest version of each versioned entity.
 *
 *
 */
public class UnversionedReferenceUpgrade {
    public static void execute(SQLiteDatabase db) {
        // IF NOT EXISTS lets a rerun keep the table, but the inserts below would then collide on
        // the entityId primary key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");

        // Now populate it with all versioned entities currently existing on the database
        upgradeTable(db, "publication");
        // Publications are loaded before collections; only these two tables are treated as
        // versioned here.
        upgradeTable(db, "collection");
    }

    /**
     * Adds one row per distinct entityId, with current and latest version both set to the row with
     * the newest published value. Missing tables are skipped.
     */
    private static void upgradeTable(SQLiteDatabase db, String table) {
        Cursor c = null;
        Cursor v = null;
        try {
            if (UpgradeHelper.tableExists(db, table)) {
                // Query all the distinct entity ids from the entity elements
                c = db.query(true, table, new String[] { "entityId" }, null, null, null, null, null, null);
                while (c.moveToNext()) {
                    // For each one, we will find all its versions and get the latest (and therefore current) version of the entity
                    String eId = c.getString(0);
                    try {
                        // Rows are sorted newest published first, so row 0 is the latest version;
                        // ties leave the order to SQLite.
                        v = db.query(false, table, new String[]{"id", "published"}, "`entityId` = ?", new String[]{eId}, null, null, "published DESC", null);
                        // As we are ordering by descending published date, just pick the first one
                        v.moveToFirst();
                        String currentVersionId = v.getString(0);

                        // Now insert the row on the table
                        db.execSQL("INSERT INTO  `unversionedreference` (`entityId`, `currentVersion`, `latestVersion`) VALUES (?, ?, ?);", new Object[]{eId, currentVersionId, currentVersionId});
                    } finally {
                        if (v != null) {
                            v.close();
                            // Cleared so the finally block does not close the same cursor again on
                            // the next pass.
                            v = null;
                        }
                    }
                }
            }
        } finally {
            if (c != null) {
                // The outer cursor stays open across all inner queries and is closed even if an
                // insert throws.
                c.close();
            }
        }
    }
}
