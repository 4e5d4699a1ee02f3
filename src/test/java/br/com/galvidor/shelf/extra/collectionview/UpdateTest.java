/*
 * Publishes a second version of the home collection while the activity runs, then checks that both
 * the refresh menu item and a pull-down gesture find it. Before each test a fresh copy of the
 * content is served and kept in _content, so publishVersion2 can rewrite the home view and add an
 * elements page. Refreshing must offer the update while the old card stays, and the new title
 * shows only once the update pill is clicked. The pull gesture must show the new title directly
 * and fetch the home view again. Refreshing with nothing published must not offer an update.
 */
package br.com.galvidor.shelf.extra.collectionview;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.browseview.view.UpdatePill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 21: a new version of the shown collection, published while the app runs, is found by the
 * refresh menu item (the update pill offers it) or by pull-to-refresh (applied at once).
 */
public class UpdateTest extends AppTestBase {

    /**
     * Root of the served content copy, set before each test by serveACopy.
     */
    private File _content;

    @Before
    public void serveACopy() throws Exception {
        _content = serveContentCopy().toFile();
    }

    @Test
    public void refreshFindsTheNewVersionAndThePillShowsIt() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View decor = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> text(decor).contains("Welcome to Shelf")));
        publishVersion2();

        // A true result means the activity handled the refresh item itself.
        assertTrue(activity.onOptionsItemSelected(refreshItem(activity)));
        assertTrue(waitFor(() -> text(decor).contains(activity.getString(R.string.update_available))));
        // The old title must still be there, so the offer alone does not swap the content.
        assertTrue(text(decor), text(decor).contains("Welcome to Shelf"));

        views(decor, UpdatePill.class).stream().filter(View::isShown).findFirst().get().performClick();
        assertTrue(waitFor(() -> text(decor).contains("Welcome back to Shelf")));
    }

    @Test
    public void pullToRefreshAppliesTheNewVersion() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View decor = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> text(decor).contains("Welcome to Shelf")));
        publishVersion2();
        // Requests are counted first, so that only those sent after the gesture are searched.
        int before = server.requests.size();

        // The drag goes down from mid-width at y 300 in steps of 20 to y 1300, with each move
        // timed at down plus half its y (y 320 at +160, y 1300 at +650), and it lifts at +700.
        int x = decor.getWidth() / 2;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 300, 0));
        for (int y = 320; y <= 1300; y += 20) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + y / 2, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, x, 1300, 0));

        assertTrue(text(decor), waitFor(() -> text(decor).contains("Welcome back to Shelf")));
        assertTrue(server.requests.subList(before, server.requests.size()).contains("GET /edge/publication/shelf/view/home?deviceSegment=phone_android"));
    }

    @Test
    public void refreshWithoutANewVersionOffersNoUpdate() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View decor = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> text(decor).contains("Welcome to Shelf")));
        int before = server.requests.size();

        assertTrue(activity.onOptionsItemSelected(refreshItem(activity)));
        assertTrue(waitFor(() -> server.requests.subList(before, server.requests.size()).stream()
                .anyMatch(r -> r.startsWith("GET /edge/publication/shelf/view/home"))));
        // The home view has been fetched again and settle() has run, so the missing offer is not
        // just a refresh that has not happened yet.
        settle();
        assertFalse(text(decor), text(decor).contains(activity.getString(R.string.update_available)));
    }

    /** Publishes version 2 of the home collection, whose first card is version 2 of its article, with a new title. */
    private void publishVersion2() throws Exception {
        File view = new File(_content, "edge/publication/shelf/view");
        // The home view becomes version 2 with the reference home;version=2, and its first
        // elements page points at a new v2 page instead of page 0.
        String home = read(new File(view, "home.json")).replace("\"version\": \"1\"", "\"version\": \"2\"")
                .replace("home;version=1", "home;version=2").replace("/elements/0\"", "/elements/v2\"");
        // The v2 page is page 0 rewritten: its own and next-page references move to version 2, the
        // first card gets the new title and the article's version 2, and replaceFirst bumps only
        // the first version field.
        String elements = read(new File(view, "home/elements/0.json")).replace(";version=1/elements/0", ";version=2/elements/v2")
                .replace(";version=1/elements/1", ";version=2/elements/1").replace("Welcome to Shelf", "Welcome back to Shelf")
                .replace("article/welcome;version=1", "article/welcome;version=2").replaceFirst("\"version\": \"1\"", "\"version\": \"2\"");
        // The new elements page is written before home.json, so any page the new home names
        // already exists once the home changes.
        Files.write(new File(view, "home/elements/v2.json").toPath(), elements.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(view, "home.json").toPath(), home.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static MenuItem refreshItem(CollectionActivity activity) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh_button);
        // Visibility is asserted because the test then selects the item directly instead of
        // tapping it.
        assertTrue(item.isVisible());
        return item;
    }
}
