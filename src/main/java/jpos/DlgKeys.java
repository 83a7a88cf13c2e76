/*
 * Shows the localised hot-key list read-only, with each "|" in the resource text starting a new
 * line, and the area sized to as many rows as that gives.
 */
package jpos;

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
        taKeys.setColumns(30);
        taKeys.setRows(taKeys.getLineCount());
        DialogButton bOK = new DialogButton(StoreParams.res.getString("OK"));
        bOK.addActionListener(e -> okDialog());
        layoutDialog(null, new PosScrollPane(taKeys), bOK);
    }
}
