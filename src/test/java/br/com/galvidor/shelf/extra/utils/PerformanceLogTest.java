/*
 * Checks the performance build's menu commands on the collection screen, and that the main
 * application's menu lacks them. The first test runs the items by their IDs in one fixed sequence
 * against one log file, so each assertion depends on what the earlier items left on disk and in
 * the activity's log state.
 */
package br.com.galvidor.shelf.extra.utils;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 31: the performance build's log commands in the menu (items 1 to 6). */
@Config(application = AppTestBase.PerformanceApplication.class)
public class PerformanceLogTest extends AppTestBase {

    @Test
    public void performanceMenuWritesStopsAndDeletesTheLogs() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("Welcome to Shelf")));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Write Performance Log", menu.findItem(3).getTitle().toString());
        // The log is looked for in the external files folder, or in the internal one when external
        // storage gives null.
        File folder = activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null) : activity.getFilesDir();
        File log = new File(folder, "performance_log.csv");

        activity.onOptionsItemSelected(menu.findItem(3));
        // A missing file reads as an empty string, so a write that did not happen fails the
        // assertion instead of throwing.
        String written = read(log);
        assertTrue(written, written.contains(",APP_LAUNCH,\"App launched\",") && written.contains(",BROWSEVIEW_RENDER,"));

        // After item 4 the file is gone, so the later reads start from an empty log.
        activity.onOptionsItemSelected(menu.findItem(4));
        assertFalse(log.exists());
        // A back press after item 2 leaves no backButton row in the next written log, while a back
        // press after item 1 does.
        activity.onOptionsItemSelected(menu.findItem(2));
        activity.onBackPressed();
        activity.onOptionsItemSelected(menu.findItem(3));
        assertFalse(read(log), read(log).contains("backButton"));
        activity.onOptionsItemSelected(menu.findItem(1));
        activity.onBackPressed();
        activity.onOptionsItemSelected(menu.findItem(3));
        assertTrue(read(log), read(log).contains(",backButton,\"back button pressed\","));

        // Item 5 writes a separate network log in the same folder.
        activity.onOptionsItemSelected(menu.findItem(5));
        assertTrue(read(new File(folder, "network_log.csv")).contains(",NETWORK,rxBytes,"));
        activity.onOptionsItemSelected(menu.findItem(6));
        assertFalse(new File(folder, "coverage.ec").exists());
    }

    @Test
    @Config(application = MainApplication.class)
    public void otherBuildsHaveNoPerformanceMenu() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // A non-empty menu shows the toolbar was filled, so the null for item 3 below does not
        // come from an empty menu.
        assertTrue(menu.size() > 0);
        assertNull(menu.findItem(3));
    }

    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
