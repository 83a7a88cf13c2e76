package jpos.basscom.swing;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.sql.Timestamp;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;

import jpos.PosDateFormatter;
import jpos.StringUtils;

/** Date entry for the BJ tables and date fields: a date chooser, and the reading of a typed date. */
public class BJDateField {

	private static PosDateFormatter newFormatter() {
		return new PosDateFormatter(null, 3, 3, PosDateFormatter.DATE);
	}

	/**
	 * Shows a date chooser that starts at the given date (today if it is empty or can't be read).
	 * @return the date chosen in the local short form, or "" if the user cancelled
	 */
	public static String search(Container parent, String value) {
		PosDateFormatter formatter = newFormatter();
		Date start = new Date();
		try {
			// An empty or unreadable value, or one that gives no timestamp, leaves the start at
			// today.
			formatter.setTimestamp(value);
			if (formatter.getTimestamp() != null) {
				start = formatter.getTimestamp();
			}
		} catch (IllegalArgumentException e) {
			// start from today
		}
		// The chooser has no lower or upper bound, and its arrows step by a day.
		JSpinner spinner = new JSpinner(new SpinnerDateModel(start, null, null, java.util.Calendar.DAY_OF_MONTH));
		spinner.setEditor(new JSpinner.DateEditor(spinner, "dd MMM yyyy"));
		Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
		// A window given as parent is the owner itself; getWindowAncestor would give the window
		// above it.
		if (parent instanceof Window) {
			owner = (Window) parent;
		}
		if (JOptionPane.showConfirmDialog(owner, spinner, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			// Cancel and closing the dialog give "", the same as no date.
			return "";
		}
		formatter.setTimestamp(new Timestamp(((Date) spinner.getValue()).getTime()));
		return formatter.toString();
	}

	/**
	 * Reads a typed date.
	 * @return the date in the local short form, "" if none was typed, or "INVALID" if it can't be read
	 */
	public static String validate(Window parent, String value) {
		if (StringUtils.isNullOrEmpty(value)) {
			return "";
		}
		PosDateFormatter formatter = newFormatter();
		try {
			formatter.setTimestamp(value);
			return formatter.toString();
		} catch (IllegalArgumentException e) {
			// "INVALID" is a marker that callers must check for; it is not a date.
			Toolkit.getDefaultToolkit().beep();
			return "INVALID";
		}
	}
}
