package br.com.galvidor.shelf.extra.collectionview;

import android.content.Intent;

import org.junit.Test;

import br.com.galvidor.shelf.extra.AppTestBase;

import static org.junit.Assert.assertTrue;

/** Job 1: the launcher start fetches the publication over HTTP and shows the top-level browse page. */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheTopLevelBrowsePageFromTheServer() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("Welcome to Shelf")));
        String shown = text(activity.getWindow().getDecorView());
        // Other cards from the same page must be shown too.
        assertTrue(shown, shown.contains("Insider Notes") && shown.contains("Annual Report"));
        // the story card's "By {author}" field, its token replaced
        assertTrue(shown, shown.contains("By Ana Lima"));
        // Both the config and the publication requests must have been made; their order is not
        // checked.
        assertTrue(server.requests.toString(), server.requests.contains("GET /config/1?role=viewer"));
        assertTrue(server.requests.toString(), server.requests.contains("GET /edge/publication/shelf?deviceSegment=phone_android"));
    }
}
