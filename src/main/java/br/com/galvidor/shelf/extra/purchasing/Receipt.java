package br.com.galvidor.shelf.extra.purchasing;

/**
 * A store's proof of a purchase, handed to the entitlement server to be verified.
 */
public class Receipt {
    /**
     * The store's id of the bought product.
     */
    public final String productId;

    /**
     * The purchase as the store describes it (for Google Play, the signed purchase JSON).
     */
    public final String purchaseData;

    /**
     * The store's signature of purchaseData.
     */
    public final String signature;

    /**
     * All fields are final, so a receipt never changes after it is built. Values are kept as
     * given.
     */
    public Receipt(String productId, String purchaseData, String signature) {
        this.productId = productId;
        this.purchaseData = purchaseData;
        this.signature = signature;
    }
}
