package jpos;

/** How a link's text shows in a label or table cell: as yet unvisited, or active under the mouse. */
public enum LinkStyle {

	UNVISITED("#0000CC"), ACTIVE("#CC0000");

	private final String colour;

	LinkStyle(String colour) {
		this.colour = colour;
	}

	public String format(String text) {
		// The html wrapper makes Swing labels and table cells render it as underlined, coloured
		// text.
		return "<html><u><font color=\"" + colour + "\">" + text + "</font></u></html>";
	}
}
