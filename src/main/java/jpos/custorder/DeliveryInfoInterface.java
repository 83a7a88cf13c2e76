/*
 * Bridges the delivery details web page and the DeliveryInfo the dialog holds. The page pulls the
 * heading, the address lookup switch, the active delivery methods and the current details, each as
 * a JSON string, and sends its form back to save as a JSON object of strings. save checks the form
 * before it writes anything to deliveryInfo, so a rejected form leaves the details as they were. A
 * successful save closes the dialog through dlg.okDialog and cancel closes it through
 * dlg.cancelDialog.
 */
package jpos.custorder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teamdev.jxbrowser.js.JsAccessible;

import java.util.LinkedHashMap;
import java.util.Map;

import jpos.PosUtils;
import jpos.SP;
import jpos.StringUtils;
import jpos.kleber.KleberUtils;

/**
 * What the delivery details page (window.deliveryInterface) calls: it reads the delivery of the order and the
 * delivery methods, saves the details the user entered and closes the dialog.
 */
public class DeliveryInfoInterface {

    private final DeliveryInfoDlg dlg;
    private final DeliveryInfo deliveryInfo;
    private final String heading;
    private final KleberUtils kleberUtils;
    private final Gson gson = new Gson();

    public DeliveryInfoInterface(DeliveryInfoDlg dlg, DeliveryInfo deliveryInfo, String heading, KleberUtils kleberUtils) {
        this.dlg = dlg;
        this.deliveryInfo = deliveryInfo;
        this.heading = heading;
        this.kleberUtils = kleberUtils;
    }

    @JsAccessible
    public String getHeading() {
        return heading;
    }

    @JsAccessible
    public boolean isAddressLookupEnabled() {
        // Asks kleberUtils on each call, so the page learns whether it may offer address lookup.
        return kleberUtils.isEnabled();
    }

    @JsAccessible
    public String getDeliveryMethods() {
        // Serialised afresh on each call, so the page sees methods that were activated or
        // deactivated after the dialog opened.
        return gson.toJson(DeliveryMethods.getDeliveryMethods());
    }

    @JsAccessible
    public String getDeliveryInfo() {
        // A LinkedHashMap keeps the keys in this order in the JSON, and the keys must match the
        // ones save reads back.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("contactName", deliveryInfo.getContactName());
        info.put("addressLine1", deliveryInfo.getAddressLine1());
        info.put("addressLine2", deliveryInfo.getAddressLine2());
        info.put("city", deliveryInfo.getCity());
        info.put("state", deliveryInfo.getState());
        info.put("postcode", deliveryInfo.getPostcode());
        // Only the country code goes to the page, and save restores the country from it with
        // setCountryCode.
        info.put("country", deliveryInfo.getCountry().getCode());
        info.put("phone", deliveryInfo.getPhone());
        info.put("email", deliveryInfo.getEmail());
        info.put("instructions", deliveryInfo.getInstructions());
        // With no method chosen the page gets 0, and save then answers the method-required message
        // unless an active method has id 0.
        info.put("deliveryMethod", deliveryInfo.getDeliveryMethod() == null ? 0L : deliveryInfo.getDeliveryMethod().getId());
        return gson.toJson(info);
    }

    /** Saves the details the page sends and closes the dialog; answers "" when saved, else the message to show. */
    @JsAccessible
    public String save(String json) {
        // Every value arrives as a string, including deliveryMethod, which longVal turns back into
        // an id (for example "3" gives 3).
        Map<String, String> info = gson.fromJson(json, new TypeToken<Map<String, String>>() { }.getType());
        // The id is looked up among the methods active now, so a method deactivated while the page
        // was open fails here.
        DeliveryMethod method = DeliveryMethods.getDeliveryMethod(PosUtils.longVal(info.get("deliveryMethod")));
        if (method == null) {
            return SP.getRS("Delivery_Method_required");
        }
        // Contact name and first address line are the only required fields, and the rest may be
        // null or empty.
        if (StringUtils.isNullOrEmpty(info.get("contactName")) || StringUtils.isNullOrEmpty(info.get("addressLine1"))) {
            return SP.getRS("Delivery_Address_required");
        }
        // Fields are written only after both checks pass, so a rejected form changes nothing.
        deliveryInfo.setContactName(info.get("contactName"));
        deliveryInfo.setAddressLine1(info.get("addressLine1"));
        deliveryInfo.setAddressLine2(info.get("addressLine2"));
        deliveryInfo.setCity(info.get("city"));
        deliveryInfo.setState(info.get("state"));
        deliveryInfo.setPostcode(info.get("postcode"));
        deliveryInfo.setCountryCode(info.get("country"));
        deliveryInfo.setPhone(info.get("phone"));
        deliveryInfo.setEmail(info.get("email"));
        deliveryInfo.setInstructions(info.get("instructions"));
        deliveryInfo.setDeliveryMethod(method);
        // The empty answer tells the page that the save succeeded.
        dlg.okDialog();
        return "";
    }

    @JsAccessible
    public void cancel() {
        dlg.cancelDialog();
    }
}
