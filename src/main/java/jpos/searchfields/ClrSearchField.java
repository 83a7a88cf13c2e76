package jpos.searchfields;

import jpos.SP;
import jpos.basscom.swing.BJTextField;

/** Picks one colour of a style; its key is the colour's CLRIDX. The screens keep it hidden and call search. */
public class ClrSearchField extends BJTextField {

	/** Asks the user to pick a colour of the style (styleText shows in the title), then validates the choice. */
	public void search(long styleidx, String styleText) {
		// Only active colours of this style are offered. The query is set again on every call, so
		// one field serves any style.
		setQuery(SP.getRS("Colour") + " - " + styleText,
				"SELECT C.CLRIDX, C.CLRCODE, C.CLRNAME FROM CLR C WHERE C.\"ACTIVE\" = 1 AND C.STYLEIDX = " + styleidx,
				"C.CLRIDX", "C.CLRCODE", "C.CLRCODE", SP.getRS("Colour"), SP.getRS("Name"));
		searchAll();
	}
}
