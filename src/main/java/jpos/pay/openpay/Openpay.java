/*
 * Talks to the Openpay gateway through a GatewayClient built from the store's settings.
 * RequestPayment posts an order keyed by the payment's sale index and records the gateway's order
 * id, plan id and state on the OpenpayTran. GetOrderStatusRequest polls that order. RefundPayment
 * either refunds an original order or fully reverses the payment's own.
 * ReverseIncompleteOpenpayTrans rebuilds the payments of unfinished sales from the database,
 * reverses each one and reports to PaymentGatewayFlags.
 */
package jpos.pay.openpay;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.pay.GatewayClient;
import jpos.pay.PayTypes;
import jpos.pay.PaymentGatewayConfig;
import jpos.pay.PaymentGatewayFlags;
import jpos.pay.RetTranP;

import com.google.gson.JsonObject;

/**
 * Client of the Openpay in-store gateway. Orders of sales that a stopped till did not complete (RET_TRANH.COMPLETE = 0)
 * are reversed when it starts again.
 */
public class Openpay {
    public static final long PAY_TYPE_IDX = 850L;

    public enum OrderStatus {
        Received,
        Approved,
        Declined,
        Cancelled
    }

    public enum PlanStatus {
        NotProcessed,
        Active,
        Refunded
    }

    public enum PollingBy {
        OrderId,
        PlanId
    }

    /** The state of an order and of its plan */
    public static class OrderStatusResult {
        /**
         * A new result means the order is still waiting: Received, with no plan processed.
         */
        public OrderStatus OrderStatus = Openpay.OrderStatus.Received;
        public PlanStatus PlanStatus = Openpay.PlanStatus.NotProcessed;
    }

    private final GatewayClient client;

    public Openpay(StoreParams sParams, PaymentGatewayConfig config) {
        client = new GatewayClient(config.getApiUrl(), config.getMerchantID(), config.getPassword());
    }

    /** Sends an order for the customer's account: true when the customer may now confirm it */
    public boolean RequestPayment(RetTranP retTranP, StringBuilder message) {
        OpenpayTran tran = (OpenpayTran) retTranP.getETran();
        // The payment's vshIdx is the reference given to GatewayClient.body.
        JsonObject body = GatewayClient.body(String.valueOf(retTranP.vshIdx.longValue()), retTranP.getAmount());
        body.addProperty("customerId", tran.getCustomerId());
        body.addProperty("salesRep", tran.getSalesRepName());
        try {
            JsonObject answer = client.post("/orders", body);
            // The order id becomes the STAN used for polling and reversing, and the plan id
            // becomes the reference used for polling by plan.
            tran.setStan(GatewayClient.getString(answer, "id"));
            tran.setReference(GatewayClient.getString(answer, "planId"));
            tran.setOpenpayStatus(toResult(GatewayClient.getString(answer, "status")));
            // Any state but Declined returns true, including Cancelled; only a decline fails, with
            // the gateway's message.
            if (tran.getOpenpayStatus().OrderStatus != OrderStatus.Declined) {
                return true;
            }
            message.append(GatewayClient.getString(answer, "message"));
        } catch (IOException e) {
            message.append(e.getMessage());
        }
        return false;
    }

    /** Asks the state of the order (by its id or its plan's) */
    public OrderStatusResult GetOrderStatusRequest(RetTranP retTranP, PollingBy pollingBy, StringBuilder message) {
        OpenpayTran tran = (OpenpayTran) retTranP.getETran();
        try {
            // On an IO error the transaction keeps its last state, which is returned unchanged.
            JsonObject answer = client.get(pollingBy == PollingBy.OrderId ? "/orders/" + tran.getStan() : "/plans/" + tran.getReference());
            tran.setOpenpayStatus(toResult(GatewayClient.getString(answer, "status")));
            message.append(GatewayClient.getString(answer, "message"));
        } catch (IOException e) {
            message.append(e.getMessage());
        }
        return tran.getOpenpayStatus();
    }

    private static OrderStatusResult toResult(String status) {
        OrderStatusResult result = new OrderStatusResult();
        // Matching ignores case: APPROVED gives Approved with an active plan, CANCELLED gives
        // Cancelled, PENDING keeps the waiting default, and any other text, or null, gives
        // Declined.
        if ("APPROVED".equalsIgnoreCase(status)) {
            result.OrderStatus = OrderStatus.Approved;
            result.PlanStatus = PlanStatus.Active;
        } else if ("CANCELLED".equalsIgnoreCase(status)) {
            result.OrderStatus = OrderStatus.Cancelled;
        } else if (!"PENDING".equalsIgnoreCase(status)) {
            result.OrderStatus = OrderStatus.Declined;
        }
        return result;
    }

    /** Refunds an order (the original one, or with reverse this payment's own order in full): true when approved */
    public boolean RefundPayment(RetTranP retTranP, StringBuilder message, boolean reverse) {
        OpenpayTran tran = (OpenpayTran) retTranP.getETran();
        JsonObject body = GatewayClient.body(String.valueOf(retTranP.vshIdx.longValue()), retTranP.getAmount());
        body.addProperty("fullRefund", reverse);
        JsonObject answer = client.send("/orders/" + (reverse ? tran.getStan() : tran.getOrigStan()) + "/refund", body, message);
        if (answer == null) {
            return false;
        }
        // Only a refund of an original order keeps the gateway's refund id, stored as the
        // reference.
        if (!reverse) {
            tran.setReference(GatewayClient.getString(answer, "id"));
        }
        return true;
    }

    /** Reverses the Openpay payments of this till's sales that were never completed */
    public void ReverseIncompleteOpenpayTrans() {
        Vector<RetTranP> vIncomplete = new Vector<>();
        // Selects active payments of this pay type with a positive amount and a stored STAN, on
        // this till's sales still marked incomplete.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT P.VSHIDX, P.PAYMENT_AMOUNT, P.EFTPOS_STAN FROM RET_TRANP P "
                + "JOIN RET_TRANH H ON H.VHIDX = P.VHIDX WHERE P.PAYMENT_TYPEIDX = ? AND P.\"ACTIVE\" = 1 AND P.PAYMENT_AMOUNT > 0 "
                + "AND P.EFTPOS_STAN IS NOT NULL AND H.COMPLETE = 0 AND H.TILL_NUMBER = ?", PAY_TYPE_IDX, SP.sParams.tillnum)) {
            while (sql.next()) {
                RetTranP retTranP = new RetTranP(PayTypes.getPayType(PAY_TYPE_IDX), sql.getDouble(2));
                retTranP.vshIdx.setValue(sql.getLong(1));
                OpenpayTran tran = new OpenpayTran(false, sql.getDouble(2));
                tran.setStan(sql.getString(3));
                retTranP.setEFTTran(tran);
                vIncomplete.add(retTranP);
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        // Refunds start only after the query is closed. A SQL error is logged, and whatever rows
        // were read are still reversed.
        for (RetTranP retTranP : vIncomplete) {
            StringBuilder message = new StringBuilder();
            boolean ok = RefundPayment(retTranP, message, true);
            PaymentGatewayFlags.reversed("OPENPAY", retTranP.vshIdx.longValue(), retTranP.getETran().getStan(), ok, message);
        }
    }
}
