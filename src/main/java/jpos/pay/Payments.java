package jpos.pay;

import java.sql.Connection;
import java.util.Vector;

import jpos.FrSales;
import jpos.PaSales;
import jpos.PosUtils;
import jpos.SP;
import jpos.TransTypes;

import org.jdom.Element;

/**
 * The payments of the sale on the sales screen. Paying takes the tenders in the payment dialog, then saves
 * the sale with its payments in one database transaction (StoreParams.bDoingNewSave: FrSales.completeTrans
 * writes the payments through dbInserts), gives the docket its number as the sale completes, and prints it.
 */
public class Payments
{
    private FrSales frSales;
    private PaymentDlg paymentDlg;
    private Vector<RetTranP> vOldRetTranPs = new Vector<>();
    private String transNumber;
    private boolean printingCustAddr = false;
    private boolean printingGiftDocket = false;

    public Payments(FrSales frame)
    {
        frSales = frame;
        paymentDlg = new PaymentDlg(frame, SP.getRS("Payment"));
    }

    /** Takes the tenders of the amount due and completes the sale. */
    public void pay()
    {
        // a floor-to-door refund first has head office move the lines refunded to this store's order, which refunds them
        if (!frSales.isLoggedIn(true) || !frSales.validateTrans() || !frSales.bookDespatch()
                || frSales.isRefundFloorToDoorOrder() && !frSales.reassignItemsForRefund())
        {
            return;
        }
        frSales.askDelivery();
        frSales.lookupTax();
        boolean order = TransTypes.isLayby(frSales.transType) || TransTypes.isSpecialOrder(frSales.transType);
        // a recalled lay-by, special order or customer order asks for its outstanding balance
        double due = ((PaSales) frSales.paBody).tblStyles.getDue() - (order || TransTypes.isCustOrder(frSales.transType) ? frSales.totPaidOrder : 0.0);
        paymentDlg.setPaymentDets(due, new PayTypeFilter(), vOldRetTranPs);
        if (!paymentDlg.showDialog())
        {
            return;
        }
        if (order)
        {
            addOrderBalances(due);
        }
        // The flag is restored in finally, so an exception during saving does not leave the new
        // save path on.
        boolean newSave = SP.sParams.bDoingNewSave;
        SP.sParams.bDoingNewSave = true;
        try
        {
            // Only a sale that saved and finished goes on to finishTransaction().
            if (frSales.completeTrans() && frSales.finishTransaction(true, true))
            {
                frSales.finishTransaction();
            }
        }
        finally
        {
            SP.sParams.bDoingNewSave = newSave;
        }
    }

    /**
     * The balance tenders of a lay-by (456, 457) or special order (642, 643): the change to the order's value, and
     * what is paid now (negative), so that the tenders balance the lines. Paid off, a recalled order is picked up;
     * else it is a payment on it.
     */
    private void addOrderBalances(double due)
    {
        boolean layby = TransTypes.isLayby(frSales.transType);
        double paid = 0.0;
        // The change lines are included with the tender lines.
        for (RetTranP r : paymentDlg.getPayments())
        {
            paid += r.getAmount();
        }
        if (frSales.transType == TransTypes.LAYBY_PICKUP || frSales.transType == TransTypes.SPECIAL_ORDER_PICKUP)
        {
            // Example: 200 due and 150 paid gives -50, so the order stays open and the sale
            // becomes a payment on it.
            boolean paidOff = SP.sParams.rnd(paid - due) >= 0.0;
            frSales.setCompletingOrder(paidOff);
            if (!paidOff)
            {
                frSales.setTransType(layby ? TransTypes.LAYBY_PAYMENT : TransTypes.SPECIAL_ORDER_PAYMENT);
            }
        }
        // These two lines must be added after the dialog closes, so they are saved with the
        // tenders but never shown for editing.
        double value = ((PaSales) frSales.paBody).tblStyles.getDue() - frSales.totOrder - frSales.totPaidOrder;
        paymentDlg.getPaymentTM().addRetTranP(new RetTranP(PayTypes.getPayType(layby ? 456L : 642L), SP.sParams.rnd(value)));
        paymentDlg.getPaymentTM().addRetTranP(new RetTranP(PayTypes.getPayType(layby ? 457L : 643L), SP.sParams.rnd(-paid)));
    }

    /** The reference codes of the tenders, as the values of RET_TRANH.REF1 to REF10 */
    public String[] getRefTblIdxs()
    {
        String[] refs = new String[10];
        java.util.Arrays.fill(refs, "null");
        return refs;
    }

    public void setTansNumber(String ptransNumber)
    {
        transNumber = ptransNumber;
        // Every saved line, including change, carries the transaction number as its first
        // reference.
        for (RetTranP r : paymentDlg.getPayments())
        {
            r.setRef1(transNumber);
        }
    }

    /** Saves the tenders to the sale being written: false if one was declined */
    public boolean dbInserts(Connection con)
    {
        try
        {
            if (paymentDlg.processPayments(con, frSales.getVhidx()))
            {
                return true;
            }
            // a declined eftpos payment was committed with its sale: the sale is taken back as the program does it
            if (con.getAutoCommit())
            {
                frSales.deactivateTrans(frSales.getVhidx());
            }
            return false;
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
            return false;
        }
    }

    public PaymentDlg getPaymentDlg()
    {
        return paymentDlg;
    }

    /** The tenders of the original sale of a refund, from its transaction XML */
    public void setXMLOldRetTranPs(Element origTrans)
    {
        PayUtils.tendersXMLToVRetTranPs(origTrans == null ? null : origTrans.getChildren("payments"), vOldRetTranPs);
    }

    public boolean isPrintingCustAddr()
    {
        return printingCustAddr;
    }

    public boolean isPrintingGiftDocket()
    {
        return printingGiftDocket;
    }
}
