package jpos.basscom.swing;

import java.awt.Container;
import java.awt.Window;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import jpos.DlgMessage;
import jpos.StringUtils;
import jpos.basscom.cache.Cacher;
import jpos.basscom.swing.event.BTblSearchListener;
import jpos.basscom.swing.event.BTblValidateListener;
import jpos.basscom.utils.TypConv;
import jpos.basscom.utils.Utils;

@SuppressWarnings({"serial", "rawtypes", "unchecked"} )
public class BJTableRefPlus extends BJTable {
static ResourceBundle res = ResourceBundle.getBundle("TransJavaCommon");

	/** Holds the connection to the DB */
	private Connection connivDB;
	
	/** The cacher object used to retrieve information related to Cache */
	private Cacher cacher;
	
	/** The BJTextField to do the searching of cache */
	private BJTextField searchField = null;
	
	// Parallel lists with one entry per table row: index i in every list describes row i. Each add
	// method appends to all of them before calling addARow. A new list must be appended in
	// addRefGrp, addDate and addCache alike, or row lookups shift.
	private Vector<String> vivDBTbl = new Vector<String>()
						, vivDBTblDesc = new Vector<String>()
						, vivDBTblCol = new Vector<String>()
						, vivRgidx = new Vector<String>()
	        , vivPRgidx = new Vector<String>()
	        , vivMand = new Vector<String>()
	        , vivParent = new Vector<String>()
						, vivShortName = new Vector<String>()
						, vivLongName = new Vector<String>()
						, vivCacheidx = new Vector<String>()
						, vivExtraTables = new Vector<String>()
						, vivExtraWhere = new Vector<String>()
						, vivTblIdx = new Vector<String>()
						, vivRG_ORD = new Vector<String>()
						, vivValIDX = new Vector<String>()
	        , vivCacheKeyCol = new Vector<String>()
	        , vivCacheCodeCol = new Vector<String>()
	        , vivCacheSel = new Vector<String>()
	        , vivCacheFrom = new Vector<String>()
	        , vivCacheWhere = new Vector<String>();

	/** Constructor for the given database type
	*/
	public BJTableRefPlus(int pDBType) {
		super(pDBType);
		try {
			jbInit();
		}
		catch (Exception e) {
			Utils.logError(e);
		}
	}
	public BJTableRefPlus() {
		try {
			jbInit();
		}
		catch (Exception e) {
			Utils.logError(e);
		}
	}

	/** Registers the table listeners and sets up the columns.
	*/
	private void jbInit() throws Exception {
		this.addBTblValidateListener(
		   new BTblValidateListener(){
			   public void actionValidate(int row, int col) {
			      this_actionValidate(row, col);
			   }
		});
		this.addBTblSearchListener(
		   new BTblSearchListener(){
			   public void actionSearch(int row, int col) {
			      this_actionSearch(row, col);
			   }
			   
			   public void actionShiftSearch(int row, int col) {
			   }
		});

		// setupTable runs after the listeners are registered. Any exception here is logged by the
		// constructors and construction continues.
		setupTable();
	}
	
	public void setCacher(Cacher cacher) {
		this.cacher = cacher;
	}
	
	/** 
	 * Sets the application's connection to the database.
	 * @param	connDB	application's connection to the database
	*/
	public void setConnection(Connection connDB){
		connivDB = connDB;
	}
	
	/**
	 * @param	searchField	The BJTextField object used to search the cache
	 */
	public void setSearchField(BJTextField searchField) {
		this.searchField = searchField;
	}

	/**
	 * Checks to make sure that all mandatory references have been entered.  If they haven't been,
	 * a message is displayed to the user, the offending row is selected, and the cell containing
	 * the reference that is required is put into edit mode.
	 * @return True if all mandatory references have been used or entered, false otherwise
	 */
	public boolean validateMand() {
		return this.validateMand(true);
	}
	
	// Stops at the first mandatory row with no value. That row is selected and its value cell put
	// into edit mode even when no message is shown. With no rows, returns true.
	public boolean validateMand(boolean bShowMsg) {
		for(int i = 0; i < getRowCount(); i++) {
			if(((String)vivMand.get(i)).equals("1") && (vivValIDX.get(i) == null || ((String)vivValIDX.get(i)).equals(""))) {            
				Object[] objs = { (String)vivShortName.get(i)};
				String msg = MessageFormat.format(res.getString("Reference_0_is"), objs);
        if (bShowMsg) {
          // The dialog needs a Window owner. Outside a window no message appears, but the row is
          // still selected.
          Container parent = getTopLevelAncestor();
          if (parent instanceof Window)
					  DlgMessage.showMessage((Window)getTopLevelAncestor(), msg, res.getString("Mandatory_reference"), 2);
        }
        // Ensure the row and the cell are displayed
				setRowSelectionInterval(i,i);
				setColumnSelectionInterval(1,1);
				editCellAt(i, 1);
				
				return false;
			}
		}
		return true;
	}

	/**
	   * Returns the primary key value from a table valueset that is associated with the reference
	   * with the specified cacheidx.
	   * @param	cacheidx	the cacheidx that is used to find the reference in the table
	   * @return  the primary key value from a table valueset
	  */
	  public Long getIdxByCacheidx(String cacheidx){
	    // Every reference group shares cacheidx 281 (see addRefGrp), so this returns the value of
	    // the first such row. An empty value makes Long.valueOf throw NumberFormatException, so an
	    // unset reference gives null.
	    try {
	      if (vivCacheidx.indexOf(cacheidx) <= -1)
	        return null;
	      else
	        return Long.valueOf((String)vivValIDX.elementAt(vivCacheidx.indexOf(cacheidx)));
	    }
	    catch (java.lang.NumberFormatException e) {
	      return null;
	    }
	  }

	/**
	 * Returns the primary key value from a table valueset that is associated with the reference
	 * with the specified rgidx (reference group idx).
	 * @param	rgidx	the rgidx that is used to find the reference in the table
	 * @return  the primary key value from a table valueset
	*/
	public Long getIdxByRgidx(String rgidx){
		try {
			if (vivRgidx.indexOf(rgidx) <= -1)
				return null;
			else
				return Long.valueOf((String)vivValIDX.elementAt(vivRgidx.indexOf(rgidx)));
		}
		catch (java.lang.NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns the primary key value from a table valueset that is associated with the passed in row
	 * @param	rownum	the row of the reference in the table
	 * @return  the primary key value from a table valueset
	*/
	public Long getIdx(int rownum){
		try {
			// Out-of-range rows and empty or non-numeric values give null.
			if (rownum <= -1 || rownum >= vivValIDX.size())
				return null;
			else
				return Long.valueOf((String)vivValIDX.elementAt(rownum));
		}
		catch (java.lang.NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns the value for the field based on the tblidx and the reference number
	 * @param	pTblidx		The table id for the reference
	 * @param	pRG_ORD		The number of the reference in the field
	 * @return  the primary key value from a table valueset, or null if not found or not valid
	*/
	public Long getIdxByTblRG_ORG(int pTblidx, int pRG_ORD){
		try {
	        for (int row=0; row<vivTblIdx.size(); row++){
	          // Table id and order are compared as text, so only rows added through addRefObj,
	          // which record both, can match.
	          if (vivTblIdx.get(row).equals(String.valueOf(pTblidx)) && vivRG_ORD.get(row).equals(String.valueOf(pRG_ORD)) )
	            return Long.valueOf((String)vivValIDX.get(row));
	        }
	        return null;
		}
		catch (java.lang.NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns an array of references for a particular table from the table.  Fills 10 entries,
	 * or 20 for table 99
	 * @param	pIdxs	Array that will store the references for the table
	 * @param	pTblidx	The table id for the reference
	*/
	public void getIdxsByTbl(String[] pIdxs, int pTblidx) {
	    int cnt=0;
	    // Table 99 holds 20 references and every other table 10. pIdxs must have at least that
	    // many entries.
	    int NUMREFS = ( pTblidx == 99 ) ? 20 : 10 ;
	    for (int row=0; row<vivTblIdx.size() && cnt < NUMREFS; row++){
	        if (vivTblIdx.get(row).equals(String.valueOf(pTblidx))){
	          if ((vivValIDX.get(row) == null) || (vivValIDX.get(row).equals(""))) {
	            pIdxs[cnt] = "null";
	          }
	          else {
		          // A stored value goes to its RG_ORD position (RG_ORD 4 goes to index 3), and
		          // every slot from cnt up to it becomes "null". An empty value goes to slot cnt
		          // instead.
		          pIdxs[TypConv.toInt(vivRG_ORD.get(row))-1] = vivValIDX.get(row);
		          // Fill in blanks with 'null'
		          for (; cnt < TypConv.toInt(vivRG_ORD.get(row))-1; cnt++) {
		            pIdxs[cnt] = "null";
		          }
	          }
	          cnt++;
	        }
	    }
	    // Fill in blanks with 'null'
	    for (; cnt < NUMREFS; cnt++) {
	      // Remaining slots up to NUMREFS become "null".
	      pIdxs[cnt] = "null";
	    }
	}
	/**
	 * Returns an array of references for the table.  The array must be large enough to store ALL of the 
	 * references that group(s) are using, or else the array will NOT contain EVERY reference
	 * @param	pIdxs	Array that will store the references for the table
	*/
	public void getIdxs(String[] pIdxs) {
  	  int cnt=0;
      int row=0;
      int diff = 0;
      // Slots per table are 20 for table 99, 10 for any other and 0 for a row with no table id.
      // This reads row 0, so at least one row must have been added.
      int NUMREFS = ( vivTblIdx.get(row).equals("99") ) ? 20 : 
                      ( vivTblIdx.get(row).equals("") ) ? 0 : 
                        10 ;
	    // The loop stops once the array is full, and references beyond its length are dropped.
	    for (; row<vivTblIdx.size() && cnt < pIdxs.length; row++){
	        
	        
          // Fill in blanks with 'null'
          if ( row != 0 && (!vivTblIdx.get(row).equals(vivTblIdx.get(row-1)) || vivTblIdx.get(row).equals(""))) {
            // On a change of table, skip the slots the previous table left unused, then move to
            // this row's RG_ORD. Example: the previous table ended at RG_ORD 7 of 10 and the next
            // row has RG_ORD 2, so diff is 3 + 2 = 5 and index 6 becomes 11, the second slot of
            // the next block.
            if ( !vivTblIdx.get(row).equals(vivTblIdx.get(row-1)) ){
              if ( TypConv.toInt(vivRG_ORD.get(row-1)) < NUMREFS ) 
                diff = NUMREFS - TypConv.toInt(vivRG_ORD.get(row-1));
              else
                diff = 0;
              NUMREFS = ( vivTblIdx.get(row).equals("99") ) ? 20 :
                         ( vivTblIdx.get(row).equals("") ) ? 0 : 
                           10 ;
              // A row with no RG_ORD takes the next single slot.
              diff += ( vivRG_ORD.get(row).equals("")) ? 1 : TypConv.toInt(vivRG_ORD.get(row));
              int tcnt = cnt + 1;
              // Skipped slots get the text "null", never a Java null. Slot cnt itself is written
              // below.
              for (; tcnt < cnt+diff && tcnt < pIdxs.length; tcnt++) {
                pIdxs[tcnt] = "null";
              }
              cnt+=diff;
            }
          }
          else {
            // Within one table, cnt advances by the gap in RG_ORD between rows. The first row
            // moves to RG_ORD - 1, so RG_ORD 3 lands at index 2.
            diff = row > 0 ?
                      TypConv.toInt(vivRG_ORD.get(row)) - TypConv.toInt(vivRG_ORD.get(row - 1)) :
                      ( vivRG_ORD.get(row).equals("")) ? 0 : TypConv.toInt(vivRG_ORD.get(row)) - 1;
            // Gaps above 100 are placed after the table's standard slots. With NUMREFS 10, a diff
            // of 102 becomes 12.
            if ( diff > 100 ) diff = diff - 100 + NUMREFS;
            int tcnt = cnt + 1;
            for (; tcnt < cnt+diff && tcnt < pIdxs.length; tcnt++) {
              pIdxs[tcnt] = "null";
            }
            cnt+=diff;
          }
          // If exceeded the length of the array then stop
          if ( cnt >= pIdxs.length ) break;
            
          // Add the idx
          if ((vivValIDX.get(row) == null) || (vivValIDX.get(row).equals(""))) {
            pIdxs[cnt] = "null";
          }
          else {
            pIdxs[cnt] = vivValIDX.get(row);
          }

	    }
	    // Fill in blanks with 'null'
	    for (cnt++; cnt < pIdxs.length; cnt++) {
	      // Pads from one past the last written slot to the end of the array.
	      pIdxs[cnt] = "null";
	    }
	}

    /**
     * Returns an array of all tblidx's in the reference field
     */
    public int[] getTblIdxs()
    {
        int[] idxs = new int[vivTblIdx.size()];
        for (int i=0; i<vivTblIdx.size(); i++)
        {
            // A table id equal to the previous entry is left 0. The array has one slot per row,
            // and each id appears only where a run of it begins.
            if ( i == 0 || idxs[i-1] != TypConv.toInt(vivTblIdx.get(i)) ) 
                idxs[i] = TypConv.toInt(vivTblIdx.get(i));
        }
        return idxs;
    }

    /**
     * Returns whether the table id specified is used in the reference field
     * @param     tblidx    The table id number as defined in REFTBL
     */
    public boolean tblUsed(int tblidx)
    {
        int i;
        for (i=0; i<vivTblIdx.size(); i++)
        {
            if ( tblidx == TypConv.toInt(vivTblIdx.get(i)) ) 
                return true;
        }
        return false;
    }

	/**
	 * Populates the reference field from the array of references for a particular table.
	 * @param	pIdxs	Array holding the references for the table
	 * @param	pTblidx	The table id for the reference
	*/
	public void populateIdxsByTbl(String[] pIdxs, int pTblidx) {
      int cnt=0;
      int NUMREFS = ( pTblidx == 99 ) ? 20 : 10 ;
      boolean cacheSet = false;
      for (int row=0; row<vivTblIdx.size() && cnt < pIdxs.length; row++){
          if (vivTblIdx.get(row).equals(String.valueOf(pTblidx))){
            // A row is filled only when its RG_ORD equals the next expected position cnt + 1.
            if ( vivRG_ORD.get(row).equals(String.valueOf(cnt+1)) ) {
              if ((pIdxs[cnt] != null) && (!pIdxs[cnt].equals("null"))) {
                if (!cacheSet || searchField.getCacheidx() != TypConv.toInt(vivCacheidx.get(row).toString()) || !searchField.getwhere().equals(vivExtraWhere.get(row))) {
                    cacheSet = true;
                    String sTables = "";
                    if (vivExtraTables.get(row) != null)
                      sTables = vivExtraTables.get(row).toString();
                    String sWhere = "";
                    if (vivExtraWhere.get(row) != null)
                      sWhere = vivExtraWhere.get(row).toString();
                    long cacheidx = TypConv.toInt(vivCacheidx.get(row).toString());
                    if (cacheidx > 0) {
                      searchField.setCache(cacher, cacheidx, "", sTables, sWhere, false);
                    }
                  }
                if (searchField.getCacheidx() > 0 && searchField.populate(pIdxs[cnt])) {
                  setCellValueAt(searchField.getText(), row, 1);
                  vivValIDX.set(row, searchField.getidxStr());
                }
                else {
                  vivValIDX.set(row, "");
                  setCellValueAt("", row, 1);
                }
              }
              else {
                vivValIDX.set(row, "");
                setCellValueAt("", row, 1);
              }
              // cnt jumps to the next row's RG_ORD - 1 so that row matches next, whichever table
              // it belongs to.
              if (vivRG_ORD.size() > row + 1) cnt = TypConv.toInt(vivRG_ORD.get(row + 1)) - 1;
            }
            else if (vivRG_ORD.size() > row + 1 ) cnt = TypConv.toInt(vivRG_ORD.get(row + 1)) - 1;
          }
          // Same remap above 100 as in getIdxs.
          if (cnt > 100) cnt = cnt - 100 + NUMREFS;
      }
	}

	/**
	 * Populates the reference field from the array.  The array must be large enough to hold ALL of the 
	 * references that group(s) are using, or else NOT EVERY reference will be populated
	 * @param	pIdxs	Array holding the references for the table
	*/
	public void populateIdxs(String[] pIdxs) {
  	  int cnt=0;
      int row=0;
      int diff = 0;
      int NUMREFS = ( vivTblIdx.get(row).equals("99") ) ? 20 : 
                      ( vivTblIdx.get(row).equals("") ) ? 0 : 
                        10 ;
      boolean cacheSet = false;
	    for (; row<vivTblIdx.size() && cnt < pIdxs.length; row++){
	        
	        
          // Move to the array position of this row's reference
          if ( row != 0 && (!vivTblIdx.get(row).equals(vivTblIdx.get(row-1)) || vivTblIdx.get(row).equals(""))) {
            // This uses the same position arithmetic as getIdxs, without padding, so each row
            // reads the slot getIdxs would have written for it.
            if ( !vivTblIdx.get(row).equals(vivTblIdx.get(row-1)) ){
              if ( TypConv.toInt(vivRG_ORD.get(row-1)) < NUMREFS ) {
                diff = NUMREFS - TypConv.toInt(vivRG_ORD.get(row-1));
                cnt+=diff;
              }
              diff = 0;
              NUMREFS = ( vivTblIdx.get(row).equals("99") ) ? 20 : 
                        ( vivTblIdx.get(row).equals("") ) ? 0 : 
          					    10 ;
              diff += ( vivRG_ORD.get(row).equals("")) ? 1 : TypConv.toInt(vivRG_ORD.get(row));
              cnt+=diff;
            }
          }
          else {
            diff = row > 0 ?
                      TypConv.toInt(vivRG_ORD.get(row)) - TypConv.toInt(vivRG_ORD.get(row - 1)) :
                      ( vivRG_ORD.get(row).equals("")) ? 0 : TypConv.toInt(vivRG_ORD.get(row)) - 1;
            // Same remap above 100 as in getIdxs.
            if ( diff > 100 ) diff = diff - 100 + NUMREFS;
            cnt+=diff;
          }
          // If exceeded the length of the array then stop
          if ( cnt >= pIdxs.length ) break;
            
          // Add the idx
          if ((pIdxs[cnt] != null) && (!pIdxs[cnt].equals("null"))) {
          	// The search field's cache is rebuilt only when the row's cacheidx or extra where
          	// differs from what the field holds, so consecutive rows of one group reuse it.
          	// searchField must be set before any value other than "null" is passed.
          	if (!cacheSet || searchField.getCacheidx() != TypConv.toInt(vivCacheidx.get(row).toString()) || !searchField.getwhere().equals(vivExtraWhere.get(row))) {
          		cacheSet = true;
		          String sTables = "";
		          if (vivExtraTables.get(row) != null)
		            sTables = vivExtraTables.get(row).toString();
		          String sWhere = "";
		          if (vivExtraWhere.get(row) != null)
		            sWhere = vivExtraWhere.get(row).toString();
		          long cacheidx = TypConv.toInt(vivCacheidx.get(row).toString());
		          if (cacheidx > 0) {
		            searchField.setCache(cacher, cacheidx, "", sTables, sWhere, false);
		          }
          	}
            // A row with cacheidx 0, or a value the cache cannot resolve, is cleared rather than
            // keeping an earlier value.
            if (searchField.getCacheidx() > 0 && searchField.populate(pIdxs[cnt])) {
              setCellValueAt(searchField.getText(), row, 1);
              vivValIDX.set(row, searchField.getidxStr());
            }
            else {
              vivValIDX.set(row, "");
              setCellValueAt("", row, 1);
            }
          }
          else {
            vivValIDX.set(row, "");
            setCellValueAt("", row, 1);
          }
	    }
	    // Add blanks to rest of the rows
      for (; row < vivTblIdx.size(); row++) {
        // Rows past the end of the array are cleared.
        vivValIDX.set(row, "");
        setCellValueAt("", row, 1);
      }
	}
	
	/**
	 * Sets up the table
	*/
	private void setupTable() {
	// Holds the names of each column for the table
		String saN[] = new String[2];

	// Holds the titles of each column for the table
		String saT[] = new String[2];

	// Holds the alignment of each column for the table
		int naA[] = new int[2];

	// Holds the width of each column for the table
		int naW[] = new int[2];
		
		int naCT[] = new int[2];

		saN[0] = "colRowHdr";
		saT[0] = res.getString("Name");
		naA[0] = 2;
		naW[0] = 130;
		naCT[0] = 0;

		saN[1] = "colVal";
		saT[1] = res.getString("Value");
		naA[1] = 2;
		naW[1] = 100;
		naCT[1] = 0;

		// There are two columns, row header first and value second. Other code addresses the value
		// column by index 1, so this order must stay.
		setUp(saN, saT, naA, naW, naCT, 2, false,true, false);
	}

  public void addRefGrp( long npRgidx, String spDBTbl, String spDBTblDesc, String spDBTblCol, boolean bpMand) {
    addRefGrp(npRgidx, spDBTbl, spDBTblDesc, spDBTblCol, false, bpMand ? "1" : "0", "", "");
  }
	
	/*
	 * Adds a standard reference group
	 * @param	npRgidx	Reference group idx for the group that you are adding to the cacher
	 * @param	spDBTbl		The table where the field is necessary
	 * @param	spDBTblDesc	The description for the field, if you don't put one, then the name is used in the table
	 * @param	spDBTblCol	The column where the field is necessary
	 * @param	bParent		Whether the group is a parent to a subgroup
	*/
  private void addRefGrp( long npRgidx, String spDBTbl, String spDBTblDesc, String spDBTblCol, boolean bParent, String spMand, String spTblIdx, String spRG_ORD) {
		// Reads one row of REFGRP with the short name, the long name and the parent group, which
		// is 0 when null.
		String sSql = "SELECT REFGRP.S_NAME, REFGRP.L_NAME, COALESCE(REFGRP.RPGIDX,0) FROM REFGRP WHERE REFGRP.RGIDX = " + npRgidx ;
    Vector<Vector<String>> vTmp = new Vector<Vector<String>>();
    if( BUtils.queryStmt(connivDB, sSql, 3, vTmp) == false )
      return;

    // Add Record
    vivMand.add(spMand);
    vivTblIdx.add(spTblIdx);
    vivRG_ORD.add(spRG_ORD);
    vivShortName.add(vTmp.elementAt(0).elementAt(0));
    vivLongName.add(vTmp.elementAt(0).elementAt(1));
    vivPRgidx.add(vTmp.elementAt(0).elementAt(2));
    if (bParent)
      vivParent.add("true");
    else
      vivParent.add("false");
    
    // Get parent if parent
    int nPRgidx = 0;
    if (vTmp.elementAt(0).elementAt(2) != null)
      nPRgidx = TypConv.toInt(vTmp.elementAt(0).elementAt(2).toString());
    
    vivRgidx.add(String.valueOf(npRgidx));
    vivDBTbl.add(spDBTbl);
    vivDBTblDesc.add(spDBTblDesc);
    vivDBTblCol.add(spDBTblCol);
    // Every reference group uses cache 281, filtered to active entries of this group.
    vivCacheidx.add(String.valueOf(281));
    vivExtraTables.add("");
    vivExtraWhere.add("R.\"ACTIVE\" = 1 AND R.RGIDX = " + npRgidx);
    vivValIDX.add("");
    addCacheInfo(281L, "", "R.\"ACTIVE\" = 1 AND R.RGIDX = " + npRgidx);
    
    // addARow reads the entries just appended, so it must come after all the list adds.
    addARow();
		// The parent group is added as its own row after the child, with no table id or RG_ORD.
		// Recursion continues up the chain while each group has a parent.
		if (nPRgidx > 0 && bParent) {
      //
			//	the group has a parent so add it too
      //
			addRefGrp(nPRgidx, "R" + nPRgidx, "+ " + spDBTblDesc, "RPCIDX", true, "0", "", "");
		}
  }
	
	/*
	 * Adds the reference groups of a standard reference object
	 * @param	npTblidx	Table id for the reference object that you are adding to the cacher
	 * @param	spDBTbl		The table where the field is necessary
	 * @param	spDBTblDesc	The description for the field, if you don't put one, then the name is used in the table
	 * @param	bpIncludeInt	Whether the form has an internal reference table
	*/

  public void addRefObj(int npTblidx, String spDBTbl, String spDBTblDesc) {
    addRefObj(npTblidx, spDBTbl, spDBTblDesc, true);
  }

  public void addRefObj(int npTblidx, String spDBTbl, String spDBTblDesc, boolean bpIncludeInt) {
      addRefObj(npTblidx, spDBTbl, spDBTblDesc, bpIncludeInt, "");
    }

  public void addRefObj(int npTblidx, String spDBTbl, String spDBTblDesc, boolean bpIncludeInt, String GoupsToInclude) {
      String sExtraWhere1 = "";
      String sExtraWhere2 = "";
      // GoupsToInclude is placed as given inside IN( ), so it must be a comma-separated list of
      // group ids.
      if (GoupsToInclude != null && GoupsToInclude.length() > 0) {
      	sExtraWhere1 = " AND T.RGIDX IN(" + GoupsToInclude + ") ";
      	sExtraWhere2 = " AND I.RGIDX IN(" + GoupsToInclude + ") ";
      }
      long nBatchTrack = 0;
      long nPackType = 0;
      long[] naTmp = {0};
      String[] saTmp = {""};
      // naTmp is reused. Its value is copied out before the second call overwrites it.
      Utils.getSysParam(connivDB, 176L, naTmp, saTmp);
      nBatchTrack = naTmp[0];
      Utils.getSysParam(connivDB, 32L, naTmp, saTmp);
      nPackType = naTmp[0];
      
    	String sSql = null;
      // DBType 0 and 1 get different SQL. The second casts the literal columns so both sides of
      // the UNION have matching types.
      if (DBType == 0) {
        // Only five columns are read: group, RG_ORD, column name, extra prefix and mandatory flag.
        // Rows are ordered by RG_ORD, which the position arithmetic in getIdxs and populateIdxs
        // depends on.
        sSql = "SELECT T.RGIDX, T.RG_ORD, 'REF' || T.RG_ORD, '', COALESCE(T.MAND, 0), T.RG_ORD+100 FROM REFTBL T WHERE T.RGIDX > 0 AND T.TBLIDX = " + npTblidx + " " + sExtraWhere1 + " ";
        if (bpIncludeInt) { 
          sSql +=  "UNION SELECT I.RGIDX, I.RG_ORD, I.COLNAME, I.EXTRA, COALESCE(I.MAND, 0), I.RG_ORD FROM REFTBLINT I WHERE  I.TBLIDX = " + npTblidx + " " + sExtraWhere2 + " ORDER BY 2";
        } else {
        	sSql += "ORDER BY 2";
        }
      }
      else if (DBType == 1) {
        sSql = "SELECT T.RGIDX, T.RG_ORD, CAST('REF' || T.RG_ORD AS VARCHAR(25)), CAST('' AS VARCHAR(20)), T.MAND, CAST(T.RG_ORD+100 AS NUMERIC) FROM REFTBL T WHERE T.RGIDX > 0 AND T.TBLIDX = " + npTblidx + " " + sExtraWhere1 + " ";
        if (bpIncludeInt) { 
          sSql +=  "UNION SELECT I.RGIDX, I.RG_ORD, I.COLNAME, I.EXTRA, I.MAND, I.RG_ORD FROM REFTBLINT I WHERE  I.TBLIDX = " + npTblidx + " " + sExtraWhere2 + " ORDER BY 2";
        } else {
        	sSql += "ORDER BY 2";
        }
      }

      Vector<Vector<String>> vTmp = new Vector<Vector<String>>();
      if( BUtils.queryStmt(connivDB, sSql, 5, vTmp) == false )
        return;

      for (Vector<String> vRow: vTmp) {
      	int nRgidx = 0;
      	if (vRow.get(0) != null)
      		nRgidx = TypConv.toInt(vRow.get(0));
      	String sRG_ORD = "";
      	if (vRow.get(1) != null)
      		sRG_ORD = vRow.get(1);
      	String sDBCol = "";
      	if (vRow.get(2) != null)
      		sDBCol = vRow.get(2);
      	String sExtra = "";
      	if (vRow.get(3) != null)
      		sExtra = vRow.get(3);
      	// A non-empty EXTRA is prefixed to the column name with a space.
      	if (!sExtra.equals(""))
      		sDBCol = sExtra + " " + sDBCol;
      	// Skip group 29 without pack types and group 315 without batch tracking
      	if ( (nRgidx == 29 && nPackType == 0) || (nRgidx == 315 && nBatchTrack == 0) ) continue;
        addRefGrp(nRgidx, spDBTbl, spDBTblDesc, sDBCol, false, vRow.get(4), String.valueOf(npTblidx), sRG_ORD);
      }
  }

	/*
	 * Simpler call to add a date "reference" to the table
	 * @param	spDBTbl		The table where the field is necessary
	 * @param	spDBTblDesc	The description for the field, if you don't put one, then the name is used in the table
	 * @param	spDBTblCol	The column where the field is necessary
	*/
  public void addDate(String spDBTbl, String spDBTblDesc, String spDBTblCol) {
    // Date rows carry cacheidx 0, so search and validation store the typed text itself as the
    // value.
    vivShortName.add("");
    vivLongName.add("");
    vivPRgidx.add(String.valueOf(0));
    vivRgidx.add(String.valueOf(0));
    vivDBTbl.add(spDBTbl);
    vivDBTblDesc.add(spDBTblDesc);
    vivDBTblCol.add(spDBTblCol);
    vivParent.add("false");
    vivCacheidx.add(String.valueOf(0));
    vivMand.add("0");
    vivTblIdx.add("");
    vivRG_ORD.add("");
    vivExtraTables.add("");
    vivExtraWhere.add("");
    vivValIDX.add("");
    addCacheInfo(0L, "", "");
    addARow();
  }
	
	/*
	 * Simpler call to add a standard cache value, usually where simply selecting
	 * from list of valid values.
	 * @param	npCacheidx	Cache id for the cache that is to be displayed
	 * @param	spDBTbl		The table where the field is necessary
	 * @param	spDBTblDesc	The description for the field, if you don't put one, then the name is used in the table
	 * @param	spDBTblCol	The column where the field is necessary
	 * @param	spExtraTables	Extra tables to add to the cache for joins or such
	 * @param	spExtraWhere	Extra where clause for the cache
	*/
  public void addCache(long npCacheidx, String spDBTbl, String spDBTblDesc, String spDBTblCol, String spExtraTables, String spExtraWhere) {
      addCache(npCacheidx, spDBTbl, spDBTblDesc, spDBTblCol, spExtraTables, spExtraWhere, false);
  }

  public void addCache(long npCacheidx, String spDBTbl, String spDBTblDesc, String spDBTblCol, String spExtraTables, String spExtraWhere, boolean bpMand) {
    String sSql = "SELECT NAME FROM \"CACHE\" WHERE CACHEIDX = " + npCacheidx ;
    Vector<Vector<String>> vTmp = new Vector<Vector<String>>();
    if( BUtils.queryStmt(connivDB, sSql, 1, vTmp) == false )
      return;

    // The cache NAME serves as both short and long name.
    vivShortName.add(vTmp.elementAt(0).elementAt(0));
    vivLongName.add(vTmp.elementAt(0).elementAt(0));
    
    if (bpMand)
      vivMand.add("1");
    else
      vivMand.add("0");
    
    vivPRgidx.add(String.valueOf(0));
    vivRgidx.add(String.valueOf(0));
    vivDBTbl.add(spDBTbl);
    vivDBTblDesc.add(spDBTblDesc);
    vivDBTblCol.add(spDBTblCol);
    vivParent.add("false");
    vivCacheidx.add(String.valueOf(npCacheidx));
    vivTblIdx.add("");
    vivRG_ORD.add("");
    vivExtraTables.add(spExtraTables);
    vivExtraWhere.add(spExtraWhere);
    vivValIDX.add("");
    addCacheInfo(npCacheidx, spExtraTables, spExtraWhere);
    addARow();
  }
  
  private void addCacheInfo(long npCacheidx, String spExtraTables, String spExtraWhere) {
    
    // Cache info
    String sKeyCol = "";
    String sCodeCol = "";
    String sSel = "";
    String sFrom = "";
    String sWhere = "";
    // When the cache id is 0 or the lookup fails, empty strings are still appended, keeping these
    // lists aligned with the rows.
    if (npCacheidx > 0) {
      try {
      	cacher.getCProvider().loadCacheSql(npCacheidx, "", "", "");
        sKeyCol = cacher.getCProvider().getUniqueidxName(npCacheidx);
        sCodeCol = cacher.getCProvider().getColName(1, npCacheidx);
        // Add Select information
        sSel = cacher.getCProvider().getCacheSelect(npCacheidx, "", spExtraTables, spExtraWhere);
        // Add From information
        sFrom = cacher.getCProvider().getCacheFrom(npCacheidx, "", spExtraTables, spExtraWhere);
        // Add Where information
        sWhere = cacher.getCProvider().getCacheWhere(npCacheidx, "", spExtraTables, spExtraWhere);
      }
      catch (Exception e) {
        Utils.logError(e);
      }
    }
    
    // Add the cache information to the vectors for use in populating and getting values
    vivCacheKeyCol.add(sKeyCol);
    vivCacheCodeCol.add(sCodeCol);
    vivCacheSel.add(sSel);
    vivCacheFrom.add(sFrom);
    vivCacheWhere.add(sWhere);
  }
  
	 	/*
		 * Adds a table row for the last added reference and sets its row header
		*/
  private void addARow() {
    addNewRow();
    int row = getLastRow();
    // The row header is the description plus the short name, with a space only when the
    // description is non-empty.
    String sTmp = vivDBTblDesc.get(row).toString();
    if (!sTmp.equals(""))
      sTmp += " ";
    sTmp += vivShortName.get(row).toString();
    setRowHdrValueAt(sTmp, row);
    this.setCellValueAt("", row, "colVal");
    
  }
  
	 	/*
		 * Clears the values from all of the fields in the table
		*/
  public void clear() {
    // Rows are kept and only their values are emptied.
    for (int row = 0; row < getRowCount(); row++) {
      setCellValueAt("", row, "colVal");
      vivValIDX.set(row, "");
    }
  }

	private void this_actionSearch(int row, int col) {

		// Does nothing until the connection, cacher and search field are all set.
		if (connivDB == null || cacher == null || searchField == null)
			return;

		String sTables;
		String sWhere;
		int cacheidx = 0;

		if (vivCacheidx.get(row) == null) {
			return;
		}
		sTables = "";
		if (vivExtraTables.get(row) != null)
			sTables = vivExtraTables.get(row).toString();
		sWhere = "";
		if (vivExtraWhere.get(row) != null)
			sWhere = vivExtraWhere.get(row).toString();
		cacheidx = TypConv.toInt(vivCacheidx.get(row).toString());
		
		//  If not a cached reference, then just return
		//
		if (cacheidx <= 0) {
			// A non-cached row stores the raw cell text as its value, and only for the value
			// column.
			if (this.getColumnName(col).equals("colVal"))
				vivValIDX.set(row, this.getCellValueAt(row,"colVal"));
			return;
		}

		// put the code from the table into the description field on the cache
		searchField.setVal(getCellValueAt(row, col));
		// The search field is primed with the row's current text and key so the search starts from
		// them.
		searchField.setidxStr(vivValIDX.get(row));
		searchField.setCache(cacher, cacheidx, "", sTables, sWhere, false);
		searchField.doSearch("");

		// Only the value column records the returned key.
		this.setCellValueAt(searchField.getText(), row, col);
		// put the returned value from the cache into the table
    if (this.getColumnName(col).equals("colVal"))
      vivValIDX.set(row, searchField.getidxStr());
  }

	private void this_actionValidate(int row, int col) {

		if (connivDB == null || cacher == null || searchField == null)
			return;

		String sTables;
		String sWhere;
		int cacheidx = 0;
		
		if (vivCacheidx.get(row) == null) {
			return;
		}
		sTables = "";
		if (vivExtraTables.get(row) != null)
			sTables = vivExtraTables.get(row).toString();
		sWhere = "";
		if (vivExtraWhere.get(row) != null)
			sWhere  = vivExtraWhere.get(row).toString();
		cacheidx = TypConv.toInt(vivCacheidx.get(row).toString());

		//  If not a cached reference, then just return
		//
		if (cacheidx <= 0) {
			if (this.getColumnName(col).equals("colVal"))
				vivValIDX.set(row, this.getCellValueAt(row, "colVal"));
			return;
		}

		// put the code from the table into the description field on the cache
		String newValue = this.getCellValueAt(row, col);
		// The cache is consulted only when the cell text differs from the search field's text.
		// Unchanged text keeps the field's current key.
		if (!searchField.getText().equals(StringUtils.nullToEmpty(newValue))) {
			searchField.setVal(newValue);
			searchField.setidxStr(vivValIDX.get(row));
			searchField.setCache(cacher, cacheidx, "", sTables, sWhere, false);
			// Invalid input in the value column clears both the cell and its stored key.
			if (!searchField.doValidate()) {
        if (this.getColumnName(col).equals("colVal")){
  				this.setCellValueAt("", row, col);
          vivValIDX.set(row, "");
        }
				return;
			}
		}
    this.requestFocus();
		this.setCellValueAt(searchField.getText(), row, col);
		
    if (this.getColumnName(col).equals("colVal"))
      vivValIDX.set(row, searchField.getidxStr());
	}
}
