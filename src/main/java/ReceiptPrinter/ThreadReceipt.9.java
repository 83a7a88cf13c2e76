package ReceiptPrinter;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.MessageFormat;

import jpos.Note;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SqlQuery;
import jpos.StoreParams;
import org.jdom.Element;

public class ThreadReceipt extends Thread
{
    private long nTransIdx;             //ret_tranh vhidx
    private Connection conn;            //DB connection
    private String sDocNum;
    private String sTillNum;            //Till number
    private String sTillNumText;        //Till number heading text
    private String sStoreNum;
    private String servedByJoin = "H.TRANSSREPIDX";
    private DecimalFormat dfQty;            //Qty number format
    private DecimalFormat dfDet;            //Detail prices number format
    private DecimalFormat dfTot;            //Totals numbers format
    private int nPrec;                      //Price precision
    public boolean bLargeFontForTotals = false;  //Use large font for totals
    private boolean bPrintTotUnits = false; //Print total no of units on the receipt
    private boolean bUsingExtTax = StoreDetails.getString("ext_tax").equals("1");
    private boolean showTaxRate = !StoreDetails.getString("tax_lookup").equals("1");

    /*****************************************************************************************
     * Print a reservation.
     * @param receipt the printer to be used
     * @param person the customer to print, or null for none
     * @param custCopy true prints every line in full; false prints the reserved stock and
     *                 the goods in transit as separate sections
     */
    private void printReservationDetails(PrintReceipt receipt, Element person, boolean custCopy)
    {
        double nTaxPer = 0.0;           //Line tax rate
        boolean bPrintOrigPrice;        //Flag to print the orig price
        String sQty;                    //Line quantity
        String sPrice;                  //Line price
        String sOrigPrice;              //Line orig price
        String sCost;                   //Line cost
        String sStyleCode = null;          //Style code
        String sAltStyleCode = null;             //Line description
        String sStyleName;              //Style Name
        int nLineType = 0;                  //Line type
        double nAvailQty = 0.0;             //Quantity available
        PosDateFormatter dtFmt = new PosDateFormatter(null); //Date formatting object

        try
        {
            //Print the main details
            try(SqlQuery sql = new SqlQuery(conn, "SELECT" + " H.VHIDX, H.DOCKET_NUMBER, H.TRANSSREPIDX, H.TRAND, H.TRAND, " +
                    " COALESCE(P.FIRSTNAME, '')" +
                    ", H.TRANS_NUMBER, H.TR_TYPE, H.NOTES1 " +
                    " FROM RET_TRANH H " +
                    " LEFT JOIN PERSON P ON " + servedByJoin + " = P.PERIDX " +
                    " WHERE " + "H.\"ACTIVE\" = 1" +
                    " AND H.VHIDX = " + nTransIdx))
            {
                if (sql.next())
                {
                    String sSalesRep;


                    // Top of page
                    receipt.PrintString("\u001b\u0001");
                    receipt.PrintString("\u001b\u0007");

                    // Docket no in centre ====================
                    receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Reservation_No") + " R" +
                            sStoreNum + sql.getString(2), 56) + "\n");
                    receipt.PrintString("\u001b\u0005");

                    // Format date ====================
                    String sTranDate;
                    try
                    {
                        dtFmt.setFormat(3, 3, 2);
                        dtFmt.setTimestamp(sql.getTimestamp(4));
                        sTranDate=dtFmt.toString();
                    }
                    catch(Exception e2)
                    {
                        sTranDate="";
                    }

                    sSalesRep = sql.getString(6);

                    receipt.PrintString("\u001b\u0005");
                    // Headers/details ====================
                    receipt.PrintString("\u001b\u0001");
                    receipt.PrintString(receipt.FormatDetailHdr(StoreParams.res.getString("Docket_No_"),
                            StoreParams.res.getString("Served_By"),
                            sTillNumText,
                            StoreParams.res.getString("Date_Time")) + "\n");
                    receipt.PrintString(receipt.FormatDetailHdr(sDocNum,
                            sSalesRep,
                            sTillNum,
                            sTranDate) + "\n");

                    receipt.PrintString("________________________________________________________\n",PrintReceipt.DocketFormat.LONG_ONLY);

                    // customer
                    if(person != null){
                        //Print customer details
                        printCustDets(receipt, person, false, null, !custCopy);
                        receipt.PrintString("________________________________________________________\n",PrintReceipt.DocketFormat.LONG_ONLY);
                    }

                    // Print order details (notes) ====================
                    printNotes(receipt, Note.getNotes(sql.getLong(1), "RET_TRANH", conn), true);
                }
            }

            //Print the detail lines
            String qtyDesc = "COALESCE(D.QTY,0)";
            if(!custCopy)
            {
                // Only the available quantity here; the rest is printed as goods in transit
                qtyDesc = "COALESCE(D.QTY_AVAIL,0)";
            }
            double nTotalCost = 0.0;
            double nTotalTax = 0.0;
            double nTotalUnits = 0.0;
            double nStyleTotalTax = 0.0;
            try(SqlQuery sql = new SqlQuery(conn, "SELECT" + " D.QTY, D.NET, D.TAXPER, S.STYLECODE, S.NAME, " +
                    //Clr name, size val, line price
                    " C.CLRNAME, K.SIZEVAL, D.PRICE, " +
                    //Line gross, line return reason idx, 1st line desc
                    " D.GROSS, D.RET_REASIDX, D.DESCRIP1, D.LINE_TYPE, D.DISCOUNT_REASIDX, D.QTY_AVAIL, D.ORIG_PRICE, M.MSG, M.ORIG_FLAG, D.EXT_TAXRATE " +
                    " FROM RET_TRAND D " +
                    " LEFT JOIN SKU K ON D.SKUIDX = K.SKUIDX " +
                    " LEFT JOIN CLR C ON K.CLRIDX = C.CLRIDX " +
                    " LEFT JOIN STYLE S ON C.STYLEIDX = S.STYLEIDX " +
                    " LEFT JOIN POS_MKDMSG M ON D.POS_MKDMSGIDX = M.MKDIDX " +
                    " WHERE " + "D.\"ACTIVE\" = 1" +
                    " AND D.VHIDX = " + nTransIdx + " AND " + qtyDesc + ">0 ORDER BY D.SEQUENCE_NUMBER "))
            {
                while (sql.next())
                {
                    if (sql.getRow() == 1)
                    {
                        // Print the reserved stock heading
                        if(!custCopy)
                        {
                            receipt.PrintString("\u001b\u0007");
                            receipt.PrintString("\u001b\u0001");
                            receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Reserved_Stock"), 56));
                            receipt.PrintString("\u001b\u0005");
                        }
                        // Print column titles
                        receipt.PrintString("\u001b\u0007" +
                                StoreParams.res.getString("Product_Description_n") +
                                "\u001b\u0005" + "\n");
                    }

                    // Quantity/price/costs
                    double nQty = sql.getDouble(1);
                    nAvailQty = sql.getDouble(14);
                    //If this is a new line type
                    nLineType = sql.getInt(12);

                    if (nLineType == 0 || nLineType == 2) {
                        if (bUsingExtTax)
                        {
                            //If the style tax total is not zero
                            if (nStyleTotalTax != 0)
                            {
                                // Print the tax total (for the previous style)
                                nStyleTotalTax = Gen.RoundNumber(nStyleTotalTax, nPrec);
                                nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);
                                if(showTaxRate){
                                    receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("tax_at") + " " + dfQty.format(Gen.RoundNumber(nTaxPer, 4)) + "%", 40));
                                }else{
                                    receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("Tax"), 40));
                                }
                                receipt.PrintString(receipt.FormatRight(dfDet.format(nStyleTotalTax), 16) + "\n");
                                //Reset the tax counter
                                nStyleTotalTax = 0.0;
                            }
                        }

                        //Fetch the line's tax rate
                        if (bUsingExtTax)
                        {
                            //Retrieve it from ret_trand table
                            nTaxPer = sql.getDouble(18);
                        }
                        else
                        {
                            nTaxPer = sql.getDouble(3);
                        }
                    }


                    double nNet = sql.getDouble(2);
                    double nPrice = sql.getDouble(8);
                    double nOrigPrice = sql.getDouble(15);
                    String sMkdMsg = Gen.NVLString(sql.getString(16), "");
                    bPrintOrigPrice = sql.getBoolean(17);
                    if (nPrice >= nOrigPrice)
                    {
                        bPrintOrigPrice = false;
                    }
                    // Not the customer copy: only the available part is printed here
                    if (!custCopy && nQty > nAvailQty)
                    {
                        nNet = ((nNet * nAvailQty) / nQty);
                        nQty = nAvailQty;
                    }

                    //Line description from column 11
                    sAltStyleCode = sql.getString(11);


                    sQty = dfQty.format(nQty);
                    sPrice = dfDet.format(nPrice);
                    sOrigPrice = dfDet.format(nOrigPrice);
                    sCost = dfDet.format(nNet);

                    nTotalCost += nNet;
                    nTotalUnits += nQty;

                    if (bUsingExtTax)
                    {
                        nTotalTax += ((nNet * nTaxPer) / 100.0);
                        nStyleTotalTax += ((nNet * nTaxPer) / 100.0);
                    }
                    else
                    {
                        nTotalTax += nNet - (nNet / (1.0 + (nTaxPer / 100.0)));
                    }

                    // Get other product details
                    sStyleCode = Gen.NVLString(sql.getString(4), "");
                    sStyleName = Gen.NVLString(sql.getString(5), "");
                    sStyleName = sStyleName.substring(0, getMaxProdDescLen(sStyleName));
                    String sClrName = Gen.NVLString(sql.getString(6), "");
                    String sSizeVal = Gen.NVLString(sql.getString(7), "");

                    if(!bPrintOrigPrice)
                    {
                        sOrigPrice = "";
                        sMkdMsg = "";
                    }
                    else
                    {
                        Object[] objs = {sOrigPrice};
                        sOrigPrice = MessageFormat.format(StoreParams.res.getString("orig_price_text"), objs);
                    }

                    // Without extended tax, taxed items are marked with an asterisk
                    if (bUsingExtTax)
                    {
                        sStyleName = "  " + sStyleName;
                        if(sAltStyleCode != null){
                            sAltStyleCode = "  " + sAltStyleCode;
                        }
                    }
                    else
                    {
                        if (nTaxPer == 0.0)
                        {
                            sStyleName = "  " + sStyleName;
                            if(sAltStyleCode != null){
                                sAltStyleCode = "  " + sAltStyleCode;
                            }
                        }
                        else
                        {
                            sStyleName = "* " + sStyleName;
                            if(sAltStyleCode != null){
                                sAltStyleCode = "* " + sAltStyleCode;
                            }
                        }
                    }
                    //Print the style description unless the line has its own description
                    if(sAltStyleCode == null){
                        //Style Decription
                        receipt.PrintString(receipt.FormatLeft(sStyleName +
                                    (sClrName.length() > 0 ? " " + sClrName : "") +
                                    (sSizeVal.length() > 0 ? " " + sSizeVal : ""),
                                    56) + "\n");
                    }else{
                        //Line description
                        receipt.PrintString(receipt.FormatLeft(sAltStyleCode,56) + "\n");
                    }


                    

                    // Style code, price, qty, cost
                    receipt.PrintString(receipt.FormatLeft("  " + sStyleCode + " " + sPrice + " x " +
                        sQty + StoreParams.res.getString("units"), 40));
                    receipt.PrintString(receipt.FormatRight(sCost, 16) + "\n");

                    // Markdown message
                    if (sMkdMsg.length() > 0)
                    {
                        receipt.PrintString("  " + sMkdMsg + "\n");
                    }

                    //Print original price
                    if(bPrintOrigPrice)
                    {
                        receipt.PrintString("  " + sOrigPrice + "\n");
                    }
                }
            }
            //IF this is a extended tax receipt printing
            if (bUsingExtTax)
            {
                //If the style tax total is not zero
                if (nStyleTotalTax != 0)
                {
                    // Print the tax total (for the style)
                    nStyleTotalTax = Gen.RoundNumber(nStyleTotalTax, nPrec);
                    nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);
                    if(showTaxRate){
                        receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("tax_at") + " " + dfQty.format(Gen.RoundNumber(nTaxPer, 4)) + "%", 40));
                    }else{
                        receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("Tax"), 40));
                    }
                    receipt.PrintString(receipt.FormatRight(dfDet.format(nStyleTotalTax), 16) + "\n");
                    nStyleTotalTax = 0.0;
                }
            }

            //Print the quantities that are not yet available (goods in transit)
            if(!custCopy){

                double nAllQty = 0.0;
                nStyleTotalTax = 0.0;

                //Print the qty outstanding
                try (SqlQuery sql = new SqlQuery(conn, "SELECT" + " COALESCE(D.QTY,0)-COALESCE(D.QTY_AVAIL,0), D.NET, D.TAXPER, S.STYLECODE, S.NAME, " +
                        //Clr name, size val, line price
                        " C.CLRNAME, K.SIZEVAL, D.PRICE, " +
                        //Line gross, line return reason idx, 1st line desc
                        " D.GROSS, D.RET_REASIDX, D.DESCRIP1, D.LINE_TYPE, D.DISCOUNT_REASIDX, D.QTY, D.ORIG_PRICE, M.MSG, M.ORIG_FLAG, " +
                        "D.EXT_TAXRATE " +
                        " FROM RET_TRAND D " +
                        " LEFT JOIN SKU K ON D.SKUIDX = K.SKUIDX " +
                        " LEFT JOIN CLR C ON K.CLRIDX = C.CLRIDX " +
                        " LEFT JOIN STYLE S ON C.STYLEIDX = S.STYLEIDX " +
                        " LEFT JOIN POS_MKDMSG M ON D.POS_MKDMSGIDX = M.MKDIDX " +
                        " WHERE " + "D.\"ACTIVE\" = 1" +
                        " AND D.VHIDX = " + nTransIdx + " AND (COALESCE(D.QTY,0)-COALESCE(D.QTY_AVAIL,0))>0 ORDER BY D.SEQUENCE_NUMBER "))
                {
                    while (sql.next())
                    {
                        nAllQty = sql.getDouble(14);
                        if (sql.getRow() == 1)
                        {
                            // Print the goods in transit heading and column titles
                            receipt.PrintString("\u001b\u0007");
                            receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Goods_In_Transit"), 56));
                            receipt.PrintString("\u001b\u0005");
                            receipt.PrintString("\u001b\u0007" +
                                    StoreParams.res.getString("Product_Description_n") +
                                    "\u001b\u0005" + "\n");
                        }

                        // Quantity/price/costs
                        double nQty = sql.getDouble(1);

                        //If this is a new line type
                        nLineType = sql.getInt(12);

                        if (nLineType == 0 || nLineType == 2)
                        {
                            if (bUsingExtTax)
                            {
                                //If the style tax total is not zero
                                if (nStyleTotalTax != 0)
                                {
                                    // Print the tax total (for the previous style)
                                    nStyleTotalTax = Gen.RoundNumber(nStyleTotalTax, nPrec);
                                    nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);
                                    if(showTaxRate){
                                        receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("tax_at") + " " + dfQty.format(Gen.RoundNumber(nTaxPer, 4)) + "%", 40));
                                    }else{
                                        receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("Tax"), 40));
                                    }
                                    receipt.PrintString(receipt.FormatRight(dfDet.format(nStyleTotalTax), 16) + "\n");
                                    nStyleTotalTax = 0.0;
                                }
                            }

                            //Fetch the line's tax rate
                            if (bUsingExtTax)
                            {
                                //Retrieve it from ret_trand table
                                nTaxPer = sql.getDouble(18);
                            }
                            else
                            {
                                nTaxPer = sql.getDouble(3);
                            }
                        }


                        double nNet = sql.getDouble(2);
                        //calculate individual cost for those actually out
                        nNet = ((nNet * nQty) / nAllQty);
                        double nPrice = sql.getDouble(8);
                        double nOrigPrice = sql.getDouble(15);
                        String sMkdMsg = Gen.NVLString(sql.getString(16), "");
                        bPrintOrigPrice = sql.getBoolean(17);

                        //Line description from column 11
                        sAltStyleCode = sql.getString(11);


                        sQty = dfQty.format(nQty);
                        sPrice = dfDet.format(nPrice);
                        sOrigPrice = dfDet.format(nOrigPrice);
                        sCost = dfDet.format(nNet);

                        nTotalCost += nNet;
                        nTotalUnits += nQty;

                        if (bUsingExtTax)
                        {
                            nTotalTax += ((nNet * nTaxPer) / 100.0);
                            nStyleTotalTax += ((nNet * nTaxPer) / 100.0);
                        }
                        else
                        {
                            nTotalTax += nNet - (nNet / (1.0 + (nTaxPer / 100.0)));
                        }

                        // Get other product details
                        sStyleCode = Gen.NVLString(sql.getString(4), "");
                        sStyleName = Gen.NVLString(sql.getString(5), "");
                        sStyleName = sStyleName.substring(0, getMaxProdDescLen(sStyleName));
                        String sClrName = Gen.NVLString(sql.getString(6), "");
                        String sSizeVal = Gen.NVLString(sql.getString(7), "");

                        // Blank the orig price and markdown message when the orig price is not printed
                        if(!bPrintOrigPrice)
                        {
                            sOrigPrice = "";
                            sMkdMsg = "";
                        }
                        else
                        {
                            Object[] objs = {sOrigPrice};
                            sOrigPrice = MessageFormat.format(StoreParams.res.getString("orig_price_text"), objs);
                        }

                        // Without extended tax, taxed items are marked with an asterisk
                        if (bUsingExtTax)
                        {
                            sStyleName = "  " + sStyleName;
                            if(sAltStyleCode != null){
                                sAltStyleCode = "  " + sAltStyleCode;
                            }
                        }
                        else
                        {
                            if (nTaxPer == 0.0)
                            {
                                sStyleName = "  " + sStyleName;
                                if(sAltStyleCode != null){
                                    sAltStyleCode = "  " + sAltStyleCode;
                                }
                            }
                            else
                            {
                                sStyleName = "* " + sStyleName;
                                if(sAltStyleCode != null){
                                    sAltStyleCode = "* " + sAltStyleCode;
                                }
                            }
                        }
                        //Print the style description unless the line has its own description
                        if(sAltStyleCode == null){
                            //Style Decription
                            receipt.PrintString(receipt.FormatLeft(sStyleName +
                                        (sClrName.length() > 0 ? " " + sClrName : "") +
                                        (sSizeVal.length() > 0 ? " " + sSizeVal : ""),
                                        56) + "\n");
                        }else{
                            //Line description
                            receipt.PrintString(receipt.FormatLeft(sAltStyleCode,56) + "\n");
                        }



                        

                        // Style code, price, qty, cost
                        receipt.PrintString(receipt.FormatLeft("  " + sStyleCode + " " + sPrice + " x " +
                            sQty + StoreParams.res.getString("units"), 40));
                        receipt.PrintString(receipt.FormatRight(sCost, 16) + "\n");

                        // Markdown message
                        if (sMkdMsg.length() > 0)
                        {
                            receipt.PrintString("  " + sMkdMsg + "\n");
                        }

                        //Print original price
                        if(bPrintOrigPrice)
                        {
                            receipt.PrintString("  " + sOrigPrice + "\n");
                        }
                    }
                }
                //IF this is a extended tax receipt printing
                if (bUsingExtTax)
                {
                    //If the style tax total is not zero
                    if (nStyleTotalTax != 0)
                    {
                        // Print the tax total (for the style)
                        nStyleTotalTax = Gen.RoundNumber(nStyleTotalTax, nPrec);
                        nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);
                        if(showTaxRate){
                            receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("tax_at") + " " + dfQty.format(Gen.RoundNumber(nTaxPer, 4)) + "%", 40));
                        }else{
                            receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("Tax"), 40));
                        }
                        receipt.PrintString(receipt.FormatRight(dfDet.format(nStyleTotalTax), 16) + "\n");
                        nStyleTotalTax = 0.0;
                    }
                }
            }

            // Print no units total if requested
            if(bPrintTotUnits)
            {
                receipt.PrintString("\u001b\u0007");

                receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);
                //Display total number of units purchased
                if (nTotalUnits > 0.0)
                {
                    Object[] objs = {dfQty.format(nTotalUnits)};
                    receipt.PrintString(receipt.FormatLeft("  " + MessageFormat.format(StoreParams.res.getString("total_units"),
                                                   objs), 40) + "\n");
                }
                receipt.PrintString("\u001b\u0005");
            }

            //==============	TOTALS 	===================

            String sTotalTax = dfTot.format(nTotalTax);
            String sTotalCost = bUsingExtTax ? dfTot.format(nTotalCost + nTotalTax) :
                                dfTot.format(nTotalCost);


            // Print totals
            receipt.Feed(2,PrintReceipt.DocketFormat.LONG_ONLY);
            int nLeftLength;
            int nRightLength;
            if (bLargeFontForTotals)
            {
                receipt.PrintString("\u001b\u0006");
                nLeftLength = 30;
                nRightLength = 12;
            }
            else
            {
                receipt.PrintString("\u001b\u0007");
                nLeftLength = 40;
                nRightLength = 16;
            }
            receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Total_Inc_Tax"), nLeftLength));
            receipt.PrintString(receipt.FormatRight(sTotalCost, nRightLength) + "\n");
            receipt.PrintString("\u001b\u0005");
            nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);
            if (nTotalTax != 0.0)
            {
                receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Tax"), 40));
                receipt.PrintString(receipt.FormatRight(sTotalTax, 16) + "\n");
            }
            
            receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }
}
