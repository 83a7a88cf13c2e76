/*
 * Holds one payment gateway's settings as a JDOM payment_gateway element. The element is passed
 * in, fetched through the online query provider, or built from the active PAYMENT_GATEWAY row of
 * that type. The getters read its attributes through XMLUtils.getValue. When nothing is found the
 * element stays null.
 */
package jpos.pay;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.XMLUtils;

import org.jdom.Element;

/**
 * A payment gateway's settings for this store (URL and credentials): from head office's payment_gateway XML, or from
 * the store's PAYMENT_GATEWAY table.
 */
public class PaymentGatewayConfig {

    /**
     * Each gateway type carries the number stored in PAYMENT_GATEWAY.GATEWAY_TYPE and sent in the
     * online query.
     */
    public enum PaymentGatewayType {
        ADYEN(1),
        AFTER_PAY(2),
        OPENPAY(3),
        BRAINTREE(4),
        PAYPAL_REST(5),
        QANTAS(6);

        private final long databaseTypeValue;

        PaymentGatewayType(long pDatabaseTypeValue) {
            databaseTypeValue = pDatabaseTypeValue;
        }

        public long getDatabaseTypeValue() {
            return databaseTypeValue;
        }

        /**
         * Linear search over the constants; an unknown number gives null.
         */
        public static PaymentGatewayType fromDatabaseTypeValue(long value) {
            for (PaymentGatewayType type : values()) {
                if (type.databaseTypeValue == value) {
                    return type;
                }
            }
            return null;
        }
    }

    private Element paymentGatewayXml;

    public PaymentGatewayConfig(Element pPaymentGatewayXml) {
        paymentGatewayXml = pPaymentGatewayXml;
    }

    /** Settings of a gateway type: asked of head office when online, else read from the store's database */
    public PaymentGatewayConfig(PaymentGatewayType type, boolean online) {
        if (online) {
            Element xml = SP.sParams.OnlineQueryProvider.getOnlineQuery("payment_gateway",
                    SP.sParams.getStoreIdx() + "," + type.getDatabaseTypeValue(), false).getXML();
            // A null reply, or one whose root is not payment_gateway, leaves the element null.
            if (xml != null && "payment_gateway".equals(xml.getName())) {
                paymentGatewayXml = xml;
            }
            // Online mode never falls back to the store's database.
            return;
        }
        // Only the first row returned for the type with ACTIVE = 1 is used.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT GATEWAY_IDX, API_URL, MERCHANT_ID, API_PASSWORD, PRIVATE_KEY, PUBLIC_KEY "
                + "FROM PAYMENT_GATEWAY WHERE GATEWAY_TYPE = " + type.getDatabaseTypeValue() + " AND \"ACTIVE\" = 1")) {
            if (sql.next()) {
                paymentGatewayXml = new Element("payment_gateway");
                paymentGatewayXml.setAttribute("gateway_type", String.valueOf(type.getDatabaseTypeValue()));
                // Names are in column order, so getString(i + 1) fills names[i]; the API_PASSWORD
                // column becomes the password attribute that getPassword reads, and null columns
                // become empty strings.
                String[] names = {"gateway_idx", "api_url", "merchant_id", "password", "private_key", "public_key"};
                for (int i = 0; i < names.length; i++) {
                    paymentGatewayXml.setAttribute(names[i], sql.getString(i + 1) == null ? "" : sql.getString(i + 1));
                }
            }
        } catch (Exception e) {
            // Any query error is logged and leaves the element null.
            PosUtils.logError(e);
        }
    }

    public Element getPaymentGatewayXml() {
        return paymentGatewayXml;
    }

    public String getGatewayIdx() {
        return XMLUtils.getValue(paymentGatewayXml, "gateway_idx");
    }

    public String getApiUrl() {
        return XMLUtils.getValue(paymentGatewayXml, "api_url");
    }

    public String getMerchantID() {
        return XMLUtils.getValue(paymentGatewayXml, "merchant_id");
    }

    public String getPassword() {
        return XMLUtils.getValue(paymentGatewayXml, "password");
    }

    public String getPrivateKey() {
        return XMLUtils.getValue(paymentGatewayXml, "private_key");
    }

    public String getPublicKey() {
        return XMLUtils.getValue(paymentGatewayXml, "public_key");
    }
}
