/*
 * Holds the state of one Qantas points payment: the member number entered at the till and the ids,
 * reference and points count the gateway returns. generateReceipt turns them into the receipt
 * text.
 */
package jpos.pay.qantas;

import jpos.SP;
import jpos.pay.GatewayTran;

/** A payment with Qantas Frequent Flyer points: the member, the points burnt and the program's references. */
public class QantasTransaction extends GatewayTran {
    /**
     * Fields start empty or zero, so a receipt made before the gateway answers shows blanks and 0
     * points.
     */
    private String memberNumber = "";
    private String transactionNumber = "";
    private String ap21TransactionId = "";
    private long pointsBurnt = 0;
    private String burnReference = "";

    public QantasTransaction(boolean pRefund, double pAmount) {
        super(pRefund, pAmount);
    }

    public String getMemberNumber() { return memberNumber; }
    public void setMemberNumber(String pMemberNumber) { memberNumber = pMemberNumber; }
    public String getTransactionNumber() { return transactionNumber; }
    public void setTransactionNumber(String pTransactionNumber) { transactionNumber = pTransactionNumber; }
    public String getAp21TransactionId() { return ap21TransactionId; }
    public void setAp21TransactionId(String pAp21TransactionId) { ap21TransactionId = pAp21TransactionId; }
    public long getPointsBurnt() { return pointsBurnt; }
    public void setPointsBurnt(long pPointsBurnt) { pointsBurnt = pPointsBurnt; }
    public String getBurnReference() { return burnReference; }
    public void setBurnReference(String pBurnReference) { burnReference = pBurnReference; }

    /** The customer's receipt of the points payment */
    public void generateReceipt() {
        // Only the last four digits show: 12345678 prints as ****5678, while a number of four
        // characters or fewer prints in full.
        String member = memberNumber.length() > 4 ? "****" + memberNumber.substring(memberNumber.length() - 4) : memberNumber;
        // The amount uses the store's currency format, and the text is kept through setReceipt.
        setReceipt("QANTAS FREQUENT FLYER\n"
                + "Member: " + member + "\n"
                + "Points used: " + pointsBurnt + "\n"
                + "Amount: " + SP.sParams.currFormat.format(getAmount()) + "\n"
                + "Transaction: " + transactionNumber + "\n"
                + "Reference: " + burnReference + "\n");
    }
}
