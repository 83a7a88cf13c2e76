package jpos.searchfields;

import jpos.PosUtils;
import jpos.SP;
import jpos.basscom.swing.BJTextField;

/**
 * The product field of the stock screens: the user scans a barcode or types a style code, or searches the styles.
 * Its key is the style's STYLEIDX.
 */
public class BarcodeSearchField extends BJTextField {

	public BarcodeSearchField(FontSize fontSize) {
		super(fontSize);
		setQuery(SP.getRS("Product"), "SELECT S.STYLEIDX, S.STYLECODE, S.NAME FROM STYLE S WHERE S.\"ACTIVE\" = 1",
				"S.STYLEIDX", "S.STYLECODE", "S.STYLECODE", SP.getRS("Style"), SP.getRS("Name"));
		// Enter in the field runs the search.
		searchWithEnter(true);
		setFieldWidth(250);
	}

	/** A typed text matches a style by its code, or by the barcode of one of its sizes. */
	@Override
	protected String getMatchCondition(String text) {
		// The same quoted text serves for both the code test and the barcode test.
		String code = PosUtils.StringToSqlString(text);
		// A barcode of any size of any colour finds the whole style, so scanning a size selects
		// its style.
		return "(S.STYLECODE = " + code + " OR S.STYLEIDX IN (SELECT C.STYLEIDX FROM CLR C, SKU K, BARCODE B"
				+ " WHERE C.CLRIDX = K.CLRIDX AND K.SKUIDX = B.SKUIDX AND B.CODE = " + code + "))";
	}
}
