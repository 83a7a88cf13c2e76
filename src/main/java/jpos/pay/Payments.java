package jpos.pay;

import java.sql.Connection;
import java.util.Vector;

import jpos.FrSales;
import jpos.PaSales;
import jpos.PosUtils;
import jpos.SP;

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
        if (!frSales.isLoggedIn(true) || !frSales.validateTrans())
        {
            return;
        }
        paymentDlg.setPaymentDets(((PaSales) frSales.paBody).tblStyles.getDue(), new PayTypeFilter(), vOldRetTranPs);
        if (!paymentDlg.showDialog())
        {
            return;
        }
        boolean newSave = SP.sParams.bDoingNewSave;
        SP.sParams.bDoingNewSave = true;
        try
        {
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
            return paymentDlg.processPayments(con, frSales.getVhidx());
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
