/*
 * Calls the store's tax service over HTTP with basic authentication built from STOREPARAMS. The
 * constructor reads the base URL and account once. initialise pings the service, and commitTax
 * turns the sale's lines into a transactions/create request and writes each returned line's tax
 * back onto the matching StyleLine. Both go through send, which clears the kept error message
 * first and keeps a new one on any failure, so getLastErrorMessage describes only the latest call.
 */
package jpos.taxlookup;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import jpos.PosFrame;
import jpos.PosUtils;
import jpos.RestRequest;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.StyleLine;
import jpos.logging.RollingLog;

/**
 * The store's tax service, reached over HTTP at STOREPARAMS.TAX_LOOKUP_URL with the account and licence key
 * beside it: "ping" checks the account, "transactions/create" works out (and with commit records) a sale's tax.
 */
public class TaxLookupService implements ITaxLookup {

    /**
     * Left empty when STOREPARAMS has no row or reading it fails.
     */
    private String url = "";
    private Map<String, String> headers = new HashMap<>();
    private String lastErrorMessage = "";
    private final Gson gson = new Gson();

    public TaxLookupService() {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT TAX_LOOKUP_URL, TAX_LOOKUP_ACCOUNT, TAX_LOOKUP_LICENSE_KEY FROM STOREPARAMS")) {
            if (sql.next()) {
                url = RestRequest.formatBaseURL(StringUtils.nullToEmpty(sql.getString(1)));
                // The header value is Basic plus the Base64 of account:key in UTF-8; for account
                // 1100 and key abc, the bytes of 1100:abc are encoded.
                String account = StringUtils.nullToEmpty(sql.getString(2)) + ":" + StringUtils.nullToEmpty(sql.getString(3));
                headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    @Override
    public boolean initialise() {
        JsonObject answer = send("ping", null);
        // A reachable service that answers authenticated false is a failure with its own message;
        // a failed call has already kept its message in send.
        if (answer != null && !answer.get("authenticated").getAsBoolean()) {
            lastErrorMessage = "Tax lookup account not authenticated";
            return false;
        }
        return answer != null;
    }

    @Override
    public TaxMenu getMenu(PosFrame frame) {
        return new TaxMenu(frame);
    }

    @Override
    public boolean commitTax(String docketNumber, boolean isOrderComplete, String overrideReason, String userName, Vector<StyleLine> lines,
            TaxLookupPerson person, TaxLookupDeliveryInfo deliveryInfo, boolean commit) {
        List<Map<String, Object>> jsonLines = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            Map<String, Object> line = new LinkedHashMap<>();
            // The line's index in the vector is its number, which the answer's lines use to find
            // the StyleLine to update.
            line.put("number", i);
            line.put("itemCode", String.valueOf(lines.elementAt(i).getSkuidx()));
            line.put("quantity", lines.elementAt(i).getQty());
            // the line's amount before tax, which the service taxes
            line.put("amount", lines.elementAt(i).getNet() - lines.elementAt(i).getTax());
            jsonLines.add(line);
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("code", docketNumber);
        request.put("commit", commit);
        request.put("locationCode", SP.sParams.getStore().getStoreNo());
        request.put("salespersonCode", userName);
        request.put("customerCode", person.code);
        request.put("customerName", person.name);
        request.put("exemptionNo", person.exemptionCertificate);
        // The sale's delivery address wins. Without one the customer's address is used, and with
        // neither (isEmpty) no ship-to is sent.
        request.put("shipTo", deliveryInfo.shipTo != null ? deliveryInfo.shipTo : person.address.isEmpty() ? null : person.address);
        if (isOrderComplete) {
            request.put("taxOverrideReason", overrideReason);
        }
        request.put("lines", jsonLines);

        JsonObject answer = send("transactions/create", request);
        if (answer == null) {
            return false;
        }
        JsonArray taxLines = answer.getAsJsonArray("lines");
        // Each returned line sets the tax of the StyleLine at its number; lines the answer leaves
        // out keep the tax they had.
        for (JsonElement taxLine : taxLines) {
            StyleLine line = lines.elementAt(taxLine.getAsJsonObject().get("number").getAsInt());
            line.setExtTaxPerFromTaxAmt(taxLine.getAsJsonObject().get("tax").getAsDouble());
        }
        return true;
    }

    /** Posts the request (a GET when there is none) and answers the service's JSON, or null with the error kept. */
    private JsonObject send(String path, Object request) {
        // Cleared on every call so that a success leaves no earlier error behind.
        lastErrorMessage = "";
        try {
            RestRequest rest = new RestRequest(false);
            RestRequest.Response response;
            if (request == null) {
                response = rest.get(url + "/" + path, null, headers);
            } else {
                rest.setPostJson(request);
                response = rest.post(url + "/" + path, null, headers);
            }
            JsonObject answer = gson.fromJson(response.Content, JsonObject.class);
            // An HTTP failure and an error object in the body both fail. The service's own error
            // message is preferred, so HTTP 401 is kept only when the body has no error.
            if (!response.isSuccess() || answer.has("error")) {
                lastErrorMessage = answer != null && answer.has("error") ? answer.getAsJsonObject("error").get("message").getAsString() : "HTTP " + response.StatusCode;
                RollingLog.log(RollingLog.LogType.AVATAX, Level.SEVERE, path + ": " + lastErrorMessage);
                return null;
            }
            RollingLog.log(RollingLog.LogType.AVATAX, Level.INFO, path + ": " + response.Content);
            return answer;
        } catch (Exception e) {
            // Exceptions, from the transport or from parsing the body, are logged with their stack
            // trace and answer null.
            lastErrorMessage = e.getMessage();
            RollingLog.log(RollingLog.LogType.AVATAX, lastErrorMessage, e);
            return null;
        }
    }

    @Override
    public String getLastErrorMessage() {
        return lastErrorMessage;
    }
}
