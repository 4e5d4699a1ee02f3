package br.com.galvidor.shelf.extra.purchasing;

import android.content.Intent;

import br.com.galvidor.shelf.extra.utils.DpsActivity;

import java.util.List;

/**
 * A marketplace's in-app purchasing. Purchases only produce receipts; access comes from the
 * entitlement server once it has verified a receipt.
 */
public abstract class PurchasingService {
    /**
     * Outcome of a purchase independent of the store. Each store maps its own result codes onto
     * these.
     */
    public enum Response {
        OK,
        USER_CANCELED,
        BILLING_UNAVAILABLE,
        ITEM_ALREADY_OWNED,
        ERROR
    }

    public static class PurchaseResponse {
        /**
         * Stays ERROR unless the implementation sets another outcome.
         */
        public Response response = Response.ERROR;

        /**
         * Set when response is OK.
         */
        public Receipt receipt = null;
    }

    /**
     * Buys the product through the store's purchase screen. Blocks until the user is done, so it
     * must not run on the UI thread.
     */
    public abstract PurchaseResponse purchase(DpsActivity activity, String productId) throws Exception;

    /**
     * The receipts of the products this store account owns.
     */
    public abstract List<Receipt> getReceipts() throws Exception;

    /**
     * Gives up waiting for a purchase in progress, e.g. when its activity goes away.
     */
    public abstract void cancelPurchases();

    /**
     * Activities hand every result to this, so the store's purchase screen can report back.
     */
    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);
}
