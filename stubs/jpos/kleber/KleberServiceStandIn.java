package jpos.kleber;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jpos.person.ServiceStandIn;

/**
 * Stand-in for the Kleber (DataTools) address, email and phone service (outside, not reachable here):
 * answers /ProcessQueryStringRequest for the methods KleberUtils calls, from a few Australian and New
 * Zealand addresses held in memory. Set KLEBER_SETUP.URL to getUrl() and REQUEST_KEY to any value.
 */
public class KleberServiceStandIn extends ServiceStandIn {

    private static final String[][] ADDRESSES = {
        {"AU1", "1 George Street", "Sydney", "NSW", "2000", "AU"},
        {"AU2", "10 Collins Street", "Melbourne", "VIC", "3000", "AU"},
        {"AU3", "5 Queen Street", "Brisbane City", "QLD", "4000", "AU"},
        {"NZ1", "1 Queen Street", "Auckland Central", "Auckland", "1010", "NZ"},
    };

    private int requestId;

    public KleberServiceStandIn(int port) throws IOException {
        super(port);
    }

    public static void main(String[] args) throws IOException {
        KleberServiceStandIn standIn = new KleberServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8093);
        standIn.start();
        System.out.println("Kleber stand-in at " + standIn.getUrl());
    }

    @Override
    protected Reply answer(String path, Map<String, String> query, HttpExchange exchange) {
        if (!path.endsWith("/ProcessQueryStringRequest")) {
            return new Reply(404, "text/plain", "Not found");
        }
        List<Map<String, Object>> results = new ArrayList<>();
        String error = "";
        String method = query.getOrDefault("Method", "");
        if (query.getOrDefault("RequestKey", "").isEmpty()) {
            error = "Invalid RequestKey";
        } else if (method.endsWith(".SearchAddress")) {
            String country = method.contains(".NzAd.") ? "NZ" : "AU";
            for (String[] a : ADDRESSES) {
                String line = a[1] + ", " + a[2] + ", " + a[3] + ", " + a[4];
                if (a[5].equals(country) && line.toLowerCase().contains(query.getOrDefault("AddressLine", "").toLowerCase())) {
                    results.add(country.equals("NZ") ? result("RecordId", a[0], "DisplayLine", line)
                            : result("RecordId", a[0], "AddressLine", a[1], "Locality", a[2], "State", a[3], "Postcode", a[4]));
                }
            }
        } else if (method.endsWith(".RetrieveAddress")) {
            for (String[] a : ADDRESSES) {
                if (a[0].equals(query.get("RecordId"))) {
                    results.add(a[5].equals("NZ") ? result("AddressLine1", a[1], "Suburb", a[2], "TownCity", a[3], "Postcode", a[4])
                            : result("AddressLine", a[1], "Locality", a[2], "State", a[3], "Postcode", a[4]));
                }
            }
        } else if (method.contains(".Verify.Address.") || method.contains(".Repair.Address.")) {
            results.add(result("AddressLine", query.get("AddressLine"), "AddressLine1", query.get("AddressLine1"), "Locality", query.get("Locality"),
                    "Suburb", query.get("Suburb"), "TownCityMailtown", "", "State", query.get("State"), "StateProvince", query.get("StateProvince"),
                    "Postcode", query.get("Postcode"), "CountryCode", query.get("CountryCode"), "FieldChanges", "", "MatchType", "0",
                    "AddressAdaptationCode", 1, "AddressReliabilityCode", 10));
        } else if (method.endsWith(".VerifyEmail")) {
            boolean valid = query.getOrDefault("EmailAddress", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
            results.add(result("StatusCode", valid ? "0" : "2", "StatusDescription", valid ? "Valid" : "Invalid"));
        } else if (method.endsWith(".VerifyPhoneNumberIsConnected")) {
            boolean connected = query.getOrDefault("PhoneNumber", "").replaceAll("\\D", "").length() >= 8;
            results.add(result("StatusCode", connected ? "0" : "1", "StatusDescription", connected ? "Connected" : "Disconnected"));
        } else {
            error = "Unknown method " + method;
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("RequestId", String.valueOf(++requestId));
        response.put("ResultCount", results.size());
        response.put("ErrorMessage", error);
        response.put("Result", results);
        return json(new Gson().toJson(Map.of("DtResponse", response)));
    }

    private static Map<String, Object> result(Object... namesAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            result.put((String) namesAndValues[i], namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1]);
        }
        return result;
    }
}
