package ir.pelreren.attentra.utils.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store answered to an inventory query: the details (title, price) of each sku that it
 * offers, and the user's unconsumed purchases by sku.
 */
public class PaymentInventory {

    /**
     * Index 0 of each details array is the title. Both maps are filled only within this package.
     */
    final Map<String, String[]> details = new HashMap<>();
    final Map<String, PaymentTransaction> purchases = new HashMap<>();

    public String getTitle(String sku) {
        // Null for an sku the store does not offer.
        return details.containsKey(sku) ? details.get(sku)[0] : null;
    }

    public PaymentTransaction getPurchase(String sku) {
        return purchases.get(sku);
    }
}
