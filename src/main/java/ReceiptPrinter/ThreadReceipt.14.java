package ReceiptPrinter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.MessageFormat;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.stockreceipt.Carton;
import jpos.stockreceipt.NonASNTransaction;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ThreadReceipt extends Thread
{
    private Connection conn = null;
    private String sDocNum = null;
    private String sTillNum = null;
    private String sTillNumText = null;
    private String sTransferNum = null;
    
    private String sPrinterPort = null;
    private String sPrinterFont = null;
    
    private String sImagePath = null;
    
    private IOErrorHandler errorHandler;

    private boolean printTransferChecklist( Element root )
    {
        Warehouse whFrom = null;
        String sSupplierName = null;
        
        String sPad = "          ";
        
        try
        {			
            try (PrintReceipt printer = new PrintReceipt( sPrinterPort, sPrinterFont ))
            {
                if ( root != null )
                {            
                    // Stock receipt xml is parsed into a carton or a non-ASN transaction
                    boolean newReceiptType = false;
                    Carton carton = null;
                    boolean isCarton = false;
                    NonASNTransaction nonASN = null;
                    boolean isNonASN = false;
                 
                    XMLOutputter outputter = new XMLOutputter();
        	    String xmlString = outputter.outputString(root);
                    
                    try
                    {
                        if (root.getName().equals("Carton"))
                        {
                            carton = Carton.createCartonFromXmlString(xmlString);
                            isCarton = true;
                        }
                        else if (root.getName().equals("NonASNTransaction"))
                        {
                            nonASN = NonASNTransaction.createTransactionFromXmlString(xmlString);
                            isNonASN = true;
                        }
                        
                        newReceiptType = isCarton || isNonASN;
                    }
                    catch (Exception ex)
                    {
                        PosUtils.logError(ex);
                    }

                    boolean bFromPurchaseOrder = false;
                    boolean bTransferReq = false;

                    String fromIdxStr = "";

                    if (newReceiptType)  
                    {
                        if (isCarton)
                        {
                            fromIdxStr = Long.toString(carton.getFromIdx());
                            bFromPurchaseOrder = carton.getTranType().equals("PO"); 
                        }
                        else if (isNonASN)
                        {
                            fromIdxStr = Long.toString(nonASN.getFromIdx());
                            bFromPurchaseOrder = nonASN.GetTranType().equals("PO"); 
                        }
                    }
                    else
                    {
                        fromIdxStr = root.getAttribute( "widx" ).getValue();
                        if ( root.getName().equals( "porder" ) )
                        {
                            bFromPurchaseOrder = true;
                        }            
                        else if ( root.getName().equals( "trans_req" ) )
                        {
                            bTransferReq = true;
                        }
                    }
                    
                    if ( bFromPurchaseOrder )
                    {
                        try ( SqlQuery query = new SqlQuery( conn, "SELECT NAME FROM SUPPLIER WHERE SUPIDX = " + Long.parseLong( fromIdxStr.trim() ) ) )
                        {
                            if ( query.next() )
                            {
                                sSupplierName = query.getString( 1 );
                            }
                        }
                        catch ( Exception ex )
                        {
                            PosUtils.logError( ex );
                        }
                    }

                    String sFromWhseNum = null;
                    if ( !bFromPurchaseOrder )
                    {
                        whFrom = new Warehouse( PosUtils.longVal( fromIdxStr ) );
                        whFrom.loadWarehouse( conn );

                        sFromWhseNum = whFrom.getString( "storeno" );
                    }
                    
                    /************************** HEADER *****************************/

                    printer.PrintString("\033\006"); 

                    printer.PrintString("\033\001");
                    
                    if (bTransferReq)
                    {    
                        printer.PrintString( printer.FormatCentre( StoreParams.res.getString("TRANSFER__REQUEST_PICKLIST"), 42 ) );
                    }
                    else
                    {    
                        printer.PrintString( printer.FormatCentre( StoreParams.res.getString("TRANSFER_CHECKLIST"), 42 ) );
                    }
                    
                    printer.Feed( 1, PrintReceipt.DocketFormat.LONG_ONLY );
                    
                    printer.PrintString("\033\005");
                    printer.PrintString("\033\001");
                    
                    printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);

                    /*************************** SUB TITLE *****************************/

                    printer.PrintString("\033\007");
                    
                    String sTransferNum = "";
                    
                    if (newReceiptType)
                    {
                        if (isCarton)
                            sTransferNum = carton.getTranNum();
                        else if (isNonASN)
                            sTransferNum = nonASN.GetTranNum();
                    }
                    
                    else if ( root.getAttribute("trans_number") != null )
                    {    
                        sTransferNum = root.getAttribute("trans_number").getValue();
                    }
                    
                    if (bTransferReq)
                    {    
                        printer.PrintString( printer.FormatCentre( StoreParams.res.getString("Transfer_Request_No_")+ " " + sTransferNum, 56 ) );
                    }
                    else
                    {    
                        printer.PrintString( printer.FormatCentre( StoreParams.res.getString("Transfer_No_")+ " " + sTransferNum, 56 ) );
                    }
                    
                    String connum = "";
                    
                    if (newReceiptType)
                    {
                        if (isCarton)
                            connum = carton.GetConNote();
                        else if (isNonASN)
                            connum = nonASN.GetConNote();
                    }
                    else if ( root.getAttribute( "notes2" ) != null )
                        connum = root.getAttribute( "notes2" ).getValue();
                    
                    if ( connum != null && !connum.isEmpty() )
                        printer.PrintString( printer.FormatCentre( StoreParams.res.getString("Connote_No_")+ " " + connum, 56 ) );
                    
                    printer.PrintString("\033\005");
                    printer.PrintString("\033\001");
                    printer.Feed(1); 

                    /******************** TRANSFER DETAIL HEADER *******************/
                    
                    String sDocNum = "";
                    String sSalesRep = "";
                    String sDate = ""; 
                    
                    if ( root.getAttribute("docket_number") != null )
                        sDocNum = "D" + sFromWhseNum + root.getAttribute("docket_number").getValue();
                    if ( root.getAttribute("srepidx") != null )
                        try ( SqlQuery query = new SqlQuery( conn, "SELECT FIRSTNAME FROM PERSON WHERE PERIDX = " + Long.parseLong( root.getAttribute("srepidx").getValue().trim() ) ) )
                        {
                            if ( query.next() )
                            {
                                sSalesRep = query.getString( 1 );
                            }
                        }
                        catch ( Exception ex )
                        {
                            PosUtils.logError( ex );
                        }
	
                    PosDateFormatter dateFormatter = null;
                    
                    try 
                    {
                        dateFormatter = new PosDateFormatter( null, 3, 3, 0 );
                        
                        if (newReceiptType)
                        {
                            if (isCarton)
                                dateFormatter.setTimestamp( new Timestamp( carton.GetShipDate().getTime() ) );
                            else if (isNonASN)
                                dateFormatter.setTimestamp( new Timestamp( nonASN.GetShipDate().getTime() ) );
                        }
                        else if ( root.getAttribute("trand") != null )
                            dateFormatter.setTimestampInternal( root.getAttribute("trand").getValue() );
                        
                        sDate = dateFormatter.toString();
                    }
                    catch ( Exception ex )
                    {
                        sDate = "";
                    }
                
                    if (!bTransferReq)
                    {
                        printer.PrintString( printer.FormatDetailHdr( StoreParams.res.getString("Docket_No_"), StoreParams.res.getString("Processed_By"), sTillNumText, StoreParams.res.getString("Date"))+"\n" );

                        printer.PrintString( printer.FormatDetailHdr( 
                                                    (Gen.NVLString(sDocNum, "").equals("") ? StoreParams.res.getString("not_applicable") : sDocNum ), 
                                                    (Gen.NVLString(sSalesRep, "").equals("") ? StoreParams.res.getString("head_office") : sSalesRep ),
                                                    sTillNum, 
                                                    sDate ) + "\n" );
                    
                        printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
                        
                        printer.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
                        
                        /*************************** FROM ADDRESS *****************************/
                        
                        String sFromLocnidx = bFromPurchaseOrder ? "" : whFrom.getString( "locnidx" );
                        String sFromTradeName = bFromPurchaseOrder ? "" : whFrom.getString( "tradename" );
                        String sFromAddress1 = bFromPurchaseOrder ? "" : whFrom.getString( "adrs1" );
                        String sFromAddress2 = bFromPurchaseOrder ? "" : whFrom.getString( "adrs2" );
                        String sFromCity = bFromPurchaseOrder ? "" : whFrom.getString( "city" );
                        String sFromState = bFromPurchaseOrder ? "" : whFrom.getString( "state" );
                        String sFromPostcode = bFromPurchaseOrder ? "" : whFrom.getString( "postcode" );
                        String sFromPhone = "";
                        String sFromFax = "";
                        if ( sFromLocnidx != null && !bFromPurchaseOrder )
                        {
                            PhNums phones = new PhNums( sFromLocnidx );
                            phones.loadPhoneNumbers( conn );
                            sFromPhone = phones.getString( 154L );
                            if ( sFromPhone != null )
                            {
                                sFromPhone = StoreParams.res.getString("Ph_") + " " + sFromPhone;
                            }
                            sFromFax = phones.getString( 373L );
                            if ( sFromFax != null )
                            {
                                sFromFax = StoreParams.res.getString("Fax") + " " + sFromFax;
                            }
                        }

                        printer.PrintString("\033\007");
                        Object[] args = { "\n" };
                        printer.PrintString( MessageFormat.format( StoreParams.res.getString("Sent_from_n"), args ) );
                        printer.PrintString("\033\005");

                        if ( bFromPurchaseOrder )
                        {
                            printer.PrintString("\033\007");
                            printer.PrintString( sPad + sSupplierName + "\n" );
                            printer.PrintString("\033\005");
                        }
                        else
                        {
                            if ( sFromTradeName != null )
                            {
                                printer.PrintString("\033\007");
                                printer.PrintString( sPad + sFromWhseNum + " " + sFromTradeName + "\n" );
                                printer.PrintString("\033\005");
                            }
                            printer.PrintString("\033\005");
                            if ( sFromAddress1 != null ) printer.PrintString( sPad + sFromAddress1 + "\n" );
                            if ( sFromAddress2 != null ) printer.PrintString( sPad + sFromAddress2 + "\n" );
                            String sFromCityStateAndPC = "";
                            if ( sFromCity != null ) sFromCityStateAndPC = sFromCity;
                            if ( sFromState != null ) sFromCityStateAndPC += ( sFromCityStateAndPC.equals( "" ) ? "" : " " ) + sFromState;
                            if ( sFromPostcode != null ) sFromCityStateAndPC += ( sFromCityStateAndPC.equals( "" ) ? "" : " " ) + sFromPostcode;
                            if ( sFromCityStateAndPC.length() > 0 ) printer.PrintString( sPad + sFromCityStateAndPC + "\n" );
                            if ( sFromPhone != null ) printer.PrintString( sPad + sFromPhone + "\n" );
                            if ( sFromFax != null ) printer.PrintString( sPad + sFromFax + "\n" );
                        }
                        
                        printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
                        
                        printer.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
                    }
                    
                    /*************************** TO ADDRESS ****************************/
                    
                    Warehouse whTo;

                    if ( bTransferReq )
                    {
                        whTo = new Warehouse( PosUtils.longVal( root.getAttribute( "to_widx" ).getValue() ) );
                    }
                    else
                    {
                        whTo = new Warehouse( PosUtils.longVal( SP.sParams.getStoreIdx() ) );
                    }

                    whTo.loadWarehouse( conn );
                    String sToWhseNum = whTo.getString( "storeno" );
                    String sToLocnidx = whTo.getString( "locnidx" );
                    String sToTradeName = whTo.getString( "tradename" );
                    String sToAddress1 = whTo.getString( "adrs1" );
                    String sToAddress2 = whTo.getString( "adrs2" );
                    String sToCity = whTo.getString( "city" );
                    String sToState = whTo.getString( "state" );
                    String sToPostcode = whTo.getString( "postcode" );
                    String sToPhone = "";
                    String sToFax = "";
                    if ( sToLocnidx != null )
                    {
                        PhNums phones = new PhNums( sToLocnidx );
                        phones.loadPhoneNumbers( conn );
                        sToPhone = phones.getString( 154L );
                        if ( sToPhone != null )
                        {
                            sToPhone = StoreParams.res.getString("Ph_") + " " + sToPhone;
                        }
                        sToFax = phones.getString( 373L );
                        if ( sToFax != null )
                        {
                            sToFax = StoreParams.res.getString("Fax") + " " + sToFax;
                        }
                    }

                    printer.PrintString("\033\007");
                    Object[] args2 = { "\n" };
                    if (bTransferReq)
                    {    
                        printer.PrintString( MessageFormat.format( StoreParams.res.getString("Transfer_to_n"), args2 ) );
                    }
                    else
                    {
                        printer.PrintString( MessageFormat.format( StoreParams.res.getString("Deliver_to_n"), args2 ) );
                    }
                    printer.PrintString("\033\005");

                    if ( sToTradeName != null )
                    {
                        printer.PrintString("\033\007");
                        printer.PrintString( sPad + sToWhseNum + " " + sToTradeName + "\n" );
                        printer.PrintString("\033\005");
                    }
                    printer.PrintString("\033\005");
                    if ( sToAddress1 != null ) printer.PrintString( sPad + sToAddress1 + "\n" );
                    if ( sToAddress2 != null ) printer.PrintString( sPad + sToAddress2 + "\n" );
                    String sToCityStateAndPC = "";
                    if ( sToCity != null ) sToCityStateAndPC = sToCity;
                    if ( sToState != null ) sToCityStateAndPC += ( sToCityStateAndPC.equals( "" ) ? "" : " " ) + sToState;
                    if ( sToPostcode != null ) sToCityStateAndPC += ( sToCityStateAndPC.equals( "" ) ? "" : " " ) + sToPostcode;
                    if ( sToCityStateAndPC.length() > 0 ) printer.PrintString( sPad + sToCityStateAndPC + "\n" );
                    if ( sToPhone != null ) printer.PrintString( sPad + sToPhone + "\n" );
                    if ( sToFax != null ) printer.PrintString( sPad + sToFax + "\n" );

                    /**************************** NOTES ********************************/
                    
                    Object receipt = null;
                    
                    if (isCarton)
                        receipt = carton;
                    else if (isNonASN)
                        receipt = nonASN;
                    
                    printNotesSection( root, printer, newReceiptType, receipt );
                    
                    /*************************** PRODUCTS ******************************/
                    
                    printProductUnitsSection( root, printer, newReceiptType, receipt );
                    
                    /****************** BARCODE AND FOOTER INFORMATION *****************/
                        
                    if (newReceiptType)
                    {
                        if (bFromPurchaseOrder)
                        {
                            printer.PrintBarcode("\004", "P" + sTransferNum, "B", false); 
                            printer.PrintString( printer.FormatCentre( "P" + sTransferNum, 56 ));
                        }
                        else
                        {
                            printer.PrintBarcode("\004", "T" + sTransferNum, "B", false); 
                            printer.PrintString( printer.FormatCentre( "T" + sTransferNum, 56 ));
                        }
                    }
                    
                    else if ( root.getName().equals("transaction"))
                    {
                        printer.PrintBarcode("\004", sDocNum, "B", false); 
                        printer.PrintString( printer.FormatCentre( sDocNum, 56 ));
                    }
                    
                    else if ( root.getName().equals("transfer"))
                    {
                        printer.PrintBarcode("\004", "T" + sTransferNum, "B", false); 
                        printer.PrintString( printer.FormatCentre( "T" + sTransferNum, 56 ));
                    }
                    
                    else if ( root.getName().equals("porder")) 
                    {
                        printer.PrintBarcode("\004", "P" + sTransferNum, "B", false); 
                        printer.PrintString( printer.FormatCentre( "P" + sTransferNum, 56 ));
                    }
                    
                    printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);

                    printer.FeedAndCut();
                }		
            }
        }
        catch ( IOException ex )
        { 
            errorHandler.setError( ex );
            return false;
        } 
        
        Gen.PrintImage(sPrinterPort, sImagePath);
        
        return true;
    }
}
