/*
 * Asks how the receipt reaches the customer. The dialog offers a radio button for each delivery
 * method, skipping methods whose name contains EMAIL or SMS when that channel is inactive, plus
 * email and phone fields shown only for active channels. The constructor ends by making the dialog
 * visible. OK checks the address or number the chosen method needs before storing it; cancel
 * stores getCancelledMethod.
 */
package jpos.pay;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFrame;
import jpos.SP;
import jpos.pay.PayUtils.ReceiptDeliveryMethod;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;

/** Asks how the receipt goes to the customer (printed, emailed, sent by SMS) and where to; shows when made. */
public class ReceiptDeliveryMethodDlg extends PosDialog {
    /**
     * EnumMap keeps the buttons in enum order and holds only the methods offered.
     */
    private final Map<ReceiptDeliveryMethod, JRadioButton> rbMethods = new EnumMap<>(ReceiptDeliveryMethod.class);
    private final TouchTextField tfEmail = new TouchTextField();
    private final TouchTextField tfSms = new TouchTextField();
    private ReceiptDeliveryMethod deliveryMethod;

    public ReceiptDeliveryMethodDlg(PosFrame parent, ReceiptDeliveryMethod pDeliveryMethod, boolean emailActive, boolean smsActive,
            String origEmail, String origPhone, String country) {
        super(parent, SP.getRS("receipt_delivery"), true);
        JPanel panel = new JPanel(new GridBagLayout());
        ButtonGroup group = new ButtonGroup();
        int row = 0;
        for (ReceiptDeliveryMethod method : ReceiptDeliveryMethod.values()) {
            String name = method.name();
            // A method is offered unless its name contains EMAIL with email inactive, or SMS with
            // SMS inactive.
            if ((!name.contains("EMAIL") || emailActive) && (!name.contains("SMS") || smsActive)) {
                JRadioButton rb = new JRadioButton(SP.getRS("receipt_" + name.toLowerCase()), method == pDeliveryMethod);
                group.add(rb);
                rbMethods.put(method, rb);
                panel.add(rb, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 10, 5, 10), 0, 0));
            }
        }
        // PRINT_ONLY never contains EMAIL or SMS, so it is always offered; a preselected method
        // that was filtered out, or a null one, falls back to it.
        if (!rbMethods.containsKey(pDeliveryMethod)) {
            rbMethods.get(ReceiptDeliveryMethod.PRINT_ONLY).setSelected(true);
        }
        tfEmail.setText(origEmail == null ? "" : origEmail);
        tfSms.setText(origPhone == null ? "" : origPhone);
        tfEmail.setFieldWidth(300);
        tfSms.setFieldWidth(300);
        // Inactive fields are still added but hidden, so the grid rows stay in place.
        addField(panel, row++, new LabelNormal(SP.getRS("Email")), tfEmail, emailActive);
        addField(panel, row++, new LabelNormal(SP.getRS("Phone_Number") + (country == null ? "" : " (" + country + ")")), tfSms, smsActive);
        JPanel panelFooter = PayDialog.buttonPanel(this, SP.getRS("OK"));
        panel.add(panelFooter, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 10), 0, 0));
        getContentPane().add(panel);
        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    private static void addField(JPanel panel, int row, LabelNormal label, TouchTextField field, boolean active) {
        label.setVisible(active);
        field.setVisible(active);
        panel.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 5, 10), 0, 0));
        panel.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 5, 10), 0, 0));
    }

    /** What getDeliveryMethod gives when the dialog is cancelled */
    protected ReceiptDeliveryMethod getCancelledMethod() {
        return ReceiptDeliveryMethod.PRINT_ONLY;
    }

    @Override
    public void okDialog() {
        // PRINT_ONLY is the default if no button is selected.
        ReceiptDeliveryMethod selected = ReceiptDeliveryMethod.PRINT_ONLY;
        for (Map.Entry<ReceiptDeliveryMethod, JRadioButton> entry : rbMethods.entrySet()) {
            if (entry.getValue().isSelected()) {
                selected = entry.getKey();
            }
        }
        // An email method needs text, an @, text, a dot and text, with no spaces or second @.
        if (selected.name().contains("EMAIL") && !getEmail().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            DlgMessage.showMessage(this, SP.getRS("Invalid") + " " + SP.getRS("Email"), getTitle(), 0);
            return;
        }
        // An SMS method needs an optional leading + then at least eight digits or spaces, so "+12
        // 3456 7890" passes and "1234567" does not.
        if (selected.name().contains("SMS") && !getSms().matches("\\+?[0-9 ]{8,}")) {
            DlgMessage.showMessage(this, SP.getRS("Invalid") + " " + SP.getRS("Phone_Number"), getTitle(), 0);
            return;
        }
        // deliveryMethod stays null until OK passes these checks or the dialog is cancelled.
        deliveryMethod = selected;
        dispose();
    }

    @Override
    public void cancelDialog() {
        // Subclasses can override getCancelledMethod to change what a cancel yields.
        deliveryMethod = getCancelledMethod();
        dispose();
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }

    public ReceiptDeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    public String getEmail() {
        return tfEmail.getText().trim();
    }

    public String getSms() {
        return tfSms.getText().trim();
    }
}
