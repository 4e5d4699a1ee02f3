/*
 * Tests the toolbar's pin button, which downloads a collection for reading without the server. The
 * first test signs in, clicks the pin, and waits for the pin service intent and the "Download
 * complete" notification. It then checks the icon, the requests made after the click, and that the
 * served files' bytes now sit in app storage. The second test pins, stops the server, forgets
 * Glide's memory and starts again, then expects a card thumbnail from disk alone. The helpers find
 * the pin view in the menu, sign in through a private field, read posted notifications and search
 * storage byte by byte.
 */
package br.com.galvidor.shelf.extra.collectionview.pinning;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toolbar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the pin button of the HUD downloads the collection's articles and card images for offline reading. */
public class PinTest extends AppTestBase {

    @Test
    public void pinDownloadsTheCollectionAndNotifiesWhenDone() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("Welcome to Shelf")));
        // the reader owns the report, the collection's protected article
        signIn(activity, "reader@shelf.test", "reader-pass");
        // Request count before the click, so the slice taken below holds only the pin's downloads
        // and not the start-up or sign-in requests.
        int before = server.requests.size();

        // The click must come after signIn, since the report is protected and is only fetched for
        // its owner.
        pinView(activity).performClick();

        // the pin service shows the download's progress while it runs
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(service -> "dps.action.UPDATE_PIN_DISPLAY".equals(service.getAction()))));
        assertTrue(waitFor(() -> notification(activity, "Download complete") != null));
        // Once done, the pin's image shows the platform's download-done drawable, compared by the
        // resource id it was built from.
        assertEquals(android.R.drawable.stat_sys_download_done, icon(pinView(activity)));

        // Copies the requests made since the click into a list of its own, so the checks and the
        // failure message read one snapshot.
        List<String> fetched = new ArrayList<>(server.requests.subList(before, server.requests.size()));
        // Requests carry ";version=1" in the path, while the stub files below sit under the plain
        // article name.
        assertTrue(fetched.toString(), fetched.contains("GET /edge/publication/shelf/article/welcome;version=1/index.html"));
        assertTrue(fetched.toString(), fetched.contains("GET /edge/publication/shelf/article/report;version=1/page.pdf"));
        // The stub server's file on disk is the reference: its exact bytes must turn up somewhere
        // under the app's directories.
        byte[] page = Files.readAllBytes(new File("stubs/server/content/edge/publication/shelf/article/welcome/index.html").toPath());
        assertTrue("the article is in storage", stored(activity, page));
        byte[] image = Files.readAllBytes(new File("stubs/server/content/edge/publication/shelf/images/banner.png").toPath());
        assertTrue("the card image is in storage", stored(activity, image));
    }

    @Test
    public void pinnedCardImagesShowWhenTheServerIsGone() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("Welcome to Shelf")));
        signIn(activity, "reader@shelf.test", "reader-pass");
        pinView(activity).performClick();
        assertTrue(waitFor(() -> notification(activity, "Download complete") != null));

        // Stopping the server means every request of the new start fails, so only disk caches can
        // supply the image.
        server.stop();
        try {
            // a new start has none of Glide's memory, only what it and the pin left on disk
            forgetGlide();
            // A second launch of the same activity class stands for a fresh start of the app.
            CollectionActivity again = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
            assertTrue(waitFor(() -> cardOf(again.getWindow().getDecorView(), "Welcome to Shelf") != null));
            // The first ImageView inside the card is taken as its thumbnail.
            ImageView thumbnail = views(cardOf(again.getWindow().getDecorView(), "Welcome to Shelf"), ImageView.class).get(0);
            assertTrue(waitForTime(() -> thumbnail.getDrawable() != null));
        } finally {
            // In finally, so the server is back for later tests even when an assertion above
            // fails.
            startServer();
        }
    }

    /** The HUD's pin button of the collection in focus. */
    public static PinView pinView(CollectionActivity activity) {
        // Menu items keep their views as action views, so each item's action view is tested for
        // the PinView type.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            View view = menu.getItem(i).getActionView();
            if (view instanceof PinView) {
                // A pin item that is present but hidden fails the test rather than being clicked.
                assertTrue(menu.getItem(i).isVisible());
                return (PinView) view;
            }
        }
        throw new AssertionError("no pin button");
    }

    /** Signs in as the sign-in screen does, through the activity's authentication model. */
    public static void signIn(CollectionActivity activity, String user, String password) throws Exception {
        // The field is looked up by name, so renaming it in CollectionActivity breaks this helper
        // at run time.
        Field field = CollectionActivity.class.getDeclaredField("_authenticationModel");
        field.setAccessible(true);
        ((AuthenticationModel) field.get(activity)).signIn(user, password).waitForCompletion();
        // Lets the work that follows sign-in finish before the caller goes on.
        settle();
    }

    public static int icon(PinView pinView) {
        // Child 0 of the pin view must be an ImageView, or the cast fails.
        return shadowOf(((ImageView) pinView.getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    /** The posted notification whose text is the given one. */
    public static Notification notification(Context context, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so a notification without text
            // never matches an ordinary string; the first match wins.
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        // Null when no notification has this text yet, which lets callers poll for it.
        return null;
    }

    /** Whether a file with these bytes is in the app's storage. */
    private static boolean stored(Context context, byte[] content) throws Exception {
        List<File> roots = new ArrayList<>();
        // The parent of the files directory is the app's whole data directory, so files, caches
        // and databases under it are all searched.
        roots.add(context.getFilesDir().getParentFile());
        roots.add(context.getCacheDir());
        // The external directories can be null when no external storage is present, which the loop
        // below skips.
        roots.add(context.getExternalFilesDir(null));
        roots.add(context.getExternalCacheDir());
        for (File root : roots) {
            if (root != null && contains(root, content)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(File file, byte[] content) throws Exception {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null when a directory cannot be read, which is treated as empty.
            for (File child : children == null ? new File[0] : children) {
                if (contains(child, content)) {
                    return true;
                }
            }
            return false;
        }
        // Length is compared first, so for example a 10-byte file is rejected against a 2048-byte
        // image without being read.
        return file.length() == content.length && java.util.Arrays.equals(Files.readAllBytes(file.toPath()), content);
    }
}
