/*
 * Loads one SKU line of a stock reservation (transaction type 614) for the current store, tracks
 * how much of it is available, and can post a reversal. The constructor fills the style line,
 * header index, store, notes and customer element from the database. updateAvailQty saves the
 * available quantity held in slot 5 of the style line, and reverseReservation writes a new header
 * plus a negative line. allocateTransfersToReservations spreads incoming transfer quantities over
 * open reservations, oldest first, and isUpToDate reloads a fresh copy to detect changes.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import jpos.basscom.utils.Utils;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class SkuReservation {
	private StoreParams sParams;
	private StyleLine styleLine;
	private String transnum;
	private Element person = new Element("person");
	private SalesRep salesRep = new SalesRep();
	private String notes;
	private PosDateFormatter dateFormatter = new PosDateFormatter(null, 3, 3, 0);
	/**
	 * Header index of the original reservation; stays -1 when the constructor finds no row.
	 */
	private long vhidx = -1;
	private Store store;
	/**
	 * Quantity on the original header's line only, whereas the style line quantity sums every
	 * header with the same transaction number.
	 */
	private double origQty;
	private List<?> notesXML;

	/**
	 * The query pairs the original header O, whose docket number equals its transaction number,
	 * with every header H of that transaction number. Column 6 therefore nets all lines for the
	 * SKU, while columns 7 and 13 count only the original header. If no row matches, for instance
	 * when the reservation belongs to another store, styleLine stays null. SQL errors are logged
	 * and leave the object partly filled.
	 */
	public SkuReservation(String trans_number, long skuidx, StoreParams psParams, boolean bLoadPersonFromHO) {
		sParams = psParams;
		transnum = trans_number;
		try {
			SqlQuery sql = new SqlQuery(sParams.conn, "SELECT O.CLIENTIDX, O.SREPIDX, O.VHIDX, O.NOTES1, "
					+ " O.TRAND, SUM(D.QTY), SUM(CASE WHEN H.VHIDX = O.VHIDX THEN COALESCE(D.QTY_AVAIL,0) ELSE 0 END), "
					+ " P.PERIDX, NULL, P.FIRSTNAME, P.SURNAME, "
					+ " (SELECT MAX(PH.PHONENUM) FROM PHONENUM PH WHERE PH.PERIDX = P.PERIDX AND PH.PHONETYIDX = 154 AND PH.\"ACTIVE\" = 1), "
					+ " SUM(CASE WHEN D.VHIDX = O.VHIDX THEN D.QTY ELSE 0 END), "
					+ " O.WIDX, R.CODE, R.NAME, W.STORENO, P.CUSTIDX FROM RET_TRANH O LEFT JOIN PERSON P ON P.PERIDX = O.CLIENTIDX, "
					+ " RET_TRANH H, RET_TRAND D, WHSE W, REFCODE R WHERE O.DOCKET_NUMBER = O.TRANS_NUMBER AND H.VHIDX = D.VHIDX AND O.TR_TYPE = "
					+ 614 + " AND H.TR_TYPE = " + 614 + " AND " + " O.DOCKET_NUMBER = "
					+ PosUtils.StringToSqlString(transnum) + " AND O.WIDX = " + sParams.getStoreIdx() + " AND H.TRANS_NUMBER = "
					+ PosUtils.StringToSqlString(transnum) + " AND D.SKUIDX = " + skuidx
					+ " AND W.WIDX = O.WIDX AND R.RCIDX = O.WIDX"
					+ " GROUP BY H.TRANS_NUMBER, O.SREPIDX, O.VHIDX, O.NOTES1, O.TRAND, O.CLIENTIDX, D.SKUIDX, " + " P.PERIDX, P.FIRSTNAME, P.SURNAME, O.WIDX, R.CODE, R.NAME, W.STORENO, P.CUSTIDX");

			try {
				if (sql.next()) {
					styleLine = new StyleLine(skuidx, sql.getDouble(6), sParams);
					styleLine.setQty(5, sql.getDouble(7));
					if (!styleLine.isValid()) {
						styleLine.stylecode = sParams.res.getString("Invalid");
					}
					origQty = sql.getDouble(13);
					// Cleared after loading so only later edits mark the available quantity as
					// changed; allocateTransfersToReservations relies on this flag.
					styleLine.setAvailQtyChanged(false);
					vhidx = sql.getLong(3);
					store = new Store(sql.getString(16), sql.getString(15), sql.getString(17), sql.getLong(14));
					notes = sql.getString(4);
					dateFormatter.setTimestamp(sql.getTimestamp(5));
					salesRep.setSalesRep(sql.getLong(2), sParams);
					// A non-null PERIDX loads the customer locally; otherwise it can be fetched
					// online by CLIENTIDX.
					if (sql.getString(8) != null) {
						try {
							person = XMLLocal.getElement(sParams.conn, "person", sql.getString(8));
						} catch (Exception ex) {
							PosUtils.logError(ex);
						}
					} else if (bLoadPersonFromHO) {
						// The result is also left in the shared sParams.root.
						sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("person", sql.getString(1)).getXML();
						if (sParams.root != null) {
							try {
								@SuppressWarnings("unchecked")
								List<Element> contents = sParams.root.getChildren();
								// Each detach removes the first entry from the root's live list,
								// so the loop moves every child into person and ends when the list
								// is empty.
								while (contents.size() > 0) {
									person.addContent(contents.get(0).detach());
								}
								@SuppressWarnings("unchecked")
								List<Attribute> attributes = sParams.root.getAttributes();
								while (attributes.size() > 0) {
									person.setAttribute(attributes.get(0).detach());
								}
							} catch (Exception ex) {
								PosUtils.logError(ex);
							}
						}
					}
					notesXML = Note.getNotes(vhidx, "RET_TRANH", sParams.conn);
				}
			} finally {
				if (sql != null) {
					sql.close();
				}
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}

	/**
	 * Returns 0 when there is no person, no peridx attribute, or a non-numeric one.
	 */
	public long getPeridx() {
		try {
			if (person == null || person.getAttribute("peridx") == null) {
				return 0;
			} else {
				return person.getAttribute("peridx").getLongValue();
			}
		} catch (DataConversionException e) {
			PosUtils.logError(e);
		}
		return 0;
	}

	/**
	 * Writes a complete type-614 header with the same transaction number and a fresh eight-digit
	 * docket, then a line with the negated quantity. A given fromDockNum goes into NOTES1; null or
	 * empty stores SQL NULL.
	 */
	public void reverseReservation(long nLoggedInMemidx, long nLoggedInPeridx, String fromDockNum) throws SQLException {

		String saleDockNum = (fromDockNum == null || fromDockNum.equals("")) ? "null" : PosUtils.StringToSqlString(fromDockNum);
		String docknum = PosUtils.padZeroes(sParams.getNextDocketNum("SkuReservation.reverseReservation"), 8);
		long personIdx = getPeridx();
		long salesRepMemidx = salesRep.getMemidx();
		// Falls back to the original header's client and member when the loaded values are 0.
		if (personIdx == 0) {
			SqlQuery sql = new SqlQuery(sParams.conn, "SELECT CLIENTIDX FROM RET_TRANH WHERE VHIDX = " + String.valueOf(vhidx));
			try {
				if (sql.next()) {
					personIdx = sql.getLong(1);
				}
			} finally {
				if (sql != null) {
					sql.close();
				}
			}
		}
		if (salesRepMemidx == 0) {
			SqlQuery sql = new SqlQuery(sParams.conn, "SELECT MEMBER_GENERATEDIDX FROM RET_TRANH WHERE VHIDX = " + String.valueOf(vhidx));
			try {
				if (sql.next()) {
					salesRepMemidx = sql.getLong(1);
				}
			} finally {
				if (sql != null) {
					sql.close();
				}
			}
		}
		try (Statement stmt = sParams.conn.createStatement();) {
			stmt.executeUpdate("INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, TRAND, "
					+ " TILL_NUMBER, STAFF_SALE_FLAG, SREPIDX, MEMBER_GENERATEDIDX, TRANSMEMIDX, TRANSSREPIDX, "
					+ " DOCKET_NUMBER, COMPLETE, CLIENTIDX, FROM_WIDX, NOTES1, SALE_DATE ) VALUES( " + sParams.nextVal("XRET_TRANH")
					+ ", 614, 1, " + sParams.getStoreIdx() + ", " + PosUtils.StringToSqlString(transnum) + ", CURRENT_TIMESTAMP, "
					+ " " + PosUtils.StringToSqlString(sParams.tillnum) + ", 0, " + salesRep.getPeridx() + ", " + salesRepMemidx + ", "
					+ nLoggedInMemidx + ", " + nLoggedInPeridx + ", " + PosUtils.StringToSqlString(docknum) + ", 1, "
					+ String.valueOf(personIdx) + ", " + sParams.getStoreIdx() + ", " + saleDockNum + ", TRUNC_DATE(current_timestamp))");
		}
		// currVal must follow the nextVal used in the insert so both calls refer to the new
		// header.
		Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(),
				23L, "RET_TRANH", "VHIDX", sParams.currVal("XRET_TRANH"));
		sParams.yTabInsert("RET_TRANH", "VHIDX", "" + sParams.currVal("XRET_TRANH"));
		// A partial reversal lowers availability by the reversed amount, never below zero, and
		// saves it: with origQty 5, quantity 2 and 3 available, 1 stays available.
		if (styleLine.getQty() < origQty) {
			styleLine.setQty(5, Math.max(styleLine.getQty(5) - styleLine.getQty(), 0.0));
			updateAvailQty();
		}
		// The quantity is capped at origQty, negated for the insert with no availability, then
		// restored so the object still shows the reversed amount.
		double oldQty = Math.min(styleLine.getQty(), origQty);
		styleLine.setQty(oldQty * -1); // flip positive to negative for reservation reversal
		styleLine.setQty(5, 0.0);
		styleLine.db_insertline();
		styleLine.setQty(oldQty);
	}

	/**
	 * Writes slot 5 as QTY_AVAIL of this SKU on the original header, then clears the changed flag.
	 */
	public void updateAvailQty() throws SQLException {
		try (PreparedStatement prepStmt = sParams.conn.prepareStatement("UPDATE RET_TRAND SET QTY_AVAIL = ? WHERE VHIDX = ? AND SKUIDX = ?")) {
			prepStmt.setDouble(1, styleLine.getQty(5));
			prepStmt.setLong(2, vhidx);
			prepStmt.setLong(3, styleLine.getSkuidx());
			prepStmt.executeUpdate();
		}
		styleLine.setAvailQtyChanged(false);
	}

	/**
	 * Prints the reservation once with each flag value, or shows an error if no receipt loads for
	 * vhidx.
	 */
	public void printDockets(PosFrame parentFr, boolean reprint) {
		Receipt receipt = new Receipt(parentFr, sParams.res.getString("Printing_Receipt"), false, sParams.getDocketConnection(), vhidx, reprint);
		if (receipt.isValidReceipt()) {
			receipt.PrintReservation(person, true);
			receipt.PrintReservation(person, false);
		} else {
			Object[] objs = { "\n" };
			DlgMessage.showMessage(parentFr, MessageFormat.format(sParams.res.getString("Unable_retrieve"), objs), sParams.res.getString("Error"),
					JOptionPane.ERROR_MESSAGE);
		}
		receipt.close();
	}

	public void printStoreDocket(PosFrame parentFr, boolean reprint) {
		Receipt receipt = new Receipt(parentFr, sParams.res.getString("Printing_Receipt"), false, sParams.getDocketConnection(), vhidx, reprint);
		if (receipt.isValidReceipt()) {
			// Prints only when some quantity is available.
			if (styleLine.getQty(5) > 0) {
				receipt.PrintReservation(person, false);
			}
		} else {
			Object[] objs = { "\n" };
			DlgMessage.showMessage(parentFr, MessageFormat.format(sParams.res.getString("Unable_retrieve"), objs), sParams.res.getString("Error"),
					JOptionPane.ERROR_MESSAGE);
		}
		receipt.close();
	}

	public PosDateFormatter getDateFormatter() {
		return dateFormatter;
	}

	/**
	 * @return the salesRep
	 */
	public SalesRep getSalesRep() {
		return salesRep;
	}

	/**
	 * @return the person
	 */
	public Element getPerson() {
		return person;
	}

	public void setPerson(Element person) {
		this.person = person;
	}

	/**
	 * @return the styleLine
	 */
	public StyleLine getStyleLine() {
		return styleLine;
	}

	/**
	 * @return the store
	 */
	public Store getStore() {
		return store;
	}

	/**
	 * @return the notesXML
	 */
	public List<?> getNotesXML() {
		return notesXML;
	}

	/**
	 * @return the origQty
	 */
	public double getOrigQty() {
		return origQty;
	}

	/**
	 * @return the transnum
	 */
	public String getTransnum() {
		return transnum;
	}

	/**
	 * @return the vhidx
	 */
	public long getVhidx() {
		return vhidx;
	}

	/**
	 * @return the notes
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * Returning here also keeps the IN list below from being empty.
	 */
	public static Vector<SkuReservation> allocateTransfersToReservations(Vector<StyleLine> transferStyleLines) {
		Vector<SkuReservation> reservations = new Vector<SkuReservation>();
		if (transferStyleLines.size() == 0) {
			return reservations;
		}
		String skuList = "";
		for (StyleLine styleLine : transferStyleLines) {
			if (skuList.isEmpty()) {
				skuList = String.valueOf(styleLine.getSkuidx());
			} else {
				skuList = skuList + "," + String.valueOf(styleLine.getSkuidx());
			}
		}
		try {
			// Picks reservations for these SKUs in any store with positive quantity not yet fully
			// available, oldest first, so older reservations claim transfer stock first.
			SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT H.TRANS_NUMBER, H.CLIENTIDX, D.SKUIDX FROM " + "RET_TRANH H, RET_TRAND D WHERE "
					+ "H.VHIDX = D.VHIDX AND H.TR_TYPE = " + 614 + " AND D.SKUIDX IN (" + skuList
					+ ") GROUP BY H.TRANS_NUMBER, H.CLIENTIDX, D.SKUIDX HAVING SUM(D.QTY) > 0 "
					+ "AND SUM(COALESCE(D.QTY_AVAIL,0))<SUM(D.QTY) ORDER BY MIN(H.TRAND)");
			try {
				while (sql.next()) {
					// The constructor filters by the current store, so reservations elsewhere
					// arrive with no style line.
					SkuReservation reservation = new SkuReservation(sql.getString("TRANS_NUMBER"), sql.getLong("SKUIDX"), SP.sParams, true);
					StyleLine reservationLine = reservation.getStyleLine();
					if (reservationLine == null) {
						continue; // reservation not held at this store
					}
					for (StyleLine transferLine : transferStyleLines) {
						if (transferLine == null) {
							continue;
						}
						if (transferLine.getSkuidx() == reservationLine.getSkuidx()) {
							// -1 in slot 5 marks a transfer line not yet allocated; its
							// allocatable amount starts as quantity minus slot 1.
							if (transferLine.getQty(5) == -1) {
								transferLine.setQty(5, transferLine.getQty() - transferLine.getQty(1));
							}
							// Moves the smaller of what the transfer holds and what the
							// reservation lacks: a transfer of 4 with 1 in slot 1 offers 3; a
							// reservation of 5 with 1 available lacks 4, so 3 moves, leaving 4
							// available and the transfer at 0.
							double qty = Math.min(transferLine.getQty(5), reservationLine.getQty() - reservationLine.getQty(5));
							reservationLine.setQty(5, reservationLine.getQty(5) + qty);
							transferLine.setQty(5, transferLine.getQty(5) - qty);
							if (reservationLine.getQty(5) == reservationLine.getQty()) {
								break; // this reservation is fully applied.
							}
						}
					}
					// Only reservations changed here are returned; transfer lines keep their
					// reduced slot 5.
					if (reservationLine.isAvailQtyChanged()) {
						reservations.add(reservation);
					}
				}
			} finally {
				if (sql != null) {
					sql.close();
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return reservations;
	}

	/*
	 * Compares the reservation data from database with the data from StyleLine
	 */
	public boolean isUpToDate(boolean excludeAvailQTY) {
		// Reloads from the database without the online customer lookup.
		SkuReservation dbSku = new SkuReservation(this.transnum, this.styleLine.getSkuidx(), this.sParams, false);
		return qtyAndDateEqual(dbSku, excludeAvailQTY);
	}

	/**
	 * Equal when quantity, original quantity, header index and timestamp match, and availability
	 * too unless excludeAvailQTY is set.
	 */
	private boolean qtyAndDateEqual(SkuReservation sku, boolean excludeAvailQTY) {
		return this.styleLine.getQty() == sku.styleLine.getQty() && this.origQty == sku.origQty
				&& (excludeAvailQTY || this.styleLine.getQty(5) == sku.styleLine.getQty(5))
				&& this.vhidx == sku.vhidx && this.dateFormatter.getTimestamp().equals(sku.dateFormatter.getTimestamp());
	}

}
