/*
 * Shows stock for one product colour across stores as a grid: one row per store, one column per
 * active size SKU plus a Total column, with the cell values taken from whichever stock type is
 * chosen. A style is picked through the barcode field, a product code or a substitute product, and
 * setClrs then fills the colour combo; selecting a colour leads to populate. populate asks the
 * online query provider for "stkenquiry" XML, and the inner table model turns it into store rows,
 * a total row, a floor-to-door row and one sorted row-pointer vector per stock type. A totals
 * table shows the model's total and floor-to-door rows. For stock types other than stock on hand,
 * a transaction table lists the "stktrans" rows for the selected cell. The flags currentStockType,
 * search, populating and skipProductValidation tie these steps together, and openItem, requestItem
 * and stockAdjustment act on the selected SKU and store.
 */
package jpos;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import jpos.FrStkEnquiry.StockType;
import jpos.basscom.swing.BJTextField;
import jpos.custorder.DeliveryInfo;
import jpos.custorder.DeliveryMethods;
import jpos.person.PersonUtils;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.SearchPanel;
import jpos.transreq.PaTransferRequest;
import jpos.ui.Colours;
import jpos.ui.Fonts;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

import org.jdom.Element;

public class PaStkEnquiry extends JPanel
{
    // rows of the totals table
    private static final int TOT_TABLE_TOTAL_ROW = 0;
    /**
     * The totals model maps row 0 to the table model's getColumnTotal and row 1 to
     * getColumnFloorToDoor. The tblTotals listeners and openItem compare tblTotals rows against
     * StkEnquiryTableModel.FLOOR_TO_DOOR_ROW, so both numbering schemes must keep 1 for the
     * floor-to-door row.
     */
    private static final int TOT_TABLE_FTD_ROW = 1;
    
    /**
     * One formatter is shared by every date cell in TransTable.populate. Each use sets a timestamp
     * with setTimestampInternal and then reads toString, so the two calls must stay paired. Its
     * format is set once in jbInit.
     */
    private PosDateFormatter dateFormatter = new PosDateFormatter(null);
    /**
     * Set to true by tfBarcode_actionPerformed and populateClr just before they fill the barcode
     * field themselves. The next tfBarcode.actionValidate then skips the inherited validation and
     * clears the flag, so the flag covers one validation only.
     */
    private boolean skipProductValidation = false;
    /**
     * Set by setClrs when it queues a deferred populate, and cleared in the finally block of
     * populate(StockType, boolean). While it is true, further setClrs calls do not queue a second
     * populate.
     */
    private boolean populating = false;
    /**
     * Upper-cased store filter text. An empty string lets every store through. It is compared
     * against upper-cased store code, name, city, address lines and state, but against the postal
     * code as stored.
     */
    private String strStoreFilter = "";
    /**
     * Evaluated once when the panel is built. It decides whether the totals table shows a second,
     * floor-to-door row for stock on hand, and whether a customer order opened from that row
     * defaults to delivery.
     */
    private boolean usingFloorToDoor = DeliveryMethods.deliveryMethodsExist() 
            && SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.CREATE_FLOOR_TO_DOOR_ORDERS);
    
    /**
     * Combo item for one colour of the current style. It keeps the colour's index for the stock
     * queries, and its code and name for display.
     */
    private class Clr
    {
        long clridx;
        String code;
        String name;
        
        public Clr(long pclridx,String pcode,String pname)
        {
            clridx = pclridx;
            code = pcode;
            name = pname;
        }
        
        /**
         * Shows "code - name". It returns an empty string when the code is null or empty, so such
         * a colour appears blank in the combo.
         */
        public String toString()
        {
            if ((code == null)||(code.length() == 0)) return "";
            else return StringUtils.nullToEmpty(code)+" - "+StringUtils.nullToEmpty(name);
        }
    }
    
    /**
     * Product field. A search needs a signed-in user (isLoggedIn(true)). If the search leaves the
     * index at 0 or -1, the typed text is validated instead. Validation refills the colour combo
     * for whatever style the field then holds.
     */
    BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE){
        
        @Override
        public void actionSearch()
        {
            if (frParent.isLoggedIn(true)) {
                super.actionSearch();

                // Search failed, so validate the entry
                if ((getidx() == 0) || (getidx() == -1)) {
                    // An index of 0 or -1 means the search found no product, so the typed text
                    // goes through actionValidate.
                    actionValidate();
                }                
            }
        }
        
        @Override
        public void actionValidate()
        {
            if (frParent.isLoggedIn(false)) {
                
                // Skipped once when the caller has already set the field to a known style, so that
                // style is not validated a second time.
                if (!skipProductValidation) {
                    super.actionValidate();
                }

                skipProductValidation = false;

                // Clears the grid, transaction table and substitutes, then rebuilds the colour
                // list. setClrs(0) selects the first colour because no particular colour is asked
                // for.
                PaStkEnquiry.this.reset();
                setClrs(0);
                // setClrs disables the combo when there is zero or one colour, so focus moves to
                // it only when there is a real choice.
                if (cbClr.isEnabled()) {
                    cbClr.requestFocus();
                }
            }
        }
    };
    
    private SearchPanel barcodeSearchPanel = new SearchPanel(tfBarcode);
    
    /**
     * Store filter field. A search passes the text to filterByStores, which reloads the grid.
     * Validation does nothing, so leaving the field does not reload anything.
     */
    BJTextField txtStoreFilter = new BJTextField(TouchTextField.FontSize.LARGE){
        
        @Override
        public void actionSearch()
        {
            if (frParent.isLoggedIn(true)) {
                // The text goes in as typed; filterByStores upper-cases it.
                String filter = txtStoreFilter.getText();
                filterByStores(filter);
            }
        }
        
        @Override
        public void actionValidate() { /* DO NOTHING */ }
    };
    
    private SearchPanel storeSearchPanel = new SearchPanel(txtStoreFilter);
    
    /**
     * Main grid. Its model is the StkEnquiryTableModel created in jbInit, and most panel methods
     * cast tblStk.getModel() to that type.
     */
    private PosTable tblStk;
    private TotalsTable tblTotals;
    /**
     * Lists substitute colours returned by the stock query. Choosing one calls populateClr, which
     * switches the panel to that colour.
     */
    private SubstituteProductsPanel substitutePanel = new SubstituteProductsPanel();
        
    GridBagLayout gridBagLayout = new GridBagLayout();
    LabelSubHeading lProd = new LabelSubHeading();
    PosComboBox<Clr> cbClr = new PosComboBox<>(TouchTextField.FontSize.LARGE);
    LabelSubHeading lClr = new LabelSubHeading();
    LabelSubHeading lStyleDesc = new LabelSubHeading();
    LabelSubHeading lPrice = new LabelSubHeading();
    LabelSubHeading lStkType = new LabelSubHeading();
    Border border;
    TransTable tblSec;
    
    /**
     * Code and name of the style in the barcode field, set by setClrs. Both are null when there is
     * no style or the style is not found active.
     */
    String sStyleCode = null;
    String sStyleName = null;
    
    /**
     * The SKU and warehouse whose transactions tblSec last loaded. populate sets both to -1 so the
     * next getTransactionInfo always reloads.
     */
    long prevskuidx;
    long prevwidx;
    /**
     * False while setClrs rebuilds the colour combo. This keeps cbClr_itemStateChanged from
     * reloading the grid for each colour added.
     */
    boolean search = true;
    /**
     * Stock type currently shown. cbClr_itemStateChanged and setClrs set it to NONE just before a
     * populate. In between, the listeners that check for SOH and the totals row count treat the
     * panel as showing no stock type.
     */
    StockType currentStockType = StockType.NONE;
    
    /**
     * Settings for sort order, visible store columns and the reference-group header. They are
     * created in jbInit and read by the model and setupTable.
     */
    private StkEnquirySettings settings;
    /**
     * The signed-in store. It is always sorted to the top of each row-pointer vector, is never
     * removed by the store filter, and is the only store allowed for reservations and stock
     * adjustments.
     */
    private StkEnquiryStore ownStore;
        
    PosFrame frParent;
    StoreParams sParams;
        
    /**
     * Secondary table listing individual transactions behind the selected grid cell. Its columns
     * depend on the stock type set by setup. Two parallel vectors hold the docket number and
     * person for each row, for use by openItem.
     */
    private class TransTable extends PosTable
    {
        /**
         * The stock type the columns were last built for. getTransactionInfo compares it with
         * currentStockType to decide whether to reload.
         */
        private StockType tableStockType = StockType.SOH;
        /**
         * Filled by populate, emptied by clearRows. getDocketNum reads it by table row index.
         */
        private Vector<String> docknums;
        /**
         * populate pads this vector with nulls up to the row count after each transaction, so
         * getPerson(row) returns null for a row without a person element.
         */
        private Vector<Element> people;

        public TransTable(PosFrame pfrParent)
        {
            super(pfrParent,new DefaultTableModel());
            docknums = new Vector<>();
            people = new Vector<>();
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // A double-click on a selected row hands off to the frame's openItem, which comes back
            // to this panel's openItem for the selected transaction.
            addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() > 1) {
                       if (TransTable.this.getSelectedRow() > -1) {
                           ((FrStkEnquiry)frParent).openItem();
                       }
                    }
                }
            });
        }
        
        /**
         * The row must be below the docket vector's size, or elementAt throws
         * ArrayIndexOutOfBoundsException.
         */
        public String getDocketNum(int row)
        {
            return (String)docknums.elementAt(row);
        }
        
        /**
         * Returns null for rows whose transaction had no person child.
         */
        public Element getPerson(int row)
        {
            return (Element)people.elementAt(row);
        }
        
        @Override
        public boolean isCellEditable(int row,int col)
        {
            return false;
        }
        
        /**
         * Rebuilds the columns from scratch for the given type and empties the rows. Columns are
         * removed first so no headers remain from the previous type. The default branch leaves no
         * columns, for example for SOH, where the table is hidden anyway.
         */
        private void setup(StockType pstkType)
        {
            tableStockType = pstkType;

            ((DefaultTableModel)getModel()).setColumnCount(0);
            
            // Each case adds columns through the model first; the column-model indices used for
            // widths and renderers exist only after those additions.
            switch (tableStockType) {
                case IN_TRANSIT:
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("From"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Despatched"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Carrier_Label"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Consignment_Note_Number"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Qty"));
                    
                    // Only in-transit columns get minimum widths; the other types keep the default
                    // widths.
                    getColumnModel().getColumn(0).setMinWidth(100);
                    getColumnModel().getColumn(1).setMinWidth(100);
                    getColumnModel().getColumn(2).setMinWidth(100);
                    getColumnModel().getColumn(3).setMinWidth(100);
                    getColumnModel().getColumn(4).setMinWidth(50);
                    getColumnModel().getColumn(0).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(1).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(2).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(3).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(4).setHeaderRenderer(headerCenterRen);
                    // renderer formats are keyed by column index. The quantity column is formatted
                    // with qtyFormat and centred, and the text columns pass a null format.
                    renderer.setColumnFormat(0,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(1,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(2,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(3,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(4,StoreParams.qtyFormat,SwingConstants.CENTER);
                    break;
                // Layby rows show the layby number, customer name, main phone, layby due date and
                // quantity, filled in that order by populate.
                case LAYBY:
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Layby"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Customer"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Phone_Number"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Due_Date"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Qty"));
                    
                    getColumnModel().getColumn(0).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(1).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(2).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(3).setHeaderRenderer(headerCenterRen);
                    getColumnModel().getColumn(4).setHeaderRenderer(headerCenterRen);
                    renderer.setColumnFormat(0,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(1,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(2,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(3,null,SwingConstants.CENTER);
                    renderer.setColumnFormat(4,StoreParams.qtyFormat,SwingConstants.CENTER);
                    break;
                // Reservation rows use the same layout as layby rows, except that the date column
                // shows the creation date (trand).
                case RESERVED:
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Reservation"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Customer"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Phone_Number"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Created_Date"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Qty"));
                    
                    getColumnModel().getColumn(0).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(1).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(2).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(3).setHeaderRenderer(headerCenterRen);
                    getColumnModel().getColumn(4).setHeaderRenderer(headerCenterRen);
                    renderer.setColumnFormat(0,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(1,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(2,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(3,null,SwingConstants.CENTER);
                    renderer.setColumnFormat(4,StoreParams.qtyFormat,SwingConstants.CENTER);
                    break;
                // Incoming orders show the order type, order number, supplier, due date and
                // quantity.
                case INCOMING_ORDERS:
                    
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Inc_Order_Type"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("PO_Number"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("PO_From"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Due_Date"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Qty"));

                    getColumnModel().getColumn(0).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(1).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(2).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(3).setHeaderRenderer(headerCenterRen);
                    getColumnModel().getColumn(4).setHeaderRenderer(headerCenterRen);
                    renderer.setColumnFormat(0,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(1,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(2,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(3,null,SwingConstants.CENTER);
                    renderer.setColumnFormat(4,StoreParams.qtyFormat,SwingConstants.CENTER);
                    break;                    
                // Customer orders carry one more column than the other types (six in all). Both
                // setup and populate use index 5 for the quantity.
                case CUST_ORDERS:
                    
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Order_Number"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Reference"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Customer"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Phone_Number"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Created_Date"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Outstanding_Qty"));

                    getColumnModel().getColumn(0).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(1).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(2).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(3).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(4).setHeaderRenderer(headerCenterRen);
                    getColumnModel().getColumn(5).setHeaderRenderer(headerCenterRen);
                    renderer.setColumnFormat(0,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(1,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(2,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(3,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(4,null,SwingConstants.CENTER);
                    renderer.setColumnFormat(5,StoreParams.qtyFormat,SwingConstants.CENTER);
                    break;    
                
                // Same layout as CUST_ORDERS, except the quantity header reads packed instead of
                // outstanding.
                case CUST_ORDERS_PACKED:
                    
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Order_Number"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Reference"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Customer"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Phone_Number"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Created_Date"));
                    ((DefaultTableModel)getModel()).addColumn(StoreParams.res.getString("Packed_Qty"));

                    getColumnModel().getColumn(0).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(1).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(2).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(3).setHeaderRenderer(headerLeftRen);
                    getColumnModel().getColumn(4).setHeaderRenderer(headerCenterRen);
                    getColumnModel().getColumn(5).setHeaderRenderer(headerCenterRen);
                    renderer.setColumnFormat(0,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(1,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(2,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(3,null,SwingConstants.LEFT);
                    renderer.setColumnFormat(4,null,SwingConstants.CENTER);
                    renderer.setColumnFormat(5,StoreParams.qtyFormat,SwingConstants.CENTER);
                    break;                           
                default:                
            }
            
            ((DefaultTableModel)getModel()).setNumRows(0);
        }
        
        /**
         * Empties the rows and both parallel vectors together, so row indices and vector indices
         * stay aligned.
         */
        public void clearRows()
        {
            ((DefaultTableModel)getModel()).setNumRows(0);
            docknums.clear();
            people.clear();
        }
        
        /**
         * Builds rows from each "substktrans" child of the query result, using the layout chosen
         * by setup. In-transit rows are held in a pending vector so consecutive matching
         * transactions can be merged; every other type adds one row per transaction. The rows are
         * added to whatever the table already holds, so callers clear it first.
         */
        public void populate(Element stkTrans)
        {
            try {
                // In transit columns are source, despatch date, carrier, consignment note and qty.
                Vector<Object> rowdata = null;
                // Despatch date of the current transaction, used only to compare against the
                // pending in-transit row.
                String tempDateString = "";

                Element transaction;
                // Cache of the last carrier looked up. Starting at id 0 means the first
                // transaction with a nonzero carrier triggers a lookup.
                Carrier carrier = new Carrier(0);
                // A result with no "substktrans" children leaves the table empty.
                List subStkTrans = stkTrans.getChildren("substktrans");
                
                for (int i = 0;i < subStkTrans.size();i++) {

                    transaction = (Element)subStkTrans.get(i);
                    // If the despatch date cannot be parsed, the date becomes an empty string, for
                    // both the comparison and the row.
                    if (tableStockType == StockType.IN_TRANSIT) {
                        try {
                            dateFormatter.setTimestampInternal(XMLUtils.getValue(transaction,"trand"));
                            tempDateString = dateFormatter.toString();
                        } catch (Exception e) {
                            tempDateString = "";
                        }

                        // If same source, despatch date, carrier and consignment note then combine quantities
                        if ((rowdata != null) && (rowdata.get(0).equals(XMLUtils.getValue(transaction,"code")))
                                && (rowdata.get(1).equals(tempDateString)) 
                                && (carrier.getId() == XMLUtils.getLongValue(transaction,"carrier"))
                                && (rowdata.get(3).equals(XMLUtils.getValue(transaction, "connum")))) {
                            // The pending row matches on source code, despatch date, carrier id
                            // and consignment column, so the quantities are added. The previous
                            // quantity text goes through PosUtils.doubleValFormatted, the new qty
                            // is added, and the sum is reformatted with qtyFormat. For example,
                            // pending "2" plus a matching qty of 3 gives one row showing 5. Only
                            // the pending row is compared, so only consecutive transactions merge.
                            rowdata.set(4,StoreParams.qtyFormat.format(
                                PosUtils.doubleValFormatted(rowdata.get(4).toString())
                                + transaction.getAttribute("qty").getDoubleValue()));
                        }
                        else {
                            // A different transaction starts a new row, so the finished pending
                            // row is added first.
                            if (rowdata != null) {
                                ((DefaultTableModel)getModel()).addRow(rowdata);
                            }
                            
                            // Columns are added in setup order: source code, despatch date,
                            // carrier, consignment link, quantity.
                            rowdata = new Vector<>();
                            rowdata.add(XMLUtils.getValue(transaction,"code"));

                            try {
                                dateFormatter.setTimestampInternal(XMLUtils.getValue(transaction,"trand"));
                                rowdata.add(dateFormatter.toString());
                            } catch (Exception e) {
                                rowdata.add("");
                            }

                            // Only get carrier if we don't already have it.
                            if (carrier.getId() != XMLUtils.getLongValue(transaction,"carrier")) {
                                // A new Carrier is built only when the id changes. The cached
                                // carrier therefore always belongs to the most recent new row, and
                                // that is what the merge test compares against.
                                carrier = new Carrier(XMLUtils.getLongValue(transaction,"carrier"));
                            }
                            rowdata.add(carrier.toString());

                            // Add consignment note.
                            rowdata.add(new Link(XMLUtils.getValue(transaction,"connum"),
                                carrier.getUrl(XMLUtils.getValue(transaction,"connum"))));

                            // The quantity is kept as the raw attribute text; a later merge
                            // converts it back to a number.
                            rowdata.add(XMLUtils.getValue(transaction,"qty"));
                        }
                    }
                    else if (tableStockType == StockType.LAYBY) {
                        // Layby rows are never merged. trans_number and qty must be present, or
                        // getValue on a null attribute throws.
                        rowdata = new Vector<>();
                        rowdata.add(transaction.getAttribute("trans_number").getValue());
                        String name = "";
                        String phone = "";

                        // The person element is added to the people vector before the row is
                        // added; the setSize call after the branches then lines the vector up with
                        // the row count.
                        if (transaction.getChild("person") != null) {
                            Element person = (Element) transaction.getChild("person");
                            people.add(person);
                            name = PersonUtils.getPerName(person);
                            phone = PersonUtils.getPhoneNum(person, PersonUtils.PhoneType.MAIN);
                        }
                        rowdata.add(name);
                        rowdata.add(phone);
                        
                        try {
                            dateFormatter.setTimestampInternal(transaction.getAttribute("layby_due").getValue());
                            rowdata.add(dateFormatter.toString());
                            
                        } catch (Exception e) {
                            rowdata.add("");
                        }
                        
                        // The quantity is shown as the raw attribute text, not through qtyFormat.
                        rowdata.add(transaction.getAttribute("qty").getValue());
                        
                        ((DefaultTableModel)getModel()).addRow(rowdata);
                        
                    }
                    else if (tableStockType == StockType.RESERVED) {
                        // Same handling as layby, except the date comes from trand.
                        rowdata = new Vector<>();
                        rowdata.add(transaction.getAttribute("trans_number").getValue());
                        String name = "";
                        String phone = "";
                        
                        if (transaction.getChild("person") != null) {
                            Element person = (Element) transaction.getChild("person");
                            people.add(person);
                            name = PersonUtils.getPerName(person);
                            phone = PersonUtils.getPhoneNum(person, PersonUtils.PhoneType.MAIN);
                        }
                        rowdata.add(name);
                        rowdata.add(phone);
                        
                        try {
                            // A missing trand attribute throws here; the catch turns it into an
                            // empty date cell.
                            dateFormatter.setTimestampInternal(transaction.getAttribute("trand").getValue());
                            rowdata.add(dateFormatter.toString());
                        } catch (Exception e) {
                            rowdata.add("");
                        }
                        
                        rowdata.add(transaction.getAttribute("qty").getValue());
                        
                        ((DefaultTableModel)getModel()).addRow(rowdata);
                        
                    }
                    else if (tableStockType == StockType.INCOMING_ORDERS) {
                        // Incoming-order attributes are all read null-safely; a missing one gives
                        // an empty cell.
                        rowdata = new Vector<>();
                        // Known type codes are replaced by localised labels. Any other code,
                        // including an empty one, is shown as it stands.
                        String type = (transaction.getAttribute("type") == null ? "" : transaction.getAttribute("type").getValue());
                        switch (type)
                        {
                            case "PO":
                                type = SP.getRS("Inc_Order_Type_Purc_Ord");
                                break;
                            case "TRO":
                                type = SP.getRS("Inc_Order_Type_Transfer_Ord");
                                break;
                            case "TRR":
                                type = SP.getRS("Inc_Order_Type_Transfer_Req");
                                break;
                            case "PD":
                                type = SP.getRS("Inc_Order_Type_Prod_Ord");
                                break;
                            default:
                                break;
                        }
                        // Column order must match setup: type, order number, supplier, due date,
                        // quantity.
                        rowdata.add(type);
                        // Order number is trans_number and the "PO From" column is supplier_name.
                        rowdata.add(transaction.getAttribute("trans_number") == null ? "" : transaction.getAttribute("trans_number").getValue());
                        rowdata.add(transaction.getAttribute("supplier_name") == null ? "" : transaction.getAttribute("supplier_name").getValue());
                        
                        try {
                            dateFormatter.setTimestampInternal(transaction.getAttribute("trand").getValue());
                            rowdata.add(dateFormatter.toString());
                        } catch (Exception e) {
                            rowdata.add("");
                        }
                        
                        rowdata.add(transaction.getAttribute("qty") == null ? "" : transaction.getAttribute("qty").getValue());
                        
                        ((DefaultTableModel)getModel()).addRow(rowdata);
                    }
                    else if ((tableStockType == StockType.CUST_ORDERS) || (tableStockType == StockType.CUST_ORDERS_PACKED)) {
                        // Shared by CUST_ORDERS and CUST_ORDERS_PACKED. The query result decides
                        // whether the qty attribute holds the outstanding or the packed quantity.
                        rowdata = new Vector<>(); 
                        rowdata.add(transaction.getAttribute("trans_number") == null ? "" : transaction.getAttribute("trans_number").getValue()); 
                        // The Reference column is filled from the notes2 attribute.
                        rowdata.add(transaction.getAttribute("notes2") == null ? "" : transaction.getAttribute("notes2").getValue());
                        String name = "";
                        String phone = "";
                        
                        if (transaction.getChild("person") != null) {
                            Element person = (Element) transaction.getChild("person");
                            people.add(person);
                            name = PersonUtils.getPerName(person);
                            phone = PersonUtils.getPhoneNum(person, PersonUtils.PhoneType.MAIN);
                        }
                        rowdata.add(name);
                        rowdata.add(phone);
                        
                        try {
                            // A missing trand is passed on as an empty string. If the formatter
                            // rejects it, the catch leaves the date cell empty.
                            dateFormatter.setTimestampInternal(transaction.getAttribute("trand") == null ? "" : transaction.getAttribute("trand").getValue());
                            rowdata.add(dateFormatter.toString());
                        } catch (Exception e) {
                            rowdata.add("");
                        }
                        
                        rowdata.add(transaction.getAttribute("qty") == null ? "" : transaction.getAttribute("qty").getValue());

                        ((DefaultTableModel)getModel()).addRow(rowdata);
                    }
                    // keep one person entry (possibly null) per table row
                    people.setSize(((DefaultTableModel)getModel()).getRowCount());
                    // A docket number is appended for each transaction that carries the attribute,
                    // whether or not it became its own table row.
                    if (transaction.getAttribute("docket_number") != null) {
                        docknums.add(transaction.getAttribute("docket_number").getValue());                    
                    }                
                }

                // The last pending in-transit row is never flushed inside the loop, so it is added
                // here.
                if ((rowdata != null) && (tableStockType == StockType.IN_TRANSIT)) {
                    ((DefaultTableModel)getModel()).addRow(rowdata);
                }
            } catch (org.jdom.DataConversionException e) {
                // Only the jdom conversion failure from getDoubleValue is caught here. Rows added
                // before it stay in the table.
                PosUtils.logError(e);
            }
        }
    }
    
    /**
     * Grid model. data holds one Hashtable per row, keyed by the string form of each column's
     * skuidx, with sentinel keys for the store, details, reference and total columns. The visible
     * rows are not data itself but the pointer vector for the current stock type. Switching stock
     * type only changes which vector getRowCount, getValueAt and getWhse read.
     */
    private class StkEnquiryTableModel extends AbstractTableModel
    {
        /**
         * Indices into data, not grid rows. The total and floor-to-door rows are never placed in a
         * pointer vector, so they show only through the totals table.
         */
        public static final int TOTAL_ROW = 0;
        public static final int FLOOR_TO_DOOR_ROW = 1;
        public static final int STORE_COL = 0;
        public static final int STORE_NAME_COL = 1;
        public static final int STORE_REF_COL = 2;
        public static final int FIRST_SKU_COL = 3;
        
        /**
         * Sentinel keys. reset turns them into negative column skuidx values, and getDataValue
         * looks up String.valueOf(skuidx). For example, the Store column has skuidx -1, so its
         * cell reads the "-1" entry (the StkEnquiryStore or the row label), and the Total column
         * reads "-2" (a Stk of row totals).
         */
        private static final String TOTAL = "-2";
        private static final String STORE = "-1";
        private static final String STORE_NAME  = "-3";
        private static final String STORE_REF = "-4";
        
        /**
         * Colour the data was loaded for. It is 0 after PaStkEnquiry.reset, which makes the next
         * populate reload even for the same combo selection.
         */
        private long clridx;
        /**
         * Colour indices from the latest response. getSubstituteClrs hands this live vector out,
         * and it is cleared by the next reset or reload.
         */
        private Vector<Long> substituteClrIdxs = new Vector<>();
        /**
         * Stock type whose pointer vector and Stk field the grid currently shows.
         */
        private StockType stkType = StockType.SOH;
        /**
         * One entry per column, with three store columns first and Total last. Several callers use
         * getColumnCount()-1 as the Total column.
         */
        private Vector<Sku> colNames = new Vector<>();
        /**
         * Row 0 is the total row and row 1 the floor-to-door row. Store rows follow in response
         * order, and possibly a placeholder own-store row added by addStorePointer.
         */
        private Vector<Hashtable<Object, Object>> data = new Vector<>();
        
        // We have a vector for each stock type, the vector contains a pointer to every 
        // row of the stock type it represents, in sorted order to make sorting easy.
        private Vector<Integer> sohRowNums = new Vector<>();
        /**
         * A view row r maps to data.elementAt(vector.elementAt(r)). Several vectors can point at
         * the same data row, so a store appears under each stock type in which it has stock.
         */
        private Vector<Integer> transRowNums = new Vector<>();
        private Vector<Integer> laybyRowNums = new Vector<>();
        private Vector<Integer> resRowNums = new Vector<>();
        private Vector<Integer> incOrdRowNums = new Vector<>();
        private Vector<Integer> custOrdRowNums = new Vector<>();
        private Vector<Integer> custOrdPackedRowNums = new Vector<>();
        
        /**
         * Column descriptor. toString gives the header text, so the column name is the size value,
         * or the label passed in for the sentinel columns.
         */
        private class Sku
        {
            private long skuidx;
            private String sizeval;
            /**
             * Created for every column, including the sentinel columns with negative indices.
             * getSkuPrice reads it only for positive indices.
             */
            private SkuPrice skuPrice;

            public Sku(long skuidx,String sizeval)
            {
                this.skuidx = skuidx;
                this.sizeval = sizeval;
                this.skuPrice = new SkuPrice(this.skuidx);
            }
            
            public String toString()
            {
                return sizeval;
            }
        }
        
        /**
         * Quantities of one SKU (or a row or grand total) for every stock type at once, so
         * switching type needs no reload.
         */
        private class Stk
        {
            double soh;
            double trans;
            double layby;
            double res;
            double incOrd;
            double custOrd;
            double custOrdPacked;
            
            public Stk(double soh,double trans,double layby,double res,double incOrd,double custOrd,double custOrdPacked)
            {
                this.soh = soh;
                this.trans = trans;
                this.layby = layby;
                this.res = res;
                this.incOrd = incOrd;
                this.custOrd = custOrd;
                this.custOrdPacked = custOrdPacked;
            }
        }
        
        /**
         * Returns the internal vector itself; callers see it change on the next reset or reload.
         */
        public Vector<Long> getSubstituteClrs()
        {
            return substituteClrIdxs;
        }
        
        /**
         * Clears all rows and pointers and rebuilds the columns for the given colour. It recreates
         * the empty total and floor-to-door rows, then fires a structure change and restyles the
         * table. With colour 0 no SKU query runs, so the grid has just the three store columns and
         * Total.
         */
        public void reset(long pclridx)
        {
            clridx = pclridx;
            substituteClrIdxs.clear();
            
            // reset prepares the colNames vector and data used to store the rows
            // extra columns are added for store display details
            colNames.clear();
            // The pointer vectors index into data, so they are emptied along with it.
            sohRowNums.clear();
            transRowNums.clear();
            laybyRowNums.clear();
            resRowNums.clear();
            incOrdRowNums.clear();
            custOrdRowNums.clear();
            custOrdPackedRowNums.clear();
            data.clear();
            
            // n.b. column 0 is row header
            colNames.add(new Sku(PosUtils.longVal(STORE),StoreParams.res.getString("Store_Code")));
            // The reference column's header text comes from settings.getWhseRefGroup rather than
            // from the resource bundle.
            colNames.add(new Sku(PosUtils.longVal(STORE_NAME), StoreParams.res.getString("Store_Details")));
            colNames.add(new Sku(PosUtils.longVal(STORE_REF),settings.getWhseRefGroup()));
            // The SKU columns are active sizes of the colour, ordered by SIZESEQ. Their indices
            // become the keys used to look up each row's Stk.
            if (clridx > 0) {
                try {
                    SqlQuery sql = new SqlQuery(sParams.conn,"SELECT SKUIDX, SIZEVAL FROM "
                        + "SKU WHERE CLRIDX = "+clridx+" AND \"ACTIVE\" = 1 ORDER BY SIZESEQ");
                    try {
                        while (sql.next()) {
                            colNames.add(new Sku(sql.getLong(1),sql.getString(2)));
                        }
                    } finally {
                        sql.close();
                    }
                } catch (SQLException e) {
                    // On a database error the grid keeps only the store and Total columns.
                    PosUtils.logError(e);
                }
            }
            // The Total column is added last, after the sizes.
            colNames.add(new Sku(PosUtils.longVal(TOTAL),StoreParams.res.getString("Total")));

            // add the total row
            data.add(new Hashtable(getColumnCount()));
            // The total row's STORE entry is a label string, not a StkEnquiryStore, so getWhse
            // returns null for it.
            data.elementAt(TOTAL_ROW).put(STORE,StoreParams.res.getString("Total"));
            
            // add the FLOOR_TO_DOOR row
            data.add(new Hashtable(getColumnCount()));
            // Kept at a fixed data index so floor-to-door warehouses in the response can fill it
            // in place.
            data.elementAt(FLOOR_TO_DOOR_ROW).put(STORE,StoreParams.res.getString("Floor_To_Door"));
            
            // The structure change makes the JTable rebuild its columns, which drops the earlier
            // header renderers and widths, so setupTable must run after it.
            fireTableStructureChanged();
            setupTable();
        }
        
        /**
         * If the selected colour is already loaded and no refresh is forced, only the stock type
         * view changes. Otherwise it resets to the selected colour and rebuilds every row from the
         * "stkenquiry" query. The caller must make sure the combo has a selection, because the
         * selected item is cast and read directly.
         */
        public void populate(StockType pstkType, boolean forceRefresh)
        {
            // The same colour with a new type fires only a data change. With the same type as
            // well, nothing is reloaded and only the price label is refreshed.
            if (((Clr)cbClr.getSelectedItem()).clridx == clridx && !forceRefresh) {
                if (stkType != pstkType) {
                    stkType = pstkType;
                    fireTableDataChanged();
                }
            }
            else {
                stkType = pstkType;
                // reset sets clridx to the selected colour, which the query and the response check
                // both use.
                reset(((Clr)cbClr.getSelectedItem()).clridx);

                // Query parameters are the colour, the own store's widx, the literal true and the
                // user's memidx. The XML comes back through sParams.root.
                sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("stkenquiry",
                    clridx+","+ownStore.getWidx()+",true,"+frParent.getUser().getMemidx()).getXML();

                if (sParams.root != null) {
                    // sParams.root is cleared once read, so a stale result cannot be mistaken for
                    // the next query's.
                    Element root = sParams.root;
                    sParams.root = null;
                    // A response for another colour is ignored, which leaves the freshly reset,
                    // empty grid. Any exception in the build, such as a missing attribute, is
                    // logged at the end, and then fireTableDataChanged is skipped.
                    if (root.getAttribute("clridx") != null) {
                        try {
                            if (root.getAttribute("clridx").getLongValue() == clridx) {

                                // The pointer vectors are cleared again just before the rows are
                                // built.
                                substituteClrIdxs.clear();
                                sohRowNums.clear();
                                transRowNums.clear();
                                laybyRowNums.clear();
                                resRowNums.clear();
                                incOrdRowNums.clear();
                                custOrdRowNums.clear();
                                custOrdPackedRowNums.clear();
                                
                                // Substitute colours are read from <substitute_clrs><clr
                                // clridx=…/> children.
                                Element substituteProducts = root.getChild("substitute_clrs");
                                if (substituteProducts != null) {
                                    for (Object product : substituteProducts.getChildren("clr")) {
                                        substituteClrIdxs.add(XMLUtils.getLongValue((Element)product, "clridx"));
                                    }
                                }

                                // Per-warehouse totals feed the row's Total cell and the pointer
                                // sorting. The grand totals cover only the store rows that are
                                // kept.
                                Iterator whses = root.getChildren("whse").iterator();
                                double sohGrandTotal = 0;
                                double transGrandTotal = 0;
                                double laybyGrandTotal = 0;
                                double resGrandTotal = 0;
                                double incOrdGrandTotal = 0;
                                double custOrdGrandTotal = 0;
                                double custOrdPackedGrandTotal = 0;
                                while (whses.hasNext()) {
                                    
                                    double sohTotal = 0;
                                    double transTotal = 0;
                                    double laybyTotal = 0;
                                    double resTotal = 0;
                                    double incOrdTotal = 0;
                                    double custOrdTotal = 0;
                                    double custOrdPackedTotal = 0;
                                    // A store gets a pointer for a stock type only when at least
                                    // one of its SKUs is nonzero for that type, even if the
                                    // quantities cancel to a zero total.
                                    boolean showSoh = false;
                                    boolean showTrans = false;
                                    boolean showlayby = false;
                                    boolean showRes = false;
                                    boolean showIncOrd = false;
                                    boolean showCustOrd = false;
                                    boolean showCustOrdPacked = false;
                                    Element whse = (Element)whses.next();
                                    
                                    // Only the attribute value "1" marks a floor-to-door
                                    // warehouse.
                                    boolean floorToDoorWhse = whse.getAttribute("floor_to_door") != null &&
                                            whse.getAttribute("floor_to_door").getValue().equals("1");
                                    
                                    // store stays null for floor-to-door warehouses; they never
                                    // reach addRowPointer.
                                    Hashtable<Object, Object> row = null;
                                    StkEnquiryStore store = null;
                                    if (!floorToDoorWhse) {
                                        store = new StkEnquiryStore(whse.getAttribute("widx").getLongValue(), settings);
                                        row = new Hashtable(getColumnCount());
                                        
                                        // check if we filter the store entry from the list based on the filter text
                                        if(strStoreFilter.equals("") 
                                                || (store.getStoreCode()!= null && store.getStoreCode().toUpperCase().contains(strStoreFilter))
                                                || (store.getStoreName()!= null && store.getStoreName().toUpperCase().contains(strStoreFilter))
                                                || (store.getStoreCity()!= null && store.getStoreCity().toUpperCase().contains(strStoreFilter))
                                                || (store.getStoreAdrs1()!= null && store.getStoreAdrs1().toUpperCase().contains(strStoreFilter))
                                                || (store.getStorePostal() != null && store.getStorePostal().contains(strStoreFilter))
                                                || (store.getStoreState() != null && store.getStoreState().toUpperCase().contains(strStoreFilter))
                                                || (store.getStoreAdrs2() != null && store.getStoreAdrs2().toUpperCase().contains(strStoreFilter))
                                                || (store.getWidx() == ownStore.getWidx())) {

                                            // A store is kept when the filter is empty, when any
                                            // upper-cased address field contains the filter, or
                                            // when it is the own store. For example, filter "MAIN"
                                            // keeps a store named "Main Depot" because "MAIN
                                            // DEPOT" contains it. A store that fails the filter is
                                            // skipped before its SKUs are read, so it adds nothing
                                            // to the total row or the grand totals.
                                            row.put(STORE,store);

                                            // The Store Details cell combines the name, address,
                                            // city, state, postal code and phone.
                                            String name = buildStoreNameAddress(store);

                                            row.put(STORE_NAME,name);
                                            row.put(STORE_REF,store.getDisplayRefName());
                                        }
                                        else {
                                            // skip store entry
                                            continue;
                                        }
                                    } 
                                    else {
                                        // Floor-to-door warehouses write into the fixed row, and
                                        // their quantities are not added to the total row or the
                                        // grand totals. If several are present, the later one
                                        // overwrites the same SKU keys and Total.
                                        row = data.elementAt(FLOOR_TO_DOOR_ROW);
                                    }
                                    
                                    // The Stk is stored under the SKU's skuidx text. It is read
                                    // back through the matching column's skuidx; a SKU with no
                                    // column is stored but never shown.
                                    Iterator skus = whse.getChildren("sku").iterator();
                                    while (skus.hasNext()) {
                                        Element sku = (Element)skus.next();
                                        // Every quantity attribute is required. A missing one
                                        // throws, and the outer catch then logs and abandons the
                                        // build.
                                        double soh = sku.getAttribute("soh").getDoubleValue();
                                        double trans = sku.getAttribute("transit").getDoubleValue();
                                        double layby = sku.getAttribute("layby").getDoubleValue();
                                        double res = sku.getAttribute("ret_reserve").getDoubleValue();
                                        double custOrd = sku.getAttribute("custord").getDoubleValue();
                                        double custOrdPacked = sku.getAttribute("custordpacked").getDoubleValue();
                                        double incOrd = 0;
                                        
                                        // Incoming quantity depends on the frame's effective type.
                                        // For example, with puro 4, trans_pending 2 and
                                        // stk_planned_prod 1, INCOMING_ORDERS gives 7,
                                        // PURCH_ORDERS gives 4, TRANS_PENDING gives 2, and any
                                        // other type gives 0.
                                        switch (((FrStkEnquiry)frParent).getEffectiveStockType(StockType.INCOMING_ORDERS))
                                        {
                                            case INCOMING_ORDERS:
                                                incOrd = sku.getAttribute("puro").getDoubleValue()
                                                    +sku.getAttribute("trans_pending").getDoubleValue()
                                                    +sku.getAttribute("stk_planned_prod").getDoubleValue();
                                                break;
                                            case PURCH_ORDERS:
                                                incOrd = sku.getAttribute("puro").getDoubleValue();
                                                break;
                                            case TRANS_PENDING:
                                                incOrd = sku.getAttribute("trans_pending").getDoubleValue();
                                                break;
                                            default:
                                                break;
                                        }

                                        // Row totals across the warehouse's SKUs, one per stock
                                        // type.
                                        sohTotal += soh;
                                        transTotal += trans;
                                        laybyTotal += layby;
                                        resTotal += res;
                                        incOrdTotal += incOrd;
                                        custOrdTotal += custOrd;
                                        custOrdPackedTotal += custOrdPacked;

                                        // only show the row if it has stock for the store.
                                        showSoh |= soh != 0D;
                                        // Any nonzero quantity, positive or negative, marks the
                                        // store as having stock for that type.
                                        showTrans |= trans != 0D;
                                        showlayby |= layby != 0D;
                                        showRes |= res != 0D;
                                        showIncOrd |= incOrd != 0D;
                                        showCustOrd |= custOrd != 0D;
                                        showCustOrdPacked |= custOrdPacked != 0D;

                                        // A SKU appearing twice in one warehouse overwrites its
                                        // cell, but both entries still count toward the row and
                                        // total-row sums.
                                        row.put(sku.getAttribute("skuidx").getValue(),new Stk(soh,trans,layby,res,incOrd,custOrd,custOrdPacked));

                                        // add stock per store to total row
                                        if (!floorToDoorWhse) {
                                            // Per-SKU column totals across kept store rows. The
                                            // first store to report a SKU creates the Stk, and
                                            // later stores add to it.
                                            Stk skutot = (Stk)data.elementAt(TOTAL_ROW).get(sku.getAttribute("skuidx").getValue());
                                            if (skutot == null) {
                                                skutot = new Stk(soh,trans,layby,res,incOrd,custOrd,custOrdPacked);
                                                data.elementAt(TOTAL_ROW).put(sku.getAttribute("skuidx").getValue(),skutot);
                                            }
                                            else {
                                                skutot.soh += soh;
                                                skutot.trans += trans;
                                                skutot.layby += layby;
                                                skutot.res += res;
                                                skutot.incOrd += incOrd;
                                                skutot.custOrd += custOrd;
                                                skutot.custOrdPacked += custOrdPacked;
                                            }
                                        }
                                    }
                                    // The row's Total column holds the sums over its SKUs.
                                    row.put(TOTAL,new Stk(sohTotal,transTotal,laybyTotal,resTotal,incOrdTotal,custOrdTotal,custOrdPackedTotal));

                                    // add the row for a store (the floor to door row is already in the data)
                                    if (!floorToDoorWhse) {
                                        // The row must be added before the pointers, because
                                        // addRowPointer inserts data.size()-1 as the new row's
                                        // index.
                                        data.add(row);

                                        // add row pointers
                                        addRowPointer(sohRowNums,sohTotal, StockType.SOH, store, showSoh);
                                        // The same data row is offered to each type's vector. Each
                                        // call sorts it by that type's total and skips it where
                                        // the show flag is false (except for the own store).
                                        addRowPointer(transRowNums,transTotal, StockType.IN_TRANSIT, store, showTrans);
                                        addRowPointer(laybyRowNums, laybyTotal, StockType.LAYBY, store, showlayby);
                                        addRowPointer(resRowNums,resTotal, StockType.RESERVED, store, showRes);
                                        addRowPointer(incOrdRowNums, incOrdTotal, StockType.INCOMING_ORDERS, store, showIncOrd);
                                        addRowPointer(custOrdRowNums, custOrdTotal, StockType.CUST_ORDERS, store, showCustOrd);
                                        addRowPointer(custOrdPackedRowNums, custOrdPackedTotal, StockType.CUST_ORDERS_PACKED, store, showCustOrdPacked);

                                        // Grand totals sum kept store rows only, matching the
                                        // per-SKU total row.
                                        sohGrandTotal += sohTotal;
                                        transGrandTotal += transTotal;
                                        laybyGrandTotal += laybyTotal;
                                        resGrandTotal += resTotal;
                                        incOrdGrandTotal += incOrdTotal;
                                        custOrdGrandTotal += custOrdTotal;
                                        custOrdPackedGrandTotal += custOrdPackedTotal;
                                    }
                                }
                                // make sure to add the row pointer to the logged in store
                                addStorePointer(sohRowNums);
                                // Runs after every warehouse is processed, so the own store ends
                                // up first in each vector even when it had no stock of that type.
                                addStorePointer(transRowNums);
                                addStorePointer(laybyRowNums);
                                addStorePointer(resRowNums);
                                addStorePointer(incOrdRowNums);
                                addStorePointer(custOrdRowNums);
                                addStorePointer(custOrdPackedRowNums);

                                // The grand totals fill the Total cell of the total row.
                                data.elementAt(TOTAL_ROW).put(TOTAL, new Stk(sohGrandTotal, transGrandTotal, 
                                    laybyGrandTotal, resGrandTotal, incOrdGrandTotal, custOrdGrandTotal, custOrdPackedGrandTotal));

                                fireTableDataChanged();
                            }
                        } catch (Exception e) {
                            // Errors here include conversion failures and null attributes; the
                            // grid keeps whatever was built before the failure.
                            PosUtils.logError(e);
                        }
                    }
                }
                else {
                    // A null result is treated as being offline and reported to the user; the grid
                    // stays reset and empty.
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("must_be_online"),StoreParams.res.getString("Offline"), -1, 0);
                }
            }
            
            // Runs in both branches, so the price label follows the selected column after a type
            // switch or a reload.
            showPrice(tblStk.getSelectedColumn());
        }
        
        private String buildStoreNameAddress(StkEnquiryStore store) {
            StringBuilder nameBuilder = new StringBuilder();
            String storeName = store.getStoreName();
            if(storeName != null) {
                nameBuilder.append(storeName);
            }
            String storeAdrs1 = store.getStoreAdrs1();
            if(storeAdrs1 != null && !storeAdrs1.isEmpty()) {
                nameBuilder.append("\t-").append(storeAdrs1);
            }
            String storeAdrs2 = store.getStoreAdrs2();
            if(storeAdrs2 != null && !storeAdrs2.isEmpty()) {
                nameBuilder.append(", ").append(storeAdrs2);
            }
            String storeCity = store.getStoreCity();
            if(storeCity != null && !storeCity.isEmpty()) {
                nameBuilder.append(", ").append(storeCity);
            }
            String storeState = store.getStoreState();
            if(storeState != null && !storeState.isEmpty()) {
                nameBuilder.append(", ").append(storeState);
            }
            String storePostal = store.getStorePostal();
            if(storePostal != null && !storePostal.isEmpty()) {
                nameBuilder.append(", ").append(storePostal);
            }
            String storeTele = store.getStoreTele();
            if(storeTele != null && !storeTele.isEmpty()) {
                nameBuilder.append(" - Ph: ").append(storeTele);
            }
            
            return nameBuilder.toString();
        }
        
        /**
         * Inserts the newest data row (data.size()-1) into rowNums by the configured sort,
         * scanning from the top and inserting before the first row it should precede. Existing
         * own-store pointers are passed over in the scan. The own store itself is always put at
         * index 0, even when addRow is false; other stores are added only when addRow is true.
         */
        private void addRowPointer(Vector<Integer> rowNums, double totalToAdd, StockType stockType, StkEnquiryStore storeToAdd, boolean addRow) {
            // add row pointer
            // we add row pointers, and not the row themselves,
            // then we can sort them all without having to do any physical
            // (and complicated) movement of the rows themselves.
            if (addRow && (storeToAdd.getWidx() != ownStore.getWidx())) {
                int i;
                for (i = 0; i < rowNums.size(); i++) {
                    // The value compared is the existing row's total for this vector's stock type.
                    Stk stkTotal = (Stk)data.elementAt(rowNums.elementAt(i)).get(TOTAL);
                    StkEnquiryStore store = (StkEnquiryStore)data.elementAt(rowNums.elementAt(i)).get(STORE);
                    double val;
                    switch (stockType) {
                        case IN_TRANSIT:
                            val = stkTotal.trans;
                            break;
                        case LAYBY:
                            val = stkTotal.layby;
                            break;
                        case RESERVED:
                            val = stkTotal.res;
                            break;
                        case INCOMING_ORDERS:
                            val = stkTotal.incOrd;
                            break;
                        case CUST_ORDERS:
                            val = stkTotal.custOrd;
                            break;
                        case CUST_ORDERS_PACKED:
                            val = stkTotal.custOrdPacked;
                            break;
                        case SOH:
                            val = stkTotal.soh;
                            break;
                        default:
                            val = 0D;
                    }
                    // the logged in store should always be sorted at the top and will be dealt with later
                    if (store.getWidx() != ownStore.getWidx()) {
                        
                        // Descending by total. For example, with existing totals 9, 5, 2 and a new
                        // total of 6, the scan stops at 5 and inserts at index 1. Equal totals go
                        // after the existing rows.
                        if (settings.getSortBy() == StkEnquirySettings.SortBy.TOTAL_STOCK) {
                            if (val < totalToAdd) {
                                rowNums.insertElementAt(data.size()-1,i);
                                break;
                            }                        
                        }                     
                        else if (settings.getSortBy() == StkEnquirySettings.SortBy.WHSE_CODE) {                            
                            // Ascending by store code using String.compareTo, so it is
                            // case-sensitive; equal codes go after existing rows.
                            if (storeToAdd.getStoreCode().compareTo(store.getStoreCode()) < 0) {
                                rowNums.insertElementAt(data.size()-1,i);
                                break;
                            }
                        }
                        else if (settings.getSortBy() == StkEnquirySettings.SortBy.WHSE_NAME) {                            
                            // Ascending by store name, with the same tie rule as store code.
                            if (storeToAdd.getStoreName().compareTo(store.getStoreName()) < 0) {
                                rowNums.insertElementAt(data.size()-1,i);
                                break;
                            }
                        }
                        else if (settings.getSortBy() == StkEnquirySettings.SortBy.WHSE_REF) {                            
                            // Groups by reference name. Within the same group, rows are ordered by
                            // descending total. A new row in the own store's group goes before the
                            // first row of any other group. A row in another group goes before a
                            // lexically later group, unless that group is the own store's.
                            int stringCompare = storeToAdd.getDisplayRefName().compareTo(store.getDisplayRefName());
                            // A compareTo result of 0 means the same reference group, so the total
                            // decides the position.
                            if (stringCompare == 0) {
                                if (val < totalToAdd) {
                                    rowNums.insertElementAt(data.size()-1,i);
                                    break;
                                }   
                            }
                            else if (storeToAdd.getDisplayRefName().equals(ownStore.getDisplayRefName())) {                            
                                // If the row to add matches own ref group then we always sort it above other ref groups.
                                rowNums.insertElementAt(data.size()-1,i);
                                // Stops the scan; the row was inserted just above.
                                break;
                            }
                            // If the store to add does not match own ref group, but the next does, we sort it after
                            else if (stringCompare < 0 && !store.getDisplayRefName().equals(ownStore.getDisplayRefName())) {                            
                                // The new row goes ahead of a lexically later group, but never
                                // ahead of the own store's group.
                                rowNums.insertElementAt(data.size()-1,i);
                                break;
                            }
                        }
                        
                    }
                }
                // if we get to the end, just add it.
                if (i == rowNums.size()) {
                    // If no position was found the loop ran to the end, so the row is appended.
                    rowNums.add(new Integer(data.size()-1));
                }
            }
            else if (storeToAdd.getWidx() == ownStore.getWidx()) {
                // always make sure that the logged in store is sorted to the top
                rowNums.insertElementAt(new Integer(data.size()-1), 0);
            }
        }
        
        /**
         * Makes sure the vector starts with the own store. If it does not, it borrows the own
         * store's data index from the first vector, in a fixed order, whose head is the own store.
         * Failing that, it creates an empty placeholder row for the own store. Because SOH is
         * processed first, a placeholder made for SOH is then borrowed by every later vector.
         */
        private void addStorePointer(Vector<Integer> rowNums) {
             // make sure we add the row pointer for the logged in store
            if (rowNums.size() == 0 || 
                ((StkEnquiryStore)data.elementAt(rowNums.elementAt(0)).get(STORE)).getWidx() != ownStore.getWidx()) {
                // add the row from another stock type, or add a blank one with own store
                if (sohRowNums.size() > 0 && ((StkEnquiryStore)data.elementAt(sohRowNums.elementAt(0)).get(STORE)).getWidx() == ownStore.getWidx()) {
                    // add the soh store row
                    rowNums.insertElementAt(sohRowNums.elementAt(0),0);
                }
                else if (transRowNums.size() > 0 && ((StkEnquiryStore)data.elementAt(transRowNums.elementAt(0)).get(STORE)).getWidx() == ownStore.getWidx()) {
                    // add the trans store row
                    rowNums.insertElementAt(transRowNums.elementAt(0),0);
                }
                else if (laybyRowNums.size() > 0 && ((StkEnquiryStore)data.elementAt(laybyRowNums.elementAt(0)).get(STORE)).getWidx() == ownStore.getWidx()) {
                    // add the layby store row
                    rowNums.insertElementAt(laybyRowNums.elementAt(0),0);
                }
                else if (resRowNums.size() > 0 && ((StkEnquiryStore)data.elementAt(resRowNums.elementAt(0)).get(STORE)).getWidx() == ownStore.getWidx()) {
                    // add the reserved store row
                    rowNums.insertElementAt(resRowNums.elementAt(0),0);
                }
                else if (incOrdRowNums.size() > 0 && ((StkEnquiryStore)data.elementAt(incOrdRowNums.elementAt(0)).get(STORE)).getWidx() == ownStore.getWidx()) {
                    // add the incoming orders store row
                    rowNums.insertElementAt(incOrdRowNums.elementAt(0),0);
                }
                else if (custOrdRowNums.size() > 0 && ((StkEnquiryStore)data.elementAt(custOrdRowNums.elementAt(0)).get(STORE)).getWidx() == ownStore.getWidx()) {
                    // add the customer orders store row
                    rowNums.insertElementAt(custOrdRowNums.elementAt(0),0);
                }
                else if (custOrdPackedRowNums.size() > 0 && ((StkEnquiryStore)data.elementAt(custOrdPackedRowNums.elementAt(0)).get(STORE)).getWidx() == ownStore.getWidx()) {
                    // add the packed customer orders store row
                    rowNums.insertElementAt(custOrdPackedRowNums.elementAt(0),0);
                }
                else {
                    // create a fake row, with no data, but with the logged in store
                    data.add(new Hashtable(getColumnCount()));
                    // The placeholder has store, details and reference entries but no Stk values,
                    // so each quantity cell, Total included, renders empty.
                    data.elementAt(data.size()-1).put(STORE,ownStore);
                    String name = buildStoreNameAddress(ownStore);

                    data.elementAt(data.size()-1).put(STORE_NAME,name);
                    data.elementAt(data.size()-1).put(STORE_REF, ownStore.getDisplayRefName());
                    // The new placeholder's index is put at the top of this vector.
                    rowNums.insertElementAt(new Integer(data.size()-1),0);
                }
            }   
        }
        
        /**
         * Maps a grid row to its data index through the current type's pointer vector. It returns
         * -1 for a row out of range or a type with no vector, which getValueAt turns into an empty
         * cell.
         */
        public int getDataIndex(int row)
        {   // the data index is the row number on the actual data vector (row zero is total)
            // The range check uses getRowCount, which follows the same stock type, so the
            // elementAt calls below cannot go out of bounds.
            if ((row >= 0)&&(row < getRowCount())) {
                switch (stkType) {
                    case IN_TRANSIT:
                        return transRowNums.elementAt(row);
                    case LAYBY:
                        return laybyRowNums.elementAt(row);
                    case RESERVED:
                        return resRowNums.elementAt(row);
                    case INCOMING_ORDERS:
                        return incOrdRowNums.elementAt(row);
                    case CUST_ORDERS:
                        return custOrdRowNums.elementAt(row);
                    case CUST_ORDERS_PACKED:
                        return custOrdPackedRowNums.elementAt(row);
                    case SOH:
                        return sohRowNums.elementAt(row);
                    default:
                        return -1;
                }
            }
            else {
                return -1;
            }
        }

        /**
         * The grid has exactly as many rows as the current type has pointers. NONE and other
         * unlisted types give 0 rows.
         */
        @Override
        public int getRowCount()
        {
            switch (stkType) {
                case IN_TRANSIT:
                    return transRowNums.size();
                case LAYBY:
                    return laybyRowNums.size();
                case RESERVED:
                    return resRowNums.size();
                case INCOMING_ORDERS:
                    return incOrdRowNums.size();
                case CUST_ORDERS:
                    return custOrdRowNums.size();
                case CUST_ORDERS_PACKED:
                    return custOrdPackedRowNums.size();
                case SOH:
                    return sohRowNums.size();
                default:
                    return 0;
            }
        }

        /**
         * Two store-display columns, one per active size, and Total, added to Store Code.
         */
        @Override
        public int getColumnCount()
        {
            return colNames.size();
        }

        /**
         * Returns the store behind a grid row, or null for a negative row, a type with no vector,
         * or a row whose STORE entry is not a store object. The row must be below getRowCount, or
         * elementAt throws.
         */
        public StkEnquiryStore getWhse(int row)
        {
            if (row >= 0) {
                Integer rownum ;
                switch (stkType) {
                    case IN_TRANSIT:
                        rownum = transRowNums.elementAt(row);
                        break;
                    case LAYBY:
                        rownum = laybyRowNums.elementAt(row);
                        break;
                    case RESERVED:
                        rownum = resRowNums.elementAt(row);
                        break;
                    case INCOMING_ORDERS:
                        rownum = incOrdRowNums.elementAt(row);
                        break;
                    case CUST_ORDERS:
                        rownum = custOrdRowNums.elementAt(row);
                        break;
                    case CUST_ORDERS_PACKED:
                        rownum = custOrdPackedRowNums.elementAt(row);
                        break;
                    case SOH:
                        rownum = sohRowNums.elementAt(row);
                        break;
                    default:
                        return null;
                }
                // Only store rows hold a StkEnquiryStore; the total and floor-to-door rows hold a
                // label string.
                Object store = data.elementAt(rownum).get(STORE);
                if (store instanceof StkEnquiryStore) {
                    return (StkEnquiryStore)store;
                }
            }
            return null;
        }
        
        /**
         * Returns the column's skuidx for columns from FIRST_SKU_COL on, and 0 for the store
         * columns. The Total column returns its negative sentinel, which callers avoid by limiting
         * the column or checking skuidx > 0.
         */
        public long getSkuidx(int col)
        {
            if (col >= FIRST_SKU_COL) {
                Sku sku = colNames.elementAt(col);
                if ((sku != null)&&(sku instanceof Sku)) return sku.skuidx;
            }
            return 0;
        }
        
        /**
         * Price for the selected column. Store columns, the Total column and any other column with
         * a negative index fall back to the first size column. For example, with no sizes, column
         * 0 falls back to column 3, which is Total with a negative index, so the price is 0.
         */
        public double getSkuPrice(int col)
        {
            Sku sku = null;
            if (col >= FIRST_SKU_COL) {
                sku = colNames.elementAt(col);   
                if ((sku == null)||(sku.skuidx<0)) sku = colNames.elementAt(FIRST_SKU_COL);
            }                
            else if (colNames.size() > 3) {
                // colNames is always longer than three after reset, so a store column falls back
                // to the first column after the store columns.
                sku = colNames.elementAt(FIRST_SKU_COL);   
            }  
            if ((sku != null)&&(sku instanceof Sku)&&(sku.skuidx>0)) return sku.skuPrice.getPrice();
            return 0D;
        }

        private Object getDataValue(int index, int col)
        {
            // Stores hold StkEnquiryStore or String values under the sentinel keys, and Stk values
            // under SKU keys.
            Object retval = data.elementAt(index).get(String.valueOf(colNames.elementAt(col).skuidx));

            // A Stk gives the quantity for the current type. Zero shows as blank, anything else is
            // formatted with qtyFormat. For example, soh 3.0 under SOH shows as qtyFormat's text
            // for 3, while soh 0.0 shows blank.
            if (retval instanceof Stk) {
                double val;
                switch (stkType) {
                    case IN_TRANSIT:
                        val = ((Stk)retval).trans;
                        break;
                    case LAYBY:
                        val = ((Stk)retval).layby;
                        break;
                    case RESERVED:
                        val = ((Stk)retval).res;
                        break;
                    case INCOMING_ORDERS:
                        val = ((Stk)retval).incOrd;
                        break;
                    case CUST_ORDERS:
                        val = ((Stk)retval).custOrd;
                        break;
                    case CUST_ORDERS_PACKED:
                        val = ((Stk)retval).custOrdPacked;
                        break;
                    case SOH:
                        val = ((Stk)retval).soh;
                        break;
                    default:
                        val = 0D;
                        break;
                }
                // Blank rather than "0". The selection highlight and getTransactionInfo both treat
                // an empty string as no stock.
                if (val == 0D) {
                    retval = null;
                }
                else retval = StoreParams.qtyFormat.format(val);
            }
            if (retval == null) retval = "";
            return retval;
        }
        
        /**
         * Translates the view row through the pointer vector, so the same data row can sit at
         * different positions under different stock types.
         */
        @Override
        public Object getValueAt(int row,int col)
        {
            Integer rownum = getDataIndex(row);
            // An unmapped row shows an empty cell rather than throwing.
            if (rownum < 0) return "";
            else return getDataValue(rownum,col);
        }
        
        @Override
        public boolean isCellEditable(int row,int col)
        {
            return false;
        }
        
        @Override
        public String getColumnName(int col)
        {
            // Headers are the size values, plus the labels given to the store and Total columns in
            // reset.
            return colNames.elementAt(col).toString();
        }
        
        /**
         * Reads data row 0, whatever the stock type, so the totals table shows column totals for
         * the current type.
         */
        public Object getColumnTotal(int col)
        {
            return getDataValue(TOTAL_ROW,col);
        }
        
        /**
         * Reads data row 1; it is blank unless a floor-to-door warehouse reported stock of the
         * current type.
         */
        public Object getColumnFloorToDoor(int col)
        {
            return getDataValue(FLOOR_TO_DOOR_ROW,col);
        }
    }
    
    /**
     * Keeps the parent frame and its store parameters, which jbInit and every query need. A
     * failure inside jbInit is only logged, which can leave the panel partly built.
     */
    public PaStkEnquiry(PosFrame pfrParent)
    {
        frParent = pfrParent;
        sParams = frParent.sParams;
        try {
            jbInit();
        } catch(Exception ex) {
            PosUtils.logError(ex);
        }
    }

    /**
     * Builds settings and the own store first, because the table model's reset reads both. It then
     * creates the grid, the transaction table and the totals table, lays out the components, and
     * wires the listeners. The grid's model is created here and reset once before tblTotals
     * exists, then again after the layout.
     */
    private void jbInit() throws Exception
    {
        // set defaults
        settings = new StkEnquirySettings();
        // The own store comes from the store index in sParams, with the same settings as every
        // other store row.
        ownStore = new StkEnquiryStore(sParams.getStoreIdx(), settings);
        dateFormatter.setFormat(3, 0);
        
        // The grid highlights the selected size cell in blue bold text when it has a value. The
        // Total column and the store columns never get the highlight.
        tblStk = new PosTable(frParent,new StkEnquiryTableModel()) {
            // True only for the selected row and column, a non-empty value, and a size column (not
            // a store column and not Total, the last column).
            private boolean isSkuSelected(Object value,int row,int column)
            {
                    return ((value != null)
                    &&(!value.equals(""))
                    &&(row == tblStk.getSelectedRow())
                    &&(column == tblStk.getSelectedColumn())
                    &&(column < getColumnCount()-1)
                            &&(column >= StkEnquiryTableModel.FIRST_SKU_COL));
            }
            
            // Blue text marks the cell the sell and order actions will use.
            @Override
            public Color getDisplayForegroundAt(Object value,int row,int column)
            {   // blue for the selected item
                if (isSkuSelected(value,row,column)) return Colours.BLUE;
                else return renderer.defaultColour;
            }
            
            // Bold is used with the blue text for the same selected cell.
            @Override
            public Font getDisplayFontAt(Object value,int row,int column)
            {   // bold font for selected items
                if (isSkuSelected(value,row,column)) return Fonts.BoldText;
                else return renderer.getFont();
            }
        };
        // Draws a border round the selected cell, because the highlight applies only to cells with
        // values.
        tblStk.renderer.setShowSelectedCellBorder(true);
        // tblSec must exist before reset, which clears its rows.
        tblSec = new TransTable(frParent);
        // The first reset builds the empty model columns. tblTotals is still null here, so
        // setupTable skips copying its renderer.
        reset();

        // setup the totals table
        TotalsTableModel totalsTableModel = new TotalsTableModel(tblStk.getModel()){
            // The totals model forwards row 0 to the grid model's column totals and row 1 to its
            // floor-to-door values. Both follow the grid's current stock type.
            @Override
            public Object getValueAt(int row,int col){
                if (row == TOT_TABLE_TOTAL_ROW) return ((StkEnquiryTableModel)tblStk.getModel()).getColumnTotal(col);
                else if (row == TOT_TABLE_FTD_ROW) return ((StkEnquiryTableModel)tblStk.getModel()).getColumnFloorToDoor(col);
                else return "";
            }
            
            // The floor-to-door row appears only for stock on hand when floor-to-door ordering is
            // in use; otherwise there is only the total row.
            @Override
            public int getRowCount()
            {
                return ((currentStockType == StockType.SOH) && usingFloorToDoor) ? 2 : 1;
            }
        };
        
        // Blue text marks a selected, non-empty size cell in the floor-to-door row. The total row,
        // the store columns and the Total column never turn blue.
        tblTotals = new TotalsTable(frParent, tblStk, totalsTableModel) {
            
            @Override
            public Color getDisplayForegroundAt(Object value,int row,int column)
            {   // blue for the selected floor to door item
                if (!((value == null) || value.equals("")
                    || (row != tblTotals.getSelectedRow()) || (column != tblTotals.getSelectedColumn())
                    || (column >= getColumnCount() - 1) || column < PaStkEnquiry.StkEnquiryTableModel.FIRST_SKU_COL
                    || row != PaStkEnquiry.StkEnquiryTableModel.FLOOR_TO_DOOR_ROW)) {
                    return Colours.BLUE;
                }
                return renderer.defaultColour;
            }
        };
        
        // The totals table can take focus and row selection, so the floor-to-door row can be
        // chosen for ordering.
        tblTotals.setFocusable(true);
        tblTotals.setRowSelectionAllowed(true);
        tblTotals.renderer.setShowSelectedCellBorder(true);
        // Choosing a substitute reloads the panel for that colour through populateClr, which
        // validates it first.
        substitutePanel.setSelectedSubstituteHandler(sub -> {
            populateClr(sub.getClrIdx());
        });

        border = BorderFactory.createLineBorder(Colours.GREY,1);

        // Gaining focus selects the field's text and shows the product-search status message.
        tfBarcode.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                tfBarcode_focusGained(e);
            }
        });
        // Pressing action in the barcode field tries the text as a product code through StyleLine.
        tfBarcode.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                tfBarcode_actionPerformed(e);
            }
        });
        // Lets the barcode field take focus when asked, for example after a stock adjustment.
        tfBarcode.setRequestFocusEnabled(true);
        
        lProd.setText(StoreParams.res.getString("Product")+" ");
        setLayout(gridBagLayout);
        lClr.setText(StoreParams.res.getString("Colour")+" ");
        cbClr.setFieldWidth(200);
        // A colour selection reloads the grid, except while setClrs is rebuilding the list.
        cbClr.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                cbClr_itemStateChanged(e);
            }
        });
        // The focus and mouse listeners only update the status bar.
        cbClr.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                cbClr_focusGained(e);
            }
        });
        cbClr.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                cbClr_mouseEntered(e);
            }
            @Override
            public void mouseExited(MouseEvent e) {
                cbClr_mouseExited(e);
            }
        });
        // A fixed 180×40 size keeps the stock type label the same width whatever text it shows.
        lStkType.setBorder(border);
        lStkType.setMaximumSize(new Dimension(180, 40));
        lStkType.setMinimumSize(new Dimension(180,40));
        lStkType.setPreferredSize(new Dimension(180,40));
        lStkType.setHorizontalAlignment(SwingConstants.CENTER);
        lPrice.setHorizontalAlignment(SwingConstants.RIGHT);
        
        // The filter field is as wide as the colour combo and shows a hint when empty.
        txtStoreFilter.setFieldWidth(200);
        txtStoreFilter.setHint(SP.getRS("Store_Address_Filter"));
        
        // Top row, left to right: store filter, product label and field, colour label and combo,
        // style description, price, stock type. The style description is the only cell with
        // horizontal weight, so it takes the spare width.
        add(storeSearchPanel,
            new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
            new Insets(10,10,0,0),0,0));
        add(lProd,
            new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
            new Insets(10,10,0,0),0,0));
        add(barcodeSearchPanel,
            new GridBagConstraints(2,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
            new Insets(10,0,0,0),0,0));
            add(lClr,
            new GridBagConstraints(3,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
            new Insets(10,10,0,0),0,0));
        add(cbClr,
            new GridBagConstraints(4,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
            new Insets(10,0,0,0),0,0));
        // weightx 1.0 here pushes the price and stock type labels to the right edge.
        add(lStyleDesc,
            new GridBagConstraints(5,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
            new Insets(10,10,0,0),0,0));
        add(lPrice,
            new GridBagConstraints(6,0,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,
            new Insets(10,10,0,0),0,0));
        add(lStkType,
            new GridBagConstraints(7,0,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,
            new Insets(10,10,0,10),0,0));

        // Column 0 stacks the grid, the totals strip and the transaction table, with vertical
        // weights 2, 0 and 1. The substitute panel sits in column 1 and spans all three rows.
        JPanel tblPanel = new JPanel(new GridBagLayout());     
        
        // The grid gets twice the extra height given to the transaction table.
        tblPanel.add(tblStk.getScrollPane(),
            new GridBagConstraints(0, 0, 1, 1, 1.0, 2.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));    
        tblPanel.add(tblTotals.getScrollPane(),
            new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, 
            new Insets(0, 0, 0, 0), 0, 0));
        tblPanel.add(tblSec.getScrollPane(),
            new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
            new Insets(5, 0, 0, 0), 0, 0));
        // Spans the three table rows (gridheight 3) on the right-hand side.
        tblPanel.add(substitutePanel,
            new GridBagConstraints(1, 0, 1, 3, 0.0, 3.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, 
            new Insets(0, 0, 0, 0), 0, 0));
        // Spans seven of the top row's eight cells, leaving the stock type label's column out of
        // its width.
        add(tblPanel,
            new GridBagConstraints(0, 1, 7, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
            new Insets(10, 10, 0, 10), 0, 0));
        
        // The label starts empty. filterByStores reads it to work out the current type, and empty
        // text falls back to SOH.
        lStkType.setText("");
        currentStockType = StockType.SOH;
        // The second reset runs now that tblTotals exists, so setupTable copies the grid
        // renderer's formats to the totals table.
        reset();
        // The transaction table is hidden for stock on hand. getTransactionInfo tests its
        // visibility to decide whether to query.
        tblSec.getScrollPane().setVisible(false);
        tblSec.setVisible(false);
        
        // Row changes refresh the transaction table. While a stock-on-hand selection is still
        // adjusting, the footer button is set back to sell and the totals selection is cleared, so
        // only one table holds a selection.
        tblStk.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // It returns at once unless the transaction table is visible and the cell has
                // changed.
                getTransactionInfo();
                 // This is just to clear tblTotals for the floor to door row, we don't need
                // to do this for tblSec.
                if (e.getValueIsAdjusting() && currentStockType == StockType.SOH) {
                    ((PaStkEnquiryFoot)frParent.paFoot).bLink.setText(StoreParams.res.getString("F7_Sell"));
                    tblTotals.clearSelection();
                }
            }
        });
        
        // Column changes update the price label and the transaction table.
        tblStk.getColumnModel().getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {                     
                // The price follows the grid's selected column; showPrice blanks it for stock
                // types other than SOH.
                showPrice(tblStk.getSelectedColumn());
                getTransactionInfo();
            }
        });
        
        // Double-click selling applies only to stock on hand; for other types, tblSec's own
        // double-click handler opens the transaction.
        tblStk.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (currentStockType == StockType.SOH) {
                    if (e.getClickCount() > 1) {
                       ((FrStkEnquiry)frParent).openItem();
                    }
                }
            }
        });
        
        // Single selection keeps getSelectedRow and getSelectedColumn pointing at the one cell the
        // actions use.
        tblStk.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Below are the listeners for tblTotals for clearing the selections in itself and the main table based on the context

        tblTotals.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener()
        {
            // Only adjusting events are handled, so the clearSelection calls below do not
            // retrigger this logic. For SOH, choosing the floor-to-door row makes the footer
            // button order and clears the grid. Choosing the total row clears the totals selection
            // again, so it cannot stay selected. For other types, any totals selection is cleared.
            @Override
            public void valueChanged(ListSelectionEvent e)
            { 
                if (e.getValueIsAdjusting()) {
                    if (currentStockType == StockType.SOH) {
                        // set the button text to F7_Order if the row selected is the FLOOR_TO_DOOR_ROW, otherwise set the button text to F7_Sell
                        if (tblTotals.getSelectedRow() == PaStkEnquiry.StkEnquiryTableModel.FLOOR_TO_DOOR_ROW) {
                            ((PaStkEnquiryFoot)frParent.paFoot).bLink.setText(StoreParams.res.getString("F7_Order"));
                            // Clears the grid so that getSelectedSku falls back to the totals
                            // column and openItem takes the order branch.
                            tblStk.clearSelection();
                        }
                        else {
                            ((PaStkEnquiryFoot)frParent.paFoot).bLink.setText(StoreParams.res.getString("F7_Sell"));
                            tblTotals.clearSelection();                       
                        }
                    }
                    else {
                        tblTotals.clearSelection();
                    }
                }            
            }
        });
        
        // Selecting a column in the totals strip shows that size's price, for SOH only.
        tblTotals.getColumnModel().getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {                     
                if (currentStockType == StockType.SOH) {
                    showPrice(tblTotals.getSelectedColumn());
                }
            }
        });

        // A double-click opens an order only on the floor-to-door row under SOH.
        tblTotals.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (currentStockType == StockType.SOH && e.getClickCount() > 1 
                        // Double click only applies to the FLOOR_TO_DOOR_ROW
                        && tblTotals.getSelectedRow() == PaStkEnquiry.StkEnquiryTableModel.FLOOR_TO_DOOR_ROW) {
                   ((FrStkEnquiry)frParent).openItem();
                }
            }
        });

        // The totals table also allows one cell at a time, matching the grid.
        tblTotals.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Set up the focus traversal order manually
        setFocusCycleRoot(true);
        
        // The focus order list runs from the product field to the colour combo, the grid and the
        // transaction table, then the product field again and the frame's sign-in button. The
        // panel is its own focus cycle root, so this policy governs tabbing inside it.
        Vector<java.awt.Component> v = new Vector<>();
        v.add((Component)tfBarcode);
        v.add((Component)cbClr);
        v.add((Component)tblStk);
        v.add((Component)tblSec);
        v.add((Component)tfBarcode);
        v.add((Component)frParent.paHead.signInButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);
    }
    
    /**
     * Applies the store filter by reloading the grid. reset sets the model's colour to 0, so the
     * model's populate always queries again and applies the new filter even though forceRefresh is
     * false. The stock type is recovered by matching the stock type label against the localised
     * labels; no match, including the empty label, gives SOH.
     */
    private void filterByStores(String filter) {
        // Upper-casing here matches the upper-cased store fields compared in the model.
        strStoreFilter = filter.toUpperCase();
        reset();
        // Populate the grid table again
        StockType stockType = StockType.SOH;
        String strStcokType = lStkType.getText();
        if (strStcokType.equals(StoreParams.res.getString("In_Transit"))) {
            stockType = StockType.IN_TRANSIT;
        } else if (strStcokType.equals(StoreParams.res.getString("Layby"))) {
            stockType = StockType.LAYBY;
        } else if (strStcokType.equals(StoreParams.res.getString("Reserved"))) {
            stockType = StockType.RESERVED;
        } else if (strStcokType.equals(StoreParams.res.getString("Inc_Orders"))) {
            stockType = StockType.INCOMING_ORDERS;
        } else if (strStcokType.equals(StoreParams.res.getString("Cust_Orders"))) {
            stockType = StockType.CUST_ORDERS;
        } else if (strStcokType.equals(StoreParams.res.getString("Cust_Orders_Packed"))) {
            stockType = StockType.CUST_ORDERS_PACKED;
        }      
        // The outer populate does nothing if no colour is selected; the grid then stays empty
        // after the reset above.
        populate(stockType, false);
    }
    
    /**
     * Styles the grid after each structure change: store columns left-aligned and sized or hidden
     * by settings, size columns centred with qtyFormat, and Total right-aligned. A column is
     * hidden by setting its minimum and maximum width to 0, so it stays in the model and keeps the
     * fixed column indices.
     */
    private void setupTable()
    {   // columns are store code, store details, store ref, sizevals..., then Total
        // The check holds after every reset, which always builds at least four columns.
        if (tblStk.getColumnCount() > StkEnquiryTableModel.FIRST_SKU_COL) {
            tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_COL).setHeaderRenderer(tblStk.headerLeftRen);
            tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_NAME_COL).setHeaderRenderer(tblStk.headerLeftRen);
            tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_REF_COL).setHeaderRenderer(tblStk.headerLeftRen);
            
            if (settings.isShowWhseCode()) {
                tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_COL).setMinWidth(100);
                tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_COL).setPreferredWidth(140);
            }
            else {
                tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_COL).setMinWidth(0);
                tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_COL).setMaxWidth(0);
            }
            
            if (settings.isShowWhseName()) {
                tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_NAME_COL).setMinWidth(100);
                tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_NAME_COL).setPreferredWidth(180);
            }
            else {
                tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_NAME_COL).setMinWidth(0);
                tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_NAME_COL).setMaxWidth(0);
            }
            
            if (settings.isShowWhseRef()) {
                tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_REF_COL).setMinWidth(100);
                tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_REF_COL).setPreferredWidth(180);
            }
            else {
                tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_REF_COL).setMinWidth(0);
                tblStk.getColumnModel().getColumn(StkEnquiryTableModel.STORE_REF_COL).setMaxWidth(0);
            }
            
            // Stops before the last column, which is Total and is styled separately.
            for (int i = StkEnquiryTableModel.FIRST_SKU_COL; i < tblStk.getColumnModel().getColumnCount()-1; i++) {
                tblStk.getColumnModel().getColumn(i).setHeaderRenderer(tblStk.headerCenterRen);
                tblStk.renderer.setColumnFormat(i,StoreParams.qtyFormat,SwingConstants.CENTER);
                tblStk.getColumnModel().getColumn(i).setMinWidth(50);
            }
            tblStk.getColumnModel().getColumn(tblStk.getColumnCount()-1).setHeaderRenderer(tblStk.headerRightRen);
            tblStk.renderer.setColumnFormat(tblStk.getColumnCount()-1,StoreParams.qtyFormat,SwingConstants.RIGHT);
            tblStk.getColumnModel().getColumn(tblStk.getColumnCount()-1).setMinWidth(50);
            
            // tblTotals is null during the first reset in jbInit. Afterwards, the totals strip
            // gets the same column formats as the grid.
            if (tblTotals != null) {
                tblStk.renderer.copyContents(tblTotals.renderer);
            }
        }
    }
    
    /**
     * Keeps the loaded data when the colour has not changed.
     */
    public void populate(StockType pstkType)
    {
        populate(pstkType, false);
    }
    
    /**
     * Switches the panel to a stock type and, through the model, reloads or just re-views the
     * grid. It shows or hides the transaction table, sets the stock type label, and sets the
     * footer button's text and enabled state for the type. Then it refreshes the substitutes and
     * the frame's stock adjustment button. populating is cleared in every case, even when no
     * colour is selected and nothing else happens.
     */
    public void populate(StockType pstkType, boolean forceRefresh)
    {
        try {
            // Without a colour there is nothing to query, so the type is not changed either.
            if (cbClr.getSelectedItem() != null) {
                currentStockType = pstkType;
                // -1 cannot match a real SKU or warehouse, so the next selection always reloads
                // the transactions.
                prevskuidx = -1;
                prevwidx = -1;
                // Auto-resize is switched off while columns are rebuilt; reset switches it back to
                // fitting all columns.
                tblStk.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

                ((PaStkEnquiryFoot)frParent.paFoot).bLink.setEnabled(true);

                // For SOH the button sells from the selected store; the transaction table is
                // hidden.
                if (currentStockType == StockType.SOH) {
                    lStkType.setText(StoreParams.res.getString("Stock_on_Hand"));
                    ((PaStkEnquiryFoot)frParent.paFoot).bLink.setText(StoreParams.res.getString("F7_Sell"));
                    tblSec.getScrollPane().setVisible(false);
                    tblSec.setVisible(false);
                }
                else {
                    // setup must run before the model reloads, so the columns match
                    // currentStockType by the time getTransactionInfo fills rows.
                    tblSec.getScrollPane().setVisible(true);
                    tblSec.setVisible(true);
                    tblSec.setup(currentStockType);

                    // For in-transit, incoming orders and both customer order types the button is
                    // disabled; only SOH, layby and reserved keep it enabled.
                    if (currentStockType == StockType.IN_TRANSIT) {
                        lStkType.setText(StoreParams.res.getString("In_Transit"));
                        ((PaStkEnquiryFoot)frParent.paFoot).bLink.setText(StoreParams.res.getString("F7_Sell"));
                        ((PaStkEnquiryFoot)frParent.paFoot).bLink.setEnabled(false);
                    }
                    else if (currentStockType == StockType.LAYBY) {
                        // Layby switches the button to a layby update, which openItem handles
                        // through the menu with the docket number.
                        lStkType.setText(StoreParams.res.getString("Layby"));
                        ((PaStkEnquiryFoot)frParent.paFoot).bLink.setText(StoreParams.res.getString("F7_Layby_Update"));
                    }
                    else if (currentStockType == StockType.RESERVED) {
                        lStkType.setText(StoreParams.res.getString("Reserved"));
                        ((PaStkEnquiryFoot)frParent.paFoot).bLink.setText(StoreParams.res.getString("F7_Sell"));
                    }
                    else if (currentStockType == StockType.INCOMING_ORDERS) {
                        lStkType.setText(StoreParams.res.getString("Inc_Orders"));
                        ((PaStkEnquiryFoot)frParent.paFoot).bLink.setText(StoreParams.res.getString("F7_Sell"));
                        ((PaStkEnquiryFoot)frParent.paFoot).bLink.setEnabled(false);
                    }
                    else if (currentStockType == StockType.CUST_ORDERS) {
                        lStkType.setText(StoreParams.res.getString("Cust_Orders"));
                        ((PaStkEnquiryFoot)frParent.paFoot).bLink.setText(StoreParams.res.getString("F7_Sell"));
                        ((PaStkEnquiryFoot)frParent.paFoot).bLink.setEnabled(false);
                    }
                    else if (currentStockType == StockType.CUST_ORDERS_PACKED) {
                        lStkType.setText(StoreParams.res.getString("Cust_Orders_Packed"));
                        ((PaStkEnquiryFoot)frParent.paFoot).bLink.setText(StoreParams.res.getString("F7_Sell"));
                        ((PaStkEnquiryFoot)frParent.paFoot).bLink.setEnabled(false);
                    }
                }   
                ((StkEnquiryTableModel)tblStk.getModel()).populate(currentStockType, forceRefresh);
                // Substitutes come from the data just loaded, or are kept from the previous load
                // when only the type changed.
                setSubstitutes(((StkEnquiryTableModel)tblStk.getModel()).getSubstituteClrs());
                ((FrStkEnquiry)frParent).controlStockAdjustmentButton(currentStockType);
            }
        } finally {
            // Clearing populating here lets the next setClrs queue its deferred populate again.
            populating = false;
        }
    }

    /**
     * Selecting all the text lets a scan or typed code replace the previous product.
     */
    void tfBarcode_focusGained(FocusEvent e)
    {
        tfBarcode.selectAll();
        frParent.setStatusMsg(StatusBar.status_EANSearch);
    }

    /**
     * Status text shows only while the pointer is over the combo; mouseExited restores the
     * default.
     */
    void cbClr_mouseEntered(MouseEvent e)
    {
        frParent.setStatusText(StatusBar.status_Clr);
    }

    void cbClr_mouseExited(MouseEvent e)
    {
        frParent.resetStatus();
    }

    /**
     * Uses setStatusMsg, like the barcode field, rather than setStatusText as on mouse entry.
     */
    void cbClr_focusGained(FocusEvent e)
    {
        frParent.setStatusMsg(StatusBar.status_Clr);
    }
    
    /**
     * Reloads for the newly selected colour. reset sets the model's colour to 0, so the model's
     * populate cannot take the same-colour shortcut. The current type is kept in a local and
     * passed back in.
     */
    void cbClr_itemStateChanged(ItemEvent e)
    {
        // Ignores deselection events and the events fired while setClrs fills the combo with
        // search set to false.
        if ((e.getStateChange() == ItemEvent.SELECTED)&&(search)) {
            reset();
            StockType tempstkType = currentStockType;
            // NONE stays until populate sets the type again, so listeners that check for SOH do
            // nothing in between.
            currentStockType = StockType.NONE;
            populate(tempstkType);
        }
    }

    /**
     * Empties the grid (model colour 0, store and Total columns only), the transaction table and
     * the substitute list. Because the model's colour becomes 0, the next populate always queries
     * again.
     */
    public void reset()
    {
        // Column fitting is switched back on for the empty grid; populate switches it off again.
        tblStk.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        ((StkEnquiryTableModel)tblStk.getModel()).reset(0);
        // Clears the transaction rows without changing their columns.
        tblSec.clearRows();
        substitutePanel.setProducts(null);
    }
    
    /**
     * Loads the transactions behind the selected grid cell, but only while the transaction table
     * is visible, that is, for stock types other than SOH. The query runs only when the SKU,
     * warehouse or type differs from the last load, and only for a real SKU and store whose cell
     * is not blank. It uses the frame's effective stock type.
     */
    private void getTransactionInfo()
    {   // stktrans query: skuidx,widx,stockType,memidx
        // For SOH the table is hidden, so no query runs.
        if (tblSec.getScrollPane().isVisible()) {
            int row = tblStk.getSelectedRow();
            int col = tblStk.getSelectedColumn();
            
            if ((row >= 0)&&(col >= StkEnquiryTableModel.FIRST_SKU_COL)) {

                // The Total column gives a negative skuidx, which fails the skuidx > 0 test below.
                long skuidx = ((StkEnquiryTableModel)tblStk.getModel()).getSkuidx(col);
                StkEnquiryStore whse = ((StkEnquiryTableModel)tblStk.getModel()).getWhse(row);
                // The total row and other rows without a store give widx 0, so no query runs for
                // them.
                long widx = (whse != null ? whse.getWidx() : 0);

                // The stored SKU and warehouse are updated before the query, so a failed or empty
                // query is not retried until the selection changes.
                if ((skuidx != prevskuidx)||(widx != prevwidx)||(currentStockType != tblSec.tableStockType)) {
                    prevskuidx = skuidx;
                    prevwidx = widx;
                    tblSec.clearRows();
                    
                    // A blank cell means zero stock for this type, so there are no transactions to
                    // list.
                    if ((skuidx > 0)&&(widx > 0)&&(!tblStk.getValueAt(row,col).equals(""))) {
                        // The query's third value is the frame's effective stock type, the same
                        // mapping the model uses for incoming quantities.
                        StockType tranType = ((FrStkEnquiry)frParent).getEffectiveStockType(currentStockType);
                        SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("stktrans",
                            skuidx+","+widx+","+tranType+","+frParent.getUser().getMemidx()).getXML();

                        // A null result leaves the table empty; otherwise the XML is passed to
                        // tblSec.populate to fill the rows cleared above.
                        if (SP.sParams.root != null) {
                            tblSec.populate(sParams.root);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Shows the selected SKU's price, only for stock on hand. getSkuPrice falls back to the first
     * size column for store and Total columns. A price of zero or less leaves the label blank.
     */
    private void showPrice(int col)
    {
        lPrice.setText("");
        if (currentStockType == StockType.SOH) {
            double price = 0;
            price = ((StkEnquiryTableModel)tblStk.getModel()).getSkuPrice(col);
            // The price is formatted with the store currency's total format.
            if (price > 0) lPrice.setText(SP.sParams.storeCurrency.formatTotal(price));
        }
    }
    
    /**
     * Refills the colour combo for the style in the barcode field and updates the style
     * description. It then selects initialClrIdx if that colour is listed, or the first colour,
     * and queues a populate on the event thread. Only active colours of an active style are
     * listed, and each must have an active SKU with a non-null barcode, ordered by colour code.
     * With no style in the field, the combo ends up empty and disabled.
     */
    public void setClrs(long initialClrIdx)
    {
        try {
            // Stops cbClr_itemStateChanged from reloading as each colour is added, including the
            // automatic selection of the first one.
            search = false;
            Clr initialItem = null;
            cbClr.removeAllItems();
            
            // Set Style Name and Code
            if (tfBarcode.getidx() > 0) {
                // Only an active style sets the code, name and description; otherwise all three
                // are cleared.
                SqlQuery sql = new SqlQuery(sParams.conn,"SELECT STYLECODE, NAME FROM STYLE "
                    +"WHERE STYLEIDX = "+tfBarcode.getidx()+" AND \"ACTIVE\" = 1 ");
                try {
                    if (sql.next()) {
                        sStyleCode = sql.getString(1);
                        sStyleName = sql.getString(2);
                        lStyleDesc.setText(sStyleName);
                    }
                    else {
                        sStyleCode = null;
                        sStyleName = null;
                        lStyleDesc.setText("");
                    }
                } finally {
                    sql.close();
                }
                
                // Set Clr Name and Code
                sql = new SqlQuery(sParams.conn,
                    "SELECT C.CLRIDX, C.CLRCODE, C.CLRNAME FROM CLR C "
                    +"WHERE C.STYLEIDX = "+tfBarcode.getidx()+" AND C.\"ACTIVE\" = 1 "
                    + "AND exists (select 1 from sku k where k.clridx = c.clridx and k.\"ACTIVE\" = 1 AND EXISTS (SELECT 1 FROM BARCODE B WHERE B.SKUIDX = K.SKUIDX AND B.CODE IS NOT NULL)) ORDER BY C.CLRCODE");
                // Each colour read is added to the combo, and the one matching initialClrIdx is
                // remembered.
                try {
                    while (sql.next()) {
                        Clr clr = new Clr(sql.getLong("CLRIDX"),sql.getString("CLRCODE"),sql.getString("CLRNAME"));
                        cbClr.addItem(clr);

                        // Only a positive initialClrIdx can match, so setClrs(0) always falls back
                        // to the first colour.
                        if ((initialClrIdx > 0)&&(initialClrIdx == clr.clridx)) {
                            initialItem = clr;
                        }
                    }
                } finally {
                    sql.close();
                }
            }
            else {
                // With no style selected, the description is cleared and the combo is left empty.
                sStyleCode = null;
                sStyleName = null;
                lStyleDesc.setText("");
            }

            // The frame redraws its image for the new style before the colour selection below is
            // made.
            frParent.refreshImage();
            search = true;
            // The combo is re-enabled here, then disabled again below when there is zero or one
            // colour.
            cbClr.setEnabled(true);

            if (cbClr.getItemCount() > 0) {
                // search is already true here. If this call changes the selection,
                // cbClr_itemStateChanged also populates at once; the deferred populate then finds
                // that colour loaded and at most switches the type view.
                if (initialItem != null) cbClr.setSelectedItem(initialItem);
                else cbClr.setSelectedIndex(0);
                // A single colour cannot be changed, so the combo is disabled while still showing
                // it.
                if (cbClr.getItemCount() == 1) cbClr.setEnabled(false);

                // Only one deferred populate is queued at a time. The flag is cleared by that
                // populate's finally block.
                if (!populating) {
                    populating = true;
                    // Defer populating until the current event has been handled
                    final StockType tempStockType = currentStockType;
                    // The type to restore is captured before it is set to NONE, so the deferred
                    // call reinstates it.
                    currentStockType = StockType.NONE;
                    // Deferred with invokeLater so the current event, such as validation or a
                    // substitute selection, finishes before the grid queries again.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            populate(tempStockType);
                        }
                    });
                }
            }   
            else {
                // No colours, so the combo is disabled and no populate is queued.
                cbClr.setEnabled(false);
            }
        }
        catch(Exception e1) {
            // A database error is logged. search may then stay false, so colour changes would not
            // reload the grid until the next successful setClrs.
            PosUtils.logError(e1);
        }
    }
    
    /**
     * Treats the typed text as a product code. A valid StyleLine fills the field with its style,
     * skipping re-validation, then resets the grid and rebuilds the colour combo. Empty text or an
     * invalid code does nothing.
     */
    void tfBarcode_actionPerformed(ActionEvent e)
    {
        if (tfBarcode.getText().length() > 0) {
            // The second argument is false; the code does not show what it controls.
            StyleLine style = new StyleLine(tfBarcode.getText(), false, sParams);
            
            if (style.isValid()) {
                // Set before tfBarcode.populate, so a validation triggered by filling the field
                // skips the product check once.
                skipProductValidation = true;
                tfBarcode.populate(style.getStyleidx());
                // Resets before setClrs so the old colour's data is gone before the deferred
                // populate runs.
                reset();
                setClrs(0);
                if (cbClr.isEnabled()) cbClr.requestFocus();
            }
        }
    }
    
    /**
     * Builds a query that finds a colour only if its style, colour and SKU are all active and have
     * a non-null barcode. The style's STKFLAG must also be nonzero, with null counted as zero, and
     * the default-SKU exclusion from sParams is appended. The single placeholder is the colour
     * index, and the select text is passed in by the caller.
     */
    private String generateClrValidationSql(String select)
    {
        return "SELECT "+select
            + " FROM CLR C"
            + " JOIN STYLE S ON C.STYLEIDX = S.STYLEIDX"
            + " JOIN SKU K ON C.CLRIDX = K.CLRIDX"
            + " JOIN BARCODE B ON K.SKUIDX = B.SKUIDX"
            + " WHERE C.CLRIDX = ?"
            // Check all active
            + " AND S.\"ACTIVE\"=1"
            + " AND C.\"ACTIVE\" = 1"
            + " AND K.\"ACTIVE\" = 1"
            // barcode must exist
            + " AND B.CODE IS NOT NULL"
            // Ensure item is stocked
            + " AND COALESCE(S.STKFLAG, 0) <> 0 "
            // Exclude any default products
            + sParams.sExcludeDefSkusWhere;
    }
    
    /**
     * Turns the substitute colour indices into panel entries with their style codes. Colours that
     * fail the colour validation query are left out. A null or empty list clears the panel, and a
     * database error logs and shows whatever was collected before it.
     */
    private void setSubstitutes(List<Long> substituteClrIdxs)
    {
        // A null or empty list skips the database entirely.
        if ((substituteClrIdxs == null) || (substituteClrIdxs.size() == 0)) {
            substitutePanel.setProducts(null);
            return;
        }
        // Entries keep the order of the indices in the response.
        List<SubstituteProductsPanel.SubstituteProduct> substituteProducts = new Vector<>();
        try {
            // One prepared statement is reused for every colour, with only the parameter rebound.
            PreparedStatement sql = sParams.conn.prepareStatement(generateClrValidationSql("FIRST 1 S.STYLECODE"));
            try {
                for (long clrIdx : substituteClrIdxs) {
                    sql.setLong(1, clrIdx);
                    ResultSet result = sql.executeQuery();
                    try {
                        // Only the first matching row's style code is used.
                        if (result.next()) {
                            substituteProducts.add(new SubstituteProductsPanel.SubstituteProduct(clrIdx, result.getString("STYLECODE")));
                        }
                    } finally {
                        result.close();
                    }
                }
            } finally {
                sql.close();
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        
        // Runs after an SQL error too, so the panel shows the substitutes found up to that point.
        substitutePanel.setProducts(substituteProducts);
    }
    
    /**
     * Switches the panel to a colour chosen by index, for example from the substitute panel. If
     * the colour passes the validation query, its style fills the barcode field without
     * re-validation and setClrs selects that colour. Otherwise an invalid product message is shown
     * and nothing changes.
     */
    public void populateClr(long clrIdx)
    {
        try {
            // FIRST 1 returns at most one row, the style index of the validated colour.
            SqlQuery sql = new SqlQuery(sParams.conn, generateClrValidationSql("FIRST 1 S.STYLEIDX"), clrIdx);
            try {
                if (sql.next()) {
                    // Set before tfBarcode.populate so validation of the field is skipped once.
                    skipProductValidation = true;
                    tfBarcode.populate(sql.getLong("STYLEIDX"));
                    setClrs(clrIdx);
                } else {
                    DlgMessage.showMessage(frParent,
                            SP.getRS("Invalid_Product"),
                            SP.getRS("Error"),
                            0);
                }
            } finally {
                sql.close();
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }
    
    /**
     * Acts on the current selection according to stock type. Layby opens the layby through the
     * menu, using the store number followed by the docket number. Reserved adds the reservation to
     * a sale, for the own store only. SOH starts a sale, or a customer order from the
     * floor-to-door row. The other stock types do nothing.
     */
    public void openItem(PosFrame parentFr)
    {
        if (currentStockType == StockType.LAYBY) {
            if ((tblSec.getSelectedRow() < 0)||(tblSec.getSelectedRow() >= tblSec.getRowCount())) {
                DlgMessage.showMessage(parentFr,StoreParams.res.getString("select_sku_trans"),StoreParams.res.getString("No_Selection"), 1);
            }
            else {
                // The docket key is the selected grid store's number followed by the selected
                // transaction's docket number.
                String docknum = getSelectedStore().getStoreNum();
                docknum += tblSec.getDocketNum(tblSec.getSelectedRow());
                parentFr.menu.populate(frParent,240,docknum);
            }
        }
        else if (currentStockType == StockType.RESERVED) {
            // A transaction row must be selected; otherwise a prompt is shown.
            if ((tblSec.getSelectedRow() < 0)||(tblSec.getSelectedRow() >= tblSec.getRowCount())) {
                DlgMessage.showMessage(parentFr,StoreParams.res.getString("select_sku_trans_res"),StoreParams.res.getString("No_Selection"),1);
            }
            else {
                // Reservations can be taken over only from the own store's row.
                if (getSelectedStore().getWidx() != ownStore.getWidx()) {
                    DlgMessage.showMessage(parentFr, StoreParams.res.getString("own_store"), "", 1);
                }
                else {
                    long skuidx = ((StkEnquiryTableModel) tblStk.getModel()).getSkuidx(tblStk.getSelectedColumn());

                    // The reservation is built from the selected transaction's docket number and
                    // the grid's selected SKU column.
                    SkuReservation reservation = new SkuReservation(tblSec.getDocketNum(tblSec.getSelectedRow()), skuidx, 
                        sParams, false);

                    // Attaches the transaction's person, which may be null when the transaction
                    // had none.
                    reservation.setPerson(tblSec.getPerson(tblSec.getSelectedRow()));

                    // The reservation is added only when getVhidx is positive.
                    if (reservation.getVhidx() > 0) {
                        parentFr.menu.addReservation(parentFr,reservation);
                    }
                }
            }
        }
        else if (currentStockType == StockType.SOH) {
            // getSelectedSku falls back to the totals table's column when no grid column is
            // selected.
            long skuidx = getSelectedSku();
            if (skuidx <= 0) {
                DlgMessage.showMessage(parentFr,StoreParams.res.getString("select_sku_to_sell"),StoreParams.res.getString("No_Selection"),1);
            } else {
                // The floor-to-door row of the totals table leads to an order frame, and any other
                // selection leads to a sale.
                if (tblTotals.getSelectedRow() == StkEnquiryTableModel.FLOOR_TO_DOOR_ROW) {
                    PosFrame custOrder = parentFr.menu.openFrame(12, false, frParent.getUser());
                    if (custOrder != null) {
                        // Automatic sign-in is tried first, then the frame's own sign-in prompt.
                        if (custOrder.autoSignIn(parentFr.getUser()) || custOrder.paHead.signIn()) {
                            // Void the existing transaction if it can't be edited
                            if (!((PaSales) custOrder.paBody).tblStyles.isEditable()) {
                                // Voids the frame's current transaction when its item table cannot
                                // be edited, so the item can be added to a new one.
                                custOrder.voidTrans(false);
                            }            
                            ((PaSales) custOrder.paBody).tblStyles.addEAN(PosUtils.getDefaultBarcode(skuidx));
                            // If using floor to door and we are doing custord then select 
                            // delivery by default.
                            if (custOrder.transType == 714 && usingFloorToDoor 
                                    && custOrder.hasSecurity(11170L, 0)) {
                                
                                ((FrSales)custOrder).deliveryInfo.setDeliveryOption(DeliveryInfo.DeliveryOptions.DELIVERY);
                            }
                        }
                    }
                } else {
                    // Sale path: opens the frame, signs in, voids a non-editable transaction and
                    // adds the SKU's default barcode.
                    PosFrame sales = parentFr.menu.openFrame(1, false, frParent.getUser());
                    if (sales != null) {
                        if (sales.autoSignIn(parentFr.getUser()) || sales.paHead.signIn()) {
                            // Void the existing transaction if it can't be edited
                            if (!((PaSales) sales.paBody).tblStyles.isEditable()) {
                                sales.voidTrans(false);
                            }            
                            ((PaSales) sales.paBody).tblStyles.addEAN(PosUtils.getDefaultBarcode(skuidx));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns the selected size column's skuidx from the grid, or from the totals table when the
     * grid has no column selected. It returns 0 for the store columns, the Total column, or no
     * selection.
     */
    private long getSelectedSku()
    {
        int selectedCol = tblStk.getSelectedColumn();
        
        if (selectedCol == -1) {
            selectedCol = tblTotals.getSelectedColumn();
        }
        
        // Excludes the last column (Total), whose skuidx is a negative sentinel.
        if (selectedCol >= StkEnquiryTableModel.FIRST_SKU_COL && selectedCol < tblStk.getColumnCount()-1) {
            return ((StkEnquiryTableModel)tblStk.getModel()).getSkuidx(selectedCol);
        }
        
        return 0;
    }
    
    /**
     * Uses the grid's selected row; with no selection the row is -1 and getWhse returns null.
     */
    private StkEnquiryStore getSelectedStore()
    {
        return ((StkEnquiryTableModel)tblStk.getModel()).getWhse(tblStk.getSelectedRow());        
    }
    
    /**
     * Adds the selected SKU to a transfer request from the selected store. A valid SKU and store
     * are required. If the request frame has no store yet, the store is chosen from its list. If
     * it already has a store, that store must be the selected one.
     */
    public void requestItem(PosFrame parentFr)
    {
        long skuidx = getSelectedSku();
        if (skuidx <= 0) {
            DlgMessage.showMessage(parentFr,StoreParams.res.getString("select_sku_to_request"),StoreParams.res.getString("No_Selection"),1);
            return;
        }
        
        // A null store means no store row is selected, for example only the totals table has a
        // selection.
        StkEnquiryStore store = getSelectedStore();
        if (store == null) {
            DlgMessage.showMessage(parentFr,StoreParams.res.getString("invalid_store"),StoreParams.res.getString("Stop"),0);
            return;
        }
        
        PosFrame transferReq = parentFr.menu.openFrame(9,false, frParent.getUser());
        
        if (transferReq != null) {
            // Sign In
            if (transferReq.autoSignIn(parentFr.getUser()) || transferReq.paHead.signIn()) {
                // A request frame that already has a store must match the grid's store; otherwise
                // the SKU is not added.
                Reference selectedStore = ((PaTransferRequest)transferReq.paBody).getSelectedStore();
                if (selectedStore == null) {
                    Vector<Reference> availableStores = ((PaTransferRequest)transferReq.paBody).getStores();
                    boolean bFound = false;
                    
                    // The store is matched by comparing the warehouse index with each available
                    // Reference's index.
                    for (int i = 0;i < availableStores.size();i++) {
                        if (store.getWidx() == availableStores.elementAt(i).getIdx()) {
                            bFound = true;
                            ((PaTransferRequest)transferReq.paBody).setSelectedStore(availableStores.elementAt(i));
                            break;
                        }
                    }
                    
                    // A store that is not in the frame's list cannot be requested from, so the SKU
                    // is not added.
                    if (!bFound) {
                        DlgMessage.showMessage(parentFr,StoreParams.res.getString("cannot_create_transfer_req"),StoreParams.res.getString("Stop"),0);
                        return;
                    }
                }
                else if (store.getWidx() != selectedStore.getIdx()) {
                    // The message shows the request's existing store name and then the selected
                    // store name.
                    Object[] objs = new Object[]{selectedStore.getName(),store.getStoreName()};
                    DlgMessage.showMessage(parentFr,MessageFormat.format(StoreParams.res.getString("transfer_request_different_store"),objs),StoreParams.res.getString("Stop"),0);
                    return;
                }
                
                ((PaTransferRequest)transferReq.paBody).addSku(skuidx);
            }
        }
    }
    
    /**
     * Opens a stock adjustment dialog for the selected SKU, only on the own store's row. When the
     * dialog reports a result, the grid is reloaded for stock on hand with a forced refresh. The
     * dialog is disposed in every case.
     */
    public void stockAdjustment(PosFrame parentFr)
    {
        long skuidx = getSelectedSku();
        if (skuidx <= 0) {
            DlgMessage.showMessage(parentFr, StoreParams.res.getString("select_sku_to_adjust_stock"), StoreParams.res.getString("No_Selection"), 1);
            return;
        }
        
        StkEnquiryStore store = getSelectedStore();
        if (store == null) {
            DlgMessage.showMessage(parentFr, StoreParams.res.getString("invalid_store"), StoreParams.res.getString("Stop"), 0);
            return;
        }
        
        // Adjustments are refused for any store other than the signed-in one.
        if (getSelectedStore().getWidx() != ownStore.getWidx()) {
            DlgMessage.showMessage(parentFr, StoreParams.res.getString("Stock_Adjustment_only_on_own_store"), StoreParams.res.getString("Stock_Adjustment"), 1);   
            return;
        }
        
        StockAdjustmentDlg stockAdjustmentDlg = null;
        
        try
        {
            stockAdjustmentDlg = new StockAdjustmentDlg(frParent, skuidx);
            // A forced refresh is needed because the colour has not changed, so an unforced
            // populate would skip the query and keep the old quantities.
            if (stockAdjustmentDlg.getResult()) {
                populate(StockType.SOH, true);
            }
        }
        finally
        {
            // The null check covers a constructor that throws before the dialog is assigned.
            if (stockAdjustmentDlg != null) {
                stockAdjustmentDlg.dispose();
            }
        }        
    }
}
