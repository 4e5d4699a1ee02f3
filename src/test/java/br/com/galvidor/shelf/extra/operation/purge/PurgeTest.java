/*
 * Checks that stored article content survives only while something holds it, either an article on
 * screen or a pin. Each test starts the collection screen and makes the welcome article's folder
 * outgrow the cache. It then holds the article and lets the app settle, and checks that index.html
 * is still there. Last, it drops the hold and polls until the whole folder is gone.
 */
package br.com.galvidor.shelf.extra.operation.purge;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.model.Article;

import static br.com.galvidor.shelf.extra.collectionview.pinning.PinTest.notification;
import static br.com.galvidor.shelf.extra.collectionview.pinning.PinTest.pinView;
import static br.com.galvidor.shelf.extra.collectionview.pinning.PinTest.signIn;
import static org.junit.Assert.assertTrue;

/**
 * Job 22: once the downloaded content outgrows the cache, what nothing holds (no article on
 * screen, no pin) is purged from storage.
 */
public class PurgeTest extends AppTestBase {

    @Test
    public void anArticleIsPurgedOnceItIsNoLongerShown() throws Exception {
        CollectionActivity activity = start();
        File root = bigWelcomeArticle();

        // Opening the card downloads the article into root. The wait polls until index.html lands
        // there, and settle lets any purge run before the check.
        cardOf(activity.getWindow().getDecorView(), "Welcome to Shelf").performClick();
        assertTrue(waitFor(() -> new File(root, "index.html").isFile()));
        settle();
        assertTrue("the article on screen is kept", new File(root, "index.html").isFile());

        // Leaving the article drops the last hold on it, so the folder goes as a whole, big.bin
        // included.
        activity.onBackPressed();
        assertTrue(waitFor(() -> !root.exists()));
    }

    @Test
    public void pinnedContentIsKeptUntilUnpinned() throws Exception {
        CollectionActivity activity = start();
        File root = bigWelcomeArticle();
        // PinTest's pin helpers are used only after a sign-in here.
        signIn(activity, "reader@shelf.test", "reader-pass");

        pinView(activity).performClick();
        assertTrue(waitFor(() -> notification(activity, "Download complete") != null));
        settle();
        assertTrue("the pinned article is kept", new File(root, "index.html").isFile());

        pinView(activity).performClick();
        // A second tap on the pin asks for confirmation; the positive button unpins, which drops
        // the hold on the folder.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !root.exists()));
    }

    private static CollectionActivity start() {
        // Waits until the welcome card's title is shown before any test acts on the screen.
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View decor = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> text(decor).contains("Welcome to Shelf")));
        return activity;
    }

    /** The welcome article's folder, where a sparse file makes its content take 300 MB, more than the cache keeps. */
    private static File bigWelcomeArticle() throws Exception {
        Article welcome = Article.getDao().queryForId("Article::::/publication/shelf/article/welcome;version=1?deviceSegment=phone_android");
        File root = welcome.getRoot();
        // mkdirs returns false when the folder already exists, so the test fails unless the
        // article has no stored content yet.
        assertTrue(root.mkdirs());
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "big.bin"), "rw")) {
            // 300L << 20 is 300 × 1,048,576 = 314,572,800 bytes; setLength sets that length
            // without writing the bytes.
            big.setLength(300L << 20);
        }
        return root;
    }
}
