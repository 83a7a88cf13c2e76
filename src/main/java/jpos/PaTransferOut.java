/*
 * Builds the panel where stock lines are scanned onto an outgoing transfer, and keeps the parent
 * frame's transaction in step with it. Codes typed or scanned into the barcode field go to
 * insertStyleLine, which picks a path by the code's shape: product barcodes add one SKU line,
 * codes starting with P, D or R load lines from a stored transaction through db_populate, and TR
 * codes fetch a transfer request online and fill the style table from its XML. When a style or
 * colour has several options, the colour and size pickers narrow the choice and then send the
 * chosen default barcode back through insertStyleLineLater. Table edits call update, which
 * refreshes the total and the parent's buttons. The parent's tr_vhidx is set once a request is
 * loaded, and from then on the panel only accepts SKUs and quantities that appear on that request.
 */
package jpos;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import jpos.basscom.swing.BJTextField;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.ClrSearchField;
import jpos.searchfields.HintTextField;
import jpos.searchfields.SearchPanel;
import jpos.searchfields.SizeSearchField;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

import org.jdom.Element;

public class PaTransferOut extends JPanel {

  /**
   * Size picker: once a SKU is chosen, it looks up that SKU's default barcode and queues it for
   * insertion. If no default barcode row exists, apn stays empty, and insertStyleLine then marks
   * the field with the invalid-barcode text, because an empty code matches none of its branches.
   */
  SizeSearchField tfSize = new SizeSearchField() {
    public void actionValidate() {
        super.actionValidate();
        String apn = "";
        try {
          try (SqlQuery sql = new SqlQuery(sParams.conn,
              "SELECT DB.CODE FROM DEFAULT_BARCODE DB, SKU K" + " WHERE DB.SKUIDX = K.SKUIDX AND K.SKUIDX = " + getidx())) {
            if (sql.next())
              apn = sql.getString(1);
          }
        } catch (SQLException e) {
          PosUtils.logError(e);
        }
        
        tfBarcode.clear();
        tfBarcode.setText(apn);
        insertStyleLineLater(apn);      
    }
  };
  
  /**
   * Colour picker for the chosen colour. With two or more SKUs that have default barcodes it hands
   * off to the size picker. With exactly one it inserts that barcode directly. With none it does
   * nothing.
   */
  ClrSearchField tfClr = new ClrSearchField() {
    
    public void actionValidate() {
      super.actionValidate();
      
      try {
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K"
            + " WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = " + getidx())) {
          // The second next() tells a single row apart from several, without reading the whole
          // result.
          if (sql.next()) {
            String apn = sql.getString(2);
            if (sql.next())
              tfSize.search(getidx(), tfBarcode.getText(), getText());
            else {
              tfBarcode.clear();
              tfBarcode.setText(apn);
              
              insertStyleLineLater(apn);
            }
          }
        }
      } catch (Exception e) {
        PosUtils.logError(e);
      }
    }
  };
  
  /**
   * Barcode field whose search opens a style lookup. actionValidate then walks style, colour and
   * SKU in turn, and delegates to tfClr or tfSize whenever a level has more than one row.
   */
  BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE) {
    public void actionSearch() {
    	// A search needs a logged-in user. The search flag set here is the only thing that lets
    	// the following actionValidate run, so validate events that no search started are ignored.
    	if(frParent.isLoggedIn(true)){
            search = true;
        	// Invalid-barcode marker text left over from an earlier failure is cleared so it is
        	// not used as the search term.
        	if (getText().equals(StoreParams.invalidBarcode))
        		setText("");
        	
        		super.actionSearch();
        		requestFocus();
        		selectAll();
        		
    	}
    }
    public void actionValidate() {
      if (!search) {
        return;
      }
      // The flag is reset at once, so a second validate from the same search does nothing.
      search = false;
      // Either marker text means the field is showing an error rather than a chosen style.
      if (getText().equals(StoreParams.invalidBarcode)
          || getText().equals(StoreParams.invalidTrans))
        return;

      super.actionValidate();
      
      try{
        // Here getidx is the index of the style picked by the search, so this lists that style's
        // colours.
        try (SqlQuery sqlClr = new SqlQuery(sParams.conn, "SELECT C.CLRIDX, C.CLRNAME FROM CLR C WHERE C.STYLEIDX = " + getidx())) {
          if (sqlClr.next()) {
            long clridx = sqlClr.getLong(1);
            String clrname = sqlClr.getString(2);
            
            if (sqlClr.next())
              tfClr.search(getidx(), getText());
            else {
              try (SqlQuery sqlBarcode = new SqlQuery(sParams.conn,
                  "SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K" + " WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = " + clridx)) {
                if (sqlBarcode.next()) {
                  String apn = sqlBarcode.getString(2);
  
                  if (sqlBarcode.next())
                    tfSize.search(clridx, getText(), clrname);
                  else {
                    tfBarcode.clear();
                    setText(apn);
                    
                    insertStyleLineLater(apn);
                  }
                }
              }
            }               
          }
          
          // This runs after every branch above has already read getText or captured apn, so those
          // branches are unaffected; the deferred insertion uses its own copy of the barcode.
          tfBarcode.clear();                
        } 
      } catch (Exception e){
        PosUtils.logError(e);
      }
    }
  };
  

  private SearchPanel barcodeSearchPanel = new SearchPanel(tfBarcode);
  /**
   * Set by actionSearch and consumed by actionValidate; it pairs each validate with one search.
   */
  private boolean search = false;
  /**
   * Is true only while the over-quantity dialog is open; read through getIsOverReceipt.
   */
  private boolean isOverReceipt = false;
  
  BJTextField tfTransferReqSearch = new BJTextField(TouchTextField.FontSize.LARGE);

  StyleTable tblStyles;
  private TotalsTable tblTotals;
  DecimalField tfTot;
  protected HintTextField tfWhse = new HintTextField(SP.getRS("Search_F12"), TouchTextField.FontSize.LARGE);
  protected HintTextField tfSupplier = new HintTextField(SP.getRS("Search_F12"), TouchTextField.FontSize.LARGE);
  private SearchPanel whseSearchPanel = new SearchPanel(tfWhse);
  private SearchPanel supplierSearchPanel = new SearchPanel(tfSupplier);
  LabelSubHeading lToWhse = new LabelSubHeading();
  GridBagLayout gridBagLayout = new GridBagLayout();
  StringField tfPurNum = new StringField(TouchTextField.FontSize.LARGE);
  LabelSubHeading lPurNum = new LabelSubHeading();
  /**
   * Filled in jbInit; getTransferOutStore uses it to turn a request's to_widx into a store with
   * code and name.
   */
  protected Vector<Store> transferOutStores = new Vector<Store>();
  /**
   * Filled in jbInit with active suppliers under the supplier security clause, ordered by code.
   */
  protected Vector<Reference> suppliers = new Vector<Reference>();
  LabelSubHeading lFeedBack = new LabelSubHeading();
  LabelSubHeading lFeedBack2 = new LabelSubHeading();
  PosFrame frParent;
  StoreParams sParams;
  StringField tfConnote = new StringField(TouchTextField.FontSize.LARGE);
  LabelSubHeading lConnote = new LabelSubHeading();

  /**
   * Errors thrown while building the panel are logged, not rethrown, so a failure can leave the
   * panel partly built.
   */
  public PaTransferOut(PosFrame parent) {
    frParent = parent;
    sParams = frParent.sParams;
    try {
      jbInit();
    } catch (Exception e) {
      PosUtils.logError(e);
    }
  }

  /**
   * Loads the supplier and store lists, builds the style and totals tables, configures the search
   * fields, lays out the grid and sets the focus order.
   */
  private void jbInit() throws Exception {
    tfTot = new DecimalField(StoreParams.qtyFormat, 4, TouchTextField.FontSize.LARGE);
    
    // Starts in the mode that shows the warehouse field and clears both destination fields.
    setToField(249);

    try {
      try (SqlQuery sql = new SqlQuery(sParams.conn,
          "SELECT SR.SUPIDX, SR.CODE, SR.NAME FROM SUPPLIER SR WHERE SR.\"ACTIVE\" = 1 " + sParams.sRefSecWhereSUPPLIER + " ORDER BY SR.CODE")) {

        while (sql.next())
          suppliers.add(new Reference(sql.getString(3), sql.getString(2), sql.getLong(1)));
      }
      
      // Destination stores leave out this store, stores whose close date has passed, type 'V' and
      // inactive codes. Columns map as STORENO = 1, WIDX = 2, CODE = 3, NAME = 4, and Store takes
      // name, code, store number, widx.
      try (SqlQuery sql = new SqlQuery(sParams.conn,
          "SELECT W.STORENO, W.WIDX, R.CODE, R.NAME FROM WHSE W, REFCODE R WHERE" +
             " R.RCIDX = W.WIDX AND R.RGIDX = 7 AND R.\"ACTIVE\" = 1 "
             + sParams.getArmsLengthWhere() +
             " AND (W.DATE_CLOSE IS NULL OR W.DATE_CLOSE >= CURRENT_TIMESTAMP)" +
             " AND W.\"TYPE\" <> 'V' AND W.WIDX <> " + sParams.getStoreIdx()
             + " " + sParams.sWhseRefSecWhereWHSEStkTransOut +
             " ORDER BY R.CODE")) {
        
        while (sql.next()) {
          transferOutStores.add(new Store(sql.getString(4),sql.getString(3),sql.getString(1),sql.getLong(2)));
        }
      }
    } catch (Exception e) {
      PosUtils.logError(e);
    }

    tblStyles = new StyleTable(frParent,null);
    tblStyles.addTableModelListener(new PosTableListener() {
      public void tableValueChanging(PosTableModelEvent e) {
        // The check applies only when a transfer request is loaded and the user lacks the security
        // right; otherwise any quantity is accepted.
        if (((FrTransferOut)frParent).tr_vhidx != -1 && !Security.hasSecurity(frParent, 12641L,
            frParent.getUser().getMemidx(), 2, false)) {
          // Compares the new value with column 4 of the same row, the required quantity. For
          // example, with 5 required, entering 6 is vetoed and entering 5 is allowed.
          if (Double.valueOf(e.getNewValue().toString()) > Double.valueOf(((TableModel) e.getSource()).getValueAt(e.getFirstRow(), 4).toString())) {
            isOverReceipt = true;
            DlgMessage.showMessage(frParent, StoreParams.res.getString("You_must_enter_a_qty_equal_to_required"), StoreParams.res.getString("Stop"), 0);
            isOverReceipt = false;
            // Puts the selection back on the rejected row before setAllow(false) cancels the
            // change.
            tblStyles.changeSelection(e.getFirstRow(), 0,false,false);
            e.setAllow(false);
          }
        }
      }

      public void tableChanged(TableModelEvent e) {
        update();
      }
    });

    // Only row 0 carries values: the total label in column 0, the summed required quantity in
    // column 4 and the scanned quantity in column 5. All other cells are blank.
    TotalsTableModel totalsTableModel = new TotalsTableModel(tblStyles.getModel()) {
      public Object getValueAt(int row, int col) {
        if (row != 0)
          return "";
        else {
          switch (col) {
          case 0:
            return StoreParams.totalText;
          case 4:
            return new PosDouble(tblStyles.getReqQty());
          case 5:
            return new PosDouble(tblStyles.getQty());
          default:
            return "";
          }
        }
      }
    };
    tblTotals = new TotalsTable(frParent, tblStyles,totalsTableModel);

    // When the parent forces scanning, the transfer-out quantity column can't be typed into, so
    // lines must come from scans.
    tblStyles.model.setAllowEditingTransferOutCol(!((FrTransferOut) frParent).forceScan);
    // The warehouse lookup uses the same not-this-store, close-date, arm's-length and security
    // filters as the store list query in jbInit.
    tfWhse.setCache(sParams.cacher, 985L, "3798,3797", "",
        "W.WIDX <> " + sParams.getStoreIdx() + " AND (W.DATE_CLOSE IS NULL OR W.DATE_CLOSE >= CURRENT_TIMESTAMP)"
        		+ sParams.getArmsLengthWhere() + " " + sParams.sWhseRefSecWhereWHSEStkTransOut);
    // 123 is the AWT key code for F12, which matches the Search_F12 hint text.
    tfWhse.setSearchKey(123);
    tfWhse.searchWithEnter(true);
    tfWhse.setShowSearchForOneResult(true);
    tfSupplier.setCache(sParams.cacher, 694L, "", "", "SR.\"ACTIVE\" = 1 " + sParams.sRefSecWhereSUPPLIER);
    tfSupplier.setSearchKey(123);
    tfSupplier.searchWithEnter(true);
    tfSupplier.setShowSearchForOneResult(true);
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

    lToWhse.setText(StoreParams.res.getString("To"));
    tfWhse.setFieldWidth(200);
    tfSupplier.setFieldWidth(200);
    tfPurNum.setFieldWidth(120);
    tfPurNum.setHorizontalAlignment(SwingConstants.RIGHT);

    lPurNum.setText("");

    lFeedBack.setText(StoreParams.res.getString("Transfer"));
    tfConnote.setFieldWidth(120);
    tfConnote.setHorizontalAlignment(SwingConstants.RIGHT);
    lConnote.setText(StoreParams.res.getString("Connote_"));

    // Grid rows: 0 holds the labels, 1 the input fields, 2 the style table across five columns,
    // and 3 the totals table.
    add(barcodeSearchPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        new Insets(0, 10, 10, 0), 0, 0));
    add(tfPurNum, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(0, 5, 10, 0), 0, 0));
    add(whseSearchPanel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(0, 5, 10, 10), 0, 0));
    // The supplier panel shares the warehouse panel's cell; setToField makes only one of them
    // visible.
    add(supplierSearchPanel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(0, 5, 10, 10), 0, 0));
    add(tblStyles.getScrollPane(), new GridBagConstraints(0, 2, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 10, 0, 10), 0, 0));
    add(tblTotals.getScrollPane(), new GridBagConstraints(0, 3, 5, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
        new Insets(0, 10, 10, 10), 0, 0));
    add(lPurNum, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5,
            5, 0, 0), 0, 0));
    add(lToWhse, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 0, 0,
        10), 0, 0));
    add(lFeedBack, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(5, 10, 0, 0), 0, 0));
    // tfClr and tfSize share one cell beside the totals and start hidden; they appear only when
    // their search is triggered.
    add(tfClr, new GridBagConstraints(3,3,2,1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,10), 0, 0));
    add(tfSize, new GridBagConstraints(3,3,2,1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,10), 0, 0));
    add(lFeedBack2, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
       5, 10, 0), 0, 0));
    add(lConnote, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 0,
        0), 0, 0));
    add(tfConnote, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,
        5, 10, 0), 0, 0));

    add(tfTransferReqSearch, new GridBagConstraints(3, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    tfTransferReqSearch.setVisible(false);
    
    tfClr.setVisible(false);
    tfSize.setVisible(false);

    // The hidden request field caches posted, active, incomplete requests that belong to this
    // store.
    tfTransferReqSearch.setCache(sParams.cacher, sParams.iconn,1120L, "","","H.POST_STATUS = 4 AND H.\"ACTIVE\" = 1 AND NVL(H.TRANSFER_COMPLETE_FLAG, 0) = 0 AND H.WIDX = " + sParams.getStoreIdx()+ sParams.sWhseRefSecWhereWHSEStkTransOut);

    //set focus traversal policy
    setFocusCycleRoot(true);
    // The barcode field is listed again after the table, so tabbing out of the table returns to
    // it.
    Vector<Component> components = new Vector<Component>();
    components.add(tfBarcode);
    components.add(tfPurNum);
    components.add(tfConnote);
    components.add(tfWhse);
    components.add(tfSupplier);
    components.add(tblStyles);
    components.add(tfBarcode);
    components.add(frParent.paHead.signInButton);
    PosFocusTraversalPolicy focusPolicy = new PosFocusTraversalPolicy(components);
    setFocusTraversalPolicy(focusPolicy);
  }

  /**
   * Deferring the insertion to the event queue lets the current search or validate handling finish
   * first. Focus then goes back to the barcode field for the next scan.
   */
  private void insertStyleLineLater(String barcode) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        insertStyleLine(barcode);
        tfBarcode.requestFocus();
      }
    });
  }
  
  /**
   * Routes a code by its shape. The result tells tfBarcode_actionPerformed whether to refocus and
   * select the field. A false result always leaves the field holding an error marker or empty.
   */
  private boolean insertStyleLine(String barcode) {

    // Product barcodes are first normalised to their default barcode, so later lookups use one
    // code per SKU.
    if (!barcode.equals("") && !barcode.equals(StoreParams.invalidBarcode) && PosUtils.isProductBarcode(barcode)) {
      barcode = PosUtils.getDefaultBarcode(barcode);

      try {
        // COALESCE makes a missing stock flag count as 0, so such a style is refused as
        // non-stocked.
        try (SqlQuery sql = new SqlQuery(sParams.conn,
            "SELECT K.SKUIDX, COALESCE(S.STKFLAG,0) FROM STYLE S, CLR C, SKU K, BARCODE B WHERE B.CODE = "
                + PosUtils.StringToSqlString(barcode) + " AND B.SKUIDX = K.SKUIDX AND K.CLRIDX = C.CLRIDX AND C.STYLEIDX = S.STYLEIDX")) {
          if (sql.next()) {
            if (sql.getInt(2) == 0) {
              DlgMessage.showMessage(frParent, StoreParams.res.getString("non_stocked"), StoreParams.res.getString("Stop"),
                  0);
              tfBarcode.setText("");
              return false;
            }
            
            // Once a request is loaded, a scanned SKU must already be a line on the table;
            // scanning cannot add new SKUs.
            if(((FrTransferOut)frParent).tr_vhidx != -1){
              boolean bFound = false;
              long nSkuidx = sql.getLong(1);
              // This is a linear scan of the rows, and rows that aren't StyleLine instances are
              // skipped.
              for(int i = 0; i < tblStyles.getRowCount(); i++)
                if(tblStyles.model.getItemAt(i) instanceof StyleLine && ((StyleLine)tblStyles.model.getItemAt(i)).getSkuidx()== nSkuidx){
                  bFound = true;
                  break;
                }

              if(!bFound){
                DlgMessage.showMessage(frParent,StoreParams.res.getString("style_not_on_transfer_req"), StoreParams.res.getString("Stop"), 0);
                tfBarcode.setText("");
                return false;
              }
            }
          }
        }
      } catch (Exception e) {
        PosUtils.logError(e);
        tfBarcode.setText(StoreParams.invalidBarcode);
        tfBarcode.selectAll();
        return false;
      }      
      
      try {
        // addEAN returning -1 shows the invalid marker but still returns true, so the field is
        // refocused and selected for the next scan.
        if (tblStyles.addEAN(barcode) == -1) {
          tfBarcode.setText(StoreParams.invalidBarcode);
          tfBarcode.selectAll();
        } else
          tfBarcode.setText("");
        return true;
      } catch (NumberFormatException n) {
        tfBarcode.setText(StoreParams.invalidBarcode);
        tfBarcode.selectAll();
        return false;
      }
    } else if (barcode.length() > 1 && barcode.substring(0, 1).toUpperCase().equals("P")) {
      // The whole text after P goes to db_populate. For example, P001123 gives store number 001
      // and is matched on a transaction number of 001123.
      if (db_populate(barcode.substring(1), 251L))
        tfBarcode.setText("");
      else {
        tfBarcode.setText(StoreParams.invalidBarcode);
        tfBarcode.selectAll();
      }
      
      return true;
    } else if (barcode.length() > 1 && barcode.substring(0, 2).toUpperCase().equals("TR")) {
      String transferRequestNum = barcode.substring(2);
      
      Element transaction = findTransferRequest(transferRequestNum);
      if (transaction != null) {
        // On failure the transaction is voided and the field shows the invalid-transaction marker,
        // which tfBarcode's actionValidate skips.
        if (!populateTransferRequest(transferRequestNum, transaction)) {
          frParent.voidTrans(false);
          tfBarcode.setText(StoreParams.invalidTrans);
          tfBarcode.selectAll();
          return false;
        }
        
        tfBarcode.setText("");  
      } else {
        tfBarcode.setText(StoreParams.invalidBarcode);
        tfBarcode.selectAll();
        return false;
      }
      
      return true;
    } else if (barcode.length() > 4
        && (barcode.substring(0, 1).toUpperCase().equals("D") || barcode.substring(0, 1).toUpperCase().equals("R"))) {
    	
      // D or R prefix with more than four characters. For example, D001456 gives store number 001
      // and docket number 456.
      if (db_populate(barcode.substring(1), 614L))
        tfBarcode.setText("");
      else {
        tfBarcode.setText(StoreParams.invalidBarcode);
        tfBarcode.selectAll();
      }
      
      return true;
    } else {
      // Any other code is rejected with the invalid-barcode marker.
      tfBarcode.setText(StoreParams.invalidBarcode);
      tfBarcode.selectAll();
      return false;
    }
  }
  
  /**
   * Returns null for an empty number, when the online lookup throws, or when the XML lacks to_widx
   * or widx. The query argument is the number and this store's index, joined by a comma.
   */
  private Element findTransferRequest(String number) {
    if (StringUtils.isNullOrEmpty(number)) {
      return null;
    }

    Element transaction = null;
    try {
      transaction = SP.sParams.OnlineQueryProvider.getOnlineQuery("trans_req", number + "," + sParams.getStoreIdx()).getXML();
      if (transaction != null && (transaction.getAttribute("to_widx") == null || transaction.getAttribute("widx") == null)) {
        transaction = null;
      }
    } catch (Exception e) {
      PosUtils.logError(e);
      
      transaction = null;
    }
    
    return transaction;
  }
  
  /**
   * Voids the current transaction first, so a failure leaves an empty screen; the caller voids
   * again on false. The parent's request fields are set only after the table populates without
   * error.
   */
  private boolean populateTransferRequest(String number, Element transaction) {
    frParent.voidTrans(false);
    tblStyles.showTrOutReqCol(true);
    Element root;
    
    try {
      // JDOM's clone is deep, so transRoot does not share nodes with the element returned by the
      // lookup.
      root = (Element)transaction.clone();
      if(root.getAttribute("to_widx") == null || root.getAttribute("widx") == null){
        return false;
      }
      
      if (!tblStyles.populate(root)) {
        Object[] objs = { "\n" };
        DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("There_was_an_error_req"), objs),
            StoreParams.res.getString("Invalid"), 0);
        return false;
      } 
      ((FrTransferOut) frParent).tr_vhidx = root.getAttribute("vhidx").getLongValue();
      ((FrTransferOut) frParent).tr_number = root.getAttribute("trans_number").getValue();
      ((FrTransferOut) frParent).transRoot = root;
      frParent.setTransType(249);
      if(root.getAttribute("to_widx") != null){
    	  // The destination must be in transferOutStores, which was loaded under the security
    	  // filters. If it isn't, the warehouse field is cleared and an error is shown.
    	  Store store = getTransferOutStore(root.getAttribute("to_widx").getLongValue());
          if(store == null ){
              tfWhse.clear();
              Object[] objs = { "\n" };
              DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("Unable_retrieve_no_security"), objs),
                  StoreParams.res.getString("Error"), 0);
              
              return false;
          }
          tfWhse.setAll(store.getWidx(), store.getCode(), store.getName());
    	  // Disabling the field keeps the destination fixed to the request's to_widx.
    	  tfWhse.setEnabled(false);
      }
      
      update();

      // A request whose required quantities add up to zero is rejected after the table is filled,
      // and the caller then voids it.
      if (tblStyles.getReqQty()==0) {
        Object[] objs = { "\n" };
        DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("There_are_no_qtys_on"), objs));
        return false;
      }
      
      lFeedBack.setText(StoreParams.res.getString("TransferReq_") + " " + number);
      
      return true;
    } catch (Exception e) {
      PosUtils.logError(e);
      
      return false;
    }
  }

  /**
   * The wait cursor covers the whole synchronous insertion, and focus returns only when
   * insertStyleLine returns true.
   */
  protected void tfBarcode_actionPerformed(ActionEvent e) {
    frParent.setCursor(StoreParams.waitCursor);
    if (insertStyleLine(tfBarcode.getText())) {
      tfBarcode.requestFocus();
      tfBarcode.selectAll();
    }
    frParent.setCursor(StoreParams.normalCursor);
  }

  /**
   * Shows the scanned total, or blank when the table has no rows, then lets the parent re-evaluate
   * its buttons.
   */
  protected void update() {
    if (tblStyles.getRowCount() > 0)
      tfTot.setText(tblStyles.getQty());
    else
      tfTot.setText("");
    
    ((FrTransferOut) frParent).setButtons();
  }

  protected Vector<Object> delLines() {
    return tblStyles.delLines();
  }

  /**
   * Type 252 shows the supplier field and any other type shows the warehouse field. Both fields
   * are cleared in either case.
   */
  protected void setToField(int type) {
    if (type == 252) {
      tfSupplier.setVisible(true);
      tfWhse.setVisible(false);

      lToWhse.setText(StoreParams.res.getString("Supplier"));
      tfSupplier.clear();
    } else {
      tfSupplier.setVisible(false);
      tfWhse.setVisible(true);
      lToWhse.setText(StoreParams.res.getString("Store_To"));        
    }
    tfSupplier.clear();
    tfWhse.clear();
  }

  /**
   * The first three characters are the store number. For types other than 614, the full string,
   * including that prefix, is matched against the transaction number.
   */
  private boolean db_populate(String num, long transType) {
    // Fewer than three characters can't hold a store number, so the lookup is refused.
    if (num.length() < 3)
      return false;
    String storeNum = num.substring(0, 3);
    String col = "H.TRANS_NUMBER";

    // Type 614 documents are looked up by docket number after the store prefix
    if (transType == 614L) {
      num = num.substring(3);
      col = "H.DOCKET_NUMBER";
    }

    // first stays true until a row arrives, so the current transaction is voided only when there
    // is something to load, and only once.
    boolean first = true;

    try (SqlQuery sql = new SqlQuery(sParams.conn,"SELECT H.TRANS_NUMBER, H.DOCKET_NUMBER, D.SKUIDX, D.QTY "
        + " FROM RET_TRANH H "
        + " JOIN RET_TRAND D ON H.VHIDX = D.VHIDX "
        + " JOIN WHSE W ON H.WIDX = W.WIDX "
        + " WHERE H.TR_TYPE = ? "
        + " AND W.STORENO = ? "
        + " AND " + col + " = ? ", Long.valueOf(transType), storeNum, num)) {
      while (sql.next()) {
        if (first) {
          frParent.voidTrans(false);
          first = false;
        }
        
        // Only the first row sets the transaction number, type 252 and the number shown in
        // tfPurNum.
        if (sql.getRow() == 1 && transType != 614L) {     
          frParent.setTransnum(sql.getString(1));
          frParent.setTransType(252);
          tfPurNum.setText(sql.getString(1));
        }
        if (transType == 614L) {
          // Each SKU gets a reservation. Only quantities above zero are locked and added, and a
          // failed lock clears the screen locks and stops the load.
          SkuReservation res = new SkuReservation(num, sql.getLong(3), sParams, false);
          if (res.getStyleLine().getQty() > 0) {
            if (frParent.lockTransaction(num, num, 614)) {
              tblStyles.addStyleLine(res.getStyleLine());
              ((FrTransferOut) frParent).reservations.add(res);
            } else {
              frParent.clearScreenLocks();
              return false;
            }
          }
        }        
        else
          tblStyles.addSku(sql.getLong(3), sql.getDouble(4), true, true);  
      }
      
      // Returns false when no rows matched, or for type 614 when the parent holds no reservations
      // after the loop.
      if (first || transType == 614L && ((FrTransferOut) frParent).reservations.size() == 0) {
        return false;
      }
    } catch (Exception e) {
      PosUtils.logError(e);
      return false;
    }

    return true;
  }

  /**
   * Selecting everything on focus makes the next scan replace the old text.
   */
  void tfBarcode_focusGained(FocusEvent e) {
    tfBarcode.selectAll();
    frParent.setStatusMsg(StatusBar.status_EANSearch);
  }

  /**
   * Any open cell edit is committed first so it cannot overwrite the copied values. Each row's
   * column 4 is then written into column 5 as a string; for example, a required 3 sets the
   * quantity to 3, and each write passes through the table listener.
   */
  protected void receiptAll() {
    if (tblStyles.isEditing())
      tblStyles.getCellEditor().stopCellEditing();

    // Copy the required quantity into the quantity column for every row
    for (int i = 0; i < tblStyles.getRowCount(); i++) {
      PosDouble required = (PosDouble) tblStyles.getValueAt(i, 4);
      tblStyles.setValueAt(required.toString(), i, 5);
    }
  }

  /**
   * Searches the loaded store list one by one by widx, and returns null when the store isn't in
   * the list.
   */
  public Store getTransferOutStore(long widx) {
	  
	for(int i = 0; i < transferOutStores.size(); i++){
		if(transferOutStores.elementAt(i).getWidx() == widx)
			return transferOutStores.elementAt(i);
	}  
    return null;
  }
  /**
   * Lets other code tell that a value change came from the over-quantity dialog being open.
   */
  public boolean getIsOverReceipt() {
	    return isOverReceipt;
	  }
}
