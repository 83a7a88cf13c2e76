/*
 * Lists each child element of the split-orders element as one choice and, on OK, appends the
 * chosen part's wstidx attribute to the caller's StringBuffer. Cancel, or OK with nothing
 * selected, leaves the buffer as it was.
 */
package jpos;

import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchList;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Lists the parts a web order was split into, as head office sends them, and hands back the
 * web sale transaction index (wstidx) of the part chosen.
 */
public class DlgSplitOrderList extends PosDialog
{
    private TouchList<SplitOrder> lstSplits;
    /**
     * Output of the dialog, shared with the caller; okDialog appends to it rather than replacing
     * its contents.
     */
    private StringBuffer wstIdx;

    private static class SplitOrder
    {
        Element split;

        SplitOrder(Element psplit)
        {
            split = psplit;
        }

        @Override
        public String toString()
        {
            // Joins every attribute value except wstidx, two spaces apart, in the element's
            // attribute order: attributes num="12", wstidx="7", store="A" show as "12  A".
            StringBuilder text = new StringBuilder();
            for (Object attribute : split.getAttributes())
            {
                if (!((Attribute) attribute).getName().equals("wstidx"))
                {
                    text.append(text.length() > 0 ? "  " : "").append(((Attribute) attribute).getValue());
                }
            }
            return text.toString();
        }
    }

    public DlgSplitOrderList(FrSales frame, Element splitOrders, String orderNum, StringBuffer pwstIdx)
    {
        super(frame, MessageFormat.format(StoreParams.res.getString("Split_Orders"), orderNum), true);
        wstIdx = pwstIdx;
        Vector<SplitOrder> splits = new Vector<>();
        for (Object split : (List<?>) splitOrders.getChildren())
        {
            splits.add(new SplitOrder((Element) split));
        }
        lstSplits = new TouchList<>(splits);
        if (splits.size() > 0)
        {
            // The first part is preselected so OK works without touching the list.
            lstSplits.setSelectedIndex(0);
        }
        DialogButton bOK = new DialogButton(StoreParams.res.getString("OK"));
        DialogButton bCancel = new DialogButton(StoreParams.res.getString("Cancel"));
        bOK.addActionListener(e -> okDialog());
        bCancel.addActionListener(e -> cancelDialog());
        PosScrollPane scroll = new PosScrollPane(lstSplits);
        scroll.setPreferredSize(new Dimension(400, 200));
        layoutDialog(new LabelNormal(StoreParams.res.getString("Select_split_order")), scroll, bOK, bCancel);
    }

    @Override
    public void okDialog()
    {
        SplitOrder split = lstSplits.getSelectedValue();
        if (split != null)
        {
            wstIdx.append(split.split.getAttributeValue("wstidx"));
        }
        dispose();
    }
}
