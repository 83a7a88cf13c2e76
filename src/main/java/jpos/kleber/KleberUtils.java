/*
 * Answers address, email and phone checks made from JavaScript in the embedded browser
 * (JsAccessible). It calls the Kleber service's query-string endpoint and returns JSON text. One
 * shared instance reads the URL and request key from the active KLEBER_SETUP row. Each public
 * method picks a Kleber method name and its parameters by country; request sends them and parses
 * the reply into a typed KleberResponse, and the address methods convert each result to a common
 * shape before serialising. Without a setup, or for a search country that is not offered, the
 * answer has FeatureEnabled false; a request failure comes back as a response carrying the error
 * message.
 */
package jpos.kleber;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teamdev.jxbrowser.js.JsAccessible;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import jpos.PosUtils;
import jpos.RestRequest;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.kleber.KleberModels.DtResponse;
import jpos.kleber.KleberModels.KleberResponse;

/** Address, email and phone checks through the Kleber web service set up in KLEBER_SETUP, answered as JSON. */
public class KleberUtils {

    /**
     * Created on the first getInstance call and then kept, so KLEBER_SETUP is read once and later
     * setup changes are not seen by this instance.
     */
    private static KleberUtils instance;

    private final Gson gson = new Gson();
    private String url;
    private String requestKey;

    /**
     * Only the first active row is used; with no row, or on a query error, url stays null and
     * every request returns the disabled response.
     */
    public KleberUtils(StoreParams sParams) {
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT URL, REQUEST_KEY FROM KLEBER_SETUP WHERE \"ACTIVE\" = 1")) {
            if (sql.next()) {
                url = RestRequest.formatBaseURL(sql.getString("URL"));
                requestKey = sql.getString("REQUEST_KEY");
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Synchronized so two first calls at the same time cannot build two instances; the sParams
     * passed on later calls are ignored.
     */
    public static synchronized KleberUtils getInstance(StoreParams sParams) {
        if (instance == null) {
            instance = new KleberUtils(sParams);
        }
        return instance;
    }

    public boolean isEnabled() {
        return url != null && url.length() > 0;
    }

    @JsAccessible
    public String searchAddress(String addressLine, String countryCode) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("AddressLine", addressLine);
        params.put("ResultLimit", "10");
        KleberResponse<? extends DtResponse.AuNzSearchResult> found;
        // Predictive search is only offered for NZ and AU; any other code, null included, returns
        // the disabled response without a request.
        if ("NZ".equalsIgnoreCase(countryCode)) {
            found = request("DataTools.Capture.Address.Predictive.NzAd.SearchAddress", params, DtResponse.NzAdSearchResult.class);
        } else if ("AU".equalsIgnoreCase(countryCode)) {
            found = request("DataTools.Capture.Address.Predictive.AuPaf.SearchAddress", params, DtResponse.AuPafSearchResult.class);
        } else {
            return gson.toJson(disabled());
        }
        return convert(found, DtResponse.AuNzSearchResult::toAddressSearchResult);
    }

    @JsAccessible
    public String retrieveAddress(String recordId, String countryCode) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("RecordId", recordId);
        // String.valueOf turns a null code into "null", which, like any code not listed below,
        // falls through to the international retrieve method.
        String country = String.valueOf(countryCode).toUpperCase();
        KleberResponse<? extends DtResponse.AddressResult> found;
        switch (country) {
            case "AU":
                found = request("DataTools.Capture.Address.Predictive.AuPaf.RetrieveAddress", params, DtResponse.AuPafRetrieveResult.class);
                break;
            case "NZ":
                found = request("DataTools.Capture.Address.Predictive.NzAd.RetrieveAddress", params, DtResponse.NzAdRetrieveResult.class);
                break;
            case "CA":
                found = request("DataTools.Capture.Address.Predictive.CaPaf.RetrieveAddress", params, DtResponse.CaPafRetrieveResult.class);
                break;
            case "GB":
                found = request("DataTools.Capture.Address.Predictive.UkPaf.RetrieveAddress", params, DtResponse.UkPafRetrieveResult.class);
                break;
            default:
                found = request("DataTools.Capture.Address.Predictive.IntPca.RetrieveAddress", params, DtResponse.IntPcaRetrieveResult.class);
        }
        return convert(found, DtResponse.AddressResult::toAddressRetrieveResult);
    }

    @JsAccessible
    public String verifyAddress(String addressLine1, String addressLine2, String city, String state, String postcode, String countryCode) {
        Map<String, String> params = new LinkedHashMap<>();
        KleberResponse<? extends DtResponse.VerifyResult> found;
        if ("AU".equalsIgnoreCase(countryCode)) {
            // The AU repair method takes a single address line: "12 Main St" and "" give "12 Main
            // St" after the trim.
            params.put("AddressLine", (addressLine1 + " " + addressLine2).trim());
            params.put("Locality", city);
            params.put("State", state);
            params.put("Postcode", postcode);
            found = request("DataTools.Repair.Address.AuPaf.RepairAddress", params, DtResponse.AuPafRepairResult.class);
        } else if ("NZ".equalsIgnoreCase(countryCode)) {
            params.put("AddressLine1", addressLine1);
            params.put("AddressLine2", addressLine2);
            params.put("Suburb", city);
            params.put("Postcode", postcode);
            found = request("DataTools.Verify.Address.NzPaf.VerifyAddress", params, DtResponse.NzPafVerifyResult.class);
        } else {
            params.put("AddressLine1", addressLine1);
            params.put("AddressLine2", addressLine2);
            params.put("Locality", city);
            params.put("StateProvince", state);
            params.put("Postcode", postcode);
            params.put("CountryCode", countryCode);
            found = request("DataTools.Verify.Address.IntGdc.VerifyAddress", params, DtResponse.IntGdcVerifyResult.class);
        }
        return convert(found, DtResponse.VerifyResult::toAddressVerifyResult);
    }

    @JsAccessible
    public String verifyEmail(String email) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("EmailAddress", email);
        // Email and phone results are serialised as parsed, with no conversion step.
        return gson.toJson(request("DataTools.Verify.Email.BriteVerify.VerifyEmail", params, DtResponse.EmailResult.class));
    }

    @JsAccessible
    public String verifyPhone(String phoneNumber) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("PhoneNumber", phoneNumber);
        return gson.toJson(request("DataTools.Verify.PhoneNumber.ReachTel.VerifyPhoneNumberIsConnected", params, DtResponse.PhoneResult.class));
    }

    private <S, T> String convert(KleberResponse<S> found, Function<S, T> conversion) {
        // Each result is converted in order into the Result list of a response of the target type,
        // and FeatureEnabled is carried over explicitly.
        KleberResponse<T> result = new KleberResponse<>(found);
        result.FeatureEnabled = found.FeatureEnabled;
        found.DtResponse.Result.forEach(r -> result.DtResponse.Result.add(conversion.apply(r)));
        return gson.toJson(result);
    }

    private <T> KleberResponse<T> disabled() {
        KleberResponse<T> response = new KleberResponse<>();
        response.FeatureEnabled = false;
        return response;
    }

    private <T> KleberResponse<T> request(String method, Map<String, String> params, Class<T> resultClass) {
        if (!isEnabled()) {
            return disabled();
        }
        // The LinkedHashMap keeps the query in this order: Method, the caller's parameters,
        // RequestKey, then OutputFormat set to json.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("Method", method);
        query.putAll(params);
        query.put("RequestKey", requestKey);
        query.put("OutputFormat", "json");

        KleberModels.Log log = new KleberModels.Log(method);
        // The logged request is built from the caller's parameters only; the request key is not
        // passed to it.
        log.setRequest(RestRequest.generateURL(url, params));
        try {
            RestRequest.Response response = new RestRequest().get(url + "/ProcessQueryStringRequest", query, null, true);
            log.setResponse(response.Content, response.StatusCode);
            if (!response.isSuccess()) {
                // A non-success status is thrown here, so it takes the same logging and
                // error-response path as a network failure.
                throw new IllegalStateException("Kleber answered " + response.StatusCode);
            }
            // TypeToken.getParameterized builds the type KleberResponse of resultClass, so Gson
            // fills the result list with that concrete class instead of generic maps.
            return gson.fromJson(response.Content, TypeToken.getParameterized(KleberResponse.class, resultClass).getType());
        } catch (Exception e) {
            log.setException(e);
            PosUtils.logError(log.toString());
            // Errors are returned rather than thrown, so callers get a response with ErrorMessage
            // set to the exception's message.
            KleberResponse<T> failed = new KleberResponse<>();
            failed.DtResponse.ErrorMessage = e.getMessage();
            return failed;
        }
    }
}
