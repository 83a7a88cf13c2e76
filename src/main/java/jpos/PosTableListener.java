package jpos;

import javax.swing.event.TableModelListener;

/** Hears of a line table's changes, and of a value about to change so that it may refuse it. */
public interface PosTableListener extends TableModelListener {

	/**
	 * Called before the value is set. Calling setAllow(false) on the event refuses the value.
	 */
	void tableValueChanging(PosTableModelEvent e);
}
