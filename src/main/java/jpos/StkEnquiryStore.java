/*
 * Loads and holds one warehouse's store details for stock enquiry: code, name, store number, a
 * display reference chosen by the settings, address and phone. The constructor runs the single
 * query at once, and the getters only read the loaded fields.
 */
package jpos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class StkEnquiryStore {

	private long widx;
	private StkEnquirySettings settings;
	/**
	 * Empty defaults remain when no row is found or the query fails, but a matched row can set any
	 * of these to null.
	 */
	private String storeCode = "", storeNum = "", storeName = "", refCode = "", refName = "";
	private String storeAdrs1 = "", storeAdrs2 = "", storeCity = "", storePostal = "", storeState = "", storeTele = "";
	private long rcidx = 0;

	public StkEnquiryStore(long widx, StkEnquirySettings settings) {
		this.widx = widx;
		this.settings = settings;
		loadStore();
	}

	private void loadStore() {
		// The column name comes from the settings and is placed into the SQL text, since a column
		// cannot be a bound parameter; it picks which warehouse column links to the display
		// reference.
		String whseCol = settings.getWhseRefCol();
		try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT STORE.CODE, STORE.NAME, W.STORENO, DISPLAY_REF.RCIDX, "
					+ "DISPLAY_REF.CODE, DISPLAY_REF.NAME, L.ADRS1, L.ADRS2, L.CITY, L.POSTCODE, L.STATE, PH.PHONENUM FROM "
					+ "REFCODE STORE JOIN  WHSE W ON W.WIDX = STORE.RCIDX " + "LEFT OUTER JOIN REFCODE DISPLAY_REF ON W." + whseCol
					+ " = DISPLAY_REF.RCIDX LEFT JOIN locn L ON STORE.LINKIDX = L.LOCNIDX " + "AND L.ACTIVE = 1 LEFT JOIN PHONENUM PH "
					+ "on PH.LOCNIDX = L.LOCNIDX AND PH.ACTIVE = 1 AND PH.PHONETYIDX = 154"
					+ " WHERE W.WIDX = ? ")) {
			stmt.setLong(1, widx);
			try (ResultSet r = stmt.executeQuery()) {
				if (r.next()) {
					storeCode = r.getString(1);
					storeName = r.getString(2);
					storeNum = r.getString(3);
					rcidx = r.getLong(4);
					refCode = r.getString(5);
					refName = r.getString(6);
					storeAdrs1 = r.getString(7);
					storeAdrs2 = r.getString(8);
					storeCity = r.getString(9);
					storePostal = r.getString(10);
					storeState = r.getString(11);
					storeTele = r.getString(12);
				}
			}
		} catch (Exception e) {
			// Errors are logged, leaving the defaults in place.
			PosUtils.logError(e);
		}
	}

	public long getWidx() {
		return widx;
	}

	public String getStoreCode() {
		// The code, name, number and reference getters turn null into an empty string; the address
		// and phone getters return the stored value as is.
		return (storeCode) == null ? "" : storeCode;
	}

	public String getStoreName() {
		return (storeName) == null ? "" : storeName;
	}

	public String getStoreNum() {
		return (storeNum) == null ? "" : storeNum;
	}

	public String getDisplayRefCode() {
		return (refCode) == null ? "" : refCode;
	}

	public String getDisplayRefName() {
		return (refName) == null ? "" : refName;
	}

	public long getDisplayRcidx() {
		return rcidx;
	}

	@Override
	public String toString() {
		return getStoreCode();
	}

	/**
	 * @return the storeAdrs1
	 */
	public String getStoreAdrs1() {
		return storeAdrs1;
	}

	/**
	 * @return the storeAdrs2
	 */
	public String getStoreAdrs2() {
		return storeAdrs2;
	}

	/**
	 * @return the storeCity
	 */
	public String getStoreCity() {
		return storeCity;
	}

	/**
	 * @return the storeTele
	 */
	public String getStoreTele() {
		return storeTele;
	}

	/**
	 * @return the storePostal
	 */
	public String getStorePostal() {
		return storePostal;
	}

	/**
	 * @return the storeState
	 */
	public String getStoreState() {
		return storeState;
	}
}
