/*
 * Signs in and then signs out from the collection activity's navigation drawer, checking that the
 * drawer items swap and what reaches the test server. Each test signs in with the same credentials
 * through helpers shared with SignInTest, then waits for the Sign Out item before clicking it. One
 * test stops the server only for the sign-out step. Another opens an owned report before signing
 * out and expects a paywall when the report is opened again.
 */
package br.com.galvidor.shelf.extra.auth;

import android.content.Intent;
import android.view.View;

import org.junit.Test;


import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.paywall.PaywallView;
import br.com.galvidor.shelf.extra.content.PdfAssetView;

import static br.com.galvidor.shelf.extra.auth.SignInTest.drawerItem;
import static br.com.galvidor.shelf.extra.auth.SignInTest.openSignInFromDrawer;
import static br.com.galvidor.shelf.extra.auth.SignInTest.submit;
import static org.junit.Assert.assertTrue;

/** Job 16: sign out from the drawer through the authentication model and the sign-out operation. */
public class SignOutTest extends AppTestBase {

    @Test
    public void signOutFromTheDrawerTellsTheServerAndSignsOut() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        submit(openSignInFromDrawer(activity), "reader@shelf.test", "reader-pass");
        // Sign Out appears only after sign-in completes; drawerItem gives null until then, so
        // clicking before this wait would dereference null.
        assertTrue(waitFor(() -> drawerItem(root, "Sign Out") != null));

        drawerItem(root, "Sign Out").performClick();

        assertTrue(waitFor(() -> drawerItem(root, "Sign In") != null));
        // The request is matched on its path and on an authToken parameter being present, not on
        // the token's value.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /entitlement/signOut?") && r.contains("authToken=")));
    }

    @Test
    public void signOutWorksEvenWhenTheServerCannotBeReached() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        submit(openSignInFromDrawer(activity), "reader@shelf.test", "reader-pass");
        assertTrue(waitFor(() -> drawerItem(root, "Sign Out") != null));
        // The server is stopped after sign-in, so only the sign-out step finds it unreachable.
        server.stop();
        try {
            drawerItem(root, "Sign Out").performClick();

            assertTrue(waitFor(() -> drawerItem(root, "Sign In") != null));
        } finally {
            // The server is started again in finally, so it runs even when the assertion fails.
            startServer();
        }
    }

    @Test
    public void signingOutTakesBackTheOwnersReport() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        submit(openSignInFromDrawer(activity), "reader@shelf.test", "reader-pass");
        assertTrue(waitFor(() -> drawerItem(root, "Sign Out") != null));
        assertTrue(waitFor(() -> cardOf(root, "Annual Report") != null));
        cardOf(root, "Annual Report").performClick();
        assertTrue(waitFor(() -> !views(root, PdfAssetView.class).isEmpty()));

        drawerItem(root, "Sign Out").performClick();
        assertTrue(waitFor(() -> drawerItem(root, "Sign In") != null));
        activity.onBackPressed();
        // Waiting for the card to be shown again makes the second click land on a visible card.
        assertTrue(waitFor(() -> cardOf(root, "Annual Report") != null && cardOf(root, "Annual Report").isShown()));
        cardOf(root, "Annual Report").performClick();

        assertTrue(waitFor(() -> views(root, PaywallView.class).stream().anyMatch(p -> p.getVisibility() == View.VISIBLE)));
    }
}
