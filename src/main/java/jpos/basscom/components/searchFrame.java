/*
 * Shows the rows found in a modal table and returns the model indexes of the rows the user picks.
 * Double click, Enter and OK all call choose. Escape and Cancel only dispose. showSearch blocks in
 * setVisible until the window closes, then returns what choose stored, or the empty array set at
 * construction.
 */
package jpos.basscom.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import jpos.PosScrollPane;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.Fonts;

/**
 * The search window of the search fields: a table of the rows found, from which the user picks one (or, where
 * allowed, several) with Enter, a double click or OK. Each row's first value is its key and is not shown.
 */
public class searchFrame extends JDialog {

	private JTable table;
	private int[] chosen = new int[0];

	/**
	 * @param widths the width of each shown column; a width of 0 hides the column
	 */
	public searchFrame(Window owner, String title, Vector<String> titles, int[] widths, Vector<Vector<String>> rows, boolean multiSelect) {
		// Application modality makes setVisible block until the window is disposed, which is why
		// showSearch can read chosen right after it.
		super(owner, title, ModalityType.APPLICATION_MODAL);
		// Column 0 gets a blank name to hold each row's key, so every row must start with its key
		// followed by one value per title.
		Vector<String> names = new Vector<>();
		names.add("");
		names.addAll(titles);
		table = new JTable(new DefaultTableModel(rows, names) {
			@Override
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		});
		table.setFont(Fonts.LargeText);
		table.setRowHeight(table.getFontMetrics(table.getFont()).getHeight() + 10);
		table.getTableHeader().setFont(Fonts.BoldText);
		table.setAutoCreateRowSorter(true);
		table.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		// The key column is removed from the view only, so it stays in the model and view column i
		// now lines up with widths[i].
		table.removeColumn(table.getColumnModel().getColumn(0));
		for (int i = 0; i < widths.length && i < table.getColumnCount(); i++) {
			TableColumn column = table.getColumnModel().getColumn(i);
			// A width of 0 or less pins the column's min and max to 0. For example, widths {120,
			// 0} shows the first title at 120 and hides the second.
			if (widths[i] <= 0) {
				column.setMinWidth(0);
				column.setMaxWidth(0);
			}
			column.setPreferredWidth(Math.max(widths[i], 0));
		}
		// Preselecting the first row lets Enter or OK pick it at once. On an empty table nothing
		// is selected and choose yields an empty array.
		if (table.getRowCount() > 0) {
			table.setRowSelectionInterval(0, 0);
		}
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					choose();
				}
			}
		});
		// Replaces the table's own Enter action, which would move the selection down a row, with
		// choosing the selection.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "choose");
		table.getActionMap().put("choose", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				choose();
			}
		});
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getRootPane().getActionMap().put("cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		DialogButton bOk = new DialogButton(SP.getRS("OK"));
		DialogButton bCancel = new DialogButton(SP.getRS("Cancel"));
		bOk.addActionListener(e -> choose());
		bCancel.addActionListener(e -> dispose());
		JPanel paButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		paButtons.add(bOk);
		paButtons.add(bCancel);
		PosScrollPane scroll = new PosScrollPane(table);
		scroll.setPreferredSize(new Dimension(Math.max(table.getPreferredSize().width + 40, 400), 400));
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(paButtons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	private void choose() {
		int[] viewRows = table.getSelectedRows();
		chosen = new int[viewRows.length];
		for (int i = 0; i < viewRows.length; i++) {
			// The row sorter lets view order differ from model order, so each index is converted
			// to its position in the rows vector passed in.
			chosen[i] = table.convertRowIndexToModel(viewRows[i]);
		}
		dispose();
	}

	/** Shows the window and returns the indexes of the rows chosen (none if cancelled). */
	public int[] showSearch() {
		setVisible(true);
		return chosen;
	}
}
