/*
 * Reads the service address, account number and key from STOREPARAMS once, in the constructor.
 * Every request is signed with Basic authorization built from the account and key, plus an
 * Account-Number header. createShipment maps a DespatchInfo to one shipment with one item and
 * returns its ids, and createOrder gathers shipment ids into an order. getOrderSummary downloads
 * that order's PDF, and printOrderSummary appends it to the printer port. The JSON calls go
 * through send, which turns any reply outside 2xx into an exception carrying the service's first
 * error message.
 */
package jpos.custorder.auspost;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.custorder.DespatchInfo;
import jpos.custorder.UnattendedDeliveryOptions;

/**
 * AusPost's shipping service, reached over HTTP at STOREPARAMS.AUSPOST_URL with the store's account number
 * and API key: it books shipments, gathers booked shipments into an order (the manifest) and gives the
 * manifest's printout.
 */
public class AusPostClient {

    private final HttpClient http = HttpClient.newHttpClient();
    private final Gson gson = new Gson();
    /**
     * Empty until the constructor reads STOREPARAMS; with no row, all three stay empty.
     */
    private String url = "";
    private String account = "";
    private String authorization = "";

    public AusPostClient() throws Exception {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT AUSPOST_URL, AUSPOST_ACCOUNT, AUSPOST_API_KEY FROM STOREPARAMS")) {
            if (sql.next()) {
                // Trailing slashes are stripped so that joining a path that starts with "/" gives
                // a single slash: a base ending in "v1//" becomes "v1", and "/shipments" then
                // gives "v1/shipments".
                url = StringUtils.nullToEmpty(sql.getString(1)).replaceAll("/+$", "");
                account = StringUtils.nullToEmpty(sql.getString(2));
                // Basic authorization is "account:key" encoded as UTF-8 and then Base64.
                String key = account + ":" + StringUtils.nullToEmpty(sql.getString(3));
                authorization = "Basic " + Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Books the order's shipment; answers the shipment id, consignment note and tracking number. */
    public String[] createShipment(DespatchInfo despatch) throws Exception {
        Map<String, Object> to = new LinkedHashMap<>();
        to.put("name", despatch.getCustomerName());
        List<String> lines = new ArrayList<>();
        // Only non-empty address lines are sent, so a missing second line gives a one-element
        // list.
        for (String line : new String[] { despatch.getAddressLine1(), despatch.getAddressLine2() }) {
            if (!StringUtils.isNullOrEmpty(line)) {
                lines.add(line);
            }
        }
        to.put("lines", lines);
        // The city is sent as the suburb.
        to.put("suburb", despatch.getCity());
        to.put("state", despatch.getState());
        to.put("postcode", despatch.getPostcode());
        to.put("country", despatch.getCountry().getCode());
        to.put("phone", despatch.getPhone());
        to.put("email", despatch.getEmail());
        Map<String, Object> item = new LinkedHashMap<>();
        // The service type index is sent as the item's product id.
        item.put("product_id", despatch.getFinalServiceTypeIdx());
        // Both flags come from the one option, so at most one is true and None leaves both false.
        item.put("authority_to_leave", despatch.getUnattendedDeliveryOption() == UnattendedDeliveryOptions.AuthorityToLeave);
        item.put("safe_drop_enabled", despatch.getUnattendedDeliveryOption() == UnattendedDeliveryOptions.SafeDrop);
        Map<String, Object> shipment = new LinkedHashMap<>();
        shipment.put("shipment_reference", despatch.getOrderNumber());
        shipment.put("delivery_instructions", despatch.getDeliveryInstructions());
        shipment.put("to", to);
        // Exactly one item is sent, so the reply's tracking details are read from item 0.
        shipment.put("items", List.of(item));

        // The request carries one shipment, and the first shipment in the reply is taken as that
        // one.
        JsonObject booked = send("POST", "/shipments", Map.of("shipments", List.of(shipment)))
                .getAsJsonArray("shipments").get(0).getAsJsonObject();
        // If the reply lacks the tracking details or either id, this throws, and the caller shows
        // the error.
        JsonObject tracking = booked.getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonObject("tracking_details");
        return new String[] { booked.get("shipment_id").getAsString(), tracking.get("consignment_id").getAsString(),
                tracking.get("article_id").getAsString() };
    }

    /** Gathers the booked shipments into one order (the manifest) for the carrier to collect; answers its id. */
    public String createOrder(String reference, List<String> shipmentIds) throws Exception {
        List<Map<String, String>> shipments = new ArrayList<>();
        for (String id : shipmentIds) {
            // Each id is wrapped as a shipment_id entry, the shape the order request takes.
            shipments.add(Map.of("shipment_id", id));
        }
        // Sent with PUT, and the new order's id is read from order.order_id.
        return send("PUT", "/orders", Map.of("order_reference", reference, "shipments", shipments))
                .getAsJsonObject("order").get("order_id").getAsString();
    }

    /** The manifest's printout (a PDF). */
    public byte[] getOrderSummary(String orderId) throws Exception {
        // The body is read as raw bytes, not JSON, so this call goes straight to http instead of
        // through send.
        HttpResponse<byte[]> response = http.send(request("/accounts/" + account + "/orders/" + orderId + "/summary").GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Integer division keeps the hundreds digit, so any status outside 200 to 299 fails; for
        // example, 404 / 100 is 4.
        if (response.statusCode() / 100 != 2) {
            throw new Exception("AusPost: HTTP " + response.statusCode());
        }
        return response.body();
    }

    /** Sends the manifest's printout to the store's printer, the port or file its dockets go to. */
    public void printOrderSummary(String orderId) throws Exception {
        // The port or file is opened in append mode, so the PDF bytes go after whatever it already
        // holds.
        try (FileOutputStream out = new FileOutputStream(SP.sParams.printerPort, true)) {
            out.write(getOrderSummary(orderId));
        }
    }

    private JsonObject send(String method, String path, Object body) throws Exception {
        HttpResponse<String> response = http.send(request(path).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(gson.toJson(body))).build(), HttpResponse.BodyHandlers.ofString());
        // The body is parsed before the status check so that an error reply's message can be used.
        JsonObject answer = gson.fromJson(response.body(), JsonObject.class);
        if (response.statusCode() / 100 != 2) {
            // Only the first error's message is reported; without an errors list, the message
            // names the HTTP status.
            throw new Exception(answer != null && answer.has("errors")
                    ? answer.getAsJsonArray("errors").get(0).getAsJsonObject().get("message").getAsString()
                    : "AusPost: HTTP " + response.statusCode());
        }
        return answer;
    }

    private HttpRequest.Builder request(String path) {
        // Every request gets both the Basic authorization and the account number header.
        return HttpRequest.newBuilder(URI.create(url + path)).header("Authorization", authorization).header("Account-Number", account);
    }
}
