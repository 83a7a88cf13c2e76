package jpos.searchfields;

import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import jpos.SP;

/** The small button beside a search field that starts its search. */
public class SearchButton extends JButton {

	public enum SearchIcon {
		SEARCH("search.png"), CALENDAR("calendar.png");

		private final String file;

		SearchIcon(String file) {
			this.file = file;
		}
	}

	public SearchButton(SearchIcon icon) {
		setIcon(new ImageIcon(SP.sParams.imagepath + icon.file));
		// Kept out of the focus order, so tabbing goes from field to field and skips the button.
		setFocusable(false);
		setPreferredSize(new Dimension(36, 30));
	}
}
