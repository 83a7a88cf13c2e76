package jpos.pay;

import bass.eftpos.ETran;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PosDateFormatter;
import jpos.PosFrame;
import jpos.PosMenuController;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.SystemSettings;
import jpos.basscom.DecBuffer;
import jpos.basscom.utils.Utils;
import jpos.custorder.DeliveryInfo;
import jpos.pay.eftpos.EFTRecoveryDlg;
import jpos.pay.eftpos.EftposUtils;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class PayUtils {

	public enum ReceiptDeliveryMethod {
		EMAIL_ONLY,
		EMAIL_AND_PRINT,
		PRINT_ONLY,
		SMS_ONLY,
		EMAIL_AND_SMS,
		SMS_AND_PRINT,
		EMAIL_AND_SMS_AND_PRINT
	}
	
	static long savedInactiveLogoffTime = 0;
	static boolean isLoginTimeoutEnabled = true;
	
	// *** Default rounding payment type ***
	private static PayType defaultRoundingPayType = null;


	public static PayType getDefaultRoundingPayType() {
		// Load up the default payment type
		if (defaultRoundingPayType == null) {
			Vector<PayType> vPayTypes = PayTypes.getSalePayTypes(new PayTypeFilter());
			for (int i=0;i<vPayTypes.size();i++) {
				defaultRoundingPayType = (PayType)vPayTypes.get(i);
				if (defaultRoundingPayType.round) 
					break;
			}
		} 	
		return defaultRoundingPayType;
	}



	/**
	 * Method to fill in next & final payment dates.
	 *
	 * @param  pTransRoot  the trantype XML element
	 * @param  pNextPayDate  receives the next payment date
	 * @param  pFinalPayDate  receives the final payment date
	 */
	public static void getLaybyDates(Element pTransRoot,PosDateFormatter pNextPayDate,PosDateFormatter pFinalPayDate){
		Attribute dateAtt = null;
		if (pTransRoot!=null && pTransRoot.getChildren("payments").size()>0) {
			// The next due date comes from layby_payduedates/payment_due, falling back to trand.
			// The final date comes from layby_due, also falling back to trand.
			dateAtt = pTransRoot.getChild("layby_payduedates")==null?pTransRoot.getAttribute("trand"):pTransRoot.getChild("layby_payduedates").getAttribute("payment_due");
			
			// A missing or unparsable date is ignored, and the formatter keeps whatever value it
			// had before.
			try { pNextPayDate.setTimestampInternal(dateAtt.getValue()); } catch (Exception e) {}
			dateAtt    = pTransRoot.getAttribute("layby_due") == null? pTransRoot.getAttribute("trand") : pTransRoot.getAttribute("layby_due");
			try { pFinalPayDate.setTimestampInternal(dateAtt.getValue()); } catch (Exception e) {}
			
			//Truncate the times
			PosDateFormatter.truncateTime(pNextPayDate.getTimestamp());
			PosDateFormatter.truncateTime(pFinalPayDate.getTimestamp());
		} else {
					// With no root or no payments, both dates are cleared.
					pNextPayDate.setTimestampInternal("");
					pFinalPayDate.setTimestampInternal("");
		}

	}



	/**
	 * Makes tab and enter move the selection forwards, and shift-tab backwards,
	 * through the editable cells of the table, wrapping around at the ends.
	 */
	public static void setTableTabing(JTable pTbl){
		// Get the current selection model of the table
		final JTable t = pTbl;

		// Row selection must be allowed for changeSelection to move the selection to the cell
		// found below.
		t.setRowSelectionAllowed(true);
        
		// Workaround for Java (J)TAble tab traversal bug. 
		// Get the current action mapping for the table
		final InputMap inpMap = t.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
        final KeyStroke ksTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
		final KeyStroke ksEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

		// The original tab action runs first to step one cell. The loop then skips forward over
		// cells that cannot be edited.
		final Action oldTabAction = t.getActionMap().get(inpMap.get(ksTab));
		
        // Override tab action		
		Action newTabAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) { 
				// Do old action 
				oldTabAction.actionPerformed(e);

				// Get the new selection
				JTable table = (JTable)e.getSource();
				int rowCount = table.getRowCount();
				int columnCount = table.getColumnCount();
				int row = table.getSelectedRow();
				int column = table.getSelectedColumn();
				while (!table.isCellEditable(row, column)) {
					column += 1;

					//carry on to the next row after the last column
					if (column == columnCount) {column = 0; row += 1;}

					//proceed to the first row if we are past the last row
					if (row == rowCount)
						row = 0;						

					// Check for loopback
					if (row == table.getSelectedRow() && 
						column == table.getSelectedColumn())
					break;
				}

				// Place cursor on selected cell
				table.editCellAt(row, column);
				table.changeSelection(row, column, false, false);
			}
		};
		
		t.getActionMap().put(inpMap.get(ksTab)		, newTabAction);
		// Enter is rebound to the same action, so it moves exactly like tab.
		t.getActionMap().put(inpMap.get(ksEnter)	, newTabAction);
  
        //new action for shift+tab
		final KeyStroke ksShiftTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK);

		final Action oldShiftTabAction = t.getActionMap().get(inpMap.get(ksShiftTab));
		
        // Override shift-tab action		
		Action newShiftTabAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) { 
				// Do old action 
				oldShiftTabAction.actionPerformed(e);

				// Get the new selection
				JTable table = (JTable)e.getSource();
				int rowCount = table.getRowCount();
				int columnCount = table.getColumnCount();
				int row = table.getSelectedRow();
				int column = table.getSelectedColumn();
				while (!table.isCellEditable(row, column)) {
					column -= 1;

					//carry on to the previous row before the first column
					if (column < 0) {column = columnCount-1; row -= 1;}

					//proceed to the last row if we are before the first row
					if (row < 0)
						row = rowCount-1;						

					// Check for loopback
					if (row == table.getSelectedRow() && 
						column == table.getSelectedColumn())
					break;
				}

				// Place cursor on selected cell
				table.editCellAt(row, column);
				table.changeSelection(row, column, false, false);
			}
		};
		
		//set the mapped key for table shift-tab to this function...
		t.getActionMap().put(inpMap.get(ksShiftTab), newShiftTabAction);

	}



	/**
	 * Joins storno & trans_number.
	 *
	 * @param  pTransRoot  the trantype XML element
	 *
	 * @return String the joined number, empty if it cannot be built
	 */
	public static String getTransNumber(Element pTransRoot) {
		String transNumber = "", storeNo = "", fullTransNumber = null;
		try {
			// A missing widx gives store number 000. Any failure, such as an unknown store,
			// returns an empty string.
			storeNo = pTransRoot.getAttribute("widx") != null ? SP.sParams.getStore(pTransRoot.getAttribute("widx").getLongValue()).getStoreNo() : "000";
			transNumber = pTransRoot.getAttribute("trans_number") != null ? pTransRoot.getAttribute("trans_number").getValue() : "";
			fullTransNumber = storeNo + transNumber;
		} catch (Exception e) {}
		return fullTransNumber == null ? "" : fullTransNumber;
	}



	/**
	 * Joins storno & docket_number.
	 *
	 * @param  pTransRoot  the trantype XML element
	 *
	 * @return String the joined number, empty if it cannot be built
	 */
	public static String getDocketNumber(Element pTransRoot) {
		String docketNumber = "", storeNo = "", fullDocketNumber = null;
		try {
			storeNo = pTransRoot.getAttribute("widx") != null ? SP.sParams.getStore(pTransRoot.getAttribute("widx").getLongValue()).getStoreNo() : "000";
			docketNumber = pTransRoot.getAttribute("docket_number") != null ? pTransRoot.getAttribute("docket_number").getValue() : "";
			// For example, store 012 and docket 345 give D012345.
			fullDocketNumber = "D"+storeNo + docketNumber;
		} catch (Exception e) {}
		return fullDocketNumber == null ? "" : fullDocketNumber;
	}



	/**
	 * Get the last layby RetTranP from XML.
	 *
	 * @param  pOldTendersXML tendersXML
	 *
	 * @return the layby RetTranP of the last payments if it has a negative amount, otherwise null
	 */
    public static RetTranP tendersXMLToLastLaybyRetTranP(List<?> pOldTendersXML) { 
		Element elem;
		RetTranP retTranP = null;
		if (pOldTendersXML != null) {
			try {
				// A list with a single payments element never yields a result.
				if (pOldTendersXML.size() > 1) {
					// Only the last set of payments is checked.
					for (int i = pOldTendersXML.size()-1; i < pOldTendersXML.size(); i++) {
						elem = (Element)pOldTendersXML.get(i);
				
						List<?> subTenders = elem.getChildren("tender");
						for (int j = 0; j < subTenders.size(); j++) {
							Element tenXML = (Element)subTenders.get(j);						
							long payTyIdx = tenXML.getAttribute("payment_typeidx").getLongValue();
							try {
								if (PayTypes.getPayType(payTyIdx).idx == 457 || PayTypes.getPayType(payTyIdx).idx == 643) {
									
									retTranP  = new RetTranP(elem, tenXML);
									
									//Check if this is possibly a pickup of layby goods - we're only interested if it's a pickup
									if (  retTranP.getAmount() >= 0.00 ) 
										retTranP = null;
									
									// Returns on the first tender of type 457 or 643. A later
									// matching tender in the same element is never checked, even
									// when this one was non-negative and the result is null.
									return retTranP;	
								}
							} catch (Exception e) { PosUtils.logError(e); }
						}
					}
				}
			} catch (DataConversionException e) { PosUtils.logError(e); }
			catch (Exception e) { PosUtils.logError(e); }
		}
			
		return retTranP;
	}
	/**
	 * Get Vector of RetTranps from XML.
	 *
	 * @param  pOldTendersXML tendersXML
	 * @param  vOldRetTranPs
	 * @return the oldPaymentTotal amount
	 */
	//convert the tenders_xml dom object into a vector of RetTranP
    public static double tendersXMLToVRetTranPs(List<?> pOldTendersXML, Vector<RetTranP> vOldRetTranPs) {
		double nOldPaymentTotal = 0.00;
		// The caller's vector is cleared first, so its earlier contents never survive.
		vOldRetTranPs.removeAllElements();
		Element elem;
		RetTranP jRetTran;
		if (pOldTendersXML != null) {
			try {
				// Run down the tree of payments.
				for (int i = 0; i < pOldTendersXML.size(); i++) {
					elem = (Element)pOldTendersXML.get(i);
			
					List<?> subTenders = elem.getChildren("tender");
					// Add the RetTranP to the sale
					Hashtable<PayType, RetTranP> htTenders = new Hashtable<PayType, RetTranP>();
					for (int j = 0; j < subTenders.size(); j++) {
						Element tenXML = (Element)subTenders.get(j);						
						// A tender with no payment_typeidx fails here, outside the per-tender
						// catch. The outer catch then ends the whole scan, and the vector and
						// total keep only what was gathered so far.
						long payTyIdx = tenXML.getAttribute("payment_typeidx").getLongValue();
						try {
							// Either the payment type is not excluded or it is one of the specially included types
							if (!PayTypes.getPayType(payTyIdx).isExcluded || PayTypes.getPayType(payTyIdx).idx == 518 || PayTypes.getPayType(payTyIdx).idx == 647) {
								jRetTran  = new RetTranP(elem, tenXML);
								
								RetTranP retTranPInHash = (RetTranP)htTenders.get(jRetTran.getPayType());
								if (retTranPInHash != null) {
									// The merged amount grows, but the output vector keeps its
									// single entry. For example, two 20.00 cash tenders in one
									// element give one entry of 40.00, and the returned total is
									// 40.00.
									retTranPInHash.setAmount(retTranPInHash.getAmount() + jRetTran.getAmount());
									// Merged eftpos tenders drop their transaction unless it is an Adyen one with a STAN
									if (retTranPInHash.getPayType().isEFT && (retTranPInHash.getETran() == null || retTranPInHash.getETran().getStan().equals("") || !retTranPInHash.getETran().getPaymentGWProvider().equalsIgnoreCase("adyen")))
										retTranPInHash.eftposTran = null;
								} else {
									vOldRetTranPs.addElement(jRetTran);
									htTenders.put(jRetTran.getPayType(), jRetTran);
								}

								// The total counts every included tender, whether it was merged or
								// added as a new entry.
								nOldPaymentTotal += jRetTran.getAmount();
							}
						} catch (Exception e) { PosUtils.logError(e); }
					}
				}
			} catch (DataConversionException e) { PosUtils.logError(e); }
			catch (Exception e) { PosUtils.logError(e); }
		}
		// With Adyen, EFT entries are relabelled with their wallet pay type when one is found.
		// This happens after merging, so merging is by the original EFT type.
		if (SP.sParams.isEftposProviderAdyen())
			for (int i=0; i < vOldRetTranPs.size(); i++) {
				if (vOldRetTranPs.get(i).getPayType().isEFT) {
					PayType eftWallet = PayTypes.getEftposWalletPayType(vOldRetTranPs.get(i));
					if (eftWallet != null)
						vOldRetTranPs.get(i).setPayType(eftWallet);
				}
			}
		return nOldPaymentTotal;
	}


	/**
	 * Get the layby total from XML.
	 *
	 * @param  pOldTendersXML tendersXML
	 *
	 * @return the layby total amount
	 */
	//convert the tenders_xml dom object into a layby money  value
    public static double getLaybyTotal(List<?> pOldTendersXML) {
		double nOldLaybyTotal = 0.00;
		Element elem;
		RetTranP jRetTran;
		if (pOldTendersXML != null) {
			try {
				// Run down the tree of payments.
				for (int i = 0; i < pOldTendersXML.size(); i++) {
					elem = (Element)pOldTendersXML.get(i);
			
					List<?> subTenders = elem.getChildren("tender");
					for (int j = 0; j < subTenders.size(); j++) {
						Element tenXML = (Element)subTenders.get(j);						
						long payTyIdx = tenXML.getAttribute("payment_typeidx").getLongValue();

						// Only tenders of type 456 or 642 count toward the total. A conversion
						// error stops the scan and returns the partial sum.
						if (payTyIdx == 456 || payTyIdx == 642) {
							jRetTran  = new RetTranP(elem, tenXML);
							
							nOldLaybyTotal += jRetTran.getAmount();
						}
					}
				}
			} catch (DataConversionException e) { PosUtils.logError(e); }
			catch (Exception e) { PosUtils.logError(e); }
		}
		return nOldLaybyTotal;
	}


	/**
	 * Remove leading & trailing spaces and non-printable characters.
	 *
	 * @param  sIn  the string to trim
	 *
	 * @return String cleaned string
	 */
	public static String trimCleanUp(String sIn) {
		StringBuffer sOut = new StringBuffer();
		try {
			sOut.append(sIn);
			//Remove non-printable characters
			int nLength = sOut.length();
			for (int i = 0; i < nLength; i++) {
				// Every character outside space to tilde is dropped. After a deletion the index
				// steps back, so the character that shifted into place is checked too.
				if (sOut.charAt(i) < ' ' || sOut.charAt(i) > '~') {
					sOut.deleteCharAt(i);
					nLength = sOut.length();
					i--;
				}
			}
			
			//also remove any trailing or leading white space
			for (int i = sOut.length() - 1; i > 0 && sOut.charAt(i) == ' '; --i) {
				sOut.deleteCharAt(i);
			}
			// The index stays at 0, so the first character keeps being deleted while it is a
			// space.
			for (int i = 0; i < sOut.length() && sOut.charAt(i) == ' '; --i, i++) {
				sOut.deleteCharAt(i);
			}
		} catch (Exception e) {
			PosUtils.logError(e);
			// Any failure returns an empty string.
			sOut.setLength(0);
		}
		return sOut.toString();
	}
	
	
	/**
	 * Gets the current balance for the person attached to the current SALES frame.
	 * 
	 * @param flgParent
	 * @param frSales
	 * @return balance has a value of zero if cannot work out - could be -neagitve though!
	 */
	public static DecBuffer getBalance(JDialog flgParent, FrSales frSales){
		DecBuffer balance = new DecBuffer();
		try{
			Element person = frSales.getPerson();
			//call the op query for the latest info
			SP.sParams.root  = SP.sParams.OnlineQueryProvider.getOnlineQuery("cust", person.getAttribute("custidx").getValue()).getXML();
			if (SP.sParams.root != null) {
				Element cust = (Element)SP.sParams.root.clone();
				if (cust.getAttribute("custidx") == null) {
					DlgMessage.showMessage(flgParent, SP.getRS("no_cust_dets"), SP.getRS("Error"), 0);
				} else {
					balance.setValue(cust.getAttribute("balance").getDoubleValue());
				}
			}
		}catch (Exception e) {}// don't want to affect program if balance check fails, so just return zero amoutn
		return balance;
	}


	/**
	 * Search the database for possible eftpos transactions
	 * that have been interupted by a shutdown or loss of connection
	 * table: eftpos_incomplete_det
	 */
	public static void checkEFTsInProgessDet(Window parent){
		try{
			String sql = "SELECT D.VSHIDX, D.CRDT, D.REQUEST_ID, P.PAYMENT_AMOUNT, P.EFTPOS_ATTEMPTS, RP.VSHIDX AS REVERSING_VSHIDX " +
						 "FROM EFTPOS_INCOMPLETE_DET D " +
						 "JOIN RET_TRANP P ON D.VSHIDX = P.VSHIDX " +
						 "LEFT JOIN RET_TRANP RP ON D.REVERSING_VSHIDX = RP.VSHIDX " +
						 "WHERE D.TILL_NUMBER = ?";
            try (PreparedStatement stmtDetails = SP.sParams.conn.prepareStatement(sql)) {
                stmtDetails.setString(1,SP.sParams.tillnum);
                try (ResultSet resultDetails =  stmtDetails.executeQuery()) {
                    // Only the first incomplete row for this till is handled per call. Any other
                    // rows stay in the table until a later call.
                    if (resultDetails.next()) {
                        long vshidx = resultDetails.getLong("VSHIDX");
                        Timestamp createdDate = resultDetails.getTimestamp("CRDT");
                        double amount = resultDetails.getDouble("PAYMENT_AMOUNT");
                        int lastAttemptCount = resultDetails.getInt("EFTPOS_ATTEMPTS");
                        String requestId = resultDetails.getString("REQUEST_ID");
                        String lastTransactionReference = Long.toString(vshidx);
                        // JDBC getLong returns 0 for SQL NULL. A value above 0 therefore means the
                        // LEFT JOIN found a reversed payment, and this payment is a reversal.
                        long reversingVshidx = resultDetails.getLong("REVERSING_VSHIDX");
                        // With Adyen, the terminal is queried by the stored request id. Otherwise
                        // the payment's VSHIDX, as text, is the reference compared against the
                        // terminal.
                        if (SP.sParams.isEftposProviderAdyen() && requestId != null && !requestId.isEmpty())
                            lastTransactionReference = requestId;
                        EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), "Found incomplete eftpos transaction" +
                                "\nTransaction Reference: " + lastTransactionReference + ", Date/Time: " + createdDate.toString());
                        String lastReceipt = null;
                        boolean lastTransactionSuccessful = false;
                        // Tyro and POSNET don't have a get_last_transaction_details so you have to do a manual check to handle restarts during payments
                        boolean manualConfirmationRequired = SP.sParams.eftpos.getProviderName().equals("Tyro") || SP.sParams.eftpos.getProviderName().equals("POSNET");
                        // This loop repeats until the database step succeeds. Each continue goes
                        // back to the top, either to retry the automatic lookup or to fall back to
                        // asking the user. Only the break after the commit leaves the loop.
                        while (true) {
                            if (manualConfirmationRequired) {
                                EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), "Asking user to determine result of last Eftpos transaction...");
                                // If the manual requirement was forced because there were problems determining it then we need to initialise the receipt
                                lastReceipt = "Receipt is unavailable";
                                String question = "";
                                if (reversingVshidx > 0) { // If it's a reversal transaction
                                    question = MessageFormat.format(SP.getRS("eftpos_recovery_manual_confirmation_reversal"), SP.sParams.eftpos.getProviderName(), "\n", SP.sParams.currFormat.format(amount));
                                }
                                else {
                                    question = MessageFormat.format(SP.getRS("eftpos_recovery_manual_confirmation"), SP.sParams.eftpos.getProviderName(), "\n", SP.sParams.currFormat.format(amount));
                                }
                                // A result of 0 from the dialog records the payment as successful.
                                // Any other result records it as not successful.
                                if (DlgMessage.showMessage(PosMenuController.getInstance().getOpenFrame(), question, StoreParams.res.getString("eftpos_recovery"), 0, 3) == 0) {
                                    lastTransactionSuccessful = true;
                                    EftposUtils.logInfo(SP.sParams.conn, lastTransactionReference, EftposUtils.Action.INFORMATION, "User manually determined that the transaction was successful");
                                }
                                else {
                                    EftposUtils.logInfo(SP.sParams.conn, lastTransactionReference, EftposUtils.Action.INFORMATION, "User manually determined that the transaction was not successful");
                                }
                            }
                            else {
                                EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), "Attempting to automatically determine result of last Eftpos transaction...");
                                StringBuffer sbResult = new StringBuffer();
                                if (!SP.sParams.eftpos.getLastTransactionDetails(parent, lastTransactionReference, lastAttemptCount, sbResult)) {
                                    String message = "Unable to get last EFTPOS transaction details\n" + sbResult;
                                    EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), message);
                                    // Payment Express carries on with the transaction treated as not successful
                                    if (!SP.sParams.eftpos.getProviderName().equalsIgnoreCase("Payment Express")) {
                                        // Option 0 retries the lookup on the next pass. Any other
                                        // answer switches to manual confirmation before retrying.
                                        if (DlgMessage.showMessage(PosMenuController.getInstance().getOpenFrame(), SP.getRS("eftpos_recovery_retry_get_last"), SP.getRS("eftpos_recovery"), 0, 3) != 0)
                                            manualConfirmationRequired = true; // Force fallback
                                        continue;
                                    }
                                }
                                else {
                                    // Print a receipt for the transaction that was completed
                                    String sEftposRef = Utils.stringReplace(SP.sParams.eftpos.getLastTranRef(), " ", "");
                                    EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), "Reprinting last receipt");
                                    if (!SP.sParams.eftpos.reprintLast()) {
                                        String message = "Unable to reprint last EFTPOS transaction details\n" + sbResult;
                                        EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), message);
                                    }
                                    lastReceipt = SP.sParams.eftposReceipt;
                                    if (lastReceipt == null || lastReceipt.isEmpty())
                                        lastReceipt = "Receipt is unavailable";
                                    EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), "Last transaction reference: " + sEftposRef +
                                            "\nLast transaction receipt:\n" + lastReceipt);
                                    // The payment counts as successful only when the terminal's
                                    // last reference, with spaces removed, equals ours and the
                                    // terminal reports success. A success with another reference
                                    // still counts as a mismatch.
                                    if (lastTransactionReference.equals(sEftposRef) && SP.sParams.eftpos.getLastTranSuccessful()) {
                                        lastTransactionSuccessful = true;
                                    }
                                    else {
                                        PosDateFormatter dateFormatter = new PosDateFormatter(createdDate, 3, 3, 2);
                                        String message = "Mismatch on last eftpos transaction.\nLast AP21POS transaction reference = \"" + lastTransactionReference + "\".\nLast eftpos machine reference = \"" + sEftposRef + "\".\nTransaction timestamp = " + dateFormatter.toString();
                                        EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), message);
                                        // Adyen carries on with the transaction treated as not successful
                                        if (!SP.sParams.isEftposProviderAdyen()) {
                                            manualConfirmationRequired = true; // Force fallback
                                            continue;
                                        }
                                    }
                                }
                            } // End non-manual conformation

                            // Begin Local Database Transaction
                            try {
                                // Everything from here to the commit is one database transaction.
                                // On any failure it is released and the exception is rethrown to
                                // the outer catch, which logs it. The EFTPOS_INCOMPLETE_DET row
                                // then survives, so the same payment is checked again on the next
                                // call.
                                PosUtils.startTrans(SP.sParams.conn);
                                // If the transaction was successful then update the RET_TRANP records with the new info
                                if (lastTransactionSuccessful) {
                                    EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), "Last eftpos transaction was successful" +
                                            "\nUpdating RET_TRANP table with reprinted receipt info" +
                                            "\nVSHIDX: " + vshidx);
                                    // Insert new blob record
                                    long nBlobidx = (SP.sParams.nextVal("XBLOBTEXT")) * -1;
                                    sql = "INSERT INTO BLOBTEXT(BLOBIDX, BLOBTEXT) VALUES(?, ?)";
                                    try (PreparedStatement stmtBlobText = SP.sParams.conn.prepareStatement(sql)) {
                                        stmtBlobText.setLong(1, nBlobidx);
                                        stmtBlobText.setString(2, lastReceipt);
                                        stmtBlobText.executeUpdate();
                                    }
                                    String eftposStan = null;
                                    // A STAN is stored only for Adyen. Other providers write NULL
                                    // into EFTPOS_STAN.
                                    if (SP.sParams.isEftposProviderAdyen())
                                        eftposStan = String.valueOf((Object) SP.sParams.eftpos.getLastTranAdditionalData());
                                    // Update RET_TRANP
                                    sql = "UPDATE RET_TRANP SET EFTPOS_BLOBIDX = ?, EFTPOS_STAN = ? WHERE VSHIDX = ?";
                                    try (PreparedStatement stmtRetTranP = SP.sParams.conn.prepareStatement(sql)) {
                                        stmtRetTranP.setLong(1, nBlobidx);
                                        stmtRetTranP.setString(2, eftposStan);
                                        stmtRetTranP.setLong(3, vshidx);
                                        stmtRetTranP.executeUpdate();
                                    }
                                    if (reversingVshidx > 0) {
                                        EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), "Last eftpos transaction was a reversal on another transaction." +
                                                "\nDeactivating both RET_TRANP records" +
                                                "\nVSHIDX: " + vshidx +
                                                "\nREVERSED VSHIDX: " + reversingVshidx);
                                        // Inactivate the original record and current record
                                        SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE RET_TRANP SET \"ACTIVE\" = 0 WHERE VSHIDX = ? OR VSHIDX = ?", vshidx, reversingVshidx);
                                    }
                                } else {
                                    EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), "Last eftpos transaction was not successful" +
                                            "\n Inactivating RET_TRANP record" +
                                            "\nVSHIDX: " + vshidx);
                                    // If the transaction was not successful then inactivate the RET_TRANP record since it's no longer necessary
                                    sql = "UPDATE RET_TRANP SET \"ACTIVE\" = 0 WHERE VSHIDX = ?";
                                    try (PreparedStatement stmtRetTranP = SP.sParams.conn.prepareStatement(sql)) {
                                        stmtRetTranP.setLong(1, vshidx);
                                        stmtRetTranP.executeUpdate();
                                    }
                                }
                                // UPDATE THE DATABASE... this is the important part!
                                // Delete the record from the incomplete eftpos details, it's either been handled
                                //   or we are unable to handle it from this point anyway
                                EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), "Deleting from EFTPOS_INCOMPLETE_DET table" +
                                        "\nVSHIDX: " + vshidx);
                                // The incomplete row is removed whatever the outcome, so a handled
                                // payment is never offered for recovery again.
                                sql = "DELETE FROM EFTPOS_INCOMPLETE_DET WHERE VSHIDX = ? AND TILL_NUMBER = ?";
                                try (PreparedStatement stmtIncomplete = SP.sParams.conn.prepareStatement(sql)) {
                                    stmtIncomplete.setLong(1, vshidx);
                                    stmtIncomplete.setString(2, SP.sParams.tillnum);
                                    stmtIncomplete.executeUpdate();
                                }
                                PosUtils.endTrans(SP.sParams.conn);
                                break;
                            } catch (Exception ex) {
                                PosUtils.releaseTrans(SP.sParams.conn);
                                throw ex;
                            } // End Local Database Transaction
                        }   // End while loop
                    }	// End If
                }
            }
		} catch (Exception e) { 
			PosUtils.logError(e); 
		} 
	}
	
	
	
	/**
	 * Search the database for possible eftpos transactions
	 * that have been interupted by a shutdown or loss of connection
	 * table: eftpos_incomplete_hdr
	 */
	public static boolean checkEFTsInProgessHdr() {
		boolean foundIncompleteTrans = false;
		try{			
			
			String sql = "SELECT E.VHIDX, E.CRDT, W.STORENO, H.DOCKET_NUMBER \n"+
						 "FROM EFTPOS_INCOMPLETE_HDR E, RET_TRANH H, WHSE W \n"+
						 "WHERE E.TILL_NUMBER = ? AND E.VHIDX = H.VHIDX AND  W.WIDX = H.WIDX "+
						 "ORDER BY H.VHIDX";
            try (PreparedStatement stmtHdr = SP.sParams.conn.prepareStatement(sql)) {
                stmtHdr.setString(1, SP.sParams.tillnum);
                try (ResultSet resultHdr = stmtHdr.executeQuery()) {
                    while (resultHdr.next()) {
                        // The result reports that incomplete headers existed, not that they were
                        // resolved.
                        foundIncompleteTrans = true;
                        long vhidx = resultHdr.getLong(1);
                        Timestamp createdDate = resultHdr.getTimestamp(2);
                        String storeNumber = resultHdr.getString(3);
                        String docketNumber = resultHdr.getString(4);
                        Vector<RetTranP> vRetTranPs = new Vector<>();
                        boolean bFoundDetails = false;
                        // Only active payment lines with an EFTPOS blob, meaning terminal
                        // transactions that completed, are offered for reversal. They come in the
                        // order they were taken.
                        sql = "SELECT P.VSHIDX, P.PAYMENT_TYPEIDX, P.PAYMENT_AMOUNT, P.CASHOUT_AMOUNT, P.EFTPOS_ACTYPE, P.EFTPOS_CARDTYPE, P.EFTPOS_STAN, EFTPOS_REFERENCE \n" +
                                "FROM RET_TRANP P \n" +
                                "WHERE P.\"ACTIVE\" = 1 AND P.EFTPOS_BLOBIDX IS NOT NULL AND P.VHIDX = ? \n" +
                                "ORDER BY P.SEQUENCE_NUMBER";
                        try (PreparedStatement stmtDets = SP.sParams.conn.prepareStatement(sql)) {
                            stmtDets.setLong(1, vhidx);
                            try (ResultSet resultDets = stmtDets.executeQuery()) {
                                while (resultDets.next()) {
                                    bFoundDetails = true;
                                    long vshidx = resultDets.getLong(1);
                                    long payTypeidx = resultDets.getLong(2);
                                    double eftposAmt = resultDets.getDouble(3);
                                    double eftposCashout = resultDets.getDouble(4);
                                    String accountType = resultDets.getString(5);
                                    String cardType = resultDets.getString(6);
                                    String eftposStan = resultDets.getString(7);
                                    String eftposReference = resultDets.getString(8);
                                    RetTranP rtpReversing = new RetTranP(PayTypes.getPayType(payTypeidx), eftposAmt);
                                    rtpReversing.setCashout(eftposCashout);
                                    rtpReversing.vshIdx.setValue(vshidx);
                                    rtpReversing.tranDate = createdDate;
                                    // The refund flag comes from the sign of the amount, and the
                                    // ETran is given absolute amounts. For example, a stored
                                    // -25.00 becomes a refund of 25.00.
                                    rtpReversing.eftposTran = new ETran(String.valueOf(vshidx), accountType, cardType, eftposAmt < 0, Math.abs(eftposAmt), Math.abs(eftposCashout), SP.sParams.storeCurrency.getCode(), "");
                                    // Generate a temporary transaction using the original STAN
                                    rtpReversing.eftposTran.setStan(eftposStan);
                                    // Only Adyen refunds carry the original EFTPOS reference
                                    // forward.
                                    if (SP.sParams.isEftposProviderAdyen() && eftposAmt < 0)
                                        rtpReversing.eftposTran.setReference(eftposReference);
                                    vRetTranPs.add(rtpReversing);
                                }

                            }
                        }
                        if (bFoundDetails) {
                            EFTRecoveryDlg eftRecoveryDlg = null;
                            eftRecoveryDlg = new EFTRecoveryDlg(PosMenuController.getInstance().getOpenFrame(), SP.getRS("eftpos_recovery"));
                            PosDateFormatter df = new PosDateFormatter(createdDate, 3, 3, 2);
                            String docketText;
                            // An empty docket number shows as Unassigned. Otherwise the text is D
                            // plus the store number plus the docket number.
                            if (docketNumber == null || docketNumber.length() == 0)
                                docketText = "Unassigned";
                            else
                                docketText = "D" + storeNumber + docketNumber;
                            eftRecoveryDlg.setSaleDets(vhidx, MessageFormat.format(SP.getRS("receipt_date"), docketText, df.toString()), vRetTranPs);
                            eftRecoveryDlg.setVisible(true);
                            // The header is deleted only when the recovery dialog succeeds. If the
                            // reversal fails, it stays and is offered again on the next check.
                            if (eftRecoveryDlg.getResult()) {
                                EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), "Eftpos reversal successful" +
                                        "\nVHIDX: " + vhidx);
                                deleteEftposIncompleteHdr(PosMenuController.getInstance().getOpenFrame(), vhidx);
                            } else {
                                EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), "Eftpos reversal unsuccessful" +
                                        "\nVHIDX: " + vhidx);
                            }
                        } else { // if no details then cancel!!!
                            EftposUtils.debugPoint(PosMenuController.getInstance().getOpenFrame(), "No lines to reverse" +
                                    "\nVHIDX: " + vhidx);
                            deleteEftposIncompleteHdr(PosMenuController.getInstance().getOpenFrame(), vhidx);
                            DlgMessage.showMessage(PosMenuController.getInstance().getOpenFrame(), MessageFormat.format(SP.getRS("last_trans_not_successful"), "\n"), SP.getRS("unexpected_shutdown_during_transaction"), 1);
                        }
                    }
                }
            }

		} catch (Exception e) { 
			PosUtils.logError(e); 
		}
		return foundIncompleteTrans;
	}
	
	
	
	/**
	 * Delete the incomplete header if not needed anymore
	 * @param parent
	 * @param vhidx
	 */
	public static void deleteEftposIncompleteHdr(Window parent, long vhidx) throws SQLException {
		EftposUtils.debugPoint(parent, "Deleting from EFTPOS_INCOMPLETE_HDR table" +
				"\nVHIDX: " + vhidx);
		String sql = "DELETE FROM EFTPOS_INCOMPLETE_HDR WHERE VHIDX = ?";
        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(sql)) {
            stmt.setLong(1, vhidx);
            stmt.executeUpdate();
        }
	}



	/**
	 * Find if a transaction has a credit note payment type on it
	 * @param vhidx
	 * @return
	 */
	public static boolean hasCreditNote(long vhidx) {
		boolean creditNotePresent = false;
		try{
			// Only active payments with a negative amount on a credit-note pay type count. Any
			// error returns false.
			String sql = "SELECT COUNT(*) FROM RET_TRANP P, RET_PAY_TYPES T WHERE P.PAYMENT_TYPEIDX = T.RCIDX AND P.\"ACTIVE\" = 1 AND T.IS_CREDIT_NOTE = 1 AND P.PAYMENT_AMOUNT < 0 AND P.VHIDX = ?";
            try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(sql)) {
                stmt.setLong(1, vhidx);
                try(ResultSet result = stmt.executeQuery()) {
                    if (result.next()) {
                        creditNotePresent = result.getInt(1) > 0;
                    }
                }
            }
		} catch (Exception e) { 
			PosUtils.logError(e);
		}
		return creditNotePresent;
	}
	
	
	/** Shows the GUI for entering email address or sms details for receipt delivery
	 * 
	 * @param parent
	 * @param origEmail initial Email from customer file
	 * @param origPhone initial phone from customer file
	 * @param country
	 */
	private static String email = ""; // return values
	private static String phone = ""; 
	public static ReceiptDeliveryMethod getReceiptDeliveryMethod(PosFrame parent, String origEmail, String origPhone, String country) {
		// The static email and phone are reset on every call. getEmail and getSms return what the
		// last dialog entered, or empty if no dialog was shown.
		email = "";
		phone = "";
		if (!SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PROMPT_FOR_DIGITAL_RECEIPT)) {
			return ReceiptDeliveryMethod.PRINT_ONLY; //System setting turned off, no need for other things to be checked
		}
		ReceiptDeliveryMethod deliveryMethod = ReceiptDeliveryMethod.PRINT_ONLY;
		if (SP.sParams.sPromptForEmailReceipt != null && SP.sParams.sPromptForEmailReceipt.length() > 0) { // this is a menu option so check the function is ticked on
			Vector<String> settings = new Vector<String>();
			// The setting is split on @. Token 0 is the default method. Token 1 enables email for
			// trans types 240 to 242, token 3 enables email, and token 4 enables SMS. Token 5 is
			// the delivery prompt and token 6 is the pickup prompt. With fewer than 3 tokens, the
			// dialog opens with email and SMS both off.
			int tokenCount = Utils.stringTokenize(SP.sParams.sPromptForEmailReceipt, "@", settings);
			boolean emailActive = false;
			boolean smsActive = false;
			if (tokenCount >= 1) {
				deliveryMethod = PayUtils.intToReceiptDeliveryMethod(PosUtils.intVal(settings.elementAt(0)));
				if (tokenCount >= 3) {
					//this is the new "@email@sms method so push the menu item enabled/disabled status
					if (tokenCount >= 4) {
						emailActive = PosUtils.intVal(settings.elementAt(3)) == 1;
						smsActive = tokenCount >= 5 && PosUtils.intVal(settings.elementAt(4)) == 1;
					}
					//sms can only be active if we have a active slypstream store id
					if (smsActive) {
						// SMS stays on only when a Slyp store id is set.
						String slypId = SP.sParams.getSlypStoreId();
						smsActive = slypId != null && !slypId.isEmpty();
					}
					if (parent.transType == 240 || parent.transType == 242 || parent.transType == 241) {
						//ticked box for email receipt delivery?
						if (PosUtils.intVal(settings.elementAt(1)) == 0) {
							return ReceiptDeliveryMethod.PRINT_ONLY;
						}
						//no sms on these transaction types
						smsActive = false;
					}
					
					//if delivery sale then do we have delivery receipt prompt turned on?
					if (parent.transType == 714 && ((FrSales)parent).deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY) {
						if (tokenCount < 6 || PosUtils.intVal(settings.elementAt(5)) == 0) {
							return ReceiptDeliveryMethod.PRINT_ONLY;
						}
						
						//no sms on delivery trans'
						smsActive = false;
					}
					
					//if delivery sale then do we have pickup receipt prompt turned on?
					if (parent.transType == 714 && ((FrSales)parent).deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP) {
						if (tokenCount < 7 || PosUtils.intVal(settings.elementAt(6)) == 0) {
							return ReceiptDeliveryMethod.PRINT_ONLY;
						}
						
						//no sms on pickup trans'
						smsActive = false;
					}

				}
				ReceiptDeliveryMethodDlg dlg = new ReceiptDeliveryMethodDlg(parent, deliveryMethod, emailActive, smsActive, origEmail, origPhone, country);
				deliveryMethod = dlg.getDeliveryMethod();
				email = dlg.getEmail();
				phone = dlg.getSms();
			}
		}
		return deliveryMethod;
	}
	
	
	/**
	 * These codes are what token 0 of the setting holds. They must stay in step with
	 * intToReceiptDeliveryMethod. A null argument throws from the switch.
	 */
	public static int ReceiptDeliveryMethodToInt(ReceiptDeliveryMethod deliveryMethod){
		switch(deliveryMethod){
			case EMAIL_ONLY : return 0;
			case EMAIL_AND_PRINT : return 1;
			case PRINT_ONLY : return 2;
			case SMS_ONLY : return 3;
			case EMAIL_AND_SMS : return 4;
			case SMS_AND_PRINT : return 5;
			case EMAIL_AND_SMS_AND_PRINT : return 6;
		}
		return 2;
	}
	
	
	public static ReceiptDeliveryMethod intToReceiptDeliveryMethod(int value){
		switch(value){
			case 0 : return ReceiptDeliveryMethod.EMAIL_ONLY;
			case 1 : return ReceiptDeliveryMethod.EMAIL_AND_PRINT;
			case 2 : return ReceiptDeliveryMethod.PRINT_ONLY;
			case 3 : return ReceiptDeliveryMethod.SMS_ONLY;
			case 4 : return ReceiptDeliveryMethod.EMAIL_AND_SMS;
			case 5 : return ReceiptDeliveryMethod.SMS_AND_PRINT;
			case 6 : return ReceiptDeliveryMethod.EMAIL_AND_SMS_AND_PRINT;
		} 
		// Any unknown code falls back to PRINT_ONLY, which is the same value as code 2.
		return ReceiptDeliveryMethod.PRINT_ONLY;
	}
	
	/**
	 * True only for methods that include no printed receipt.
	 */
	public static boolean isNonPrint(ReceiptDeliveryMethod check){
		return check == ReceiptDeliveryMethod.EMAIL_ONLY ||
				check == ReceiptDeliveryMethod.SMS_ONLY ||
				check == ReceiptDeliveryMethod.EMAIL_AND_SMS;
	}
	
	public static String getEmail() {
		return email;
	}
	
	public static String getSms() {
		return phone;
	}

}
