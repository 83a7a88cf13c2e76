package jpos.taxlookup;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside tax lookup service (an AvaTax-like web service, not reachable here): a small HTTP
 * server on 127.0.0.1 that TaxLookupService reaches through STOREPARAMS.TAX_LOOKUP_URL. "GET /ping" answers
 * whether the request carries credentials; "POST /transactions/create" taxes each line at one flat rate (none
 * for a customer with an exemption number) and keeps the committed transactions.
 * Start: java jpos.taxlookup.TaxLookupServiceStandIn [port] (default 8092).
 */
public class TaxLookupServiceStandIn {

    public static final double RATE = 0.10;

    private final HttpServer server;
    private final Gson gson = new Gson();
    public final Map<String, JsonObject> committed = new LinkedHashMap<>();

    public TaxLookupServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean authorised = exchange.getRequestHeaders().getFirst("Authorization") != null;
        Object answer;
        int status = 200;
        if (path.endsWith("/ping")) {
            answer = Map.of("authenticated", authorised);
        } else if (!authorised) {
            status = 401;
            answer = Map.of("error", Map.of("message", "Missing credentials"));
        } else if (path.endsWith("/transactions/create") && "POST".equals(exchange.getRequestMethod())) {
            JsonObject request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            answer = createTransaction(request);
        } else {
            status = 404;
            answer = Map.of("error", Map.of("message", "No such resource " + path));
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> createTransaction(JsonObject request) {
        boolean exempt = request.has("exemptionNo") && !request.get("exemptionNo").getAsString().isEmpty();
        List<Map<String, Object>> lines = new ArrayList<>();
        double totalTax = 0;
        for (JsonElement line : request.getAsJsonArray("lines")) {
            double tax = exempt ? 0 : Math.round(line.getAsJsonObject().get("amount").getAsDouble() * RATE * 100) / 100.0;
            totalTax += tax;
            lines.add(Map.of("number", line.getAsJsonObject().get("number").getAsInt(), "tax", tax));
        }
        if (request.get("commit").getAsBoolean()) {
            committed.put(request.get("code").getAsString(), request);
        }
        return Map.of("code", request.get("code").getAsString(), "totalTax", totalTax, "lines", lines);
    }

    public static void main(String[] args) throws IOException {
        TaxLookupServiceStandIn standIn = new TaxLookupServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        standIn.start();
        System.out.println("Tax lookup stand-in at " + standIn.getUrl());
    }
}
