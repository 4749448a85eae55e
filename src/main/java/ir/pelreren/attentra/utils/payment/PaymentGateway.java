package ir.pelreren.attentra.utils.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import billing.BillingService;

/**
 * The app's client of the app store's in-app billing. Every call answers through its callback on
 * the main thread, after the call has returned.
 */
public class PaymentGateway {

    public interface KeyCallback {
        void onSetupFinished(PaymentResult result);
    }

    public interface VerifyCallback {
        void onQueryInventoryFinished(PaymentResult result, PaymentInventory inventory);
    }

    public interface PurchaseCallback {
        void onPurchaseFinished(PaymentResult result, PaymentTransaction transaction);
    }

    public interface TokenCallback {
        void onConsumeFinished(PaymentTransaction transaction, PaymentResult result);
    }

    /**
     * Every answer is posted, so a callback never runs inside the call that asked for it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String key;
    private int purchaseRequestCode;
    private PurchaseCallback purchaseCallback;
    private PaymentTransaction purchase;

    public PaymentGateway(Context context, String key) {
        this.key = key;
    }

    // Hands the app's key to the store, which answers whether billing is available.
    public void startSetup(KeyCallback callback) {
        // Setup happens once, in this call, and its answer is posted.
        PaymentResult result = new PaymentResult(BillingService.connect(key));
        handler.post(() -> callback.onSetupFinished(result));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, VerifyCallback callback) {
        PaymentInventory inventory = new PaymentInventory();
        // Without details, getTitle answers null for every sku, and parseBalances offers nothing.
        if (querySkuDetails) {
            inventory.details.putAll(BillingService.getDetails(skus));
        }
        for (BillingService.Purchase owned : BillingService.getOwned()) {
            // The map holds one purchase per sku; a later owned purchase of the same sku replaces
            // the earlier one.
            inventory.purchases.put(owned.sku, transaction(owned));
        }
        // The query itself always answers success.
        handler.post(() -> callback.onQueryInventoryFinished(new PaymentResult(true), inventory));
    }

    /**
     * The store's purchase screen answers through the activity's result. The store here has no
     * screen, so its answer is handed to handleActivityResult as that result would be.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseCallback callback, String payload) {
        // A null purchase means the store did not take payment; it is reported as RESULT_CANCELED.
        BillingService.Purchase bought = BillingService.buy(sku, payload);
        // These are set before the post, so handleActivityResult finds them. A second launch
        // before delivery replaces the first flow.
        purchaseRequestCode = requestCode;
        purchaseCallback = callback;
        purchase = bought == null ? null : transaction(bought);
        int resultCode = bought == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        handler.post(() -> handleActivityResult(requestCode, resultCode, null));
    }

    // True when the result belongs to the purchase flow under way; that flow then finishes.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Answers false when no flow is under way or the code is another one, so the caller can
        // handle the result itself.
        if (purchaseCallback == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseCallback callback = purchaseCallback;
        // Cleared before the callback, so a repeated result finishes the flow once, and the
        // callback may launch a new one.
        purchaseCallback = null;
        callback.onPurchaseFinished(new PaymentResult(resultCode == Activity.RESULT_OK), purchase);
        return true;
    }

    public void consumeAsync(PaymentTransaction transaction, TokenCallback callback) {
        PaymentResult result = new PaymentResult(BillingService.consume(transaction.getToken()));
        handler.post(() -> callback.onConsumeFinished(transaction, result));
    }

    // Drops the answers not yet delivered, so none reaches a closed screen.
    public void dispose() {
        // A null token removes every pending callback and message of this handler.
        handler.removeCallbacksAndMessages(null);
    }

    private static PaymentTransaction transaction(BillingService.Purchase purchase) {
        return new PaymentTransaction(purchase.orderId, purchase.token, purchase.sku, purchase.payload);
    }
}
