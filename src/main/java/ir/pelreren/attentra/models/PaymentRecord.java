package ir.pelreren.attentra.models;

import android.content.Context;

/**
 * One payment: the store's order id and purchase token, the balance id (sku) and the amount it
 * credits.
 */
public class PaymentRecord {

    private String orderId;
    private String token;
    private String sku;
    /**
     * Kept as a string, as the server lists it and the session stores it, for example "2000.0".
     */
    private String amount;

    /**
     * The context is not kept.
     */
    public PaymentRecord(Context context) {
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * The code shown to the user is the order id.
     */
    public String getFollowUpCode() {
        return orderId;
    }
}
