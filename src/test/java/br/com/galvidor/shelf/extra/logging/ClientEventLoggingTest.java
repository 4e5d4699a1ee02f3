package br.com.galvidor.shelf.extra.logging;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Files;
import java.util.ArrayList;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;

import static org.junit.Assert.assertTrue;

/** Job 26: a server failure the app meets is reported to the logging service. */
public class ClientEventLoggingTest extends AppTestBase {

    /** The sample content, less the collection "more" that the top-level collection lists. */
    @BeforeClass
    public static void serveContentWithoutACollection() throws Exception {
        Files.delete(serveContentCopy().resolve("edge/publication/shelf/view/more.json"));
    }

    @Test
    public void aCollectionTheServerCannotDeliverIsLogged() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("Welcome to Shelf")));
        assertTrue(server.requests.toString(), waitFor(() -> logged() != null));
        String event = logged();
        assertTrue(event, event.contains("code=UpdateError") && event.contains("description=errorType%3DunexpectedResponse")
                && event.contains("accountId=shelf") && event.contains("httpStatusCode%3D404"));
    }

    private static String logged() {
        for (String request : new ArrayList<>(server.requests)) {
            if (request.startsWith("GET /logging/logClientEvent?") && request.contains("httpStatusCode%3D404")) {
                return request;
            }
        }
        return null;
    }
}
