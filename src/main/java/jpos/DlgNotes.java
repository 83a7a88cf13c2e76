/*
 * Shows a transaction's notes in a list and, unless read-only, lets the user type a new note of
 * one of the given types. addNote appends each new note straight to the caller's vector, so the
 * caller sees it without a save step, then refreshes the list from a fresh copy of that vector.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.sql.Timestamp;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import jpos.ui.DialogButton;
import jpos.ui.TouchList;
import jpos.ui.TouchTextArea;

/**
 * Shows the notes of a transaction and adds new ones of the note types given.
 */
public class DlgNotes extends PosDialog
{
    private User user;
    private Vector<Note> notes;
    private TouchList<Note> lstNotes;
    private PosComboBox<NoteType> cbType = new PosComboBox<>(jpos.ui.TouchTextField.FontSize.NORMAL);
    private TouchTextArea taNote = new TouchTextArea();

    public DlgNotes(PosFrame frame, String title, boolean modal, User puser, Vector<Note> pnotes, Vector<NoteType> pnoteTypes, boolean readOnly)
    {
        super(frame, title, modal);
        user = puser;
        notes = pnotes;
        // The list gets a copy, so it is replaced on each add rather than edited in place.
        lstNotes = new TouchList<>(new Vector<>(notes));
        for (NoteType type : pnoteTypes)
        {
            cbType.addItem(type);
        }
        taNote.setRows(4);
        DialogButton bAdd = new DialogButton(StoreParams.res.getString("Add"));
        DialogButton bClose = new DialogButton(StoreParams.res.getString("OK"));
        bAdd.addActionListener(e -> addNote());
        bClose.addActionListener(e -> okDialog());
        // Adding also needs at least one note type, since addNote requires a selected type.
        bAdd.setEnabled(!readOnly && pnoteTypes.size() > 0);
        PosScrollPane scroll = new PosScrollPane(lstNotes);
        scroll.setPreferredSize(new Dimension(400, 200));
        JPanel paNew = new JPanel(new BorderLayout(0, 6));
        paNew.add(cbType, BorderLayout.NORTH);
        paNew.add(new PosScrollPane(taNote), BorderLayout.CENTER);
        JPanel paButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        paButtons.add(bAdd);
        paButtons.add(bClose);
        // In read-only mode the entry fields are hidden and only OK stays usable.
        paNew.setVisible(!readOnly);
        JPanel paMain = new JPanel(new BorderLayout(0, 10));
        paMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        paMain.add(scroll, BorderLayout.CENTER);
        JPanel paSouth = new JPanel(new BorderLayout(0, 6));
        paSouth.add(paNew, BorderLayout.CENTER);
        paSouth.add(paButtons, BorderLayout.SOUTH);
        paMain.add(paSouth, BorderLayout.SOUTH);
        getContentPane().add(paMain);
        setAcceptOnEnter(false);
        pack();
        setLocationRelativeTo(frame);
    }

    private void addNote()
    {
        NoteType type = (NoteType) cbType.getSelectedItem();
        // Nothing is added when no type is selected or the text is blank once trimmed, e.g. "   ".
        if (type == null || taNote.getText().trim().length() == 0)
        {
            return;
        }
        Note note = new Note(0, type, user, null, taNote.getText().trim(), new Timestamp(System.currentTimeMillis()), 0, sParams);
        // Goes into the same vector object the caller passed in.
        notes.add(note);
        lstNotes.setListData(new Vector<>(notes));
        // Cleared so the same text is not added twice by a second press.
        taNote.setText("");
    }

    @Override
    public void okDialog()
    {
        // Notes were already added as they were made, so OK only closes the box.
        dispose();
    }
}
