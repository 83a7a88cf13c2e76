package ReceiptPrinter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.basscom.utils.Utils;
import org.jdom.Element;

public class ThreadReceipt extends Thread {
	private long nTransIdx = 0;
	private Connection conn = null;
	
	public void printDeliveryLocation(Element deliveryLocation, PrintReceipt printer) {
		if (deliveryLocation == null) return;
		
		printer.PrintString("\u001b\u0007");
		printer.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
		printer.PrintString(StoreParams.res.getString("Delivery_Details_")+"\n");
		
		printer.PrintString("\u001b\u0005");
		
		if (deliveryLocation.getAttribute("contact") != null)
			printer.PrintString(deliveryLocation.getAttribute("contact").getValue()+"\n");
		if (deliveryLocation.getAttribute("tradename")!=null)
			printer.PrintString(deliveryLocation.getAttribute("tradename").getValue()+"\n");
		if (deliveryLocation.getAttribute("adrs1")!=null)
			printer.PrintString(deliveryLocation.getAttribute("adrs1").getValue()+"\n");
		if (deliveryLocation.getAttribute("adrs2")!=null)
			printer.PrintString(deliveryLocation.getAttribute("adrs2").getValue()+"\n");
		if (deliveryLocation.getAttribute("city")!=null || deliveryLocation.getAttribute("postcode")!=null ||
			deliveryLocation.getAttribute("country")!=null || deliveryLocation.getAttribute("state")!=null) {
			if (deliveryLocation.getAttribute("city")!=null) {
				printer.PrintString(deliveryLocation.getAttribute("city").getValue());
				if (deliveryLocation.getAttribute("postcode")!=null ||
					deliveryLocation.getAttribute("country")!=null ||
					deliveryLocation.getAttribute("state")!=null)
					printer.PrintString(", ");
			}
			if (deliveryLocation.getAttribute("state")!=null) {
				printer.PrintString(deliveryLocation.getAttribute("state").getValue());
				if (deliveryLocation.getAttribute("postcode")!=null && 
					deliveryLocation.getAttribute("country")!=null) {
					printer.PrintString(", ");
				}
			}
			if (deliveryLocation.getAttribute("postcode")!=null)
				printer.PrintString(deliveryLocation.getAttribute("postcode").getValue());
			if (deliveryLocation.getAttribute("postcode")!=null && 
				deliveryLocation.getAttribute("country")!=null) {
				printer.PrintString(" ");
			}
			if (deliveryLocation.getAttribute("country")!=null)
				printer.PrintString(deliveryLocation.getAttribute("country").getValue());
			printer.Feed(1);
		}
		if (deliveryLocation.getAttribute("main_phone")!=null)
			printer.PrintString("Home Ph. "+deliveryLocation.getAttribute("main_phone").getValue()+"\n");
		if (deliveryLocation.getAttribute("mobile")!=null)
			printer.PrintString("Mobile Ph. "+deliveryLocation.getAttribute("mobile").getValue()+"\n");
		if (deliveryLocation.getAttribute("email")!=null)
			printer.PrintString(deliveryLocation.getAttribute("email").getValue()+"\n");
	}

	public boolean isValidReceipt() {
		return nTransIdx != 0;
	}

	private boolean printNotes(PrintReceipt printer, List<?> notesXml, boolean bPrintHeader) {
		return printNotes(printer, notesXml, bPrintHeader, "");
	}
	
	private boolean printNotes(PrintReceipt printer, List<?> notesXml, boolean bPrintHeader, String sExtraPadding) {
		try {
			if (notesXml.size() <= 0)
				return false;
			
			for (int i=0 ; i < notesXml.size(); i++) {
				Element note = (Element)notesXml.get(i);
				if (bPrintHeader) {
					printer.PrintString("\u001b\u0007");
					if (note.getAttribute("typeidx") != null)
						printer.PrintString(Gen.getRefName(note.getAttribute("typeidx").getLongValue(), conn)+"\n");
					printer.PrintString("\u001b\u0005");
					if (note.getAttribute("rcidx") != null)
						printer.PrintString(Gen.getRefName(note.getAttribute("rcidx").getLongValue(), conn)+" : ");
					String notes = printer.wordWrap(note.getText(), 56);
					printer.PrintString(notes+"\n");
				} else {
					printer.PrintString("\u001b\u0005");
					if (note.getAttribute("rcidx") != null)
						printer.PrintString(sExtraPadding+"  "+Gen.getRefName(note.getAttribute("rcidx").getLongValue(), conn)+" : ");
					String notes = Utils.stringReplace(printer.wordWrap((sExtraPadding+"  "+note.getText()), 38), "\n", "\n  "+sExtraPadding);
					printer.PrintString(notes+"\n");
				}
			}
			// add small final line to separate following contents
			if (bPrintHeader) {
				printer.PrintString("\u001b\u0005");
				printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
			}
		} catch(Exception e) {
			PosUtils.logError(e);
			return false;
		}
		return true;
	}
	
	private String getLoyaltyCards(long nVhidx, Element person) {

		String sLoyaltyCards = "";		
		long widx = SP.sParams.getStoreIdx();

		try (SqlQuery sql = new SqlQuery(conn, "SELECT CARDNO FROM RET_LOYALTY WHERE VHIDX = ? OR VHIDX IN ( "
					+ "  SELECT D2.VHIDX "
					+ "  FROM RET_TRAND D1 "
					+ "  JOIN RET_TRANH H1 ON D1.VHIDX = H1.VHIDX "
					+ "  JOIN RET_TRAND D2 ON D2.VSHIDX = D1.ORIG_VSHIDX "
					+ "  WHERE D1.VHIDX = ? "
					+ "  AND COALESCE(H1.FROM_WIDX, ?) = ? "
					+ ")", nVhidx, nVhidx, widx, widx)) {
			while (sql.next()) {
				String sqlWhere = null;
				List<Object> params = new ArrayList<>();
				String cardNo = sql.getString(1);
				if (cardNo.startsWith("L") && !cardNo.startsWith("LM")) {
					sqlWhere = " R.RGIDX = " + 366 + " AND R.CODE = ?";
					params.add(cardNo.substring(1, 3));
				} else if (person != null) {
					String rcidxs = "";
					List<?> loyalties = person.getChildren("perloyalty");
					for (int i=0; i<loyalties.size(); i++) {
						if (cardNo.equals(((Element)loyalties.get(i)).getAttribute("cardno").getValue())) {
							params.add(((Element)loyalties.get(i)).getAttribute("rcidx").getLongValue());
							if (rcidxs.equals("")) {
								rcidxs = "?";
							} else {
								rcidxs = rcidxs + ",?";
							}
						}
					}
					if (rcidxs.indexOf(",")>-1) {
						sqlWhere = " R.RCIDX IN (" + rcidxs + ")";							
					} else if (!rcidxs.equals("")) {
						sqlWhere = " R.RCIDX = " + rcidxs;							
					}
				}
				if (sqlWhere != null) {
					try (SqlQuery refQuery = new SqlQuery(conn, "SELECT R.CODE || ' - ' || R.NAME FROM REFCODE R WHERE " + sqlWhere, params.toArray())) {
						while (refQuery.next()) {
							String sRef = refQuery.getString(1);
							sLoyaltyCards += (sRef == null ? null : sRef + " - " + StoreParams.res.getString("Card_") + " " + cardNo) + "\n";
						}
					}
				} else {
					sLoyaltyCards = sLoyaltyCards + StoreParams.res.getString("Card_") + " " + cardNo + "\n";											
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return sLoyaltyCards;
	}

}
