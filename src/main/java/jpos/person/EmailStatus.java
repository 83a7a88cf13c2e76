package jpos.person;

/** How far a person's email address has been checked; kept in the email phonenum's "status" attribute. */
public enum EmailStatus {
	UNCHECKED, VALID, INVALID, ASSUMED_OK, FORCED_OK;

	/**
	 * The code is the ordinal, so reordering the constants changes what stored codes mean; bad or
	 * out-of-range codes give UNCHECKED.
	 */
	public static EmailStatus fromCode(String code) {
		try {
			return values()[Integer.parseInt(code)];
		} catch (Exception e) {
			return UNCHECKED;
		}
	}
}
