package jpos.searchfields;

import jpos.SP;
import jpos.basscom.swing.BJTextField;

/** Picks one size of a colour; its key is the size's SKUIDX. The screens keep it hidden and call search. */
public class SizeSearchField extends BJTextField {

	/** Asks the user to pick a size of the colour (the style and colour show in the title), then validates the choice. */
	public void search(long clridx, String styleText, String clrName) {
		// The left join keeps sizes without a default barcode, which show an empty barcode. Only
		// active sizes of the colour are offered.
		setQuery(SP.getRS("Size") + " - " + styleText + " " + clrName,
				"SELECT K.SKUIDX, K.SIZEVAL, DB.CODE FROM SKU K LEFT JOIN DEFAULT_BARCODE DB ON DB.SKUIDX = K.SKUIDX"
						+ " WHERE K.\"ACTIVE\" = 1 AND K.CLRIDX = " + clridx,
				"K.SKUIDX", "K.SIZEVAL", "K.SIZESEQ", SP.getRS("Size"), SP.getRS("Barcode"));
		searchAll();
	}
}
