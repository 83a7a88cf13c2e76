/*
 * Lays out the transfer number field, a feedback label and a scrolling table of the lines. The
 * table model reads the public lines vector directly, so whoever changes the vector must fire the
 * model's change event.
 */
package jpos.quickreceipts;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import jpos.PosScrollPane;
import jpos.SP;
import jpos.StyleLine;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;

/** The body of the quick receipts screen: the transfer number to receive, and the lines it brings. */
public class PaQuickReceipts extends JPanel {

    public TouchTextField tfNumber = new TouchTextField();
    public LabelNormal lFeedBack = new LabelNormal();
    /**
     * Filled and cleared by the owning screen; the model keeps no copy of it.
     */
    public Vector<StyleLine> lines = new Vector<>();
    public AbstractTableModel model = new AbstractTableModel() {
        // The column names are read once, when the panel is built.
        private final String[] columns = { SP.getRS("Barcode"), SP.getRS("Description"), SP.getRS("Qty") };

        @Override
        public int getRowCount() {
            return lines.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            StyleLine line = lines.elementAt(row);
            // Column 0 gives the barcode, column 1 the full SKU description, and any other index
            // the quantity.
            return column == 0 ? line.getBarcode() : column == 1 ? line.getFullSkuDescription() : line.getQty();
        }
    };

    public PaQuickReceipts() {
        setLayout(new GridBagLayout());
        LabelNormal lNumber = new LabelNormal();
        lNumber.setText(SP.getRS("Transfer_No_"));
        JTable tblLines = new JTable(model);
        // Row 0 holds the label, the field and the feedback, with extra width split 0.3 to the
        // field and 0.7 to the feedback. Row 1 spans all three columns and takes all the extra
        // height.
        add(lNumber, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 8), 0, 0));
        add(tfNumber, new GridBagConstraints(1, 0, 1, 1, 0.3, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 8), 0, 0));
        add(lFeedBack, new GridBagConstraints(2, 0, 1, 1, 0.7, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 8, 0, 12), 0, 0));
        add(new PosScrollPane(tblLines), new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 12, 12, 12), 0, 0));
    }
}
