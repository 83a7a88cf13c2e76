package jpos.basscom.swing.event;

/** Hears of a BJTable cell whose edit has finished, to check its value. */
public interface BTblValidateListener {

	/**
	 * row and col are the view indexes of the edited cell, read before its edit ended.
	 */
	void actionValidate(int row, int col);
}
