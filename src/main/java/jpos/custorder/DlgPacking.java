package jpos.custorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ListSelectionModel;

import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosScrollPane;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.custorder.outstanding.CustomerOrder;
import jpos.custorder.outstanding.OrderPanel;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchList;

/**
 * The customer orders waiting to be packed or picked up (RETAIL_CUST_ORDERS_OUTSTANDING), with the details of
 * the chosen one; OK opens it in the customer order screen.
 */
public class DlgPacking extends PosDialog {

    private TouchList<CustomerOrder> lstOrders = new TouchList<>(CustomerOrder.loadOutstandingOrders());
    private OrderPanel paOrder = new OrderPanel();
    private DialogButton bOpen = new DialogButton(StoreParams.res.getString("OK"));
    private DialogButton bCancel = new DialogButton(StoreParams.res.getString("Cancel"));

    public DlgPacking(PosFrame frame) {
        super(frame, SP.getRS("Pack_Despatch_Orders"), true);
        getContentPane().setLayout(new GridBagLayout());

        lstOrders.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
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
                if (e.getClickCount() == 2) {
                    okDialog();
                }
            }
        });
        bOpen.addActionListener(e -> okDialog());
        bCancel.addActionListener(e -> cancelDialog());

        PosScrollPane scrollOrders = new PosScrollPane(lstOrders);
        scrollOrders.setPreferredSize(new Dimension(360, 480));
        paOrder.setPreferredSize(new Dimension(480, 480));

        LabelSubHeading lTitle = new LabelSubHeading();
        lTitle.setText(SP.getRS("Pack_Despatch_Orders"));
        getContentPane().add(lTitle, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 24, 8, 24), 0, 0));
        getContentPane().add(scrollOrders, new GridBagConstraints(0, 1, 1, 1, 0.4, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 24, 0, 8), 0, 0));
        getContentPane().add(paOrder, new GridBagConstraints(1, 1, 1, 1, 0.6, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 8, 0, 24), 0, 0));
        getContentPane().add(bOpen, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(18, 0, 17, 24), 0, 0));
        getContentPane().add(bCancel, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(18, 24, 17, 0), 0, 0));

        if (lstOrders.getModel().getSize() > 0) {
            lstOrders.setSelectedIndex(0);
        }
        pack();
        PosUtils.centreWindow(this);
    }

    @Override
    public void okDialog() {
        CustomerOrder order = lstOrders.getSelectedValue();
        if (order == null) {
            return;
        }
        dispose();
        frParent.menu.populate(frParent, 714, order.getOrderNumber());
    }

    @Override
    public void cancelDialog() {
        dispose();
    }

    @Override
    public void dispose() {
        paOrder.close();
        super.dispose();
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }
}
