/*
 * Moves person elements between the page's data and storage. fetchPerson and savePerson choose
 * between the head office query provider and the local XMLLocal store by the online flag.
 * toPersonElement turns the page's JSPerson into the element that savePerson sends.
 * CreateCapillaryPerson builds, saves and wraps a person from customer JSON. The memidx given at
 * construction is written as upmemidx on each element built here.
 */
package jpos.person;

import java.sql.Connection;
import java.util.Map;

import jpos.SP;
import jpos.StringUtils;
import jpos.XMLLocal;
import jpos.capillary.CapillaryCustomer;
import jpos.capillary.CapillaryLoyaltySetup;
import jpos.capillary.CapillaryResult;
import jpos.capillary.CapillaryUtils;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/** Reads and saves person elements for person maintenance: through head office when online, else in the store's database. */
public class PersonInterfaceUtils {

	/**
	 * Out holder for CreateCapillaryPerson, which sets context only on success.
	 */
	public static class ContextContainer {
		public PersonContext context;
	}

	private final Connection conn;
	private final long memidx;

	public PersonInterfaceUtils(Connection conn, long memidx) {
		this.conn = conn;
		this.memidx = memidx;
	}

	public Element fetchPerson(boolean online, String peridx) throws Exception {
		if (online) {
			// Online reads use the person query keyed by peridx; offline reads come from the local
			// store by the same key.
			return SP.sParams.OnlineQueryProvider.getOnlineQuery("person", peridx).getXML();
		}
		return XMLLocal.getElement(conn, "person", peridx);
	}

	public Element savePerson(boolean online, Element person) throws Exception {
		// Both paths take the element as an XML string: online it goes to saveperson, offline to
		// saveofflineperson.
		String xml = new XMLOutputter().outputString(person);
		if (online) {
			return SP.sParams.OnlineQueryProvider.getOnlineQuery("saveperson", xml).getXML();
		}
		return XMLLocal.getElement(conn, "saveofflineperson", xml);
	}

	public Element toPersonElement(JSPerson js, PersonAttributes attributes) {
		Element person = new Element("person");
		// Ids go in only when present, so a new person is sent without a peridx, and its peridx is
		// read back from the saved result.
		PersonContext.setIfPresent(person, "peridx", js.getPerIdx());
		PersonContext.setIfPresent(person, "custidx", js.getCustIdx());
		person.setAttribute("firstname", StringUtils.nullToEmpty(js.getFirstName()));
		person.setAttribute("surname", StringUtils.nullToEmpty(js.getSurname()));
		person.setAttribute("dob", StringUtils.nullToEmpty(js.getDob()));
		person.setAttribute("jobtitle", StringUtils.nullToEmpty(js.getJobTitle()));
		person.setAttribute("sex", StringUtils.nullToEmpty(js.getSex()));
		person.setAttribute("privacy", js.isPrivacy() ? "1" : "0");
		person.setAttribute("upmemidx", String.valueOf(memidx));
		PersonContext.setIfPresent(person, "tax_exemptidx", js.getTaxExemptionReasonIdx());
		PersonContext.setIfPresent(person, "tax_exempt_certificate", js.getTaxExemptionCertificate());

		// A member child is written only when a member name is given; a null password is sent as
		// empty.
		if (!StringUtils.isNullOrEmpty(js.getMemName())) {
			Element member = new Element("member");
			PersonContext.setIfPresent(member, "memidx", js.getMemIdx());
			member.setAttribute("memname", js.getMemName());
			member.setAttribute("mempwd", StringUtils.nullToEmpty(js.getMemPass()));
			person.addContent(member);
		}

		// The locn is added before the phones so that setPhoneNum files them under it instead of
		// adding a second locn.
		Element locn = new Element("locn");
		locn.setAttribute("adrs1", StringUtils.nullToEmpty(js.getAddress1()));
		locn.setAttribute("adrs2", StringUtils.nullToEmpty(js.getAddress2()));
		locn.setAttribute("city", StringUtils.nullToEmpty(js.getCity()));
		locn.setAttribute("state", StringUtils.nullToEmpty(js.getState()));
		locn.setAttribute("postcode", StringUtils.nullToEmpty(js.getPostcode()));
		locn.setAttribute("country", StringUtils.nullToEmpty(js.getCountry()));
		locn.setAttribute("address_validated", js.isAddressValidated() ? "1" : "0");
		person.addContent(locn);
		PersonUtils.setPhoneNum(person, PersonUtils.PhoneType.MAIN, js.getMainPhone());
		PersonUtils.setPhoneNum(person, PersonUtils.PhoneType.EMAIL, js.getEmail());
		PersonUtils.setPhoneNum(person, PersonUtils.PhoneType.WORK, js.getWorkPhone());
		PersonUtils.setPhoneNum(person, PersonUtils.PhoneType.OTHER, js.getOtherPhone());

		Element references = new Element("references");
		for (Map.Entry<String, String> ref : js.getReferences().entrySet()) {
			// Reference entries with empty values are left out.
			PersonContext.setIfPresent(references, ref.getKey(), ref.getValue());
		}
		person.addContent(references);

		Element customData = new Element("custom_data");
		// Each template gets one card, and each of its fields gets an element, whether or not the
		// page sent a value.
		for (PersonAttributes.CustomDataTemplate template : attributes.getCustomDataTemplates().getList()) {
			Element card = new Element("card").setAttribute("template_idx", template.getIdx());
			for (PersonAttributes.CustomDataField field : template.getFields().getList()) {
				String[] values = js.getCustomData().getOrDefault(field.getId(), new String[0]);
				Element fieldElement = new Element("field").setAttribute("field_idx", field.getId()).setAttribute("type", StringUtils.nullToEmpty(field.getType()));
				// A TagList field writes every value as a tag, so [4, 9] gives tags 4 and 9. Any
				// other type keeps only the first value, or empty when none was sent.
				if ("TagList".equals(field.getType())) {
					for (String tag : values) {
						fieldElement.addContent(new Element("tag").setAttribute("idx", tag));
					}
				} else {
					fieldElement.setAttribute("value", values.length > 0 ? values[0] : "");
				}
				card.addContent(fieldElement);
			}
			customData.addContent(card);
		}
		person.addContent(customData);

		// Loyalty cards, set earlier from the context, are appended last.
		for (PersonContext.Loyalty loyalty : js.getLoyalties()) {
			person.addContent(loyalty.toElement());
		}
		return person;
	}

	public boolean CreateCapillaryPerson(String custJson, Element person, ContextContainer container) throws Exception {
		CapillaryResult result = CapillaryUtils.loadCapillaryResult(custJson);
		// Returns false when the JSON does not load, reports failure, or holds no customer; the
		// element is untouched in those cases.
		if (result == null || !result.response.status.success) {
			return false;
		}
		CapillaryCustomer customer = CapillaryUtils.getCapillaryCustomer(result);
		if (customer == null) {
			return false;
		}
		person.setAttribute("firstname", StringUtils.nullToEmpty(customer.getFirstName()));
		person.setAttribute("surname", StringUtils.nullToEmpty(customer.getLastName()));
		// Values the customer JSON does not carry are written empty, and marketing is off.
		for (String name : new String[] {"dob", "jobtitle", "sex"}) {
			person.setAttribute(name, "");
		}
		person.setAttribute("privacy", "0");
		person.setAttribute("upmemidx", String.valueOf(memidx));
		Element locn = new Element("locn");
		for (String name : new String[] {"adrs1", "adrs2", "city", "state", "postcode", "country"}) {
			locn.setAttribute(name, "");
		}
		person.addContent(locn);
		PersonUtils.setPhoneNum(person, PersonUtils.PhoneType.MAIN, customer.getMobile());
		PersonUtils.setPhoneNum(person, PersonUtils.PhoneType.EMAIL, customer.getEmail());

		// The customer becomes a loyalty card under the loyalty setup's rcidx, with the customer's
		// external id as the card number; the card has no code text and an empty expiry.
		PersonContext.Loyalty card = new PersonContext.Loyalty();
		card.rcidx = String.valueOf(new CapillaryLoyaltySetup().getLoyaltyRcidx());
		card.cardNo = customer.getExternalId();
		person.addContent(card.toElement());

		boolean online = SP.sParams.checkIConn();
		Element saved = savePerson(online, person);
		// Success needs a person element back with a peridx; the id is then copied onto the input
		// element and a context is built from it.
		if (saved == null || !"person".equals(saved.getName()) || saved.getAttribute("peridx") == null) {
			return false;
		}
		person.setAttribute("peridx", saved.getAttributeValue("peridx"));
		container.context = new PersonContext(person);
		return true;
	}
}
