/*
 * Shows a message above a single-selection list with the initial item selected, and blocks until
 * it is closed, since it is modal. showDialog reads the chosen item once the dialog returns. OK or
 * a double click stores the selected item, and cancel stores null.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import jpos.ui.LabelNormal;
import jpos.ui.TouchList;

/** Asks the user to pick one item from a list. */
public class DlgList extends PosDialog {

	private TouchList<Object> lstItems;
	private Object selected;

	private DlgList(PosFrame frame, String message, String title, Object[] items, Object initial) {
		super(frame, title, true);
		lstItems = new TouchList<>(new Vector<>(Arrays.asList(items)));
		lstItems.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// If initial is not in the list, nothing is selected, and OK would then return null.
		lstItems.setSelectedValue(initial, true);
		lstItems.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click picks the item under the pointer, because the first click has
				// already selected it.
				if (e.getClickCount() == 2) {
					okDialog();
				}
			}
		});
		PosScrollPane scroll = new PosScrollPane(lstItems);
		scroll.setPreferredSize(new Dimension(300, 250));
		JPanel paMain = new JPanel(new BorderLayout(0, 10));
		paMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		paMain.add(new LabelNormal(message), BorderLayout.NORTH);
		paMain.add(scroll, BorderLayout.CENTER);
		paMain.add(createOkCancelButtons(), BorderLayout.SOUTH);
		getContentPane().add(paMain);
		pack();
		setLocationRelativeTo(frame);
	}

	/** Shows the list and returns the item chosen, or null if cancelled. */
	public static Object showDialog(PosFrame frame, String message, String title, Object[] items, Object initial) {
		DlgList dlg = new DlgList(frame, message, title, items, initial);
		dlg.setVisible(true);
		// This is also null when OK is pressed with nothing selected, so the caller cannot tell
		// that from a cancel.
		return dlg.selected;
	}

	@Override
	public void okDialog() {
		selected = lstItems.getSelectedValue();
		dispose();
	}

	@Override
	public void cancelDialog() {
		selected = null;
		dispose();
	}
}
