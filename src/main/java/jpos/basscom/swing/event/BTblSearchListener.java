package jpos.basscom.swing.event;

/** Hears of a search asked for in a BJTable cell (F12, or Shift+F12 for the shift search). */
public interface BTblSearchListener {

	/**
	 * row and col are the view indexes of the selected cell; col is never 0.
	 */
	void actionSearch(int row, int col);

	void actionShiftSearch(int row, int col);
}
