/*
 * Exercises navigation in the collection activity: drawer rows that show elements of the top-level
 * collection, the toolbar's Up button from an article, and the Back key from a collection opened
 * by a banner link. Helpers take the toolbar's first ImageButton child as the navigation button,
 * send Back as a down and up key pair, and scroll every visible BrowseView. root, navigationButton
 * and scrollDown are left package-visible. Scrolling runs inside the waited condition, so the page
 * moves further on each check until the banner card is shown. One test rewrites the banner links
 * in a served copy of the content and restarts the server afterwards.
 */
package br.com.galvidor.shelf.extra.collectionview;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;

import java.nio.file.Path;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.browseview.view.BrowseView;
import br.com.galvidor.shelf.extra.collectionview.view.ArticleView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the drawer lists the top-level collection's elements; Up and Back walk back. */
public class DrawerUpBackTest extends AppTestBase {

    @Test
    public void drawerItemShowsThatElementOfTheTopLevelCollection() {
        CollectionActivity activity = start();
        View drawer = activity.findViewById(R.id.drawer_list_container);
        navigationButton(activity).performClick();
        assertTrue(waitForTime(() -> onScreen(drawer, "More") && onScreen(drawer, "Settings")));

        row(drawer, "More").performClick();
        // The wait also needs the drawer to be hidden, so tapping a row must close it as well as
        // navigate.
        assertTrue(waitForTime(() -> onScreen(root(activity), "Gallery") && !drawer.isShown()));
        assertEquals("More", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void theDrawerOpensWhileNothingHasFocus() {
        CollectionActivity activity = start();
        View drawer = activity.findViewById(R.id.drawer_list_container);
        // With the current focus cleared, the drawer must still open from the navigation button.
        shadowOf(activity).setCurrentFocus(null);
        navigationButton(activity).performClick();
        assertTrue(waitForTime(() -> onScreen(drawer, "More") && onScreen(drawer, "Settings")));
    }

    @Test
    public void upFromAnOpenedArticleReturnsToTheCards() {
        CollectionActivity activity = start();
        cardOf(root(activity), "Welcome to Shelf").performClick();
        assertTrue(waitForTime(() -> views(root(activity), ArticleView.class).stream().anyMatch(View::isShown)));
        // Opening the article pushes one back-stack entry, and Up must pop it back to zero.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // The toolbar hides over an article; a tap shows it.
        assertFalse(navigationButton(activity).isShown());
        tap(activity, root(activity));
        assertTrue(waitForTime(() -> navigationButton(activity).isShown()));
        navigationButton(activity).performClick();
        assertTrue(waitForTime(() -> onScreen(root(activity), "Welcome to Shelf") && onScreen(root(activity), "Insider Notes")));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void backAfterABannerLinkReturnsToTheCardsThenLeaves() {
        CollectionActivity activity = start();
        assertTrue(waitForTime(() -> {
            scrollDown(activity);
            return cardOf(root(activity), "More to read") != null && cardOf(root(activity), "More to read").isShown();
        }));
        cardOf(root(activity), "More to read").performClick();
        assertTrue(waitForTime(() -> onScreen(root(activity), "Gallery")));
        assertEquals("More", activity.getSupportActionBar().getTitle());

        back(activity);
        // The first Back returns to the Shelf cards and leaves the activity running; the second
        // has nothing left to pop and finishes it.
        assertTrue(waitForTime(() -> onScreen(root(activity), "Shelf") && !onScreen(root(activity), "Gallery")));
        assertEquals("Shelf", activity.getSupportActionBar().getTitle());
        assertFalse(activity.isFinishing());

        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBannerLinkWithoutASchemeLeavesTheCardsShown() throws Exception {
        Path content = serveContentCopy().resolve("edge/publication/shelf");
        for (String json : new String[] {"banner/promo.json", "view/home/elements/1.json"}) {
            // Both the banner file and the home elements page carry the navto link, so both get a
            // scheme-less page name in its place.
            replace(content.resolve(json), "navto://collection/more", "more.html");
        }
        try {
            CollectionActivity activity = start();
            assertTrue(waitForTime(() -> {
                scrollDown(activity);
                return cardOf(root(activity), "More to read") != null && cardOf(root(activity), "More to read").isShown();
            }));
            cardOf(root(activity), "More to read").performClick();
            settle();
            // A card that is still clickable and a title that is still Shelf show that the tap
            // navigated nowhere.
            assertTrue(cardOf(root(activity), "More to read").isClickable());
            assertEquals("Shelf", activity.getSupportActionBar().getTitle());
        } finally {
            server.stop();
            startServer();
        }
    }

    private static CollectionActivity start() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(waitFor(() -> onScreen(root(activity), "Welcome to Shelf")));
        return activity;
    }

    static View root(CollectionActivity activity) {
        return activity.getWindow().getDecorView();
    }

    static ImageButton navigationButton(CollectionActivity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) toolbar.getChildAt(i);
            }
        }
        // A missing button fails the test with a clear message instead of returning null.
        throw new AssertionError("no navigation button");
    }

    private static View row(View drawer, String text) {
        // findFirst().get() throws when no row has exactly this text, which fails the test.
        return views(drawer, TextView.class).stream().filter(view -> text.contentEquals(view.getText())).findFirst().get();
    }

    static void scrollDown(CollectionActivity activity) {
        views(root(activity), BrowseView.class).stream().filter(view -> view.getGlobalVisibleRect(new android.graphics.Rect()))
                .forEach(view -> view.scrollBy(0, 300));
    }

    private static void back(CollectionActivity activity) {
        // A complete key press is a down event followed by an up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
