package br.com.galvidor.shelf.extra.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.drawer.DrawerView;
import server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 15: sign in from the drawer through the native sign-in dialog, the authentication model and
 * the sign-in operation against the entitlement service.
 */
public class SignInTest extends AppTestBase {

    @Test
    public void theRightPasswordSignsInAndClosesTheDialog() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        NativeAuthenticationFragment dialog = openSignInFromDrawer(activity);
        server.posts.remove("/entitlement/SignInWithCredentials");

        submit(dialog, "reader@shelf.test", "reader-pass");

        assertTrue(waitFor(() -> drawerItem(root, "Sign Out") != null));
        assertTrue(waitFor(() -> !dialog.isAdded()));
        String body = server.posts.get("/entitlement/SignInWithCredentials");
        assertTrue(body, body.contains("<emailAddress>reader@shelf.test</emailAddress><password>reader-pass</password>"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheDialogSaysSo() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        NativeAuthenticationFragment dialog = openSignInFromDrawer(activity);
        server.posts.remove("/entitlement/SignInWithCredentials");

        submit(dialog, "reader@shelf.test", "wrong-pass");

        TextView error = dialog.getDialog().findViewById(R.id.auth_error_text);
        assertTrue(waitFor(() -> error.getText().length() > 0));
        assertTrue(onScreen(dialog.getDialog().getWindow().getDecorView(), activity.getString(R.string.authenticationFailedNotTemporary)));
        assertTrue(dialog.getDialog().isShowing());
        assertNotNull(drawerItem(root, "Sign In"));
        assertTrue(server.posts.containsKey("/entitlement/SignInWithCredentials"));
    }

    @Test
    public void anEmptyPasswordIsNotSentToTheServer() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        NativeAuthenticationFragment dialog = openSignInFromDrawer(activity);
        server.posts.remove("/entitlement/SignInWithCredentials");

        submit(dialog, "reader@shelf.test", "");
        settle();

        TextView error = dialog.getDialog().findViewById(R.id.auth_error_text);
        assertEquals(activity.getString(R.string.authenticationNoPassword), error.getText().toString());
        assertFalse(server.posts.containsKey("/entitlement/SignInWithCredentials"));
    }

    @Test
    public void anUnreachableSignInServiceIsReportedAsNoNetwork() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        NativeAuthenticationFragment dialog = openSignInFromDrawer(activity);
        server.stop();
        try {
            submit(dialog, "reader@shelf.test", "reader-pass");

            TextView error = dialog.getDialog().findViewById(R.id.auth_error_text);
            assertTrue(waitFor(() -> error.getText().length() > 0));
            assertEquals(activity.getString(R.string.authenticationNoNetwork), error.getText().toString());
            assertNotNull(drawerItem(root, "Sign In"));
        } finally {
            server = new ContentServer(new File("stubs/server/content"), 18080).start();
        }
    }

    /** Taps the drawer's Sign In item and returns the sign-in dialog it shows. */
    public static NativeAuthenticationFragment openSignInFromDrawer(Activity activity) {
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> drawerItem(root, "Sign In") != null));
        drawerItem(root, "Sign In").performClick();
        return signInDialog(activity);
    }

    /** The sign-in dialog shown over the activity. */
    public static NativeAuthenticationFragment signInDialog(Activity activity) {
        assertTrue(waitFor(() -> activity.getFragmentManager().findFragmentByTag("AuthDialog") != null));
        return (NativeAuthenticationFragment) activity.getFragmentManager().findFragmentByTag("AuthDialog");
    }

    /** Types the credentials into the dialog and taps its sign-in button. */
    public static void submit(NativeAuthenticationFragment fragment, String email, String password) {
        Dialog dialog = fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.auth_edit_id)).setText(email);
        ((EditText) dialog.findViewById(R.id.auth_edit_password)).setText(password);
        dialog.findViewById(R.id.auth_button_positive).performClick();
    }

    /** The drawer entry with this label, or null. */
    public static View drawerItem(View root, String label) {
        for (DrawerView drawer : views(root, DrawerView.class)) {
            for (TextView item : views(drawer, TextView.class)) {
                if (label.contentEquals(item.getText())) {
                    return item;
                }
            }
        }
        return null;
    }
}
