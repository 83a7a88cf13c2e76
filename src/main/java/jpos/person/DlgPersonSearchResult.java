/*
 * Presents a person search dialog that queries either an online service or the local PERSON table,
 * shows the matches in a sortable single-selection table, and reports the user's choice through a
 * Result object. The static showDialog acquires the crypt key, builds the dialog and shows it. The
 * constructor lays out the dialog, prefills the search fields and may search, or load given person
 * ids, at once. doSearch and loadFromPeridxs fill the shared searchData list, which the inner
 * table model copies into its rows. OK, Cancel and New each record the search fields and the
 * pressed button in result before disposing the dialog.
 */
package jpos.person;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import jpos.DlgMessage;
import jpos.LinkStyle;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosScrollPane;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.SystemSettings;
import jpos.XMLUtils;
import jpos.crypt.PersonCrypt;
import jpos.ui.DialogButton;
import jpos.ui.FormButton;
import jpos.ui.LabelHeading;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class DlgPersonSearchResult extends PosDialog
{
    /**
     * Model column holding the person id. It equals COLUMN_COUNT, so the table never creates a
     * visible column for it, yet getValueAt still answers it, which lets the OK handler read the
     * id straight from the model.
     */
    private static final int PERIDX = 6;
    /**
     * Indexes of the visible model columns, 0 to 5 in display order; getValueAt and getColumnName
     * switch on them.
     */
    private static final int FIRST_NAME = 0;
    private static final int SURNAME = FIRST_NAME + 1;
    private static final int PHONE = SURNAME + 1;
    private static final int EMAIL = PHONE + 1;
    private static final int POSTCODE = EMAIL + 1;
    private static final int REWARDS_LOYALTY = POSTCODE + 1;
    private static final int COLUMN_COUNT = REWARDS_LOYALTY + 1;

    private static final String HDR_FIRST_NAME = SP.getRS("First_Name");
    private static final String HDR_LAST_NAME = SP.getRS("Surname");
    private static final String HDR_PHONE = SP.getRS("Contact_hash");
    private static final String HDR_EMAIL = SP.getRS("Email");
    private static final String HDR_POSTCODE = SP.getRS("Post_Code");
    private static final String HDR_REWARDS_LOYALTY = SP.getRS("Rewards_Loyalty");

    private static final int MIN_COLUMN_WIDTH = 50;
    private static final int POSTCODE_COLUMN_WIDTH = 100;
    private static final int MIN_DLG_WIDTH = 800;

    /**
     * Hard ceiling on rows. The offline load-all query asks for one more than this, the row loop
     * stops on reaching it, and reaching it shows the cannot-display message instead of a table.
     */
    private static final int MAX_PERSON_RECORDS = 10000;

    /**
     * True only when the caller asked for online and allowedToSearchOnline agrees. It decides
     * which branch doSearch takes and whether the contact field stays enabled without a key.
     */
    private boolean online;

    /**
     * Created in the constructor and filled by the button handlers; showDialog returns it after
     * setVisible.
     */
    private Result result;

    public Result getResult()
    {
        return result;
    }

    private JPanel resultsInfoPanel = new JPanel();
    private LabelNormal lpersonLoadError = new LabelNormal();
    private LabelNormal lloadAllPersons = new LabelNormal();

    private PersonTableModel personTableModel;
    private PosTable personTable;

    private JPanel searchPanel = new JPanel();
    private GridBagLayout gridBagLayoutSearch = new GridBagLayout();
    private LabelSubHeading searchTitle = new LabelSubHeading();

    private LabelNormal lSurname = new LabelNormal();
    private LabelNormal lFirstName = new LabelNormal();
    private LabelNormal lContact = new LabelNormal();
    private LabelNormal lPostCode = new LabelNormal();

    private TouchTextField searchFirstName = new TouchTextField();
    private TouchTextField searchSurname = new TouchTextField();
    private TouchTextField searchContact = new TouchTextField();
    private TouchTextField searchPostCode = new TouchTextField();

    private DialogButton bSearch = new DialogButton("");
    private DialogButton bReset = new DialogButton("");

    private GridBagLayout gridBagLayout = new GridBagLayout();
    private GridBagLayout gridBagLayoutButtons = new GridBagLayout();
    private JPanel panel = new JPanel();
    private JPanel panelButtons = new JPanel();
    private LabelHeading lSearch = new LabelHeading();
    private PosScrollPane scrollPane = null;

    private FormButton bOk = new FormButton("");
    private FormButton bCancel = new FormButton("");
    private FormButton bNew = new FormButton("");

    /**
     * Latest search output, already sorted. PersonTableModel copies it in resetPeopleArrays, so it
     * must be non-null before dlgInit runs.
     */
    private List<Person> searchData;
    /**
     * Optional customer index. When not null or empty it narrows the SQL search to that CUSTIDX,
     * and it is sent as the last online filter field.
     */
    private String custidx;

    /**
     * Row limit for a normal search, taken from getMaxRows; more matches than this counts as too
     * many.
     */
    private int maxRows;

    public enum Button
    {
        CANCEL, OK, NEW
    }

    /**
     * Values handed back to the caller: the trimmed search field contents, the chosen person id
     * (set only by OK, otherwise 0) and which button closed the dialog.
     */
    public class Result
    {
        private String firstName = "";
        private String surname = "";
        private String phone = "";
        private String email = "";
        private String postCode = "";
        private long perIdx = 0L;
        private String rewardsLoyalty = "";
        /**
         * Stays null until one of the OK, Cancel or New handlers runs.
         */
        private Button buttonPressed;

        public String getFirstName()
        {
            return firstName;
        }

        public String getSurname()
        {
            return surname;
        }

        public String getPhone()
        {
            return phone;
        }

        public String getEmail()
        {
            return email;
        }

        public String getPostCode()
        {
            return postCode;
        }

        public long getPerIdx()
        {
            return perIdx;
        }

        public String getRewardsLoyalty()
        {
            return rewardsLoyalty;
        }

        public Button getButtonPressed()
        {
            return buttonPressed;
        }
    }

    private DlgPersonSearchResult(PosFrame frame, JDialog dlgParent, String title, boolean modal, boolean online, String custidx, String firstName, String surname, String phone, String email, String postcode, List<String> peridxs)
    {
        super(frame, dlgParent, title, modal, false);
        setAcceptOnEnter(false);
        // The suffix follows the caller's flag alone. The online field below also requires
        // allowedToSearchOnline, so a title without the suffix can still lead to offline searches.
        if (online)
            setTitle(title);
        else
            setTitle(title + " - OFFLINE");
        this.online = online && allowedToSearchOnline();
        this.maxRows = getMaxRows();
        this.searchData = new ArrayList<>();
        this.custidx = custidx;
        this.result = new Result();

        // dlgInit must come before the field prefills below, because setting their text fires the
        // document listeners, which use personTable, scrollPane and resultsInfoPanel created
        // there.
        dlgInit();
        resizeDialog(dlgParent, 0.98F, 0.75F);
        setLocationRelativeTo(getParent());

        searchFirstName.setText(firstName);
        searchSurname.setText(surname);
        // Only one of phone or email fits in the contact field, and phone wins when both are
        // given. This test uses the caller's flag, not the online field.
        if (online) // Contact details are only prefilled when online
            searchContact.setText(phone.isEmpty() ? email : phone);
        else
            searchContact.setText("");
        searchPostCode.setText(postcode);
        setFocus();

        // Given ids take priority and skip the search. Otherwise any non-empty name, phone or
        // email triggers an immediate search, while a postcode alone does not. The ids list must
        // not be null.
        if (peridxs.size() > 0)
            loadFromPeridxs(peridxs);
        else if (!StringUtils.isNullOrEmpty(firstName) || !StringUtils.isNullOrEmpty(surname) || !StringUtils.isNullOrEmpty(phone) || !StringUtils.isNullOrEmpty(email))
            bSearch.doClick(); // We actually have a search string, so let's search for it.
    }

    private void setFocus()
    {
        searchFirstName.requestFocusInWindow();
    }

    /**
     * Convenience overloads fill the missing criteria with empty strings and an empty id list,
     * then delegate to the full showDialog.
     */
    public static Result showDialog(PosFrame frame, JDialog dlgParent, String title, boolean modal, boolean online, String custidx)
    {
        return showDialog(frame, dlgParent, title, modal, online, custidx, "", "", "", "", "", new ArrayList<>());
    }

    public static Result showDialog(PosFrame frame, JDialog dlgParent, String title, boolean modal, boolean online, String custidx, List<String> peridxs)
    {
        return showDialog(frame, dlgParent, title, modal, online, custidx, "", "", "", "", "", peridxs);
    }

    public static Result showDialog(PosFrame frame, JDialog dlgParent, String title, boolean modal, boolean online, String custidx, String firstName, String surname, String phone, String email, String postcode)
    {
        return showDialog(frame, dlgParent, title, modal, online, custidx, firstName, surname, phone, email, postcode, new ArrayList<>());
    }

    public static Result showDialog(PosFrame frame, JDialog dlgParent, String title, boolean modal, boolean online, String custidx, String firstName, String surname, String phone, String email, String postcode, List<String> peridxs)
    {
        // Key acquisition happens before construction because initSearchPanel and the SQL search
        // test keyExists to decide whether contact data can be searched and decrypted.
        PersonCrypt.getInstance().acquireKey(frame, dlgParent);
        DlgPersonSearchResult dlgPersonSearch = new DlgPersonSearchResult(frame, dlgParent, title, modal, online, custidx, firstName, surname, phone, email, postcode, peridxs);
        // For a modal dialog this call returns only after a handler disposes it, so result is
        // complete when read below.
        dlgPersonSearch.setVisible(true);

        return dlgPersonSearch.getResult();
    }

    /**
     * A local setting, when present, overrides the system setting. Otherwise the PERSON_SEARCH
     * text is split on "@", and its first part turns online search off only when it is exactly
     * "0": "0@x" gives false, "1@x" gives true.
     */
    public static boolean allowedToSearchOnline()
    {
        Boolean propAllowed = Settings.isPersonSearchOnline();
        if (propAllowed != null)
        {
            return propAllowed;
        }
        else
        {
            String param[] = SystemSettings.getInstance().getText(SystemSettings.SystemSetting.PERSON_SEARCH).split("@");
            boolean paramAllowed = !param[0].equals("0");
            return paramAllowed;
        }
    }

    /**
     * Prefers a positive local setting, then a positive PERSON_SEARCH number truncated to int, and
     * falls back to 50 when neither is positive.
     */
    public static int getMaxRows()
    {
        int propMaxRows = Settings.getPersonSearchMaxRows();
        if (propMaxRows > 0)
        {
            return propMaxRows;
        }
        else
        {
            int paramMaxRows = (int)SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.PERSON_SEARCH);
            if (paramMaxRows > 0)
            {
                return paramMaxRows;
            }
        }
        return 50;
    }

    /**
     * Called by each closing button so the caller can reuse what was typed. The contact text is
     * classed by its trimmed form: if it contains "@" it becomes the email, anything else the
     * phone. The stored value is the untrimmed field text.
     */
    public void populateResultSearchFields()
    {
        result.firstName = searchFirstName.getText().trim();
        result.surname = searchSurname.getText().trim();
        result.postCode = searchPostCode.getText().trim();

        String text = searchContact.getText().trim();
        if (!text.isEmpty())
        {
            if (text.contains("@"))
                result.email = searchContact.getText();
            else
                result.phone = searchContact.getText();
        }
    }

    /**
     * Builds the table, info panel, search panel, key handling, buttons and layout. It relies on
     * searchData already being set by the constructor.
     */
    private void dlgInit(){

        // Set up the person table & dialog
        personTableModel = new PersonTableModel();
        personTable = new PosTable(this, personTableModel);
        personTable.setAutoCreateRowSorter(true);
        personTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click on a row acts like pressing OK.
                if (e.getClickCount() == 2)
                {
                    bOk.doClick();
                }
            }
        });

        personTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // OK is enabled only while a row is selected, which keeps the OK handler from
                // converting a -1 row index.
                if (!personTable.getSelectionModel().isSelectionEmpty())
                    bOk.setEnabled(true);
                else
                    bOk.setEnabled(false);
            }
        });

        // Fill the table from the current search data.
        personTableModel.resetPeopleArrays();

        scrollPane = new PosScrollPane(personTable);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        resultsInfoPanel.setLayout(new GridBagLayout());

        final String loadAll = SP.getRS("Search_Person_Load_All");
        lloadAllPersons.setText(LinkStyle.UNVISITED.format(loadAll));
        lloadAllPersons.setVisible(false);
        // Link shown after a too-many-results outcome. Clicking reruns the search in offline
        // load-all mode, while hovering switches to the active link style and a hand cursor.
        lloadAllPersons.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                lloadAllPersons.getParent().setCursor(new Cursor(Cursor.WAIT_CURSOR));
                // The wait cursor is set on the label's parent and reset after doSearch returns,
                // since the search runs inside this event handler.
                doSearch(true);
                lloadAllPersons.getParent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
            @Override
            public void mouseEntered(MouseEvent e)
            {
                lloadAllPersons.getParent().setCursor(new Cursor(Cursor.HAND_CURSOR));
                lloadAllPersons.setText(LinkStyle.ACTIVE.format(loadAll));
            }
            @Override
            public void mouseExited(MouseEvent e)
            {
                lloadAllPersons.getParent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                lloadAllPersons.setText(LinkStyle.UNVISITED.format(loadAll));
            }
        });
        // Both info labels start hidden; doSearch decides which text to show and whether the link
        // appears.
        lpersonLoadError.setVisible(false);
        lloadAllPersons.setVisible(false);
        Insets infoPanelInset = new Insets(10, 0, 10, 0);

        // Error text sits at row 0 and the link at row 3 of the info panel, each with 10-pixel top
        // and bottom gaps.
        resultsInfoPanel.add(lpersonLoadError, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, infoPanelInset, 0, 0));
        resultsInfoPanel.add(lloadAllPersons, new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, infoPanelInset, 0, 0));
        resultsInfoPanel.setBorder(scrollPane.getBorder());
        resultsInfoPanel.setVisible(false);

        panel.setLayout(gridBagLayout);
        panelButtons.setLayout(gridBagLayoutButtons);
        initSearchPanel();

        // Key actions
        addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                switch (e.getKeyCode())
                {
                    case KeyEvent.VK_UP:
                    case KeyEvent.VK_DOWN:
                        // Arrow keys move the table selection only when focus is outside the
                        // table; the returned flag is not used here.
                        navigatePersonTable(e);
                        break;

                    case KeyEvent.VK_F12:
                        // F12 searches, F3 clears the fields and results, and Alt+N triggers New.
                        doSearch();
                        break;

                    case KeyEvent.VK_F3:
                        resetDialog(true);
                        break;

                    case KeyEvent.VK_N:
                        if (e.isAltDown())
                            bNew.doClick();
                        break;

                }
            }
        });

        bOk.setText(SP.getRS("OK"));
        bOk.setEnabled(false);
        bOk.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                populateResultSearchFields();
                // The selected view row is converted to a model row because the row sorter may
                // have reordered the view. The hidden PERIDX column is then read and turned into a
                // long.
                result.perIdx = PosUtils.longVal(personTable.getModel().getValueAt(personTable.convertRowIndexToModel(personTable.getSelectedRow()), PERIDX));
                result.buttonPressed = Button.OK;
                dispose();
            }
        });

        bCancel.setText(SP.getRS("Cancel"));
        bCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                populateResultSearchFields();
                result.buttonPressed = Button.CANCEL;
                dispose();
            }
        });

        bNew.setText(SP.getRS("Alt+N_New_Person"));
        bNew.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // New requires the permission check on the parent frame. Without it a message is
                // shown and the dialog stays open with result unchanged.
                if (!frParent.hasSecurity(11160L, 1))
                {
                    DlgMessage.showMessage(DlgPersonSearchResult.this, StoreParams.res.getString("No_Add_Person_Security"), StoreParams.res.getString("Stop"), JOptionPane.OK_OPTION);
                    return;
                }
                populateResultSearchFields();
                result.buttonPressed = Button.NEW;
                dispose();
            }
        });

        // Mode 0 is single selection, so the OK handler always deals with one row.
        personTable.setSelectionMode(0);
        // Layout Panel

        Insets panelInset = new Insets(10, 10, 0, 10);

        getContentPane().add(panel);
        panel.add(searchPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, panelInset, 0, 0));
        panel.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.BOTH, panelInset, 0, 0));
        // Same grid cell as the scroll pane; doSearch and resetDialog toggle visibility so that
        // either the table or the message panel shows.
        panel.add(resultsInfoPanel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.BOTH, panelInset, 0, 0));
        panel.add(panelButtons, new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        panelButtons.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panelButtons.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panelButtons.add(bNew, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        scrollPane.getViewport().add(personTable);
        setFocusCycleRoot(true);

        // Tab order covers only the four search fields, in the order listed.
        Vector<Component> v = new Vector<Component>();
        v.add(searchFirstName);
        v.add(searchSurname);
        v.add(searchContact);
        v.add(searchPostCode);

        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);

        pack();
        setColumnWidth();
        // Minimum width is the larger of 800 and the owner's width, and minimum height is 75% of
        // the owner's height; for example, an owner of 1024x768 gives 1024x576.
        setMinimumSize(new Dimension(Math.max(MIN_DLG_WIDTH, getOwner().getWidth()), (int)(getOwner().getHeight() * 0.75)));
    }

    private void initSearchPanel()
    {
        searchPanel.setLayout(gridBagLayoutSearch);

        searchTitle.setText(SP.getRS("Person_Search"));
        lFirstName.setText(SP.getRS("First_Name"));
        lSurname.setText(SP.getRS("Surname"));

        lContact.setText(SP.getRS("Phone_Email"));
        lPostCode.setText(SP.getRS("Post_Code"));
        lSearch.setText(SP.getRS("Person_Search"));

        addSearchFieldListeners(searchFirstName, searchSurname, searchContact, searchPostCode);

        searchFirstName.setFieldWidth(100);
        searchSurname.setFieldWidth(100);
        searchContact.setFieldWidth(100);
        searchPostCode.setFieldWidth(100);

        // The contact field needs either the crypt key or online search, because offline contact
        // matching goes through getContactWhere only when a key exists. When the field is
        // disabled, its hint asks for the password.
        searchContact.setEnabled(PersonCrypt.getInstance().keyExists() || online);
        if (!searchContact.isEnabled())
            searchContact.setHint(SP.getRS("Password_req"));
        else
            searchContact.setHint(SP.getRS("Phone_Email"));
        searchFirstName.setHint(SP.getRS("First_Name"));
        searchSurname.setHint(SP.getRS("Surname"));
        searchPostCode.setHint(SP.getRS("Post_Code"));

        bSearch.setText(SP.getRS("Search_F12"));
        bSearch.setIcon(new ImageIcon(SP.sParams.imagepath + "search.png"));
        bSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                doSearch();
            }
        });
        bReset.setText(SP.getRS("F3_Reset"));
        bReset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                resetDialog(true);
            }
        });

        Insets searchInsets = new Insets(5, 10, 5, 10);
        Insets col1LabelInsets = new Insets(5, 10, 5, 10);
        Insets col2LabelInsets = new Insets(5, 10, 5, 10);

        searchPanel.add(lSearch,  new GridBagConstraints(0, 0, 5, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        searchPanel.add(lFirstName, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, col1LabelInsets, 0, 0));
        searchPanel.add(searchFirstName, new GridBagConstraints(1, 1, 1, 1, 0.5D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, searchInsets, 0, 0));
        searchPanel.add(lSurname, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, col2LabelInsets, 0, 0));
        searchPanel.add(searchSurname, new GridBagConstraints(3, 1, 1, 1, 0.5D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, searchInsets, 0, 0));
        searchPanel.add(bReset, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0));

        searchPanel.add(lContact, new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, col1LabelInsets, 0, 0));
        searchPanel.add(searchContact, new GridBagConstraints(1, 2, 1, 1, 0.5D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, searchInsets, 0, 0));
        searchPanel.add(lPostCode, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, col2LabelInsets, 0, 0));
        searchPanel.add(searchPostCode, new GridBagConstraints(3, 2, 1, 1, 0.5D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, searchInsets, 0, 0));
        searchPanel.add(bSearch, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0));
    }

    /**
     * Any edit in a search field drops the table selection and, through resetDialog(false), clears
     * a shown error and shows the table again. Dropping the selection also makes Enter search
     * instead of accept.
     */
    private void addSearchFieldListeners(TouchTextField... fields)
    {
        for (TouchTextField field : fields)
        {
            field.getDocument().addDocumentListener(new DocumentListener()
            {
                public void insertUpdate(DocumentEvent e) {
                    personTable.clearSelection();
                    resetDialog(false);
                }

                public void removeUpdate(DocumentEvent e) {
                    personTable.clearSelection();
                    resetDialog(false);
                }

                public void changedUpdate(DocumentEvent e) {
                    personTable.clearSelection();
                    resetDialog(false);
                }
            });
        }
    }

    /**
     * Header values are compared by reference with the constants returned by getColumnName.
     * Postcode is fixed at 100 pixels. Phone keeps a 50-pixel minimum and shrinks its preferred
     * width to 80%, e.g. from 75 to 60. Every other column gets the 50-pixel minimum.
     */
    private void setColumnWidth()
    {
        Enumeration<TableColumn> cols = personTable.getColumnModel().getColumns();
        TableColumn curr;
        while (cols.hasMoreElements())
        {
            curr = cols.nextElement();
            if (curr.getHeaderValue().toString() == HDR_POSTCODE)
            {
                curr.setMinWidth(POSTCODE_COLUMN_WIDTH);
                curr.setMaxWidth(POSTCODE_COLUMN_WIDTH);
            }
            else if (curr.getHeaderValue().toString() == HDR_PHONE)
            {
                curr.setMinWidth(MIN_COLUMN_WIDTH);
                curr.setPreferredWidth(curr.getPreferredWidth() * 80 / 100);
            }
            else
                curr.setMinWidth(MIN_COLUMN_WIDTH);
        }
    }

    private void doSearch()
    {
        doSearch(false);
    }

    /**
     * With loadAllOffline false, the search goes online when the online field is set, and
     * otherwise to the local database limited to maxRows. With it true, the local database is used
     * with the MAX_PERSON_RECORDS limit. The outcome is either a sorted result table or the info
     * panel with a message.
     */
    private void doSearch(boolean loadAllOffline)
    {
        List<Person> returnPeople = new ArrayList<>();
        boolean tooManyResults = false;

        if (online && !loadAllOffline)
        {
            String filters = getOnlineSearchString();
            // Filters are the comma-joined string from getOnlineSearchString. A null XML reply
            // leaves the list empty, which later shows the no-results message.
            Element perReturn = sParams.OnlineQueryProvider.getOnlineQuery("person_search", filters, false).getXML();

            if (perReturn != null)
            {
                // A too_many_results value of "1" from the server replaces the rows. Otherwise
                // each child element is serialised back to XML text and parsed into a Person, and
                // a child that fails is logged and skipped.
                if (XMLUtils.getValue(perReturn,"too_many_results").equals("1"))
                {
                    tooManyResults = true;
                }
                else
                {
                    for (Object rNode : perReturn.getChildren())
                    {
                        try
                        {
                            XMLOutputter outp = new XMLOutputter();
                            String temp = outp.outputString((Element)rNode);
                            returnPeople.add(Person.getPersonFromXml(temp));
                        }
                        catch (Exception e)
                        {
                            PosUtils.logError(e);
                        }
                    }
                }
            }
        }
        else
        {
            // One row beyond the limit is requested so overflow can be detected: with maxRows 50
            // the query asks for FIRST 51, and getting 51 rows marks the result as too many.
            String limit = String.valueOf((loadAllOffline ? MAX_PERSON_RECORDS : maxRows) + 1);
            String whereClause = getSqlSearchString();
            // With every criterion empty no query runs, and the empty list leads to the no-results
            // message.
            if (!whereClause.isEmpty())
            {
                try (SqlQuery sql = new SqlQuery(SP.sParams.conn, " SELECT FIRST " +  limit + " P.PERIDX, P.FIRSTNAME, P.SURNAME, P.PHONE, P.EMAIL, P.POSTCODE, PO.MAIN_PHONE AS OFFLINE_PHONE, PO.EMAIL AS OFFLINE_EMAIL, (SELECT REWARDS_LOYALTY FROM GetRewardsLoyaltyDesc(P.PERIDX)) AS REWARDS_LOYALTY " +
                                " FROM PERSON P " +
                                " LEFT JOIN PERSON_OFFLINE PO ON PO.PERIDX = P.PERIDX  " +
                                " WHERE P.ACTIVE = 1 " + sParams.sWhseRefSecWherePERSON + whereClause))
                {
                    while (sql.next())
                    {
                        // Phone and email are stored encrypted, and when decryption yields empty
                        // the plain offline columns are used instead. When data exists but the key
                        // is missing or fails, decrypt returns placeholder text rather than empty,
                        // so the fallback is not taken.
                        String phone = decrypt(sql.getBytes("PHONE"));
                        if (phone.isEmpty())
                        {
                            String phoneOffline = sql.getString("OFFLINE_PHONE");
                            if (phoneOffline != null && phoneOffline.length() > 0)
                                phone = phoneOffline;
                        }
                        String email = decrypt(sql.getBytes("EMAIL"));
                        if (email.isEmpty())
                        {
                            String emailOffline = sql.getString("OFFLINE_EMAIL");
                            if (emailOffline != null && emailOffline.length() > 0)
                                email = emailOffline;
                        }
                        returnPeople.add(new Person(sql.getLong("PERIDX"),sql.getString("FIRSTNAME"),sql.getString("SURNAME"),phone,email,sql.getString("POSTCODE"),sql.getString("REWARDS_LOYALTY")));
                        // Stops at 10000 rows, which the check below turns into the cannot-display
                        // message.
                        if (returnPeople.size() >= MAX_PERSON_RECORDS)
                            break;
                    }
                }
                catch (SQLException e)
                {
                    PosUtils.logError(e);
                }
            }
        }
        // Example with maxRows 50: 0 rows, or 51 rows in a normal search, are errors; 51 rows in
        // load-all mode are not; 10000 rows are always an error.
        boolean error =
                tooManyResults ||
                returnPeople.size() >= MAX_PERSON_RECORDS ||
                returnPeople.size() > maxRows && !loadAllOffline ||
                returnPeople.size() == 0;
        // If none or too many results have been returned then we'll show a message
        if (error)
        {
            lpersonLoadError.setVisible(true);
            if (returnPeople.size() >= MAX_PERSON_RECORDS)
            {
                lpersonLoadError.setText(SP.getRS("Search_Person_Cant_Display_Results"));
                lloadAllPersons.setVisible(false);
            }
            else if (returnPeople.size() <= maxRows && !tooManyResults)
            {
                lpersonLoadError.setText(SP.getRS("Search_Person_No_Results"));
                lloadAllPersons.setVisible(false);
            }
            else
            {
                lpersonLoadError.setText(SP.getRS("Search_Person_Too_Many_Results"));
                lloadAllPersons.setVisible(true);
            }
            // Error outcomes discard any rows so the table is emptied below.
            returnPeople.clear();
        }

        // Table and info panel share one grid cell, so only one of them is visible.
        resultsInfoPanel.setVisible(error);
        personTable.setEnabled(!error);
        scrollPane.setVisible(!error);

        // Sorts by Person's natural ordering before publishing to searchData and refreshing the
        // model.
        returnPeople.sort(null);
        // Else we'll show the results
        searchData = returnPeople;
        personTableModel.resetPeopleArrays();
        personTable.selectFirstRow();
    }

    /**
     * Null or empty data gives an empty string. Otherwise the result is the decrypted text, or a
     * resource placeholder when no key is loaded or decryption throws.
     */
    private String decrypt(byte[] encrypted)
    {
        if (encrypted != null && encrypted.length > 0)
        {
            if (PersonCrypt.getInstance().keyExists())
            {
                try
                {
                    return new String(PersonCrypt.getInstance().decryptValue(encrypted));
                }
                catch (GeneralSecurityException e)
                {
                    return SP.getRS("Decryption_Error");
                }
            }
            else
                return SP.getRS("Encrypted");
        }
        else
            return "";
    }

    /**
     * Builds the comma-separated online filter in fixed order: warehouse index, first name,
     * surname, email, phone, postcode, maxRows and customer index, with empty strings for blanks.
     * For example, warehouse 7, surname Lee, maxRows 50 and no customer gives "7,,Lee,,,,50,". The
     * postcode is sent untrimmed.
     */
    private String getOnlineSearchString()
    {
        String email = "";
        String phone = "";
        String text = searchContact.getText().trim();
        if (!text.isEmpty())
        {
            if (text.contains("@"))
                email = searchContact.getText();
            else
                phone = searchContact.getText();
        }
        return sParams.getStore().getWidx() + "," + searchFirstName.getText().trim() + "," + searchSurname.getText().trim() + "," + email + "," + phone + "," + searchPostCode.getText() + "," + String.valueOf(maxRows) + "," + StringUtils.nullToEmpty(custidx);
    }

    /**
     * Each clause begins with " AND " so it appends to the fixed active-person condition and the
     * warehouse security fragment. Names match case-insensitively as prefixes ("jo" becomes a JO%
     * pattern), the postcode must equal the upper-cased input, and contact criteria are added only
     * when the crypt key exists.
     */
    private String getSqlSearchString()
    {
        StringBuilder sqlWhere = new StringBuilder();
        if (!searchFirstName.getText().equals(""))
            sqlWhere.append(" AND UPPER(P.FIRSTNAME) LIKE " + PosUtils.StringToSqlString(searchFirstName.getText().trim().toUpperCase() + "%"));
        if (!searchSurname.getText().equals(""))
            sqlWhere.append(" AND UPPER(P.SURNAME) LIKE " + PosUtils.StringToSqlString(searchSurname.getText().trim().toUpperCase() + "%"));
        if (!searchPostCode.getText().equals(""))
            sqlWhere.append(" AND P.POSTCODE = " + PosUtils.StringToSqlString(searchPostCode.getText().trim().toUpperCase()));

        if (!StringUtils.isNullOrEmpty(custidx))
            sqlWhere.append(" AND P.CUSTIDX = " + PosUtils.StringToSqlString(custidx));

        if (PersonCrypt.getInstance().keyExists())
        {
            String text = searchContact.getText().trim();
            if (!text.isEmpty())
                sqlWhere.append(PersonCrypt.getInstance().getContactWhere("P", text, SP.sParams.conn));
        }
        return sqlWhere.toString();
    }

    /**
     * Loads exactly the given ids, with no ACTIVE filter or row limit, and leaves the info panel
     * untouched. The ids are joined straight into the IN list, so the list must be non-empty,
     * which the constructor guarantees. Here the offline fallback applies whenever the offline
     * column is non-null.
     */
    private void loadFromPeridxs(List<String> peridxs)
    {
        List<Person> people = new ArrayList<>();
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, " SELECT P.PERIDX, P.FIRSTNAME, P.SURNAME, P.PHONE, P.EMAIL, P.POSTCODE, PO.MAIN_PHONE AS OFFLINE_PHONE, PO.EMAIL AS OFFLINE_EMAIL, (SELECT REWARDS_LOYALTY FROM GetRewardsLoyaltyDesc(P.PERIDX)) AS REWARDS_LOYALTY " +
                        " FROM PERSON P " +
                        " LEFT JOIN PERSON_OFFLINE PO ON PO.PERIDX = P.PERIDX " +
                        " WHERE P.PERIDX IN ( " + String.join(",", peridxs) + " )"))
        {
            while (sql.next())
            {
                String phone = decrypt(sql.getBytes("PHONE"));
                if (phone.isEmpty() && sql.getString("OFFLINE_PHONE") != null)
                    phone = sql.getString("OFFLINE_PHONE");
                String email = decrypt(sql.getBytes("EMAIL"));
                if (email.isEmpty() && sql.getString("OFFLINE_EMAIL") != null)
                    email = sql.getString("OFFLINE_EMAIL");
                people.add(new Person(sql.getLong("PERIDX"),sql.getString("FIRSTNAME"),sql.getString("SURNAME"),phone,email,sql.getString("POSTCODE"),sql.getString("REWARDS_LOYALTY")));
            }
            people.sort(null);
            searchData = people;
            personTableModel.resetPeopleArrays();
            personTable.selectFirstRow();
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }

    // Process the KeyPressed event for a key event
    // return true if the key event is consumed by this method.
    protected boolean myKeyPressed(KeyEvent e)
    {
        // Enter searches while no row is selected and the search button is enabled, and accepts
        // otherwise; okDialog clicks OK only when it is enabled. Because typing clears the
        // selection, Enter after editing a field searches.
        if(e.getKeyCode() == KeyEvent.VK_ENTER){
            if (bSearch.isEnabled() && personTable.getSelectedRow() == -1)
                bSearch.doClick();
            else
                okDialog();
            return true;
        }
        return false;
    }

    private boolean navigatePersonTable(KeyEvent key)
    {
        // Returns false and lets the table handle the key when the table or a direct child of it
        // owns focus; otherwise it moves the selection itself.
        Component focusComp = getFocusOwner();
        // If the focus is already on the person table, let standard
        // nav occur.
        if (focusComp != null && (focusComp == personTable || focusComp.getParent() == personTable))
        {
            return false;
        }

        if (key.getKeyCode() == KeyEvent.VK_UP)
        {
            // The selection stays at the first row for Up and at the last row for Down, but the
            // key is still reported as handled.
            if (personTable.getSelectedRow() > 0)
            {
                personTable.changeSelection(personTable.getSelectedRow() - 1, personTable.getSelectedColumn(), false, false);
            }
            return true;
        }
        else if (key.getKeyCode() == KeyEvent.VK_DOWN)
        {
            if (personTable.getSelectedRow() < personTable.getRowCount() - 1)
            {
                personTable.changeSelection(personTable.getSelectedRow() + 1, personTable.getSelectedColumn(), false,
                        false);
            }
            return true;
        }
        return false;
    }

    public void okDialog() {
        if (bOk.isEnabled())
            bOk.doClick();
    }

    public void cancelDialog() {
        bCancel.doClick();
    }

    /**
     * Centres a dialog scaled from the parent's bounds, never narrower than MIN_DLG_WIDTH.
     * Example: a 1000x800 parent at (0,0) with scales 0.98 and 0.75 gives width 980, height 600, x
     * 10 and y 100.
     */
    private void resizeDialog(Window frParent, float scaleWidth, float scaleHeight)
    {
        Rectangle parentRect = frParent.getBounds();
        int width = Math.max((int)(parentRect.width * scaleWidth), MIN_DLG_WIDTH);
        int height = (int)(parentRect.height * scaleHeight);
        int x = (int)(parentRect.x + parentRect.width / 2.0f - width / 2.0f);
        int y = (int)(parentRect.y + parentRect.height / 2.0f - height / 2.0f);
        setBounds(x, y, width, height);
    }

    /**
     * With clearText true it clears the rows and the four fields and refocuses first name. With
     * false, as on every edit, it clears the rows only when the info panel is showing. Either way
     * the table view is shown again. Clearing the fields fires the edit listeners, which call this
     * again with false.
     */
    private void resetDialog(boolean clearText)
    {
        if (resultsInfoPanel.isVisible() || clearText)
            personTableModel.clearPeopleArray();
        resultsInfoPanel.setVisible(false);
        scrollPane.setVisible(true);
        if (clearText)
        {
            searchFirstName.setText("");
            searchSurname.setText("");
            searchContact.setText("");
            searchPostCode.setText("");
            setFocus();
        }
    }

    /**
     * Rows are a separate list refreshed from searchData by resetPeopleArrays; clearPeopleArray
     * empties the rows without touching searchData.
     */
    private class PersonTableModel extends AbstractTableModel
    {
        ArrayList<Person> people = new ArrayList<Person>();

        public int getRowCount()
        {
            return people.size();
        }

        public int getColumnCount()
        {
            return COLUMN_COUNT;
        }

        /**
         * Takes each column's class from row 0's value, which the row sorter uses; an empty table
         * reports Object.
         */
        public Class<?> getColumnClass(int columnIndex)
        {
            if (people.isEmpty())
                return Object.class;
            return getValueAt(0, columnIndex).getClass();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // Out-of-range rows and unknown columns give an empty string rather than throwing.
            if (rowIndex < 0 || rowIndex >= people.size())
                return "";
            switch (columnIndex)
            {
                case FIRST_NAME:
                    return StringUtils.nullToEmpty(people.get(rowIndex).getFirstName());
                case SURNAME:
                    return StringUtils.nullToEmpty(people.get(rowIndex).getLastName());
                case PHONE:
                    return StringUtils.nullToEmpty(people.get(rowIndex).getPhone());
                case EMAIL:
                    return StringUtils.nullToEmpty(people.get(rowIndex).getEmail());
                case POSTCODE:
                    return StringUtils.nullToEmpty(people.get(rowIndex).getPostcode());
                case REWARDS_LOYALTY:
                    return StringUtils.nullToEmpty(people.get(rowIndex).getRewardsLoyalty());
                // Exists only in the model; see PERIDX.
                case PERIDX:
                    return people.get(rowIndex).getPeridx();
                default:
                    return "";
            }
        }

        public String getColumnName(int columnIndex)
        {
            switch (columnIndex)
            {
                case FIRST_NAME:
                    return HDR_FIRST_NAME;
                case SURNAME:
                    return HDR_LAST_NAME;
                case PHONE:
                    return HDR_PHONE;
                case EMAIL:
                    return HDR_EMAIL;
                case POSTCODE:
                    return HDR_POSTCODE;
                case REWARDS_LOYALTY:
                    return HDR_REWARDS_LOYALTY;
                default:
                    return "";
            }
        }

        public void clearPeopleArray()
        {
            people.clear();
            this.fireTableDataChanged();
        }

        /**
         * Copies searchData element by element into people and notifies the table. dlgInit calls
         * this while searchData is still the empty list set by the constructor.
         */
        public void resetPeopleArrays()
        {
            people.clear();
            for (int i = 0; i < searchData.size(); i++)
                people.add(searchData.get(i));
            this.fireTableDataChanged();
        }
    }
}
