/*
 * Tests that server failures the app meets are sent to the stub server's logging endpoint. Before
 * the class runs, a copy of the content is served with the "more" collection's file deleted, so
 * fetching it returns 404. The first test waits for a logClientEvent request carrying that 404.
 * The second signs in as the guest, then edits the copy's entitlement data so the guest's token is
 * unknown, and expects a refused refresh to be logged. The copy is made once for the class, so
 * edits made in one test stay for any test run after it.
 */
package br.com.galvidor.shelf.extra.logging;

import android.content.Intent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;

import static br.com.galvidor.shelf.extra.collectionview.pinning.PinTest.signIn;
import static org.junit.Assert.assertTrue;

/** Job 26: a server failure the app meets is reported to the logging service. */
public class ClientEventLoggingTest extends AppTestBase {

    private static Path content;

    /** The sample content, less the collection "more" that the top-level collection lists. */
    @BeforeClass
    public static void serveContentWithoutACollection() throws Exception {
        content = serveContentCopy();
        // With this file gone the server has nothing for the collection, which gives the 404 the
        // first test expects.
        Files.delete(content.resolve("edge/publication/shelf/view/more.json"));
    }

    @Test
    public void aCollectionTheServerCannotDeliverIsLogged() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("Welcome to Shelf")));
        // The failure message lists every request, to show what the app did ask for.
        assertTrue(server.requests.toString(), waitFor(() -> logged() != null));
        String event = logged();
        // "%3D" is an encoded "=", so the error type and status sit as key=value pairs inside the
        // description parameter.
        assertTrue(event, event.contains("code=UpdateError") && event.contains("description=errorType%3DunexpectedResponse")
                && event.contains("accountId=shelf") && event.contains("httpStatusCode%3D404"));
    }

    @Test
    public void anEntitlementRefreshTheServiceRefusesIsLogged() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> cardOf(root, "Annual Report") != null));
        signIn(activity, "guest@shelf.test", "guest-pass");
        // the guest's password changes elsewhere: the service no longer knows the guest's token
        Path service = content.resolve("entitlement/service.json");
        // Changes "guest-pass" to "new-pass" in the served copy after the sign-in has already
        // succeeded.
        replace(service, "guest-pass", "new-pass");

        // Opening the protected report makes the app refresh its entitlement with the guest's now
        // refused token.
        cardOf(root, "Annual Report").performClick();
        assertTrue(server.requests.toString(), waitFor(() -> new ArrayList<>(server.requests).stream()
                .anyMatch(r -> r.startsWith("GET /logging/logClientEvent?") && r.contains("EntitlementUpdateError"))));
    }

    private static String logged() {
        for (String request : new ArrayList<>(server.requests)) {
            // Only the event carrying a 404 counts, so other logged events are skipped.
            if (request.startsWith("GET /logging/logClientEvent?") && request.contains("httpStatusCode%3D404")) {
                return request;
            }
        }
        return null;
    }
}
