/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server, JDK only, that
 * hands out the payment key, stores payments and lists a user's payments, kept per user in
 * memory. Requests are form posts that carry the user's token; replies are JSON, {"error": code}
 * on an error: 666 for a token that it was not given when it started, 400 for a malformed
 * request, 409 for an order that is already stored.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PaymentServer {

    private static final List<String> PAYMENT_FIELDS = Arrays.asList("order_id", "purchase_token", "sku", "amount");

    private final String key = UUID.randomUUID().toString();
    private final Map<String, List<Map<String, String>>> payments = new HashMap<>();
    private final HttpServer http;

    public PaymentServer(int port, String... tokens) throws IOException {
        for (String token : tokens) {
            payments.put(token, new ArrayList<>());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/payment/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
            }
        }
        List<Map<String, String>> list = payments.get(form.remove("token"));
        String path = exchange.getRequestURI().getPath();
        String reply;
        if (list == null) {
            reply = error(666);
        } else if (path.equals("/payment/key")) {
            reply = "{\"key\":" + quote(key) + "}";
        } else if (path.equals("/payment/list")) {
            StringJoiner json = new StringJoiner(",", "{\"payments\":[", "]}");
            for (Map<String, String> payment : list) {
                StringJoiner object = new StringJoiner(",", "{", "}");
                payment.forEach((name, value) -> object.add(quote(name) + ":" + quote(value)));
                json.add(object.toString());
            }
            reply = json.toString();
        } else if (path.equals("/payment/store") && form.keySet().containsAll(PAYMENT_FIELDS)) {
            if (list.stream().anyMatch(payment -> payment.get("order_id").equals(form.get("order_id")))) {
                reply = error(409);
            } else {
                list.add(form);
                reply = "{\"stored\":true}";
            }
        } else {
            reply = error(400);
        }
        byte[] body = reply.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String error(int code) {
        return "{\"error\":" + code + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
