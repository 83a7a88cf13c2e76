/*
 * Looks up, validates and updates gift voucher records, mostly through the GVCN_MAINT table and
 * the shared connection in SP.sParams. The lookups and checks catch their own errors and report
 * them as null, false or an empty string. The maintenance methods use a caller-supplied connection
 * and let SQL errors propagate. Pending changes are staged in the PENDING_* columns under a
 * transaction index: completePendingVouchers applies them and cancelPendingVouchers discards them.
 * The online queries fetch new voucher numbers and PINs.
 */
package jpos.voucher;

import java.awt.Window;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.pay.eftpos.EftposUtils;

import org.jdom.Element;

/**
 * Class used to retrieve data from the GVCN_MAINT table
 */
public class VoucherUtils {

	/**
	 * Get internal number associated with an external voucher number
	 * 
	 * @param externalVoucherNum
	 * 
	 * @return internal voucher number
	 */
	public static String getInternalNum (String externalVoucherNum) {
		try {
			// The parameter is upper-cased by the database, so lower-case input still matches. If
			// several rows share an external number, the one with the lowest GVCNIDX wins.
			String qInternalNum = "SELECT NUM FROM GVCN_MAINT WHERE EXTERNAL_NUM = UPPER(?) " +
					"ORDER BY GVCNIDX";

			// Find the internal number associated with the given external number
			try (PreparedStatement psInternalNum = SP.sParams.conn.prepareStatement(qInternalNum)) {
				psInternalNum.setString(1, externalVoucherNum);
				try (ResultSet rsInternalNum = psInternalNum.executeQuery()) {
					if (rsInternalNum.next()) {
						String value = rsInternalNum.getString(1);
						// A matching row with a null or empty NUM is reported the same way as no
						// match.
						if (StringUtils.isNullOrEmpty(value)) {
							return null;
						} else {
							return value;
						}
					}
				}
			}
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}

		return null;
	}

	/**
	 * Does same format external number already exist?
	 * 
	 * @param externalVoucherNum
	 * 
	 * @return true if the same external number format already exists
	 */
	public static boolean isVoucherNumberExists(String externalVoucherNum) {
		try {
			// Either a promo voucher reservation or an active type-0 GVCN_MAINT row with this
			// number counts. The first row found is enough, and any error yields false.
			String exists = "select 1 from online_q_promo_voucher_res where vouchernumber = ?\r\n" +
					"union\r\n" +
					"select 1 from GVCN_MAINT where \"TYPE\" = 0 and \"ACTIVE\" = 1 and num = ?";

			try (PreparedStatement psExists = SP.sParams.conn.prepareStatement(exists)) {
				psExists.setString(1, externalVoucherNum);
				psExists.setString(2, externalVoucherNum);
				try (ResultSet rsExists = psExists.executeQuery()) {
					if (rsExists.next()) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}

		return false;
	}

	/**
	 * Get voucher type from a given voucher number
	 * 
	 * @param voucherNum
	 * 
	 * @return VoucherType or null
	 */
	public static VoucherType getVoucherType(String voucherNum) {
		long vouchNumWithCheckdigit;
		long vouchNumWithoutCheckdigit;
		
		try
		{
			// Non-numeric text, null, or a value too large for a long all end here with null.
			vouchNumWithCheckdigit = Long.parseLong(voucherNum);
		} 
		catch (NumberFormatException ne)
		{
			return null;
		}
		// Integer division drops the last digit, so 1234567 becomes 123456.
		vouchNumWithoutCheckdigit = vouchNumWithCheckdigit/10;
		
		try {
			// Find all the voucher types associated with the voucher number
			String query = "SELECT G.GVRIDX "
					+ "FROM REFCODE R, GIFT_VOUCHER_RANGE G "
					+ "WHERE R.RGIDX = 368 "
					+ "AND R.RCIDX = G.RCIDX "
					+ "AND ( (COALESCE(G.USE_CHECK_DIGIT, 0) = 0 AND G.FROM_NUM <= ? AND G.TO_NUM >= ?) "
					+ "OR (G.USE_CHECK_DIGIT = 1 AND G.FROM_NUM <= ? AND G.TO_NUM >= ?)) "
					+ "ORDER BY G.GVRIDX";

			try (PreparedStatement ps = SP.sParams.conn.prepareStatement(query)) {
				ps.setLong(1, vouchNumWithCheckdigit);
				ps.setLong(2, vouchNumWithCheckdigit);
				ps.setLong(3, vouchNumWithoutCheckdigit);
				ps.setLong(4, vouchNumWithoutCheckdigit);
				try (ResultSet rs = ps.executeQuery()) {
					// Only the first range by GVRIDX is used when ranges overlap.
					if (rs.next()) {
						return new VoucherType(rs.getLong(1));
					}
				}
			}
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}

		return null;
	}

	/**
	 * Clean up a voucher number by only letting
	 * through alphanumeric chars
	 * 
	 * @param voucherNumber
	 * 
	 * @return the cleaned voucher number
	 */
	public static String cleanVoucherNumber(String voucherNumber) {
		// Keeps only ASCII digits and letters, so "AB-12 3" becomes "AB123". Accented letters are
		// dropped as well. The input must not be null.
		StringBuffer sbOriginal = new StringBuffer(voucherNumber);
		StringBuffer sbReturn = new StringBuffer();

		for (int i = 0; i < sbOriginal.length(); i++) {
			if ((sbOriginal.charAt(i) >= '0' && sbOriginal.charAt(i) <= '9') || (sbOriginal.charAt(i) >= 'A' && sbOriginal.charAt(i) <= 'Z') || (sbOriginal.charAt(i) >= 'a' && sbOriginal.charAt(i) <= 'z')) {
				sbReturn.append(sbOriginal.charAt(i));
			}
		}

		return sbReturn.toString();
	}
	
	/**
	 * Check if an SKU is a gift voucher
	 * 
	 * @param skuidx The SKU index
	 * 
	 * @return true if voucher
	 */
	public static boolean isVoucher (long skuidx) {
		// Matches the decimal text of the index against the configured voucher SKUs.
		return SP.sParams.gvSkus.contains(String.valueOf(skuidx));
	}
	
	/**
	 * Complete pending voucher transactions
	 * 
	 * @param con
	 * @param vhidx
	 * 
	 * @throws Exception
	 */
	public static void completePendingVouchers (Connection con,
			long vhidx) throws Exception {
		// AMT and USED_AMT are copied separately so a row with only one pending value keeps its
		// other live value. Both copies must run before the final statement, because that
		// statement nulls the pending columns and ends the match on PENDING_VHIDX. Nothing here
		// commits, so the caller's connection decides when the changes take effect.
		String stmt = "UPDATE GVCN_MAINT "
				+ "SET AMT = PENDING_AMT "
				+ "WHERE PENDING_AMT IS NOT NULL "
				+ "AND PENDING_VHIDX = ?"
				;
		
		try (PreparedStatement ps = con.prepareStatement(stmt)) {
			ps.setLong(1, vhidx);
			ps.execute();
		}
		
		stmt = "UPDATE GVCN_MAINT "
				+ "SET USED_AMT = PENDING_USED_AMT "
				+ "WHERE PENDING_USED_AMT IS NOT NULL "
				+ "AND PENDING_VHIDX = ?";
		
		try (PreparedStatement ps = con.prepareStatement(stmt)) {
			ps.setLong(1, vhidx);
			ps.execute();
		}
		
		// Marks every voucher tied to the transaction as last redeemed at this store, at the
		// database's current time.
		stmt = "UPDATE GVCN_MAINT "
				+ "SET PENDING_AMT = NULL, "
				+ "PENDING_USED_AMT = NULL, "
				+ "PENDING_VHIDX = NULL, "
				+ "LAST_REDEEMED_WIDX = ?, "
				+ "LAST_REDEEMED_DATE = CURRENT_TIMESTAMP "
				+ "WHERE PENDING_VHIDX = ?";

		try (PreparedStatement ps = con.prepareStatement(stmt)) {
			ps.setLong(1, SP.sParams.getStoreIdx());
			ps.setLong(2, vhidx);
			ps.execute();
		}
	}
	
	/**
	 * Cancel pending voucher transactions
	 * 
	 * @param con
	 * @param vhidx
	 * 
	 * @param parent 
	 * @throws SQLException
	 */
	public static void cancelPendingVouchers (Window parent, Connection con,
			long vhidx) throws SQLException {
		String stmtString = "DELETE FROM GVCN_MAINT WHERE ISSUE_VHIDX = ?";

		// The record text is read before the delete so the debug output still shows the rows being
		// removed.
		EftposUtils.debugPoint(parent, "Deleting from GVCN_MAINT table\n" +
				"ISSUE_VHIDX: " + vhidx);
		EftposUtils.debugPoint(parent, PosUtils.getDatabaseRecordAsText(SP.sParams.conn, "GVCN_MAINT", "ISSUE_VHIDX = " + vhidx));

		// Vouchers issued by the transaction are removed outright. Vouchers it only redeemed keep
		// their live amounts and just lose their pending values below.
		try (PreparedStatement stmt = con.prepareStatement(stmtString)) {
			stmt.setLong(1, vhidx);
			stmt.execute();
		}

		stmtString = "UPDATE GVCN_MAINT "
				+ "SET PENDING_AMT = NULL, "
				+ "PENDING_USED_AMT = NULL, "
				+ "PENDING_VHIDX = NULL "
				+ "WHERE PENDING_VHIDX = ?";

		try (PreparedStatement stmt = con.prepareStatement(stmtString)) {
			stmt.setLong(1, vhidx);
			stmt.execute();
		}
	}
	
	/**
	 * Change the expiry date for a voucher in the GVCN_MAINT table
	 * 
	 * @param con
	 * @param gvcnidx gvcnidx of the voucher
	 * @param expiry new expiry date of the voucher
	 * @param memidx The user index
	 * 
	 * @throws Exception
	 */
	public static void changeExpiryDate (Connection con,
			long gvcnidx,
			Date expiry,
			long memidx) throws Exception {
		String stmt = "UPDATE GVCN_MAINT "
				+ "SET EXPIRY_DATE = ?, "
				+ "UPMEMIDX = ?, "
				+ "UPDT = CURRENT_TIMESTAMP "
				+ "WHERE GVCNIDX = ?";
		
		// The record is passed to yTabInsert only after the update returns without an exception.
		try (PreparedStatement ps = con.prepareStatement(stmt)) {
			ps.setDate(1, expiry);
			ps.setLong(2, memidx);
			ps.setLong(3, gvcnidx);
			ps.execute();
			
			SP.sParams.yTabInsert("GVCN_MAINT", "GVCNIDX",
								String.valueOf(gvcnidx));
		}
	}
	

	/**
	 * The rightmost character is the check digit. The digits before it are weighted 3, 1, 3, and
	 * so on, moving leftward. The number is valid when the weighted sum plus the check digit is a
	 * multiple of 10. For "17", 3×1 + 7 = 10, so it passes. Any non-digit gives false. The string
	 * needs at least one character.
	 */
	public static boolean verifyCheckDigit(String voucherNumber) {
		int count;
		boolean odd;
		int sum;
		char[] voucherDigits;
		
		voucherDigits = voucherNumber.toCharArray();
		sum = 0;
		odd = true;
		
		if (!Character.isDigit(voucherDigits[voucherDigits.length-1]))
			return false;
		for (count=voucherDigits.length-2; count>=0; count--) {
			if (!Character.isDigit(voucherDigits[count]))
				return false;
			if (odd) {
				sum += 3*(Character.getNumericValue(voucherDigits[count]));
			}
			else {				
				sum += Character.getNumericValue(voucherDigits[count]);
			}
			odd = !odd;
		}
		if (((sum +Character.getNumericValue(voucherDigits[voucherDigits.length-1]))%10)==0) {
			return true;
		}
		else {
			return false;
		}		
	}
	
	/**
	 * The input needs at least ten characters.
	 */
	public static String decryptPin(String encryptPin) {
		char[] encryptPinChars;
		int[] gaps;
		StringBuilder sb;
		int index;
		int numeral1;
		int numeral2;
		
		encryptPinChars = encryptPin.toCharArray();
		
		// The letters at positions 3 and 8 choose one of four offset tables. Any other pair falls
		// through to the last table.
		if (encryptPinChars[3] == 'C' && encryptPinChars[8] == 'G') {
			gaps = new int[] {0, 5, 13, 8};
		}
		else if (encryptPinChars[3] == 'K' && encryptPinChars[8] == 'Q') {
			gaps = new int[] {7, 2, 11, 14};
		}
		else if (encryptPinChars[3] == 'F' && encryptPinChars[8] == 'L') {
			gaps = new int[] {4, 15, 1, 3};
		}
		else {
			gaps = new int[]  {6, 12, 10, 9};
		}
		
		sb = new  StringBuilder();
		
		// Each of the four output digits comes from a fixed pair of positions. When the second
		// character is below the first, 26 is added to wrap it around the alphabet. The
		// difference, minus that digit's offset, is then appended as a decimal number.
		for (index=0; index<4; index++) {
			switch (index) {
			case 0:
				numeral1 = encryptPinChars[6];
				numeral2 = encryptPinChars[1];
				break;
			case 1:
				numeral1 = encryptPinChars[2];
				numeral2 = encryptPinChars[5];
				break;
			case 2:
				numeral1 = encryptPinChars[7];
				numeral2 = encryptPinChars[9];
				break;
			default:
				numeral1 = encryptPinChars[4];
				numeral2 = encryptPinChars[0];
			}
			if (numeral2<numeral1)
				numeral2+=26;
			
			sb.append(numeral2-numeral1-gaps[index]);
		}
		
		return sb.toString();
	}
	

	/**
	 * Get Gift Voucher number from the e-voucher voucher number
	 * 
	 * @param voucherNumber e-voucher number or e-voucher barcode
	 * 
	 * @return Gift voucher number (currently always empty)
	 */
	public static String getGatewayVoucher (String voucherNumber) {
		// The argument is ignored.
		return "";
	}
	
	
	/**
	 * True only when the first setup row has both a non-empty type and a non-empty SKU. No row or
	 * a query error gives false.
	 */
	public static boolean usingCreditNoteGiftCards()
	{
		boolean isSetup = false;
		String GvType = "";
		String GvSKU = "";
		
		try
		{
			SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT GVTYPE_RCIDX, GV_SKUIDX FROM GIFTVOUCHER_STORE_SETUP");
			
			if(sql.next())
			{
				GvType = sql.getString(1);
				GvSKU = sql.getString(2);
				
				if(GvType != null && GvType.equals("") == false)
				{
					if(GvSKU != null && GvSKU.equals("") == false)
					{
						isSetup = true;
					}
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		return isSetup;
	}
	
	public static String getNextVoucherNumber(String voucherType)
	{
		// The voucher type is sent as the query parameter, and the gv_number value of the XML
		// reply is returned.
		Element response = SP.sParams.OnlineQueryProvider.getOnlineQuery("giftvoucher_number_query", voucherType).getXML();
		String GvNumber = XMLUtils.getValue(response, "gv_number");
		
		return GvNumber;
	}
	
	/**
	 * Returns the first setup row's type, or an empty string when there is no row, the value is
	 * null, or the query fails.
	 */
	public static String getCreditNoteGiftVoucherType()
	{
		String result = "";
		
		try 
		{
			SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT GVTYPE_RCIDX FROM GIFTVOUCHER_STORE_SETUP");
			
			if(sql.next())
			{
				String data = sql.getString(1);
				if(data != "" && data != null) result = data;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return  result;
	}
	
	/**
	 * Follows the same rules as the type lookup, but returns the SKU column.
	 */
	public static String getCreditNoteGiftVoucherSKU()
	{
		String result = "";
		
		try 
		{
			SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT GV_SKUIDX FROM GIFTVOUCHER_STORE_SETUP");
			
			if(sql.next())
			{
				String data = sql.getString(1);
				if(data != "" && data != null) result = data;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return  result;
	}
	
	public static String getVoucherPin(String voucherNumber)
	{
		// Every "CN" occurrence is removed, so "CN12345" becomes "12345". This is then sent as
		// "12345,<type>". The type may be empty if the setup table has none.
		String vouch = voucherNumber.replace("CN", "");
		String vouchType = getCreditNoteGiftVoucherType();
		String params = vouch + "," + vouchType;
		Element response = SP.sParams.OnlineQueryProvider.getOnlineQuery("giftvoucher_pin_query", params).getXML();
		String GvPin = XMLUtils.getValue(response, "gv_pin");
		
		return GvPin;
	}
}
