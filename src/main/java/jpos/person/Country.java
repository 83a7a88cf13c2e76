/*
 * Holds a country code, display name, states and postcode pattern, built either from the code
 * alone or from its COUNTRY and COUNTRY_STATE rows. isValidState and isValidPostcode check entered
 * values against what was loaded, and both accept anything when nothing was loaded.
 */
package jpos.person;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jpos.SqlQuery;
import jpos.StringUtils;

/** A country with its states and postcode rule (COUNTRY and COUNTRY_STATE tables). */
public class Country {

	public static class State {
		public final String code;
		public final String name;

		public State(String code, String name) {
			this.code = code;
			this.name = name;
		}
	}

	private String code;
	private String name;
	private String postcodeFormat = "";
	private List<State> states = new ArrayList<>();

	public Country() {
		// With no code given, the country is AU.
		this("AU");
	}

	public Country(String code) {
		// Null becomes empty, then the code is trimmed and upper-cased, so " au" and "AU" read the
		// same rows.
		this.code = StringUtils.nullToEmpty(code).trim().toUpperCase();
		// The name comes from the JVM's default locale until the database constructor overwrites
		// it; an empty code gets an empty name.
		this.name = this.code.isEmpty() ? "" : new Locale("", this.code).getDisplayCountry();
	}

	public Country(String code, Connection con) throws Exception {
		this(code);
		try (SqlQuery sql = new SqlQuery(con, "SELECT NAME, POSTCODE_FORMAT FROM COUNTRY WHERE CODE = ?", this.code)) {
			// A code with no COUNTRY row fails construction instead of giving a country without
			// states or pattern.
			if (!sql.next()) {
				throw new IllegalArgumentException("Unknown country " + code);
			}
			name = sql.getString("NAME");
			postcodeFormat = StringUtils.nullToEmpty(sql.getString("POSTCODE_FORMAT"));
		}
		try (SqlQuery sql = new SqlQuery(con, "SELECT CODE, NAME FROM COUNTRY_STATE WHERE COUNTRY_CODE = ? ORDER BY NAME", this.code)) {
			while (sql.next()) {
				states.add(new State(sql.getString("CODE"), sql.getString("NAME")));
			}
		}
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public List<State> getStates() {
		return states;
	}

	public boolean isValidState(String state) {
		// With no states loaded, any value, null included, is accepted.
		if (states.isEmpty()) {
			return true;
		}
		for (State s : states) {
			if (s.code.equalsIgnoreCase(state) || s.name.equalsIgnoreCase(state)) {
				return true;
			}
		}
		return false;
	}

	public boolean isValidPostcode(String postcode) {
		// String.matches needs the whole trimmed value to fit the pattern; a null postcode becomes
		// empty, so it passes only a pattern that matches the empty string.
		return postcodeFormat.isEmpty() || StringUtils.nullToEmpty(postcode).trim().matches(postcodeFormat);
	}
}
