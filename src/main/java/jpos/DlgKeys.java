package jpos;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import jpos.ui.DialogButton;
import jpos.ui.TouchTextArea;

/**
 * Lists the hot keys of the screens.
 */
public class DlgKeys extends PosDialog
{
    public DlgKeys(PosFrame frame, String title, boolean modal)
    {
        super(frame, title, modal);
        TouchTextArea taKeys = new TouchTextArea();
        taKeys.setText(StoreParams.res.getString("Hot_Keys_List").replace("|", "\n"));
        taKeys.setEditable(false);
        DialogButton bOK = new DialogButton(StoreParams.res.getString("OK"));
        bOK.addActionListener(e -> okDialog());
        JPanel paButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        paButtons.add(bOK);
        JPanel paMain = new JPanel(new BorderLayout(0, 10));
        paMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        paMain.add(taKeys, BorderLayout.CENTER);
        paMain.add(paButtons, BorderLayout.SOUTH);
        getContentPane().add(paMain);
        pack();
        setLocationRelativeTo(frame);
    }

    @Override
    public void okDialog()
    {
        dispose();
    }

    @Override
    public void cancelDialog()
    {
        dispose();
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e)
    {
        return false;
    }
}
