/*
 * Models one tender line of a retail sale. A tender is a payment, change or rounding amount with
 * its pay type and status, plus optional card, voucher or credit note details, and this class
 * carries it through storage and external processing. A new tender comes from the PayType/amount
 * constructor, where EFT types start PENDING. A stored tender is rebuilt from tender XML, which
 * restores amounts, voucher and credit note adapters and a gateway ETran. dbInsert must run first:
 * it assigns vshIdx from a sequence, writes the RET_TRANP row and stages GVCN_MAINT voucher or
 * credit note changes. The do methods drive a pinpad, an online query or a gateway through
 * dialogs, update that row by vshIdx on success and move status among the STATUS_ constants.
 */
package jpos.pay;

import bass.eftpos.ETran;
import bass.eftpos.StringUtils;
import bass.eftpos.TransactionMode;

import java.awt.Window;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;

import javax.swing.JDialog;

import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PosDateFormatter;
import jpos.PosDouble;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.XMLUtils;
import jpos.basscom.IntBuffer;
import jpos.basscom.LongBuffer;
import jpos.pay.afterpay.AfterpayGateway;
import jpos.pay.afterpay.AfterpayTran;
import jpos.pay.braintree.Braintree;
import jpos.pay.braintree.BraintreeTran;
import jpos.pay.eftpos.EFTDlg;
import jpos.pay.eftpos.EftposUtils;
import jpos.pay.openpay.DlgOpenpayCustomerId;
import jpos.pay.openpay.DlgOriginalPaymentRefOpenpay;
import jpos.pay.openpay.DlgWaitingForConfirmationOpenpay;
import jpos.pay.openpay.Openpay;
import jpos.pay.openpay.OpenpayTran;
import jpos.pay.paypal.Paypal;
import jpos.pay.paypal.PaypalTran;
import jpos.pay.qantas.Qantas;
import jpos.pay.qantas.QantasTransaction;
import jpos.pay.zip.DlgOriginalPaymentRef;
import jpos.pay.zip.DlgShopInStore;
import jpos.pay.zip.DlgWaitingForConfirmation;
import jpos.pay.zip.ZipPay;
import jpos.pay.zip.ZipPayTran;
import jpos.pay.zip.ZipStatus;
import jpos.voucher.CreditNoteAdapter;
import jpos.voucher.CreditNoteIssueAdapter;
import jpos.voucher.CreditNoteLoadAdapter;
import jpos.voucher.GatewayVoucher;
import jpos.voucher.GatewayVoucherTran;
import jpos.voucher.IVoucherGateway;
import jpos.voucher.VoucherAdapter;
import jpos.voucher.VoucherGatewayException;
import jpos.voucher.VoucherGatewayManager;
import jpos.voucher.VoucherLoadAdapter;
import jpos.voucher.VoucherType;
import jpos.voucher.VoucherUtils;
import jpos.voucher.vii.ViiGateway;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Instances are mutable and can link to each other. reversingRetTranP is the payment this one
 * reverses, and origRetTranP, when set, supplies the card type, ETran and STAN that refunds use in
 * getCardType and doEFT. vshIdx and vhIdx are public LongBuffers, so other code can read or set
 * the row keys directly.
 */
public class RetTranP {
    /**
     * Holds one of the STATUS_ constants or ADYEN_API_FAILED_STATE. The constructors,
     * setEFTStatus, setEFTDeclined and the do and reverse methods change it, and getEFTStatusDesc
     * turns it into text.
     */
    private int status; // STATUS_
    /**
     * When not null, doEFT passes this mode to the ETran it builds; the other gateway methods do
     * not read it.
     */
    private TransactionMode eftMode = null;
    private boolean isChange; // Change given back, not a payment
    /**
     * Rounding lines, like change lines, are shown negated by getTMAmount and labelled by
     * getTMDetails.
     */
    private boolean isRounding; // The total rounding payment
    private PayType payType;
    /**
     * Rounded by payType.roundAmt in the PayType constructor and setAmount; the XML constructor
     * stores the parsed value as is. A negative value marks a refund: doEFT, dbInsert and the XML
     * constructor all branch on the sign.
     */
    private double amount; // payment amount
    /** The cashout portion of a eftpos transaction */
    private double cashout;
    /**
     * Upper limit used by getMaxChangePayment together with the pay type's maxPayment; callers set
     * it directly since it is public.
     */
    public double allowedChangeAmount = 0.00;
    public double maxAmount = 0.00;
    /**
     * Set only through setEFTDeclined and shown after the declined text by getEFTStatusDesc,
     * except for pay type 795, whose decline text comes from its ZipPayTran.
     */
    private String sEFTdeclinedMsg; // Reason for decline
    /**
     * Copied from the shared counter by dbInsert and written to SEQUENCE_NUMBER.
     */
    int sequenceNumber; // Sequence number of this payment
    /**
     * Filled by the XML constructor from the parent's trand attribute when it parses, and
     * overwritten with the current time when dbInsert writes the row.
     */
    Timestamp tranDate = null;
    /**
     * Written to PAYMENT_REF1 by dbInsert. setRef1 replaces the contents in place rather than the
     * buffer, so any holder of this buffer sees the update.
     */
    StringBuffer paymentRef1 = new StringBuffer();
    /**
     * Written to AUTHORISED_BY by dbInsert; an untouched buffer gives an empty string, not NULL.
     */
    StringBuffer authorisedBy = new StringBuffer();
    /** Contains VoucherAdapter object, or null if not voucher related */
    private VoucherAdapter voucherAdapter;
    /**
     * Set from XML for credit note tenders. dbInsert replaces it with a CreditNoteIssueAdapter
     * when it issues a new note for a refund, and creditNoteInsert uses it.
     */
    private CreditNoteAdapter creditNoteAdapter;
    /** Variable for ret_tranp.payment_number */
    private String paymentNumber;
    /**
     * Gets the next XRET_TRANP sequence value in dbInsert. doEFT and the gateway methods then use
     * it as the RET_TRANP key, as the EFTPOS_INCOMPLETE_DET key and as the ETran reference.
     */
    public LongBuffer vshIdx = new LongBuffer(); // RET_TRANP.VSHIDX
    /**
     * Set to the sale header index passed to dbInsert; AfterpayGateway, redeemVoucher and
     * cancelRedemption receive it.
     */
    public LongBuffer vhIdx = new LongBuffer(); // RET_TRAN.VHIDX
    /** A EFT-Pos reversal of below RetTran */
    private RetTranP reversingRetTranP = null;
    /** Original RetTranP if reversingRetTran is not null */
    RetTranP origRetTranP = null;
    /** EFTPOS transaction object */
    ETran eftposTran;
    /** FrSales for the dialogs */
    private FrSales frParent;
    /** EFTPOS card type */
    private String cardType = "";

    public void setPayType(PayType payType) {
        this.payType = payType;
    }

    public PayType getPayType() {
        return payType;
    }

    /**
     * Indicate this is a change payment, not tender
     */
    public void setChange() {
        isChange = true;
    }

    public boolean isChange() {
        return isChange;
    }

    public void setParent(FrSales parent) {
        frParent = parent;
    }

    /**
     * Accepts any int without checking it against the STATUS_ constants.
     */
    public void setEFTStatus(int pEFTStatus) {
        status = pEFTStatus;
    }

    public void setEFTTran(ETran eTran) {
        eftposTran = eTran;
    }

    public int getEFTStatus() {
        return status;
    }

    public void setReversingRetTranP(RetTranP pReversingRetTranP) {
        reversingRetTranP = pReversingRetTranP;
    }

    public RetTranP getReversingRetTranP() {
        return reversingRetTranP;
    }

    /**
     * EFT pay types start PENDING, so getEFTStatusDesc reports pending until doEFT finishes. Other
     * types start NULL and show no status text. The amount is rounded by the pay type, and the new
     * tender is neither change nor rounding.
     */
    public RetTranP(PayType pPayType, double pAmount) {
        if (pPayType.isEFT) {
            status = STATUS_PENDING;
        } else {
            status = STATUS_NULL;
        }
        payType = pPayType;
        amount = payType.roundAmt(pAmount);
        isChange = false;
        isRounding = false;
    }

    public void setRounding() {
        isRounding = true;
    }

    public boolean isRounding() {
        return isRounding;
    }

    /** Return MaximumChange payment for this payment */
    public double getMaxChangePayment(double pRndError, double pAvailableChange) {
        // Add rouding Amount to AvailableChange
        if (payType.round) {
            // For rounding pay types the rounding error is added to the available change first.
            // Example: available change 4.98 with a rounding error of 0.02 becomes 5.00 before the
            // caps below.
            pAvailableChange += pRndError;
            pAvailableChange = PayType.roundDec(pAvailableChange);
        }

        // Picks maxPayment when it is set and below allowedChangeAmount, otherwise
        // allowedChangeAmount. Example: maxPayment 10 with allowedChangeAmount 20 gives 10; with
        // maxPayment unset it gives 20.
        double nRetVal;
        // Set return value to maxPayment if not null, and less than allowedChangeAmt
        nRetVal = getPayType().maxPayment.isNotNull()
                && getPayType().maxPayment.doubleValue() < allowedChangeAmount ? getPayType().maxPayment.doubleValue(): allowedChangeAmount;

        // Check Available change
        if (nRetVal > pAvailableChange) {
            // The available change is the final cap. Example: a cap of 20 with 12.30 available
            // returns 12.30, which the pay type then rounds.
            nRetVal = pAvailableChange;
        }
        return getPayType().roundAmt(nRetVal);
    }

    /**
     * Stores the cashout as given, without the pay type rounding that setCashout applies.
     */
    public void setEFT(double pCashout) {
        cashout = pCashout;
    }

    public void setRef1(String pTransNumber) {
        // A null reference is ignored and leaves the previous PAYMENT_REF1 value in place.
        if (pTransNumber != null) {
            paymentRef1.replace(0, paymentRef1.length(), pTransNumber);
        }
    }

    public void setVoucherAdapter(VoucherAdapter voucherAdapter) {
        this.voucherAdapter = voucherAdapter;
    }

    public void setCreditNoteAdapter(CreditNoteAdapter creditNoteAdapter) {
        this.creditNoteAdapter = creditNoteAdapter;
    }

    /**
     * Set the value to be inserted into the authorised by field
     */
    public void setAuthorisedBy(String pAuthorisedBy) {
        authorisedBy.replace(0, authorisedBy.length(), pAuthorisedBy);
    }

    /**
     * Set voucher, loyalty, non-scanner card number to be inserted into paymentNumber field
     */
    public void setPaymentNum(String pVoucherNum) {
        paymentNumber = pVoucherNum;
    }

    /** Returns Voucher or Loyalty or Non-Scanner Card Number */
    public String getPaymentNum() {
        return paymentNumber;
    }

    /**
     * Moves status to DECLINED and keeps the message for getEFTStatusDesc.
     */
    public void setEFTDeclined(String spMsg) {
        status = STATUS_DECLINED;
        sEFTdeclinedMsg = spMsg;
    }

    public PosDouble getTMAmount() {
        // Ordinary tenders show the stored amount. Rounding lines, change lines and pay type 647
        // are shown negated and rounded. Example: a change line of 5.00 shows as -5.00.
        return !isRounding && !isChange && payType.idx != 647L ? new PosDouble(amount) :
            new PosDouble(payType.roundAmt(-amount));
    }

    /** Returns the card type, taken from the ETran object for pay types 848 and 847 when available */
    public String getCardType() {
        // This applies only to pay types 848 and 847, whose XML-restored ETran is a BraintreeTran
        // or PaypalTran. The card type comes from this tender's ETran, then from the original
        // payment's ETran. In every other case, or when both are empty, the cardType field is
        // returned.
        if ((payType.idx == 848L || payType.idx == 847L)) {
            if (eftposTran != null && !StringUtils.isNullOrEmpty(eftposTran.getCardType())) {
                return eftposTran.getCardType();
            } else if ((origRetTranP != null) && (origRetTranP.eftposTran != null)
                    && (!StringUtils.isNullOrEmpty(origRetTranP.eftposTran.getCardType()))) {
                return origRetTranP.eftposTran.getCardType();
            }
        }

        return cardType;
    }

    public void setCardType(String pCardType) {
        cardType = pCardType;
    }

    public String getTMDetails() {
        // Only the first matching branch fills the text, checked in this order: EFT types, then
        // pay types 795 and 850, then rounding, change, and finally a non-empty payment number.
        String tmDetails = "";

        if (payType.isEFT ) {
            // EFT text is the status description. When cashout is non-zero it is prefixed by the
            // cashout resource label, "=", the cashout and a space.
            tmDetails = (cashout == 0.00 ? "" : SP.getRS("cashout") + "=" + new PosDouble(cashout).toString() + " ") + getEFTStatusDesc();
        }
        else if (payType.idx == 795L || payType.idx == 850L ) {
            tmDetails = getEFTStatusDesc();

        } else if (isRounding) {
            tmDetails = SP.getRS("rounding");
        } else if (isChange) {
            tmDetails = SP.getRS("change");
        } else if (paymentNumber != null && paymentNumber.length() > 0) {
            if (payType.isVoucher) {
                // Voucher tenders with a loaded voucher show its type, display number and balance
                // rules text; without one they fall back to the raw payment number.
                tmDetails = voucherAdapter != null && voucherAdapter.getVoucher() != null ? voucherAdapter.getVoucher().getVoucherType().toString() + " " + voucherAdapter.getVoucher().getDisplayNumber() + " " + voucherAdapter.getVoucher().getVoucherType().getBalanceRulesText() : paymentNumber;
            } else {
                tmDetails = paymentNumber;
            }
        }
        // Add cardType if not ""
        if (cardType.length() > 0) {
            // A card type is put first. Example: card type VISA with text approved gives "VISA;
            // approved"; with empty text it gives "VISA " with a trailing space.
            tmDetails = cardType + (tmDetails.length() > 0 ? "; " : " ") + tmDetails;
        }
        return tmDetails;
    }

    public String getEFTStatusDesc() {
        // STATUS_UNKNOWN_STATE and ADYEN_API_FAILED_STATE match no branch and give an empty
        // string, as STATUS_NULL does.
        if (status == STATUS_PENDING) {
            return SP.getRS("pending");
        } else if (status == STATUS_OK) {
            return SP.getRS("approved");
        } else if (status == STATUS_INCOMPLETE) {
            return SP.getRS("in_progress");
        } else if (status == STATUS_DECLINED) {
            // Pay type 795 casts its ETran to ZipPayTran for the decline text, so a declined 795
            // tender needs its ZipPayTran attached.
            if (getPayType().idx == 795L)
                return ((ZipPayTran) getETran()).getZipStatusDesc();
            else
                return SP.getRS("declined") + " - " + sEFTdeclinedMsg;
        } else if (status == STATUS_NULL) {
            return "";
        }
        return "";
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double pAmount) {
        // Rounded by the current pay type; a later setPayType does not re-round the stored amount
        // or cashout.
        amount = payType.roundAmt(pAmount);
    }

    public double getCashout() {
        return cashout;
    }

    public void setCashout(double pCashout) {
        cashout = payType.roundAmt(pCashout);
    }

    /**
     * Values held in status. INCOMPLETE is set after a successful ZipPay or Openpay reversal.
     * UNKNOWN_STATE is set when the terminal or the AfterpayTran cannot confirm the outcome.
     */
    public static final int STATUS_NULL = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_INCOMPLETE = 2;
    public static final int STATUS_OK = 3;
    public static final int STATUS_DECLINED = 4;
    public static final int STATUS_UNKNOWN_STATE = 5;  // When performing an EFTPOS TXN and the client terminal enters an unknown state
    /**
     * Set by doEFT when the online refund query answers with a status other than 200.
     */
    public static final int ADYEN_API_FAILED_STATE = 6;

    /**
     * Rebuilds a stored tender from the parent transaction element and its tender element. Status
     * is not set here, so it keeps the STATUS_NULL default, and isChange and isRounding stay
     * false.
     */
    public RetTranP(Element parent, Element tender) throws DataConversionException, Exception {
        // Set Transaction Date
        if (parent.getAttribute("trand") != null) {
            // The date attribute is parsed by PosDateFormatter. Any exception is swallowed, so
            // tranDate stays null.
            PosDateFormatter dateFormatter = new PosDateFormatter(null, 3,
                                                                  3,
                                                                  0);
            try {
                dateFormatter.setTimestampInternal(parent.getAttribute("trand").getValue());
                tranDate = new Timestamp(dateFormatter.getTime());
            } catch (Exception e) {
                // Leave tranDate unset if the date can't be parsed
            }
        }
        // The element text is the amount. payment_typeidx must be numeric, otherwise getLongValue
        // throws DataConversionException out of the constructor.
        amount = PosUtils.doubleValInternal(tender.getText());
        payType = PayTypes.getPayType(tender.getAttribute("payment_typeidx").getLongValue());
        // Set VoucherAdapter if Voucher tender
        if (tender.getAttribute("vouch_typeidx") != null && payType.isVoucher
                && tender.getAttribute("payment_number") != null) {
            // A voucher adapter is loaded only when the tender has both vouch_typeidx and
            // payment_number and the pay type is a voucher. Otherwise the adapter is null, which
            // dbInsert and getTMDetails treat as no voucher.
            voucherAdapter = new VoucherLoadAdapter();
            voucherAdapter.processNumber(tender.getAttribute("payment_number").getValue());
        } else {
            voucherAdapter = null;
        }
        // Credit notes are handled the same way, keyed only on payment_number and the credit note
        // pay type.
        if (payType.isCreditNote && tender.getAttribute("payment_number") != null) {
            creditNoteAdapter = new CreditNoteLoadAdapter();
            creditNoteAdapter.processNumber(tender.getAttribute("payment_number").getValue());
        } else {
            creditNoteAdapter = null;
        }
        // Set PaymentNum if present
        if (tender.getAttribute("payment_number") != null) {
            paymentNumber = tender.getAttribute("payment_number").getValue();
        }
        // cashout stays 0 when the attribute is absent.
        if (tender.getAttribute("cashout_amount") != null) {
            cashout = PosUtils.doubleValInternal(tender.getAttribute("cashout_amount").getValue());
        }

        // This value feeds getTMDetails and is the fallback in getCardType.
        cardType = XMLUtils.getValue(tender, "eftpos_cardtype");
        // Recreate ETran Object
        if (payType.isEFT && XMLUtils.getValue(tender, "eftpos_provider").equalsIgnoreCase("Adyen")) {
            // An ETran is rebuilt only for EFT tenders whose stored provider is Adyen. The refund
            // flag comes from the amount's sign and the amount is made absolute, so doEFT can
            // later reuse its provider, card type, STAN and gateway for a refund.
            eftposTran = new ETran("", (amount < 0 ? true: false), Math.abs(amount), cashout, SP.sParams.storeCurrency.getCode(), "'");
            eftposTran.setPaymentGWProvider(XMLUtils.getValue(tender, "eftpos_provider"));
            eftposTran.setCardType(XMLUtils.getValue(tender, "eftpos_cardtype"));
            eftposTran.setStan(XMLUtils.getValue(tender, "eftpos_stan"));
            eftposTran.setSpayGateway(XMLUtils.getValue(tender, "spay_gateway"));
        }
        // Afterpay Transaction
        if (payType.idx == 776L) {
            // Each gateway pay type gets its own ETran subclass, with the same sign rule plus STAN
            // and reference. These checks run after the Adyen check and would replace its ETran if
            // both matched.
            eftposTran = new AfterpayTran(amount < 0 ? true: false, Math.abs(amount));
            eftposTran.setStan(XMLUtils.getValue(tender, "eftpos_stan"));
            eftposTran.setReference(XMLUtils.getValue(tender, "eftpos_reference"));

        }

        // Zip Pay Transaction
        if (payType.idx == 795L) {
            eftposTran = new ZipPayTran(amount < 0 ? true: false, Math.abs(amount));
            eftposTran.setStan(XMLUtils.getValue(tender, "eftpos_stan"));
            eftposTran.setReference(XMLUtils.getValue(tender, "eftpos_reference"));
        }

        // Openpay Transaction
        if (payType.idx == 850L) {
            eftposTran = new OpenpayTran(amount < 0 ? true: false, Math.abs(amount));
            eftposTran.setStan(XMLUtils.getValue(tender, "eftpos_stan"));
            eftposTran.setReference(XMLUtils.getValue(tender, "eftpos_reference"));
        }

        // Paypal Transaction
        if (payType.idx == 847L) {
            eftposTran = new PaypalTran(amount < 0 ? true: false, Math.abs(amount));
            eftposTran.setStan(XMLUtils.getValue(tender, "eftpos_stan"));
            eftposTran.setReference(XMLUtils.getValue(tender, "eftpos_reference"));
            // Card type is also kept on the PaypalTran and BraintreeTran, because getCardType
            // reads it from the ETran for these two pay types.
            eftposTran.setCardType(XMLUtils.getValue(tender, "eftpos_cardtype"));
        }

        // Braintree Transaction
        if (payType.idx == 848L) {
            eftposTran = new BraintreeTran(amount < 0 ? true: false, Math.abs(amount));
            eftposTran.setStan(XMLUtils.getValue(tender, "eftpos_stan"));
            eftposTran.setReference(XMLUtils.getValue(tender, "eftpos_reference"));
            eftposTran.setCardType(XMLUtils.getValue(tender, "eftpos_cardtype"));
        }
    }

    /** update the sequence number on RetTranP */
    public boolean dbUpdate(Window parent, Connection pCon, IntBuffer pSequenceNumber) {
        // Rewrites SEQUENCE_NUMBER on the row keyed by vshIdx, so dbInsert must have run. Unlike
        // dbInsert it does not advance pSequenceNumber. Any exception is logged and gives false.
        boolean bOk = false;
        EftposUtils.debugPoint(parent, "Updating SEQ on RET_TRANP\nVSHIDX: " + vshIdx.longValue() + ", SEQ: " + pSequenceNumber.intValue());
        try (PreparedStatement stmt = pCon.prepareStatement("update RET_TRANP set SEQUENCE_NUMBER = ? where VSHIDX = ?")) {
            stmt.setInt(1, pSequenceNumber.intValue());
            stmt.setLong(2, vshIdx.longValue());
            stmt.execute();
            bOk = true;
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        return bOk;
    }

    /**
     * Insert the retTran details into Db, RET_TRANP and GVCN_MAINT tables for voucher Use pSequenceNumber incrementing it
     * 
     * @return true if successful
     */
    public boolean dbInsert(Window parent, Connection pCon, long pVHIdx, IntBuffer pSequenceNumber) {
        // Returns true only when a non-zero amount was written; a zero amount writes nothing and
        // returns false. Any exception is logged and also gives false.
        boolean bOk = false;
        // if amount==0 nothing to insert
        Date expiryDate = null;
        try {
            if (amount != 0) { // Do not insert zero amounts
                // The counter value is claimed now but only advanced after all inserts succeed.
                sequenceNumber = pSequenceNumber.intValue();
                // Issue a credit note when refunding to a credit note
                if (payType.isCreditNote && amount < 0) {
                    // In gift card mode a credit note refund hands the positive amount to the sale
                    // frame and returns its result. No RET_TRANP row is written, no sequence
                    // number is used and no total is added. Example: amount -25.00 issues 25.00.
                    // parent must be a PaymentDlg on this path.
                    if (VoucherUtils.usingCreditNoteGiftCards()) {
                        FrSales frSales = ((PaymentDlg) parent).getParentFrame();
                        return frSales.addCreditNoteGiftVoucher(amount * -1);
                    } else {
                        // Otherwise a new credit note is issued. The next credit number becomes
                        // the payment number, the adapter gets it prefixed with the store number,
                        // and the note's expiry date later fills both expiry columns.
                        creditNoteAdapter = new CreditNoteIssueAdapter();
                        paymentNumber = String.valueOf(SP.sParams.getNextCreditNum("RetTranP.dbInsert"));
                        creditNoteAdapter.processNumber(SP.sParams.getStore().getStoreNo() + paymentNumber);
                        expiryDate = creditNoteAdapter.getVoucher().getExpiryDate();
                    }
                } else if (payType.isViiRefundVoucher() && amount < 0) {
                    // Refunds to a Vii voucher need the online connection; offline shows an error
                    // and returns false. Online with a ViiGateway, the name requirement is
                    // switched off and the sale frame issues the voucher, again with no RET_TRANP
                    // row. Any other gateway returns false.
                    if(SP.sParams.checkIConn()){
                        IVoucherGateway viiGatewayCheck = VoucherGatewayManager.getInstance().getGateway();
                        if (viiGatewayCheck instanceof ViiGateway) {
                            ((ViiGateway)viiGatewayCheck).setisNameRequried(false);
                        FrSales frSales = ((PaymentDlg) parent).getParentFrame();
                        return frSales.addViiVoucherForRefund(amount * -1);
                        }
                        else {
                            return false;
                        }
                    }else{
                        DlgMessage.showMessage(frParent, "Unable to issue Vii Gift Vouchers while POS is Offline.\nPlease wait for POS to come back online, or use alternative payment method.", "Error", 0);
                        return false;
                    }
                }
                
                // The key is taken before the insert and kept in vshIdx for the later updates and
                // EFTPOS calls.
                vshIdx.setValue(SP.sParams.nextVal("XRET_TRANP"));

                vhIdx.setValue(pVHIdx);
                EftposUtils.debugPoint(parent, "Inserting into RET_TRANP\nVSHIDX: " + vshIdx.longValue());
                try (PreparedStatement stmt = pCon.prepareStatement("INSERT INTO RET_TRANP(VSHIDX, VHIDX, \"ACTIVE\", PAYMENT_AMOUNT, CASHOUT_AMOUNT, PAYMENT_NUMBER, "
                             + "PAYMENT_TYPEIDX, SEQUENCE_NUMBER, AUTHORISED_BY, EXPIRY_DATE, ORIG_EXPIRY_DATE, VOUCH_TYPEIDX, PAYMENT_REF1, CRDT) "
                             + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");) {
                    stmt.setLong(1, vshIdx.longValue());
                    stmt.setLong(2, vhIdx.longValue());
                    // Rows start active. doEFT and doAfterpay set ACTIVE to 0 on both rows of a
                    // completed reversal.
                    stmt.setInt(3, 1);
                    stmt.setDouble(4, amount);
                    stmt.setDouble(5, cashout);
                    // A null or empty payment number is stored as NULL.
                    if (paymentNumber == null || paymentNumber.equals("")) {
                        stmt.setNull(6, Types.VARCHAR);
                    } else {
                        stmt.setString(6, paymentNumber);
                    }
                    stmt.setLong(7, payType.idx);
                    stmt.setInt(8, sequenceNumber);
                    stmt.setString(9, authorisedBy.toString());
                    // expiryDate is non-null only for a newly issued credit note, so other tenders
                    // store NULL in both expiry columns.
                    if (expiryDate != null) {
                        stmt.setDate(10, expiryDate);
                        stmt.setDate(11, expiryDate);
                    } else {
                        stmt.setNull(10, Types.DATE);
                        stmt.setNull(11, Types.DATE);
                    }

                    // VOUCH_TYPEIDX holds the voucher type's rcidx when a voucher is loaded.
                    if (voucherAdapter != null && voucherAdapter.getVoucher() != null) {
                        stmt.setLong(12, voucherAdapter.getVoucher().getVoucherType().getRcidx());
                    } else {
                        stmt.setNull(12, Types.NUMERIC);
                    }
                    stmt.setString(13, paymentRef1.toString());
                    // tranDate is reset to the insert time, replacing a date restored from XML.
                    tranDate = new Timestamp(new java.util.Date().getTime());
                    stmt.setTimestamp(14, tranDate);
                    stmt.executeUpdate();
                }

                // Update Voucher
                if (payType.isVoucher && voucherAdapter != null && voucherAdapter.getVoucher() != null) {
                    // Voucher and credit note changes go to GVCN_MAINT on the same connection.
                    // Their errors come back as RuntimeException and are logged below. The method
                    // then returns false with the RET_TRANP row already written but before the
                    // counter and totals change.
                    voucherInsert(pCon, pVHIdx);
                }
                // update CreditNote

                if (payType.isCreditNote && creditNoteAdapter != null && creditNoteAdapter.getVoucher() != null) {
                    creditNoteInsert(pCon, pVHIdx);
                }
                // Example: counter 3 gives this row sequence 3 and leaves the counter at 4.
                // addTotal receives whether this line is a tender rather than change, and the
                // amount.
                pSequenceNumber.setValue(sequenceNumber + 1);
                payType.addTotal(!isChange(), amount);
                bOk = true;
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }

        return bOk;
    }

    /**
     * Works out the original and used amounts from the voucher type's balance rules. It then
     * either stages them as pending on the existing GVCN_MAINT row or inserts a new row.
     */
    private void voucherInsert(Connection con, long vhidx) {
        double originalAmount = 0.00, usedAmount = 0.00;
        VoucherType.BalanceRules balanceRules = voucherAdapter.getVoucher().getVoucherType().getBalanceRules();
        // GIVE_CHANGE: the used amount is this payment alone.
        if (balanceRules == VoucherType.BalanceRules.GIVE_CHANGE) {
            originalAmount = voucherAdapter.getVoucher().getOriginalAmount();
            usedAmount = amount;
        } else if (balanceRules == VoucherType.BalanceRules.RETAIN_VALUE) {
            originalAmount = voucherAdapter.getVoucher().getOriginalAmount();
            // RETAIN_VALUE adds this payment to the amount already used. Example: original 100,
            // used 30, paying 20 gives used 50.
            usedAmount = voucherAdapter.getVoucher().getUsedAmount() + amount;
        } else if (balanceRules == VoucherType.BalanceRules.WRITE_OFF) {
            // WRITE_OFF: a voucher issued with a sale counts as fully used at its original amount;
            // any other sets both amounts to this payment. Rules not listed here leave both at 0.
            if (voucherAdapter.getVoucher().getVoucherType().isIssueWithSale()) {
                usedAmount = originalAmount = voucherAdapter.getVoucher().getOriginalAmount();
            } else {
                originalAmount = amount;
                usedAmount = amount;
            }
        }
        try {
            long gvcnidx = voucherAdapter.getVoucher().getGvcnidx();
            // A gvcnidx above -1 names an existing row. Only its PENDING_ columns change, with
            // this sale header as PENDING_VHIDX.
            if (gvcnidx > -1) {
                try (PreparedStatement prepStmt = con
                        .prepareStatement("UPDATE GVCN_MAINT SET PENDING_VHIDX = ?, PENDING_AMT = ?, PENDING_USED_AMT = ? "
                                + "WHERE GVCNIDX = ?")) {
                    prepStmt.setLong(1, vhidx);
                    prepStmt.setDouble(2, originalAmount);
                    prepStmt.setDouble(3, usedAmount);
                    prepStmt.setLong(4, gvcnidx);
                    prepStmt.executeUpdate();
                }
            } else {
                // Insert new gvcn_maint record
                try (PreparedStatement prepStmt = con.prepareStatement(
                        "INSERT INTO GVCN_MAINT(GVCNIDX, \"TYPE\", NUM, AMT, USED_AMT, ISSUE_VHIDX, LAST_REDEEMED_WIDX, LAST_REDEEMED_DATE, \"ACTIVE\") "
                                + "VALUES(?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, 1)");) {
                    // New rows get TYPE 0, the store index as LAST_REDEEMED_WIDX, the current time
                    // as redeemed date and ACTIVE 1.
                    prepStmt.setLong(1, SP.sParams.nextVal("XGVCN_MAINT"));
                    prepStmt.setInt(2, 0);
                    prepStmt.setString(3, voucherAdapter.getVoucher().getNumber());
                    prepStmt.setDouble(4, originalAmount);
                    prepStmt.setDouble(5, usedAmount);
                    prepStmt.setLong(6, vhidx);
                    prepStmt.setLong(7, SP.sParams.getStoreIdx());
                    prepStmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            // Wraps any failure so that dbInsert's catch logs it and returns false.
            throw new RuntimeException(e);
        }
    }

    private void creditNoteInsert(Connection con, long vhidx) {
        try {
            long gvcnidx = creditNoteAdapter.getVoucher().getGvcnidx();
            // Paying with an existing credit note stages the new used total. Example: used 10,
            // paying 15 stages 25. Other combinations, such as an existing note with a negative
            // amount, change nothing.
            if (gvcnidx > -1 && amount > 0) {
                // Use credit note to pay - record pending amount used
                try (PreparedStatement prepStmt = con
                        .prepareStatement("UPDATE GVCN_MAINT SET PENDING_VHIDX = ?, PENDING_USED_AMT = ? "
                                + "WHERE GVCNIDX = ?")) {
                    prepStmt.setLong(1, vhidx);
                    prepStmt.setDouble(2, creditNoteAdapter.getVoucher().getUsedAmount() + amount);
                    prepStmt.setLong(3, gvcnidx);
                    prepStmt.executeUpdate();
                }
            } else if (gvcnidx == -1 && amount < 0) {
                // Issue new Credit Note voucher - insert new GVCN_MAINT record
                try (PreparedStatement prepStmt = con.prepareStatement(
                        "INSERT INTO GVCN_MAINT(GVCNIDX, \"TYPE\", NUM, AMT, USED_AMT, EXPIRY_DATE, ORIG_EXPIRY_DATE, ISSUE_VHIDX, ISSUED_WIDX, ISSUED_DATE, \"ACTIVE\") "
                                + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, 1)");) {
                    // A note is issued only when it is new (gvcnidx -1) and the amount is a
                    // refund: TYPE 1, amount negated, used 0, expiry taken from the note. Example:
                    // amount -40 issues a note of 40.
                    prepStmt.setLong(1, SP.sParams.nextVal("XGVCN_MAINT"));
                    prepStmt.setInt(2, 1);
                    prepStmt.setString(3, creditNoteAdapter.getVoucher().getNumber());
                    prepStmt.setDouble(4, amount * -1);
                    prepStmt.setDouble(5, 0.00);
                    prepStmt.setDate(6, creditNoteAdapter.getVoucher().getExpiryDate());
                    prepStmt.setDate(7, creditNoteAdapter.getVoucher().getExpiryDate());
                    prepStmt.setLong(8, vhidx);
                    prepStmt.setLong(9, SP.sParams.getStoreIdx());
                    prepStmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds or reuses an ETran, records the attempt in EFTPOS_INCOMPLETE_DET and RET_TRANP, and
     * ends the transaction. It then runs either the online refund query or the EFTDlg. Afterwards
     * it logs, sets status, and in a new transaction deletes the incomplete record; on success it
     * also stores receipts and response fields. Any exception gives false. vshIdx must already be
     * set by dbInsert.
     */
    public boolean doEFT(JDialog pParent, StringBuffer retMessage) throws Exception {
        boolean bOk = false;

        // Reversal mode is on whenever reversingRetTranP is set. It changes descriptions, original
        // STAN and reference, and on success deactivates both rows.
        boolean reversalMode = reversingRetTranP != null;
        try {
            // If amount<0 it is a refund, else it is payment
            String sDescription;
            double refundAmount;
            double refundCashout;

            // A negative amount is a refund. Example: amount -60 with cashout -10 gives
            // refundAmount 50 and refundCashout 10, described as refund 50.00, cashout 10.00,
            // total 60.00.
            if (getAmount() < 0) {
                refundAmount = payType.roundAmt(-getAmount() + getCashout());
                refundCashout = payType.roundAmt(-getCashout());
                if (reversalMode) {
                    // Reversal text reads the reversed payment's ETran, so reversingRetTranP must
                    // carry one.
                    sDescription = "Reversing " + reversingRetTranP.eftposTran.getCardType() + " (A/c "
                            + reversingRetTranP.eftposTran.getAccountType() + ")  Payment of "
                            + SP.sParams.storeCurrency.formatDetailNoScale(refundAmount);
                } else {
                    sDescription = "Refund of " + SP.sParams.storeCurrency.formatDetailNoScale(refundAmount);
                }
                if (refundCashout != 0) {
                    sDescription += ", Cashout " + SP.sParams.storeCurrency.formatDetailNoScale(refundCashout) + ", Total "
                            + SP.sParams.storeCurrency.formatDetailNoScale(-getAmount());
                }
                // An ETran already attached, such as one rebuilt from XML, keeps its amounts; only
                // its reference, refund flag and description are updated.
                if (eftposTran != null) {
                    /* reuse the existing eftposTran object */
                    eftposTran.setReference(String.valueOf(vshIdx.longValue()));
                    eftposTran.setRefund(true);
                    eftposTran.setDescription(sDescription);
                } else if (origRetTranP != null && origRetTranP.getETran() != null && origRetTranP.getETran().getPaymentGWProvider() != null && origRetTranP.getETran().getPaymentGWProvider().equalsIgnoreCase("adyen") && !origRetTranP.getETran().getPaymentGWProvider().equalsIgnoreCase(SP.sParams.eftpos.getProviderName())) {
                    /* use the original ETran object  if original one was adyen and using a non adyen device*/
                    eftposTran = origRetTranP.getETran();
                    // Reached when the original payment went through Adyen but the configured
                    // provider is not Adyen. The original ETran is reused so its STAN and gateway
                    // are available to the online refund further down.
                    eftposTran.setReference(String.valueOf(vshIdx.longValue()));
                    eftposTran.setRefund(true);
                    /* refund amount including cashout, rounded to 2 decimals */
                    double newamount = (double) (Math.round((refundAmount+cashout) * 100)) / 100;
                    eftposTran.setAmount(newamount);
                    // Cashout is cleared so the whole refund is carried in the amount, in the
                    // store currency.
                    eftposTran.setCashout(0.0);
                    eftposTran.setCurrency(SP.sParams.storeCurrency.getCode());
                    eftposTran.setDescription(sDescription);
                } else {
                    // Create Refund Eftpos Transaction Object
                    eftposTran = new ETran(String.valueOf(vshIdx.longValue()), true, refundAmount, refundCashout, SP.sParams.storeCurrency.getCode(), sDescription);
                }
                // With Adyen configured, the original STAN comes from the reversed payment. For
                // refunds it comes from origRetTranP, but only when the payment dialog has no pay
                // type 776 line. Other providers set original STAN and reference only in reversal
                // mode.
                if (SP.sParams.isEftposProviderAdyen()) {
                    if (reversalMode && reversingRetTranP.eftposTran != null) {
                        eftposTran.setOrigStan(reversingRetTranP.eftposTran.getStan());
                    } else if (origRetTranP != null && origRetTranP.getETran() != null && pParent instanceof PaymentDlg && !((PaymentDlg) pParent).getPaymentTM().getPayTypeLineExists(776L)) {
                        eftposTran.setOrigStan(origRetTranP.getETran().getStan());
                    }

                    // Add wallet pay code as card type for refund
                    if (payType.isEftposWltPay
                            && !payType.wltPayCode.trim().isEmpty()) {
                        // Wallet refunds send the trimmed wallet pay code as the card type; a
                        // blank code sends none.
                        eftposTran.setCardType(payType.wltPayCode.trim());
                    }
                } else if (reversalMode && reversingRetTranP.eftposTran != null) {
                    eftposTran.setOrigStan(reversingRetTranP.eftposTran.getStan());
                    eftposTran.setOrigReference(reversingRetTranP.eftposTran.getReference());
                }

            } else {
                // Payments send the purchase part and the cashout separately. Example: amount 70
                // with cashout 20 sends 50 plus 20 cashout, described as payment 50.00, cashout
                // 20.00, total 70.00.
                double eftAmount = payType.roundAmt(getAmount() - getCashout());
                double eftCashout = payType.roundAmt(getCashout());
                if (reversalMode) {
                    sDescription = "Reversing " + reversingRetTranP.eftposTran.getCardType() + " (A/c "
                            + reversingRetTranP.eftposTran.getAccountType() + ")  Refund of "
                            + SP.sParams.storeCurrency.formatDetailNoScale(eftAmount);
                } else {
                    sDescription = "Payment of " + SP.sParams.storeCurrency.formatDetailNoScale(eftAmount);
                }
                if (getCashout() != 0) {
                    sDescription += ", Cashout " + SP.sParams.storeCurrency.formatDetailNoScale(eftCashout) + ", Total "
                            + SP.sParams.storeCurrency.formatDetailNoScale(getAmount());
                }

                // Create Payment Eftpos Transaction Object
                eftposTran = new ETran(String.valueOf(vshIdx.longValue()), false, eftAmount, eftCashout,
                                       SP.sParams.storeCurrency.getCode(), sDescription);
                // Add eftpos wallet payment type
                if (payType.isEftposWltPay && !payType.wltPayCode.trim().isEmpty()) {
                    // Wallet payments are flagged and carry the trimmed wallet code; a blank code
                    // leaves them as ordinary card payments.
                    eftposTran.setIsEftposWltPay(true);
                    eftposTran.setWltPayCode(payType.wltPayCode.trim());
                }
                if (reversalMode && reversingRetTranP.eftposTran != null) {

                    // For a reversed refund, Adyen gets only the original reference; other
                    // providers also get the original STAN.
                    if (SP.sParams.isEftposProviderAdyen()) {
                        eftposTran.setOrigReference(reversingRetTranP.eftposTran.getReference());
                    } else {
                        eftposTran.setOrigStan(reversingRetTranP.eftposTran.getStan());
                        eftposTran.setOrigReference(reversingRetTranP.eftposTran.getReference());
                    }

                }
            }

            // Set Payment mode
            if (eftMode != null) {
                eftposTran.setMode(eftMode);
            }

            EftposUtils.debugPoint(pParent, "Inserting into EFTPOS_INCOMPLETE_DET table\nVSHIDX: " + vshIdx.longValue());
            // Capture details to EFTPOS_INCOMPLETE_DET table, for restoring EFT-Pos transactions on crash
            String requestId = SP.sParams.eftpos.getUniqueRequestId();
            // The same request id goes into the incomplete record and onto the ETran.
            // REVERSING_VSHIDX links a reversal to the row it reverses and is NULL otherwise.
            try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(
                    "Insert into EFTPOS_INCOMPLETE_DET(VSHIDX, TILL_NUMBER, CRDT, REQUEST_ID, REVERSING_VSHIDX) values (?, ?, CURRENT_TIMESTAMP, ?, ?)");) {
                stmt.setLong(1, vshIdx.longValue());
                stmt.setString(2, SP.sParams.tillnum);
                stmt.setString(3, requestId);
                if (reversingRetTranP != null) {
                    stmt.setLong(4, reversingRetTranP.vshIdx.longValue());
                } else {
                    stmt.setNull(4, Types.INTEGER);
                }
                stmt.execute();
            }
            eftposTran.setRequestId(requestId);

            // Update attempt count
            try (PreparedStatement stmt = SP.sParams.conn
                    .prepareStatement("UPDATE RET_TRANP SET EFTPOS_ATTEMPTS = COALESCE(EFTPOS_ATTEMPTS,0) + 1 WHERE VSHIDX = ? RETURNING EFTPOS_ATTEMPTS");) {
                // COALESCE counts a NULL attempt count as 0, so the first attempt gives 1; the
                // returned count is passed to the ETran.
                stmt.setLong(1, vshIdx.longValue());
                try (ResultSet results = stmt.executeQuery();) {
                    if (results.next()) {
                        eftposTran.setAttemptCount(results.getInt(1));
                    }
                }
            }

            // PosUtils.endTrans is called when auto-commit is off, before the device or service is
            // contacted; startTrans opens the next transaction once a result is known.
            if (!SP.sParams.conn.getAutoCommit())
                PosUtils.endTrans(SP.sParams.conn);

            if (!bOk) {
                EftposUtils.debugPoint(pParent, "Sending request to pinpad\n" + eftposTran.toString());
                EftposUtils.logInfo(SP.sParams.conn, Long.toString(vshIdx.longValue()), EftposUtils.Action.REQUEST, eftposTran.getDescription());
                eftposTran.setInReversalMode(reversalMode);
                // Refund an Adyen transaction through the online service when using a non Adyen device
                if (eftposTran.getPaymentGWProvider() != null && eftposTran.getPaymentGWProvider().equalsIgnoreCase("adyen") && !eftposTran.getPaymentGWProvider().equalsIgnoreCase(SP.sParams.eftpos.getProviderName())) {
                    EftposUtils.debugPoint(pParent, "Initiating Adyen Transaction Refunding process via Non Adyen device");
                    // pspReference is the stored STAN without its first character
                    String pspReference = eftposTran.getStan().substring(1, eftposTran.getStan().length());
                    // The online refund uses the original payment's gateway and the absolute
                    // amounts of this refund and of origRetTranP, so origRetTranP must be set on
                    // this path.
                    String sPayGw = eftposTran.getSpayGateway();
                    String refAmount = String.valueOf(Math.abs(amount));
                    String origAmount = String.valueOf(Math.abs(origRetTranP.amount));

                    EftposUtils.debugPoint(pParent, "Passing pspReference : " + pspReference);
                    // The query takes the four values joined by commas and answers with a status
                    // and a message. Only status 200 counts as success, and the message is
                    // appended to retMessage either way.
                    Element response = SP.sParams.OnlineQueryProvider.getOnlineQuery("payment_gateway_ho_adyen", String.format("%s,%s,%s,%s", pspReference, refAmount, origAmount, sPayGw)).getXML();
                    long resStatus = XMLUtils.getLongValue(response, "status");
                    String gwMessage = XMLUtils.getValue(response, "message");

                    EftposUtils.debugPoint(pParent, "AP21Adyen Service Response for : " + pspReference);
                    EftposUtils.debugPoint(pParent, "Response Code\t: " + String.valueOf(resStatus));
                    EftposUtils.debugPoint(pParent, "Response\t: " + gwMessage);
                    retMessage.append(gwMessage);
                    // If status is not 200, set the status to ADYEN_API_FAILED_STATE
                    if (resStatus != 200) {
                        setEFTStatus(ADYEN_API_FAILED_STATE);
                        bOk = false;
                    } else {
                        bOk = true;
                    }
                } else {
                    // Run the EFTDlg for payment
                    EFTDlg eftDlg = new EFTDlg(pParent, eftposTran, retMessage);
                    eftDlg.setVisible(true);
                    bOk = eftDlg.getOk();
                }
            }

            // Log text is OK, UNKNOWN STATE or FAILED, followed by the returned message.
            String logMessage = (bOk ? "OK"
                                     : SP.sParams.eftpos.isTransactionInUnknownState() ? "UNKNOWN STATE" : "FAILED") + ". Msg: " + retMessage.toString();
            EftposUtils.debugPoint(pParent, "Received response from pinpad:\n" + logMessage + "\n" + eftposTran.toString());
            EftposUtils.logInfo(SP.sParams.conn, Long.toString(vshIdx.longValue()), EftposUtils.Action.RESPONSE, logMessage);

            if (bOk) {
                status = STATUS_OK;
            } else {
                if (SP.sParams.eftpos.isTransactionInUnknownState()) {
                    EftposUtils.debugPoint(pParent, "Eftpos returned in an unknown state: " + retMessage.toString()
                            + "\nClosing Payment screen and entering EFTPOS reversal mode...");
                    // Outside reversal mode an unknown state returns at once, leaving the
                    // EFTPOS_INCOMPLETE_DET row in place and storing no receipts. In reversal mode
                    // processing continues, so the incomplete row is deleted.
                    status = STATUS_UNKNOWN_STATE;
                    if (!reversalMode) {
                        return false;
                    }
                } else {
                    // print failed eftpos transaction
                    EftposUtils.debugPoint(pParent,
                                           "Printing failed transaction receipt\nReceipt:\n" + eftposTran.getReceipt());
                    // A plain failure prints the terminal's receipt for the failed attempt.
                    SP.sParams.eftposListener.printReceipt(false, false, eftposTran.getReceipt());
                }
            }

            PosUtils.startTrans(SP.sParams.conn);

            // Delete from eftpos_incomplete_det as no longer required
            EftposUtils.debugPoint(pParent, "Deleting from EFTPOS_INCOMPLETE_DET\nVSHIDX: " + vshIdx.longValue());
            // The incomplete record is removed once any result, success or failure, is known for
            // this row and till.
            try (PreparedStatement stmt = SP.sParams.conn
                    .prepareStatement("delete from EFTPOS_INCOMPLETE_DET where VSHIDX = ? and TILL_NUMBER=?");) {
                stmt.setLong(1, vshIdx.longValue());
                stmt.setString(2, SP.sParams.tillnum);
                stmt.execute();
            }

            if (bOk) {
                // insert receipt to blobtext table
                EftposUtils.debugPoint(pParent,
                                       "Inserting eftpos receipt BLOBTEXT and updating RET_TRANP with eftpos details\nVSHIDX: "
                                               + vshIdx.longValue());
                long nBlobidx, nMerchantBlobidx;
                // Two negated XBLOBTEXT sequence values key the customer and merchant receipts.
                nBlobidx = SP.sParams.nextVal("XBLOBTEXT") * -1L;
                nMerchantBlobidx = SP.sParams.nextVal("XBLOBTEXT") * -1L;

                // Store the generated receipt
                try (PreparedStatement stmt = SP.sParams.conn
                        .prepareStatement("INSERT INTO BLOBTEXT(BLOBIDX, BLOBTEXT)  VALUES ( ? ,? )");) {
                    stmt.setLong(1, nBlobidx);
                    stmt.setString(2, eftposTran.getReceipt());
                    stmt.execute();
                }
                // Store the generated merchant receipt
                try (PreparedStatement stmt = SP.sParams.conn
                        .prepareStatement("INSERT INTO BLOBTEXT(BLOBIDX, BLOBTEXT)  VALUES ( ? ,? )");) {
                    stmt.setLong(1, nMerchantBlobidx);
                    stmt.setString(2, eftposTran.getMerchantReceipt());
                    stmt.execute();
                }

                // Update ret_tranp with details from response
                try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(
                                                                               "Update RET_TRANP set EFTPOS_STAN = ?, EFTPOS_AUTHCODE = ?, EFTPOS_SETTLEMENT = ?, EFTPOS_ACTYPE = ?, EFTPOS_CARDTYPE = ?, "
                                                                               + "EFTPOS_REFERENCE = ?, EFTPOS_BLOBIDX = ?, EFTPOS_PROVIDER = ?, EFTPOS_BANK_NON_CASH_AMOUNT = ?, "
                                                                               + "EFTPOS_MASKEDPAN = ?, EFTPOS_MERCHANTID = ?, EFTPOS_MERCHANT_BLOBIDX = ?, EFTPOS_POSREFID = ?, "
                                                                               + "EFTPOS_PURCHASE_AMOUNT = ?, EFTPOS_SURCHARGE = ?, EFTPOS_TERMINALID = ?, EFTPOS_TERMINALREFID = ?, "
                                                                               + "EFTPOS_TRANSACTION_TYPE = ?, EFTPOS_TIPAMOUNT = ?, EFTPOS_RETRIEVAL_REF = ?, EFTPOS_DATE_TIME = ?, CASHOUT_AMOUNT = ?, SPAY_GATEWAY = ? "
                                                                               + "where VSHIDX = ?");) {
                    // Response fields overwrite the row, including CASHOUT_AMOUNT from the ETran's
                    // cashout. EFTPOS_PROVIDER is the configured provider name, and SPAY_GATEWAY
                    // is set only for Adyen.
                    stmt.setString(1, eftposTran.getStan());
                    stmt.setString(2, eftposTran.getAuthCode());
                    stmt.setString(3, eftposTran.getSettlement());
                    stmt.setString(4, eftposTran.getAccountType());
                    stmt.setString(5, eftposTran.getCardType());
                    stmt.setString(6, eftposTran.getReference());
                    stmt.setLong(7, nBlobidx);
                    stmt.setString(8, SP.sParams.eftpos.getProviderName());
                    stmt.setDouble(9, eftposTran.getBankNonCashAmount());
                    stmt.setString(10, eftposTran.getMaskedPan());
                    stmt.setString(11, eftposTran.getMerchantId());
                    stmt.setLong(12, nMerchantBlobidx);
                    stmt.setString(13, eftposTran.getPosRefId());
                    stmt.setDouble(14, eftposTran.getPurchaseAmount());
                    stmt.setDouble(15, eftposTran.getSurcharge());
                    stmt.setString(16, eftposTran.getTerminalId());
                    stmt.setString(17, eftposTran.getTerminalRefId());
                    stmt.setString(18, eftposTran.getTransactionType());
                    stmt.setDouble(19, eftposTran.getTipAmount());
                    stmt.setString(20, eftposTran.getRetrievalRefNum());
                    stmt.setString(21, eftposTran.getTranDateTime());
                    stmt.setDouble(22, eftposTran.getCashout());
                    stmt.setString(23, SP.sParams.isEftposProviderAdyen() ? SP.sParams.gatewayIdx : null);
                    stmt.setLong(24, vshIdx.longValue());
                    stmt.execute();
                }

                // A successful reversal makes both this row and the reversed row inactive.
                if (reversalMode) { // Remove pending and reversing records
                    EftposUtils.debugPoint(pParent,
                                           "Deactivating the following RET_TRANP records\nCurrent VSHIDX: " + vshIdx.longValue()
                                                   + ", Reversing VHIDX: " + reversingRetTranP.vshIdx.longValue());
                    // Update RET_TRANP and set as used in reversal transaction
                    try (PreparedStatement stmt = SP.sParams.conn
                            .prepareStatement("Update RET_TRANP set \"ACTIVE\"=0 where VSHIDX = ? or VSHIDX = ?");) {
                        stmt.setLong(1, vshIdx.longValue());
                        stmt.setLong(2, reversingRetTranP.vshIdx.longValue());
                        stmt.execute();
                    }
                }
            }// end update of tranp and blobtext for reverse

            PosUtils.endTrans(SP.sParams.conn);

        } catch (Exception e) {
            // Any exception from the steps above is logged and gives false; status keeps whatever
            // was last assigned.
            bOk = false;
            PosUtils.logError(e);
        }

        return bOk;

    }

    /** Process a Afterpay transaction. Returns true if submitted */
    public boolean doAfterpay(PaymentDlg pParent, StringBuffer retMessage) throws Exception {
        StringBuilder processMessage = new StringBuilder();
        // The attached ETran must be an AfterpayTran, as the XML constructor builds for pay type
        // 776; its reference becomes vshIdx.
        AfterpayTran afterpayTran = (AfterpayTran) getETran();
        afterpayTran.setReference(vshIdx.toString());
        AfterpayGateway afterpay = AfterpayGateway.getInstance();
        // When Afterpay is not configured, status is left alone and false is returned with an
        // empty message.
        if (afterpay.isConfigured()) {
            if (afterpay.createAfterpayTran(pParent, afterpayTran, vhIdx.longValue(), processMessage)) {
                // On success the STAN and reference are stored on this row.
                setEFTStatus(STATUS_OK);
                // Update retranp
                try (PreparedStatement stmt = SP.sParams.conn
                        .prepareStatement("Update RET_TRANP set EFTPOS_STAN = ?,EFTPOS_REFERENCE = ?"
                                + "where VSHIDX = ?");) {
                    stmt.setString(1, afterpayTran.getStan());
                    stmt.setString(2, afterpayTran.getReference());
                    stmt.setLong(3, vshIdx.longValue());
                    stmt.execute();
                }

                // For a reversal both rows are deactivated and the in-progress flag is removed for
                // both STANs, so reversingRetTranP must also carry an AfterpayTran.
                if (reversingRetTranP != null) {
                    // Remove pending and reversing records
                    // Update RET_TRANP and set as used in reversal transaction
                    try (PreparedStatement stmt = SP.sParams.conn
                            .prepareStatement("Update RET_TRANP set \"ACTIVE\"=0 where VSHIDX = ? or VSHIDX = ?");) {
                        stmt.setLong(1, vshIdx.longValue());
                        stmt.setLong(2, reversingRetTranP.vshIdx.longValue());
                        stmt.execute();
                    }
                    AfterpayTran afterpayReverseTran = (AfterpayTran) reversingRetTranP.getETran();
                    AfterpayGateway.removeInProgressFlag(afterpayTran.getStan());
                    AfterpayGateway.removeInProgressFlag(afterpayReverseTran.getStan());

                }
                return true;
            } else {
                // A failure is UNKNOWN_STATE when the AfterpayTran reports an unknown state;
                // otherwise it is declined with the gateway message.
                if (afterpayTran.getUnknownState()) {
                    setEFTStatus(STATUS_UNKNOWN_STATE);
                } else {
                    setEFTDeclined(processMessage.toString());
                }
            }
        }
        retMessage.append(processMessage.toString());
        return false;
    }

    public boolean isGatewayVoucherRedemption() {
        // True only for voucher pay types whose adapter holds a gateway voucher; the redemption
        // and reversal methods below depend on this.
        return getPayType().isVoucher && getVoucherAdapter() != null
                && getVoucherAdapter().getGatewayVoucher() != null;
    }

    public boolean doGatewayVoucherRedemption(PaymentDlg pParent, StringBuffer retMessage) throws SQLException {
        StringBuilder processMessage = new StringBuilder();
        // The attached ETran must be a GatewayVoucherTran holding the voucher number, PIN, amount
        // and reference.
        GatewayVoucherTran tran = (GatewayVoucherTran) getETran();
        IVoucherGateway gateway = getVoucherAdapter().getGatewayVoucher().getGateway();
        if (gateway != null) {
            try {
                // The redemption is tied to this sale and row. Its transaction id, receipt number,
                // auth code and settlement date are copied onto the tran.
                GatewayVoucher voucher = gateway.redeemVoucher(vhIdx.longValue(), vshIdx.longValue(),
                        tran.getVoucherNumber(), tran.getPin(), tran.getAmount(), tran.getReference());

                tran.setTransactionId(voucher.getGatewayTransactionId());
                tran.setStan(voucher.getReceiptNumber());
                tran.setAuthCode(voucher.getAuthCode());
                tran.setSettlement(voucher.getSettlementDate());
                // Status becomes OK before the RET_TRANP update, which also records the gateway
                // index, the remaining balance and the expiry date.
                setEFTStatus(STATUS_OK);

                // Update retranp
                SqlQuery.executeUpdate(SP.sParams.conn,
                        "UPDATE RET_TRANP SET EFTPOS_STAN = ?, EFTPOS_REFERENCE = ?, EFTPOS_AUTHCODE = ?, EFTPOS_SETTLEMENT = ?, VOUCHER_GATEWAY_IDX = ?, VOUCHER_BALANCE = ?, EXPIRY_DATE = ? WHERE VSHIDX = ?",
                        tran.getStan(), tran.getReference(), tran.getAuthCode(), tran.getSettlement(),
                        Long.valueOf(VoucherGatewayManager.getInstance().getGatewayRcidx()),
                        Double.valueOf(voucher.getAvailableAmount()),
                        voucher.getExpiryDate(), Long.valueOf(vshIdx.longValue()));

                // The adapter's voucher takes the values the gateway returned, so later display
                // and cancellation see them.
                voucherAdapter.getGatewayVoucher().copyFrom(voucher);
                return true;
            } catch (VoucherGatewayException e) {
                // A gateway error declines the tender; retMessage gets the exception text.
                setEFTDeclined(processMessage.toString());
                retMessage.append(e.toString());
            }
          } else {
              // Without a gateway, the not-available text names the gateway type and is used both
              // for the decline and for retMessage.
              String noGatewayResponse = MessageFormat.format(SP.getRS("voucher_gateway_not_available"), VoucherGatewayManager.getInstance().getGatewayTypeName());
            setEFTDeclined(noGatewayResponse);
            retMessage.append(noGatewayResponse);
        }
        return false;
    }

    public void reverseGatewayVoucherRedemption() {
        // Cancels only a redemption that completed, shown by status OK and a gateway transaction
        // id.
        if (isGatewayVoucherRedemption()) {
            GatewayVoucherTran tran = (GatewayVoucherTran) getETran();
            if (getEFTStatus() == STATUS_OK &&
                    tran.getTransactionId() != null) {
                GatewayVoucher voucher = getVoucherAdapter().getGatewayVoucher();
                voucher.getGateway().cancelRedemption(vhIdx.longValue(), vshIdx.longValue(), voucher);
            }
        }
    }

    /** Process a Paypal transaction. Returns true if submitted */
    public boolean doPaypal(PaymentDlg payDlg, StringBuffer retMessage) throws Exception {
        StringBuilder processMessage = new StringBuilder();
        Paypal paypal = SP.sParams.getPaypal();
        // No PayPal service configured returns false and leaves status unchanged.
        if (paypal == null)
            return false;

        PaypalTran paypalTran = (PaypalTran) getETran();
        // Only refunds are handled; a non-refund PaypalTran goes straight to the decline path. A
        // refund without the sale's PayPal id returns false without changing status.
        if (paypalTran.getRefund()) {
            if (StringUtils.isNullOrEmpty(paypalTran.getOrigStan())) // Check sale Paypal ID exists
                return false;
            if (paypal.RefundPayment(this, processMessage)) {
                setEFTStatus(STATUS_OK);
                // Update retranp
                try (PreparedStatement stmt = SP.sParams.conn
                        .prepareStatement("Update RET_TRANP set EFTPOS_STAN = ?,EFTPOS_REFERENCE = ?,EFTPOS_CARDTYPE = ? "
                                + "where VSHIDX = ?");) {
                    // The refund row keeps the original sale's id and card type.
                    stmt.setString(1, paypalTran.getOrigStan());
                    stmt.setString(2, paypalTran.getReference());
                    stmt.setString(3, paypalTran.getOrigCardType());
                    stmt.setLong(4, vshIdx.longValue());
                    stmt.execute();
                }
                return true;
            }
        }
        setEFTDeclined(processMessage.toString());
        retMessage.append(processMessage.toString());
        return false;
    }

    /** Process a Braintree transaction. Returns true if submitted */
    public boolean doBraintree(PaymentDlg payDlg, StringBuffer retMessage) throws Exception {
        StringBuilder processMessage = new StringBuilder();
        Braintree braintree = SP.sParams.getBraintree();
        if (braintree == null)
            return false;

        BraintreeTran braintreeTran = (BraintreeTran) getETran();
        // Same pattern as doPaypal: no Braintree service or no sale id returns false unchanged,
        // and a non-refund tran is declined.
        if (braintreeTran.getRefund()) {
            if ((braintreeTran.getOrigStan() == null || braintreeTran.getOrigStan().length() == 0)) // Check sale Braintree ID exists
                return false;
            if (braintree.RefundRequest(this, processMessage)) {
                setEFTStatus(STATUS_OK);
                // Update retranp
                try (PreparedStatement stmt = SP.sParams.conn
                        .prepareStatement("Update RET_TRANP set EFTPOS_STAN = ?,EFTPOS_REFERENCE = ?,EFTPOS_CARDTYPE = ? "
                                + "where VSHIDX = ?");) {
                    stmt.setString(1, braintreeTran.getOrigStan());
                    stmt.setString(2, braintreeTran.getReference());
                    stmt.setString(3, braintreeTran.getOrigCardType());
                    stmt.setLong(4, vshIdx.longValue());
                    stmt.execute();
                }
                return true;
            }
        }
        setEFTDeclined(processMessage.toString());
        retMessage.append(processMessage.toString());
        return false;
    }

    /** Process a ZipPay transaction. Returns true if submitted */
    public boolean doZipPay(PaymentDlg payDlg, StringBuffer retMessage) throws Exception {
        StringBuilder processMessage = new StringBuilder();
        ZipPay zipPay = SP.sParams.getZipPay();
        if (zipPay == null)
            return false;

        ZipPayTran zipPayTran;
        // Without an attached ETran, a ZipPayTran with the sales rep's name is created and
        // attached, so later calls reuse it.
        if (getETran() == null) // Create Zippay Transaction Object
        {
            zipPayTran = new ZipPayTran(true, 0.00);
            zipPayTran.setSalesRepName(payDlg.frSales.salesRep.getName());
            setEFTTran(zipPayTran);
        } else
            zipPayTran = (ZipPayTran) getETran();

        if (!zipPayTran.getRefund()) { // Not Refund
            // Check if already did payment request and in polling mode
            if (zipPayTran.getStan() != null && !zipPayTran.getStan().isEmpty()
                    && zipPayTran.getZipStatus() == ZipStatus.Pending) {
                // A request already sent and still pending is polled first; approval skips the
                // dialogs.
                if (zipPay.PollRequestStatus(zipPayTran, processMessage) == ZipStatus.Approved)
                    setEFTStatus(STATUS_OK);
            }
            // Otherwise the shop-in-store dialog collects the customer code and the payment is
            // requested. Status is PENDING while the waiting dialog polls, and its result either
            // sets OK or declines with the polling message.
            if (getEFTStatus() != STATUS_OK) {
                // Create CustomerCode dialog
                DlgShopInStore dlgCode = new DlgShopInStore(payDlg.frSales, SP.getRS("zippay_dlg"), zipPayTran);
                dlgCode.setVisible(true);
                if (dlgCode.getResult() && zipPay.RequestPayment(this, processMessage)) {
                    setEFTStatus(STATUS_PENDING);
                    // Create Dialog Waiting For Confirmation
                    DlgWaitingForConfirmation dlgWait = new DlgWaitingForConfirmation(payDlg, SP.getRS("zippay_dlg"),
                                                                                      zipPayTran);
                    dlgWait.setVisible(true);
                    if (dlgWait.getResult())
                        setEFTStatus(STATUS_OK);
                    else {
                        retMessage.append(dlgWait.getPollingMessage());
                        setEFTDeclined(retMessage.toString());
                    }
                }
            }
            // If success capture details STAN and REFERENCE
            if (getEFTStatus() == STATUS_OK) {
                // Success stores the STAN and reference on this row and returns true.
                try (PreparedStatement stmt = SP.sParams.conn
                        .prepareStatement("Update RET_TRANP set EFTPOS_STAN = ?,EFTPOS_REFERENCE = ?"
                                + "where VSHIDX = ?");) {
                    stmt.setString(1, zipPayTran.getStan());
                    stmt.setString(2, zipPayTran.getReference());
                    stmt.setLong(3, vshIdx.longValue());
                    stmt.execute();
                }
                return true;
            }
        } else { // Refund payment request
            // Refunds need the original payment reference. If it is missing the dialog asks for
            // it, and cancelling returns false with status unchanged.
            if ((zipPayTran.getOrigStan() == null) || (zipPayTran.getOrigStan().length() == 0)) {
                DlgOriginalPaymentRef dlgOrigPayRef = new DlgOriginalPaymentRef(payDlg.frSales, zipPayTran);
                dlgOrigPayRef.setVisible(true);
                if (!dlgOrigPayRef.getResult())
                    return false;
            }
            if (zipPay.RefundPayment(this, processMessage)) {
                setEFTStatus(STATUS_OK);
                // Update retranp
                try (PreparedStatement stmt = SP.sParams.conn
                        .prepareStatement("Update RET_TRANP set EFTPOS_STAN = ?,EFTPOS_REFERENCE = ?"
                                + "where VSHIDX = ?");) {
                    // The refund row keeps the original payment's STAN.
                    stmt.setString(1, zipPayTran.getOrigStan());
                    stmt.setString(2, zipPayTran.getReference());
                    stmt.setLong(3, vshIdx.longValue());
                    stmt.execute();
                }
                return true;
            }
        }
        // Every other outcome declines with the gateway message and appends it to retMessage.
        setEFTDeclined(processMessage.toString());
        retMessage.append(processMessage.toString());
        return false;
    }

    public boolean reverseZipPay(PayDialog pParent, StringBuffer retMessage) throws Exception {
        // Reverses a payment request or a refund request, chosen by the tran's refund flag;
        // success sets INCOMPLETE. Without ZipPay configured it returns false with no message.
        StringBuilder processMessage = new StringBuilder();
        ZipPay zipPay = SP.sParams.getZipPay();
        if (zipPay != null) {
            ZipPayTran zipPayTran = (ZipPayTran) getETran();
            if (!getETran().getRefund()) {
                if (zipPay.ReversePaymentRequest(zipPayTran, processMessage)) {
                    setEFTStatus(STATUS_INCOMPLETE);
                    return true;
                }
            } else {
                if (zipPay.ReverseRefundRequest(zipPayTran, processMessage)) {
                    setEFTStatus(STATUS_INCOMPLETE);
                    return true;
                }
            }
            retMessage.append(processMessage.toString());
        }
        return false;
    }

    /** do AP21Qantas Automation */
    public boolean doQantas(PaymentDlg payDlg, StringBuffer retMessage) throws Exception {
        StringBuilder processMessage = new StringBuilder();
        long nBlobidx;
        QantasTransaction qantasTransaction = (QantasTransaction) getETran();
        // Only a non-refund that is not yet OK runs completeTransaction, using frParent from
        // setParent. A refund or an already-OK tran goes straight to the checks below.
        if ((!qantasTransaction.getRefund()) && (getEFTStatus() != STATUS_OK)) {
            Qantas qantas = new Qantas();
            if (!qantas.completeTransaction(frParent, qantasTransaction, retMessage)) {
                setEFTDeclined(processMessage.toString());
                return false;
            }
            setEFTStatus(STATUS_OK);
        }
        // Once OK, the receipt is stored. The transaction number, AP21 transaction id and points
        // burnt go into PAYMENT_REF1 to PAYMENT_REF3, and the burn reference goes into
        // EFTPOS_STAN.
        if (getEFTStatus() == STATUS_OK) { // Success
            // insert non-mechant ap21Qantas receipt to blobtext table
            nBlobidx = SP.sParams.nextVal("XBLOBTEXT") * -1L;
            // generateReceipt must run before getReceipt, or the stored receipt lacks this
            // transaction.
            qantasTransaction.generateReceipt();
            try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("INSERT INTO BLOBTEXT(BLOBIDX, BLOBTEXT) "
                         + " VALUES ( ? ,? )");) {
                stmt.setLong(1, nBlobidx);
                stmt.setString(2, qantasTransaction.getReceipt());
                stmt.execute();
            }

            // Update RetTranP information
            try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(
                                                                           "Update RET_TRANP set PAYMENT_REF1 = ?,PAYMENT_REF2 = ?,PAYMENT_REF3 = ?,EFTPOS_STAN = ?,EFTPOS_BLOBIDX = ?"
                                                                           + "where VSHIDX = ?");) {
                stmt.setString(1, qantasTransaction.getTransactionNumber());
                stmt.setString(2, qantasTransaction.getAp21TransactionId());
                stmt.setLong(3, qantasTransaction.getPointsBurnt());
                stmt.setString(4, qantasTransaction.getBurnReference());
                stmt.setLong(5, nBlobidx);
                stmt.setLong(6, vshIdx.longValue());
                stmt.execute();
            }
            return true;
        }
        // Declined
        setEFTDeclined(processMessage.toString());
        // Reached for a refund whose status is not OK.
        retMessage.append(processMessage.toString());
        return false;
    }

    /** Process a Openpay transaction. Returns true if submitted */
    public boolean doOpenpay(PaymentDlg payDlg, StringBuffer retMessage) throws Exception {
        StringBuilder processMessage = new StringBuilder();
        Openpay openpay = SP.sParams.getOpenpay();
        if (openpay == null)
            return false;

        OpenpayTran openpayTran;
        // Without an attached ETran, an OpenpayTran is created and attached, as in doZipPay.
        if (getETran() == null) // Create openpay Transaction Object
        {
            openpayTran = new OpenpayTran(true, 0.00);
            openpayTran.setSalesRepName(payDlg.frSales.salesRep.getName());
            setEFTTran(openpayTran);
        } else
            openpayTran = (OpenpayTran) getETran();

        if (!openpayTran.getRefund()) { // Not Refund
            // Check if already did payment request and in polling mode
            if (openpayTran.getStan() != null && !openpayTran.getStan().isEmpty()
                    && openpayTran.getOpenpayStatus().OrderStatus == Openpay.OrderStatus.Received
                    && openpayTran.getOpenpayStatus().PlanStatus == Openpay.PlanStatus.NotProcessed) {
                // A request counts as pending when the order is Received and the plan
                // NotProcessed. Polling by order id treats it as approved only when the order is
                // Approved and the plan Active.
                Openpay.OrderStatusResult pollResult = openpay.GetOrderStatusRequest(this, Openpay.PollingBy.OrderId,
                                                                                     processMessage);
                if (pollResult.OrderStatus == Openpay.OrderStatus.Approved
                        && pollResult.PlanStatus == Openpay.PlanStatus.Active)
                    setEFTStatus(STATUS_OK);
            }
            if (getEFTStatus() != STATUS_OK) {
                // The sales rep name is refreshed before each new request. The waiting dialog gets
                // this RetTranP rather than only the tran.
                openpayTran.setSalesRepName(payDlg.frSales.salesRep.getName());
                // Create CustomerCode dialog
                DlgOpenpayCustomerId dlgCode = new DlgOpenpayCustomerId(payDlg.frSales, SP.getRS("openpay_dlg"),
                                                                                  openpayTran);
                dlgCode.setVisible(true);
                if (dlgCode.getResult() && openpay.RequestPayment(this, processMessage)) {
                    setEFTStatus(STATUS_PENDING);
                    // Create Dialog Waiting For Confirmation
                    DlgWaitingForConfirmationOpenpay dlgWait = new DlgWaitingForConfirmationOpenpay(payDlg,
                                                                                                    SP.getRS("openpay_dlg"), this);
                    dlgWait.setVisible(true);
                    if (dlgWait.getResult())
                        setEFTStatus(STATUS_OK);
                    else {
                        retMessage.append(dlgWait.getPollingMessage());
                        setEFTDeclined(retMessage.toString());
                    }
                }
            }
            // If success capture details STAN and REFERENCE
            if (getEFTStatus() == STATUS_OK) {
                try (PreparedStatement stmt = SP.sParams.conn
                        .prepareStatement("Update RET_TRANP set EFTPOS_STAN = ?,EFTPOS_REFERENCE = ?"
                                + "where VSHIDX = ?");) {
                    stmt.setString(1, openpayTran.getStan());
                    stmt.setString(2, openpayTran.getReference());
                    stmt.setLong(3, vshIdx.longValue());
                    stmt.execute();
                }
                return true;
            }
        } else { // Refund payment request
            if ((openpayTran.getOrigStan() == null) || (openpayTran.getOrigStan().length() == 0)) {
                DlgOriginalPaymentRefOpenpay dlgOrigPayRef = new DlgOriginalPaymentRefOpenpay(payDlg.frSales, openpayTran);
                dlgOrigPayRef.setVisible(true);
                if (!dlgOrigPayRef.getResult())
                    return false;
            }
            // Refunds call RefundPayment with the flag false; reverseOpenPay calls it with true.
            if (openpay.RefundPayment(this, processMessage, false)) {
                setEFTStatus(STATUS_OK);
                // Update retranp
                try (PreparedStatement stmt = SP.sParams.conn
                        .prepareStatement("Update RET_TRANP set EFTPOS_STAN = ?,EFTPOS_REFERENCE = ?"
                                + "where VSHIDX = ?");) {
                    stmt.setString(1, openpayTran.getOrigStan());
                    stmt.setString(2, openpayTran.getReference());
                    stmt.setLong(3, vshIdx.longValue());
                    stmt.execute();
                }
                return true;
            }
        }
        setEFTDeclined(processMessage.toString());
        retMessage.append(processMessage.toString());
        return false;
    }

    public boolean reverseOpenPay(PayDialog pParent, StringBuffer retMessage) throws Exception {
        StringBuilder processMessage = new StringBuilder();
        Openpay openpay = SP.sParams.getOpenpay();
        if (openpay != null) {
            // Only payments are reversed, through RefundPayment with the flag true; a refund tran
            // appends the message and returns false.
            if (!getETran().getRefund()) {
                if (openpay.RefundPayment(this, processMessage, true)) {
                    setEFTStatus(STATUS_INCOMPLETE);
                    return true;
                }
            }
            retMessage.append(processMessage.toString());
        }
        return false;
    }

    public VoucherAdapter getVoucherAdapter() {
        return voucherAdapter;
    }

    public CreditNoteAdapter getCreditNoteAdapter() {
        return creditNoteAdapter;
    }

    /**
     * Null for tenders without an ETran; the Afterpay, gateway voucher, PayPal, Braintree and
     * Qantas methods cast it without a null check.
     */
    public ETran getETran() {
        return eftposTran;
    }

    public TransactionMode getEftMode() {
        return eftMode;
    }

    /**
     * Read by doEFT when it builds the ETran.
     */
    public void setEftMode(TransactionMode mode) {
        eftMode = mode;
    }
}
