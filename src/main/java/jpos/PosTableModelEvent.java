package jpos;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/** A value about to be put in a table cell; a listener may refuse it with setAllow(false). */
public class PosTableModelEvent extends TableModelEvent {

	private final Object newValue;
	/**
	 * A value is allowed unless a listener refuses it.
	 */
	private boolean allow = true;

	public PosTableModelEvent(TableModel source, int row, int column, Object newValue) {
		// The event covers the one given row, as both first and last row, in one column.
		super(source, row, row, column);
		this.newValue = newValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	public void setAllow(boolean allow) {
		this.allow = allow;
	}

	public boolean isAllow() {
		return allow;
	}
}
