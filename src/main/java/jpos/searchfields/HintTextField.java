package jpos.searchfields;

import jpos.basscom.swing.BJTextField;

/** A search field that shows a hint (such as "Search (F12)") while it is empty. */
public class HintTextField extends BJTextField {

	public HintTextField(String hint, FontSize fontSize) {
		super(fontSize);
		setHint(hint);
	}
}
