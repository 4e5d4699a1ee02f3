/*
 * Checks the browse page against the test server's content: paging by scrolling, card thumbnails,
 * tapping a collection card, and a layout whose margins leave the columns no room. Each test
 * starts through start(), which waits until the first card's title is on screen. Scrolling sits
 * inside the waited condition, so each time the condition is checked every visible BrowseView
 * moves further down until the next page's cards appear. The layout test edits a served copy of
 * the content and restarts the server in finally.
 */
package br.com.galvidor.shelf.extra.browseview;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.nio.file.Path;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.browseview.view.BrowseView;
import br.com.galvidor.shelf.extra.browseview.view.ImageCardView;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: the browse page pages in more cards as it scrolls, shows their images and opens what is tapped. */
public class BrowseTest extends AppTestBase {

    @Test
    public void scrollingDownShowsTheCardsOfTheNextPage() {
        CollectionActivity activity = start();
        assertTrue(waitForTime(() -> {
            scrollDown(activity);
            return onScreen(root(activity), "More to read") && onScreen(root(activity), "More");
        }));
        // Elements page 1 is the page after the first one, so this request shows that scrolling
        // fetched more cards; the request log is the failure message.
        assertTrue(server.requests.toString(), server.requests.contains("GET /edge/publication/shelf/view/home;version=1/elements/1"));
    }

    @Test
    public void cardImagesComeFromTheServer() throws Exception {
        CollectionActivity activity = start();
        // start() has already waited for this card's title, so the card is found at once; its
        // first ImageView is taken as the thumbnail.
        ImageView thumbnail = views(cardOf(root(activity), "Welcome to Shelf"), ImageView.class).get(0);
        assertTrue(waitForTime(() -> thumbnail.getDrawable() != null));
        assertTrue(server.requests.toString(), server.requests.contains("GET /edge/publication/shelf/images/blue.png"));
    }

    @Test
    public void tappingACollectionCardOpensItsCards() {
        CollectionActivity activity = start();
        assertTrue(waitForTime(() -> {
            scrollDown(activity);
            return card(root(activity), "More") != null && card(root(activity), "More").isShown();
        }));
        card(root(activity), "More").performClick();
        assertTrue(waitForTime(() -> onScreen(root(activity), "Gallery")));
        assertEquals("More", activity.getSupportActionBar().getTitle());
        // Opening the collection pushes exactly one back-stack entry over the browse page.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void marginsThatLeaveNoRoomForTheColumnsAreIgnored() throws Exception {
        Path layout = serveContentCopy().resolve("edge/publication/shelf/layout/grid.json");
        // With a 50% lateral margin and a zero gutter, the margins alone leave the columns no
        // width; the test has no assertion of its own, and start() fails unless the first card
        // still shows.
        replace(layout, "\"lateralMargin\": \"8dip\"", "\"lateralMargin\": \"50%\"");
        replace(layout, "\"gutter\": \"8dip\"", "\"gutter\": \"0dip\"");
        try {
            // the page shows its first card only once the columns get a width
            start();
        } finally {
            // The restart runs in finally, so the server comes back even when start() fails.
            server.stop();
            startServer();
        }
    }

    private static CollectionActivity start() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(waitFor(() -> onScreen(root(activity), "Welcome to Shelf")));
        return activity;
    }

    private static View root(CollectionActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The card whose title is exactly this one. */
    private static ImageCardView card(View root, String title) {
        for (ImageCardView card : views(root, ImageCardView.class)) {
            for (TextView view : views(card, TextView.class)) {
                // contentEquals compares the CharSequence from getText without converting it; the
                // first card in view order with any TextView holding exactly this text is
                // returned.
                if (title.contentEquals(view.getText())) {
                    return card;
                }
            }
        }
        // Null lets callers wait on a card that is not yet laid out, through a != null check.
        return null;
    }

    private static void scrollDown(CollectionActivity activity) {
        // getGlobalVisibleRect returns false for a view with no visible part, so only on-screen
        // browse views are scrolled, each by 300 vertically per call.
        views(root(activity), BrowseView.class).stream().filter(view -> view.getGlobalVisibleRect(new android.graphics.Rect()))
                .forEach(view -> view.scrollBy(0, 300));
    }
}
