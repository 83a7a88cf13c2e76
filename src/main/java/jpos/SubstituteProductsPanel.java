/*
 * Shows a captioned column of buttons, one per substitute product, and hides itself when there are
 * none. Each call to setProducts rebuilds the whole contents. A button passes its product to the
 * handler given to setSelectedSubstituteHandler. The handler is read at click time, so it may be
 * set before or after the products.
 */
package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** The side panel of the stock enquiry that lists the substitutes of the product shown; a click shows the substitute. */
public class SubstituteProductsPanel extends JPanel {

	/**
	 * Holds a product's colour index and style code; the style code becomes the button's text.
	 */
	public static class SubstituteProduct {
		private long clrIdx;
		private String styleCode;

		public SubstituteProduct(long pclrIdx, String pstyleCode) {
			clrIdx = pclrIdx;
			styleCode = pstyleCode;
		}

		public long getClrIdx() {
			return clrIdx;
		}

		public String getStyleCode() {
			return styleCode;
		}
	}

	private Consumer<SubstituteProduct> selectedSubstituteHandler = null;

	/**
	 * The panel stays hidden until setProducts gets a non-empty list.
	 */
	public SubstituteProductsPanel() {
		setLayout(new GridBagLayout());
		setVisible(false);
	}

	public void setSelectedSubstituteHandler(Consumer<SubstituteProduct> handler) {
		selectedSubstituteHandler = handler;
	}

	public void setProducts(List<SubstituteProduct> products) {
		// Clears the earlier caption, buttons and filler so repeated calls don't stack rows.
		removeAll();
		if (products != null && !products.isEmpty()) {
			add(new JLabel(StoreParams.res.getString("Substitutes")), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 0), 0, 0));
			int row = 1;
			for (SubstituteProduct product : products) {
				JButton button = new JButton(product.getStyleCode());
				button.addActionListener(e -> {
					// The field is read when the button is clicked, so a null handler makes the
					// click do nothing.
					if (selectedSubstituteHandler != null) {
						selectedSubstituteHandler.accept(product);
					}
				});
				add(button, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
						GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 0), 0, 0));
			}
			// This empty filler has weighty 1.0, so it takes the leftover height and keeps the
			// buttons at the top. With three products the caption is in row 0, the buttons in rows
			// 1 to 3 and the filler in row 4.
			add(new JPanel(), new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		}
		// A null list and an empty list both hide the panel.
		setVisible(products != null && !products.isEmpty());
		// The components change after the panel may already be shown, so layout and painting must
		// be redone.
		revalidate();
		repaint();
	}
}
