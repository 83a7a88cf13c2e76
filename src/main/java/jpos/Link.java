package jpos;

import java.awt.Desktop;
import java.net.URI;

/** A table cell value that shows as a link and opens its address in the browser. */
public class Link {

	private final String text;
	private final String url;

	public Link(String text, String url) {
		this.text = text;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void open() {
		try {
			// Failures such as a malformed address or no desktop browser are logged, and nothing
			// opens.
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	@Override
	public String toString() {
		// Without an address the plain text shows, so the cell does not look clickable.
		return url == null || url.isEmpty() ? text : LinkStyle.UNVISITED.format(text);
	}
}
