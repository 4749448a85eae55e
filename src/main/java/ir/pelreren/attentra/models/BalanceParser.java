package ir.pelreren.attentra.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ir.pelreren.attentra.utils.payment.PaymentInventory;

/**
 * The balances that the app sells: each balance id (the store's sku) and the amount it credits,
 * and the balances that the store offers in an inventory.
 */
public class BalanceParser {

    /**
     * Insertion order is kept. The spinner's order and which purchase getPurchasedBalanceId finds
     * first both depend on it.
     */
    private static final Map<String, Double> AMOUNTS = new LinkedHashMap<>();

    static {
        AMOUNTS.put("balance_2000", 2000.0);
        AMOUNTS.put("balance_5000", 5000.0);
        AMOUNTS.put("balance_10000", 10000.0);
    }

    private final String id;
    private final String title;

    private BalanceParser(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static List<String> getAllBalanceIds() {
        return new ArrayList<>(AMOUNTS.keySet());
    }

    /**
     * Null for an id not listed here.
     */
    public static Double getAmount(String balanceId) {
        return AMOUNTS.get(balanceId);
    }

    // One balance for each id that the store offers, in the app's order.
    public static ArrayList<BalanceParser> parseBalances(PaymentInventory inventory) {
        // Ids the store does not offer are skipped. If it offers only balance_5000 and
        // balance_10000, they take positions 0 and 1.
        ArrayList<BalanceParser> balances = new ArrayList<>();
        for (String id : AMOUNTS.keySet()) {
            if (inventory.getTitle(id) != null) {
                balances.add(new BalanceParser(id, inventory.getTitle(id)));
            }
        }
        return balances;
    }

    // Spinner position to balance id, in the order of parseBalances.
    public static HashMap<Integer, String> parseBalanceIds(PaymentInventory inventory) {
        HashMap<Integer, String> ids = new HashMap<>();
        for (BalanceParser balance : parseBalances(inventory)) {
            // Using the size as the key numbers positions 0, 1, 2, … in the list's order.
            ids.put(ids.size(), balance.id);
        }
        return ids;
    }

    public static ArrayList<String> getTitles(ArrayList<BalanceParser> balances) {
        ArrayList<String> titles = new ArrayList<>();
        for (BalanceParser balance : balances) {
            titles.add(balance.title);
        }
        return titles;
    }

    public static boolean hasPurchase(PaymentInventory inventory) {
        return getPurchasedBalanceId(inventory) != null;
    }

    // The first balance id, in the app's order, that has an unconsumed purchase.
    public static String getPurchasedBalanceId(PaymentInventory inventory) {
        // Only one purchase is returned even when several ids have one; the rest stay for later
        // calls.
        for (String id : AMOUNTS.keySet()) {
            if (inventory.getPurchase(id) != null) {
                return id;
            }
        }
        return null;
    }
}
