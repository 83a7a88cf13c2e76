/*
 * Answers permission checks from two flag arrays indexed by the level constants, and carries the
 * user and frame for person maintenance.
 */
package jpos.person;

import jpos.PosFrame;
import jpos.User;

/** What the signed-in user may do in person maintenance with loyalty cards and sales rep details. */
public class PersonSecurity {

	/**
	 * Levels index the flag arrays, from VIEW at slot 0 to DELETE at slot 3.
	 */
	public static final int VIEW = 0;
	public static final int ADD = 1;
	public static final int EDIT = 2;
	public static final int DELETE = 3;

	private final User user;
	private final boolean[] loyaltySecurity;
	private final boolean[] salesRepSecurity;
	private final PosFrame frame;

	public PersonSecurity(User user, boolean[] loyaltySecurity, boolean[] salesRepSecurity, PosFrame frame) {
		this.user = user;
		this.loyaltySecurity = loyaltySecurity;
		this.salesRepSecurity = salesRepSecurity;
		this.frame = frame;
	}

	public boolean canLoyalty(int level) {
		// A null array or a level past its end means no, so with an array of length 2, EDIT is
		// refused.
		return loyaltySecurity != null && level < loyaltySecurity.length && loyaltySecurity[level];
	}

	public boolean canSalesRep(int level) {
		return salesRepSecurity != null && level < salesRepSecurity.length && salesRepSecurity[level];
	}

	public User getUser() {
		return user;
	}

	public PosFrame getFrame() {
		return frame;
	}
}
