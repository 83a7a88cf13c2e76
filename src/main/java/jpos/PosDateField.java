package jpos;

import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.Timestamp;

import jpos.basscom.swing.BJDateField;
import jpos.ui.TouchTextField;

/** A date field: it reads the typed date when the user leaves it, and its search shows a date chooser. */
public class PosDateField extends TouchTextField {

	private final Window parent;
	/**
	 * Date-only formatter with both styles set to 3 (DateFormat.SHORT). It holds no timestamp
	 * until text is read.
	 */
	private final PosDateFormatter dateFormatter = new PosDateFormatter(null, 3, 3, PosDateFormatter.DATE);

	public PosDateField(Window parent) {
		this.parent = parent;
		// Checks on Enter and also when the focus leaves, so a date that is typed and then tabbed
		// past is still reformatted.
		addActionListener(e -> actionValidate());
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				actionValidate();
			}
		});
	}

	/** Reads the typed date and shows it in the local form; the text stays as typed if it isn't a date. */
	public void actionValidate() {
		String date = BJDateField.validate(parent, getText());
		// BJDateField.validate returns the text INVALID for a bad date; the typed text is then
		// left for the user to correct.
		if (!date.equals("INVALID")) {
			setText(date);
		}
	}

	/** Whether the field is empty or holds a date; the date is then in getDateFormatter(). */
	public boolean isValidDate() {
		try {
			dateFormatter.setTimestamp(getText());
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public PosDateFormatter getDateFormatter() {
		// Reads the current text first so the formatter matches it. If the text is not a date, the
		// formatter keeps its previous timestamp.
		isValidDate();
		return dateFormatter;
	}

	public void setValue(Timestamp value) {
		dateFormatter.setTimestamp(value);
		setText(dateFormatter.toString());
	}

	@Override
	public void actionSearch() {
		String date = BJDateField.search(parent, getText());
		// An empty result leaves the text unchanged.
		if (!date.isEmpty()) {
			setText(date);
		}
	}
}
