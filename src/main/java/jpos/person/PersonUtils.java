/*
 * Reads and writes names and phone entries on a person element, where each phone, email included,
 * is a phonenum child of locn keyed by its phonetyidx. It also answers a few lookups against the
 * local PERSON and PERLOYALTY tables; any query failure is logged and gives a not-found value.
 */
package jpos.person;

import java.util.List;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;

import org.jdom.Element;

/** Reads the parts of a person element (as XMLLocal and head office build it). */
public class PersonUtils {

	public enum PhoneType {
		/**
		 * Each idx is the phonetyidx text that a phonenum of that kind carries.
		 */
		MAIN(154), EMAIL(159), WORK(536), OTHER(631);

		private final long idx;

		PhoneType(long idx) {
			this.idx = idx;
		}

		public long getIdx() {
			return idx;
		}
	}

	public static String getPerFirstname(Element person) {
		return StringUtils.nullToEmpty(person.getAttributeValue("firstname"));
	}

	public static String getPerSurname(Element person) {
		return StringUtils.nullToEmpty(person.getAttributeValue("surname"));
	}

	public static String getPerName(Element person) {
		// Trimmed so that a missing part leaves no stray space: Ann with no surname gives Ann.
		return (getPerFirstname(person) + " " + getPerSurname(person)).trim();
	}

	@SuppressWarnings("unchecked")
	public static Element getPhone(Element person, PhoneType type) {
		// Only phones under the locn child count; without a locn there are none.
		Element locn = person.getChild("locn");
		if (locn == null) {
			return null;
		}
		for (Element phone : (List<Element>) locn.getChildren("phonenum")) {
			// The first phonenum with a matching phonetyidx wins.
			if (String.valueOf(type.getIdx()).equals(phone.getAttributeValue("phonetyidx"))) {
				return phone;
			}
		}
		return null;
	}

	public static String getPhoneNum(Element person, PhoneType type) {
		Element phone = getPhone(person, type);
		// Empty when there is no such phone.
		return phone == null ? "" : phone.getText();
	}

	public static void setPhoneNum(Element person, PhoneType type, String number) {
		Element phone = getPhone(person, type);
		// With no such phone, a locn is made if needed and a new phonenum is added under it; a
		// null number is written as empty.
		if (phone == null) {
			if (person.getChild("locn") == null) {
				person.addContent(new Element("locn"));
			}
			phone = new Element("phonenum").setAttribute("phonetyidx", String.valueOf(type.getIdx()));
			person.getChild("locn").addContent(phone);
		}
		phone.setText(StringUtils.nullToEmpty(number));
	}

	public static EmailStatus getEmailStatus(Element email) {
		// The status attribute holds the constant's position, so 1 gives VALID; a missing,
		// non-numeric or out-of-range value gives UNCHECKED.
		return EmailStatus.fromCode(email.getAttributeValue("status"));
	}

	public static boolean checkPersonExistsLocally(long peridx) {
		// Only an active PERSON row counts.
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT PERIDX FROM PERSON WHERE \"ACTIVE\" = 1 AND PERIDX = " + peridx)) {
			return sql.next();
		} catch (Exception e) {
			PosUtils.logError(e);
			return false;
		}
	}

	public static String getCardNumber(long peridx, long loyaltyRcidx) {
		// The active card with the latest expiry is taken; the result is empty when there is none
		// or on error.
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT FIRST 1 CARDNO FROM PERLOYALTY WHERE \"ACTIVE\" = 1 AND PERIDX = " + peridx
				+ " AND RCIDX = " + loyaltyRcidx + " ORDER BY EXPIRY DESC")) {
			return sql.next() ? StringUtils.nullToEmpty(sql.getString(1)) : "";
		} catch (Exception e) {
			PosUtils.logError(e);
			return "";
		}
	}

	public static long getPeridxByCardNumber(String cardNo) {
		// When several active rows share the card number, one peridx is taken; -1 means none found
		// or an error.
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT FIRST 1 PERIDX FROM PERLOYALTY WHERE \"ACTIVE\" = 1 AND CARDNO = ?", cardNo)) {
			return sql.next() ? sql.getLong(1) : -1L;
		} catch (Exception e) {
			PosUtils.logError(e);
			return -1L;
		}
	}
}
