/*
 * Each public method names a service path, picks the user whose token goes with the request, and
 * passes a Reply that turns a successful JSON reply into the observers' value. call does the
 * request on a new thread and posts the value to the main looper, where observers are notified.
 * Every call has its own thread, so answers to calls made close together can arrive in any order.
 * Observers tell the answers apart by type: a list tagged "key_payment" or "store_payment", or an
 * ArrayList of PaymentRecord.
 */
package ir.pelreren.attentra.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import ir.pelreren.attentra.R;
import ir.pelreren.attentra.models.PaymentRecord;
import ir.pelreren.attentra.models.User;
import ir.pelreren.attentra.models.datasource.UserStorage;

/**
 * Calls the app's payment services on the server off the main thread, and tells its observers on
 * the main thread what came back: the reply's data, the Integer error code that the server
 * answered, or Boolean false when the server could not be reached or its reply not read.
 */
public class PaymentController extends java.util.Observable {

    /**
     * Runs on the request thread; any exception it throws makes the whole answer Boolean false.
     */
    private interface Reply {
        Object read(JSONObject json) throws Exception;
    }

    private final Context context;
    /**
     * Lets notifyObservers run on the main thread, so observers may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PaymentController(Context context) {
        this.context = context;
    }

    /**
     * Uses the user kept on the device; observers get ["key_payment", key].
     */
    public void fetchPaymentKey() {
        call("payment/key", new UserStorage(context).getUser(),
                json -> new ArrayList<Object>(Arrays.asList("key_payment", json.getString("key"))));
    }

    /**
     * The answer carries back the same payment object that was sent, not data read from the reply,
     * e.g. ["store_payment", payment].
     */
    public void storePayment(PaymentRecord payment) {
        call("payment/store", new UserStorage(context).getUser(),
                json -> new ArrayList<Object>(Arrays.asList("store_payment", payment)), "order_id", payment.getOrderId(),
                "purchase_token", payment.getToken(), "sku", payment.getSku(), "amount", payment.getAmount());
    }

    /**
     * An empty "payments" array gives an empty list; an entry lacking any of the four keys makes
     * getString throw, so the whole answer becomes false.
     */
    public void fetchPayments(User user) {
        call("payment/list", user, json -> {
            JSONArray list = json.getJSONArray("payments");
            ArrayList<PaymentRecord> payments = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                PaymentRecord payment = new PaymentRecord(context);
                payment.setOrderId(item.getString("order_id"));
                payment.setToken(item.getString("purchase_token"));
                payment.setSku(item.getString("sku"));
                payment.setAmount(item.getString("amount"));
                payments.add(payment);
            }
            return payments;
        });
    }

    // The fields are name and value in turn; every request carries the user's token.
    private void call(String service, User user, Reply reply, String... fields) {
        new Thread(() -> {
            Object result;
            try {
                // The service path is appended to server_url as is, e.g. server_url +
                // "payment/list".
                HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.server_url) + service).openConnection();
                // Writing to the output stream then sends the request as a POST.
                connection.setDoOutput(true);
                // The token is always the first form field; values are URL-encoded, names are not.
                StringBuilder form = new StringBuilder("token=" + URLEncoder.encode(user.getToken(), "UTF-8"));
                // Fields go in name and value pairs, so the count must be even.
                for (int i = 0; i < fields.length; i += 2) {
                    form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
                }
                // Closing the body stream before reading ends the request body.
                try (OutputStream body = connection.getOutputStream()) {
                    body.write(form.toString().getBytes("UTF-8"));
                }
                // The "\\A" delimiter reads the whole stream as one token; an HTTP error status or
                // an empty body throws here, so it ends as false.
                JSONObject json = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                // An "error" key wins over any other content: {"error":666} reaches observers as
                // Integer 666.
                result = json.has("error") ? (Object) json.getInt("error") : reply.read(json);
            } catch (Exception e) {
                result = false;
            }
            // result is assigned in two branches, so it is copied to a final local for the lambda.
            Object answer = result;
            handler.post(() -> {
                // Without setChanged, notifyObservers would notify no one.
                setChanged();
                notifyObservers(answer);
            });
        }).start();
    }
}
