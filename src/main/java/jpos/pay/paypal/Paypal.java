package jpos.pay.paypal;

import jpos.pay.GatewayClient;
import jpos.pay.PaymentGatewayConfig;
import jpos.pay.RetTranP;

/** Client of the PayPal REST gateway: refunds PayPal payments of online orders. */
public class Paypal {
    private final GatewayClient client;

    public Paypal(PaymentGatewayConfig config) {
        client = new GatewayClient(config.getApiUrl(), config.getMerchantID(), config.getPassword());
    }

    /** Refunds the original capture: true when approved */
    public boolean RefundPayment(RetTranP retTranP, StringBuilder message) {
        PaypalTran tran = (PaypalTran) retTranP.getETran();
        // The original capture id must be set as origStan. The cast fails for a payment that does
        // not hold a PaypalTran.
        return client.refund("/v2/payments/captures/" + tran.getOrigStan() + "/refund", retTranP, message);
    }
}
