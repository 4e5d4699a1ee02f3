/*
 * Prepends a type header to stored entity ids across the SQLite schema. Reference columns are
 * rewritten first, then each entity's own id, and every publicationId also gains "urn:". Each
 * table is updated only if UpgradeHelper.tableExists finds it, so missing tables are skipped. Each
 * UPDATE has no WHERE clause and prepends unconditionally, so the method must run exactly once per
 * database.
 */
package br.com.galvidor.shelf.extra.persistence.upgrades;

import android.database.sqlite.SQLiteDatabase;

import br.com.galvidor.shelf.extra.persistence.UpgradeHelper;

/**
 * This is an upgrade that affects basically all entities (EntityId). Adds a type to the Ids
 *
 *
 */
public class TypedIdsUpgrade {
    /**
     * A NULL id stays NULL, since SQLite's || operator yields NULL when either operand is NULL.
     */
    public static void execute(SQLiteDatabase db) {

        // Only tables that exist are updated
        // We need to change all the columns that are associated to entity ids to prepend a typed header to them
        if (UpgradeHelper.tableExists(db, "collection")) {
            // Only layoutId changes here; collection's own id and publicationId are rewritten
            // further down in a separate statement.
            db.execSQL("UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
        }
        if (UpgradeHelper.tableExists(db, "collectionelement")) {
            // Both columns change in one statement, e.g. collectionId 7 becomes Collection::::7
            // and cardTemplateId 3 becomes CardTemplate::::3.
            db.execSQL("UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
        }
        if (UpgradeHelper.tableExists(db, "layoutcardtemplate")) {
            db.execSQL("UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
        }
        if (UpgradeHelper.tableExists(db, "pagedchunk")) {
            db.execSQL("UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
        }
        if (UpgradeHelper.tableExists(db, "tile")) {
            db.execSQL("UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
        }
        if (UpgradeHelper.tableExists(db, "articlesharedresource")) {
            // These prefixes match the ones given to the referenced tables' ids below, so an
            // article value still equals its Article id.
            db.execSQL("UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
        }

        // Finally, we need to change the ids of all entities
        if (UpgradeHelper.tableExists(db, "publication")) {
            // publicationId gets a different header than id: abc becomes urn:abc, while id 5
            // becomes Publication::::5.
            db.execSQL("UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(db, "collection")) {
            db.execSQL("UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(db, "layout")) {
            db.execSQL("UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(db, "cardtemplate")) {
            db.execSQL("UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(db, "article")) {
            db.execSQL("UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(db, "banner")) {
            db.execSQL("UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(db, "sharedresource")) {
            db.execSQL("UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
    }
}
