package jpos.searchfields;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import jpos.ui.TouchTextField;

/** A search field with its search button beside it. */
public class SearchPanel extends JPanel {

	public SearchPanel(TouchTextField field) {
		this(field, SearchButton.SearchIcon.SEARCH);
	}

	public SearchPanel(final TouchTextField field, SearchButton.SearchIcon icon) {
		super(new BorderLayout(2, 0));
		SearchButton button = new SearchButton(icon);
		button.addActionListener(e -> {
			if (field.isEnabled()) {
				field.requestFocus();
				field.actionSearch();
			}
		});
		add(field, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
	}
}
