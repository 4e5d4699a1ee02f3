/*
 * Binds to the Google Play billing service once, in the constructor, and turns its bundle-based
 * calls into the PurchasingService contract. purchase and getReceipts first wait up to ten seconds
 * for the binding, then call the service on the calling thread. A purchase hands Google Play's buy
 * intent to the given activity and blocks on a latch. It is released when handleActivityResult
 * delivers the screen's result, when cancelPurchases gives up, or when the launch fails. The two
 * sides share the pending result under one lock, and Google Play response codes are mapped onto
 * the Response enum.
 */
package br.com.galvidor.shelf.extra.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.DpsActivity;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Purchasing through Google Play in-app billing (version 3 of its service interface).
 */
public class GooglePurchasingService extends PurchasingService {
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Marks the purchase screen's result. handleActivityResult ignores every other request code.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    /**
     * The upper bound on waiting for the binding. After it, calls go ahead with whatever service
     * is bound, possibly none.
     */
    private static final long SERVICE_TIMEOUT_SECONDS = 10;

    // Google Play billing response codes
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context _context;
    /**
     * Opened once, when the service connects or when binding fails. A latch never closes again, so
     * after a later disconnect waiters go straight through and see the null service.
     */
    private final CountDownLatch _serviceConnected = new CountDownLatch(1);
    /**
     * Volatile because the connection callbacks write it on the main thread while purchase and
     * getReceipts read it on their callers' threads.
     */
    private volatile IInAppBillingService _billingService = null;

    /**
     * Guards the state of the purchase screen in progress.
     */
    private final Object _purchaseLock = new Object();
    /**
     * Non-null only while a purchase waits. handleActivityResult and cancelPurchases act only
     * then, so a result that arrives later is dropped.
     */
    private CountDownLatch _purchaseLatch = null;
    private int _purchaseResultCode = Activity.RESULT_CANCELED;
    private Intent _purchaseData = null;

    private final ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _billingService = IInAppBillingService.Stub.asInterface(service);
            _serviceConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, later calls see null. purchase then reports BILLING_UNAVAILABLE,
            // and getReceipts returns an empty list.
            _billingService = null;
        }
    };

    public GooglePurchasingService() {
        _context = MainApplication.getAppContext();

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        if (!_context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE)) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Google Play billing service is not available");
            // Opens the latch so callers see the null service at once instead of waiting out the
            // timeout.
            _serviceConnected.countDown();
        }
    }

    private IInAppBillingService getBillingService() throws InterruptedException {
        // The boolean from await is not checked. On a timeout, the service field is simply still
        // null.
        _serviceConnected.await(SERVICE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return _billingService;
    }

    @Override
    public PurchaseResponse purchase(final DpsActivity activity, String productId)
            throws RemoteException, InterruptedException {
        PurchaseResponse result = new PurchaseResponse();
        String packageName = _context.getPackageName();

        IInAppBillingService service = getBillingService();
        // Checks that in-app billing is supported for this package before asking for a buy intent.
        if (service == null || service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP) != BILLING_RESPONSE_RESULT_OK) {
            result.response = Response.BILLING_UNAVAILABLE;
            return result;
        }

        Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, packageName, productId, ITEM_TYPE_INAPP, null);
        // A non-OK answer here, for example 7 for an item already owned, returns
        // ITEM_ALREADY_OWNED without showing any screen.
        int responseCode = getResponseCode(buyIntentBundle);
        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Purchase of %s answered %d", productId, responseCode);
            result.response = toResponse(responseCode);
            return result;
        }

        final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (_purchaseLock) {
            // The latch is published before the screen is launched, so even a fast result finds
            // it. The reset fields stand for a cancel if nothing else is recorded.
            _purchaseLatch = latch;
            _purchaseResultCode = Activity.RESULT_CANCELED;
            _purchaseData = null;
        }

        // Google Play's purchase screen reports back through the activity's onActivityResult
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the UI thread. Request code 10001 routes the screen's result back
                    // through the activity to handleActivityResult.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to show the purchase screen");
                    // Releases the waiting caller with the default RESULT_CANCELED, which purchase
                    // reports as USER_CANCELED.
                    latch.countDown();
                }
            }
        });
        // Blocks the calling thread until a result arrives, a cancel is made or the launch fails.
        latch.await();

        int resultCode;
        Intent data;
        synchronized (_purchaseLock) {
            resultCode = _purchaseResultCode;
            data = _purchaseData;
            // Clearing the latch makes any further result for this purchase be ignored.
            _purchaseLatch = null;
        }

        // RESULT_OK with RESPONSE_CODE 0 gives OK and a receipt. RESULT_OK with code 1 gives
        // USER_CANCELED and no receipt. Any other activity result gives USER_CANCELED.
        if (resultCode == Activity.RESULT_OK && data != null) {
            responseCode = getResponseCode(data.getExtras());
            result.response = toResponse(responseCode);
            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                result.receipt = new Receipt(productId, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            }
        } else {
            result.response = Response.USER_CANCELED;
        }

        return result;
    }

    @Override
    public List<Receipt> getReceipts() throws RemoteException, InterruptedException {
        List<Receipt> receipts = new ArrayList<Receipt>();

        IInAppBillingService service = getBillingService();
        if (service == null) {
            return receipts;
        }

        String continuationToken = null;
        do {
            // Pages through owned items. Each page may carry a token for the next page, and a null
            // token ends the loop.
            Bundle owned = service.getPurchases(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int responseCode = getResponseCode(owned);
            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                DpsLog.e(DpsLogCategory.PURCHASING, "Listing purchases answered %d", responseCode);
                // A failed page stops the paging but keeps the receipts gathered from earlier
                // pages.
                break;
            }

            ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (skus != null && purchaseData != null && signatures != null) {
                // The three lists are read in step, so each index describes one purchase.
                for (int i = 0; i < skus.size(); i++) {
                    receipts.add(new Receipt(skus.get(i), purchaseData.get(i), signatures.get(i)));
                }
            }

            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null);

        return receipts;
    }

    @Override
    public void cancelPurchases() {
        synchronized (_purchaseLock) {
            // Only a waiting purchase is released. With none waiting, this does nothing.
            if (_purchaseLatch != null) {
                _purchaseResultCode = Activity.RESULT_CANCELED;
                _purchaseData = null;
                _purchaseLatch.countDown();
            }
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PURCHASE_REQUEST_CODE) {
            synchronized (_purchaseLock) {
                if (_purchaseLatch != null) {
                    // Any result code is stored as is, and purchase decides what it means.
                    _purchaseResultCode = resultCode;
                    _purchaseData = data;
                    _purchaseLatch.countDown();
                }
            }
        }
    }

    /**
     * A missing RESPONSE_CODE means OK; Google Play sends it as an Integer or a Long.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = (bundle != null) ? bundle.get("RESPONSE_CODE") : null;
        // A null bundle is treated like a missing code, so it also reads as OK.
        return (code instanceof Number) ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    private static Response toResponse(int responseCode) {
        switch (responseCode) {
            case BILLING_RESPONSE_RESULT_OK:
                return Response.OK;
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return Response.USER_CANCELED;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return Response.BILLING_UNAVAILABLE;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return Response.ITEM_ALREADY_OWNED;
            default:
                // Any code not listed above becomes ERROR.
                return Response.ERROR;
        }
    }
}
