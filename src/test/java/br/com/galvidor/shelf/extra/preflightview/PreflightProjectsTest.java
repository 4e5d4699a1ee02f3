/*
 * Checks the preflight projects list against a permissions document written into the served
 * content once for the class. Each test signs in through the shared auth manager first and signs
 * out after, since that session outlives a test. One test waits for the drawer's list and checks
 * that it fetched the permissions. It expects the master's title and only the project the account
 * may proof, then follows the tapped project's CollectionActivity intent. The other opens a
 * project named in the stored preference while the account's projects are unknown, and expects the
 * access-removed dialog to lead back to the drawer.
 */
package br.com.galvidor.shelf.extra.preflightview;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.utils.PreferencesService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 29: the signed-in user's projects from the account service, and opening one. */
@Config(application = AppTestBase.PreflightApplication.class)
public class PreflightProjectsTest extends AppTestBase {

    /** An account without admin rights: a project it may proof, and one it may only read. */
    private static final String PERMISSIONS = "{\"masters\":[{\"id\":\"m1\",\"title\":\"Shelf Publishing\",\"permissions\":[\"member\"],"
            + "\"publications\":[{\"id\":\"archive\",\"title\":\"Archive\",\"name\":\"archive\",\"permissions\":[\"reader\"],"
            + "\"_links\":{\"producer\":{\"href\":\"/publication/archive\"}}},"
            + "{\"id\":\"shelf\",\"title\":\"Shelf\",\"name\":\"shelf\",\"permissions\":[\"producer_preview\"],"
            + "\"_links\":{\"producer\":{\"href\":\"/publication/shelf\"}}}]}]}";

    @BeforeClass
    public static void serveTheseAccounts() throws Exception {
        // Runs once for the class, before any screen asks the server for the account's
        // permissions.
        Files.write(serveContentCopy().resolve("amas/permissions.json"), PERMISSIONS.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void signIn() {
        // login is given no activity; every test here starts signed in.
        AdobeUXAuthManager.getSharedAuthManager().login(null);
    }

    @After
    public void signOut() {
        // Guarded so a test that already signed out does not log out twice.
        if (AdobeUXAuthManager.getSharedAuthManager().isAuthenticated()) {
            AdobeUXAuthManager.getSharedAuthManager().logout();
        }
    }

    @Test
    public void myProjectsListsTheProofableProjectsAndOpensOne() {
        PreflightDrawerActivity drawer = launch(PreflightDrawerActivity.class, new Intent());
        View root = drawer.getWindow().getDecorView();
        // withText returns null until a view with that text exists, so this polls until the list
        // has loaded.
        assertTrue(waitFor(() -> withText(root, "Shelf") != null));
        assertTrue(server.requests.toString(), server.requests.contains("GET /amas/permissions"));
        assertTrue(text(root).contains("Shelf Publishing"));
        // Archive grants only reader, not producer_preview, so it must not be listed.
        assertNull(withText(root, "Archive"));

        // clickable climbs from the label to the row that takes taps.
        PreflightSignInTest.clickable(withText(root, "Shelf")).performClick();
        Intent open = shadowOf(drawer).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), open.getComponent().getClassName());
        // The extra carries the project's name field from the permissions, shelf.
        assertEquals("shelf", open.getStringExtra("PreflightPublication"));
        CollectionActivity project = launch(CollectionActivity.class, open);
        assertTrue(waitFor(() -> text(project.getWindow().getDecorView()).contains("Welcome to Shelf")));
    }

    @Test
    public void aProjectMissingFromTheAccountsIsClosedWithAccessRemoved() {
        // The project last opened, while the account's projects are not (or no longer) known
        MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class).setString("PreflightPublication", "shelf");
        CollectionActivity project = launch(CollectionActivity.class, new Intent().putExtra("PreflightPublication", "shelf"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your access to this project has been removed.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settle lets the dialog's handler finish before the test checks which activity it
        // started.
        settle();
        assertEquals(PreflightDrawerActivity.class.getName(), shadowOf(project).getNextStartedActivity().getComponent().getClassName());
    }
}
