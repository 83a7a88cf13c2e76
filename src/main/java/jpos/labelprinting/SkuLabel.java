package jpos.labelprinting;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jpos.PosUtils;
import jpos.SP;

/**
 * A display label of a sku: the label printer's template filled with the sku's details, written to the label
 * printer's path (a printer share, or a folder that the label printer's software picks up).
 */
public class SkuLabel {

	private long skuidx;
	private String template;
	private Map<String, String> values;
	/**
	 * One copy by default; writeLabelToFile writes nothing for a quantity below 1.
	 */
	private int printQuantity = 1;

	SkuLabel(long skuidx, String template, Map<String, String> values) {
		this.skuidx = skuidx;
		this.template = template;
		this.values = values;
	}

	public void setPrintQuantity(int printQuantity) {
		this.printQuantity = printQuantity;
	}

	/** Values go into quoted strings of the printer's language: quotes and backslashes are escaped there. */
	private static String escape(String value) {
		// Backslashes are escaped first, or the backslash put before each quote would be doubled
		// again.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/** The label printer commands: the template filled in, for the print quantity. */
	private String getLabelText() {
		TemplateParser parser = new TemplateParser(template);
		boolean escapeStrings = SP.sParams.getEscapeLabelPrintStrings();
		for (Map.Entry<String, String> value : values.entrySet())
			parser.replaceToken(value.getKey(), escapeStrings ? escape(value.getValue()) : value.getValue());
		// This runs after the values, so a value keyed "quantity" fills that token first.
		parser.replaceToken("quantity", String.valueOf(printQuantity));
		return parser.toString();
	}

	/** Returns false when the label could not be written. */
	public boolean writeLabelToFile() {
		if (template == null || printQuantity < 1)
			return false;
		String path = SP.sParams.getLabelPrintingPath();
		// A path ending in "/" is a folder, and each label gets its own file, e.g. SKU42_ followed
		// by the current milliseconds and .lbl.
		if (path.endsWith("/")) {
			PosUtils.createDirectory(path);
			path += "SKU" + skuidx + "_" + System.currentTimeMillis() + ".lbl";
		}
		// Appends, so a fixed path collects every label written to it.
		try (OutputStream out = new FileOutputStream(path, true)) {
			// One byte per character; characters ISO-8859-1 lacks are written as '?'.
			out.write(getLabelText().getBytes(StandardCharsets.ISO_8859_1));
			return true;
		} catch (IOException e) {
			PosUtils.logError(e);
			return false;
		}
	}
}
