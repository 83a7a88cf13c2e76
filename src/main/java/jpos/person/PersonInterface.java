/*
 * Bridges the JxBrowser page and the till. The page reads the person, attributes and country as
 * JSON strings, asks permission checks, and calls save, search, attach and cancel. The person
 * element given at construction is shared with the caller; loadPerson overwrites it in place and
 * rebuilds context, so the page must read getPerson again after a save or search. savePerson
 * validates against Settings, saves online or offline through PersonInterfaceUtils, then reloads
 * the saved person. close closes the connection held here.
 */
package jpos.person;

import com.google.gson.Gson;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.StringUtils;
import jpos.kleber.KleberUtils;

import org.jdom.Attribute;
import org.jdom.Element;

/** What the person maintenance page calls as window.personInterface. */
public class PersonInterface implements AutoCloseable {

	/**
	 * Starts empty and is replaced, never edited, each time loadPerson succeeds.
	 */
	public PersonContext context = new PersonContext();
	public PersonInterfaceUtils utils;

	private final PersonDlg dlg;
	private final String accountCustidx;
	private final Element person;
	private final PersonAttributes attributes;
	private final Connection conn;
	private final KleberUtils kleberUtils;
	private final PersonSecurity security;
	private final String attachButtonLabel;
	private final Gson gson = new Gson();

	public PersonInterface(PersonDlg dlg, String accountCustidx, Element person, PersonAttributes attributes, Connection conn,
			KleberUtils kleberUtils, PersonSecurity security, String attachButtonLabel) {
		this.dlg = dlg;
		this.accountCustidx = accountCustidx;
		this.person = person;
		this.attributes = attributes;
		this.conn = conn;
		this.kleberUtils = kleberUtils;
		this.security = security;
		this.attachButtonLabel = attachButtonLabel;
		// The signed-in user's memidx is written as upmemidx on the elements the utils build for
		// saving.
		this.utils = new PersonInterfaceUtils(conn, security.getUser().getMemidx());
	}

	@SuppressWarnings("unchecked")
	public boolean loadPerson(boolean online, String peridx) throws Exception {
		Element loaded = utils.fetchPerson(online, peridx);
		// A missing result, or one without a peridx, leaves the shared element and context as they
		// were.
		if (loaded == null || loaded.getAttribute("peridx") == null) {
			return false;
		}
		List<Attribute> attrs = new ArrayList<>();
		// Attributes are cloned because a JDOM attribute may belong to only one element;
		// setAttributes then replaces the whole set.
		for (Attribute attr : (List<Attribute>) loaded.getAttributes()) {
			attrs.add((Attribute) attr.clone());
		}
		person.setAttributes(attrs);
		// Content is cloned for the same reason and replaces every child of the shared element.
		person.setContent(loaded.cloneContent());
		context = new PersonContext(person);
		return true;
	}

	@JsAccessible
	public String getPerson() {
		return gson.toJson(context);
	}

	@JsAccessible
	public String getAttributes() {
		return gson.toJson(attributes);
	}

	@JsAccessible
	public String getCountry() {
		Map<String, Object> country = new LinkedHashMap<>();
		country.put("code", Settings.getCountry().getCode());
		country.put("name", Settings.getCountry().getName());
		// States go out as objects with code and name; the LinkedHashMap keeps the keys in this
		// order in the JSON.
		country.put("states", Settings.getCountry().getStates());
		country.put("postcodeMandatory", Settings.isPostcodeMandatory());
		country.put("stateValidation", Settings.isStateValidation());
		country.put("addressLookup", kleberUtils.isEnabled());
		return gson.toJson(country);
	}

	@JsAccessible
	public String getAttachButtonLabel() {
		return attachButtonLabel;
	}

	@JsAccessible
	public boolean canLoyalty(int level) {
		return security.canLoyalty(level);
	}

	@JsAccessible
	public boolean canSalesRep(int level) {
		return security.canSalesRep(level);
	}

	@JsAccessible
	public boolean isOnline() {
		return SP.sParams.checkIConn();
	}

	@JsAccessible
	public String savePerson(JsObject jsPerson) {
		try {
			JSPerson js = new JSPerson(jsPerson, attributes);
			// Loyalty cards are taken from the loaded context, not from the page, so the save
			// keeps the cards last loaded.
			js.setLoyalties(context.loyalties);
			// The checks run in this order, and the first failure's resource text is returned; an
			// empty return means the person was saved.
			if (Settings.isPostcodeMandatory() && StringUtils.isNullOrEmpty(js.getPostcode())) {
				return SP.getRS("Postcode_mandatory");
			}
			if (!StringUtils.isNullOrEmpty(js.getPostcode()) && !Settings.getCountry().isValidPostcode(js.getPostcode())) {
				return SP.getRS("Invalid_postcode");
			}
			// With state validation on, an empty or null state fails only when the country has
			// states loaded.
			if (Settings.isStateValidation() && !Settings.getCountry().isValidState(js.getState())) {
				return SP.getRS("Invalid_state");
			}
			Element toSave = utils.toPersonElement(js, attributes);
			// A person with no customer index of its own gets the account's, when one was given.
			if (toSave.getAttribute("custidx") == null && !StringUtils.isNullOrEmpty(accountCustidx)) {
				toSave.setAttribute("custidx", accountCustidx);
			}
			boolean online = SP.sParams.checkIConn();
			Element saved = utils.savePerson(online, toSave);
			if (saved == null || saved.getAttribute("peridx") == null) {
				// A server error attribute is shown as it is; otherwise a generic not-saved text
				// is returned.
				return saved != null && saved.getAttribute("error") != null ? saved.getAttributeValue("error") : SP.getRS("Person_not_saved");
			}
			// Reloads by the saved peridx, so the page sees what was stored, ids included.
			return loadPerson(online, saved.getAttributeValue("peridx")) ? "" : SP.getRS("Person_not_saved");
		} catch (Exception e) {
			PosUtils.logError(e);
			// Any exception is logged, and its message becomes the page's error text.
			return e.getMessage();
		}
	}

	@JsAccessible
	public String searchPerson(String firstName, String surname, String phone, String email, String postcode) {
		boolean online = SP.sParams.checkIConn();
		// The online state read before the dialog opens is used both for the search and for
		// loading the chosen person.
		DlgPersonSearchResult.Result result = DlgPersonSearchResult.showDialog(dlg.frParent, dlg, SP.getRS("Person_Search"), true, online,
				accountCustidx, firstName, surname, phone, email, postcode);
		try {
			// the person chosen fills the page: nothing is said
			if (result.getButtonPressed() == DlgPersonSearchResult.Button.OK && result.getPerIdx() != 0) {
				loadPerson(online, String.valueOf(result.getPerIdx()));
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		// Always empty, even when nothing was chosen or loading failed.
		return "";
	}

	@JsAccessible
	public void attach() {
		dlg.okDialog();
	}

	@JsAccessible
	public void cancel() {
		dlg.cancelDialog();
	}

	@JsAccessible
	public void showMessage(String message) {
		dlg.showMessage(message);
	}

	@Override
	public void close() throws Exception {
		// The connection passed in is closed here, so closing this object also ends that
		// connection for anyone else holding it.
		conn.close();
	}
}
