/*
 * Lists every sku of every colour of every style in the kit as one table row, each with an
 * editable quantity that starts at 0. kitSkus holds the skus in row order, so on OK the quantity
 * in row i belongs to element i. Each sku given more than zero gets that quantity and is added to
 * the caller's skusOrdered vector.
 */
package jpos;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import jpos.ui.DialogButton;

/**
 * Takes the quantities of each size of each colour of a kit's styles; the skus ordered are handed back.
 */
public class DlgKitEntry extends PosDialog
{
    /**
     * Parallel to the model's rows: both are filled in the same loop and never reordered.
     */
    private Vector<Sku> kitSkus = new Vector<>();
    private Vector<Sku> skusOrdered;
    private DefaultTableModel model;
    private JTable tblSkus;

    public DlgKitEntry(FrSales frame, String title, boolean modal, Kit kit, Vector<Sku> pskusOrdered)
    {
        super(frame, title, modal);
        skusOrdered = pskusOrdered;
        model = new DefaultTableModel(new Object[] { StoreParams.res.getString("Style"), StoreParams.res.getString("Colour"),
                StoreParams.res.getString("Size"), StoreParams.res.getString("Qty") }, 0)
        {
            @Override
            public boolean isCellEditable(int row, int col)
            {
                return col == 3;
            }

            @Override
            public Class<?> getColumnClass(int col)
            {
                // Declaring Double makes the table use a numeric editor for Qty, which is what
                // lets okDialog cast the value to Double.
                return col == 3 ? Double.class : String.class;
            }
        };
        for (Style style : kit.styles)
        {
            for (Clr clr : style.clrs)
            {
                for (int i = 0; i < clr.skus.size(); i++)
                {
                    kitSkus.add(clr.skus.elementAt(i));
                    model.addRow(new Object[] { style.code + " " + style.name, clr.toString(), clr.sizes.elementAt(i), 0D });
                }
            }
        }
        tblSkus = new JTable(model);
        DialogButton bOK = new DialogButton(StoreParams.res.getString("OK"));
        DialogButton bCancel = new DialogButton(StoreParams.res.getString("Cancel"));
        bOK.addActionListener(e -> okDialog());
        bCancel.addActionListener(e -> cancelDialog());
        PosScrollPane scroll = new PosScrollPane(tblSkus);
        scroll.setPreferredSize(new Dimension(500, 300));
        layoutDialog(null, scroll, bOK, bCancel);
    }

    @Override
    public void okDialog()
    {
        // A cell still being edited has not reached the model yet. Stopping the editor first
        // commits it, so its quantity is counted.
        if (tblSkus.isEditing())
        {
            tblSkus.getCellEditor().stopCellEditing();
        }
        for (int row = 0; row < kitSkus.size(); row++)
        {
            double qty = (Double) model.getValueAt(row, 3);
            if (qty > 0)
            {
                // The kit's own Sku object gets the quantity and is added itself, not a copy.
                kitSkus.elementAt(row).setQty(qty);
                skusOrdered.add(kitSkus.elementAt(row));
            }
        }
        dispose();
    }
}
