/*
 * Drives sign-in through the collection screen's drawer and checks the outcome against the content
 * server replacement. It inspects both the drawer's Sign In/Sign Out entry and the requests the
 * server recorded. Native tests type into the dialog's fields, press its button, and read its
 * error text. Before each send they remove the recorded post so an earlier one cannot pass the
 * check. The web test serves a copy of the content switched to web authentication. Robolectric
 * runs no page script, so followThePage fetches and posts the form itself and hands the redirect
 * to the web view's client. Tests that stop or replace the server restart it in finally.
 */
package br.com.galvidor.shelf.extra.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.drawer.DrawerView;
import br.com.galvidor.shelf.extra.content.PdfAssetView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: sign in from the drawer through the native sign-in dialog, the authentication model and
 * the sign-in operation against the entitlement service, or through the service's web sign-in page.
 */
public class SignInTest extends AppTestBase {

    @Test
    public void theRightPasswordSignsInAndClosesTheDialog() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        NativeAuthenticationFragment dialog = openSignInFromDrawer(activity);
        // Drops any earlier recorded post, so the body checked below can only come from this
        // sign-in.
        server.posts.remove("/entitlement/SignInWithCredentials");

        submit(dialog, "reader@shelf.test", "reader-pass");

        assertTrue(waitFor(() -> drawerItem(root, "Sign Out") != null));
        assertTrue(waitFor(() -> !dialog.isAdded()));
        String body = server.posts.get("/entitlement/SignInWithCredentials");
        // The credentials are sent as emailAddress and password elements in the request body.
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
        // The post exists, so the wrong password was refused by the server, not held back by the
        // dialog.
        assertTrue(server.posts.containsKey("/entitlement/SignInWithCredentials"));
    }

    @Test
    public void aSignInThatEndsWhileTheDialogIsPausedDoesNotBlockTheNextOne() {
        // The activity is built here rather than with launch, so the controller stays available
        // for pause and resume.
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        settle();
        CollectionActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        NativeAuthenticationFragment dialog = openSignInFromDrawer(activity);
        server.posts.remove("/entitlement/SignInWithCredentials");

        submit(dialog, "reader@shelf.test", "wrong-pass");
        controller.pause();
        // The app is paused before the server's answer can be handled; waiting for the post, then
        // settling, lets the refusal arrive while paused.
        assertTrue(waitFor(() -> server.posts.containsKey("/entitlement/SignInWithCredentials")));
        settle();
        controller.resume();
        TextView error = dialog.getDialog().findViewById(R.id.auth_error_text);
        assertTrue(waitFor(() -> error.getText().length() > 0));

        // A second sign-in after the paused failure must still go through and show Sign Out.
        submit(dialog, "reader@shelf.test", "reader-pass");
        assertTrue(waitFor(() -> drawerItem(root, "Sign Out") != null));
    }

    @Test
    public void anEmptyPasswordIsNotSentToTheServer() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        NativeAuthenticationFragment dialog = openSignInFromDrawer(activity);
        server.posts.remove("/entitlement/SignInWithCredentials");

        // An empty password is rejected before sending; settling first gives any background send
        // time to reach the server.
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
        // With the server stopped, the sign-in request cannot connect, which the dialog must
        // report as no network.
        server.stop();
        try {
            submit(dialog, "reader@shelf.test", "reader-pass");

            TextView error = dialog.getDialog().findViewById(R.id.auth_error_text);
            assertTrue(waitFor(() -> error.getText().length() > 0));
            assertEquals(activity.getString(R.string.authenticationNoNetwork), error.getText().toString());
            assertNotNull(drawerItem(root, "Sign In"));
        } finally {
            // Starts a server on the original content again, so later tests find it.
            startServer();
        }
    }

    @Test
    public void theWebSignInPageSignsInTheRightUserAndAWrongPasswordShowsTheError() throws Exception {
        // The copy switches authentication to "web", so the drawer opens the web sign-in page
        // instead of the native dialog.
        Path service = serveContentCopy().resolve("entitlement/service.json");
        replace(service, "\"authentication\": \"native\"", "\"authentication\": \"web\"");
        try {
            CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
            View root = activity.getWindow().getDecorView();
            WebView page = openWebSignIn(activity);
            String url = shadowOf(page).getLastLoadedUrl();
            // The loaded address must name the web sign-in page with a uuid, a bundleId, and the
            // app's percent-encoded redirect address.
            assertTrue(url, url.startsWith(server.base() + "/entitlement/webSignIn?uuid=") && url.contains("&bundleId=")
                    && url.contains("&redirectUrl=aemm%3A%2F%2Fauth%7B%3FerrorCode%2CerrorMessage%2CrequestId%7D"));
            // Robolectric's web view takes no frame of its own: its measure and its dialog's place show it
            assertTrue(page.isShown() && page.getMeasuredHeight() > 0 && ((View) page.getParent()).getGlobalVisibleRect(new Rect()));

            // A wrong password ends in an alert with the web error message, and the drawer still
            // offers Sign In.
            followThePage(page, "reader@shelf.test", "wrong-pass");
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            assertEquals(activity.getString(R.string.authenticationWebError),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            settle();
            assertNotNull(drawerItem(root, "Sign In"));

            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // The dismissed alert is gone, and the drawer opens a new web sign-in dialog whose
            // page is followed with the right password.
            followThePage(openWebSignIn(activity), "reader@shelf.test", "reader-pass");
            assertTrue(waitFor(() -> drawerItem(root, "Sign Out") != null));
            cardOf(root, "Annual Report").performClick();
            assertTrue(waitFor(() -> !views(root, PdfAssetView.class).isEmpty()));
            // Opening the paid report shows that the stored token is used: the entitlements
            // request carries authToken and the report's productId.
            assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /entitlement/entitlements?") && r.contains("authToken=")
                    && r.contains("productId=shelf.report")));
        } finally {
            server.stop();
            // Replaces the server on the copied content with one serving the original sample
            // content.
            startServer();
        }
    }

    /** Taps the drawer's Sign In item and returns the web view of the web sign-in dialog it shows. */
    private static WebView openWebSignIn(Activity activity) {
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> drawerItem(root, "Sign In") != null));
        drawerItem(root, "Sign In").performClick();
        assertTrue(waitFor(() -> activity.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment") != null));
        return (WebView) activity.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment").getView()
                .findViewById(R.id.authentication_view);
    }

    /**
     * What the browser does with the page the web view loaded, which it can't run here: fetches it,
     * posts its form with the credentials and hands the address the answer redirects to to the
     * web view's client.
     */
    private static void followThePage(WebView page, String email, String password) throws IOException {
        URL url = new URL(shadowOf(page).getLastLoadedUrl());
        // The page is fetched over HTTP to check that it holds a post form with emailAddress and
        // password fields.
        String html = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<form method=\"post\">") && html.contains("name=\"emailAddress\"") && html.contains("name=\"password\""));
        HttpURLConnection form = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read instead of
        // the target page.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("emailAddress=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        // Passing the redirect target to the client does what a device's web view would do when
        // the page navigates there.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getHeaderField("Location"));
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
        // Waits until the fragment manager holds the dialog under the "AuthDialog" tag, since it
        // may be added after the click returns.
        assertTrue(waitFor(() -> activity.getFragmentManager().findFragmentByTag("AuthDialog") != null));
        return (NativeAuthenticationFragment) activity.getFragmentManager().findFragmentByTag("AuthDialog");
    }

    /** Types the credentials into the dialog and taps its sign-in button. */
    public static void submit(NativeAuthenticationFragment fragment, String email, String password) {
        Dialog dialog = fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.auth_edit_id)).setText(email);
        ((EditText) dialog.findViewById(R.id.auth_edit_password)).setText(password);
        // The dialog reads the two fields when the button is clicked, so they must be filled
        // before this call.
        dialog.findViewById(R.id.auth_button_positive).performClick();
    }

    /** The drawer entry with this label, or null. */
    public static View drawerItem(View root, String label) {
        for (DrawerView drawer : views(root, DrawerView.class)) {
            for (TextView item : views(drawer, TextView.class)) {
                // Matching is exact; the first matching text view in the first drawer found is
                // returned.
                if (label.contentEquals(item.getText())) {
                    return item;
                }
            }
        }
        return null;
    }
}
