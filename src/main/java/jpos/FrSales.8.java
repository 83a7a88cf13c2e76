package jpos;

import ReceiptPrinter.Receipt;
import java.sql.Date;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Vector;
import jpos.pay.PayUtils;
import jpos.rewards.RewardsUtils;

public class FrSales extends PosFrame {
    
    private String getLastLocalOrderChange(String sTransNum, String sOrigStore, int nTrType)               
    {                                                                                                       
        String sDocNum = null;  
        String sExtraWhere = null;
        if ( nTrType == 240) {
            sExtraWhere = "240,241,242";
        } else if ( nTrType == 243 ) {
            sExtraWhere = "243,244,245";
        }  else if ( nTrType == 714 ) {
            sExtraWhere = "714,715";
        }
        try {
             try (SqlQuery sql = new SqlQuery(sParams.conn,"SELECT R.DOCKET_NUMBER FROM RET_TRANH R WHERE R.\"ACTIVE\" > 0 AND FROM_WIDX = ?" + 
                    " AND R.TRANS_NUMBER = ?" + 
                    " AND R.TR_TYPE IN(" + sExtraWhere + ") ORDER BY R.TRAND DESC", sOrigStore, sTransNum)){
                if ( sql.next() )                                                                           
                  sDocNum = sql.getString(1);
             }
        } catch(Exception e) {
            PosUtils.logError(e);
        }                                                                                                   
        return sDocNum;                                                                             
    }                                                                                                       
                                                                                                            
    @Override
    public void printReceipt( boolean reprint )
    {
        printReceipt(reprint, 0);
    }
    
    public void printReceipt( boolean reprint, long npVhidx )
    {   
        long nlVhIdx = 0;
        int nlTransType = this.transType;
        
        org.jdom.Element lastTrans = null, lastStyles = null, lastPayments = null;
        boolean lastTransRemoved = false, lastStylesRemoved = false, lastPaymentsRemoved = false;
        long ownerWidx = this.getOwnerWidx();
        
        if ( npVhidx != 0 )
        {
            // only the trans type still has to be read
            nlVhIdx = npVhidx;

            try {
                try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT TR_TYPE FROM RET_TRANH WHERE VHIDX = " + nlVhIdx)) {
                    if ( sql.next() )
                        nlTransType = sql.getInt(1);
                }
            } catch(SQLException ex) {
                PosUtils.logError(ex);
            }
        }
        else if ( reprint) {
            
            java.util.List subtrans = this.transRoot.getChildren("subtrans");
            
            lastTrans = (org.jdom.Element)subtrans.get(subtrans.size() - 1);
            if ( lastTrans.getAttribute( "widx" ) == null ||
                ( PosUtils.longVal( lastTrans.getAttribute( "widx" ).getValue() ) != sParams.getStoreIdx() 
                && XMLUtils.getLongValue( lastTrans, "despatch_widx" ) != sParams.getStoreIdx() ) )
            {
                nlVhIdx = -1;
            }
            else {
                try{
                    try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT VHIDX FROM RET_TRANH WHERE DOCKET_NUMBER = ? AND WIDX = ?", 
                                  XMLUtils.getValue( lastTrans, "docket_number" ),
                                  XMLUtils.getValue( lastTrans, "widx" ) ))
                    {
                        if ( sql.next() )
                        {
                            nlVhIdx = sql.getLong(1);
                            
                            if ( TransTypes.isLayby(nlTransType) || TransTypes.isSpecialOrder(nlTransType) 
                                    || TransTypes.isCustOrder(nlTransType))
                            {
                                long XmlVhidx = PosUtils.longVal( lastTrans.getAttribute( "vhidx" ).getValue() );

                                lastTransRemoved = transRoot.removeContent( lastTrans );
                                java.util.List transStyles = transRoot.getChildren("styles");
                                if ( transStyles.size( ) > 0  )
                                {
                                    lastStyles = (org.jdom.Element)transStyles.get(transStyles.size() - 1);

                                    if ( PosUtils.longVal( lastStyles.getAttribute( "vhidx" ).getValue() ) == XmlVhidx )
                                        lastStylesRemoved = transRoot.removeContent( lastStyles );
                                }

                                java.util.List transPayments = transRoot.getChildren("payments");
                                if ( transPayments.size( ) > 0  )
                                {
                                    lastPayments = (org.jdom.Element)transPayments.get(transPayments.size() - 1);

                                    if ( PosUtils.longVal( lastPayments.getAttribute( "vhidx" ).getValue() ) == XmlVhidx )
                                        lastPaymentsRemoved = transRoot.removeContent( lastPayments );
                                }
                            }
                        }
                        else
                            nlVhIdx = -1;
                  }
                } catch(SQLException ex) {
                    PosUtils.logError(ex);
                }
            }
        }
        else
            nlVhIdx = vhidx;
        
        Receipt receipt = null;
        if ( ((PaSales) this.paBody).doPayments.getPaymentDlg().isVisible() )
            receipt = new Receipt( ((PaSales) this.paBody).doPayments.getPaymentDlg(), 
                StoreParams.res.getString( "Printing_Receipt" ), false, sParams.getDocketConnection(), nlVhIdx, ownerWidx, reprint );   
        else
            receipt = new Receipt( this, StoreParams.res.getString( "Printing_Receipt" ), false, sParams.getDocketConnection(), nlVhIdx, ownerWidx, reprint );   
            
        if ( receipt.isValidReceipt() ) 
        {
            if ( reprint && !Security.hasSecurity( 11163L, this.getUser( ).getMemidx(), 0) ) 
            {
                if ( PayUtils.hasCreditNote( nlVhIdx )) 
                   DlgMessage.showMessage( this, StoreParams.res.getString( "Insufficient_security_to_reprint_credit_notes" ), StoreParams.res.getString( "Reprint" ), -1, 1 );
            }
           
           receipt.setPrintCustAddr( !reprint && ((PaSales) this.paBody ).doPayments.isPrintingCustAddr());
           receipt.setPrintedByUser( this.getUser() );
           
           boolean print = !PayUtils.isNonPrint(deliveryMethod);
           
           switch( nlTransType )
           {
               case 239:
                   if(reprint && (reservations.size()>0)) {
                   DlgMessage.showMessage( this, StoreParams.res.getString( "reprint_res_from_res_screen" ), StoreParams.res.getString( "Reprint" ), -1, 1 );
                   break;
               }

               receipt.PrintSale( person.getAttribute( "peridx" ) != null ? person : null );
                   
               if ( ((PaSales) this.paBody ).doPayments.isPrintingGiftDocket() )
                   receipt.PrintGiftPurchDoc( person.getAttribute( "peridx" ) != null ? person : null );

                   break;

               case 240:
                  
                  {
                     org.jdom.Element printCustCopyL = new org.jdom.Element( "printCustCopy" );
                      printCustCopyL.setAttribute( "print", print ? "true" : "false" );
                       person.addContent( printCustCopyL );
                       receipt.PrintLayBy( person );
                  } 
                  break;

               case 241:
               {
                   org.jdom.Element printCustCopy = new org.jdom.Element( "printCustCopy" );
                   printCustCopy.setAttribute( "print", print ? "true" : "false" );
                    transRoot.addContent( printCustCopy );
                    receipt.PrintLayBy( transRoot );
               } 
               break;

               case 242:
               {
                   org.jdom.Element printCustCopyP = new org.jdom.Element( "printCustCopy" );
                   printCustCopyP.setAttribute( "print", print ? "true" : "false" );
                    transRoot.addContent( printCustCopyP );
                   receipt.PrintLayBy( transRoot );
               } 
               break;

               case 243:
                  
                  receipt.PrintSpecialOrder( person );
                   break;

               case 244:        
                  receipt.PrintSpecialOrder( transRoot );
                  break;

               case 245:
                  receipt.PrintSpecialOrder( transRoot );
                    break;

               case 714:
                  
                  receipt.PrintCustOrder( person);
                    break;

               case 715:
                  
                  receipt.PrintCustOrder( transRoot);
                    break;

               case 556:
                  
                  receipt.PrintSale( transRoot != null && transRoot.getChild( "cust" ) != null ? transRoot.getChild( "cust" ) : transRoot );
                    break;

               case 558:
                  receipt.PrintSale( transRoot );
                    break;
                    
               case 614:
                   if ( reprint ) 
                       DlgMessage.showMessage( this, StoreParams.res.getString( "reservation_is_complete_nothing_to_print" ), StoreParams.res.getString( "Reprint" ), -1, 1 );
                    else {
                       receipt.PrintReservation( person, true);
                       receipt.PrintReservation( person, false);
                    }
                    break;

            }         
        }
        else       
        {
            Object[] objs = { "\n" };
            DlgMessage.showMessage( this, MessageFormat.format( StoreParams.res.getString( "Unable_retrieve" ), objs ),
                StoreParams.res.getString( "Error" ), 0 );
        }

        receipt.close();
         
        if ( lastTransRemoved )
            transRoot.addContent( lastTrans );
        
        if ( lastStylesRemoved )
            transRoot.addContent( lastStyles );
        
        if ( lastPaymentsRemoved )
            transRoot.addContent( lastPayments );
    } // printReceipt()
    
    @Override
    protected void setTransnum( )
    {
       try
       {
          if ( transType == 240 )
             transnum = PosUtils.padZeroes( sParams.getNextLayByNum("FrSales.setTransnum" ), 8 );
          else if ( transType == 243 )
             transnum = PosUtils.padZeroes( sParams.getNextSpecialOrderNum("FrSales.setTransnum" ), 8 );
          else if ( transType == 714 )
             transnum = PosUtils.padZeroes( sParams.getNextCustomerOrderNum("FrSales.setTransnum" ), 8 );
          else if ( transType == 614 )
             transnum = docknum;
       }
       catch( Exception e )
       {
           PosUtils.logError( e );
       }
    }
    public boolean reserveStk() {
        if((this.hasSecurity(11126L,0))){
            int nCheck = ((PaSales)paBody).tblStyles.checkTableForSpecialOrder();
            if ( nCheck == 1 || nCheck == 3 ) {
                DlgMessage.showMessage(this, StoreParams.res.getString("no_sale"), StoreParams.res.getString( "Stop" ),  0 );
                return false;
            }
            if(RewardsUtils.usingAp21RetailRewards() && ((PaSales)paBody).tblStyles.getLoyaltyTotal(787L) > 0d) {
                DlgMessage.showMessage(this, SP.getRS( "rewards_on_reservation" ), SP.getRS( "Error" ), 0 );
                return false;
            }
            if ( ( ((PaSales)paBody).tblStyles.checkTableForGiftVouchers() ) ) {
                DlgMessage.showMessage(this, StoreParams.res.getString( "gift_vouchers_on_reservation"), StoreParams.res.getString( "Stop" ),  0 );
                return false;
            }
            if(RewardsUtils.usingAp21RetailRewards() && ((PaSales)paBody).tblStyles.getGifts().size()> 0) {
                DlgMessage.showMessage(this, SP.getRS( "gifts_on_reservation" ), SP.getRS( "Error" ), 0 );
                return false;
            }
            if (((PaSales)paBody).tblStyles.checkForRecalledProduct()) {
                return false;
            }
            if ( ((PaSales)paBody).tblStyles.getQty() == 0 || ((PaSales)paBody).tblStyles.hasNegQtys() ) {
                DlgMessage.showMessage(this, StoreParams.res.getString( "cannot_reserve_negative" ), StoreParams.res.getString( "reservation_failed" ),  0 );
                return false;
            }
            setTransType(614);
            boolean bComplete = this.completeTrans();
            if(bComplete == false) {
                this.setTransType(239);
            }
            return bComplete;
        }
        DlgMessage.showMessage( this, StoreParams.res.getString( "no_security" ), StoreParams.res.getString( "Insufficient_security" ), -1, 0);     
        return false;
    }

    public boolean addReservation(SkuReservation reservation) {
        if(reservation.getPeridx() == 0) {
            String msg = StoreParams.res.getString( "res_cannot_load_cust_removed" ) + "\n";
                      DlgMessage.showMessage(this, msg + StoreParams.res.getString( "please_unreserve" ), StoreParams.res.getString( "Reservation_" ) + " " + reservation.getTransnum(), 0 );
            return false;
        }
        for(int i = 0; i < reservations.size(); i++) {
            if(reservations.elementAt(i).getVhidx() == reservation.getVhidx()) {
                if(reservations.elementAt(i).getStyleLine().getSkuidx() == reservation.getStyleLine().getSkuidx()) {
            DlgMessage.showMessage(this, StoreParams.res.getString("res_already_added"), StoreParams.res.getString( "Error" ), 0 );
            return false;
        }
            }
        }
        
        // a table that can't be edited holds a finished transaction, so clear it first
        
        if ( ((PaSales)paBody).tblStyles.isEditable() == false)  {
             voidTrans( false );
        }
        
        if( this.lockTransaction(reservation.getTransnum(), reservation.getTransnum(), 614) == false)
            return false;
        
        if(reservation.isUpToDate(false) == false) {
            Object ob[] = {"\n"};      
    	    DlgMessage.showMessage( this, MessageFormat.format( StoreParams.res.getString("reservation_modified"), ob),  StoreParams.res.getString( "Reservation_" ) + " " + reservation.getTransnum(), 0 );   
            return false;
        }
        if (this.person.getAttribute("peridx") != null)
        {
            if ( !this.person.getAttribute("peridx").getValue().equals(reservation.getPerson().getAttribute("peridx").getValue()) ) 
            {
                DlgMessage.showMessage( this, StoreParams.res.getString("diff_cust"), StoreParams.res.getString( "Error" ), 0 );
                this.clearLock(reservation.getTransnum(), 614);
                return false;
            }
        }
        else {
            this.setPerson(reservation.getPerson(),true, false);
            this.addAllLoyaltyCards(true);
            this.changeSalesRep(reservation.getSalesRep().getPeridx());
        }
        ((PaSales)paBody).lFeedBack.setText(StoreParams.res.getString("Reservation_") + " R" + reservation.getStore().getStoreNo() + reservation.getTransnum());
        ((PaSales)paBody).tblStyles.addStyleLine(reservation.getStyleLine());
        reservations.add(reservation);
        
        this.setTransnum(reservation.getTransnum());
        this.setFromWidx(reservation.getStore().getWidx());
        
        return true;
    }

    @Override
    public void setNotes(Vector<NoteType> pnoteTypes)
    {
        Vector<NoteType> types = new Vector( pnoteTypes );

        if ( person.getAttribute("peridx") != null )
            types.addAll(this.perNoteTypes);

        if ( frameType == 10 &&  ((PaSales)paBody).tfCust.getidx() > 0)
            types.addAll(this.custNoteTypes);

        super.setNotes(types);
    }

    // Called once the notes have been set
    @Override
    public void notesSet()
    {
        ((PaSales)paBody).lPerson.setForeground(getDefaultColor());
        
        for (int i = 0; i < notes.size(); i++)
        {
            Note note = notes.elementAt(i);

            if (note.noteType != null )
            {
               if ( note.noteType.getTblidx() == 23 )
                   ((PaSales)paBody).lFeedBack.setForeground(notesColor);
               else if ( note.noteType.getTblidx() == 12 )
                   ((PaSales)paBody).lPerson.setForeground(notesColor);
               else if ( note.noteType.getTblidx() == 3 )
                   ((PaSales)paBody).lCustDets.setForeground(notesColor);
            }
        }
    }

    protected void setPaymentDate()
    {
        Date startDate = new Date(new java.util.Date().getTime());
        PosDateFormatter.truncateTime(startDate);
        
        PosDateFormatter.truncateTime( dueDate );
        this.nextPayDate = sParams.getPDueDate(dateCalc, startDate);
        
        if (nextPayDate != null && dueDate != null && nextPayDate.getTime() > dueDate.getTime())
            nextPayDate.setTime(dueDate.getTime());
    }

    public java.sql.Date dueDate = null, nextPayDate = null;
    protected String dateCalc;
    public org.jdom.Element transRoot;
    protected org.jdom.Element person = new org.jdom.Element("person");
    Vector<SkuReservation> reservations = new Vector();
    Vector<NoteType> perNoteTypes = new Vector();
    Vector<NoteType> custNoteTypes = new Vector();
    private PayUtils.ReceiptDeliveryMethod deliveryMethod;
} // FrSales class
