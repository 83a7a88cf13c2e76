/*
 * Takes a points payment: it checks the store has a Qantas gateway, asks for the member number,
 * posts a burn request, and copies the gateway's ids, reference and points onto the
 * QantasTransaction.
 */
package jpos.pay.qantas;

import jpos.FrSales;
import jpos.SP;
import jpos.pay.GatewayClient;
import jpos.pay.PayInputDlg;
import jpos.pay.PaymentGatewayConfig;

import com.google.gson.JsonObject;

/** Client of the Qantas points gateway: pays with a member's Frequent Flyer points. */
public class Qantas {

    /** Asks for the member number and burns the points for the amount: true when approved */
    public boolean completeTransaction(FrSales frParent, QantasTransaction tran, StringBuffer retMessage) {
        PaymentGatewayConfig config = SP.sParams.getPaymentGatewayConfig(PaymentGatewayConfig.PaymentGatewayType.QANTAS);
        if (config == null) {
            retMessage.append("Qantas is not available for this store.");
            return false;
        }
        // The anonymous dialog writes the entered number straight onto the transaction.
        PayInputDlg dlg = new PayInputDlg(frParent, "Qantas", SP.getRS("qantas_member_number")) {
            @Override
            protected void setValue(String value) {
                tran.setMemberNumber(value);
            }
        };
        dlg.setVisible(true);
        if (!dlg.getResult()) {
            retMessage.append(SP.getRS("Cancelled"));
            return false;
        }
        // The transaction's reference and amount form the body, with the member number added.
        JsonObject body = GatewayClient.body(tran.getReference(), tran.getAmount());
        body.addProperty("memberNumber", tran.getMemberNumber());
        StringBuilder message = new StringBuilder();
        JsonObject answer = new GatewayClient(config.getApiUrl(), config.getMerchantID(), config.getPassword()).send("/burn", body, message);
        // A null answer means the burn failed, and the reason gathered by send is passed on in
        // retMessage.
        if (answer == null) {
            retMessage.append(message);
            return false;
        }
        tran.setTransactionNumber(GatewayClient.getString(answer, "id"));
        tran.setAp21TransactionId(GatewayClient.getString(answer, "transactionId"));
        tran.setBurnReference(GatewayClient.getString(answer, "reference"));
        // An answer without points records 0.
        tran.setPointsBurnt(answer.has("points") ? answer.get("points").getAsLong() : 0L);
        return true;
    }
}
