package jpos.custorder.auspost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jpos.custorder.HttpStandIn;

/**
 * Stand-in for AusPost's shipping service (the Australia Post Shipping and Tracking API, not reachable here):
 * a local HTTP server that AusPostClient reaches through STOREPARAMS.AUSPOST_URL.
 * "POST /shipments" books shipments and gives each a consignment and article (tracking) number;
 * "PUT /orders" gathers booked shipments into an order (the manifest), refusing a shipment it never booked;
 * "GET /accounts/{account}/orders/{order}/summary" answers the order's summary as a one-page PDF.
 * Start: java jpos.custorder.auspost.AusPostServiceStandIn [port] (default 8094).
 */
public class AusPostServiceStandIn extends HttpStandIn {

    private int lastNumber = 0;
    public final Map<String, String> shipments = new LinkedHashMap<>();
    public final Map<String, List<String>> orders = new LinkedHashMap<>();

    public AusPostServiceStandIn(int port) throws IOException {
        super(port);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String[] parts = path.split("/");
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            reply(exchange, 401, error("Missing credentials"));
        } else if (path.endsWith("/shipments") && method.equals("POST")) {
            reply(exchange, 200, bookShipments(read(exchange)));
        } else if (path.endsWith("/orders") && method.equals("PUT")) {
            JsonObject request = read(exchange);
            String unknown = unknownShipment(request);
            if (unknown != null) {
                reply(exchange, 400, error("Shipment " + unknown + " was not booked"));
            } else {
                reply(exchange, 200, createOrder(request));
            }
        } else if (path.endsWith("/summary") && parts.length > 2 && orders.containsKey(parts[parts.length - 2])) {
            reply(exchange, 200, "application/pdf", summary(parts[parts.length - 2]));
        } else {
            reply(exchange, 404, error("No such resource " + path));
        }
    }

    private Map<String, Object> error(String message) {
        return Map.of("errors", List.of(Map.of("message", message)));
    }

    private Map<String, Object> bookShipments(JsonObject request) {
        List<Object> booked = new ArrayList<>();
        for (JsonElement shipment : request.getAsJsonArray("shipments")) {
            String id = "SHP" + (++lastNumber);
            String consignment = "2JD" + String.format("%07d", lastNumber);
            shipments.put(id, consignment);
            booked.add(Map.of("shipment_id", id,
                    "shipment_reference", shipment.getAsJsonObject().get("shipment_reference").getAsString(),
                    "items", List.of(Map.of("tracking_details", Map.of("consignment_id", consignment, "article_id", consignment + "01")))));
        }
        return Map.of("shipments", booked);
    }

    /** The first shipment of the request that was never booked here, or null. */
    private String unknownShipment(JsonObject request) {
        for (JsonElement shipment : request.getAsJsonArray("shipments")) {
            String id = shipment.getAsJsonObject().get("shipment_id").getAsString();
            if (!shipments.containsKey(id)) {
                return id;
            }
        }
        return null;
    }

    private Map<String, Object> createOrder(JsonObject request) {
        List<String> ids = new ArrayList<>();
        for (JsonElement shipment : request.getAsJsonArray("shipments")) {
            ids.add(shipment.getAsJsonObject().get("shipment_id").getAsString());
        }
        String orderId = "AP" + (++lastNumber);
        orders.put(orderId, ids);
        return Map.of("order", Map.of("order_id", orderId, "order_reference", request.get("order_reference").getAsString(),
                "number_of_shipments", ids.size()));
    }

    /** A one-page PDF listing the order's consignments. */
    private byte[] summary(String orderId) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 800 Td 16 TL (Order summary " + orderId + ") Tj");
        for (String id : orders.get(orderId)) {
            text.append(" T* (").append(shipments.get(id)).append(") Tj");
        }
        text.append(" ET");
        String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    public static void main(String[] args) throws IOException {
        AusPostServiceStandIn standIn = new AusPostServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8094);
        standIn.start();
        System.out.println("AusPost stand-in at " + standIn.getUrl());
    }
}
