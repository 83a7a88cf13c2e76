package jpos.taxlookup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jpos.custorder.HttpStandIn;

/**
 * Stand-in for the outside tax lookup service (an AvaTax-like web service, not reachable here): a local HTTP
 * server that TaxLookupService reaches through STOREPARAMS.TAX_LOOKUP_URL. "GET /ping" answers whether the
 * request carries credentials; "POST /transactions/create" taxes each line at one flat rate (none for a
 * customer with an exemption number) and keeps the committed transactions.
 * Start: java jpos.taxlookup.TaxLookupServiceStandIn [port] (default 8095).
 */
public class TaxLookupServiceStandIn extends HttpStandIn {

    public static final double RATE = 0.10;

    public final Map<String, JsonObject> committed = new LinkedHashMap<>();

    public TaxLookupServiceStandIn(int port) throws IOException {
        super(port);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean authorised = exchange.getRequestHeaders().getFirst("Authorization") != null;
        if (path.endsWith("/ping")) {
            reply(exchange, 200, Map.of("authenticated", authorised));
        } else if (!authorised) {
            reply(exchange, 401, Map.of("error", Map.of("message", "Missing credentials")));
        } else if (path.endsWith("/transactions/create") && "POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 200, createTransaction(read(exchange)));
        } else {
            reply(exchange, 404, Map.of("error", Map.of("message", "No such resource " + path)));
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
        TaxLookupServiceStandIn standIn = new TaxLookupServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        standIn.start();
        System.out.println("Tax lookup stand-in at " + standIn.getUrl());
    }
}
