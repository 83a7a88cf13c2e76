/*
 * Copies a person record from a JxBrowser JavaScript object into plain Java fields so the rest of
 * the program can read what the web form holds. The constructor reads each scalar property by name
 * through BrowserUtils, then walks the reference ordinals and custom-data fields listed by the
 * PersonAttributes argument, keeping one trimmed string per reference and a trimmed string array
 * per custom field. Only the address lines and the loyalty list can change after construction, and
 * the maps and list are handed out as the live objects, so callers who modify them modify this
 * person.
 */
package jpos.person;

import com.teamdev.jxbrowser.js.JsArray;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpos.StringUtils;
import jpos.browser.BrowserUtils;

public class JSPerson {
	private String perIdx;
	private String custIdx;
	
	private String memIdx;
	private String memName;
	private String memPass;
	
	private String firstName;
	private String surname;
	private String dob;
	private String jobTitle;
	/**
	 * Holds the numeric sendMarketing property, not a privacy value read under its own name.
	 */
	private int privacy;
	private String sex;
	private String address1;
	private String address2;
	private String city;
	private String state;
	private String postcode;
	private String country;
	private boolean addressValidated;
	
	private String mainPhone;
	private String workPhone;
	private String otherPhone;
	private String taxExemptionReasonIdx;
	private String taxExemptionCertificate;
	private String email;
	
	/**
	 * Has one entry per reference ordinal in the attributes, keyed by ordinal, with an empty
	 * string rather than a missing key when the page supplied no value.
	 */
	private Map<String, String> references = new HashMap<>();
	/**
	 * Keyed by custom-data field id, with an empty array when the page sent no values for that
	 * field.
	 */
	private Map<String, String[]> customData = new HashMap<>();
	
	private List<PersonContext.Loyalty> loyalties = new ArrayList<>();
	
	private boolean enforceFormatting;
	
	public String getPerIdx() {
		return perIdx;
	}
	public String getCustIdx() {
		return custIdx;
	}
	public String getMemIdx() {
		return memIdx;
	}
	public String getMemName() {
		return memName;
	}
	public String getMemPass() {
		return memPass;
	}
	public String getFirstName() {
		return this.firstName;
	}
	public String getSurname() {
		return this.surname;
	}

	public String getDob() {
		return this.dob;
	}
	public String getJobTitle() {
		return this.jobTitle;
	}
	/**
	 * True only when the stored sendMarketing number is exactly 1; 0, 2 or any other value gives
	 * false.
	 */
	public boolean isPrivacy() {
		return this.privacy == 1;
	}
	public String getSex() {
		return this.sex;
	}
	public String getAddress1() {
		return this.address1;
	}
	public String getAddress2() {
		return this.address2;
	}
	public String getCity() {
		return this.city;
	}
	public String getState() {
		return this.state;
	}
	public String getPostcode() {
		return this.postcode;
	}
	public String getCountry() {
		return this.country;
	}
	public boolean isAddressValidated() {
		return this.addressValidated;
	}
	
	public String getMainPhone() {
		return this.mainPhone;
	}
	public String getWorkPhone() {
		return this.workPhone;
	}
	public String getOtherPhone() {
		return this.otherPhone;
	}
	public String getTaxExemptionReasonIdx() {
		return this.taxExemptionReasonIdx;
	}
	public String getTaxExemptionCertificate() {
		return this.taxExemptionCertificate;
	}
	public String getEmail() {
		return this.email;
	}
	public boolean getEnforceFormatting() {
		return enforceFormatting;
	}
	
	public Map<String, String> getReferences() {
		return references;
	}
	
	public Map<String, String[]> getCustomData() {
		return customData;
	}
	
	public List<PersonContext.Loyalty> getLoyalties() {
		return loyalties;
	}
	
	/**
	 * Replaces the list reference itself; the constructor never fills loyalties, so it stays empty
	 * until this is called.
	 */
	public void setLoyalties(List<PersonContext.Loyalty> loyals) {
		loyalties = loyals;
	}
	
	/**
	 * Country and addressValidated are left untouched, so a changed address keeps its previous
	 * validated flag.
	 */
	public void updateAddress(String address1, String address2, String city, String state, String postcode){
		this.address1=address1;
		this.address2=address2;
		this.city=city;
		this.state=state;
		this.postcode=postcode;
	}
	
	public JSPerson(JsObject person, PersonAttributes attributes) throws IllegalStateException {
		perIdx = BrowserUtils.getJsStringProperty(person, "perIdx");
		memIdx = BrowserUtils.getJsStringProperty(person, "memIdx");
		memName = BrowserUtils.getJsStringProperty(person, "memName");
		memPass = BrowserUtils.getJsStringProperty(person, "memPass");
		custIdx = BrowserUtils.getJsStringProperty(person, "custIdx");
		firstName = BrowserUtils.getJsStringProperty(person, "firstName");
		surname = BrowserUtils.getJsStringProperty(person, "surname");
		dob = BrowserUtils.getJsStringProperty(person, "dob");
		jobTitle = BrowserUtils.getJsStringProperty(person, "jobTitle");
		privacy = BrowserUtils.getJsIntProperty(person, "sendMarketing");
		sex = BrowserUtils.getJsStringProperty(person, "sex");
		address1 = BrowserUtils.getJsStringProperty(person, "address1");
		address2 = BrowserUtils.getJsStringProperty(person, "address2");
		city = BrowserUtils.getJsStringProperty(person, "city");
		state = BrowserUtils.getJsStringProperty(person, "state");
		postcode = BrowserUtils.getJsStringProperty(person, "postcode");
		country = BrowserUtils.getJsStringProperty(person, "country");
		addressValidated = BrowserUtils.getJsBooleanProperty(person, "addressValidated");
		mainPhone = BrowserUtils.getJsStringProperty(person, "mainPhone");
		email = BrowserUtils.getJsStringProperty(person, "email");
		workPhone = BrowserUtils.getJsStringProperty(person, "workPhone");
		otherPhone = BrowserUtils.getJsStringProperty(person, "otherPhone");
		taxExemptionReasonIdx = BrowserUtils.getJsStringProperty(person, "taxExemptionReasonIdx");
		taxExemptionCertificate = BrowserUtils.getJsStringProperty(person, "taxExemptionCertificate");
		enforceFormatting = BrowserUtils.getJsBooleanProperty(person, "enforceFormatting");
		
		// The page object must carry a references object holding an array for every ordinal the
		// attributes list, because the loop reads from it without a null check.
		JsObject refList = person.property("references").orElse(null);
		for (String ord: attributes.getReferenceOrds().getList()){
			JsArray valueArray = refList.property(ord).orElse(null);
			String value = null;
			// Only the first array element is kept: ["  A12 "] becomes "A12", and an empty array
			// leaves value null, which the next check turns into "".
			if (valueArray.length() != 0){
				value = ((String) valueArray.get(0)).trim();			
			}
			if (!StringUtils.isNullOrEmpty(value)){
				references.put(ord, value);
			}else {
				references.put(ord, "");
			}
		}
		JsObject customDataList = person.property("customData").orElse(null);
		// Every field of every template is read; if two templates share a field id the later one
		// overwrites the earlier entry in the map.
		for (PersonAttributes.CustomDataTemplate template : attributes.getCustomDataTemplates().getList()){
			for (PersonAttributes.CustomDataField field : template.getFields().getList()){
				JsArray value = customDataList.property(field.getId()).orElse(null);
				customData.put(field.getId(), value.length() > 0 ? jsArrayToJavaArray(value) : new String[0]);	
			}
		}
	}
	
	/**
	 * Each element must be a JavaScript string and is trimmed, so [" a", "b "] becomes {"a", "b"};
	 * the length, a long, is narrowed to int for the Java array.
	 */
	private static String[] jsArrayToJavaArray(JsArray array){	
		String[] javaArray = new String[(int)array.length()];	
		for (int i = 0; i < javaArray.length; i++){
			javaArray[i] = ((String)array.get(i)).trim();
		}
		return javaArray;
	}
}
