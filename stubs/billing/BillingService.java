/*
 * Stand-in for the app store's in-app billing service, which can't be had here. It keeps in
 * memory the store's catalogue of the app's balances, the user's owned purchases, and buys and
 * consumes them. It answers unpaid: a buy fails unless a test's own call to setPaying(true) says
 * that the user pays.
 */
package billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingService {

    public static final class Purchase {
        public final String orderId = UUID.randomUUID().toString();
        public final String token = UUID.randomUUID().toString();
        public final String sku;
        public final String payload;

        Purchase(String sku, String payload) {
            this.sku = sku;
            this.payload = payload;
        }
    }

    // Sku to {title, price}.
    private static final Map<String, String[]> CATALOGUE = new HashMap<>();
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static boolean paying;

    static {
        CATALOGUE.put("balance_2000", new String[] {"2000 Tooman balance", "2000"});
        CATALOGUE.put("balance_5000", new String[] {"5000 Tooman balance", "5000"});
        CATALOGUE.put("balance_10000", new String[] {"10000 Tooman balance", "10000"});
    }

    private BillingService() {
    }

    public static void setPaying(boolean pays) {
        paying = pays;
    }

    // Billing is available to an app that gives its key.
    public static boolean connect(String key) {
        return key != null && !key.isEmpty();
    }

    public static Map<String, String[]> getDetails(List<String> skus) {
        Map<String, String[]> details = new HashMap<>();
        for (String sku : skus) {
            if (CATALOGUE.containsKey(sku)) {
                details.put(sku, CATALOGUE.get(sku));
            }
        }
        return details;
    }

    public static List<Purchase> getOwned() {
        return new ArrayList<>(OWNED);
    }

    // Null when the user does not pay or the store does not sell the sku.
    public static Purchase buy(String sku, String payload) {
        if (!paying || !CATALOGUE.containsKey(sku)) {
            return null;
        }
        Purchase purchase = new Purchase(sku, payload);
        OWNED.add(purchase);
        return purchase;
    }

    public static boolean consume(String token) {
        return OWNED.removeIf(purchase -> purchase.token.equals(token));
    }
}
