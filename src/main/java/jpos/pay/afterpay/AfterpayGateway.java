/*
 * Sends Afterpay in-store orders and refunds, and keeps each request recorded in
 * PaymentGatewayFlags under the AFTERPAY kind while its outcome is open. initialise builds the
 * shared instance from the store settings, then sends a reversal for each flag still recorded and
 * reports the result. createAfterpayTran asks for a missing barcode or original order, posts the
 * request, and on approval moves the flag from the till's reference to the gateway's id.
 */
package jpos.pay.afterpay;

import java.io.IOException;

import jpos.PosUtils;
import jpos.SP;
import jpos.pay.GatewayClient;
import jpos.pay.PayInputDlg;
import jpos.pay.PaymentDlg;
import jpos.pay.PaymentGatewayConfig;
import jpos.pay.PaymentGatewayFlags;

import com.google.gson.JsonObject;

/**
 * Client of the Afterpay in-store gateway. An order stays flagged in progress until its sale is saved; orders a stopped
 * till left in progress are reversed when it starts again.
 */
public class AfterpayGateway {
    /**
     * Shared instance; it stays null when initialise finds no Afterpay settings, which is what
     * exists() reports.
     */
    private static AfterpayGateway instance;
    private final PaymentGatewayConfig config;

    private AfterpayGateway(PaymentGatewayConfig pConfig) {
        config = pConfig;
    }

    /** Loads the store's Afterpay settings and reverses the orders left in progress */
    public static void initialise() {
        PaymentGatewayConfig afterpayConfig = SP.sParams.getAfterpay(true);
        if (afterpayConfig == null) {
            return;
        }
        instance = new AfterpayGateway(afterpayConfig);
        // Each flag is a request whose answer never came or whose sale was never saved. Its stored
        // reference and amount form the reversal body, and the outcome and the gateway's message
        // go to reversed, whether or not it succeeded.
        for (PaymentGatewayFlags.Flag flag : PaymentGatewayFlags.get(PaymentGatewayFlags.AFTERPAY)) {
            StringBuilder message = new StringBuilder();
            JsonObject body = GatewayClient.body(flag.stan, flag.amount);
            boolean ok = instance.getClient().send("/v2/instore/reversals", body, message) != null;
            PaymentGatewayFlags.reversed(PaymentGatewayFlags.AFTERPAY, flag.vshidx, flag.stan, ok, message);
        }
    }

    public static boolean exists() {
        return instance != null;
    }

    public static AfterpayGateway getInstance() {
        if (instance == null) {
            instance = new AfterpayGateway(SP.sParams.AfterpayConfig());
        }
        return instance;
    }

    public boolean isConfigured() {
        return config != null;
    }

    private GatewayClient getClient() {
        return new GatewayClient(config.getApiUrl(), config.getMerchantID(), config.getPassword());
    }

    public static void removeInProgressFlag(long vhidx) {
        PaymentGatewayFlags.remove(PaymentGatewayFlags.AFTERPAY, vhidx);
    }

    public static void removeInProgressFlag(String stan) {
        PaymentGatewayFlags.removeByStan(PaymentGatewayFlags.AFTERPAY, stan);
    }

    /**
     * Sends an order (with the customer's barcode) or a refund of an order: true when approved. The request is flagged
     * in progress before it goes, so that one without an answer is reversed later.
     */
    public boolean createAfterpayTran(PaymentDlg parent, AfterpayTran tran, long vhidx, StringBuilder message) {
        boolean refund = tran.getRefund();
        String prompt = SP.getRS(refund ? "original_payment_ref" : "afterpay_barcode");
        // The dialog opens only when the needed value is empty, so a barcode or original order
        // already set on the transaction is sent as it is.
        if (refund ? tran.getOrigStan().isEmpty() : tran.getBarcode().isEmpty()) {
            PayInputDlg dlg = new PayInputDlg(parent.getParentFrame(), "Afterpay", prompt) {
                @Override
                protected void setValue(String value) {
                    if (refund) {
                        tran.setOrigStan(value);
                    } else {
                        tran.setBarcode(value);
                    }
                }
            };
            dlg.setVisible(true);
            if (!dlg.getResult()) {
                message.append(SP.getRS("Cancelled"));
                return false;
            }
        }
        JsonObject body = GatewayClient.body(tran.getReference(), tran.getAmount());
        body.addProperty(refund ? "orderId" : "preApprovalCode", refund ? tran.getOrigStan() : tran.getBarcode());
        // The request is flagged by the till's reference before posting, so if the till stops
        // during the call, the next initialise reverses it.
        flag(vhidx, tran, tran.getReference());
        try {
            JsonObject answer = getClient().post(refund ? "/v2/instore/refunds" : "/v2/instore/orders", body);
            // Any answer clears the reference flag. An approval is flagged again under the
            // gateway's id, which stays until the sale's flags are removed; a decline leaves no
            // flag.
            removeInProgressFlag(tran.getReference());
            if (GatewayClient.isApproved(answer)) {
                tran.setStan(GatewayClient.getString(answer, "id"));
                flag(vhidx, tran, tran.getStan());
                return true;
            }
            message.append(GatewayClient.getString(answer, "message"));
        } catch (IOException e) {
            // With no answer the reference flag is kept, so the request is reversed at the next
            // start.
            tran.setUnknownState(true);
            message.append(e.getMessage());
        }
        return false;
    }

    private static void flag(long vhidx, AfterpayTran tran, String stan) {
        PaymentGatewayFlags.add(PaymentGatewayFlags.AFTERPAY, vhidx, PosUtils.longVal(tran.getReference()), stan, tran.getAmount(),
                tran.getRefund());
    }
}
