/*
 * Runs a modal dialog that collects transaction-history search criteria and turns them into SQL
 * conditions appended to a caller-supplied StringBuffer. The constructor keeps the caller's
 * buffers and, when offline, acquires the encryption key. It then builds only the rows that
 * HistoryOptions enables and loads default dates from STOREPARAMS. On Search, the dates are
 * validated, an empty form must be confirmed, and the date span is saved back to STOREPARAMS. The
 * search type then picks which append methods add " AND ..." clauses to extraWhere, and result is
 * set to "OK". Cancel clears result, so the caller reads result after the dialog closes to decide
 * whether to use extraWhere.
 */
package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jpos.crypt.PersonCrypt;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.SearchButton;
import jpos.searchfields.SearchPanel;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchLabel;
import jpos.ui.TouchTextField;

/**
 * Every clause it writes refers to table aliases such as H, WH, P and W, so the caller's query
 * must define the aliases used by the chosen search type.
 */
public class DlgHistoryFilter extends PosDialog {

    /**
     * The From date is preset by populate from the saved history span, so it is normally non-empty
     * when the dialog opens.
     */
    private PosDateField tfDateFrom = new PosDateField(this);
    private PosDateField tfDateTo = new PosDateField(this);
    private TouchTextField tfPhone = new TouchTextField();
    private TouchTextField tfFirstname = new TouchTextField();
    private TouchTextField tfSurname = new TouchTextField();
    private TouchTextField tfTransactionNumber = new TouchTextField();
    private TouchTextField tfReceiptCartonNumber = new TouchTextField();
    private StoreParams sParams;
    /**
     * After the base search runs, a getidx() of 0 or -1 makes the field validate its own text
     * through actionValidate.
     */
    BarcodeSearchField tfProductCode = new BarcodeSearchField(TouchTextField.FontSize.NORMAL) {
        public void actionSearch() {
            super.actionSearch();
            if (getidx() == 0 || getidx() == -1) {
                actionValidate();
            }
        }
    };
    SearchPanel barcodeSearchPanel;
    private DialogButton bSearch = new DialogButton("");
    private DialogButton bCancel = new DialogButton("");
    /**
     * Owned by the caller and only ever appended to, never cleared; each clause starts with " AND
     * ", so it must follow an existing WHERE condition.
     */
    private StringBuffer extraWhere;
    /**
     * Selects TO_DATE or CAST for date literals, allows reference-number and delivery-address
     * matching, and decides whether phone matching goes through PersonCrypt.
     */
    private boolean online;
    private HistoryOptions options;
    /**
     * Emptied on cancel and set to "OK" after a successful search, which is how the caller tells
     * the two outcomes apart.
     */
    private StringBuffer result;
    /**
     * FLOOR_TO_DOOR_HISTORY switches to the WH alias and a smaller set of clauses; any other value
     * uses the default set.
     */
    private HistorySearchType.SearchType searchType;

    public DlgHistoryFilter(PosFrame frame, String s, boolean online, HistoryOptions options, StringBuffer extraWhere, StringBuffer result) {
        // Callers that give no search type get OTHERS, which takes the default branch in
        // bOk_actionPerformed.
        this(frame, s, online, options, extraWhere, result, HistorySearchType.SearchType.OTHERS);
    }
    
    public DlgHistoryFilter(PosFrame frame, String s, boolean online, HistoryOptions options, StringBuffer extraWhere, StringBuffer result, HistorySearchType.SearchType searchType) {
        super(frame, s, true);

        this.extraWhere = extraWhere;
        this.online = online;
        this.options = options;
        this.result = result;
        this.searchType = searchType;
        // Failures from key acquisition, layout or populate are logged rather than thrown, so the
        // dialog can still open partly built or without default dates.
        try {
            /* Get the encryption key. */
            if (!online) {
                // This must run before jbInit, because jbInit checks keyExists to decide whether
                // the phone field is enabled.
                PersonCrypt.getInstance().acquireKey(frame);
            }
            jbInit();

            // This runs after jbInit so the default dates overwrite the empty date fields once
            // they are in place.
            populate();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {

        /* Add listeners. */
        tfProductCode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tfProductCode_actionPerformed(e);
            }
        });

        /* Set up the text fields. */
        setupField(tfTransactionNumber, 200);
        setupField(tfPhone, 200);
        
        // Offline without a key, the phone field is disabled and never holds text, so
        // appendPhoneWhere_Default adds no clause.
        if (!online && !PersonCrypt.getInstance().keyExists()) {
            tfPhone.setEnabled(false);
            tfPhone.setHint(SP.getRS("Offline"));
        }
        setupField(tfFirstname, 200);
        setupField(tfSurname, 200);
        setupField(tfProductCode, 200);
        setupField(tfDateFrom, 100);
        setupField(tfDateTo, 100);
        setupField(tfReceiptCartonNumber, 200);

        // The product code field is shown through this wrapper panel and not on its own.
        barcodeSearchPanel = new SearchPanel(tfProductCode);
        bSearch.setActionCommand("bOk");
        bSearch.setText(StoreParams.res.getString("Search"));
        bSearch.addActionListener(new DlgHistoryFilter_bOk_actionAdapter(this));
        bCancel.setActionCommand("bCancel");
        bCancel.setText(StoreParams.res.getString("Cancel"));
        bCancel.addActionListener(new DlgHistoryFilter_bCancel_actionAdapter(this));

        JPanel paMain = new JPanel(new GridBagLayout());
        // Each section that is added takes the next row, so sections left out by the options leave
        // no empty gaps in the grid.
        int yPosition = 0;
        getContentPane().add(paMain);

        JPanel paTopPadding = new JPanel(new GridBagLayout());
        // This empty row only supplies top padding above the first criteria row.
        paMain.add(paTopPadding, new GridBagConstraints(0, yPosition++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));

        /* Add transaction number search and/or reference if required. */
        if (options.searchTransactionNumber() || options.searchReferenceNumber()) {
            JPanel paTransactionNumber = new JPanel(new GridBagLayout());
            LabelNormal lTransactionNumber = new LabelNormal(StoreParams.res.getString("Transaction_Number"));
            setupLabel(lTransactionNumber);
            paTransactionNumber.add(lTransactionNumber, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paTransactionNumber.add(tfTransactionNumber, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paMain.add(paTransactionNumber, new GridBagConstraints(0, yPosition++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
        }

        /* Add phone search if required. */
        if (options.searchPhone()) {
            JPanel paPhone = new JPanel(new GridBagLayout());
            LabelNormal lPhone = new LabelNormal(StoreParams.res.getString("Phone_Email"));
            setupLabel(lPhone);
            paPhone.add(lPhone, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paPhone.add(tfPhone, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paMain.add(paPhone, new GridBagConstraints(0, yPosition++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
        }

        /* Add First name search if required. */
        if (options.searchFirstname()) {
            JPanel paFirstname = new JPanel(new GridBagLayout());
            LabelNormal lFirstname = new LabelNormal(StoreParams.res.getString("First_Name"));
            setupLabel(lFirstname);
            paFirstname.add(lFirstname, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paFirstname.add(tfFirstname, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paMain.add(paFirstname, new GridBagConstraints(0, yPosition++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
        }

        /* Add surname search if required. */
        if (options.searchSurname()) {
            JPanel paSurname = new JPanel(new GridBagLayout());
            LabelNormal lSurname = new LabelNormal(StoreParams.res.getString("Surname"));
            setupLabel(lSurname);
            paSurname.add(lSurname, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paSurname.add(tfSurname, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paMain.add(paSurname, new GridBagConstraints(0, yPosition++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
        }

        /* Add product code search if required. */
        if (options.searchProductCode()) {
            JPanel paProductCode = new JPanel(new GridBagLayout());
            LabelNormal lProductCode = new LabelNormal(StoreParams.res.getString("Product_Code"));
            setupLabel(lProductCode);
            paProductCode.add(lProductCode, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paProductCode.add(barcodeSearchPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paMain.add(paProductCode, new GridBagConstraints(0, yPosition++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
        }

        /* Add Receipt Carton number if required. */
        if (SP.sParams.bReceiptPerCarton && options.searchReceiptCartonNumber()) {
            JPanel paCartonNumber = new JPanel(new GridBagLayout());
            LabelNormal lcartonNumber = new LabelNormal(StoreParams.res.getString("Receipt_Carton_Number"));
            setupLabel(lcartonNumber);
            paCartonNumber.add(lcartonNumber, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paCartonNumber.add(tfReceiptCartonNumber, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paMain.add(paCartonNumber, new GridBagConstraints(0, yPosition++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
        }

        /* Add transaction date search if required. */
        if (options.searchTransactionDates()) {
            JPanel paDates = new JPanel(new GridBagLayout());
            LabelNormal lFrom = new LabelNormal(StoreParams.res.getString("Date_From"));
            setupLabel(lFrom);
            LabelNormal lTo = new LabelNormal(StoreParams.res.getString("To"));
            // Both date fields get a calendar button through their wrapper panels.
            SearchPanel fromDateSearchPanel = new SearchPanel(tfDateFrom, SearchButton.SearchIcon.CALENDAR);
            SearchPanel toDateSearchPanel = new SearchPanel(tfDateTo, SearchButton.SearchIcon.CALENDAR);

            paDates.add(lFrom, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paDates.add(fromDateSearchPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paDates.add(lTo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paDates.add(toDateSearchPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            paMain.add(paDates, new GridBagConstraints(0, yPosition++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
        }

        JPanel paButtons = new JPanel(new GridBagLayout());
        paButtons.add(bSearch, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        paButtons.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        paMain.add(paButtons, new GridBagConstraints(0, yPosition++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
        // pack sizes the dialog to the rows actually added before it is centred.
        pack();

        PosUtils.centreWindow(this);
    }

    protected boolean myKeyPressed(KeyEvent evt) {
        return false;
    }

    /**
     * Search is triggered unless Cancel has focus, or unless the product code field has focus and
     * contains text, so a code being entered is not submitted as a search.
     */
    public void okDialog() {
        if (!bCancel.hasFocus()) {
            if (!tfProductCode.hasFocus() || tfProductCode.getText().length() <= 0) {
                bSearch.doClick();
            }
        }
    }

    public void cancelDialog() {
        bCancel.doClick();
    }

    void bOk_actionPerformed(ActionEvent e) {
        // Each date field gets one revalidation attempt; if it is still invalid, the dialog stays
        // open and nothing is appended or saved.
        if (!tfDateFrom.isValidDate()) {
            tfDateFrom.actionValidate();
            if (!tfDateFrom.isValidDate()) {
                return;
            }
        }
        if (!tfDateTo.isValidDate()) {
            tfDateTo.actionValidate();
            if (!tfDateTo.isValidDate()) {
                return;
            }
        }
        // hasSelections counts the preset From date as a selection, so this prompt normally
        // appears only after the user clears From and leaves every other field empty.
        if (!hasSelections()) {
            if (DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("No_Selections_Message"), "\n"), SP.getRS("No_Selections"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // The span is saved before the clauses are built, and it is written even if the caller
        // later discards the conditions.
        save();
        
        // The floor-to-door branch adds only transaction, phone and name conditions; product, date
        // and carton criteria are ignored there even when filled in.
        switch(searchType){
            case FLOOR_TO_DOOR_HISTORY:
                appendTransactionNumberWhere_FloorToDoor(); 
                // The phone method is shared by both branches; getSearchAlias gives it the WH or H
                // alias for the delivery-location column.
                appendPhoneWhere_Default(); 
                appendNameWhere_FloorToDoor();
                break;
            default:
                appendTransactionNumberWhere_Default();
                appendPhoneWhere_Default(); 
                appendNameWhere_Default(); 
                appendProductWhere_Default();
                appendDateWhere_Default();
                appendCartonNumberWhere();
                break;
        }

        // Clearing first ensures result holds exactly "OK", even if the caller passed a non-empty
        // buffer.
        result.setLength(0);
        result.append("OK");
        dispose();
    }
    
    /**
     * The To date is not checked, so a form with only a To date counts as having no selections.
     */
    private boolean hasSelections() {
        if (tfDateFrom.getText().isEmpty()
            && tfPhone.getText().isEmpty()
            && tfFirstname.getText().isEmpty()
            && tfSurname.getText().isEmpty()
            && tfTransactionNumber.getText().isEmpty()
            && tfProductCode.getText().isEmpty()
            && tfReceiptCartonNumber.getText().isEmpty()) {
            return false;
        }
        return true;
    }
    
    /**
     * From is inclusive; To is compared as "before To + 1", so rows at any time during the To day
     * still match.
     */
    private void appendDateWhere_Default() {
        if (options.searchTransactionDates()) {
            if (tfDateFrom.getText().length() > 0) {
                if (online) {
                    // toStringInternal output is given the 'yyyy-MM-dd' pattern here, and the same
                    // text is cast directly to DATE in the offline branch.
                    extraWhere.append(" AND H.TRAND >= TO_DATE('" + tfDateFrom.getDateFormatter().toStringInternal() + "', 'yyyy-MM-dd') ");
                } else {
                    extraWhere.append(" AND H.TRAND >= CAST('" + tfDateFrom.getDateFormatter().toStringInternal() + "' AS DATE) ");
                }
            }
            if (tfDateTo.getText().length() > 0) {
                if (online) {
                    extraWhere.append(" AND H.TRAND < TO_DATE('" + tfDateTo.getDateFormatter().toStringInternal() + "', 'yyyy-MM-dd') + 1 ");
                } else {
                    extraWhere.append(" AND H.TRAND < CAST('" + tfDateTo.getDateFormatter().toStringInternal() + "' AS DATE) + 1 ");
                }
            }
        }
    }

    /**
     * The input is uppercased, then routed by prefix: "O" matches the whole text as an order
     * number, and "D" with at least 4 characters matches a docket number taken from the fifth
     * character on, so "DABC77" searches docket "77". Anything else, including a 3-character
     * "D12", is treated as a transaction number.
     */
    private void appendTransactionNumberWhere_FloorToDoor() {
        if (options.searchTransactionNumber() && tfTransactionNumber.getText().length() > 0) {
            String transactionNumber = tfTransactionNumber.getText().toUpperCase();

            if(transactionNumber.startsWith("O")){
                extraWhere.append(" AND WH.ORDER_NUMBER = " + PosUtils.StringToSqlString(transactionNumber));
            }else if(transactionNumber.startsWith("D") && transactionNumber.length() >= 4){
                // Docket and transaction numbers reach web orders through WEBSALES_TRANSACTIONS
                // joined to RET_TRANH on VHIDX.
                extraWhere.append(" AND WH.WEBSHIDX IN (SELECT T.WEBSHIDX FROM WEBSALES_TRANSACTIONS T JOIN RET_TRANH RH USING(VHIDX) WHERE RH.DOCKET_NUMBER = "
                        + PosUtils.StringToSqlString(transactionNumber.substring(4)) + ")");
            }else{//this must be a transaction number then
                extraWhere.append(" AND WH.WEBSHIDX IN (SELECT T.WEBSHIDX FROM WEBSALES_TRANSACTIONS T JOIN RET_TRANH RH USING(VHIDX) WHERE RH.TRANS_NUMBER = "
                        + PosUtils.StringToSqlString(transactionNumber) + ")");
            }
        }
    }
    
    /**
     * Builds a transaction condition and, when online, a reference condition on H.CORDER from the
     * same text; if both exist they are ORed, so one typed value can match either column.
     */
    private void appendTransactionNumberWhere_Default() {
        boolean useTransNumber = options.searchTransactionNumber() && tfTransactionNumber.getText().length() > 0;
        boolean useRefNumber = options.searchReferenceNumber() && tfTransactionNumber.getText().length() > 0 && online;
        StringBuffer transactionWhere = new StringBuffer();
        StringBuffer referenceWhere = new StringBuffer();

        if (useTransNumber) {
            String transactionNumber = tfTransactionNumber.getText().toUpperCase();

            // Requiring more than 4 characters keeps the number part non-empty: "L001234" splits
            // into store "001" and number "234" and uses the L set of TR_TYPE codes, while "L001"
            // is matched whole as a transaction number.
            if (transactionNumber.length() > 4 && (transactionNumber.startsWith("O") || transactionNumber.startsWith("L") || transactionNumber.startsWith("S"))) {
                String storeCode = transactionNumber.substring(1, 4);
                String number = transactionNumber.substring(4);

                transactionWhere.append("H.TRANS_NUMBER = " + PosUtils.StringToSqlString(number) + " AND W.STORENO = " + PosUtils.StringToSqlString(storeCode));
                if (transactionNumber.startsWith("O")) {
                    transactionWhere.append(" AND H.TR_TYPE IN (714,715)");
                } else if (transactionNumber.startsWith("L")) {
                    transactionWhere.append(" AND H.TR_TYPE IN (240,241,242)");
                } else {
                    transactionWhere.append(" AND H.TR_TYPE IN (243,244,245)");
                }
            } else {
                transactionWhere.append("H.TRANS_NUMBER = " + PosUtils.StringToSqlString(transactionNumber));
            }
        }
        if (useRefNumber) {
            // Both sides are uppercased, so reference matching ignores case.
            referenceWhere.append("UPPER(H.CORDER) = " + PosUtils.StringToSqlString(tfTransactionNumber.getText().toUpperCase()));
        }
        if (transactionWhere.length() > 0 && referenceWhere.length() > 0) {
            extraWhere.append(" AND ((" + transactionWhere.toString() + ") OR (" + referenceWhere.toString() + ")) ");
        } else if (transactionWhere.length() > 0) {
            extraWhere.append(" AND " + transactionWhere.toString() + " ");
        } else if (referenceWhere.length() > 0) {
            extraWhere.append(" AND " + referenceWhere.toString() + " ");
        }
    }
    
    private void appendCartonNumberWhere() {
        String cartonNumber = tfReceiptCartonNumber.getText();
        if (options.searchReceiptCartonNumber() && cartonNumber.length() > 0) {
            // The carton text is matched exactly against H.SSCC, without uppercasing or wildcards.
            extraWhere.append(" AND H.SSCC = " + PosUtils.StringToSqlString(cartonNumber));
        }
    }
    
    /**
     * Single quotes are stripped and written back into the field, and the online branches use a
     * prefix match by appending "%". For example, "04'12" becomes "0412" and matches numbers
     * starting with "0412". The online branches also need alias P in the caller's query.
     */
    private void appendPhoneWhere_Default(){
        if (options.searchPhone() && tfPhone.getText().length() > 0) {
            tfPhone.setText(tfPhone.getText().replace("'", "")); // Remove single quotes.
            // With delivery-address search online, a phone on either the delivery location or the
            // person's own location matches.
            if (online && options.searchDeliveryAddress()) {
                extraWhere.append(" AND EXISTS (SELECT 1 FROM PHONENUM PN WHERE PN.\"ACTIVE\" = 1 AND (PN.LOCNIDX = " + getSearchAlias() + ".DELIVERY_LOCNIDX OR PN.LOCNIDX = P.LOCNIDX) AND UPPER(PN.PHONENUM) LIKE " + PosUtils.StringToSqlString(tfPhone.getText().toUpperCase() + "%") + ") ");
            } else if (!online) {
                // Offline, PersonCrypt builds the whole contact clause against alias P over the
                // store connection.
                extraWhere.append(PersonCrypt.getInstance().getContactWhere("P", tfPhone.getText(), SP.sParams.conn));
            } else {
                extraWhere.append(" AND EXISTS (SELECT 1 FROM PHONENUM PN WHERE PN.\"ACTIVE\" = 1 and PN.LOCNIDX = P.LOCNIDX AND UPPER(PN.PHONENUM) LIKE " + PosUtils.StringToSqlString(tfPhone.getText().toUpperCase() + "%") + ") ");
            }
        }
    }
    
    /**
     * Builds one EXISTS on PERSON linked through WH.PERIDX; first name and surname are
     * prefix-matched, case-insensitively, and both must match when both are given. For example,
     * first name "ann" alone gives UPPER(P1.FIRSTNAME) LIKE 'ANN%'.
     */
    private void appendNameWhere_FloorToDoor() {
        StringBuffer personWhere = new StringBuffer();
        boolean firstname = options.searchFirstname() && tfFirstname.getText().length() > 0;
        boolean surname = options.searchSurname() && tfSurname.getText().length() > 0;
        
        if (firstname || surname) {
            personWhere.append("EXISTS (SELECT 1 FROM PERSON P1 WHERE WH.PERIDX = P1.PERIDX AND ");
            if (firstname) {
                tfFirstname.setText(tfFirstname.getText().replace("'", "")); // Remove single quotes.
                personWhere.append(" UPPER(P1.FIRSTNAME) LIKE " + PosUtils.StringToSqlString(tfFirstname.getText().toUpperCase() + "%") + " ");
            }
            if (surname) {
                if (firstname) {
                    // "AND" has no spaces of its own; it relies on the trailing space of the
                    // first-name clause and the leading space of the surname clause.
                    personWhere.append("AND");
                }
                tfSurname.setText(tfSurname.getText().replace("'", "")); // Remove single quotes.
                personWhere.append(" UPPER(P1.SURNAME) LIKE " + PosUtils.StringToSqlString(tfSurname.getText().toUpperCase() + "%") + " ");
            }
            personWhere.append(")");
        }
        if (personWhere.length() > 0) {
            extraWhere.append(" AND " + personWhere.toString() + " ");
        }
    }
    
    /**
     * Matches the client person through H.CLIENTIDX and, when online with delivery search, also
     * the delivery contact text; the two are ORed so either can satisfy the search.
     */
    private void appendNameWhere_Default() {
        StringBuffer personWhere = new StringBuffer();
        StringBuffer deliveryWhere = new StringBuffer();
        boolean firstname = options.searchFirstname() && tfFirstname.getText().length() > 0;
        boolean surname = options.searchSurname() && tfSurname.getText().length() > 0;
        // Delivery matching is skipped offline even when the option is set.
        boolean includeDelivery = options.searchDeliveryAddress() && online;
        if (firstname || surname) {
            personWhere.append(" EXISTS (SELECT 1 FROM PERSON P1 WHERE H.CLIENTIDX = P1.PERIDX AND ");
            if (firstname) {
                tfFirstname.setText(tfFirstname.getText().replace("'", "")); // Remove single quotes.
                personWhere.append(" UPPER(P1.FIRSTNAME) LIKE " + PosUtils.StringToSqlString(tfFirstname.getText().toUpperCase() + "%") + " ");
            }
            if (surname) {
                if (firstname) {
                    personWhere.append("AND");
                }
                tfSurname.setText(tfSurname.getText().replace("'", "")); // Remove single quotes.
                personWhere.append(" UPPER(P1.SURNAME) LIKE " + PosUtils.StringToSqlString(tfSurname.getText().toUpperCase() + "%") + " ");
            }
            personWhere.append(")");
        }
        if (includeDelivery) {
            if (firstname || surname) {
                // Each name is matched as a substring of LN.CONTACT; when only one name is given,
                // the other pattern is "%%", which accepts any non-null contact. Only the names
                // that were filled in have had their quotes removed above.
                deliveryWhere.append(" EXISTS (SELECT 1 FROM LOCN LN WHERE LN.LOCNIDX = H.DELIVERY_LOCNIDX "
                        + " AND UPPER(LN.CONTACT) LIKE " + PosUtils.StringToSqlString("%" + tfFirstname.getText().toUpperCase() + "%") + " "
                        + " AND UPPER(LN.CONTACT) LIKE " + PosUtils.StringToSqlString("%" + tfSurname.getText().toUpperCase() + "%") + ") ");
            }
        }
        if (personWhere.length() > 0 && deliveryWhere.length() > 0) {
            extraWhere.append(" AND ((" + personWhere.toString() + ") OR (" + deliveryWhere.toString() + ")) ");
        } else if (personWhere.length() > 0) {
            extraWhere.append(" AND " + personWhere.toString() + " ");
        } else if (deliveryWhere.length() > 0) {
            extraWhere.append(" AND " + deliveryWhere.toString() + " ");
        }
    }
    
    private void appendProductWhere_Default() {
        // A typed code alone is not enough: getidx() must be positive, which follows a successful
        // lookup, so unresolved text adds no condition.
        if (options.searchProductCode() && tfProductCode.getText().length() > 0 && tfProductCode.getidx() > 0) {
            // A transaction matches if any active detail line's SKU links through CLR to the
            // selected STYLEIDX.
            extraWhere.append(" AND EXISTS (SELECT 1 FROM RET_TRAND D, SKU K, CLR C"
                    + " WHERE D.\"ACTIVE\" = 1 AND D.VHIDX = H.VHIDX"
                    + " AND D.SKUIDX = K.SKUIDX AND K.CLRIDX = C.CLRIDX AND C.STYLEIDX = "
                    + tfProductCode.getidx() + ") ");
        }
    }

    /**
     * Only result is cleared; extraWhere is left as the caller passed it.
     */
    void bCancel_actionPerformed(ActionEvent e) {
        result.setLength(0);

        dispose();
    }

    /**
     * Populate with default values.
     */
    private void populate() {
        ResultSet rs = null;
        Statement stmt = null;

        try {
            stmt = SP.sParams.getStmt();
            // HIST_FROM holds a day count written by save, so From becomes today minus that span
            // and To becomes today; if no row is returned, both fields stay empty.
            rs = stmt.executeQuery("SELECT CURRENT_DATE - HIST_FROM, CURRENT_DATE FROM STOREPARAMS");
            if (rs.next()) {
                tfDateFrom.setValue(rs.getTimestamp(1));
                tfDateTo.setValue(rs.getTimestamp(2));
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        } finally {
            PosUtils.closeResultSet(rs);
            PosUtils.closeStatement(stmt);
        }
    }

    /**
     * Save updated settings.
     */
    private void save() {
        // Stores the day span as To minus From, or today minus From when To is empty. For example,
        // From set 7 days before To stores 7, and the next populate sets From to today minus 7. An
        // empty From stores NULL, and any failure is logged without stopping the search.
        if (options.searchTransactionDates()) {
            try {
                String sFrom;

                if (tfDateFrom.getText().length() > 0) {
                    // The span is computed in SQL with CAST, so both dates must be in the internal
                    // format the database can cast.
                    sFrom = (tfDateTo.getText().length() > 0 ? "CAST('" + tfDateTo.getDateFormatter().toStringInternal() + "' AS DATE) " : "current_date ");
                    sFrom += " - CAST('" + tfDateFrom.getDateFormatter().toStringInternal() + "' AS DATE)";
                } else {
                    sFrom = "NULL";
                }
                Statement stmt = null;
                try {
                    stmt = SP.sParams.getStmt();
                    stmt.executeUpdate("UPDATE STOREPARAMS SET HIST_FROM = " + sFrom);
                } finally {
                    PosUtils.closeStatement(stmt);
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        }
    }

    /**
     * Setup a text field for entry.
     *
     * @param field the field to setup.
     * @param width the width.
     */
    private void setupField(TouchTextField field, int width) {
        field.setFieldWidth(width);
    }

    /**
     * Setup a label.
     *
     * @param label the label to setup.
     */
    private void setupLabel(TouchLabel label) {
        // The fixed width and right alignment line up every label against its field across the
        // separate row panels.
        label.setLabelWidth(140);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    /**
     * Resolves the typed text as a style and, if it is valid, passes its style index to the
     * field's populate, which is what appendProductWhere_Default later reads through getidx().
     */
    private void tfProductCode_actionPerformed(ActionEvent e) {
        if (tfProductCode.getText().length() > 0) {
            StyleLine style = new StyleLine(tfProductCode.getText(), false, sParams);
            if (style.isValid()) {
                tfProductCode.populate(style.getStyleidx());
            }
        }
    }
    
    /**
     * Floor-to-door queries use WH for the header table and all others use H; only the online
     * delivery-address phone clause reads this.
     */
    private String getSearchAlias() {
        if (searchType == HistorySearchType.SearchType.FLOOR_TO_DOOR_HISTORY) {
            return "WH";
        }
         return "H";
    }
}

/**
 * Forwards the Search button's action to bOk_actionPerformed.
 */
class DlgHistoryFilter_bOk_actionAdapter implements java.awt.event.ActionListener {

    DlgHistoryFilter adaptee;

    DlgHistoryFilter_bOk_actionAdapter(DlgHistoryFilter adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.bOk_actionPerformed(e);
    }
}

/**
 * Forwards the Cancel button's action to bCancel_actionPerformed, which is also what cancelDialog
 * triggers through doClick.
 */
class DlgHistoryFilter_bCancel_actionAdapter implements java.awt.event.ActionListener {

    DlgHistoryFilter adaptee;

    DlgHistoryFilter_bCancel_actionAdapter(DlgHistoryFilter adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.bCancel_actionPerformed(e);
    }
}
