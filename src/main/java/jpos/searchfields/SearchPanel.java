/*
 * Puts a field in the centre and its search button on the right with a small gap. Pressing the
 * button focuses the field and runs its search, but only while the field is enabled.
 */
package jpos.searchfields;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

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
		// the button shows only while its field does
		field.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				button.setVisible(true);
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				button.setVisible(false);
			}
		});
		// The listener only catches later changes, so the button's starting visibility is copied
		// from the field here.
		button.setVisible(field.isVisible());
		add(field, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
	}
}
