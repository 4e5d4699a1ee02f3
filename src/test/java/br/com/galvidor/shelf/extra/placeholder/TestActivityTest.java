/*
 * Drives the debug screen, which is reached from the collection drawer. It shows feature switches
 * whose state survives a relaunch, and a download tester that fetches a URL into the cache and
 * reports on a status line. Views are found by text or type rather than by id. download fills the
 * first edit text and taps Start, and status reads the last text view.
 */
package br.com.galvidor.shelf.extra.placeholder;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.drawer.DrawerMenuItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 31: the debug screen with its switches and its download tester. */
public class TestActivityTest extends AppTestBase {

    @Test
    public void debugScreenKeepsASwitchAndDownloadsAFile() throws Exception {
        CollectionActivity collection = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        // Choosing the drawer item only records the started intent, so the test checks its target
        // and launches TestActivity with that same intent.
        collection.onDrawerItemSelected(new DrawerMenuItem(DrawerMenuItem.ItemType.TEST_ACTIVITY));
        Intent intent = shadowOf(collection).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());
        TestActivity test = launch(TestActivity.class, intent);
        View root = test.getWindow().getDecorView();
        // The switch names must appear in this order, one per line. The message shows the screen's
        // full text on failure.
        assertTrue(text(root), text(root).contains("AutoApplyUpdate\nSkipCollectionBrowsePage\nDisableCardPrefetch\nEnablePdfHyperlinkOutliner\nSimulateLowMemory"));

        withText(root, "SkipCollectionBrowsePage").performClick();
        // A fresh launch reads the switch state anew, so a checked box proves the tap was stored
        // and not just drawn.
        View again = launch(TestActivity.class, intent).getWindow().getDecorView();
        assertTrue(((CheckBox) withText(again, "SkipCollectionBrowsePage")).isChecked());

        download(root, "http://127.0.0.1:18080/legal/terms.html");
        assertTrue(waitFor(() -> status(root).startsWith("Succeeded: ")));
        // The file stored as test_download in the cache dir must match the stub server's content
        // file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/content/legal/terms.html")),
                Files.readAllBytes(new File(test.getCacheDir(), "test_download").toPath()));
    }

    @Test
    public void aDownloadTheServerRefusesShowsTheFailure() {
        // The screen is launched directly with an empty intent, without going through the drawer.
        View root = launch(TestActivity.class, new Intent()).getWindow().getDecorView();
        download(root, "http://127.0.0.1:18080/legal/missing.html");
        // The status text is the assertion message, so a wrong outcome shows what the screen
        // reported.
        assertTrue(status(root), waitFor(() -> status(root).startsWith("Failed: ")));
    }

    private static void download(View root, String url) {
        views(root, EditText.class).get(0).setText(url);
        withText(root, "Start").performClick();
    }

    /** The download tester's status line: the last text view of the screen. */
    private static String status(View root) {
        List<TextView> texts = views(root, TextView.class);
        // Relies on the status line being the last TextView in the order views walks the tree. A
        // text view laid out after it would change what status returns.
        return texts.get(texts.size() - 1).getText().toString();
    }
}
