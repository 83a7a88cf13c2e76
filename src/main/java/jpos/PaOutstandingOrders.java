/*
 * Shows a button giving the count of orders to pack and the priority count, coloured by urgency
 * and hidden while the count is zero. The constructor registers the panel with the order count
 * listener, and close unregisters it, so close belongs at the end of the panel's life. Pressing
 * the button opens the packing dialog only when the frame reports a login.
 */
package jpos;

import java.text.MessageFormat;

import javax.swing.JPanel;

import jpos.custorder.DlgPacking;
import jpos.ui.Colours;
import jpos.ui.DialogButton;

/**
 * The head panel's count of customer orders waiting to be packed, coloured by how urgent they are;
 * pressing it opens the orders to pack.
 */
public class PaOutstandingOrders extends JPanel
{
    private PosFrame frParent;
    private DialogButton bOrders = new DialogButton("");

    public PaOutstandingOrders(PosFrame frame)
    {
        frParent = frame;
        add(bOrders);
        bOrders.addActionListener(e -> {
            if (frParent.isLoggedIn(true))
            {
                openCustOrdersToPack();
            }
        });
        // Starting at zero keeps the panel hidden until a count above zero is set.
        setOrderCount(0, Urgency.NORMAL, 0);
        SP.sParams.getOrderCountListener().registerListener(this);
    }

    public void setOrderCount(int count, Urgency urgency, int priorityCount)
    {
        // The resource pattern takes the count as argument 0 and the priority count as argument 1.
        bOrders.setText(MessageFormat.format(StoreParams.res.getString("Orders_to_pack"), count, priorityCount));
        // CRITICAL gives red, ALERT orange, and anything else, NORMAL included, black.
        bOrders.setForeground(urgency == Urgency.CRITICAL ? Colours.RED : urgency == Urgency.ALERT ? java.awt.Color.ORANGE : Colours.BLACK);
        setVisible(count > 0);
    }

    public void openCustOrdersToPack()
    {
        DlgPacking dlg = new DlgPacking(frParent);
        dlg.setVisible(true);
    }

    public void close()
    {
        SP.sParams.getOrderCountListener().unregisterListener(this);
    }
}
