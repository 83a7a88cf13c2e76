package jpos.pay.braintree;

import jpos.pay.GatewayClient;
import jpos.pay.PaymentGatewayConfig;
import jpos.pay.RetTranP;

/** Client of the Braintree gateway: refunds Braintree payments of online orders. */
public class Braintree {
    private final GatewayClient client;
    private final String merchantId;

    public Braintree(PaymentGatewayConfig config) {
        // The public and private keys serve as the client's credentials. The merchant id goes into
        // the request path instead.
        client = new GatewayClient(config.getApiUrl(), config.getPublicKey(), config.getPrivateKey());
        merchantId = config.getMerchantID();
    }

    /** Refunds the original transaction: true when approved */
    public boolean RefundRequest(RetTranP retTranP, StringBuilder message) {
        BraintreeTran tran = (BraintreeTran) retTranP.getETran();
        // The original transaction id must be set before calling. The cast fails for a payment
        // that does not hold a BraintreeTran.
        return client.refund("/merchants/" + merchantId + "/transactions/" + tran.getOrigStan() + "/refund", retTranP, message);
    }
}
