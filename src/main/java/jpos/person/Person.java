/*
 * Holds the fields of one person search row, built directly or parsed from a person XML element,
 * and orders rows for display.
 */
package jpos.person;

import java.io.StringReader;
import java.util.Comparator;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** One row of a person search; the rows are listed by surname, then first name. */
public class Person implements Comparable<Person> {
	/**
	 * Surnames are compared case-insensitively, and first names break ties; a null name sorts
	 * before any other, so (null, Ann) comes before (Brown, Al).
	 */
	private static final Comparator<Person> ORDER = Comparator.comparing(Person::getLastName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
			.thenComparing(Person::getFirstName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));

	private long peridx;
	private String firstName;
	private String lastName;
	private String phone;
	private String email;
	private String postcode;
	private String rewardsLoyalty;

	public Person(long peridx, String firstName, String lastName, String phone, String email, String postcode, String rewardsLoyalty) {
		this.peridx = peridx;
		this.firstName = firstName;
		this.lastName = lastName;
		this.phone = phone;
		this.email = email;
		this.postcode = postcode;
		this.rewardsLoyalty = rewardsLoyalty;
	}

	public static Person getPersonFromXml(String xml) throws Exception {
		// The root element is the person; its address sits in a locn child that may be absent.
		Element person = new SAXBuilder().build(new StringReader(xml)).getRootElement();
		Element locn = person.getChild("locn");
		// Long.parseLong throws when peridx is missing or not a number, which fails the whole
		// parse. Phone and email come back empty when the locn holds none, and the postcode is
		// null when there is no locn.
		return new Person(Long.parseLong(person.getAttributeValue("peridx")),
				person.getAttributeValue("firstname"),
				person.getAttributeValue("surname"),
				PersonUtils.getPhoneNum(person, PersonUtils.PhoneType.MAIN),
				PersonUtils.getPhoneNum(person, PersonUtils.PhoneType.EMAIL),
				locn == null ? null : locn.getAttributeValue("postcode"),
				person.getAttributeValue("rewards_loyalty"));
	}

	public long getPeridx() {
		return peridx;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getPostcode() {
		return postcode;
	}

	public String getRewardsLoyalty() {
		return rewardsLoyalty;
	}

	@Override
	public int compareTo(Person other) {
		return ORDER.compare(this, other);
	}
}
