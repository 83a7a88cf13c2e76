/*
 * Picks the ship-to address for the tax service: a new order's delivery address when its option is
 * DELIVERY or SPLIT, else an existing order's despatch address when it is despatched from store,
 * else none.
 */
package jpos.taxlookup;

import jpos.custorder.DeliveryInfo;
import jpos.custorder.DespatchInfo;

/** Where the goods of a sale go, for the tax service: a new order's delivery, else the despatch of an existing order. */
public class TaxLookupDeliveryInfo {

    public final TaxLookupAddress shipTo;

    public TaxLookupDeliveryInfo(DeliveryInfo deliveryInfo, DespatchInfo despatchInfo) {
        if (deliveryInfo != null && (deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY
                || deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.SPLIT)) {
            shipTo = new TaxLookupAddress(deliveryInfo.getAddressLine1(), deliveryInfo.getAddressLine2(), deliveryInfo.getCity(),
                    deliveryInfo.getState(), deliveryInfo.getPostcode(), deliveryInfo.getCountry().getCode());
        } else if (despatchInfo != null && despatchInfo.getDespatchType() == DespatchInfo.DespatchType.STORE_DESPATCH) {
            shipTo = new TaxLookupAddress(despatchInfo.getAddressLine1(), despatchInfo.getAddressLine2(), despatchInfo.getCity(),
                    despatchInfo.getState(), despatchInfo.getPostcode(), despatchInfo.getCountry().getCode());
        } else {
            // Null when neither applies; TaxLookupService then falls back to the customer's own
            // address, or sends no ship-to when that is empty too.
            shipTo = null;
        }
    }
}
