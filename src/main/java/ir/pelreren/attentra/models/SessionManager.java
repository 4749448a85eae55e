/*
 * Writes to the private "session" preferences: a logged-out flag, and at most one pending payment
 * kept as four string entries.
 */
package ir.pelreren.attentra.models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session's state that outlives a restart: whether it is logged out, and the payment that is
 * bought but not yet stored on the server.
 */
public class SessionManager {

    private final Context context;
    /**
     * Every write below uses commit, so the value is on disk when the method returns.
     */
    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public void setLoggedOut(boolean loggedOut) {
        preferences.edit().putBoolean("logged_out", loggedOut).commit();
    }

    public boolean hasPendingPayment() {
        // Only the order id key decides; putString with a null order id removes that key, so such
        // a payment doesn't count as pending.
        return preferences.contains("pending_order_id");
    }

    public PaymentRecord getPendingPayment() {
        // With nothing pending, this returns a record whose fields are all null rather than null
        // itself.
        PaymentRecord payment = new PaymentRecord(context);
        payment.setOrderId(preferences.getString("pending_order_id", null));
        payment.setToken(preferences.getString("pending_token", null));
        payment.setSku(preferences.getString("pending_sku", null));
        payment.setAmount(preferences.getString("pending_amount", null));
        return payment;
    }

    /**
     * A second call replaces the first; only one payment can be pending.
     */
    public void setPendingPayment(PaymentRecord payment) {
        preferences.edit()
                .putString("pending_order_id", payment.getOrderId())
                .putString("pending_token", payment.getToken())
                .putString("pending_sku", payment.getSku())
                .putString("pending_amount", payment.getAmount())
                .commit();
    }

    public void clearPendingPayment() {
        // All four keys go in one commit, so none is left behind alone.
        preferences.edit().remove("pending_order_id").remove("pending_token")
                .remove("pending_sku").remove("pending_amount").commit();
    }
}
