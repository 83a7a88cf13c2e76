package jpos.labelprinting;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import ReceiptPrinter.Gen;
import ReceiptPrinter.StoreDetails;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SP;
import jpos.SkuPrice;
import jpos.SqlQuery;

/**
 * Makes the labels of the label printer from the store's label template (the file that
 * STOREPARAMS.LABEL_PRINTING_TEMPLATE names; its tokens are written {name}).
 */
public class PrinterLabelFactory {

	/**
	 * Read again for every label. ISO-8859-1 maps each byte to one character, so any file loads
	 * without a decoding error. Returns null when no path is set or the file cannot be read.
	 */
	private static String loadTemplate() {
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT LABEL_PRINTING_TEMPLATE FROM STOREPARAMS")) {
			if (sql.next() && sql.getString(1) != null)
				return new String(Files.readAllBytes(Paths.get(sql.getString(1).trim())), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return null;
	}

	/**
	 * The label of the sku with its price on the given date. Tokens: stylecode, stylename, colour, size, barcode,
	 * price, date, storeno and quantity.
	 */
	public static SkuLabel createSkuLabel(long skuidx, Timestamp priceDate) {
		Map<String, String> values = new HashMap<>();
		// The aliases are quoted so that getColumnLabel returns the token names in lower case. An
		// unknown sku leaves these tokens unset. A missing default barcode becomes an empty
		// string.
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT S.STYLECODE AS \"stylecode\", S.NAME AS \"stylename\", "
				+ "C.CLRNAME AS \"colour\", K.SIZEVAL AS \"size\", "
				+ "(SELECT FIRST 1 DB.CODE FROM DEFAULT_BARCODE DB WHERE DB.SKUIDX = K.SKUIDX) AS \"barcode\" "
				+ "FROM SKU K JOIN CLR C ON C.CLRIDX = K.CLRIDX JOIN STYLE S ON S.STYLEIDX = C.STYLEIDX WHERE K.SKUIDX = ?", skuidx)) {
			if (sql.next()) {
				ResultSetMetaData rsmd = sql.getMetaData();
				for (int col = 1; col <= rsmd.getColumnCount(); col++)
					values.put(rsmd.getColumnLabel(col), Gen.NullToEmpty(sql.getString(col)));
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		StringBuffer sTot = new StringBuffer();
		Gen.getCurrencyFmt(SP.sParams.conn, sTot, new StringBuffer(), new StringBuffer());
		// The price uses the store's currency pattern, the same one the till display uses.
		values.put("price", new DecimalFormat(sTot.toString()).format(new SkuPrice(skuidx).getPrice(priceDate)));
		values.put("date", new PosDateFormatter(priceDate).toString());
		values.put("storeno", Gen.NullToEmpty(StoreDetails.getString("storeno")));
		// The template passed on may be null.
		return new SkuLabel(skuidx, loadTemplate(), values);
	}
}
