package ReceiptPrinter;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;

import jpos.Note;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.Promotions.PromotionUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.pay.PayType;
import jpos.pay.PayTypes;
import jpos.voucher.VoucherLoadAdapter;
import jpos.voucher.VoucherType;
import jpos.voucher.VoucherUtils;

import org.jdom.Attribute;
import org.jdom.Element;

public class ThreadReceipt extends Thread
{
    /**
     * index of the transaction.
     */
    private long nTransIdx = 0;

    /**
     * database connection.
     **/
    private Connection conn = null;

    /**
     * document number.
     **/
    private String sDocNum = null;

    /**
     * till number.
     **/
    private String sTillNum = null;

    /**
     * till number heading.
     **/
    private String sTillNumText = null;

    /**
     * column joined to the person who served the sale.
     */
    private String servedByJoin = "H.TRANSSREPIDX";

    /**
     * a sale that contains a credit note
     */
    private boolean bSaleHasACreditNote = false;

    /**
     * sale contains the credit note gift voucher sku
     */
    private boolean bSaleHasCredNoteGiftVouch = false;

    /**
     * quantity formatting object.
     **/
    private DecimalFormat dfQty;

    /**
     * gross amount formatting object.
     **/
    private DecimalFormat dfDet;

    /**
     * total formatting object.
     **/
    private DecimalFormat dfTot;

    /**
     * decimal places for rounding.
     **/
    private int nPrec;

    /**
     * whether the customer's location is also printed on the customer copy.
     */
    private boolean printCustAddr = false;

    public boolean bLargeFontForTotals = false;

    private boolean bPrintTotUnits = false;
    private boolean bPrintDiscountPercent = false;

    private void printOrderDetails(PrintReceipt hmReceipt, Element elt, Gen.DocketType nTrType, boolean bCustCopy)
    {

        long nCancSku = 0, nAdminSku = 0;
        if (nTrType == Gen.DocketType.LAYBY)
        {
            nCancSku = SP.sParams.lbCancFeeSku;
            nAdminSku = SP.sParams.lbAdminFeeSku;
        }
        else if (nTrType == Gen.DocketType.SPECIAL_ORDER)
        {
            nCancSku = SP.sParams.specOrdCancFeeSku;
            nAdminSku = SP.sParams.specOrdAdminFeeSku;
        }

        // Trans number
        String sTransNum = null;

        // fetching the layby due date.
        String sLayByDue = null;

        // fetching the layby next payment due date.
        String sLayByNextPayDue = null;

        // fetching the original store number
        String sOrigStoreNo = "";

        // fetching any customers order reference
        String custRef = null;

        // the eftpos docket text of the payments
        String eftDets = "";

        PosDateFormatter dateFormatter = new PosDateFormatter(null);

        double nRewardsRedemptionValue = 0;

        // Run a SqlQuery to fetch the details.
        try (SqlQuery sq = new SqlQuery(
            conn, "SELECT H.TRANS_NUMBER, H.FROM_WIDX, H.LAYBY_DUE, "
                + "COALESCE(H.CLIENTIDX, 0), L.PAYMENT_DUE, H.TR_TYPE, " + "H.WIDX, H.TRAND, H.DOCKET_NUMBER, "
                + "W.STORENO, COALESCE(H.OMNEO_REDEMPTION_VALUE,0) + COALESCE(H.REWARDS_REDEMPTION_VALUE,0), H.CORDER "
                + "FROM RET_TRANH H LEFT JOIN LAYBY_PAYDUEDATES L "
                + "ON H.TRANS_NUMBER = L.TRANS_NUMBER AND H.FROM_WIDX = L.FROM_WIDX "
                + "LEFT JOIN WHSE W ON H.FROM_WIDX = W.WIDX "
                + "WHERE " + "VHIDX = " + nTransIdx
                + " ORDER BY L.LBIDX DESC"))
        {
            if (sq.next())
            {
                sTransNum = Gen.NVLString(sq.getString(1), " ");

                if (nTrType == Gen.DocketType.LAYBY)
                {
                    // Set the format for the layby due dates.
                    try
                    {
                        dateFormatter.setFormat(3, 0);
                    }
                    catch (Exception ex)
                    {
                        PosUtils.logError(ex);
                    }
                    dateFormatter.setTimestamp(sq.getTimestamp(3));
                    sLayByDue = dateFormatter.toString();

                    dateFormatter.setTimestamp(sq.getTimestamp(5));
                    sLayByNextPayDue = dateFormatter.toString();
                }
                else if (nTrType == Gen.DocketType.SPECIAL_ORDER || nTrType == Gen.DocketType.CUST_ORDER)
                {
                    // No due dates for special and customer orders
                    sLayByDue = "";
                    sLayByNextPayDue = "";
                }

                // get origin locn
                sOrigStoreNo = sq.getString(10);

                nRewardsRedemptionValue = sq.getDouble(11);

                custRef = sq.getString("CORDER");

                hmReceipt.PrintString("\u001b\u0001");

                hmReceipt.PrintString("\u001b\u0007");

                if (nTrType == Gen.DocketType.LAYBY)
                {
                    hmReceipt.PrintString(hmReceipt.FormatCentre(
                        StoreParams.res.getString("Lay_by_No_") + " L" + sOrigStoreNo + sTransNum,
                        56) + "\n");
                }
                else if (nTrType == Gen.DocketType.SPECIAL_ORDER)
                {
                    hmReceipt.PrintString(hmReceipt.FormatCentre(
                        StoreParams.res.getString("SpecialOrder_No_") + " S" + sOrigStoreNo + sTransNum,
                        56) + "\n");
                }
                else if (nTrType == Gen.DocketType.CUST_ORDER)
                {
                    hmReceipt.PrintString(hmReceipt.FormatCentre(
                        StoreParams.res.getString("CustomerOrder_No_") + " O" + sOrigStoreNo + sTransNum,
                        56));

                    // Only print customer's reference if has content.
                    if (!StringUtils.isNullOrEmpty(custRef))
                    {
                        hmReceipt.PrintString(hmReceipt.FormatCentre(
                            StoreParams.res.getString("Customer_Reference_No") + " " + custRef,
                            56));
                    }

                    hmReceipt.Feed(1);
                }

                hmReceipt.PrintString("\u001b\u0005");
            }
            else
            {
                sLayByDue = "";
                sLayByNextPayDue = "";
            }
        }
        catch (Exception ex)
        {
            PosUtils.logError(ex);
        }

        Vector<String> vSkuIdxs = new Vector<>();
        Vector<Trans> vTransactions = new Vector<>();
        Vector<String> vVhIdxs = new Vector<>();

        // The earlier transactions of the order come from the XML
        if (elt != null)
        {
            // SUBTRANS
            Iterator<?> NodesIterator = elt.getChildren("subtrans").iterator();

            while (NodesIterator.hasNext())
            {
                try
                {
                    Element nextSubTrans = (Element) NodesIterator.next();

                    Attribute vhidx = nextSubTrans.getAttribute("vhidx");
                    Attribute trand = nextSubTrans.getAttribute("trand");
                    Attribute tr_type = nextSubTrans.getAttribute("tr_type");
                    Attribute docket_number = nextSubTrans.getAttribute("docket_number");

                    Trans t = new Trans();

                    t.nVhidx = vhidx.getLongValue();
                    t.dateFormatter.setTimestampInternal(trand.getValue());
                    t.nTrType = tr_type.getLongValue();
                    t.sDocketNumber = docket_number.getValue();

                    vVhIdxs.addElement(vhidx.getValue());
                    vTransactions.addElement(t);

                }
                catch (Exception ex)
                {
                    PosUtils.logError(ex);
                }
            }

            // PAYMENTS
            NodesIterator = elt.getChildren("payments").iterator();

            while (NodesIterator.hasNext())
            {
                try
                {
                    Element nextPayments = (Element) NodesIterator.next();

                    Attribute vhidx = nextPayments.getAttribute("vhidx");

                    int index = vVhIdxs.indexOf(vhidx.getValue());

                    Trans cTrans = vTransactions.elementAt(index);

                    Iterator<?> tender = nextPayments.getChildren().iterator();

                    while (tender.hasNext())
                    {
                        Element nextTender = (Element) tender.next();

                        Attribute rcidx = nextTender.getAttribute("payment_typeidx");
                        String sPayIdx = "";
                        if (rcidx != null)
                            sPayIdx = rcidx.getValue();

                        Attribute payment_number = nextTender.getAttribute("payment_number");
                        String sPaymentNumber = "";
                        if (payment_number != null)
                            sPaymentNumber = payment_number.getValue();

                        Attribute eftpos_cardtype = nextTender.getAttribute("eftpos_cardtype");
                        String sCardtype = "";
                        if (eftpos_cardtype != null)
                            sCardtype = eftpos_cardtype.getValue();

                        Attribute eftpos_actype = nextTender.getAttribute("eftpos_actype");
                        String sEftAcType = "";
                        if (eftpos_actype != null)
                            sEftAcType = eftpos_actype.getValue();

                        RcptTen cRcpTen = new RcptTen();
                        cRcpTen.nPayType = PosUtils.longVal(sPayIdx);
                        cRcpTen.sPayTypeName = Gen.getPayTypeName(sPayIdx, conn);
                        cRcpTen.nPayAmt = PosUtils.doubleValInternal(nextTender.getText());
                        cRcpTen.sPayNumber = sPaymentNumber;

                        if (sCardtype != null && sCardtype.length() > 0 && sEftAcType != null && sEftAcType.length() > 0)
                            cRcpTen.sPayTypeName = sCardtype + " " + sEftAcType;

                        cTrans.vTenders.addElement(cRcpTen);
                    }

                }
                catch (Exception ex)
                {
                    PosUtils.logError(ex);
                }
            }

            // STYLES
            NodesIterator = elt.getChildren("styles").iterator();

            while (NodesIterator.hasNext())
            {
                try
                {
                    Element nextStyles = (Element) NodesIterator.next();

                    Attribute vhidx = nextStyles.getAttribute("vhidx");

                    int index = vVhIdxs.indexOf(vhidx.getValue());

                    Trans cTrans = vTransactions.elementAt(index);

                    Iterator<?> details = nextStyles.getChildren().iterator();

                    int nStyleCount = 0;

                    while (details.hasNext())
                    {
                        Element nextDetails = (Element) details.next();

                        String sTagName = nextDetails.getName();

                        if (sTagName.equals("discount"))
                        {
                            Detail cDetail = cTrans.vDetails.elementAt(nStyleCount - 1);

                            Attribute reasonidx = nextDetails.getAttribute("reasonidx");
                            Attribute promoidx = nextDetails.getAttribute("promoidx");
                            Attribute loyalty = nextDetails.getAttribute("loyalty");
                            Attribute descrip1 = nextDetails.getAttribute("descrip1");

                            double nDiscPerc = PosUtils.doubleValInternal(nextDetails.getText());

                            String sReason = "";

                            if (promoidx != null && promoidx.getLongValue() != 0 && reasonidx != null
                                && (reasonidx.getLongValue() == 720 || reasonidx.getLongValue() == 849))
                            {
                                sReason = PromotionUtils.getPromoName(promoidx.getLongValue(), conn);
                            }
                            else if (reasonidx != null && reasonidx.getLongValue() != 0)
                            {
                                sReason = Gen.getRefName(reasonidx.getLongValue(), conn);
                            }

                            String sLoyalty = loyalty.getValue();

                            Disc cDiscount = new Disc();

                            if (sLoyalty.equals("true"))
                            {
                                // Reason 786 takes its name from descrip1
                                if (reasonidx != null && reasonidx.getLongValue() == 786 && descrip1 != null
                                    && !descrip1.getValue().isEmpty())
                                {
                                    cDiscount.sDiscName = descrip1.getValue();
                                }
                                else
                                {
                                    cDiscount.sDiscName = StoreParams.res.getString("Loyalty");
                                }
                                cDiscount.bLoyalty = true;
                            }
                            else
                            {
                                cDiscount.sDiscName = StoreParams.res.getString("Discount1");
                            }

                            cDiscount.nDiscReasIdx = reasonidx != null ? reasonidx.getLongValue() : 0;
                            cDiscount.nPromoIdx = promoidx != null ? promoidx.getLongValue() : 0;
                            cDiscount.sDiscReason = sReason;
                            cDiscount.nDiscPerc = nDiscPerc;
                            if (nextDetails.getAttribute("net") != null)
                                cDiscount.nDiscAmt = nextDetails.getAttribute("net").getDoubleValue();

                            cDetail.vDiscounts.addElement(cDiscount);
                        }
                        else
                        {
                            Attribute skuidx = nextDetails.getAttribute("skuidx");
                            Attribute price = nextDetails.getAttribute("price");
                            Attribute taxper = nextDetails.getAttribute("taxper");
                            Attribute descrip1 = nextDetails.getAttribute("descrip1");
                            Attribute origPrice = nextDetails.getAttribute("orig_price");
                            Attribute mkdMsgIdx = nextDetails.getAttribute("pos_mkdmsgidx");
                            Attribute pickupQty = nextDetails.getAttribute("taken");
                            Attribute sohQty = nextDetails.getAttribute("soh_qty");
                            Attribute sCustomisation = nextDetails.getAttribute("customisation");

                            String sSkuIdx = skuidx.getValue();

                            double nPrice = price.getDoubleValue();

                            double nQty = PosUtils.doubleValInternal(nextDetails.getText());

                            double nPickupQty = pickupQty == null ? 0 : pickupQty.getDoubleValue();

                            double nNet = nPrice * nQty;
                            double nTaxPer = taxper.getDoubleValue();
                            double nOrigPrice = origPrice == null ? 0 : origPrice.getDoubleValue();
                            String sMkdMsg = "";
                            boolean bPrintOrigPrice = false;

                            if (mkdMsgIdx != null && !(nPrice >= nOrigPrice))
                            {
                                try (SqlQuery sql = new SqlQuery(
                                    conn,
                                    "SELECT MSG, ORIG_FLAG FROM "
                                        + "POS_MKDMSG WHERE MKDIDX = "
                                        + mkdMsgIdx.getLongValue()))
                                {
                                    if (sql.next())
                                    {
                                        sMkdMsg = Gen.NVLString(sql.getString(1), "");
                                        bPrintOrigPrice = sql.getBoolean(2);
                                    }
                                }
                            }

                            String sAltStyleCode = "";
                            // descrip1 holds the alternative style code
                            if (descrip1 != null)
                            {
                                sAltStyleCode = descrip1.getValue();
                            }

                            Detail cDetail = new Detail();
                            cDetail.vNotes = nextDetails.getChildren("note");
                            cDetail.nSkuIdx = PosUtils.longVal(sSkuIdx);
                            cDetail.nPrice = nPrice;
                            cDetail.nSohQty = sohQty != null ? sohQty.getDoubleValue() : 0;
                            cDetail.nQty = nQty;
                            cDetail.nPickupQty = nPickupQty;
                            cDetail.nNet = nNet;
                            cDetail.nTaxPer = nTaxPer;
                            cDetail.sAltStyleCode = sAltStyleCode;
                            cDetail.nOrigPrice = nOrigPrice;
                            cDetail.bPrintOrigPrice = bPrintOrigPrice;
                            cDetail.giftProduct = nextDetails.getAttribute("gift_idx") != null
                                && nextDetails.getAttribute("gift_idx").getValue().length() > 0;
                            cDetail.sMkdMsg = sMkdMsg;
                            if (sCustomisation != null)
                            {
                                cDetail.sCustomisation = sCustomisation.getValue();
                            }

                            try (SqlQuery sql = new SqlQuery(
                                conn, "SELECT S.STYLECODE, S.NAME, "
                                    + "C.CLRNAME, K.SIZEVAL FROM STYLE "
                                    + "S, CLR C, SKU K WHERE "
                                    + "K.CLRIDX = C.CLRIDX AND "
                                    + "C.STYLEIDX = S.STYLEIDX AND "
                                    + "K.SKUIDX = " + PosUtils.longVal(sSkuIdx)))
                            {
                                if (sql.next())
                                {
                                    cDetail.sStyleCode = Gen.NVLString(sql.getString(1), "");
                                    cDetail.sStyleName = Gen.NVLString(sql.getString(2), "");
                                    cDetail.sStyleName = cDetail.sStyleName
                                        .substring(0, getMaxProdDescLen(cDetail.sStyleName));
                                    cDetail.sClrName = Gen.NVLString(sql.getString(3), "");
                                    cDetail.sSizeVal = Gen.NVLString(sql.getString(4), "");
                                }
                            }

                            int nSkuExists = vSkuIdxs.indexOf(sSkuIdx);

                            if (nSkuExists < 0)
                            {
                                vSkuIdxs.addElement(sSkuIdx);
                            }

                            cTrans.vDetails.addElement(cDetail);

                            nStyleCount++;
                        }
                    }

                }
                catch (Exception ex)
                {
                    PosUtils.logError(ex);
                }
            }

            // CURRENT SALE
            try
            {

                Trans cTrans = new Trans();

                try (SqlQuery sq = new SqlQuery(
                    conn, "SELECT DOCKET_NUMBER, TRAND, TR_TYPE FROM RET_TRANH WHERE VHIDX = " + nTransIdx))
                {

                    if (sq.next())
                    {
                        cTrans.nVhidx = nTransIdx;
                        cTrans.dateFormatter.setTimestamp(sq.getTimestamp(2));
                        cTrans.nTrType = sq.getLong(3);
                        cTrans.sDocketNumber = sq.getString(1);

                        vVhIdxs.addElement(String.valueOf(nTransIdx));

                        vTransactions.addElement(cTrans);
                    }
                }

                int nStyleCount = 0;

                try (SqlQuery sq = new SqlQuery(
                    conn, "SELECT D.QTY, D.NET, D.TAXPER, S.STYLECODE, "
                        + "S.NAME, C.CLRNAME, K.SIZEVAL, D.PRICE, "
                        + "D.RET_REASIDX, D.DESCRIP1, D.LINE_TYPE, "
                        + "D.DISCOUNT_REASIDX, D.DISCOUNT_PER, "
                        + "K.SKUIDX, D.LINE_CODE, D.VSHIDX, D.ORIG_PRICE, "
                        + "M.MSG, M.ORIG_FLAG, D.TAKEN, D.PROMOIDX, D.GIFT_IDX FROM RET_TRAND D LEFT JOIN SKU K ON D.SKUIDX = K.SKUIDX LEFT JOIN CLR C ON K.CLRIDX = C.CLRIDX LEFT JOIN STYLE S ON C.STYLEIDX = S.STYLEIDX LEFT JOIN POS_MKDMSG M ON D.POS_MKDMSGIDX = M.MKDIDX WHERE D.\"ACTIVE\" = 1 AND D.LINE_TYPE IN(0,2,6,7) "
                        + "AND D.VHIDX = " + nTransIdx + " ORDER BY D.SEQUENCE_NUMBER "))
                {

                    while (sq.next())
                    {
                        int nLineType = sq.getInt(11);

                        if (nLineType == 6 || nLineType == 7)
                        {
                            // discount lines belong to the preceding item line
                            Disc cDiscount = new Disc();

                            Detail cDetail = cTrans.vDetails.elementAt(nStyleCount - 1);

                            cDiscount.nDiscPerc = sq.getDouble(13);
                            cDiscount.nDiscReasIdx = sq.getLong(12);
                            cDiscount.nPromoIdx = sq.getLong(21);

                            cDiscount.sDiscReason = cDiscount.nPromoIdx != 0
                                && (cDiscount.nDiscReasIdx == 720 || cDiscount.nDiscReasIdx == 849)
                                    ? PromotionUtils.getPromoName(cDiscount.nPromoIdx, conn)
                                    : Gen.getRefName(cDiscount.nDiscReasIdx, conn);
                            cDiscount.sDiscName = sq.getString(10);
                            cDiscount.nDiscAmt = sq.getDouble(2);

                            cDetail.vDiscounts.addElement(cDiscount);

                            if (nLineType == 7)
                            {
                                cDiscount.bLoyalty = true;
                                // Reason 786 takes its name from descrip1
                                if (cDiscount.nDiscReasIdx == 786 && !sq.getString(10).isEmpty())
                                {
                                    cDiscount.sDiscName = sq.getString(10).substring(0,
                                        Math.min(29, sq.getString(10).length()));
                                }
                                else
                                {
                                    cDiscount.sDiscName = StoreParams.res.getString("Loyalty");
                                }
                            }

                        }
                        else
                        {
                            Detail cDetail = new Detail();
                            cDetail.vNotes = Note.getNotes(sq.getLong(16), "RET_TRAND", conn);
                            cDetail.nSkuIdx = sq.getLong(14);
                            cDetail.nPrice = sq.getDouble(8);
                            cDetail.nQty = sq.getDouble(1);
                            cDetail.nPickupQty = sq.getDouble(20);
                            cDetail.nNet = sq.getDouble(2);
                            cDetail.nTaxPer = sq.getDouble(3);
                            cDetail.nOrigPrice = sq.getDouble(17);
                            cDetail.sMkdMsg = Gen.NVLString(sq.getString(18), "");
                            cDetail.bPrintOrigPrice = sq.getBoolean(19);
                            cDetail.giftProduct = sq.getLong("GIFT_IDX") > 0;

                            if (cDetail.nPrice >= cDetail.nOrigPrice)
                            {
                                cDetail.bPrintOrigPrice = false;
                            }

                            cDetail.sStyleCode = Gen.NVLString(sq.getString(4), "");
                            cDetail.sStyleName = Gen.NVLString(sq.getString(5), "");
                            cDetail.sStyleName = cDetail.sStyleName.substring(0,
                                getMaxProdDescLen(cDetail.sStyleName));
                            cDetail.sClrName = Gen.NVLString(sq.getString(6), "");
                            cDetail.sSizeVal = Gen.NVLString(sq.getString(7), "");
                            // descrip1 holds the alternative style code
                            cDetail.sAltStyleCode = Gen.NVLString(sq.getString(10), "");

                            int nSkuExists = vSkuIdxs.indexOf(String.valueOf(cDetail.nSkuIdx));

                            if (nSkuExists < 0)
                            {
                                vSkuIdxs.addElement(String.valueOf(cDetail.nSkuIdx));
                            }

                            cTrans.vDetails.addElement(cDetail);

                            nStyleCount++;
                        }
                    }
                }

                try (SqlQuery sq = new SqlQuery(
                    conn,
                    "SELECT  P.PAYMENT_AMOUNT, COALESCE(P.EFTPOS_CARDTYPE || ' ' || P.EFTPOS_ACTYPE, COALESCE(PT.ALT_CODE, R.NAME)), R.RCIDX, "
                        + "P.PAYMENT_NUMBER, P.EFTPOS_STAN, T.BLOBTEXT FROM RET_TRANP P LEFT JOIN EFT_TRANDETS E ON E.VSHIDX = P.VSHIDX LEFT JOIN BLOBTEXT T ON T.BLOBIDX = E.DOCKET_BLOBIDX, REFCODE R LEFT OUTER JOIN RET_PAY_TYPES PT ON R.RCIDX = PT.RCIDX "
                        + "WHERE P.\"ACTIVE\" = 1 AND P.PAYMENT_TYPEIDX = "
                        + "R.RCIDX AND R.RCIDX NOT IN (456,457,642,643, 716) AND P.VHIDX = " + nTransIdx
                        + " ORDER BY P.SEQUENCE_NUMBER "))
                {
                    while (sq.next())
                    {
                        RcptTen cTender = new RcptTen();
                        cTender.nPayType = sq.getLong(3);
                        cTender.sPayTypeName = Gen.NVLString(sq.getString(2), "");
                        cTender.nPayAmt = sq.getDouble(1);
                        cTender.sPayNumber = sq.getString(4);
                        cTender.sStan = sq.getString(5);

                        cTrans.vTenders.addElement(cTender);

                        // Save eftpos details for eftpos payments
                        if (sq.getString(6) != null)
                        {
                            eftDets += sq.getString(6);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                PosUtils.logError(ex);
            }
        }

        for (Trans t : vTransactions)
        {
            for (Detail d : t.vDetails)
            {
                d.fixValues();
            }
        }

        try
        {
            // initialising.
            String sTranDate = null;
            String sSalesRep = null;

            try (SqlQuery sq = new SqlQuery(conn, "SELECT H.TRAND, COALESCE(P.FIRSTNAME, '') " + "FROM RET_TRANH H "
                + "LEFT JOIN PERSON P ON " + servedByJoin + " = P.PERIDX " + "WHERE H.\"ACTIVE\" = 1 "
                + "AND H.VHIDX = " + nTransIdx))
            {

                if (sq.next())
                {
                    try
                    {
                        dateFormatter.setFormat(3, 3, 2);
                        dateFormatter.setTimestamp(sq.getTimestamp(1));
                        sTranDate = dateFormatter.toString();
                    }
                    catch (Exception ex)
                    {
                        sTranDate = "";
                    }
                    sSalesRep = sq.getString(2);

                    hmReceipt.PrintString("\u001b\u0005");

                    hmReceipt.PrintString("\u001b\u0001");

                    hmReceipt.PrintString(
                        hmReceipt.FormatDetailHdr(
                            StoreParams.res.getString("Docket_No_"), StoreParams.res.getString("Served_By"),
                            sTillNumText, StoreParams.res.getString("Date_Time"))
                            + "\n");

                    hmReceipt.PrintString(hmReceipt.FormatDetailHdr(sDocNum, sSalesRep, sTillNum, sTranDate) + "\n");
                }
            }

            hmReceipt.PrintString(
                "________________________________________________________\n",
                PrintReceipt.DocketFormat.LONG_ONLY);

            hmReceipt.PrintString("\u001b\u0001");
            // Without order details only the heading of the customer details is printed
            if (elt == null)
            {
                hmReceipt.PrintString("\u001b\u0007");
                hmReceipt.PrintString(StoreParams.res.getString("Customer_Details_") + "\n");

                hmReceipt.PrintString("\u001b\u0005");
            }
            else
            {
                // customer details

                // 'elt' either is the person itself or holds the person as a
                // child, in which case the vhidx attribute names the sub
                // transaction used for the loyalty cards.
                Element person = elt.getName().equals("person") ? elt : elt.getChild("person");

                long vhidx = elt.getName().equals("person") ? nTransIdx : elt.getAttribute("vhidx").getLongValue();

                // fromtransin = 1 uses the current sale instead
                if (elt.getAttribute("fromtransin") != null && elt.getAttribute("fromtransin").getValue().equals("1"))
                    vhidx = nTransIdx;

                printCustDets(hmReceipt, person, false, getLoyaltyCards(vhidx, person), !bCustCopy || printCustAddr);
            }

            hmReceipt.PrintString(
                "________________________________________________________\n",
                PrintReceipt.DocketFormat.LONG_ONLY);

            // Retrieving delivery address.
            printDeliveryAddress(hmReceipt, nTransIdx);

            // titles for the products.
            hmReceipt.PrintString("\u001b\u0007");
            hmReceipt.PrintString(StoreParams.res.getString("Product_Description_n") + "\n");

            hmReceipt.PrintString("\u001b\u0005");

            // initialising the discount percentage.
            String sDiscPer = null;
            // length of the discount name prefix.
            int nStrLen = 0;

            double nTotalUnits = 0;
            double nTotalReturns = 0;
            double nTotalNet = 0, nTotalTax = 0, nTotalDiscount = 0;

            boolean bOrderHasQtys = false;

            // Print the products details.
            for (int nMainCnt = 0; nMainCnt < vSkuIdxs.size(); nMainCnt++)
            {
                Detail cFinalDetail = new Detail();

                double nDiscNet = 0;

                for (int nTransCnt = 0; nTransCnt < vTransactions.size(); nTransCnt++)
                {
                    Trans cTrans = vTransactions.elementAt(nTransCnt);

                    for (int nDetsCnt = 0; nDetsCnt < cTrans.vDetails.size(); nDetsCnt++)
                    {
                        Detail cDetail = cTrans.vDetails.elementAt(nDetsCnt);

                        if (cDetail.nSkuIdx == PosUtils.longVal(vSkuIdxs.elementAt(nMainCnt)))
                        {
                            cFinalDetail.nSkuIdx = cDetail.nSkuIdx;
                            cFinalDetail.nPrice = cDetail.nPrice;
                            cFinalDetail.nQty += cDetail.nQty;
                            cFinalDetail.nPickupQty += cDetail.nPickupQty;
                            cFinalDetail.nNet += cDetail.nNet;
                            cFinalDetail.nTaxPer = cDetail.nTaxPer;
                            cFinalDetail.sStyleCode = cDetail.sStyleCode;
                            cFinalDetail.sStyleName = cDetail.sStyleName;
                            cFinalDetail.sClrName = cDetail.sClrName;
                            cFinalDetail.sSizeVal = cDetail.sSizeVal;
                            cFinalDetail.sAltStyleCode = cDetail.sAltStyleCode;
                            cFinalDetail.vNotes = cDetail.vNotes;
                            cFinalDetail.nOrigPrice = cDetail.nOrigPrice;
                            cFinalDetail.sMkdMsg = cDetail.sMkdMsg;
                            cFinalDetail.bPrintOrigPrice = cDetail.bPrintOrigPrice;
                            cFinalDetail.giftProduct = cFinalDetail.giftProduct || cDetail.giftProduct;

                            // Formatting the original price.
                            cFinalDetail.fixValues();

                            if (cFinalDetail.bPrintOrigPrice == false)
                            {
                                cFinalDetail.sOrigPrice = "";
                                cFinalDetail.sMkdMsg = "";
                            }
                            else
                            {
                                cFinalDetail.sOrigPrice = dfDet.format(cFinalDetail.nOrigPrice);
                                // Pick up the original price text and
                                // insert the original price into it.
                                {
                                    Object[] objs = { cFinalDetail.sOrigPrice };
                                    cFinalDetail.sOrigPrice =
                                        java.text.MessageFormat.format(StoreParams.res.getString("orig_price_text"),
                                            objs);
                                }
                            }

                            if (!cFinalDetail.giftProduct)
                            {
                                // ADDING THE DISCOUNT AMOUNT
                                double initialDisc = 0;
                                for (int nDiscCnt = 0; nDiscCnt < cDetail.vDiscounts.size(); nDiscCnt++)
                                {
                                    Disc cDiscount = cDetail.vDiscounts.elementAt(nDiscCnt);

                                    if (cDiscount.nDiscAmt == 0.0)
                                    {
                                        if (cDiscount.bLoyalty)
                                        {
                                            nDiscNet += Gen.RoundNumber(
                                                cDiscount.nDiscPerc * ((cDetail.nNet + initialDisc)) / 100 * -1.0, nPrec);
                                        }
                                        else
                                        {
                                            nDiscNet += Gen.RoundNumber(cDiscount.nDiscPerc * cDetail.nNet / 100 * -1.0,
                                                nPrec);
                                        }

                                        // a first non-loyalty discount reduces the base of loyalty discounts
                                        if (nDiscCnt == 0 && !cDiscount.bLoyalty)
                                        {
                                            initialDisc = nDiscNet;
                                        }
                                    }
                                    else
                                    {
                                        nDiscNet += cDiscount.nDiscAmt;
                                    }
                                }
                            }
                        }
                        if (String.valueOf(cDetail.nSkuIdx).equals(VoucherUtils.getCreditNoteGiftVoucherSKU()))
                        {
                            bSaleHasCredNoteGiftVouch = true;
                        }
                    }
                }

                nTotalDiscount += nDiscNet;

                nTotalNet = nTotalNet + cFinalDetail.nNet + nDiscNet;

                // Positive quantities other than the fee skus count as units.
                if ((cFinalDetail.nQty > 0 && (cFinalDetail.nSkuIdx != nCancSku)
                    && (cFinalDetail.nSkuIdx != nAdminSku)))
                {
                    nTotalUnits += cFinalDetail.nQty;
                }
                else
                {
                    nTotalReturns += cFinalDetail.nQty;
                }

                // Tax is the tax inclusive amount less the amount excluding tax.
                nTotalTax = nTotalTax + (cFinalDetail.nNet - cFinalDetail.nNet / (1 + cFinalDetail.nTaxPer / 100))
                    + (nDiscNet - nDiscNet / (1 + cFinalDetail.nTaxPer / 100));

                if (Gen.RoundNumber(cFinalDetail.nQty, nPrec) != 0.0)
                {
                    bOrderHasQtys = true;

                    if (cFinalDetail.nTaxPer != 0)
                    {
                        // Add asterisk to taxable item descriptions
                        cFinalDetail.sStyleName = "* " + cFinalDetail.sStyleName;
                        if (!Gen.NVLString(cFinalDetail.sAltStyleCode, "").equals(""))
                            cFinalDetail.sAltStyleCode = "* " + cFinalDetail.sAltStyleCode;
                    }
                    else
                    {
                        // Add spaces to tax exempt items to space out the
                        // details.
                        cFinalDetail.sStyleName = "  " + cFinalDetail.sStyleName;
                        if (!Gen.NVLString(cFinalDetail.sAltStyleCode, "").equals(""))
                            cFinalDetail.sAltStyleCode = "  " + cFinalDetail.sAltStyleCode;
                    }

                    if (Gen.NVLString(cFinalDetail.sAltStyleCode, "").equals(""))
                    {
                        hmReceipt.PrintString(hmReceipt.FormatLeft(cFinalDetail.sStyleName
                            + (cFinalDetail.sClrName.length() > 0 ? " " + cFinalDetail.sClrName : "")
                            + (cFinalDetail.sSizeVal.length() > 0 ? " " + cFinalDetail.sSizeVal : ""),
                            56) + "\n");
                    }
                    else
                    {
                        hmReceipt.PrintString(hmReceipt.FormatLeft(cFinalDetail.sAltStyleCode, 56)
                            + "\n");
                    }

                    // The fee skus show the style code only
                    String price;

                    // Print the style details.
                    if ((nTrType == Gen.DocketType.LAYBY || nTrType == Gen.DocketType.SPECIAL_ORDER)
                        && (cFinalDetail.nSkuIdx == nCancSku || cFinalDetail.nSkuIdx == nAdminSku))
                    {
                        hmReceipt.PrintString(hmReceipt.FormatLeft("  " + cFinalDetail.sStyleCode, 40));
                    }
                    else
                    {
                        price = cFinalDetail.giftProduct ? "" : " " + dfDet.format(cFinalDetail.nPrice);
                        hmReceipt.PrintString(hmReceipt.FormatLeft("  " + cFinalDetail.sStyleCode
                            + price + " x " + dfQty.format(Gen.RoundNumber(cFinalDetail.nQty, nPrec))
                            + StoreParams.res.getString("units"), 40));
                    }

                    // Hide amount in case of free gift product.
                    String net = cFinalDetail.giftProduct ? SP.getRS("GIFT") : dfDet.format(cFinalDetail.nNet);
                    hmReceipt.PrintString(hmReceipt.FormatRight(net, 16) + "\n");

                    if (cFinalDetail.sMkdMsg.length() > 0)
                    {
                        hmReceipt.PrintString("  " + cFinalDetail.sMkdMsg + "\n");
                    }

                    if (cFinalDetail.bPrintOrigPrice)
                    {
                        hmReceipt.PrintString("  " + cFinalDetail.sOrigPrice + "\n");
                    }

                    // Printing the discount details.
                    if (Gen.RoundNumber(nDiscNet, nPrec) != 0.0)
                    {
                        hmReceipt.PrintString(hmReceipt.FormatLeft(StoreParams.res.getString("Discount"), 40));
                        hmReceipt.PrintString(hmReceipt.FormatRight(dfDet.format(nDiscNet), 16) + "\n");
                    }

                    // Print note without any title
                    printNotes(hmReceipt, cFinalDetail.vNotes, false);
                }
            }

            if (bPrintTotUnits)
            {
                hmReceipt.PrintString("\u001b\u0007");

                hmReceipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

                if (nTotalUnits > 0)
                {
                    Object[] objs = { dfQty.format(nTotalUnits) };
                    hmReceipt.PrintString(
                        hmReceipt.FormatLeft(
                            "  "
                                + java.text.MessageFormat.format(StoreParams.res.getString("total_units"), objs),
                            40)
                            + "\n");
                }

                if (nTotalReturns < 0)
                {
                    Object[] objs = { dfQty.format(nTotalReturns * -1) };
                    hmReceipt.PrintString(
                        hmReceipt.FormatLeft(
                            "  "
                                + java.text.MessageFormat.format(StoreParams.res.getString("total_returns"),
                                    objs),
                            40)
                            + "\n");
                }

                hmReceipt.PrintString("\u001b\u0005");
            }

            boolean bPrintSignature = false;

            int nLeftLength, nRightLength;

            if (bOrderHasQtys == false)
            {
                Object[] objs = { "\n" };

                if (nTrType == Gen.DocketType.LAYBY)
                {
                    hmReceipt.PrintString(
                        java.text.MessageFormat.format(StoreParams.res.getString("Lay_by_Cancelled_n"), objs));
                }
                else if (nTrType == Gen.DocketType.SPECIAL_ORDER)
                {
                    hmReceipt.PrintString(
                        java.text.MessageFormat.format(StoreParams.res.getString("SpecialOrder_Cancelled_n"),
                            objs));
                }
                else if (nTrType == Gen.DocketType.CUST_ORDER)
                {
                    hmReceipt.PrintString(
                        java.text.MessageFormat.format(StoreParams.res.getString("CustomerOrder_Cancelled_n"),
                            objs));
                }
            }
            else
            {
                hmReceipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

                if (bLargeFontForTotals)
                {
                    hmReceipt.PrintString("\u001b\u0006");
                    nLeftLength = 30;
                    nRightLength = 12;
                }
                else
                {
                    hmReceipt.PrintString("\u001b\u0007");
                    nLeftLength = 40;
                    nRightLength = 16;
                }

                hmReceipt.PrintString(hmReceipt.FormatRight(StoreParams.res.getString("Total_Inc_Tax"), nLeftLength));
                hmReceipt.PrintString(hmReceipt.FormatRight(dfTot.format(nTotalNet), nRightLength));

                hmReceipt.PrintString("\u001b\u0005");

                nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);

                if (nTotalTax != 0.0)
                {
                    hmReceipt.PrintString(hmReceipt.FormatRight(StoreParams.res.getString("Tax"), 40));
                    hmReceipt.PrintString(hmReceipt.FormatRight(dfTot.format(nTotalTax), 16));
                }

                nTotalDiscount = Gen.RoundNumber(nTotalDiscount + nRewardsRedemptionValue, nPrec);

                if (nTotalDiscount != 0.0)
                {
                    hmReceipt.PrintString(hmReceipt.FormatRight(StoreParams.res.getString("Total_Discount"), 40));
                    hmReceipt.PrintString(hmReceipt.FormatRight(dfTot.format(nTotalDiscount), 16));
                }

                nRewardsRedemptionValue = Gen.RoundNumber(nRewardsRedemptionValue * -1, nPrec);

                if (nRewardsRedemptionValue != 0.0)
                {
                    hmReceipt.PrintString(hmReceipt.FormatRight(StoreParams.res.getString("Rewards_Redeemed"), 40));
                    hmReceipt.PrintString(hmReceipt.FormatRight(dfTot.format(nRewardsRedemptionValue), 16));
                }
            }

            hmReceipt.PrintString(
                "________________________________________________________\n",
                PrintReceipt.DocketFormat.LONG_ONLY);

            hmReceipt.Feed(1, PrintReceipt.DocketFormat.SHORT_ONLY);
            hmReceipt.PrintString("\u001b\u0007");
            hmReceipt.PrintString(
                hmReceipt.FormatLeft(
                    StoreParams.res.getString("Transaction_History_Details_"),
                    56)
                    + "\n");

            hmReceipt.PrintString("\u001b\u0005");

            double nTotPaid = 0;
            double nTotDue = 0;
            String sPickUpTitle = "", sOrderTitle = "";

            if (nTrType == Gen.DocketType.CUST_ORDER)
            {
                sPickUpTitle = StoreParams.res.getString("PickUp") + " ";
                sOrderTitle = StoreParams.res.getString("Order") + " ";
            }

            for (int nTrCnt = 0; nTrCnt < vTransactions.size(); nTrCnt++)
            {
                Trans cTrans = vTransactions.elementAt(nTrCnt);

                hmReceipt.PrintString(hmReceipt.FormatLeft(
                    cTrans.dateFormatter.toString() + " Transaction " + (nTrCnt + 1), 56) + "\n");

                for (int nSkuCnt = 0; nSkuCnt < cTrans.vDetails.size(); nSkuCnt++)
                {
                    Detail cDetail = cTrans.vDetails.elementAt(nSkuCnt);

                    if (Gen.RoundNumber(cDetail.nQty, nPrec) != 0.0)
                    {
                        // Print the style details.
                        // The fee skus of laybys and special orders show the
                        // style code only
                        if ((nTrType == Gen.DocketType.LAYBY || nTrType == Gen.DocketType.SPECIAL_ORDER)
                            && (cDetail.nSkuIdx == nCancSku || cDetail.nSkuIdx == nAdminSku))
                        {
                            hmReceipt.PrintString(hmReceipt.FormatLeft("    " + cDetail.sStyleCode, 36));
                        }
                        else
                        {
                            hmReceipt.PrintString(hmReceipt.FormatLeft(
                                ("    " + sOrderTitle + cDetail.sStyleCode
                                    + (cDetail.sClrName.length() > 0 ? " " + cDetail.sClrName : "")
                                    + (cDetail.sSizeVal.length() > 0 ? " " + cDetail.sSizeVal : "")
                                    + " x "
                                    + dfQty.format(Gen.RoundNumber(cDetail.nQty, nPrec))),
                                36));
                        }

                        // Hide amount in case of free gift product.
                        String net = cDetail.giftProduct ? SP.getRS("GIFT") : dfDet.format(cDetail.nNet);
                        hmReceipt.PrintString(hmReceipt.FormatRight(net, 16) + "\n");

                        nTotDue += cDetail.nNet;
                    }

                    // If the pickup qty is not zero, print the pickup details
                    if (nTrType == Gen.DocketType.CUST_ORDER && Gen.RoundNumber(cDetail.nPickupQty, nPrec) != 0.0)
                    {
                        // Print the style details.
                        hmReceipt.PrintString(
                            hmReceipt.FormatLeft(
                                ("    " + sPickUpTitle + cDetail.sStyleCode
                                    + (cDetail.sClrName.length() > 0 ? " " + cDetail.sClrName : "")
                                    + (cDetail.sSizeVal.length() > 0 ? " " + cDetail.sSizeVal : "")
                                    + " x "
                                    + dfQty.format(Gen.RoundNumber(cDetail.nPickupQty, nPrec))),
                                36));

                        hmReceipt.Feed(1);
                    }

                    // Print the product's discounts.
                    // ADDING THE DISCOUNT AMOUNT
                    double initialDisc = 0;

                    for (int nDiscCnt = 0; nDiscCnt < cDetail.vDiscounts.size(); nDiscCnt++)
                    {
                        Disc cDiscount = cDetail.vDiscounts.elementAt(nDiscCnt);

                        double nDiscNet = cDiscount.nDiscAmt;

                        if (nDiscNet == 0.0)
                        {
                            if (cDiscount.bLoyalty)
                            {
                                nDiscNet = Gen.RoundNumber(
                                    cDiscount.nDiscPerc * (cDetail.nNet + initialDisc) / 100 * -1.0, nPrec);
                            }
                            else
                            {
                                nDiscNet = Gen.RoundNumber(cDiscount.nDiscPerc * cDetail.nNet / 100 * -1.0, nPrec);
                            }

                            if (nDiscCnt == 0)
                            {
                                if (!cDiscount.bLoyalty)
                                {
                                    initialDisc = nDiscNet;
                                }
                            }
                        }

                        nTotDue += nDiscNet;

                        if (bPrintDiscountPercent && Gen.RoundNumber(cDiscount.nDiscPerc, 2) != 0.0)
                        {
                            sDiscPer = " " + dfQty.format(Gen.RoundNumber(cDiscount.nDiscPerc, 2)) + "%";
                        }
                        else
                        {
                            sDiscPer = "";
                        }

                        // Length of the discount name with the 4 leading
                        // spaces and the following ': '.
                        nStrLen = (cDiscount.sDiscName.length() + 4) + 2;

                        hmReceipt.PrintString("\u001b\u0007" + "    " + cDiscount.sDiscName + ": "
                            + "\u001b\u0005"
                            + hmReceipt.FormatLeft(cDiscount.sDiscReason,
                                Math.max(35 - nStrLen, 0))
                            + hmReceipt.FormatLeft(sDiscPer, 7));

                        hmReceipt.PrintString(hmReceipt.FormatRight(dfDet.format(nDiscNet), 10) + "\n");
                    }

                    printNotes(hmReceipt, cDetail.vNotes, false, "  ");
                }

                // Account payments are printed first, in double height.
                boolean bfoundAccPayment = false;

                for (int nPayCnt = 0; nPayCnt < cTrans.vTenders.size(); nPayCnt++)
                {
                    RcptTen cTender = cTrans.vTenders.elementAt(nPayCnt);

                    if (cTender.nPayType == 647)
                    {
                        if (!bfoundAccPayment)
                        {
                            hmReceipt.PrintString("\u001b\u0007");
                            bfoundAccPayment = true;
                            bPrintSignature = true;
                        }

                        hmReceipt.PrintString(hmReceipt.FormatLeft("    " + cTender.sPayTypeName, 36));
                        hmReceipt.PrintString(hmReceipt.FormatRight(dfDet.format(cTender.nPayAmt * -1.0),
                            16) + "\n");

                        nTotPaid += cTender.nPayAmt;
                    }
                }

                hmReceipt.PrintString("\u001b\u0005");

                // Print the payments.
                String sRemainingValue = "";
                String sVoucherName = "";

                for (RcptTen cTen : cTrans.vTenders)
                {
                    PayType payType = PayTypes.getPayType(cTen.nPayType);

                    // These payment types are not printed on the
                    // transaction history; 647 was printed above.
                    if (cTen.nPayType != 456 &&
                        cTen.nPayType != 457 &&
                        cTen.nPayType != 642 &&
                        cTen.nPayType != 643 &&
                        cTen.nPayType != 647 &&
                        cTen.nPayType != 716)
                    {

                        String sPayTypeName = cTen.sPayTypeName;
                        double nPayAmt = cTen.nPayAmt;
                        String sStan = cTen.sStan;
                        if (payType.isAccount)
                        {
                            bPrintSignature = true;
                        }

                        // label negative payments as change
                        if (cTen.nPayType != 518 &&
                            !payType.isCreditNote && nPayAmt < 0)
                        {
                            sPayTypeName = StoreParams.res.getString("Change_") + sPayTypeName + ")";
                        }
                        else if (cTen.nPayType != 518 &&
                            nPayAmt > 0)
                        {
                            if (cTen.nPayType == 795)
                            {
                                sPayTypeName = (sStan != null && !sStan.equals(""))
                                    ? StoreParams.res.getString("Deposit_") + " " + sPayTypeName + " "
                                        + StoreParams.res.getString("zippay_ref_receipt") + ": "
                                        + sStan
                                    : StoreParams.res.getString("Deposit_") + " " + sPayTypeName;
                            }
                            else if (cTen.nPayType == 850)
                            {
                                sPayTypeName = (sStan != null && !sStan.equals(""))
                                    ? StoreParams.res.getString("Deposit_") + " " + sPayTypeName + " "
                                        + StoreParams.res.getString("openpay_ref_receipt") + ": "
                                        + sStan
                                    : StoreParams.res.getString("Deposit_") + " " + sPayTypeName;
                            }
                            else
                            {
                                sPayTypeName = StoreParams.res.getString("Deposit_") + " " + sPayTypeName;
                            }
                        }

                        // Only append a num to a CN if a num is entered
                        if (payType.isCreditNote)
                        {
                            if (!Gen.NVLString(cTen.sPayNumber, "").equals(""))
                            {
                                sPayTypeName += ": " + cTen.sPayNumber;
                            }

                            // nPayAmt is +ve for deposits and -ve for change.
                            if (nPayAmt < 0 && cTrans.nVhidx == nTransIdx)
                            {
                                bSaleHasACreditNote = true;
                            }
                        }
                        sRemainingValue = "";

                        // Only append a num to a Voucher if a num is entered
                        if (PayTypes.getPayType(cTen.nPayType).isVoucher
                            && !Gen.NVLString(cTen.sPayNumber, "").equals(""))
                        {
                            VoucherLoadAdapter voucherAdapter = new VoucherLoadAdapter();

                            voucherAdapter.processNumber(cTen.sPayNumber);

                            if (voucherAdapter.getVoucher() != null)
                            {
                                sVoucherName = StoreParams.res.getString("Deposit_")
                                    + " " + voucherAdapter.getVoucher().getVoucherType().getName();

                                if (sVoucherName.length() > 20)
                                {
                                    sVoucherName = sVoucherName.substring(0, 20);
                                }

                                sPayTypeName = sVoucherName + ": " + voucherAdapter.getVoucher().getDisplayNumber();

                                if (voucherAdapter.getVoucher().getVoucherType()
                                    .getBalanceRules() == VoucherType.BalanceRules.RETAIN_VALUE)
                                {
                                    Object[] objs = { dfDet
                                        .format(voucherAdapter.getVoucher().getAvailableAmount()) };
                                    sRemainingValue = java.text.MessageFormat.format(
                                        StoreParams.res.getString("remaining_voucher_amount"), objs);
                                }
                            }
                            else
                            {
                                sPayTypeName += ": " + cTen.sPayNumber;
                            }
                        }

                        // a non-zero amount of payment type 518 is shown negated
                        double nDisplayPayAmt = nPayAmt;

                        if (cTen.nPayType == 518)
                        {
                            nDisplayPayAmt = Gen.RoundNumber(nDisplayPayAmt, nPrec);
                            if (nDisplayPayAmt != 0)
                                nDisplayPayAmt *= -1;
                        }

                        nTotPaid += nPayAmt;

                        hmReceipt.PrintString(hmReceipt.FormatLeft("    " + sPayTypeName, 36));
                        hmReceipt.PrintString(
                            hmReceipt.FormatRight(dfDet.format(nDisplayPayAmt), 16)
                                + "\n");

                        if (!sRemainingValue.equals(""))
                        {
                            hmReceipt.PrintString(hmReceipt.FormatLeft("    " + sRemainingValue, 36) + "\n");
                        }

                    }
                }
            }

            hmReceipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

            // Print the totals.
            hmReceipt.PrintString(hmReceipt.FormatRight(StoreParams.res.getString("Total_Deposits_"), 40));
            hmReceipt.PrintString(
                hmReceipt.FormatRight(
                    dfTot.format(Gen.RoundNumber(nTotPaid, nPrec)),
                    16));

            String sBalanceOutstanding = dfTot.format(Gen.RoundNumber(nTotDue - nTotPaid, nPrec));

            hmReceipt.PrintString("\u001b\u0007");
            hmReceipt.PrintString(hmReceipt.FormatRight(StoreParams.res.getString("Balance_Outstanding_"), 40));
            hmReceipt
                .PrintString(hmReceipt.FormatRight(sBalanceOutstanding, 16) + "\n");

            hmReceipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

            // Print the next payment due date and time (if exists)
            if (nTrType == Gen.DocketType.LAYBY)
            {
                if (Gen.RoundNumber(nTotDue - nTotPaid, nPrec) != 0.0 && !sLayByNextPayDue.equals(""))
                {
                    hmReceipt.PrintString(
                        hmReceipt.FormatRight(
                            StoreParams.res.getString("Next_Payment_Due_"),
                            40));
                    hmReceipt
                        .PrintString(hmReceipt.FormatRight(sLayByNextPayDue, 16) + "\n");
                }
                // Due dates are only printed while a balance remains.
                if (Gen.RoundNumber(nTotDue - nTotPaid, nPrec) != 0.0 && !sLayByDue.equals(""))
                {
                    hmReceipt.PrintString(
                        hmReceipt.FormatRight(
                            StoreParams.res.getString("Final_Payment_Due_"),
                            40));
                    hmReceipt.PrintString(hmReceipt.FormatRight(sLayByDue, 16) + "\n");
                }
            }
            printEftDets(hmReceipt, eftDets);
            hmReceipt.PrintString("\u001b\u0005");
            hmReceipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

            if (bPrintSignature)
                printSignature(hmReceipt);
        }
        catch (Exception ex)
        {
            PosUtils.logError(ex);
        }
    }

}
