/*
 * Exercises the paywall over the protected "Annual Report". Opening its card shows a PaywallView
 * with offers, and tapping an offer goes through the in-app billing service, whose answers each
 * test sets with IInAppBillingService.Stub.setTestAnswers. Depending on those answers, the
 * purchase does nothing, is reported unavailable, is sent as a receipt the server refuses, or
 * returns through a purchase screen. In that last case the test delivers the screen's result to
 * the activity and the report's PdfAssetView replaces the paywall. The billing answers are static,
 * so unpaidBilling resets them after each test.
 */
package br.com.galvidor.shelf.extra.collectionview.paywall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Path;
import java.util.Collections;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.content.PdfAssetView;

import static br.com.galvidor.shelf.extra.auth.SignInTest.signInDialog;
import static br.com.galvidor.shelf.extra.auth.SignInTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: the protected report without an entitlement shows the paywall and its offers; a tap on an
 * offer goes to the store (the billing stand-in), its purchase screen's result back through the
 * activity, and any receipt to the entitlement service.
 */
public class PaywallTest extends AppTestBase {

    /**
     * Resets the static billing answers after every test, so one test's purchase setup never
     * carries into the next.
     */
    @After
    public void unpaidBilling() {
        IInAppBillingService.Stub.setTestAnswers(1, Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    @Test
    public void theReportShowsItsOffersAndAnUnpaidPurchaseLeavesItLocked() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        PaywallView paywall = openReportPaywall(activity);
        // Offers load asynchronously; the price appearing means the offer list has been filled.
        assertTrue(waitFor(() -> text(paywall).contains("$1.99")));
        // Passing text(paywall) as the message shows the whole paywall text if the title or the
        // description is missing.
        assertTrue(text(paywall), text(paywall).contains("Annual Report") && text(paywall).contains("The annual report, to keep."));

        views(paywall, OfferItemView.class).get(0).performClick();
        // settle lets any work started by the tap finish, so the missing receipt post below is not
        // a matter of timing.
        settle();

        // No receipt post, a paywall still visible and no PDF view: with these answers the tap
        // ends without a purchase.
        assertFalse(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("POST /entitlement/receipt")));
        assertEquals(View.VISIBLE, paywall.getVisibility());
        assertTrue(views(activity.getWindow().getDecorView(), PdfAssetView.class).isEmpty());
    }

    @Test
    public void aStoreReceiptTheServerCannotVerifyIsRefused() {
        // Purchase data with token t1 and signature sig1, which the server is expected to refuse.
        IInAppBillingService.Stub.setTestAnswers(7, Collections.singletonList("shelf.report"),
                Collections.singletonList("{\"productId\":\"shelf.report\",\"purchaseToken\":\"t1\"}"), Collections.singletonList("sig1"));
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        PaywallView paywall = openReportPaywall(activity);
        assertTrue(waitFor(() -> !views(paywall, OfferItemView.class).isEmpty()));

        views(paywall, OfferItemView.class).get(0).performClick();

        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("The purchase could not be verified.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String receipt = server.posts.get("/entitlement/receipt");
        assertNotNull(receipt);
        // The receipt quotes the product id as productId="shelf.report" and carries the token and
        // signature from the billing answers.
        assertTrue(receipt, receipt.contains("productId=\"shelf.report\"") && receipt.contains("purchaseToken") && receipt.contains("sig1"));
        assertEquals(View.VISIBLE, paywall.getVisibility());
    }

    @Test
    public void aPaidPurchaseReturnsThroughThePurchaseScreenAndOpensTheReport() throws Exception {
        Path service = serveContentCopy().resolve("entitlement/service.json");
        // Inserts a storeOrders entry before the "offers" key of the copied service.json, giving
        // the server the same token t2 and signature sig2 that billing returns, so this receipt
        // can verify.
        replace(service, "\"offers\":",
                "\"storeOrders\": [{\"productId\": \"shelf.report\", \"purchaseToken\": \"t2\", \"signature\": \"sig2\"}], \"offers\":");
        IInAppBillingService.Stub.setTestAnswers(0, Collections.singletonList("shelf.report"),
                Collections.singletonList("{\"productId\":\"shelf.report\",\"purchaseToken\":\"t2\"}"), Collections.singletonList("sig2"));
        try {
            CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
            View root = activity.getWindow().getDecorView();
            PaywallView paywall = openReportPaywall(activity);
            // The guest account does not own the report, so after signing in the paywall and its
            // offers stay up.
            Button signIn = signInFromPaywall(activity, paywall, "guest@shelf.test", "guest-pass");
            // The sign-in button hides once the sign-in is done, and the offers must be listed
            // before one can be tapped.
            assertTrue(waitFor(() -> signIn.getVisibility() != View.VISIBLE && !views(paywall, OfferItemView.class).isEmpty()));

            views(paywall, OfferItemView.class).get(0).performClick();
            // The tap starts the purchase screen through an IntentSender, and the shadow activity
            // records that request.
            assertTrue(waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null));
            Intent screen = shadowOf(MainApplication.getApplication()).getNextStartedActivity();
            assertEquals("com.android.vending.billing.PURCHASE", screen.getAction());
            // No receipt may be sent before the purchase screen returns its result.
            assertFalse(server.posts.containsKey("/entitlement/receipt"));
            // Delivers RESULT_OK with the screen intent's own extras as the result data, as the
            // purchase screen would give back.
            shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtras(screen));

            // The report counts as opened only once a PdfAssetView is both shown and inside the
            // window.
            assertTrue(waitFor(() -> views(root, PdfAssetView.class).stream().anyMatch(v -> v.isShown() && v.getGlobalVisibleRect(new Rect()))));
            assertTrue(waitFor(() -> paywall.getVisibility() != View.VISIBLE));
            String receipt = server.posts.get("/entitlement/receipt");
            assertTrue(receipt, receipt.contains("productId=\"shelf.report\"") && receipt.contains("t2") && receipt.contains("sig2"));
        } finally {
            server.stop();
            startServer();
        }
    }

    @Test
    public void aStoreWithoutBillingSaysSo() {
        // These answers must lead to the billing-unavailable alert checked below.
        IInAppBillingService.Stub.setTestAnswers(3, Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList());
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        PaywallView paywall = openReportPaywall(activity);
        assertTrue(waitFor(() -> !views(paywall, OfferItemView.class).isEmpty()));

        views(paywall, OfferItemView.class).get(0).performClick();

        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The expected message is read from the app's string resource, so the test follows any
        // change to its wording.
        assertEquals(activity.getString(R.string.alert_billing_unavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The purchase ends with the alert, and no receipt is sent.
        assertFalse(server.requests.stream().anyMatch(r -> r.startsWith("POST /entitlement/receipt")));
    }

    @Test
    public void anOwnerSigningInFromThePaywallSeesTheReport() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        PaywallView paywall = openReportPaywall(activity);
        // The reader account owns the report, so signing in from the paywall alone must open it.
        signInFromPaywall(activity, paywall, "reader@shelf.test", "reader-pass");

        assertTrue(waitFor(() -> !views(root, PdfAssetView.class).isEmpty()));
        assertTrue(waitFor(() -> paywall.getVisibility() != View.VISIBLE));
        // The report's manifest is requested under its versioned path once the reader is entitled.
        assertTrue(server.requests.contains("GET /edge/publication/shelf/article/report;version=1/manifest.xml"));
    }

    /** Signs in through the paywall's sign-in button, which it returns. */
    private static Button signInFromPaywall(CollectionActivity activity, PaywallView paywall, String user, String password) {
        // The sign-in button is taken to be the first Button inside the paywall.
        Button signIn = views(paywall, Button.class).get(0);
        assertTrue(waitFor(() -> signIn.getVisibility() == View.VISIBLE));
        signIn.performClick();
        submit(signInDialog(activity), user, password);
        // Returned so that the caller can wait for it to hide as proof that the sign-in finished.
        return signIn;
    }

    /** Taps the report's card and returns the paywall shown over it. */
    static PaywallView openReportPaywall(CollectionActivity activity) {
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> cardOf(root, "Annual Report") != null));
        cardOf(root, "Annual Report").performClick();
        // Several PaywallView instances may exist, and only a visible one counts as the report's
        // paywall.
        assertTrue(waitFor(() -> views(root, PaywallView.class).stream().anyMatch(p -> p.getVisibility() == View.VISIBLE)));
        // The wait above ensures that a visible paywall exists, so get() does not throw.
        return views(root, PaywallView.class).stream().filter(p -> p.getVisibility() == View.VISIBLE).findFirst().get();
    }
}
