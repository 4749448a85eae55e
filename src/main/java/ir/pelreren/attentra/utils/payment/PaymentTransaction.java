package ir.pelreren.attentra.utils.payment;

/**
 * A purchase in the store: its order id, the token that consumes it, the sku bought and the
 * payload that the app gave with the purchase.
 */
public class PaymentTransaction {

    private final String orderId;
    private final String token;
    private final String sku;
    private final String payload;

    /**
     * Fields never change after construction.
     */
    public PaymentTransaction(String orderId, String token, String sku, String payload) {
        this.orderId = orderId;
        this.token = token;
        this.sku = sku;
        this.payload = payload;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * The token that consumeAsync hands to the store.
     */
    public String getToken() {
        return token;
    }

    public String getSku() {
        return sku;
    }

    /**
     * As given to launchPurchaseFlow.
     */
    public String getPayload() {
        return payload;
    }
}
