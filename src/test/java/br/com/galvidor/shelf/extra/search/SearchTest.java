/*
 * Checks search end to end against the stub server. search starts the app and finds the SearchView
 * among the toolbar menu's action views. It submits a query and hands the ACTION_SEARCH intent the
 * app started back to the same activity through newIntent. The results screen then differs by
 * query: newsroom shows Insider Notes without the welcome card, tour lists the welcome article
 * whose card opens it, and zebra shows the empty-result message.
 */
package br.com.galvidor.shelf.extra.search;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: a query typed in the HUD's search field comes back as a search intent and shows the results. */
public class SearchTest extends AppTestBase {

    @Test
    public void searchShowsTheMatchingArticlesFromTheServer() {
        ActivityController<CollectionActivity> controller = search("newsroom");
        View decor = controller.get().getWindow().getDecorView();
        assertTrue(waitFor(() -> text(decor).contains("Insider Notes")));
        assertFalse(text(decor), text(decor).contains("Welcome to Shelf"));
        // The request must go to the publication's search endpoint with the query and embed=all.
        assertTrue(server.requests.toString(), server.requests.stream()
                .anyMatch(r -> r.startsWith("GET /edge/publication/shelf/search?q=newsroom&embed=all")));
    }

    @Test
    public void aResultOpensItsArticle() {
        ActivityController<CollectionActivity> controller = search("tour");
        View decor = controller.get().getWindow().getDecorView();
        // Waits for the welcome card with Insider Notes absent, so the results for tour, not the
        // earlier browse list, are on screen.
        assertTrue(waitFor(() -> cardOf(decor, "Welcome to Shelf") != null && !text(decor).contains("Insider Notes")));
        // Requests made before the tap are cut off by index, so only the tap's requests are
        // searched.
        int before = server.requests.size();
        cardOf(decor, "Welcome to Shelf").performClick();
        assertTrue(waitFor(() -> server.requests.subList(before, server.requests.size())
                .contains("GET /edge/publication/shelf/article/welcome;version=1/index.html")));
    }

    @Test
    public void searchWithoutResultsSaysSo() {
        ActivityController<CollectionActivity> controller = search("zebra");
        View decor = controller.get().getWindow().getDecorView();
        assertTrue(text(decor), waitFor(() -> text(decor).contains("No results found.")));
    }

    /** Starts the app, submits the query in the search field and hands the app the intent it started. */
    private static ActivityController<CollectionActivity> search(String query) {
        ActivityController<CollectionActivity> controller =
                Robolectric.buildActivity(CollectionActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        CollectionActivity activity = controller.get();
        assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("Welcome to Shelf")));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        SearchView field = null;
        for (int i = 0; i < menu.size(); i++) {
            // Each menu item with a SearchView must be visible; the loop keeps the last one found.
            if (menu.getItem(i).getActionView() instanceof SearchView) {
                assertTrue(menu.getItem(i).isVisible());
                field = (SearchView) menu.getItem(i).getActionView();
            }
        }
        // Passing true submits the query as if the user pressed search.
        field.setQuery(query, true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        // newIntent delivers the search intent to the running activity instead of starting another
        // one.
        controller.newIntent(intent);
        return controller;
    }
}
