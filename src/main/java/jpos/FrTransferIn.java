/*
 * Drives a stock-receiving screen that records incoming stock either from another warehouse (type
 * 250) or against a supplier docket (types 248 and 251). Barcodes, searches and imports add lines
 * to the body panel's table; setButtons then re-derives which footer buttons are enabled from
 * transType, transnum, docknum, pordidx and the table quantities. validateTrans confirms the
 * received quantity with the user and preloads stock reservations and any special order for the
 * purchase order. completeTrans then writes the header and lines in one local database transaction
 * and prints reservation dockets and special-order output. voidTrans resets all of this
 * per-transaction state, and populate loads a saved transaction read-only.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Vector;

import jpos.basscom.utils.Utils;

import org.jdom.Element;

public class FrTransferIn extends FrTransferInAbstact  {

	/**
	 * Set only while completeTrans() runs; the finally block clears it on every return or
	 * exception, so a failure never leaves completion blocked.
	 */
	boolean completing = false; //used to stop duplicate complete calls
	/**
	 * Filled by populate from the "carrier" attribute; written as CARRIERIDX only when its id is
	 * above 0.
	 */
	Carrier carrier = null;
	/**
	 * Replaced by validateTrans, read by completeTrans to update availability and print dockets,
	 * and cleared by voidTrans.
	 */
	private Vector<SkuReservation> reservations = new Vector<SkuReservation>();
	/**
	 * Loaded in validateTrans from pordidx and handed to the special-order printer after a
	 * successful save.
	 */
	private Element specialOrder = null;
	/**
	 * While null the check-list button stays disabled; voidTrans sets it back to null.
	 */
	protected Element transRoot = null;

	public FrTransferIn(PosMenuController pmenu,StoreParams psParams) {

		// paBody and paFoot are built after this call and must exist before voidTrans, which casts
		// and uses them without null checks.
		super(pmenu,null,3,11103L,
				psParams,StoreParams.res.getString("Transfer_In"));
				
		paBody = new PaTransferIn(this);	

		contentPane.add(paBody,BorderLayout.CENTER);
		
		paFoot = new PaTransferFoot(this);
		contentPane.add(paFoot,BorderLayout.SOUTH);

		// With logout false the guard in voidTrans passes without a login check, so the screen
		// starts fully cleared.
		voidTrans(false);
		
	}
	
	/**
	 * Set the focus in the barcode field
	 */
	public void setFocus() {
		
		// Focus and button refresh happen only for a logged-in user; otherwise the call does
		// nothing.
		if( isLoggedIn(false) ) {
			((PaTransferIn)paBody).tfBarcode.requestFocus();
			setButtons();
		}
		
	}
	
	/**
	 * Set the transaction type
	 */
	protected void setTransType() {
		// With no explicit type the screen starts as a warehouse transfer in (250).
		setTransType(250);
	}
	
	/**
	 * Stores the type, then reconfigures the body only if it exists. 248 shows the docket, enables
	 * the supplier and clears the barcode; 251 shows the docket but locks the supplier; any other
	 * type labels the feedback with transnum when one is loaded.
	 */
	public void setTransType(int ptype) {
		
		transType = ptype;
		
		if( paBody != null ) {
			
			((PaTransferIn)paBody).setFromField(transType);
			setButtons();
			
			if( transType == 248 ) {
				
				((PaTransferIn)paBody).tfDock.setVisible(true);
				((PaTransferIn)paBody).lDock.setVisible(true);
				((PaTransferIn)paBody).tfBarcode.requestFocus();
				((PaTransferIn)paBody).tfSupplier.setEnabled(true);
				((PaTransferIn)paBody).tfBarcode.setText("");
				((PaTransferIn)paBody).lFeedBack.setText(StoreParams.res.getString("Direct_Stock_Receipt"));

			} 
			else if( transType == 251 ) {
				
				((PaTransferIn)paBody).tfDock.setVisible(true);
				((PaTransferIn)paBody).lDock.setVisible(true);
				((PaTransferIn)paBody).tfBarcode.requestFocus();
				((PaTransferIn)paBody).tfSupplier.setEnabled(false);
				((PaTransferIn)paBody).lFeedBack.setText("");

			}
			else {
				
				if( transnum != null ) { 
					((PaTransferIn)paBody).lFeedBack.setText(StoreParams.res.getString("Transfer_") + " " + transnum);
				} else {
					((PaTransferIn)paBody).lFeedBack.setText(StoreParams.res.getString("Stock_Transfer_In"));
				}
				
				
			}

			// Only type 1 hides the received-quantity columns; every other type shows them.
			if( transType == 1 ) {
				((PaTransferIn)paBody).tblStyles.showReceivedCols(false);
			} else {
				((PaTransferIn)paBody).tblStyles.showReceivedCols(true);
			}
						
		}

		
	}
	
	/**
	 * Verify the transaction
	 */
	public boolean validateTrans() {
		
		// Returns true only when the lines hold more than their original quantity, the required
		// source or supplier fields are set and the user confirms; reservation and special-order
		// loading follow.
		PaTransferIn body = (PaTransferIn)paBody; 

		// If the user didnt hit enter on the line.
		if (body.tblStyles.isEditing())
			body.tblStyles.getCellEditor().stopCellEditing();
		
		// Reuses the complete button's state from setButtons, so keyboard or other callers cannot
		// bypass it.
		if( !((PaTransferFoot)paFoot).bComplete.isEnabled() ) {
			return false;
		}

		// Nothing new received means nothing to save, e.g. qty 10 against original 10 returns
		// false.
		if ( body.tblStyles.getQty() <= body.tblStyles.getOrigQty() ) {
			return false;
		}
		
		// Example: getQty 12 and getOrigQty 10 give 2, which is above 1 and so selects the plural
		// "units_received" message.
		double totalReceived = body.tblStyles.getQty() - body.tblStyles.getOrigQty();

		// Warehouse transfers need a source warehouse; supplier receipts (248, 251) need a docket
		// and a supplier instead.
		if( (transType != 248) && (transType != 251) ) {
			
			if( body.tfWhse.getidx() <= 0 ) {
				DlgMessage.showMessage(this,MessageFormat.format(StoreParams.res.getString("no_from_store_contact_support"),"\n"));
				return false;
			}
			
			String msg = StoreParams.res.getString((totalReceived > 1) ? "units_received" : "unit_received");
			
			// Any dialog result other than 0 cancels validation, leaving reservations and
			// specialOrder untouched.
			if( DlgMessage.showMessage(this,
					MessageFormat.format(msg,new Object[]{PosDouble.valueOf(totalReceived,4),body.tfWhse.getDesc()}),
					StoreParams.res.getString("Confirm_rec"),2,3) != 0 ) return false;
			
		} else {

			if( body.tfDock.getText().equals("") ) {
				DlgMessage.showMessage(this,StoreParams.res.getString("You_must_enter_a2"));	
				body.tfDock.requestFocus();
				return false;
			}

			// A supplier counts as missing when its text is empty or its index is 0 or less; 248
			// sends focus to the field, while 251 only shows a message.
			if( (body.tfSupplier.getText().length() == 0) || (body.tfSupplier.getidx() <= 0) ) {
				if( transType == 248 ) {
					DlgMessage.showMessage(this,StoreParams.res.getString("You_must_enter_a6"));
					body.tfSupplier.requestFocus();
					return false;
				} 
				else if( transType == 251) {
					Object []objs = {"\n"};
					DlgMessage.showMessage(this,MessageFormat.format(StoreParams.res.getString("no_supplier"),objs));
					return false;
				}
			}

			if( transType == 248 ) { 
				
				// The docket message takes four arguments in order: quantity, supplier
				// description, a newline and the docket text.
				String msg = StoreParams.res.getString((totalReceived > 1) ? "units_received_docket" : "unit_received_docket");
				if( DlgMessage.showMessage(this,
						MessageFormat.format(msg,new Object[]{
								PosDouble.valueOf(totalReceived,4),
								body.tfSupplier.getDesc(),"\n",body.tfDock.getText()}),
								StoreParams.res.getString("Confirm_rec"),
								2,3) != 0 ) return false;
				
			} else {

				String msg = StoreParams.res.getString(
						(totalReceived > 1) ? "units_received" : "unit_received");
				if( DlgMessage.showMessage(this,MessageFormat.format(
						msg,new Object[]{
								PosDouble.valueOf(totalReceived,4),
								body.tfSupplier.getDesc()}),
								StoreParams.res.getString("Confirm_rec"),
								2,3) != 0 ) return false;
				
			}
			
		}

		
		
		
		// Runs only after confirmation. An exception here is logged and validation still returns
		// true, so reservations keeps whatever value it held before the failing call.
		try {
			setCursor(StoreParams.waitCursor);

			Vector<StyleLine> styleLines = new Vector<StyleLine>();
			
			// Only StyleLine rows take part in reservation allocation; other table items are
			// skipped.
			for (int i = 0; i < body.tblStyles.getRowCount(); i ++)
				if (body.tblStyles.getItemAt(i) instanceof StyleLine) 
					styleLines.add((StyleLine)body.tblStyles.getItemAt(i));

			// The allocation result replaces the previous list, and one notice is shown if it is
			// non-empty.
			reservations = SkuReservation.allocateTransfersToReservations(styleLines);
			if (reservations.size() > 0) {
				Object[] objs = {"\n"};
				DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("stk_reserved"), objs), 
						StoreParams.res.getString("Reserved_Stock"), 1);
			}

			// pordidx is -1 when no purchase order is loaded, as voidTrans sets it.
			specialOrder = SpecialOrderReceiptProcessor.loadSpecialOrderFromPurchaseOrder(pordidx);
			if (specialOrder != null) {
				DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("SpecialOrder_stk"), 
						"\n"), StoreParams.res.getString("Reserved_Stock"), 1);
			}

			setCursor(StoreParams.normalCursor);
		} catch (Exception e) {
			PosUtils.logError(e);
			setCursor(StoreParams.normalCursor);
		}
		
		return true;

	}
	
	/**
	 * A second call made while a completion is still running returns false at once instead of
	 * saving twice.
	 */
	public boolean completeTrans() {
		
		if( completing ) {
			return false;
		} 
		completing = true;
		try {
			return super.completeTrans();
		} finally {
			completing = false;
		}
	}

	/**
	 * Builds SQL literals from the screen state, saves the header and lines atomically, then
	 * prints. Returns false if the save fails and true after printing finishes.
	 */
	public boolean completeTrans( boolean pcomplete ) {
		
		try {
			
			// The text "null" is spliced into the INSERT unquoted, so unset values become SQL
			// NULL.
			String from_widx = "null";
			String supplier = "null";
			
			// A source warehouse is recorded only for type 250 with a positive index; the same
			// value fills both FROM_WIDX and TO_WIDX.
			if( (transType == 250) && (((PaTransferIn)paBody).tfWhse.getidx() > 0) ) {
				from_widx = String.valueOf(((PaTransferIn)paBody).tfWhse.getidx());					
			}

			// Any non-250 type records the supplier when its index is 0 or more, whereas
			// validateTrans requires above 0.
			if( (transType != 250) && (((PaTransferIn)paBody).tfSupplier.getidx() >= 0)) {
				supplier = String.valueOf(((PaTransferIn)paBody).tfSupplier.getidx());					
			}

			String db_carrier = "null";
			
			if ( carrier != null && carrier.getId() > 0)
				db_carrier = String.valueOf(carrier.getId());
			
			// Example: pordidx -1 gives NULL, and 42 gives the literal 42.
			String db_pordidx = (pordidx == -1)
				? "null" : String.valueOf(pordidx);
			
			// Save the transfer to the local db.
			try {
				// The header, copied references, lines and the complete flag are committed
				// together by endTrans, or all released in the catch.
				PosUtils.startTrans(sParams.conn);

				// Get the next vhidx for the local pos.
				vhidx = sParams.nextVal("XRET_TRANH");
			
				// Insert the transaction header and its lines
				try (Statement stmt = sParams.conn.createStatement()) {
				// The header is inserted with COMPLETE 0 and flipped to 1 only after its lines are
				// written. The user's peridx and memidx fill both the creating and transacting
				// columns, and SALE_DATE is the truncated current date.
				stmt.executeUpdate(
						" INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, TRAND, "
										+ " SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, DOCKET_NUMBER, COMPLETE, "
										+" TILL_NUMBER, FROM_WIDX, SUPPLIERIDX, TO_WIDX, CARRIERIDX, PORDIDX, SALE_DATE) VALUES( " 
										+ vhidx + ", " + transType +  
										", 1, " + sParams.getStoreIdx() + ", "
										+ PosUtils.StringToSqlString(transnum) + ", current_timestamp, " + " " 
										+ getUser().getPeridx() + "," + getUser().getMemidx() + ", "
										+ getUser().getPeridx() + "," + getUser().getMemidx() + ", "
										+ ((docknum == null)
												? "null"
												: PosUtils.StringToSqlString(docknum))
										+ ", 0, " + PosUtils.StringToSqlString(sParams.tillnum)+", "+
										from_widx+", "+supplier+", "+from_widx+", "+db_carrier+", "+db_pordidx
										+", TRUNC_DATE(current_timestamp))");
	
				// Called with the store's WHSE key and the new header's VHIDX, inside the same
				// transaction as the insert.
				Utils.CopyLikeReferences(sParams.conn,18L,"WHSE","WIDX",sParams.getStoreIdx(),
						23L,"RET_TRANH","VHIDX",vhidx);
					
				((PaTransferIn)paBody).tblStyles.db_insertLines(transType);
				
				// currVal returns the value nextVal just issued on this connection, which is the
				// vhidx of the inserted header.
				stmt.executeUpdate("UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = "+sParams.currVal("XRET_TRANH") + ";");
				sParams.yTabInsert("RET_TRANH","VHIDX",""+sParams.currVal("XRET_TRANH"));
				}
				PosUtils.endTrans(sParams.conn);
			}
			catch( Exception e) 
			{
				// Any failure rolls back the whole save, so nothing is printed and the caller gets
				// false.
				PosUtils.releaseTrans(sParams.conn);
				PosUtils.logError(e);
				return false;
			}

			// Every reservation gets its available quantity updated, but only one docket prints
			// per vhidx. Example: vhidx 7, 7 and 9 print dockets for 7 and 9.
			Vector<SkuReservation> reservationsToPrint = new Vector<SkuReservation>();
			for (SkuReservation reservation : reservations) {
				reservation.updateAvailQty();

				boolean markedToPrint = false;
				for (SkuReservation reservationToPrint : reservationsToPrint) {
					if (reservationToPrint.getVhidx() == reservation.getVhidx()) {
						markedToPrint = true;
						break;
					}
				}

				if (!markedToPrint)
					reservationsToPrint.add(reservation);
			}
			for (SkuReservation reservationToPrint : reservationsToPrint)
				reservationToPrint.printStoreDocket(this, true);

			// Called with whatever validateTrans loaded, which may be null.
			SpecialOrderReceiptProcessor.printSpecialOrder(this, specialOrder);
			
			return true;
			
		} catch( Exception e) {
			// An exception thrown while printing, after the data is already committed, also ends
			// here and returns false.
			PosUtils.logError(e);
		}

		return false;
	}

	/**
	 * Set the buttons in the footer on the screen
	 */
	protected void setButtons() {
		
		//Void button
		if( (((PaTransferIn)paBody).tblStyles.getRowCount() <= 0) && (transType == 250) ) { 
			((PaTransferFoot)paFoot).bVoid.setEnabled(false);
		} else {
			((PaTransferFoot)paFoot).bVoid.setEnabled(true);
		}

		//Check list button
		if (transRoot == null)
			((PaTransferFoot) paFoot).bPrintCheckList.setEnabled(false);
		else {
			// The check list needs a loaded transRoot and is never offered for type 1.
			if (transType == 1)
				((PaTransferFoot) paFoot).bPrintCheckList.setEnabled(false);
			else
				((PaTransferFoot) paFoot).bPrintCheckList.setEnabled(true);
		}

		// Import is enabled for 250 once a transfer number is loaded, for 251 once a purchase
		// order is linked, and always for 248. The delete, complete and receive buttons below are
		// touched only while docknum is null, so saved transfers keep their earlier states.
		if (transType == 250)
			((PaTransferFoot) paFoot).bImport.setEnabled(transnum != null);
		else
			if (transType == 251)
				((PaTransferFoot) paFoot).bImport.setEnabled(pordidx > 0);
			else
				((PaTransferFoot) paFoot).bImport.setEnabled(transType == 248);

		//do not allow editing of saved transfers
		if( docknum == null ) {
			
            //Delete button
			if( (((PaTransferIn)paBody).tblStyles.getRowCount() <= 0) || (transType == 1) ) { 
				((PaTransferFoot)paFoot).bDelete.setEnabled(false);
			} else {
				((PaTransferFoot)paFoot).bDelete.setEnabled(true);
			}
	
			//Complete Button
			if( ((PaTransferIn)paBody).tblStyles.getQty() > ((PaTransferIn)paBody).tblStyles.getOrigQty() ) {
				((PaTransferFoot)paFoot).bComplete.setEnabled(true);
			} else {
				((PaTransferFoot)paFoot).bComplete.setEnabled(false);
			}

			//Direct rec button
			if( transType == 248 ) {
				((PaTransferFoot)paFoot).bRecAll.setEnabled(false);
				((PaTransferFoot)paFoot).bDirect.setEnabled(false);
			} else {
				
				//Receive all button
				if( (((PaTransferIn)paBody).tblStyles.getRowCount() <= 0) || (transType == 1) ) { 
					((PaTransferFoot)paFoot).bRecAll.setEnabled(false);
				} else {
					((PaTransferFoot)paFoot).bRecAll.setEnabled(true);
				}
				
				// Direct receipt is blocked for 251 and once any transfer number is loaded.
				if( (transType == 251) || (transnum != null) ) {
					((PaTransferFoot)paFoot).bDirect.setEnabled(false);
				} else {
					((PaTransferFoot)paFoot).bDirect.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Void the transaction
	 */
	public void voidTrans( boolean logout ) {
		
		// A logout void also requires a logged-in user; a plain void always resets.
		if( ( !logout) || (isLoggedIn(!logout)) ) {
			super.voidTrans(logout);
			
			// Clearing per-transaction state stops the next validate or complete from reusing old
			// reservations, a special order or a purchase order.
			transRoot = null;
			carrier = null;
			pordidx = -1;
			reservations.clear();
			specialOrder = null;

			((PaTransferIn)paBody).tblStyles.clear();
			((PaTransferIn)paBody).tfWhse.setEnabled(false);
			((PaTransferIn)paBody).tfWhse.clear();
			((PaTransferIn)paBody).tfSupplier.setEnabled(false);
			((PaTransferIn)paBody).tfSupplier.clear();
			((PaTransferIn)paBody).lFrom.setText(StoreParams.res.getString("From"));
			((PaTransferIn)paBody).tfDock.setVisible(false);
			((PaTransferIn)paBody).lDock.setVisible(false);
			((PaTransferIn)paBody).tfBarcode.setText("");
			((PaTransferIn)paBody).tfDock.setText("");
			((PaTransferIn)paBody).lFeedBack2.clear();
			((PaTransferIn)paBody).lFeedBack.setForeground(getDefaultColor());
			((PaTransferIn)paBody).tblStyles.showReceivedCols(true);
			
			// Run after the table is emptied, so for type 250 the void button ends disabled.
			setButtons();
		
		}
	}
	
	/**
	 * Delete the selected lines
	 */
	public void delLines() {
		
		// Checking the button's state keeps shortcut callers under the same rule as the button
		// itself.
		if( ((PaTransferFoot)paFoot).bDelete.isEnabled() ) {
			((PaTransferIn)paBody).delLines();
			setFocus();
		}
		
	}
	
	/**
	 * Process key presses
	 */
	public boolean keyPressed(KeyEvent e) {
		
		if( e.getKeyCode() == KeyEvent.VK_F5 ) {
			((PaTransferFoot)paFoot).bDirect.doClick();
		}
		else
			if (e.getKeyCode() == KeyEvent.VK_F8) {
			//check key receive all pressed
			if( ((PaTransferFoot)paFoot).bRecAll.isVisible() ) {
				((PaTransferFoot)paFoot).bRecAll.doClick();
			}
		} 
		else if (e.getKeyCode() == KeyEvent.VK_F6) {
			// Alt+F6 opens transfer orders; plain F6 runs the transfer search.
			if (e.isAltDown())
				((PaTransferFoot) paFoot).bTransferOrders.doClick();
			else ((PaTransferFoot)paFoot).bSearch.doClick();
		}
		else if (e.getKeyCode() == KeyEvent.VK_F7 && ((PaTransferFoot) paFoot).bPrintCheckList.isEnabled()) {
			((PaTransferFoot) paFoot).bPrintCheckList.doClick();
		}
		else if (e.getKeyCode() == KeyEvent.VK_F4) {
			((PaTransferFoot)paFoot).bSearchPO.doClick();
		}
		else
			if ((transType == 251 ||
					transType == 250 || 
					transType == 248) && e.getKeyCode() == KeyEvent.VK_I && e.isAltDown()) {
			((PaTransferFoot) paFoot).bImport.doClick();
		}
		else 
			return false;
		
		// A false return lets the caller handle keys not matched here.
		return true;
	}
	
	/**
	 * Requires security and an online connection. Connection state is captured just before
	 * searching so a drop during the search can be reported. A hit is fed through the barcode
	 * field, e.g. idx 1234 becomes "TVHIDX1234".
	 */
	public void transferSearch() {
		
		if( hasSecurity(11132L,0) ) {
			if( sParams.checkIConn() ) {
				((PaTransferIn)paBody).tfTransSearch.clear();
				boolean wasOnline = sParams.checkIConn();
				((PaTransferIn)paBody).tfTransSearch.doSearch();
				if (wasOnline && !sParams.checkIConn())
					DlgMessage.showMessage(this,StoreParams.res.getString("online_search_error"),
							StoreParams.res.getString("Error"),-1,0);
				if( ((PaTransferIn)paBody).tfTransSearch.getidx() > 0 ) {
					((PaTransferIn)paBody).tfBarcode.setText("TVHIDX"+((PaTransferIn)paBody).tfTransSearch.getidx());
					((PaTransferIn)paBody).tfBarcode_actionPerformed(null);
				}
			} else {
				DlgMessage.showMessage(this,StoreParams.res.getString("must_be_online"),StoreParams.res.getString("Offline"),-1,0);
			}
		} else {
			DlgMessage.showMessage(this,StoreParams.res.getString("no_security"),
					StoreParams.res.getString("Insufficient_security"),-1,0);
		}
		
		
	}

    /**
     * Same flow as transferSearch, but the search field's own text becomes the barcode.
     */
    public void purchOrderSearch() {
        
        if( hasSecurity(11147L,0) ) {
            if( sParams.checkIConn() ) {
                ((PaTransferIn)paBody).tfPurchOrderSearch.clear();
                boolean wasOnline = sParams.checkIConn();
                ((PaTransferIn)paBody).tfPurchOrderSearch.doSearch();
                if (wasOnline && !sParams.checkIConn())
                    DlgMessage.showMessage(this,StoreParams.res.getString("online_search_error"),
                            StoreParams.res.getString("Error"),-1,0);
                if( ((PaTransferIn)paBody).tfPurchOrderSearch.getidx() > 0 ) {
                    ((PaTransferIn)paBody).tfBarcode.setText(((PaTransferIn)paBody).tfPurchOrderSearch.getText());
                    ((PaTransferIn)paBody).tfBarcode_actionPerformed(null);
                }
            } else {
                DlgMessage.showMessage(this,StoreParams.res.getString("must_be_online"),StoreParams.res.getString("Offline"),-1,0);
            }
        } else {
            DlgMessage.showMessage(this,StoreParams.res.getString("no_security"),
                    StoreParams.res.getString("Insufficient_security"),-1,0);
        }
    }
	
	/**
	 * Uses the same security code as purchOrderSearch; a hit becomes "O" plus the index string,
	 * e.g. "O57".
	 */
	public void transferOrderSearch() {
		if( hasSecurity(11147L,0) ) {
			if( sParams.checkIConn() ) {
				((PaTransferIn)paBody).tfTransferOrderSearch.clear();
				boolean wasOnline = sParams.checkIConn();
				((PaTransferIn)paBody).tfTransferOrderSearch.doSearch();
				if (wasOnline && !sParams.checkIConn())
					DlgMessage.showMessage(this,StoreParams.res.getString("online_search_error"),
							StoreParams.res.getString("Error"),-1,0);
				if( ((PaTransferIn)paBody).tfTransferOrderSearch.getidx() > 0 ) {
					((PaTransferIn)paBody).tfBarcode.setText("O" + ((PaTransferIn)paBody).tfTransferOrderSearch.getidxStr());
					((PaTransferIn)paBody).tfBarcode_actionPerformed(null);
				}
			} else {
				DlgMessage.showMessage(this,StoreParams.res.getString("must_be_online"),StoreParams.res.getString("Offline"),-1,0);
			}
		} else {
			DlgMessage.showMessage(this,StoreParams.res.getString("no_security"),
					StoreParams.res.getString("Insufficient_security"),-1,0);
		}
	}
	
	/**
	 * Set the status bar text
	 */
	public void setStatusText( String msg ) {
		((PaTransferFoot)paFoot).statusBar.setText(msg);
	}

	/**
	 * Set the status bar text
	 */
	public void setStatusMsg( String msg ) {
		((PaTransferFoot)paFoot).statusBar.setMessage(msg);
	}

	/**
	 * Clears the footer status bar.
	 */
	public void resetStatus() {
		((PaTransferFoot)paFoot).statusBar.reset();
	}
	
	/**
	 * Check if the transction is void
	 */
	public boolean isVoid() {
		// Void only when all three hold: no lines, no transfer number and a blank docket field.
		if( (((PaTransferIn)paBody).tblStyles.getRowCount() == 0) && (transnum == null) && (((PaTransferIn)paBody).tfDock.getText().equals("")) ) {
			 return true;
		}
		return false;
	}
	
	/**
	 * Set all fields and tables, to the given editable state.
	 */
	protected void setEditable( boolean peditable ) {

		// The superclass runs first, and the editable field it sets, not the parameter, drives the
		// widgets below.
		super.setEditable(peditable);
		
		((PaTransferIn)paBody).tblStyles.setEditable(editable);
		
		((PaTransferIn)paBody).tfWhse.setEnabled(editable);
		((PaTransferIn)paBody).tfSupplier.setEnabled(editable);
		((PaTransferIn)paBody).tfDock.setEnabled(editable);
		
		((PaTransferFoot)paFoot).bComplete.setEnabled(editable);
		((PaTransferFoot)paFoot).bDelete.setEnabled(editable);
		((PaTransferFoot)paFoot).bDirect.setEnabled(editable);
		((PaTransferFoot)paFoot).bRecAll.setEnabled(editable);
		
	}
	
	/**
	 * Populate the screen from a transaction element
	 */
	public boolean populate(Element trans) {

		// Fills the screen from a saved transaction element and ends read-only. Any exception,
		// such as a missing attribute causing a null dereference, is logged and gives false.
		try {
			if( !super.populate(trans) ) {
				return false;
			}
				
			// Used in the docket label when widx is absent or unmatched, e.g. store "012" and
			// docket "345" give "D012345".
			String storeno = "000";
			
			if (trans.getAttribute("widx") != null) {
				Store store = ((PaTransferIn) paBody).getTransferInStore(trans.getAttribute("widx").getLongValue());
				if (store != null) 
					storeno = store.getStoreNo();
			}

			((PaTransferIn) paBody).tfWhse.clear();
			((PaTransferIn) paBody).tfSupplier.clear();
			
			// For supplier receipts the docket field takes trans_number and the supplier is found
			// by a linear scan of the loaded suppliers.
			if ((transType == 248) || (transType == 251)) {

				((PaTransferIn)paBody).tfDock.setText(trans.getAttribute("trans_number").getValue());
				
				if (trans.getAttribute("supplieridx") != null) {

					boolean bFound = false;
					
					for (int j=0;j<((PaTransferIn)paBody).suppliers.size();j++) {
					
						if (((PaTransferIn)paBody).suppliers.elementAt(j).getIdx() == trans.getAttribute("supplieridx").getLongValue()) {
							((PaTransferIn)paBody).tfSupplier.setAll(
									((PaTransferIn)paBody).suppliers.elementAt(j).getIdx(),
									((PaTransferIn)paBody).suppliers.elementAt(j).getCode(),
									((PaTransferIn)paBody).suppliers.elementAt(j).getName());
							
							bFound = true;
							break;
						}
					
					}

					// If the supplier is not in the local list, loading stops with an error
					// instead of showing a blank supplier.
					if( !bFound ) {
						Object []objs = {"\n"};
						DlgMessage.showMessage(this,MessageFormat.format(StoreParams.res.getString("Unable_retrieve_no_supplier_sec"),objs),
								StoreParams.res.getString("Error"),0);
						return false;
					}

				} 
			} else {
				
				// For transfers, an unknown source warehouse leaves the field cleared without
				// failing.
				if (trans.getAttribute("from_widx") != null) {
				
					Store store = ((PaTransferIn) paBody).getTransferInStore(trans.getAttribute("from_widx").getLongValue());

					if (store != null) {
						((PaTransferIn) paBody).tfWhse.setAll(
								store.getWidx(),
								store.getCode(),
								store.getName());
					} else {
						((PaTransferIn) paBody).tfWhse.clear();
					}
				
				} 
				
			}
			
			((PaTransferIn) paBody).lFeedBack2.setText(StoreParams.res.getString("Docket_") + " D" + storeno + trans.getAttribute("docket_number").getValue());
						
			// The table is loaded first, then original quantities are zeroed before db_populateQty
			// applies stored quantities for this transaction.
			if( !((PaTransferIn) paBody).tblStyles.populate(trans) ) {
				((PaTransferIn) paBody).tfBarcode.setText(StoreParams.res.getString("Error_loading"));
				return false;
			}
			((PaTransferIn) paBody).tblStyles.setOrigQtys(0.0);

			((PaTransferIn) paBody).db_populateQty(trans.getAttribute("trans_number").getValue(),trans.getAttribute("vhidx").getValue());
			if (trans.getAttribute("carrier") != null)
				carrier = new Carrier(trans.getAttribute("carrier").getLongValue());
			
			((PaTransferIn) paBody).update();
			
			// Loaded transactions are shown read-only.
			setEditable(false);
			
			return true;
		} catch( Exception e) {
			PosUtils.logError(e);
		}
		
		return false;
	}

	/**
	 * Prints the transaction identified by vhidx; the receipt is closed whether or not it was
	 * valid.
	 */
	public void printReceipt(boolean reprint) {
		
		Receipt r1 = new Receipt(this,
				StoreParams.res.getString("Printing_Transfer"),false,
				sParams.getDocketConnection(),
				vhidx,reprint);
			
		if( r1.isValidReceipt() ) {
			r1.PrintTransferIn();
		} else {
			Object []objs = {"\n"};
			DlgMessage.showMessage(this,MessageFormat.format(StoreParams.res.getString("Unable_retrieve"),objs),
					StoreParams.res.getString("Error"),0);
		}
		
		r1.close();
		
	}
	
	/**
	 * Print check list
	 */
	public void printCheckList() {
		// Passes 0 as the transaction id and prints from transRoot.
		Receipt r1 = new Receipt(this, StoreParams.res.getString("Printing_Check"), false, sParams.getDocketConnection(), 0, false);
		r1.printTransferChecklist(transRoot);
		r1.close();
	}
	
	/**
	 * Receive all lines
	 */
	protected void receiptAll() {
		// Receiving all lines requires both security and an online connection, checked in that
		// order.
		if( hasSecurity(11118L,0) ) {
			if( !sParams.checkIConn() ) {
				DlgMessage.showMessage(this,StoreParams.res.getString("must_be_online"),StoreParams.res.getString("Offline"),-1,0);
			} else {
				((PaTransferIn)paBody).receiptAll();
			}
		} else {
			DlgMessage.showMessage(this,StoreParams.res.getString("no_security"),
					StoreParams.res.getString("Insufficient_security"),-1,0);
		}
	}
	
	/**
	 * For supplier receipts the transaction number is the docket text; other types keep their
	 * existing transnum.
	 */
	protected void setTransnum() {
		if( (transType == 251)
				|| (transType == 248) ) {
			transnum = ((PaTransferIn)paBody).tfDock.getText();
		}
	}

	@Override
	public void processLogin() {
		// Nothing to do on login.
	}
	
	/**
	 * Any note whose type table index is 23, the value passed with RET_TRANH to
	 * CopyLikeReferences, recolours the feedback; voidTrans restores the default colour.
	 */
	public void notesSet() {
		for (int i=0;i<notes.size();i++) {
			Note note = notes.elementAt(i);
			if( note.noteType.getTblidx() == 23L ) {
				((PaTransferIn)paBody).lFeedBack.setForeground(notesColor);
			} 
		}
	}

	/**
	 * Exit needs the superclass check only when the screen is editable and has lines; otherwise
	 * exit is allowed.
	 */
	public boolean checkExit() {
		if( editable && (((PaTransferIn)paBody).tblStyles.model.getData().size() > 0) ) {
			return super.checkExit();
		}
		return true;
	}

	@Override
	public void refreshImage() {
		((PaTransferIn)paBody).tblStyles.RefreshImage();		
	}

	/**
	 * Passes imported barcodes to the body panel for the same processing as scanned ones.
	 */
	public void ImportBarcodes(Vector<String> vBarcodes) { 
		((PaTransferIn)paBody).processBarcodes(vBarcodes);
	}

}
