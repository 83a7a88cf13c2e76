package gateway;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the payment gateways' billing services (Afterpay, Zip, Openpay, PayPal, Braintree, Qantas), which
 * cannot be reached here. Point a gateway's URL at http://127.0.0.1:PORT. Every request (payment, poll, refund,
 * reversal) is answered declined unless a test calls setApprove(true).
 */
public class GatewayService {
    private static volatile boolean approve = false;
    private static final AtomicLong counter = new AtomicLong();

    public static void setApprove(boolean pApprove) {
        approve = pApprove;
    }

    /** Starts the service on a local port (0 for any free one); stop it with stop(0) */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GatewayService::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String id = "T" + counter.incrementAndGet();
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("status", approve ? "APPROVED" : "DECLINED");
        json.addProperty("message", approve ? "Approved" : "The account declined the payment");
        json.addProperty("planId", "P" + id);
        json.addProperty("transactionId", id);
        json.addProperty("reference", id);
        json.addProperty("points", 0);
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        start(port);
        System.out.println("Gateway stand-in listening on http://127.0.0.1:" + port);
    }
}
