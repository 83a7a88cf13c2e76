/*
 * Lists the outstanding customer orders on the left and shows the selected order's details in an
 * OrderPanel on the right. Selecting an order loads it into the panel, and clearing the selection
 * clears the panel. OK or a double-click closes the dialog and opens the order through the menu.
 * The list and panel are built before super so the base layout can place them, and dispose closes
 * the panel as well.
 */
package jpos.custorder;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import jpos.PosFrame;
import jpos.PosScrollPane;
import jpos.SP;
import jpos.custorder.outstanding.CustomerOrder;
import jpos.custorder.outstanding.OrderPanel;
import jpos.ui.TouchList;

/**
 * The customer orders waiting to be packed or picked up (RETAIL_CUST_ORDERS_OUTSTANDING), with the details of
 * the chosen one; OK opens it in the customer order screen.
 */
public class DlgPacking extends DlgOrderPrompt {

    private final TouchList<CustomerOrder> lstOrders;
    private final OrderPanel paOrder;

    public DlgPacking(PosFrame frame) {
        // Creates the list and panel here and passes them through a private constructor, so super
        // can lay them out and the fields can still keep them.
        this(frame, new TouchList<>(CustomerOrder.loadOutstandingOrders()), new OrderPanel());
    }

    private DlgPacking(PosFrame frame, TouchList<CustomerOrder> lstOrders, OrderPanel paOrder) {
        super(frame, SP.getRS("Pack_Despatch_Orders"), true, SP.getRS("Pack_Despatch_Orders"), body(lstOrders, paOrder));
        this.lstOrders = lstOrders;
        this.paOrder = paOrder;

        lstOrders.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Registered before the first selection below, so the first order loads into the panel at
        // once.
        lstOrders.addListSelectionListener(e -> {
            if (lstOrders.getSelectedValue() != null) {
                paOrder.loadOrder(lstOrders.getSelectedValue());
            } else {
                paOrder.clearOrder();
            }
        });
        lstOrders.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click acts as OK on the order just clicked.
                if (e.getClickCount() == 2) {
                    okDialog();
                }
            }
        });
        // Preselects the first order when there is any; with no orders, OK does nothing.
        if (lstOrders.getModel().getSize() > 0) {
            lstOrders.setSelectedIndex(0);
        }
    }

    private static JPanel body(TouchList<CustomerOrder> lstOrders, OrderPanel paOrder) {
        JPanel body = new JPanel(new GridLayout(1, 2, 16, 0));
        body.add(new PosScrollPane(lstOrders));
        body.add(paOrder);
        body.setPreferredSize(new Dimension(880, 480));
        return body;
    }

    @Override
    public void okDialog() {
        CustomerOrder order = lstOrders.getSelectedValue();
        if (order == null) {
            return;
        }
        // Disposes first, which also closes the order panel, before the order opens.
        dispose();
        // Hands the order to the menu under 714, keyed by getStoreNo() + getDocketNum().
        frParent.menu.populate(frParent, 714, order.getStoreNo() + order.getDocketNum());
    }

    @Override
    public void dispose() {
        // OK and Cancel both end here, so the panel is closed whichever way the dialog is left.
        paOrder.close();
        super.dispose();
    }
}
