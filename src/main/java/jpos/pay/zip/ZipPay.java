/*
 * Drives a gateway payment through GatewayClient. RequestPayment posts a request and stores the
 * gateway id, PollRequestStatus reads its state while the customer acts, and RefundPayment posts a
 * refund against an earlier id. Each request that is neither declined nor cancelled, and each
 * refund the gateway accepts, is added to PaymentGatewayFlags under the sale header and line
 * indexes. removeNeedReverseFlag drops a header's entries once its sale is saved.
 * ReverseIncompleteZipTrans walks whatever entries remain, reverses each one and reports the
 * outcome back to PaymentGatewayFlags.
 */
package jpos.pay.zip;

import java.io.IOException;

import jpos.StoreParams;
import jpos.pay.GatewayClient;
import jpos.pay.PaymentGatewayFlags;
import jpos.pay.RetTranP;

import com.google.gson.JsonObject;

/**
 * Client of the Zip in-store gateway. A request stays flagged to be reversed until its sale is saved; those a stopped
 * till left are reversed when it starts again.
 */
public class ZipPay {
    private final GatewayClient client;
    private final String locationId;

    public ZipPay(StoreParams sParams, String apiUrl, String apiKey, String pLocationId) {
        client = new GatewayClient(apiUrl, apiKey, "");
        locationId = pLocationId;
    }

    /**
     * Drops the flags recorded under this header index, so a later ReverseIncompleteZipTrans
     * leaves those requests and refunds alone.
     */
    public static void removeNeedReverseFlag(long vhidx) {
        PaymentGatewayFlags.remove(PaymentGatewayFlags.ZIP, vhidx);
    }

    /** Sends a payment request for the customer's code: true when the customer may now confirm it */
    public boolean RequestPayment(RetTranP retTranP, StringBuilder message) {
        ZipPayTran tran = (ZipPayTran) retTranP.getETran();
        // The sale line index is the request's reference; the customer code, location and staff
        // name are added to the same body.
        JsonObject body = GatewayClient.body(String.valueOf(retTranP.vshIdx.longValue()), retTranP.getAmount());
        body.addProperty("customerCode", tran.getCustomerCode());
        body.addProperty("locationId", locationId);
        body.addProperty("staffActor", tran.getSalesRepName());
        try {
            JsonObject answer = client.post("/requests", body);
            tran.setStan(GatewayClient.getString(answer, "id"));
            tran.setZipStatus(ZipStatus.fromString(GatewayClient.getString(answer, "status")), GatewayClient.getString(answer, "message"));
        } catch (IOException e) {
            tran.setZipStatus(ZipStatus.Declined, e.getMessage());
        }
        // Pending and Approved both pass, because the request now exists on the gateway and may
        // need reversing; it is flagged with refund false and the gateway id just stored.
        if (tran.getZipStatus() == ZipStatus.Declined || tran.getZipStatus() == ZipStatus.Cancelled) {
            message.append(tran.getZipStatusDesc());
            return false;
        }
        PaymentGatewayFlags.add(PaymentGatewayFlags.ZIP, retTranP.vhIdx.longValue(), retTranP.vshIdx.longValue(), tran.getStan(),
                retTranP.getAmount(), false);
        return true;
    }

    /** Asks the state of a payment request */
    public ZipStatus PollRequestStatus(ZipPayTran tran, StringBuilder message) {
        try {
            JsonObject answer = client.get("/requests/" + tran.getStan());
            tran.setZipStatus(ZipStatus.fromString(GatewayClient.getString(answer, "status")), GatewayClient.getString(answer, "message"));
        } catch (IOException e) {
            message.append(e.getMessage());
            return ZipStatus.Pending;
        }
        message.append(tran.getZipStatusDesc());
        return tran.getZipStatus();
    }

    /** Refunds the original payment: true when approved */
    public boolean RefundPayment(RetTranP retTranP, StringBuilder message) {
        ZipPayTran tran = (ZipPayTran) retTranP.getETran();
        JsonObject body = GatewayClient.body(String.valueOf(retTranP.vshIdx.longValue()), retTranP.getAmount());
        body.addProperty("originalReference", tran.getOrigStan());
        // send returns null when the call fails, and then nothing is flagged.
        JsonObject answer = client.send("/refunds", body, message);
        if (answer == null) {
            return false;
        }
        tran.setReference(GatewayClient.getString(answer, "id"));
        // Flagged with refund true and the refund's own id, which ReverseIncompleteZipTrans later
        // hands to ReverseRefundRequest.
        PaymentGatewayFlags.add(PaymentGatewayFlags.ZIP, retTranP.vhIdx.longValue(), retTranP.vshIdx.longValue(), tran.getReference(),
                retTranP.getAmount(), true);
        return true;
    }

    public boolean ReversePaymentRequest(ZipPayTran tran, StringBuilder message) {
        return client.send("/requests/" + tran.getStan() + "/reverse", new JsonObject(), message) != null;
    }

    public boolean ReverseRefundRequest(ZipPayTran tran, StringBuilder message) {
        return client.send("/refunds/" + tran.getReference() + "/reverse", new JsonObject(), message) != null;
    }

    /** Reverses the requests and refunds of sales that a stopped till did not save */
    public void ReverseIncompleteZipTrans() {
        for (PaymentGatewayFlags.Flag flag : PaymentGatewayFlags.get(PaymentGatewayFlags.ZIP)) {
            // The flag's amount is taken without its sign, so -12.50 becomes 12.50; the flag's
            // refund value picks which reverse call runs.
            ZipPayTran tran = new ZipPayTran(flag.refund, Math.abs(flag.amount));
            // The one stored id fills both the stan and the reference, because the payment
            // reversal reads the stan and the refund reversal reads the reference.
            tran.setStan(flag.stan);
            tran.setReference(flag.stan);
            StringBuilder message = new StringBuilder();
            boolean ok = flag.refund ? ReverseRefundRequest(tran, message) : ReversePaymentRequest(tran, message);
            // The outcome and message go back with the line index and id whether or not the
            // reversal worked.
            PaymentGatewayFlags.reversed(PaymentGatewayFlags.ZIP, flag.vshidx, flag.stan, ok, message);
        }
    }
}
