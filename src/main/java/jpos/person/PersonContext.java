/*
 * Keeps the person that the maintenance page shows as plain public fields, which PersonInterface
 * serialises with GSON. The fields are filled from a person element, with missing values turned
 * into empty strings. Loyalty maps one perloyalty child to fields and back. setIfPresent writes an
 * attribute only when it has a value, and PersonInterfaceUtils also uses it to build the element
 * that is saved.
 */
package jpos.person;

import java.util.ArrayList;
import java.util.List;

import jpos.StringUtils;

import org.jdom.Element;

/** The person that person maintenance is showing, in the form the person screen reads. */
public class PersonContext {

	public static class Loyalty {
		public String loyalIdx;
		public String rcidx;
		public String code;
		public String cardNo;
		public String expiry;

		public Loyalty() {
		}

		/**
		 * The card code is the element's text and the rest are attributes; any missing attribute
		 * stays null.
		 */
		public Loyalty(Element perloyalty) {
			loyalIdx = perloyalty.getAttributeValue("loyalidx");
			rcidx = perloyalty.getAttributeValue("rcidx");
			code = perloyalty.getText();
			cardNo = perloyalty.getAttributeValue("cardno");
			expiry = perloyalty.getAttributeValue("expiry");
		}

		public Element toElement() {
			// A null code becomes empty text. loyalidx, rcidx and cardno are written only when
			// non-empty, while expiry is always written, as empty when null.
			Element perloyalty = new Element("perloyalty").setText(StringUtils.nullToEmpty(code));
			setIfPresent(perloyalty, "loyalidx", loyalIdx);
			setIfPresent(perloyalty, "rcidx", rcidx);
			setIfPresent(perloyalty, "cardno", cardNo);
			perloyalty.setAttribute("expiry", StringUtils.nullToEmpty(expiry));
			return perloyalty;
		}
	}

	public String perIdx = "";
	public String custIdx = "";
	public String firstName = "";
	public String surname = "";
	public String mainPhone = "";
	public String email = "";
	public String postcode = "";
	public String address1 = "";
	public String address2 = "";
	public String city = "";
	public String state = "";
	public String country = "";
	public String sex = "";
	public int sendMarketing;
	public boolean loadedOffline;
	public List<Loyalty> loyalties = new ArrayList<>();

	public PersonContext() {
	}

	@SuppressWarnings("unchecked")
	public PersonContext(Element person) {
		perIdx = StringUtils.nullToEmpty(person.getAttributeValue("peridx"));
		custIdx = StringUtils.nullToEmpty(person.getAttributeValue("custidx"));
		firstName = PersonUtils.getPerFirstname(person);
		surname = PersonUtils.getPerSurname(person);
		mainPhone = PersonUtils.getPhoneNum(person, PersonUtils.PhoneType.MAIN);
		email = PersonUtils.getPhoneNum(person, PersonUtils.PhoneType.EMAIL);
		// A missing locn is replaced by an empty one, so each address field below becomes an empty
		// string.
		Element locn = person.getChild("locn") == null ? new Element("locn") : person.getChild("locn");
		postcode = StringUtils.nullToEmpty(locn.getAttributeValue("postcode"));
		address1 = StringUtils.nullToEmpty(locn.getAttributeValue("adrs1"));
		address2 = StringUtils.nullToEmpty(locn.getAttributeValue("adrs2"));
		city = StringUtils.nullToEmpty(locn.getAttributeValue("city"));
		state = StringUtils.nullToEmpty(locn.getAttributeValue("state"));
		country = StringUtils.nullToEmpty(locn.getAttributeValue("country"));
		sex = StringUtils.nullToEmpty(person.getAttributeValue("sex"));
		// Only a privacy value of exactly 1 turns marketing on; any other value, absent included,
		// gives 0.
		sendMarketing = "1".equals(person.getAttributeValue("privacy")) ? 1 : 0;
		// Only the exact text true marks a person as loaded offline.
		loadedOffline = "true".equals(person.getAttributeValue("loaded_offline"));
		for (Element perloyalty : (List<Element>) person.getChildren("perloyalty")) {
			loyalties.add(new Loyalty(perloyalty));
		}
	}

	static void setIfPresent(Element element, String name, String value) {
		// A null or empty value leaves the element without the attribute, so an earlier value of
		// that name is not overwritten.
		if (!StringUtils.isNullOrEmpty(value)) {
			element.setAttribute(name, value);
		}
	}
}
