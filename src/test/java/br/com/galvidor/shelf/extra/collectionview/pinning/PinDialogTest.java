/*
 * Checks the dialog the pin button opens once a collection is pinned, has failed or is still
 * downloading. Each test launches the activity and waits for the welcome text. It then taps the
 * pin view from PinTest and waits for the resulting notification or icon. Finally it taps the pin
 * view again and answers the dialog with answer, which checks the question before pressing the
 * button. The button's state is read through its icon, which uses platform drawables for download,
 * done, warning and cancel.
 */
package br.com.galvidor.shelf.extra.collectionview.pinning;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;


import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;


import static br.com.galvidor.shelf.extra.collectionview.pinning.PinTest.icon;
import static br.com.galvidor.shelf.extra.collectionview.pinning.PinTest.notification;
import static br.com.galvidor.shelf.extra.collectionview.pinning.PinTest.pinView;
import static br.com.galvidor.shelf.extra.collectionview.pinning.PinTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: the pin button of a pinned, failed or pinning collection asks to unpin, retry or cancel. */
public class PinDialogTest extends AppTestBase {

    @Test
    public void unpinRemovesThePin() throws Exception {
        CollectionActivity activity = start();
        signIn(activity, "reader@shelf.test", "reader-pass");
        // The first tap pins; the "Download complete" notification marks the download as done.
        pinView(activity).performClick();
        assertTrue(waitFor(() -> notification(activity, "Download complete") != null));

        pinView(activity).performClick();
        // A positive answer unpins: the icon returns to stat_sys_download and the notification is
        // removed.
        answer("Remove the downloaded content of Shelf?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> icon(pinView(activity)) == android.R.drawable.stat_sys_download));
        assertTrue(waitFor(() -> notification(activity, "Download complete") == null));
    }

    /** The guest does not own the collection's protected report, so the pin ends with an error. */
    @Test
    public void failedPinIsRetriedOnRequest() throws Exception {
        // There is no sign-in here, so the pin runs as the guest.
        CollectionActivity activity = start();
        pinView(activity).performClick();
        assertTrue(waitFor(() -> notification(activity, "Some content could not be found.") != null));
        assertTrue(waitFor(() -> icon(pinView(activity)) == android.R.drawable.stat_sys_warning));

        // Signing in as the reader before retrying lets the report download, so the retried pin
        // completes.
        signIn(activity, "reader@shelf.test", "reader-pass");
        pinView(activity).performClick();
        answer("Some content of this collection could not be downloaded. Try again?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> notification(activity, "Download complete") != null));
        // Once the download completes, the icon shows the done drawable.
        assertEquals(android.R.drawable.stat_sys_download_done, icon(pinView(activity)));
    }

    @Test
    public void pinStoppedForLackOfConnectionIsRetriedOnRequest() throws Exception {
        CollectionActivity activity = start();
        signIn(activity, "reader@shelf.test", "reader-pass");
        // Stopping the server before the pin makes the download fail for lack of a connection.
        server.stop();
        pinView(activity).performClick();
        assertTrue(waitFor(() -> notification(activity, "Download stopped: no internet connection.") != null));

        // The server is back before the retry, so the second attempt can complete.
        startServer();
        pinView(activity).performClick();
        answer("The download stopped because there is no internet connection. Try again?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> notification(activity, "Download complete") != null));
    }

    @Test
    public void pinInProgressIsCancelledOnRequest() throws Exception {
        CollectionActivity activity = start();
        // while the test holds the request log, the server answers nothing: the download waits
        synchronized (server.requests) {
            pinView(activity).performClick();
            // The cancel icon marks a download in progress.
            assertTrue(waitFor(() -> icon(pinView(activity)) == android.R.drawable.ic_menu_close_clear_cancel));
            pinView(activity).performClick();
            // The cancel is answered before the lock is released, so no request is served before
            // the download is cancelled.
            answer("Cancel the download of this collection?", DialogInterface.BUTTON_POSITIVE);
        }
        assertTrue(waitFor(() -> icon(pinView(activity)) == android.R.drawable.stat_sys_download));
        // settle runs any work still queued, and the icon and the absent notification are then
        // checked again, so a late completion would be caught.
        settle();
        assertEquals(android.R.drawable.stat_sys_download, icon(pinView(activity)));
        assertNull(notification(activity, "Download complete"));
    }

    private static CollectionActivity start() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        // Waiting for the welcome text ensures the collection has loaded before the pin view is
        // used.
        assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("Welcome to Shelf")));
        return activity;
    }

    /** Checks the pin dialog's question and taps the given button. */
    private static void answer(String question, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be showing, not merely be the latest one created.
        assertTrue(dialog.isShowing());
        assertEquals(question, String.valueOf(shadowOf(dialog).getMessage()));
        // getButton takes a DialogInterface button constant such as BUTTON_POSITIVE.
        dialog.getButton(button).performClick();
    }
}
