package jpos.pay;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jpos.SP;

/** Sends JSON requests to a payment gateway's URL and reads its JSON answers; the gateways' clients share it. */
public class GatewayClient {
    private final String apiUrl;
    private final String authorization;

    /** Basic authorisation with the gateway's user (merchant or key) and password */
    public GatewayClient(String pApiUrl, String user, String password) {
        // Only one trailing slash is cut, so paths should start with "/": "api/" and "/payments"
        // give "api/payments".
        apiUrl = pApiUrl.endsWith("/") ? pApiUrl.substring(0, pApiUrl.length() - 1) : pApiUrl;
        // Basic authorisation: "Basic " and the Base64 of user:password in UTF-8.
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public JsonObject post(String path, JsonObject body) throws IOException {
        HttpPost post = new HttpPost(apiUrl + path);
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return execute(post);
    }

    public JsonObject get(String path) throws IOException {
        return execute(new HttpGet(apiUrl + path));
    }

    private JsonObject execute(HttpRequestBase request) throws IOException {
        request.setHeader("Authorization", authorization);
        request.setHeader("Accept", "application/json");
        // A new client for each request, closed once the answer has been read.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // The body is read inside the handler, before the connection is released. Any status
            // of 300 or above becomes an IOException with the status line and body.
            return client.execute(request, response -> {
                String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (response.getStatusLine().getStatusCode() >= 300) {
                    throw new IOException(response.getStatusLine().toString() + " " + text);
                }
                // A body that is not a JSON object, an empty one included, throws an unchecked
                // exception. send does not catch it.
                return JsonParser.parseString(text).getAsJsonObject();
            });
        }
    }

    /** Sends a request: returns the answer when the gateway approved it, else null with the reason added to message */
    public JsonObject send(String path, JsonObject body, StringBuilder message) {
        try {
            JsonObject answer = post(path, body);
            if (isApproved(answer)) {
                return answer;
            }
            // A decline adds its message, "" when there is none, to whatever the builder already
            // holds.
            message.append(getString(answer, "message"));
        } catch (IOException e) {
            message.append(e.getMessage());
        }
        return null;
    }

    /** Sends the refund of a payment: true when approved, keeping the gateway's refund id as its reference */
    public boolean refund(String path, RetTranP retTranP, StringBuilder message) {
        // The line's vshIdx is sent as the reference, and the amount goes positive.
        JsonObject answer = send(path, body(String.valueOf(retTranP.vshIdx.longValue()), retTranP.getAmount()), message);
        if (answer != null) {
            retTranP.getETran().setReference(getString(answer, "id"));
        }
        return answer != null;
    }

    /** A request body with the reference and amount of a transaction */
    public static JsonObject body(String reference, double amount) {
        JsonObject body = new JsonObject();
        body.addProperty("reference", reference);
        // Always positive, so a refund line of -20.00 is sent as 20.0.
        body.addProperty("amount", Math.abs(amount));
        body.addProperty("currency", SP.sParams.storeCurrency.getCode());
        return body;
    }

    /** A string member of an answer, "" when missing */
    public static String getString(JsonObject json, String name) {
        // A member that is present but JSON null counts as missing.
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    /** Whether the gateway approved the request */
    public static boolean isApproved(JsonObject json) {
        // Case is ignored ("approved" counts); a missing status is not approved.
        return "APPROVED".equalsIgnoreCase(getString(json, "status"));
    }
}
