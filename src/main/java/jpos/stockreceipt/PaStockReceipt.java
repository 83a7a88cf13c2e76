/*
 * Drives the stock-receipt screen of the point-of-sale frame. A scanned or typed code first finds
 * an incoming carton, purchase order or transfer through online queries, and later scans add
 * quantities to the style table. The parent frame, cast to FrStockReceipt, holds the shared state:
 * the loaded Carton or NonASNTransaction, transnum, transType and pordidx. getTransferDets copies
 * the loaded receipt into that state, and stockReceiptpopulateQty turns it into required
 * quantities. Edits to the received column go through a table listener that may take a database
 * lock on the carton, refuses over-receipt unless the frame allows it, and writes each accepted
 * change back to the carton or transaction items.
 */
package jpos.stockreceipt;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import jpos.Carrier;
import jpos.DlgMessage;
import jpos.PaTransferInAbstract;
import jpos.PosDateFormatter;
import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosTableListener;
import jpos.PosTableModelEvent;
import jpos.PosUtils;
import jpos.Reference;
import jpos.SP;
import jpos.Settings;
import jpos.SqlQuery;
import jpos.StatusBar;
import jpos.Store;
import jpos.StoreParams;
import jpos.StringField;
import jpos.StringUtils;
import jpos.StyleLine;
import jpos.StyleTable;
import jpos.SystemSettings;
import jpos.TotalsTable;
import jpos.TotalsTableModel;
import jpos.basscom.swing.BJTextField;
import jpos.basscom.utils.Utils;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.ClrSearchField;
import jpos.searchfields.HintTextField;
import jpos.searchfields.SearchPanel;
import jpos.searchfields.SizeSearchField;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class PaStockReceipt extends PaTransferInAbstract {
    /**
     * Size picker. Once a SKU is chosen, its default barcode is looked up and sent down the normal
     * barcode path, so choosing a size acts like scanning. If the SKU has no default barcode, the
     * empty string reaches processBarcode, which rejects it and leaves an error text in the
     * barcode field.
     */
    SizeSearchField tfSize = new SizeSearchField() {
        public void actionValidate() {
            super.actionValidate();
            String barcode = "";
            try {
                try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT DB.CODE "
                    + "FROM DEFAULT_BARCODE DB, SKU K "
                    + "WHERE DB.SKUIDX = K.SKUIDX "
                    + "AND K.SKUIDX = " + getidx())) {
                    if (sql.next()) {
                        barcode = sql.getString(1);
                    }
                }
            } catch (SQLException e) {
                PosUtils.logError(e);
            }
            // The barcode is handled on the event queue so the picker's own validation finishes
            // before the table changes and focus moves back to the barcode field.
            processBarcodeLater(barcode);
        }
    };
    /**
     * Colour picker. When the chosen colour has more than one SKU the size picker opens for it.
     * With exactly one SKU, that SKU's default barcode is processed directly. With none, nothing
     * happens.
     */
    ClrSearchField tfClr = new ClrSearchField() {
        public void actionValidate(){
            super.actionValidate();
            try {
                try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT K.SKUIDX, DB.CODE "
                    + "FROM DEFAULT_BARCODE DB, SKU K "
                    + "WHERE DB.SKUIDX = K.SKUIDX "
                    + "AND K.CLRIDX = " + getidx())) {
                    if (sql.next()) {
                        String apn = sql.getString(2);
                        // Reading a second row only tests the count: a second row means several
                        // SKUs, so a size must still be chosen.
                        if (sql.next()){
                            tfSize.search(getidx(), tfBarcode.getText(),
                                getText());
                        } else {
                            processBarcodeLater(apn);
                        }
                    }
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        }
    };
    /**
     * The barcode field has two roles. Before a receipt is loaded, and outside types 248 and 1, a
     * search looks up incoming stock. After that it falls back to the base field's style search.
     */
    BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE) {
        public void actionSearch() {
            if (frParent.isLoggedIn(true)) {
                // The flag lets actionValidate run only for a validation that follows this search.
                search = true;
                // Status texts written into the field after a failed scan are cleared so they are
                // not searched for.
                if (getText().equals(sParams.invalidBarcode)
                    || getText().equals(sParams.noTrans)
                    || getText().equals(sParams.invalidTrans)) {
                    setText("");
                }

                FrStockReceipt frame = ((FrStockReceipt) frParent);

                if (!frame.stockReceiptLoaded() && frame.transType != 248
                    && frame.transType != 1) {
                    // On success the carton or transaction details are shown and copied into the
                    // frame. If they cannot be applied, the transaction is voided.
                    if (incomingStockSearch(getText())) {
                        displayCartonDetails();

                        if (!getTransferDets(""))
                            frParent.voidTrans(false);
                    }
                } else {
                    super.actionSearch();
                }

                // Focus and selection come back so the next scan replaces the field's text.
                requestFocus();
                selectAll();
            }
        }
        public void actionValidate() {
            // Validation with no earlier actionSearch is ignored. The flag is reset at once, so a
            // second validation for the same search does nothing.
            if (!search) {
                return;
            }
            search = false;
            if (getText().equals(sParams.invalidBarcode)
                    || getText().equals(sParams.noTrans)
                    || getText().equals(sParams.invalidTrans)) {
                return;
            }

            FrStockReceipt frame = ((FrStockReceipt) frParent);
            // The style drill-down only applies once a receipt is loaded or in type 248. Before
            // that, the field's text is an incoming-stock reference, not a style.
            if (!frame.stockReceiptLoaded()
                && frame.transType != 248) {
                return;
            }

            super.actionValidate();
            try {
                try (SqlQuery sqlClr = new SqlQuery(sParams.conn, "SELECT C.CLRIDX, C.CLRNAME "
                        + "FROM CLR C "
                        + "WHERE C.STYLEIDX = " + getidx())) {
                    // Drill-down: several colours open the colour picker. One colour leads on to
                    // its SKUs; there, several SKUs open the size picker and a single SKU sends
                    // its default barcode straight to processing.
                    if (sqlClr.next()) {
                        long clridx = sqlClr.getLong(1);
                        String clrname = sqlClr.getString(2);
                        if (sqlClr.next()) {
                            tfClr.search(getidx(), getText());
                        } else {
                            try (SqlQuery sqlBarcode = new SqlQuery(sParams.conn, "SELECT K.SKUIDX, DB.CODE "
                                    + "FROM DEFAULT_BARCODE DB, SKU K "
                                    + "WHERE DB.SKUIDX = K.SKUIDX "
                                    + "AND K.CLRIDX = " + clridx)) {
                                if (sqlBarcode.next()) {
                                    String apn = sqlBarcode.getString(2);
                                    if (sqlBarcode.next()) {
                                        tfSize.search(clridx, getText(), clrname);
                                    } else {
                                        processBarcodeLater(apn);
                                    }
                                }
                            }
                        }
                    }
                    // The field is cleared whatever the drill-down chose; the chosen barcode
                    // arrives later through processBarcodeLater.
                    clear();
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        }
    };
    private SearchPanel barcodeSearchPanel = new SearchPanel(tfBarcode);
    /**
     * Set by tfBarcode.actionSearch and used up by its actionValidate.
     */
    private boolean search = false;
    /**
     * Hidden fields that only hold cached search definitions. tfIncomingStockSearch is the one
     * searched, in incomingStockSearch.
     */
    BJTextField tfTransSearch = new BJTextField(TouchTextField.FontSize.LARGE);
    BJTextField tfPurchOrderSearch = new BJTextField(TouchTextField.FontSize.LARGE);
    BJTextField tfTransferOrderSearch = new BJTextField(TouchTextField.FontSize.LARGE);
    BJTextField tfIncomingStockSearch = new BJTextField(TouchTextField.FontSize.LARGE);

    StyleTable tblStyles;
    private TotalsTable tblTotals;
    LabelSubHeading lFrom = new LabelSubHeading();
    /**
     * Source warehouse for transfers. It shares a grid cell with the supplier panel, and
     * setFromField shows only one of the two.
     */
    protected BJTextField tfWhse = new BJTextField(TouchTextField.FontSize.LARGE);
    protected HintTextField tfSupplier = new HintTextField(SP.getRS("Search_F12"), TouchTextField.FontSize.LARGE);
    private SearchPanel supplierSearchPanel = new SearchPanel(tfSupplier);
    /**
     * Filled once in jbInit. getTransferInStore uses it to turn a warehouse index into code and
     * name.
     */
    protected Vector<Store> transferInStores = new Vector<Store>();
    /**
     * Active suppliers within the user's supplier security filter. checkSupplier refuses a
     * purchase order whose supplier is not in this list.
     */
    protected Vector<Reference> suppliers = new Vector<Reference>();
    LabelSubHeading lCarton = new LabelSubHeading();
    LabelSubHeading lSsccDisplay = new LabelSubHeading(); // May Be merge to lCarton
    LabelSubHeading lCarrier = new LabelSubHeading();
    LabelSubHeading lConNote = new LabelSubHeading();
    LabelSubHeading lCartonXofY = new LabelSubHeading();
    GridBagLayout gridBagLayout = new GridBagLayout();
    StringField tfDock = new StringField(20, TouchTextField.FontSize.LARGE);
    LabelSubHeading lFeedBack = new LabelSubHeading();
    LabelSubHeading lDock = new LabelSubHeading();
    /**
     * Holds an "O"-prefixed scan while it is passed to getTransferDets.
     */
    String num;
    LabelSubHeading lFeedBack2 = new LabelSubHeading();
    StoreParams sParams;
    /**
     * When true, stockReceiptpopulateQty loads no required quantities, and setColumnsVisibility
     * hides the required and previously received columns.
     */
    boolean blindReceipt = true;

    /**
     * Errors in jbInit are logged, not thrown, so the panel is still built, possibly with empty
     * supplier and store lists.
     */
    public PaStockReceipt(PosFrame pfrParent){
        frParent = pfrParent;
        sParams = frParent.sParams;
        blindReceipt = Settings.getBlindReceipt();

        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        //List holding suppliers
        try {
            // Both lists load inside one try, so a failure in the supplier query also skips the
            // store list; either way the error is only logged.
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT SR.SUPIDX, SR.CODE, SR.NAME "
                + "FROM SUPPLIER SR "
                + "WHERE SR.\"ACTIVE\" = 1 "
                + sParams.sRefSecWhereSUPPLIER
                + " ORDER BY SR.CODE")) {
                while (sql.next()) {
                    // Reference takes description, code and index in that order, so the selected
                    // columns are read out of order.
                    suppliers.add(new Reference(sql.getString(3),                     // Description
                        sql.getString(2),                     // Code
                        sql.getLong(1)));                    // Idx
                }
            }
            //First there is the list holding transfer in stores
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT W.STORENO, W.WIDX, R.CODE, R.NAME "
                + "FROM WHSE W, REFCODE R "
                + "WHERE R.RCIDX = W.WIDX "
                + "AND R.RGIDX = 7 "
                + "AND W.\"TYPE\" <> 'V' "
                + "AND R.\"ACTIVE\" = 1 "
                + sParams.sWhseRefSecWhereWHSEStkReceipts
                + " ORDER BY R.CODE")) {
                while (sql.next()) {
                    // Store takes name, code, store number and index, again out of column order.
                    transferInStores.add(new Store(sql.getString(4),                         // Description
                        sql.getString(3),                         // Code
                        sql.getString(1),                         // Store Number
                        sql.getLong(2)));                        // Idx
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        // The warehouse search uses the same stock-receipt warehouse security filter as the store
        // list above.
        tfWhse.setCache(sParams.cacher, 985, "3798,3797", "",
            "1=1 " + sParams.sWhseRefSecWhereWHSEStkReceipts);
        tfWhse.setSearchKey(KeyEvent.VK_F12);
        tfWhse.searchWithEnter(true);
        tfWhse.setShowSearchForOneResult(true);

        // The supplier search is limited to active suppliers within the same security filter used
        // for the suppliers list.
        tfSupplier.setCache(sParams.cacher, 694, "", "",
            "SR.\"ACTIVE\" = 1 "
            + sParams.sRefSecWhereSUPPLIER);
        tfSupplier.setSearchKey(KeyEvent.VK_F12);
        tfSupplier.searchWithEnter(true);
        tfSupplier.setShowSearchForOneResult(true);

        // The panel starts with the warehouse field and the "From" label shown until a purchase
        // order switches to the supplier field.
        setFromField(250);

        tblStyles = new StyleTable(frParent, null);

        // Listener that guards and records edits of the table.
        tblStyles.addTableModelListener(new PosTableListener(){
            public void tableValueChanging(PosTableModelEvent e) {
                // No checks apply while nothing is loaded (no transnum and no purchase order
                // index) or in any type other than 250 and 251; the edit is allowed as it is.
                if ((frParent.transnum == null
                    && ((FrStockReceipt) frParent).pordidx < 0)
                    || (frParent.transType != 250
                    && frParent.transType != 251)) {
                    return;
                }
                // When over-receipt is allowed, the only condition is getting the carton lock, and
                // only when a carton is loaded.
                if (((FrStockReceipt) frParent).canOverReceipt()) {
                    if (((FrStockReceipt) frParent).getCartonReceipt() != null) {
                        e.setAllow(lockCartonReceipt(((FrStockReceipt) frParent).getCartonReceipt()));
                    }
                    return;
                }
                if (e.getColumn() == 6) {
                    // Received column is being edited
                    int row;
                    if (((FrStockReceipt) frParent).getCartonReceipt() != null && !lockCartonReceipt(((FrStockReceipt) frParent).getCartonReceipt())) {
                        e.setAllow(false);
                        return;
                    }

                    row = e.getFirstRow();
                    // The new value may not exceed required minus previously received. Example:
                    // required 10 and previously received 4 leave 6, so entering 7 is refused with
                    // a notice and 6 is allowed. An empty cell counts as 0.
                    double prevReceived = ((PosDouble)tblStyles.getValueAt(row, 5)).doubleValue();
                    Object o = e.getNewValue();
                    Double d = Double.parseDouble(o.equals("") ? "0.0" : o.toString());
                    if (d > tblStyles.getReqQty(row) - prevReceived) {
                        notifyOverReceipt();
                        e.setAllow(false);
                    }
                }
            }

            public void tableChanged(TableModelEvent e) {
                // Only received-column edits and inserted rows are written back to the carton or
                // transaction. Every change refreshes the frame's buttons.
                if (e.getColumn() == 6 || e.getType() == TableModelEvent.INSERT) {
                    stockReceiveQtyChanges(e);
                }
                update();
            }
        });

        // When the frame forces scanning, the received column cannot be typed into.
        tblStyles.model.setAllowEditingReceivedCol(!((FrStockReceipt)frParent).forceScan);
        // Totals model with one visible row; every other row returns blanks.
        TotalsTableModel totalsTableModel = new TotalsTableModel(tblStyles.getModel()) {
            public Object getValueAt(int row, int col) {
                if (row != 0) {
                    return "";
                }
                switch (col) {
                    case 0:
                        return StoreParams.totalText;
                    case 4:
                        return new PosDouble(tblStyles.getReqQty());
                    case 5:
                        return new PosDouble(tblStyles.getOrigQty());
                    case 6:
                        // Shows the quantity received this session: total quantity minus the
                        // quantity already received before, e.g. 12 minus 4 gives 8.
                        return new PosDouble(tblStyles.getQty() - tblStyles.getOrigQty());
                }
                return "";
            }
        };
        tblTotals = new TotalsTable(frParent, tblStyles, totalsTableModel);

        setLayout(gridBagLayout);

        tfBarcode.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                tfBarcode_focusGained(e);
            }
        });
        tfBarcode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tfBarcode_actionPerformed(e);
            }
        });

        lFrom.setText(sParams.res.getString("Supplier"));

        tfWhse.setFieldWidth(200);
        tfSupplier.setFieldWidth(200);
        tfDock.setFieldWidth(120);
        tfDock.setHorizontalAlignment(SwingConstants.RIGHT);
        tfDock.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                tfDock_focusGained(e);
            }
        });

        tfDock.setVisible(false);

        lDock.setVisible(false);

        lFeedBack.setText(sParams.res.getString("Transfer"));
        lDock.setText(sParams.res.getString("Docket_"));

        // Layout rows: row 0 holds headings, row 1 the barcode panel with feedback labels plus the
        // docket and source fields, row 2 carton details, row 3 the style table taking spare
        // height, and row 4 the totals.
        add(lFeedBack,
                new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));

        add(lDock,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                        GridBagConstraints.NONE, new Insets(5, 8, 0, 8), 0, 0));

        add(lFrom,
                new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 10), 0, 0));

        add(barcodeSearchPanel,
                new GridBagConstraints(0, 1, 2, 2, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(0, 10, 10, 0), 0, 0));

        // The 260-pixel left inset puts this label to the right of the barcode panel, which shares
        // row 1.
        add(lFeedBack2,
                new GridBagConstraints(0, 1, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(0, 260, 10, 0), 0, 0));
        add(lSsccDisplay,
                new GridBagConstraints(0, 1, 5, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                        GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));

        add(tfDock,
                new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHEAST,
                        GridBagConstraints.NONE, new Insets(0, 8, 10, 8), 0, 0));

        // tfWhse and supplierSearchPanel take the same cell; setFromField keeps only one of them
        // visible.
        add(tfWhse,
                new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                        GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));

        add(supplierSearchPanel,
                new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                        GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));

        add(lCarton,
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(0, 10, 10, 5), 0, 0));
        add(lConNote,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 10, 10), 0, 0));
        add(lCartonXofY,
                new GridBagConstraints(3, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(0, 10, 10, 5), 0, 0));
        add(lCarrier,
                new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                        GridBagConstraints.NONE, new Insets(0, 10, 10, 10), 0, 0));

        add(tblStyles.getScrollPane(),
                new GridBagConstraints(0, 3, 6, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));

        add(tblTotals.getScrollPane(),
                new GridBagConstraints(0, 4, 6, 1, 1.0, 0.0, GridBagConstraints.SOUTH,
                        GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));

        // Added but hidden; these serve only as search providers and never appear on screen.
        add(tfTransSearch);
        tfTransSearch.setVisible(false);

        add(tfPurchOrderSearch);
        tfPurchOrderSearch.setVisible(false);

        add(tfTransferOrderSearch);
        tfTransferOrderSearch.setVisible(false);

        add(tfIncomingStockSearch);
        tfIncomingStockSearch.setVisible(false);

        //Add Colour Search field to the panel
        add(tfClr);
        tfClr.setVisible(false);

        //Add Size Search field to the panel
        add(tfSize);
        tfSize.setVisible(false);

        // The transfer search is limited to active, not completed transfers addressed to this
        // store.
        tfTransSearch.setCache(sParams.cacher, sParams.iconn, 662, "1089,1090,1091,1102", "",
                "H.\"ACTIVE\" = 1 AND NVL(H.TRANSFER_COMPLETE_FLAG, 0) = 0 AND H.TO_WIDX = " + sParams.getStoreIdx()
                + sParams.sWhseRefSecWhereWHSEStkReceipts);

        // The system setting picks which cached purchase-order search definition is used; both are
        // limited to this store's warehouse.
        if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.RECEIVING_PO_BY_ASN)) {
            tfPurchOrderSearch.setCache(sParams.cacher, sParams.iconn,
                    1510, "15115",
                    "", "P.WHSE = " + sParams.getStoreIdx());
        } else {
            tfPurchOrderSearch.setCache(sParams.cacher, sParams.iconn, 1082,
                    "10391",
                    "", "P.WHSE = " + sParams.getStoreIdx());
        }
        tfTransferOrderSearch.setCache(sParams.cacher, sParams.iconn, 1474,
                "14275,14281,14276",
                "", "AND H.TOTQ + H.totpack > 0 AND WH.WIDX = "
                + sParams.getStoreIdx());

        setFocusCycleRoot(true);

        // Focus order follows this list, starting at the barcode field and coming back to it
        // before the sign-in button.
        Vector<Component> v = new Vector<Component>();
        v.add(tfBarcode);
        v.add(tfDock);
        v.add(tfWhse);
        v.add(tfSupplier);
        v.add(tblStyles);
        v.add(tfBarcode);
        v.add(frParent.paHead.signInButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);
    }
    /**
     * Queues processBarcode on the event thread so it runs after the current listener returns. A
     * failure leaves the error text selected in the barcode field.
     */
    private void processBarcodeLater(final String barcode) {
        //Run this as soon as the ActionListener returns
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    processBarcode(barcode);
                    tfBarcode.setText("");
                    tfBarcode.requestFocus();
                } catch (BarcodeException be) {
                    tfBarcode.setText(be.getMessage());
                    tfBarcode.selectAll();
                }
            }
        });
    }
    /**
     * Sorts a code into one of three branches: opening incoming stock, loading a transfer order,
     * or adding a line to the loaded receipt. Any refusal is thrown as a BarcodeException whose
     * message goes into the barcode field.
     */
    private void processBarcode(String barcode)
        throws BarcodeException {
        FrStockReceipt frame = ((FrStockReceipt) frParent);
        // First branch: nothing is loaded and the code does not start with "O", so it is treated
        // as an incoming-stock reference. The length test also keeps substring from failing on
        // empty or one-character input, which falls through to the last branch.
        if (!frame.stockReceiptLoaded() && frame.transType != 248
                && frame.transType != 1
                && barcode.length() > 1
                && !barcode.substring(0, 1).toUpperCase().equals("O")) {
            if (incomingStockSearch(barcode)) {
                displayCartonDetails();

                if (!getTransferDets(""))
                    frParent.voidTrans(false);
            } else {
                throw new BarcodeException(sParams.invalidBarcode);
            }
            return;
        } else if (!frame.stockReceiptLoaded() && frame.transType != 248
                && frame.transType != 1
                && barcode.length() > 1
                && barcode.substring(0, 1).toUpperCase().equals("O")) {
            // Second branch: an "O" code is a transfer order number. The current transaction is
            // voided before loading, and again if loading fails.
            num = barcode;
            frParent.voidTrans(false);
            if (!getTransferDets(num)) {
                frParent.voidTrans(false);
                throw new BarcodeException(sParams.invalidTrans);
            }

        } else {
            // Third branch: refuses empty codes, the field's own error text, and scans with no
            // transaction number outside types 248 and 251. If nothing is loaded yet, the message
            // tells apart a missing transaction from a bad code.
            if (barcode.isEmpty()
                || barcode.equals(sParams.invalidBarcode)
                || (frParent.transnum == null
                    && frParent.transType != 248
                    && frParent.transType != 251)) {
                if (!frame.stockReceiptLoaded() && frParent.transType != 248 && frame.transType != 1) {
                    if (frParent.transnum == null)
                        throw new BarcodeException(sParams.noTrans);
                    else
                        throw new BarcodeException(sParams.invalidBarcode);
                } else
                    throw new BarcodeException(SP.getRS("BarcodeInvalid"));
            }
            try {
                String defBarcode;

                // Codes with a default barcode are added as ordinary lines; the rest are tried as
                // a carton label or an unrecognised item.
                defBarcode = PosUtils.getDefaultBarcode(barcode);

                if (!defBarcode.isEmpty()) {
                    // A negative row index means the table refused the barcode. Both -1 and lower
                    // values give the same invalid-barcode message.
                    int linenum = tblStyles.addEAN(defBarcode);

                    if (linenum == -1) {
                        throw new BarcodeException(sParams.invalidBarcode);
                    } else if (linenum < -1) {
                        throw new BarcodeException(sParams.invalidBarcode); //invalid barcode for transfer receipt
                    }
                } else {
                    // Something that didn't scan in any of the barcode lists
                    // feel around for whether this is a carton barcode

                    if (barcode.length() == 20) {

                        // A 20-character code with no default barcode is treated as a carton
                        // label, accepted only in type 250.
                        if (frParent.transType != 250)
                            throw new BarcodeException(sParams.invalidBarcode);

                        // Check that this carton hasn't been on a previous session
                        try {
                            // A carton found in CARTONS_RECEIVED was received in an earlier
                            // session. The BarcodeException thrown here is not an SQLException, so
                            // it passes through the catch below; only database errors are logged
                            // and let the scan go on.
                            try (PreparedStatement stmt = sParams.conn.prepareStatement("SELECT RECEIVE_DATE FROM CARTONS_RECEIVED WHERE CARTON = ?")) {
                                stmt.setString(1, barcode);
                                try (ResultSet r = stmt.executeQuery()) {
                                    if (r.next()) {
                                        throw new BarcodeException("Error",StoreParams.res.getString("barcode_scanned_in_previous_session"));
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            PosUtils.logError(e);
                        }
                        // The carton contents come from an online query and are kept in
                        // sParams.root. A null result adds nothing and raises no error.
                        sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("carton",barcode).getXML();
                        if (sParams.root != null) {
                            if (sParams.root.getChild("skus") == null) {
                                throw new BarcodeException(sParams.cartonContentInvalid);
                            }
                            List<?> skus = sParams.root.getChild("skus").getChildren();
                            // Every SKU is checked before any is imported, so a bad entry leaves
                            // the table unchanged.
                            if (skus.size() > 0) {
                                // verify supplied data
                                for (int i = 0; i < skus.size(); i++) {
                                    Element sku = (Element)skus.get(i);
                                    String trannum = "";
                                    if (sku.getAttribute("trannum") != null) {
                                        trannum = sku.getAttribute("trannum").getValue();
                                    }
                                    // Each SKU must carry the current transaction number; a
                                    // missing attribute counts as empty and fails.
                                    if (!trannum.equals(frParent.transnum)) {
                                        Object[] objs = {barcode};
                                        throw new BarcodeException(sParams.cartonContentInvalid, MessageFormat.format(sParams.res.getString("CartonNotOnTrans"), objs));
                                    }
                                    if (sku.getAttribute("barcode") == null) {
                                        Object[] objs = {sku.getAttribute("desc").getValue()};
                                        throw new BarcodeException(sParams.cartonContentInvalid, MessageFormat.format(sParams.res.getString("SkuWithoutBarcode"), objs));
                                    }
                                }
                                // do import
                                for (int i = 0; i < skus.size(); i++) {
                                    Element sku = (Element)skus.get(i);
                                    // A qty that is not an integer counts as 0 and adds nothing.
                                    int qty = 0;
                                    try {
                                        qty = sku.getAttribute("qty").getIntValue();
                                    } catch (DataConversionException e) {
                                        // default qty = 0
                                    }
                                    defBarcode = PosUtils.getDefaultBarcode(sku.getAttribute("barcode").getValue());
                                    // One addEAN call per unit, so qty 3 adds the barcode three
                                    // times. A failure partway through keeps the units already
                                    // added.
                                    while (qty > 0) {
                                        if (tblStyles.addEAN(defBarcode) == -1) {
                                            throw new BarcodeException(sParams.invalidBarcode);
                                        }
                                        qty--;
                                    }
                                }
                            }
                        }
                    } else {
                        // Handle unrecognised barcode when receiving

                        if (!frame.quarantineUnexpectedItems) {
                            // Unrecognised items are not permitted in this location
                            // Throw a barcode exception
                            throw new BarcodeException(sParams.res.getString("BarcodeInvalid"));
                        }


                        // Ask if the user really wants to add this as an item to the Stock Receipt
                        if (DlgMessage.showMessage(frame,
                            MessageFormat.format(SP.getRS("Unrecognised_Barcode_Confirm"), barcode),
                            SP.getRS("Unrecognised_Barcode"),
                            0,
                            3) != 0) {
                            
                            // Throw an "Invalid Barcode" exception as they don't want to add this
                            throw new BarcodeException(sParams.res.getString("BarcodeInvalid"));
                        }

                        // Add the unrecognised barcode in a new row at the end of the of the Stock Receipt
                        tblStyles.setAllowInvalid(true);
                        // Reached only when the frame quarantines unexpected items and the user
                        // has confirmed. The row is added with invalid lines allowed, and the raw
                        // barcode is written into column 0.
                        int row = tblStyles.addEAN(barcode, true, false);

                        if (row < 0) {
                            throw new BarcodeException(sParams.invalidBarcode);
                        }

                        tblStyles.setAllowInvalid(false);
                        tblStyles.setValueAt(barcode, row, 0);
                    }
                }
            } catch (NumberFormatException n) {
                // non-numeric barcode for numeric-only barcode datatype
                throw new BarcodeException(sParams.invalidBarcode);
            }
        }
        // Reached by the second and third branches; the first returns earlier.
        tfBarcode.requestFocus();
    }
    /**
     * Handles Enter in the barcode field under a wait cursor. On success the field is cleared. On
     * failure a dialog shows the detail, but only when one exists, and the short message is left
     * selected in the field so the next scan overwrites it.
     */
    protected void tfBarcode_actionPerformed(ActionEvent e) {

        frParent.setCursor(sParams.waitCursor);
        try {
            processBarcode(tfBarcode.getText());
            tfBarcode.setText("");
            tfBarcode.selectAll();
            tfBarcode.requestFocus();
        } catch (BarcodeException be) {
            if (be.getErrorDetail() != null) {
                DlgMessage.showMessage(frParent, be.getErrorDetail(), sParams.res.getString("Stop"), 0);
            }
            tfBarcode.setText(be.getMessage());
            tfBarcode.selectAll();
            tfBarcode.requestFocus();
        }
        frParent.setCursor(sParams.normalCursor);
    }

    /**
     * Deletes only selected lines that have no previously received quantity. Other selected lines
     * are kept with a message.
     */
    protected void delLines() {
        int[] rows = tblStyles.getSelectedRows();

        // Walks from the last selected row back to the first, so removing a row does not shift the
        // indexes still to be handled.
        for (int i = rows.length - 1; i >= 0; i--) {
            if (tblStyles.getOrigQty(rows[i]) == 0) {
                // Barcode and line are read before deletion, while the row still exists.
                String barcode = tblStyles.getBarcode(rows[i]);
                StyleLine line = (StyleLine) tblStyles.getStyleLines().get(rows[i]);

                tblStyles.delLine(rows[i], false, true);

                FrStockReceipt frame = ((FrStockReceipt) frParent);
                if (frame.stockReceiptLoaded()) {
                    // Update the "Received Quantity" for the deleted row

                    Carton carton = frame.getCartonReceipt();
                    if (carton != null) {
                        // The deleted line's received quantity is set to 0 in the carton or
                        // transaction, so what is written back matches the table.
                        carton.setReceivedQty(barcode, line.getSkuidx(), 0.0);
                    } else if (frame.getNonASNTransactionReceipt() != null) {
                        NonASNTransaction tran = frame.getNonASNTransactionReceipt();
                        tran.setReceivedQty(barcode, line.getSkuidx(), 0.0);
                    }
                }
            } else {
                // A line with earlier receipts stays; each one is selected and explained in turn.
                tblStyles.setRowSelectionInterval(rows[i], rows[i]);
                Object[] objs = {"\n"};
                DlgMessage.showMessage(frParent, MessageFormat.format(sParams.res.getString("This_line_has_already"), objs));
            }
        }
    }

    /**
     * Copies a loaded receipt into the frame's transaction fields, or loads a transfer by number.
     * It returns whether the caller may go on; false usually leads the caller to void the
     * transaction.
     */
    protected boolean getTransferDets(String number){
        FrStockReceipt frame = ((FrStockReceipt) frParent);

        // A loaded non-ASN transaction comes first, then a carton, and only then the number passed
        // in.
        if (frame.getNonASNTransactionReceipt() != null) {
            NonASNTransaction tran = frame.getNonASNTransactionReceipt();

            // "PO" records the purchase order index, type 251 and a supplier check. "TR" sets type
            // 250 and shows the source warehouse. Any other type sets neither before quantities
            // load.
            if (tran.tranType.equals("PO")) {
                // Purchase Orders
                frame.pordidx = tran.tranIdx;
                frame.setTransnum(tran.tranNum);
                frame.setTransType(251);

                if (!checkSupplier(tran.getFromIdx()))
                    return false;

                tfSupplier.clear();
                tfSupplier.setAll(tran.fromIdx, tran.from, tran.from);

            } else if (tran.tranType.equals("TR")) {
                // Transfers
                frame.setTransnum(tran.tranNum);
                frame.setTransType(250);

                tfWhse.clear();
                tfWhse.setAll(tran.fromIdx, tran.from, tran.from);
            }
            // With blind receipt off this loads required quantities, and returns false if any
            // item's SKU cannot be added.
            return stockReceiptpopulateQty();
        } else if (frame.getCartonReceipt() != null) {
            // From ASN stock receipt
            Carton carton = frame.getCartonReceipt();

            if (carton.getTranType().equals("PO")) {
                // The carton holds the purchase order index as text, parsed here into pordidx.
                frame.pordidx = Long.parseLong(carton.getTranIdx());
                frame.setTransnum(carton.getTranNum());
                frame.setTransType(251);

                if (!checkSupplier(carton.getFromIdx()))
                    return false;

                tfSupplier.clear();
                tfSupplier.setAll(carton.fromIdx, carton.from, carton.from);
            } else if (carton.getTranType().equals("TR")) {
                frame.setTransnum(carton.getTranNum());
                frame.setTransType(250);

                tfWhse.clear();
                tfWhse.setAll(carton.fromIdx, carton.from, carton.from);
            }

            return stockReceiptpopulateQty();
        } else if (number.length() < 2)
            return false;

        // Only numbers of at least two characters reach this point. The status text is painted at
        // once so it shows before the blocking online query.
        lFeedBack.setText(sParams.res.getString("Searching_for"));
        frParent.validate();
        frParent.paint(frParent.getGraphics());

        ((PaStockReceiptFoot) frParent.paFoot).bDirect.setEnabled(false);
        try {

            //get out transfer number
            if (number.substring(0, 1).toUpperCase().equals("O")) {

                // Loading a transfer order needs security right 2786.
                if (!frParent.hasSecurity(2786L, 0)) {
                    return false;
                }
                try {
                    // Everything after the "O" must parse as an int. For example, "O123" queries
                    // with "123," followed by the store index, while "Oabc" returns false.
                    int sordidx = Integer.parseInt(number.substring(1));
                    sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("transferorder", sordidx + "," + sParams.getStoreIdx()).getXML();
                    if (sParams.root == null) {
                        return false;
                    }
                } catch (NumberFormatException e) {

                    return false;
                }
            }

            // The root is cloned from sParams.root, which the query above filled. For a number
            // without "O" it is whatever sParams.root already held. The clone is kept on the
            // frame.
            Element root = (Element)sParams.root.clone();
            ((FrStockReceipt)frParent).transRoot = root;
            if (root.getAttribute("widx") == null) {
                return false;
            }

            // Refused when local receipts are later than head office's last received date. The
            // frame is voided here, and true is returned so callers that void on false do not void
            // or report again.
            if (!isDataUpToDate(root)) {
                DlgMessage.showMessage(frParent, MessageFormat.format(sParams.res.getString("transfer_not_up_to_date"), "\n", "\n"),
                        sParams.res.getString("Error"), 0);
                frParent.voidTrans(false);
                return true;
            }

            // A transfer addressed to another warehouse is handled the same way: message, void,
            // and true.
            if ((root.getAttribute("to_widx") == null)
                    || root.getAttribute("to_widx").getLongValue() != sParams.getStoreIdx()) {
                //this is not a transaction to this warehouse
                Object[] objs = {"\n"};
                String msg = MessageFormat.format(sParams.res.getString("This_transfer_has"), objs);
                DlgMessage.showMessage(frParent, msg, sParams.res.getString("Stop"), 2);
                frParent.voidTrans(false);
                return true;
            }
            // Completion flag 3 gives the cancelled message and any other positive value the
            // completed message. A flag of 0 or no flag lets loading go on.
            if (root.getAttribute("transfer_complete_flag") != null) {
                int nCompleteFlag = root.getAttribute("transfer_complete_flag").getIntValue();
                if (nCompleteFlag == 3) {
                    Object[] objs = {"\n"};
                    DlgMessage.showMessage(frParent, MessageFormat.format(sParams.res.getString("transfer_cancelled"), objs)
                    , sParams.res.getString("Error"), 0);
                    return false;
                } else if (nCompleteFlag > 0) {
                    Object[] objs = {"\n"};
                    DlgMessage.showMessage(frParent, MessageFormat.format(sParams.res.getString("transfer_complete"), objs)
                    , sParams.res.getString("Stop"), 0);
                    return false;
                }
            }

            // The consignment note is shown, and when the carrier has a URL the label becomes a
            // link built from the note.
            String connote = "";
            if (root.getAttribute("connum") != null) {
                connote = StringUtils.nullToEmpty(root.getAttribute("connum").getValue());
                lFeedBack2.setText(SP.getRS("ConNote_X", connote));
            }

            if (root.getAttribute("carrier") != null) {
                ((FrStockReceipt)frParent).carrier
                        = new Carrier(root.getAttribute("carrier").getLongValue());
                if (!StringUtils.isNullOrEmpty(((FrStockReceipt)frParent).carrier.getUrl())) {
                    lFeedBack2.setLink(((FrStockReceipt)frParent).carrier.getUrl(connote));
                }
            }

            //parse the out transaction into the transferlines
            if (!tblStyles.populate(root)) {
                // The table could not be built from the document, so the load stops here.
                Object[] objs = {"\n"};
                DlgMessage.showMessage(frParent,
                        MessageFormat.format(sParams.res.getString("There_was_an_error"), objs),
                        sParams.res.getString("Invalid"), 0);
                return false;
            }
            // Only "O" numbers are finished here: type 1, the transaction number from the
            // document, and the source warehouse when transferInStores knows it. Any other number
            // returns false after the table has already been filled.
            if (number.substring(0, 1).toUpperCase().equals("O")) {
                //if first char of number is a "O" this is a total transfer so set some stuff
                frParent.setTransnum(root.getAttribute("trans_number").getValue());
                frParent.setTransType(1);
                tfWhse.clear();
                if (root.getAttribute("widx") != null) {
                    Store store = getTransferInStore(root.getAttribute("widx")
                            .getLongValue());
                    if (store != null) {
                        tfWhse.setAll(store.getWidx(),store.getCode(),store.getName());
                    } else {
                        tfWhse.clear();
                    }
                }

                update();
                // A transfer order with no required quantity is refused.
                if (tblStyles.getReqQty() == 0) {
                    Object[] objs = {"\n"};
                    DlgMessage.showMessage(frParent, MessageFormat.format(sParams.res.getString("There_are_no_qtys_on"), objs));
                    return false;
                }

                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any other exception, such as an attribute conversion error, is logged and counts as
            // failure.
            PosUtils.logError(e);
            return false;
        }
    }
    /**
     * Refreshes the frame's buttons after table or load changes.
     */
    protected void update() {
        ((FrStockReceipt)frParent).setButtons();
    }

    /**
     * Adds lines for each SKU of earlier transaction headers with the given number and current
     * transaction type, ordered by style, colour and size.
     */
    protected void db_populateQty(String num, String vhidx) {
        // The source warehouse filter applies only in type 250 with a warehouse chosen; a non-null
        // vhidx keeps only headers before that one.
        String from_widx = (frParent.transType == 250
                && tfWhse.getidx() > 0 ? String.valueOf(tfWhse.getidx()) : "");
        try {
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT H.TRANS_NUMBER, H.DOCKET_NUMBER, D.SKUIDX, D.QTY "
                + "FROM RET_TRANH H, RET_TRAND D, STYLE S, CLR C, SKU K "
                + "WHERE H.VHIDX = D.VHIDX "
                + "AND H.TR_TYPE = " + frParent.transType  // this has to be an out transfer
                + " AND D.SKUIDX = K.SKUIDX "
                + "AND K.CLRIDX = C.CLRIDX "
                + "AND C.STYLEIDX = S.STYLEIDX "
                + " AND H.TRANS_NUMBER = " + PosUtils.StringToSqlString(num)
                + (vhidx != null ? " AND H.VHIDX < " + vhidx : "")
                + (!from_widx.equals("") ? " AND H.FROM_WIDX = " + from_widx : "")
                + " ORDER BY S.STYLECODE, C.CLRCODE, K.SIZESEQ ")) {
                while (sql.next()) {
                    // The first call, with quantity 0, gives the row index. The second adds the
                    // quantity, and the row's original quantity then grows by the same amount, so
                    // a repeated SKU adds up.
                    int row = tblStyles.addSku(sql.getLong(3), 0.0, true, true);
                    tblStyles.addSku(sql.getLong(3), sql.getDouble(4), true, true);
                    tblStyles.setOrigQty(row, sql.getDouble(4) + tblStyles.getOrigQty(row));
                }
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Loads required quantities from the loaded carton or transaction, unless blind receipt is on,
     * in which case it returns true and leaves the table alone.
     */
    protected boolean stockReceiptpopulateQty() {
        boolean error = false;
        if (!blindReceipt) {
            FrStockReceipt frame = ((FrStockReceipt) frParent);
            if (frame.getCartonReceipt() != null) {
                // Incoming from ASN

                Carton carton = frame.getCartonReceipt();

                // Required quantities add up per row: two items of one SKU with 3 and 2 give a
                // required 5.
                for (CartonItem item : carton.items) {
                    long skuidx = item.skuidx;
                    int row = tblStyles.addSku(skuidx, 0.0, true, true);
                    if (row >= 0) {
                        StyleLine line = (StyleLine) tblStyles.getStyleLines().get(row);
                        line.setReqQty(item.getQty() + line.getReqQty());
                    } else {
                        // Stops at the first SKU the table cannot add; rows added before it stay.
                        error = true;
                        break;
                    }
                }
            } else if (frame.getNonASNTransactionReceipt() != null) {
                // Incoming from a Purchase Order, Transfer reversal

                NonASNTransaction tran = frame.getNonASNTransactionReceipt();

                for (TransactionItem item : tran.items) {
                    long skuidx = item.skuidx;
                    int row = tblStyles.addSku(skuidx, 0.0, true, true);
                    if (row >= 0) {
                        StyleLine line = (StyleLine) tblStyles.getStyleLines().get(row);
                        line.setReqQty(item.getQty() + line.getReqQty());
                        // Non-ASN items also carry the previously received quantity, set as both
                        // original and current quantity, so this session starts with nothing
                        // received. A repeated SKU overwrites these rather than adding to them.
                        line.setOrigQty(item.getPrevReceivedQty());
                        line.setQty(item.getPrevReceivedQty());
                    } else {
                        error = true;
                        break;
                    }
                }
            }

            if (error) {
                DlgMessage.showMessage(frParent, MessageFormat.format(SP.getRS("There_was_an_error"),"\r\n"),
                        SP.getRS("Invalid"), 0);
                // After the message the method returns false; the later return gives the same
                // result.
                return !error;
            }
        }

        return !error;
    }

    /**
     * Types 251 and 248 show the supplier field with the "Supplier" label; every other type shows
     * the warehouse field with "From".
     */
    protected void setFromField(int type) {

        if (type == 251 || type == 248) {
            tfSupplier.setVisible(true);
            tfWhse.setVisible(false);
            lFrom.setText(sParams.res.getString("Supplier"));
        } else {
            tfSupplier.setVisible(false);
            tfWhse.setVisible(true);
            lFrom.setText(sParams.res.getString("From"));
        }
    }

    /**
     * Selecting the text lets the next scan replace it; the status bar shows the transfer-in scan
     * hint.
     */
    void tfBarcode_focusGained(FocusEvent e) {
        tfBarcode.selectAll();
        frParent.setStatusMsg(StatusBar.status_EANTransferIn);
    }
    void tfDock_focusGained(FocusEvent e) {
        frParent.setStatusMsg(sParams.res.getString("enter_docket"));
    }

    /**
     * Fills every row's received column with its outstanding quantity.
     */
    protected void receiptAll() {

        // A cell still being edited is committed first, so its pending value is not applied after
        // the loop.
        if (tblStyles.isEditing()) {
            tblStyles.getCellEditor().stopCellEditing();
        }

        FrStockReceipt frame = (FrStockReceipt) frParent;
        // For a carton receipt the lock must be taken first. If it is refused, lockCartonReceipt
        // has already told the user.
        if (frame.getCartonReceipt() != null && !lockCartonReceipt(frame.getCartonReceipt())) {
            // Unable to lock.  Tell user and exit.
            return;
        }

        for (int i = 0; i < tblStyles.getRowCount(); i++) {
            double required = ((PosDouble) tblStyles.getValueAt(i, 4)).doubleValue();
            double prevReceived = ((PosDouble) tblStyles.getValueAt(i, 5)).doubleValue();
            // Outstanding is never negative: required 10 with previous 4 gives 6, and required 10
            // with previous 12 gives 0.
            if (required - prevReceived < 0) {
                tblStyles.setValueAt(new PosDouble(0.0), i, 6);
            } else {
                tblStyles.setValueAt(new PosDouble(required - prevReceived), i, 6);
            }
        }
    }

	/**
	 * Linear search by warehouse index; null when no transfer-in store matches.
	 */
	public Store getTransferInStore(long widx) {
		for (int i = 0; i < transferInStores.size(); i++) {
			if (transferInStores.elementAt(i).getWidx() == widx) {
				return (Store)transferInStores.elementAt(i);
			}
		}
		return null;
	}

    /**
     * Decides from a head-office document whether local receipts are no newer than head office's
     * last received date.
     */
    private boolean isDataUpToDate(Element transaction) {
        PosDateFormatter headOfficeLastRecDate = new PosDateFormatter(null, 3, 3, 2);
        if (transaction.getAttribute("last_received_date") != null) {
            try {
                // A date that cannot be parsed is ignored and leaves the head-office timestamp
                // unset.
                headOfficeLastRecDate.setTimestampInternal(transaction.getAttribute("last_received_date").getValue());
            } catch (Exception e) { /* ignore and search anyway */ }
        }

        // For a "porder" element the key is pordidx and the warehouse stays 0. Otherwise the key
        // is trans_number with widx as the source warehouse.
        boolean isPurchaseOrder = transaction.getName().equals("porder");
        long fromWarehouse = 0;
        if (!isPurchaseOrder) {
            if (transaction.getAttribute("widx") != null) {
                try {
                    fromWarehouse = transaction.getAttribute("widx").getLongValue();
                }
                catch (DataConversionException e) { }
            }
        }
        String transactionNumber = isPurchaseOrder ? transaction.getAttributeValue("pordidx") : transaction.getAttributeValue("trans_number");
        Timestamp localLastRecDate = getLastReceiveDate(transactionNumber, fromWarehouse, isPurchaseOrder);

        // Up to date when nothing was received locally, or when the latest local receipt is no
        // later than head office's date. Local receipts with no head-office date give false.
        if (localLastRecDate == null) {
            return true;
        }
        if (headOfficeLastRecDate.getTimestamp() != null && localLastRecDate.getTime() <= headOfficeLastRecDate.getTimestamp().getTime()){
            return true;
        }
        return false;
    }

    /**
     * Same rule for a NonASNTransaction, keyed by tranIdx for "PO" and by tranNum and fromIdx
     * otherwise.
     */
    private boolean isDataUpToDate(NonASNTransaction tran) {
        boolean isPurchaseOrder = tran.tranType.equals("PO");
        long fromWarehouse = 0;
        if (!isPurchaseOrder) {
            fromWarehouse = tran.fromIdx;
        }
        String transactionNumber = (isPurchaseOrder ? String.valueOf(tran.tranIdx) : tran.tranNum);
        Timestamp localLastRecDate = getLastReceiveDate(transactionNumber, fromWarehouse, isPurchaseOrder);

        if (localLastRecDate == null) {
            return true;
        }
        if (tran.lastReceivedTime != null && localLastRecDate.getTime() <= tran.lastReceivedTime.getTime()){
            return true;
        }
        return false;
    }

    /**
     * True when the carton has a CARTONS_RECEIVED row or a completed receipt lock.
     */
    private boolean isCartonReceived(String sscc) throws SQLException {

        // Check the received cartons first, then the completed receipt locks
        try (PreparedStatement stmt =
                sParams.conn.prepareStatement("SELECT RECEIVE_DATE FROM CARTONS_RECEIVED WHERE CARTON = ?")) {
            stmt.setString(1, sscc);

            try (ResultSet r = stmt.executeQuery()) {
                if (r.next()) {
                    return true;
                }
            }
        }

        // A lock row in state 2 marks a completed receipt and counts as received even with no
        // CARTONS_RECEIVED row.
        try (PreparedStatement stmt = sParams.conn.prepareStatement(""
                + "SELECT 1 "
                + " FROM CARTON_RECEIPT_LOCKS "
                + " WHERE SSCC = ? AND RECEIPT_STATE = 2")) {
            stmt.setString(1, sscc);

            try (ResultSet result = stmt.executeQuery()) {
                return result.first();
            }
        }
    }

    /**
     * Latest active receipt time for the transaction, or null when there is none or a database
     * error occurs.
     */
    private Timestamp getLastReceiveDate(String transactionNumber, long fromWarehouse, boolean isPurchaseOrder) {
        PreparedStatement stmt = null;

        try {
            if (!isPurchaseOrder) {
                stmt = sParams.conn.prepareStatement("SELECT MAX(H.TRAND) AS TRAND FROM RET_TRANH H WHERE H.TR_TYPE = 250 AND H.TRANS_NUMBER = ? AND H.FROM_WIDX = ? AND H.\"ACTIVE\" = 1");
                stmt.setString(1, transactionNumber);
                stmt.setLong(2, fromWarehouse);
            } else {
                stmt = sParams.conn.prepareStatement("SELECT MAX(H.TRAND) AS TRAND FROM RET_TRANH H WHERE H.TR_TYPE = 251 AND H.PORDIDX = ? AND H.\"ACTIVE\" = 1");
                stmt.setString(1, transactionNumber);
            }

            try (ResultSet result = stmt.executeQuery()) {
                if (result.next()) {
                    Timestamp time = result.getTimestamp("trand");
                    if (time != null) {
                        // Milliseconds are dropped, so 10:15:30.750 becomes 10:15:30.000, and a
                        // local time in the same second as head office's does not compare as
                        // later.
                        time.setTime((time.getTime() / 1000) * 1000);
                    }
                    return time;
                }
            }
        } catch (SQLException e) {
            // A database error gives null, which isDataUpToDate treats as nothing received.
            PosUtils.logError(e);
            return null;
        } finally {
            // Runs for both query forms and on the error path, so the statement is closed in every
            // case.
            PosUtils.closeStatement(stmt);
        }

        return null;
    }

    /**
     * Processes a batch of codes in order under a wait cursor, asking after each failure whether
     * to go on.
     */
    public void processBarcodes(Vector<String> vBarcodes) {

        frParent.setCursor(sParams.waitCursor);
        for (int i = 0; i < vBarcodes.size(); i++) {
            String barcode = vBarcodes.elementAt(i);
            try {
                // Only the text before the first comma is used, so "9312345678901,2" becomes
                // "9312345678901". A comma in the first position is not stripped.
                if (barcode.indexOf(",") > 0) {
                    barcode = barcode.substring(0, barcode.indexOf(","));
                }
                processBarcode(barcode);
            } catch (BarcodeException e) {
                Object[] objs = {e.getMessage() + " " + barcode, "\n"};
                // A failed code is reported with its message and the code itself. A reply of 1
                // ends the batch; any other reply goes on to the next code.
                if (DlgMessage.showMessage(frParent
                        , MessageFormat.format(sParams.res.getString("ContinueProceed"), objs)
                        , sParams.res.getString("Continue_"), 0, 3) == 1) {
                    break;
                }
            }
        }
        tfBarcode.setText("");
        tfBarcode.selectAll();
        tfBarcode.requestFocus();

        frParent.setCursor(sParams.normalCursor);
    }
    /**
     * Fills the carton, carrier, consignment and progress labels and a default docket from the
     * loaded receipt, then sets which columns show.
     */
    private void displayCartonDetails() {
        if (frParent instanceof FrStockReceipt) {
            FrStockReceipt frame = (FrStockReceipt) frParent;
            String docketDefault = "";
            if (frame.getCartonReceipt() != null) {
                Carton carton = frame.getCartonReceipt();
                lCarton.setText(SP.getRS("Carton_Number") + carton.sscc);
                if (carton.carrier != null && !carton.carrier.isEmpty()) {
                    lCarrier.setText(SP.getRS("Carrier_Heading") + " " + carton.carrier);
                }
                if (carton.conNote != null && !carton.conNote.isEmpty()) {
                    lConNote.setText(SP.getRS("Consignment_Heading") + " " + carton.conNote);
                }
                // Progress counts the current carton, so with 2 of 5 received it shows carton 3 of
                // 5.
                String cartonXofY = MessageFormat.format(SP.getRS("ASN_Cartons_Progress"),
                    (carton.getCartonsReceivedInASN().size() + 1),
                    carton.getCartonsInASN().size());
                lCartonXofY.setText(cartonXofY);

                if (carton.getTranType().equals("PO")) {
                    // For a purchase order carton, the default docket is the transaction number,
                    // "_" and the carton's position. Over 20 characters it becomes "..." plus the
                    // last 15, 18 characters in all.
                    docketDefault = carton.getTranNum() + "_" + String.valueOf(carton.getCartonsReceivedInASN().size()+1);

                    if (docketDefault.length() > 20) {
                        docketDefault = "..." + docketDefault.substring(docketDefault.length()-15, docketDefault.length());
                    }
                }
                setColumnsVisibility();
            } else if (frame.getNonASNTransactionReceipt() != null) {
                NonASNTransaction tran = frame.getNonASNTransactionReceipt();

                if (tran.carrier != null && !tran.carrier.isEmpty()) {
                    lCarrier.setText(SP.getRS("Carrier_Heading") + " " + tran.carrier);
                }
                if (tran.conNote != null && !tran.conNote.isEmpty()) {
                    lConNote.setText(SP.getRS("Consignment_Heading") + tran.conNote);
                }

                if (tran.GetTranType().equals("PO")) {
                    // For a non-ASN purchase order the docket is the transaction number. Over 20
                    // characters it keeps "..." plus the last 17, exactly 20 characters.
                    docketDefault = tran.GetTranNum();

                    if (docketDefault.length() > 20) {
                        docketDefault = "..." + docketDefault.substring(docketDefault.length()-17, docketDefault.length());
                    }
                }
                setColumnsVisibility();
            }

            // The docket field is changed only when a default exists, so a transfer receipt keeps
            // whatever text it already had.
            if (docketDefault != null && !docketDefault.isEmpty()) {
                tfDock.setText(docketDefault);
            }
        }
    }
    /**
     * Rebuilds the incoming-stock search definition for this store, limited by transaction type,
     * recent receipts and an optional SKU filter.
     */
    public void setStockSearchCache(List<String> tranTypes, String skuFilter) {
        try {
            // Completed locks and received cartons are joined and sorted newest first; the first
            // column is read under the name SSCC.
            try (PreparedStatement stmt = sParams.conn.prepareStatement("SELECT SSCC, LAST_UPDATED" +
                    " FROM CARTON_RECEIPT_LOCKS" +
                    " WHERE SSCC IS NOT NULL" +
                    " AND RECEIPT_STATE = 2" +
                    " UNION" +
                    " SELECT CARTON, RECEIVE_DATE" +
                    " FROM CARTONS_RECEIVED" +
                    " ORDER BY 2 DESC")) {
                try (ResultSet result = stmt.executeQuery()) {
                    StringBuilder ssccExclusions = new StringBuilder();
                    // At most the 40 most recent SSCCs are excluded; older received cartons can
                    // still appear in the list.
                    for (int i = 0; result.next() && i < 40; i++) {
                        ssccExclusions.append(",");
                        ssccExclusions.append(Utils.StrToDBX(result.getString("SSCC")));
                    }

                    // The leading comma is removed and the list wrapped so rows with no SSCC still
                    // show. With no rows, no exclusion is added.
                    if (ssccExclusions.length() > 0) {
                        ssccExclusions.deleteCharAt(0);
                        ssccExclusions.insert(0, " AND (S.SSCC IS NULL OR S.SSCC NOT IN (");
                        ssccExclusions.append("))");
                    }

                    String tranTypeFilter = "";

                    // No types gives " and 1 = 0", which matches nothing. One type filters on it.
                    // Two or more add no type filter.
                    if (tranTypes.size() == 0) {
                        tranTypeFilter = " and 1 = 0";
                    } else if (tranTypes.size() == 1) {
                        tranTypeFilter = " and S.TRAN_TYPE = '" + tranTypes.get(0) + "'";
                    }

                    // The SKU filter from incomingStockSearch is appended last.
                    tfIncomingStockSearch.setCache(sParams.cacher, sParams.iconn, 1512,
                        "", "",
                        "S.WIDX = " + sParams.getStoreIdx() +
                        ssccExclusions +
                        tranTypeFilter + skuFilter);
                }
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Carries a short message for the barcode field and an optional longer detail shown in a
     * dialog.
     */
    class BarcodeException extends Exception {
        String errDetail;

        public BarcodeException(String barcodeErr) {
            super(barcodeErr);
        }
        public BarcodeException(String barcodeErr, String errDetail) {
            super(barcodeErr);
            this.errDetail = errDetail;
        }

        public BarcodeException() {
            super("Unknown barcode");
        }

        public String getErrorDetail() {
            return errDetail;
        }
    }

    /**
     * Picks which quantity columns show for the current transaction type, carton state and
     * blind-receipt setting.
     */
    protected void setColumnsVisibility() {
        if (frParent.transType == 1) {
            // Transfer order mode

            tblStyles.showReceivedCols(false);
            tblStyles.showPrevReceivedCols(false);
            tblStyles.showRequiredCols(true);
        } else {
            // Receiving mode
            // Show the Outstanding Quantity only if the BlindReceipt system setting is false

            if (frParent.transType == 248) {
                // Type 248 never shows required quantities; other receiving types show them unless
                // blind receipt is on.
                tblStyles.showRequiredCols(false);
            } else {
                tblStyles.showRequiredCols(!blindReceipt);
            }

            // Show Previously Receipted Quantity if we are using a non-ASN receipt
            // The Previously Received Quantity is populated differently for ASN and non-ASN

            if (frParent instanceof FrStockReceipt) {
                
                // Previously received quantities show only for non-carton receipts outside type
                // 248, and only without blind receipt.
                if (((FrStockReceipt) frParent).getCartonReceipt() == null && frParent.transType != 248) {
                    tblStyles.showPrevReceivedCols(!blindReceipt);
                } else {
                    tblStyles.showPrevReceivedCols(false);
                }
            }

            tblStyles.showReceivedCols(true);
        }
    }

    /**
     * Takes or renews the database lock on a carton for this till, returning false when another
     * till holds it, the receipt is completed, or the database fails.
     */
    protected boolean lockCartonReceipt(Carton carton){
        try {
            // The insert, or the check and update, run in one transaction. releaseTrans in finally
            // runs on every return, after endTrans on success.
            PosUtils.startTrans(sParams.conn);
            String sscc = carton.GetSscc();
            // Till names are stored and compared in upper case.
            String tillName = sParams.tillnum.toUpperCase();
            long memIdx = frParent.getUser().getMemidx();

            // Try to add a lock; if that fails because the carton is already locked,
            // check who holds the lock
            try  {
                // A new lock row in state 1 records the member and till; a successful insert means
                // no one held the carton.
                try (PreparedStatement stmtAdd = sParams.conn.prepareStatement(
                        "INSERT INTO CARTON_RECEIPT_LOCKS " +
                        " (SSCC, LAST_UPDATED_MEMIDX, LAST_UPDATED, LAST_UPDATED_TILL, RECEIPT_STATE)" +
                        " VALUES (?,?,CURRENT_TIMESTAMP,?,1)")) {
                    stmtAdd.setString(1, sscc);
                    stmtAdd.setLong(2, memIdx);
                    stmtAdd.setString(3, tillName);
                    stmtAdd.executeUpdate();
                    PosUtils.endTrans(sParams.conn);
                    return true;
                }
            } catch (SQLException e) {
                // The comment below reads this error code as a unique-key violation. Any other SQL
                // error is logged and the lock is refused.
                if (e.getErrorCode() == 335544665) {
                    // Unique key violation
                    // There is another lock on the same carton
                    // Retrieve info on the lock and update the lock only if it is held
                    // by this same till and not yet completed

                    try (PreparedStatement stmt = sParams.conn.prepareStatement(
                            "SELECT crl.*, m.MEMFULL as MEMNAME " +
                            " FROM CARTON_RECEIPT_LOCKS crl " +
                            " LEFT JOIN MEMBER m ON m.MEMIDX = crl.LAST_UPDATED_MEMIDX " +
                            " WHERE crl.SSCC = ? ")) {
                        stmt.setString(1, sscc);

                        try (ResultSet result = stmt.executeQuery()) {
                            if (result.next()) {
                                // Block access if the receipt is completed or locked by another till

                                if (result.getInt("RECEIPT_STATE") == 2 || 
                                    (result.getInt("RECEIPT_STATE") == 1 &&
                                     !result.getString("LAST_UPDATED_TILL").equals(tillName))
                                   ) {
                                    // Completed receipts (state 2) and state-1 locks held by
                                    // another till are refused, and the dialog names the member
                                    // and till.
                                    String memName = result.getString("MEMNAME");
                                    String lockTill = result.getString("LAST_UPDATED_TILL");

                                    DlgMessage.showMessage(
                                            frParent,
                                            MessageFormat.format(SP.getRS("Receipt_Already_Locked_Message"), memName, lockTill),
                                            SP.getRS("Receipt_Already_Locked_Title"),
                                            0);

                                    return false;
                                }

                                // Otherwise the lock is taken over: state set to 1 with this
                                // member, this till and the current time.
                                try (PreparedStatement stmtUpd = sParams.conn.prepareStatement(
                                        "UPDATE CARTON_RECEIPT_LOCKS " +
                                        " SET RECEIPT_STATE = 1, LAST_UPDATED = CURRENT_TIMESTAMP, LAST_UPDATED_MEMIDX = ?, LAST_UPDATED_TILL = ? " +
                                        " WHERE SSCC = ?")) {
                                    stmtUpd.setLong(1, memIdx);
                                    stmtUpd.setString(2, tillName);
                                    stmtUpd.setString(3, sscc);
                                    stmtUpd.executeUpdate();
                                }

                                PosUtils.endTrans(sParams.conn);
                                return true;
                            }
                        }
                    }
                    // If the existing row cannot be read back, the lock fails without a message.
                    return false;
                }

                PosUtils.logError(e);
                return false;
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        } finally {
            PosUtils.releaseTrans(sParams.conn);
        }
    }

    /**
     * Updates the Carton or non-ASN transaction object
     * with changes to the styleLines
     * @param e the table change event
     */
    protected void stockReceiveQtyChanges(TableModelEvent e) {
        // Nothing is recorded before a carton or transaction is loaded.
        FrStockReceipt frame = ((FrStockReceipt) frParent);

        if (frame.stockReceiptLoaded()) {
            // Update the "Received Quantity" and whether to Print a Label

            int row = e.getFirstRow();
            StyleLine line = (StyleLine) tblStyles.getStyleLines().get(row);
            String barcode = line.getBarcode();
            // Only the event's first row is used, and its received value is read from column 6
            // after the change.
            double receivedQty = ((PosDouble) tblStyles.getValueAt(row, 6)).doubleValue();

            Carton carton = frame.getCartonReceipt();
            if (carton != null) {
                // Carton Receipt from ASN
                if (line.isValid()) {
                    // Unrecognised lines are recorded by barcode with a skuidx of -1.
                    carton.setReceivedQty(barcode, line.getSkuidx(), receivedQty);
                } else {
                    carton.setReceivedQty(barcode, -1, receivedQty);  // skuidx of -1
                }

                // printLabel is decided once per item matching the line by SKU or barcode. It is
                // true when the online stock for the line's colour at this store is 0 or less ("0"
                // gives true, "5" false), and false when the query returns nothing.
                for (CartonItem item : carton.getItems()) {
                    if (item.printLabel == null && (item.skuidx == line.getSkuidx() || barcode.equals(item.barcode))) {
                        // Update the PrintLabel of the line's items only when it is not yet set
                        Element result = sParams.OnlineQueryProvider.getOnlineQuery("clridx_stock_by_store", line.getClridx() + "@" + sParams.getStore().getStoreNo()).getXML();
                        if (result != null) {
                            item.printLabel = (Integer.parseInt(result.getText()) <= 0);
                        } else {
                            item.printLabel = false;
                        }
                    }
                }
            } else if (frame.getNonASNTransactionReceipt() != null) {
                NonASNTransaction tran = frame.getNonASNTransactionReceipt();
                // Non-ASN Transaction (includes Transfer reversal)
                if (line.isValid()) {
                    tran.setReceivedQty(barcode, line.getSkuidx(), receivedQty);
                } else {
                    tran.setReceivedQty(barcode, -1, receivedQty);  // skuidx of -1
                }

                // Same one-time label rule as for carton items.
                for (TransactionItem item : tran.getItems()) {
                    if (item.printLabel == null && (item.skuidx == line.getSkuidx() || barcode.equals(item.barcode))) {
                        Element result = sParams.OnlineQueryProvider.getOnlineQuery("clridx_stock_by_store", line.getClridx() + "@" + sParams.getStore().getStoreNo()).getXML();
                        if (result != null) {
                            item.printLabel = (Integer.parseInt(result.getText()) <= 0);
                        } else {
                            item.printLabel = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds incoming stock for typed or scanned text and places it on the frame as a carton or
     * non-ASN transaction. Returns true only when one was loaded.
     */
    public boolean incomingStockSearch(String filter) {
        FrStockReceipt frame = ((FrStockReceipt) frParent);
        List<String> tranTypes = new ArrayList<>();

        // Each security right adds one transaction type; with neither, the user is told and false
        // is returned.
        if (frParent.hasSecurity(11147L, 0)) {
            tranTypes.add("PO");
        }
        if (frParent.hasSecurity(11132L, 0)) {
            tranTypes.add("TR");
        }

        if (tranTypes.size() > 0) {
            // An online connection is required; otherwise an offline message is shown.
            if (sParams.checkIConn()) {
                tfIncomingStockSearch.clear();
                filter = filter.trim();
                String queryFilter = "";
                String skuFilter = "";

                // Query for any valid barcode by passing the barcode as a filter
                try  (PreparedStatement bar = sParams.conn.prepareStatement(
                    "SELECT skuidx " +
                    " FROM BARCODE"+
                    " WHERE code = ?")) {
                    // A known barcode limits the search to incoming stock that contains its SKU,
                    // and the text is then not sorted by form.
                    bar.setString(1, filter);

                    try (ResultSet resultSku = bar.executeQuery()) {
                        if (resultSku.next()) {
                            skuFilter = " AND CheckIncomingSkus(s.INCOMING_STOCK_ID, " + resultSku.getInt("SKUIDX") + ") = 1";
                        }
                    }
                } catch (SQLException e) {
                    PosUtils.logError(e);
                }

                // Look for scanned carton only if no valid barcode was found

                if (skuFilter.isEmpty()) {
                    // Sorting by form: 20 characters is a carton (prefix PC_, refused if already
                    // received), "T" or "D" is a transfer (TR_), and "P" is a purchase order
                    // (PO_). Any other text gets no direct query.
                    if (filter.length() == 20) {
                        // Carton Barcode

                        queryFilter = "PC_" + filter;
                        try {
                            if (isCartonReceived(filter)) {
                                DlgMessage.showMessage(frParent,
                                        sParams.res.getString("Carton_Received"),
                                        sParams.res.getString("Error"),
                                        -1,
                                        0);
                                return false;
                            }
                        } catch (SQLException e) {
                            PosUtils.logError(e);
                        }
                    } else if (filter.toUpperCase().startsWith("T") || filter.toUpperCase().startsWith("D")) {
                        // Transfer Number

                        queryFilter = "TR_" + filter;
                    } else if (filter.toUpperCase().startsWith("P")) {
                        // Purchase order number

                        queryFilter = "PO_" + filter;
                    }
                }

                // The cache is rebuilt on every search, so cartons received since the last one are
                // excluded.
                setStockSearchCache(tranTypes, skuFilter);


                // Try to get the transaction directly from the server

                Element queryResult = null;

                if (!queryFilter.isEmpty()) {
                    // The key is the types joined by commas, "@" and the prefixed text, for
                    // example "PO,TR@PO_P1001".
                    queryResult = sParams.OnlineQueryProvider.getOnlineQuery("newstockreceipt", String.join(",", tranTypes) + "@" + queryFilter).getXML(false);
                }

                // When there was no direct query or it found nothing, the hidden search runs with
                // its no-data message suppressed, and the finally block turns the message back on.
                // An empty or "0" selection ends in false.
                if (queryResult == null) {
                    // Fallback to searching based on user input

                    try {
                        tfIncomingStockSearch.setSuppressNoDataMessage(true);
                        tfIncomingStockSearch.doSearch();
                    } finally {
                        tfIncomingStockSearch.setSuppressNoDataMessage(false);
                    }

                    // The chosen row's index is used as the key of a second direct query.
                    queryFilter = tfIncomingStockSearch.getidxStr();
                    if (!(queryFilter.isEmpty()) && !queryFilter.equals("0")) {
                        queryResult = sParams.OnlineQueryProvider.getOnlineQuery("newstockreceipt", String.join(",", tranTypes) + "@" + queryFilter).getXML(false);
                    }
                }

                // The clone is kept on the frame and the completed number cleared. The element is
                // written out as text because Carton and NonASNTransaction are built from XML
                // strings.
                if (queryResult != null) {
                    // Populate frame with carton or nonASNTransaction (from Purchase Orders or Transfer Receipts) information

                    Element root = (Element)queryResult.clone();
                    ((FrStockReceipt)frParent).transRoot = root;
                    ((FrStockReceipt)frParent).completedTransNum = "";

                    XMLOutputter outp = new XMLOutputter();

                    String temp = outp.outputString(queryResult);

                    try {
                        Carton carton = null;
                        NonASNTransaction nonASNTransactionReceipt = null;

                        // A carton is refused when already received. Otherwise its ASN's
                        // received-carton list is refreshed before the carton is set on the frame.
                        if (queryResult.getName().equals("Carton")) {
                            carton = Carton.createCartonFromXmlString(temp);

                            if (isCartonReceived(carton.sscc)) {
                                DlgMessage.showMessage(frParent,
                                        sParams.res.getString("Carton_Received"),
                                        sParams.res.getString("Error"),
                                        -1,
                                        0);
                                return false;
                            }

                            refreshASNCartonReceived(carton);
                            frame.cartonReceipt = carton;

                            return true;
                        } else {
                            nonASNTransactionReceipt = NonASNTransaction.createTransactionFromXmlString(temp);

                            // A non-ASN transaction needs its transaction lock, in types 250 and
                            // 251, and up-to-date data before it is set on the frame.
                            if (!nonASNReceiptLocking(nonASNTransactionReceipt)) {
                                return false;
                            }

                            if (!isDataUpToDate(nonASNTransactionReceipt)) {
                                DlgMessage.showMessage(frParent,
                                        MessageFormat.format(sParams.res.getString("transfer_not_up_to_date"), "\n", "\n"),
                                        sParams.res.getString("Error"),
                                        0);
                                return false;
                            }

                            frame.nonASNTransactionReceipt = nonASNTransactionReceipt;
                            return true;
                        }
                    } catch (Exception e) {
                        // Parse and database errors are logged and give false.
                        PosUtils.logError(e);
                        return false;
                    }
                }
            } else {
                DlgMessage.showMessage(frParent, sParams.res.getString("must_be_online")
                        , sParams.res.getString("Offline"), -1, 0);
            }
        } else {
                DlgMessage.showMessage(frParent, sParams.res.getString("no_security"),
                        sParams.res.getString("Insufficient_security"),
                        -1,
                        0);
        }
        return false;
    }

    /**
     * Adds to the carton's received list every carton of its ASN that has a completed lock or a
     * CARTONS_RECEIVED row.
     */
    private void refreshASNCartonReceived(Carton carton) throws SQLException {
        List<String> dbCartons = carton.cartonsInASN.stream().map(sscc -> Utils.StrToDBX(sscc)).collect(Collectors.toList());
        List<String> groups = new ArrayList<>();
        // Cartons are queried in groups to keep the IN list size bounded
        final int maxCartonSize = 1498;

        // Groups hold at most 1498 cartons, so 3000 cartons give groups of 1498, 1498 and 4.
        for (int i = 0; i < dbCartons.size(); i += maxCartonSize) {
            groups.add(String.join(",", dbCartons.subList(i, Math.min(i + maxCartonSize, dbCartons.size()))));
        }

        // The carton's own list is extended, skipping cartons it already holds, and then set back
        // on the carton.
        List<String> cartonRecv = carton.getCartonsReceivedInASN();
        for (String group: groups) {
            // Check locked cartons

            try (PreparedStatement stmt = sParams.conn.prepareStatement(""
                + "SELECT sscc "
                + " FROM CARTON_RECEIPT_LOCKS"
                + " WHERE SSCC in (" + group + ")"
                + "  AND RECEIPT_STATE = 2")) {
                try (ResultSet result = stmt.executeQuery()) {
                    while (result.next()) {
                        if (!cartonRecv.contains(result.getString(1))) {
                            cartonRecv.add(result.getString(1));
                        }
                    }
                }
            }
            // Check received cartons
            try (PreparedStatement stmt = sParams.conn.prepareStatement(""
                + "SELECT CARTON "
                + " FROM CARTONS_RECEIVED"
                + " WHERE CARTON in (" + group + ")")) {
                try (ResultSet result = stmt.executeQuery()) {
                    while (result.next()) {
                        if (!cartonRecv.contains(result.getString(1))) {
                            cartonRecv.add(result.getString(1));
                        }
                    }
                }
            }
        }

        carton.setCartonsReceivedInASN(cartonRecv);
    }

    /**
     * Locks the transaction through the frame in types 250 and 251; other types need no lock.
     */
    private boolean nonASNReceiptLocking(NonASNTransaction tran) {
        if (frParent.transType == 251 || frParent.transType == 250) {
            String transNum = tran.GetTranNum();
            String uniqueLockId = transNum;
            // Transfers from different locations may share a number, so the source is prefixed:
            // source 12 and "T100" give "12-T100".
            if (frParent.transType == 250) {
                // In case we have duplicate transfer numbers but they are
                // from different locations, uniquify so we don't get a lock contention.
                uniqueLockId = tran.getFromIdx() + "-" + uniqueLockId;
            }

            // A refused lock voids the transaction, and false stops the load.
            if (!frParent.lockTransaction(uniqueLockId, transNum, frParent.transType)) {
                frParent.voidTrans(false);
                return false;
            }
        }

        return true;
    }

    /**
     * Clears the supplier field, then, in types 248 and 251, refuses a supplier index missing from
     * the suppliers list. Other types always pass.
     */
    private boolean checkSupplier(long fromIdx) {
        tfSupplier.clear();

        if (frParent.transType == 248 || frParent.transType == 251) {
            boolean bFound = false;
            for (int j = 0; j < suppliers.size(); j++) {
                if (suppliers.elementAt(j).getIdx() == fromIdx) {
                    bFound = true;
                    break;
                }
            }
            if (!bFound) {
                Object[] objs = {"\n"};
                DlgMessage.showMessage(frParent, MessageFormat.format(SP.getRS("Unable_retrieve_no_supplier_sec"), objs), SP.getRS("Error"), 0);
                return false;
            }
            return true;
        }

        return true;
    }
}
