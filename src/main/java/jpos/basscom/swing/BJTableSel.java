/*
 * Builds a Swing table of selection criteria in which each row stands for a reference group, a
 * table's reference groups, a cache lookup or a plain date column, and the user fills From, To,
 * Include, Exclude and a Nulls flag. The add methods append one entry per added row to every
 * parallel Vector, so a Vector index always equals the table row it describes. The validate and
 * search listeners resolve typed text through the shared search field and cache, storing the
 * chosen index strings per column. extract then turns each row into an SQL condition, which
 * getWhere, getWhere(String) and getTables read, so extract must run before them.
 */
package jpos.basscom.swing;

import java.awt.Container;
import java.awt.Window;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.SwingConstants;

import jpos.PosDateFormatter;
import jpos.StringUtils;
import jpos.basscom.cache.Cacher;
import jpos.basscom.components.ToServ;
import jpos.basscom.swing.event.BTblSearchListener;
import jpos.basscom.swing.event.BTblValidateListener;
import jpos.basscom.utils.TypConv;
import jpos.basscom.utils.Utils;

/**
 * Extends BJTable, whose setUp, cell accessors and row methods hold the displayed values, while
 * this class keeps per-row metadata in the Vectors alongside.
 */
public class BJTableSel extends BJTable
{
	//column number must be 0 based
	public enum TableColumn
	{
		/**
		 * Each constant supplies the internal column name used by the cell accessors, its 0-based
		 * position, a title from the resource bundle, alignment, width and a type code handed to
		 * setUp.
		 */
		ROW_HEADER("colRowHdr",0,res.getString("Name"),SwingConstants.LEFT,150,0), 
		FROM("colFrom",1,res.getString("From"),SwingConstants.LEFT,100,0),
		TO("colTo",2,res.getString("To"),SwingConstants.LEFT,100,0),
		INCLUDE("colIncl",3,res.getString("Plus_Only"),SwingConstants.LEFT,100,0),
		EXCLUDE("colExcl",4,res.getString("Exclude"),SwingConstants.LEFT,100,0),
		NULLS("colNull",5,res.getString("Nulls"),SwingConstants.LEFT,30,4);
		
		private final String name;
		private int index;
		private final String title;
		private final int alignment;		
		private final int width;
		private final int type;
		TableColumn(String name,int index,String title,int alignment,int width,int type)
		{
			this.name=name;
			this.index=index;
			this.title=title;
			this.alignment=alignment;
			this.width=width;
			this.type=type;			
		}
	};	 
	/**
	 * Loaded when the class initializes; column titles and the labels in getReadableSelections
	 * come from it, and getString throws if a key is missing.
	 */
	static ResourceBundle res = ResourceBundle.getBundle("TransJavaCommon");
	
	/**
	 * Must be set before rows are added, because the add methods query it at once and addCacheInfo
	 * reads its column types.
	 */
	private Connection    connivDB=null;
	private Cacher cacher=null;
	/**
	 * When set at the moment a cached row is added, addCacheInfo fixes that row's key type to N
	 * and code type to S instead of asking the database.
	 */
	private ToServ toserv=null;
	/**
	 * Shared editor for every row's lookups; it keeps the text and index string of the last
	 * lookup, which this_actionValidate reuses when the cell text already matches.
	 */
	private BJTextField searchField=null;
	/**
	 * Guards against re-entry: while a search or validation runs, another listener call returns
	 * false at once.
	 */
	private boolean isBusy=false;

	/**
	 * Read by addARow when a row is created, so changing it only affects headers of rows added
	 * afterwards.
	 */
	private boolean usingLongName=false;
	/**
	 * Holds the return value of the latest validate or search callback; starts true.
	 */
	private boolean isValidationOk=true;
	
	/**
	 * Parallel per-row lists: entry i of each belongs to table row i, so every add method appends
	 * to all of them before addARow reads them at the new row's index. Group indexes are stored as
	 * text, vivParent as "true" or "false", and the four IDX lists hold the index strings chosen
	 * for From, To, Include and Exclude.
	 */
	private Vector <String> vivDBTbl    = new Vector <>();
	private Vector <String> vivDBTblDesc= new Vector <>();     
	private Vector <String> vivDBTblCol = new Vector <>();
	private Vector <String> vivRgidx   = new Vector <>();
	private Vector <String> vivPRgidx  = new Vector <>();
	private Vector <String> vivParent   = new Vector <>();
	private Vector <String> vivShortName= new Vector <>();
	private Vector <String> vivLongName = new Vector <>();
	private Vector <String> vivCacheidx = new Vector <>();
	private Vector <String> vivExtraTables = new Vector <>();
	private Vector <String> vivExtraWhere = new Vector <>();
	private Vector <String> vivFromIDX = new Vector <>();
	private Vector <String> vivToIDX = new Vector <>();
	private Vector <String> vivInclIDX = new Vector <>();
	private Vector <String> vivExclIDX = new Vector <>();
    	/**
    	 * Filled by addCacheInfo with the key and code column names, their type codes (N, S or D,
    	 * defaulting to D) and the cache's select, from and where fragments, which extract uses to
    	 * build subqueries.
    	 */
    	private Vector <String> vivCacheKeyCol  = new Vector <>();
    	private Vector <String> vivCacheKeyColType = new Vector <>();
    	private Vector <String> vivCacheCodeCol = new Vector <>();
    	private Vector <String> vivCacheCodeColType = new Vector <>();
    	private Vector <String> vivCacheSel  = new Vector <>();
    	private Vector <String> vivCacheFrom = new Vector <>();
    	private Vector <String> vivCacheWhere= new Vector <>();

	/**
	 * Results of the last extract: vivTable lists each table whose row produced a condition once,
	 * and vivWhere holds one condition per row, empty when the row adds no filter.
	 */
	private Vector <String> vivTable = new Vector <>();
	private Vector <String> vivWhere = new Vector <>();
	
	/**
	 * Passes the database type to BJTable; addRefObj later picks its SQL dialect from DBType. A
	 * failure in jbInit is logged, not thrown, so the object is still constructed.
	 */
	public BJTableSel(int pDBType)
	{
		super(pDBType);
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			Utils.logError(e);
		}
	}

	public BJTableSel()
	{
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			Utils.logError(e);
		}
	}

	private void jbInit() throws Exception
	{
		// Listeners are registered before setupTable so every cell edit and search goes to
		// this_actionValidate or this_actionSearch, whose result lands in isValidationOk;
		// shift-search does nothing.
		addBTblValidateListener(new BTblValidateListener()
		{
			public void actionValidate(int pintRow,int pintCol)
			{
				isValidationOk=this_actionValidate(pintRow,pintCol);
			}
		});
		addBTblSearchListener(new BTblSearchListener()
		{
			public void actionSearch(int pintRow,int pintCol)
			{
				isValidationOk=this_actionSearch(pintRow,pintCol);
			}
			public void actionShiftSearch(int pintRow,int pintCol) {}
		});
		setupTable();
	}

	public void setToServ(ToServ tos)
	{
		toserv=tos;
	}

	public void setCacher(Cacher pcashrv)
	{
		cacher=pcashrv;
	}

	public void setConnection(Connection pConnivDB)
	{
		connivDB=pConnivDB;
	}

	public void setSearchField(BJTextField psfldSearchField)
	{
		searchField=psfldSearchField;
	}

	public void setUsingLongName(boolean pbisUsingLongName)
	{
		usingLongName=pbisUsingLongName;
	}

	private void setupTable()
	{
		//fill up columns details from the enum
		String[] saColumnName=new String[TableColumn.values().length];
		String[] saColumnTitle=new String[TableColumn.values().length]; 
		int[] naColumnAlignment =new int[TableColumn.values().length];
		int[] naColumnWidth =new int[TableColumn.values().length]; 
		int[] naColumnType=new int[TableColumn.values().length];
		// Slots are filled by each constant's index rather than declaration order, so indexes must
		// be distinct and run from 0 to count minus 1, otherwise a slot stays unset or the write
		// goes out of bounds.
		for (TableColumn col:TableColumn.values())
		{
			saColumnName[col.index]=col.name;
			saColumnTitle[col.index]=col.title;
			naColumnAlignment[col.index]=col.alignment;
			naColumnWidth[col.index]=col.width;
			naColumnType[col.index]=col.type;
		}
		setUp(saColumnName,saColumnTitle,naColumnAlignment,
			naColumnWidth,naColumnType,TableColumn.values().length,false,true,false);
	}
	/**
	 * Adds a reference-group row without a security filter; a security index of 0 skips the
	 * security lookup in the private overload.
	 */
	public void addRefGrp(long npRgidx,String spDBTbl,String spDBTblDesc,String spDBTblCol)
	{
		addRefGrp(npRgidx,spDBTbl,spDBTblDesc,spDBTblCol,false,0,0);
	}

	public void addRefGrp(long npRgidx,String spDBTbl,String spDBTblDesc,String spDBTblCol,
		long npSecTblIdx,long npWidx)
	{
		addRefGrp(npRgidx,spDBTbl,spDBTblDesc,spDBTblCol,false,npSecTblIdx,npWidx);
	}

	/**
	 * Adds a row for group npRgidx and, if the group has a parent, recurses so the parent's row is
	 * appended directly below, repeating up the chain. bParent marks those parent rows: getWhere
	 * skips them and extract folds their condition into the child's. Nothing is added when the
	 * REFGRP query fails or returns no row.
	 */
	private void addRefGrp(long npRgidx,String spDBTbl,String spDBTblDesc,String spDBTblCol,
		boolean bParent,long npSecTblIdx,long npWidx)
	{

		String sExtraWhere = "";

		String sSql = ""; 
	
		// COALESCE turns a missing parent group into 0, which keeps the recursion below from
		// running.
		sSql = "SELECT REFGRP.S_NAME, REFGRP.L_NAME, COALESCE(REFGRP.RPGIDX,0) FROM REFGRP "+
			"WHERE REFGRP.RGIDX = "+npRgidx;

		Vector <Vector<String>> vTmp=new Vector <>();
		if (!BUtils.queryStmt(connivDB,sSql,3,vTmp)) return;
		if (vTmp.size()==0) return;

		
		vivShortName.add(vTmp.get(0).get(0));
		vivLongName.add(vTmp.get(0).get(1));
		vivPRgidx.add(vTmp.get(0).get(2));

		if (bParent) vivParent.add("true");
		else vivParent.add("false");

		// Get the Group idx of the parent reference group if it exists
		long nParentRgidx =0;
		if (vTmp.get(0).get(2)!=null)
		    nParentRgidx = TypConv.toLong(vTmp.get(0).get(2));

		vivRgidx.add(String.valueOf(npRgidx));
		vivDBTbl.add(spDBTbl);
		vivDBTblDesc.add(spDBTblDesc);
		vivDBTblCol.add(spDBTblCol);

        // Reference-group rows use cache 281, limited by the extra where below to active codes of
        // this group.
        vivCacheidx.add(String.valueOf(281));
		vivExtraTables.add("");
		
		// A positive npSecTblIdx adds a security condition from Utils.GetWhseRGSecWhereSQL; if
		// building it throws, the error is logged and the row is added without it.
		if (npSecTblIdx > 0) {
			Statement stmt = null;
			try {
				stmt = connivDB.createStatement();
				sExtraWhere = Utils.GetWhseRGSecWhereSQL(stmt, npWidx, npRgidx, Utils.getWorkgroupTypeForRefObject((int) npSecTblIdx), "R");
			} catch (Exception e) {
				Utils.logError(e);
			} finally{
				Utils.closeStatement(stmt);
			}
			if (sExtraWhere != null && sExtraWhere.length() > 0)
				sExtraWhere = " AND " + sExtraWhere;
		}
		// The same text is stored as the row's extra where, given to the search field, and passed
		// to addCacheInfo, e.g. group 12 gives R."ACTIVE" = 1 AND R.RGIDX = 12 followed by any
		// security clause.
		vivExtraWhere.add("R.\"ACTIVE\" = 1 AND R.RGIDX = "+npRgidx+" "+sExtraWhere);

		vivFromIDX.add("");
		vivToIDX.add("");
		vivInclIDX.add("");
		vivExclIDX.add("");
		
		addCacheInfo(281L,"","R.\"ACTIVE\" = 1 AND R.RGIDX = "+npRgidx+" "+sExtraWhere);
		
		// The row is added before recursing so the parent lands at the next row index, which
		// extract relies on when it reads row+1.
		addARow();

		// Parent rows get alias R plus the parent index and column RPCIDX, e.g. parent 12 gives
		// R12.RPCIDX. Each level prefixes the description with "+ ", so "Item" becomes "+ Item",
		// then "+ + Item".
		if (nParentRgidx > 0) 
		    addRefGrp(nParentRgidx,"R"+nParentRgidx, "+ "+spDBTblDesc,"RPCIDX",true,npSecTblIdx, npWidx);
		    
	}

	/**
	 * Adds one reference-group row for each group attached to table npTblidx, read from REFTBL and
	 * REFTBLINT and ordered by the sort column.
	 */
	public void addRefObj(long npTblidx,String spDBTbl,String spDBTblDesc)
	{

		addRefObj(npTblidx, spDBTbl,spDBTblDesc,0,0);

	}


	public void addRefObj(long npTblidx,String spDBTbl,String spDBTblDesc,
		long npSecTblIdx,long npWidx)
	{

		long nRgidx=0;

		long[] naTmp = {0};
		String[] saTmp = {""};

		// Both system parameters are read into the same array, so each value is copied out before
		// the next call overwrites it.
		Utils.getSysParam(connivDB, 176L,naTmp, saTmp);
		long nBatchTrack = naTmp[0];

		Utils.getSysParam(connivDB, 32L,naTmp, saTmp);
		long nPackType = naTmp[0];

		String sDBCol="";
		String sExtra = "";

		String sSql = null;

		// DBType 1 casts the computed columns explicitly; apart from that the two queries match.
		if (DBType==0)
		{
			// REFTBL rows sort by RG_ORD+100 and get a column named REF plus the order, e.g.
			// RG_ORD 3 gives REF3; REFTBLINT rows supply their own column name and extra text.
			sSql = "SELECT T.RGIDX, T.RG_ORD+100, 'REF' || T.RG_ORD, '' "+
				"FROM REFTBL T "+
				"WHERE T.RGIDX > 0 AND T.TBLIDX = "+npTblidx+" "+
				"UNION "+
				"SELECT I.RGIDX, I.RG_ORD, I.COLNAME, I.EXTRA "+
				"FROM REFTBLINT I "+
				"WHERE  I.TBLIDX = "+npTblidx+" "+
				"ORDER BY 2";					
		}
		else if (DBType==1)
		{
			sSql = "SELECT T.RGIDX, CAST(T.RG_ORD+100 AS NUMERIC), CAST('REF' || T.RG_ORD AS VARCHAR(25)), CAST('' AS VARCHAR(20)) "+
				"FROM REFTBL T "+
				"WHERE T.RGIDX > 0 AND T.TBLIDX = "+npTblidx+" "+
				"UNION "+
				"SELECT I.RGIDX, I.RG_ORD, I.COLNAME, I.EXTRA "+
				"FROM REFTBLINT I "+
				"WHERE  I.TBLIDX = "+npTblidx+" "+
				"ORDER BY 2";					
		}
		
		Vector <Vector<String>> vTmp=new Vector <>();
		if (!BUtils.queryStmt(connivDB,sSql,4,vTmp)) return;
		Vector <String> vRow=null;
		for (Enumeration <Vector <String>> e=vTmp.elements();e.hasMoreElements();)
		{
			vRow=e.nextElement();

			nRgidx = 0;
			if (vRow.get(0) != null)
				nRgidx = TypConv.toLong(vRow.get(0));

			sDBCol = "";
			if (vRow.get(2) != null)
				sDBCol = vRow.get(2);

			sExtra = "";
			if (vRow.get(3)!=null)
				sExtra = vRow.get(3);

			// Non-empty extra text is put in front with a space, e.g. extra X and column Y give "X
			// Y".
			if (!sExtra.equals("")) sDBCol = sExtra + " " + sDBCol;

			// Group 29 is left out while nPackType is 0, and group 315 while nBatchTrack is 0.
			if ((nRgidx==29 && nPackType==0) ||(nRgidx==315 && nBatchTrack==0))
				continue;

			addRefGrp(nRgidx,spDBTbl,spDBTblDesc,sDBCol, npSecTblIdx, npWidx);

		}

	}

	/**
	 * Adds a row for a plain date column with no cache (index 0) and empty names, so the header is
	 * just the description. addCacheInfo leaves both types at D, which makes extract compare the
	 * truncated column directly and makes validation go through the date field.
	 */
	public void addDate(String spDBTbl,String spDBTblDesc,String spDBTblCol)
	{

		vivShortName.add("");
		vivLongName.add("");
		vivPRgidx.add(String.valueOf(0));
		vivRgidx.add(String.valueOf(0));
		vivDBTbl.add(spDBTbl);
		vivDBTblDesc.add(spDBTblDesc);
		vivDBTblCol.add(spDBTblCol);
		vivParent.add("false");
        	vivCacheidx.add(String.valueOf(0));
		vivExtraTables.add("");
		vivExtraWhere.add("");
		
		vivFromIDX.add("");
		vivToIDX.add("");
		vivInclIDX.add("");
		vivExclIDX.add("");
		
		addCacheInfo(0L,"","");
		
		addARow();

	}

	/**
	 * Adds a row backed by cache npCacheidx, using the cache's NAME as both short and long name;
	 * spExtraTables and spExtraWhere narrow both the lookups and the subquery extract builds.
	 * Nothing is added if no CACHE row is found.
	 */
	public void addCache(long npCacheidx,String spDBTbl,String spDBTblDesc,String spDBTblCol
			, String spExtraTables, String spExtraWhere)
	{

		String sSql = "SELECT NAME FROM \"CACHE\" WHERE "+
			"CACHEIDX = "+npCacheidx;

		Vector <Vector<String>> vTmp=new Vector <>();
		if (!BUtils.queryStmt(connivDB,sSql,1,vTmp)) return;
		if (vTmp.size()>0)
		{
			vivShortName.add(vTmp.get(0).get(0));
			vivLongName.add(vTmp.get(0).get(0));
			vivPRgidx.add(String.valueOf(0));
			vivRgidx.add(String.valueOf(0));
			vivDBTbl.add(spDBTbl);
			vivDBTblDesc.add(spDBTblDesc);
			vivDBTblCol.add(spDBTblCol);
			vivParent.add("false");
        	        vivCacheidx.add(String.valueOf(npCacheidx));
        	        vivExtraTables.add(spExtraTables);
        	        vivExtraWhere.add(spExtraWhere);
			vivFromIDX.add("");
			vivToIDX.add("");
			vivInclIDX.add("");
			vivExclIDX.add("");
			
        	        addCacheInfo(npCacheidx,spExtraTables,spExtraWhere);
			addARow();
		}
	}

    /**
     * Appends this row's entries to the seven cache lists. For index 0 or less, or when a step
     * throws, empty strings and type D are stored, except values already obtained before the
     * failure.
     */
    private void addCacheInfo(long npCacheidx,String spExtraTables,String spExtraWhere)
    {

        String sKeyCol="";
        String sCodeCol="";
        String sKeyColType = "D";
        String sCodeColType="D";
        String sSel="";
        String sFrom="";
        String sWhere="";
        

        if (npCacheidx>0)
        {
            try
            {

                // loadCacheSql is called before the getters that read the cache's column names and
                // SQL fragments.
                cacher.getCProvider().loadCacheSql(npCacheidx,"","","");
                
                sKeyCol = cacher.getCProvider().getUniqueidxName(npCacheidx);
                sCodeCol = cacher.getCProvider().getColName(1L,npCacheidx);

                sSel = cacher.getCProvider().getCacheSelect(npCacheidx,"",spExtraTables,spExtraWhere);
                sFrom = cacher.getCProvider().getCacheFrom(npCacheidx,"",spExtraTables,spExtraWhere);
                sWhere = cacher.getCProvider().getCacheWhere(npCacheidx,"",spExtraTables,spExtraWhere);
                
                // Get the key column's type
                String sTmp1 = sKeyCol.trim();
                String sTmp2="";
    
                // Drops a table prefix so the type lookup gets a bare column name, e.g. "C.CODE"
                // becomes "CODE".
                int nTmp = sTmp1.indexOf(".");
                if (nTmp > -1) sTmp1 = sTmp1.substring(nTmp+1);
    
                // Finds the table holding the key column through CACHE.KEYTBLIDX; the code
                // column's lookup below uses CODETBLIDX instead.
                String sSql = "SELECT CT.TBLNAME FROM "+
                    "  \"CACHE\" C, CACHE_TBL CT "+
                    "WHERE "+
                    " C.CACHEIDX = "+npCacheidx+" AND "+
                    "C.KEYTBLIDX = CT.CTBLIDX";
    				
		    Vector <Vector<String>> vTmp=new Vector <>();
		    if (BUtils.queryStmt(connivDB,sSql,1,vTmp))
		    	sTmp2 = vTmp.get(0).get(0);
                
    
                if (toserv!=null){
                    sKeyColType="N";
                }else{
                    sKeyColType = BUtils.getColumnType(connivDB, sTmp2, sTmp1);
                }
    
                // Get the code column's type
                sTmp1 = sCodeCol.trim();
                nTmp = sTmp1.indexOf(".");
                if (nTmp > -1) sTmp1 = sTmp1.substring(nTmp+1);
    
                sSql = "SELECT CT.TBLNAME FROM "+
                    "  \"CACHE\" C, CACHE_TBL CT "+
                    "WHERE "+
                    " C.CACHEIDX = "+npCacheidx+" AND "+
                    "C.CODETBLIDX = CT.CTBLIDX";
    				
		    sTmp2="";
		    if (BUtils.queryStmt(connivDB,sSql,1,vTmp))
		    	sTmp2 = vTmp.get(0).get(0);
                
                if (toserv!=null){
    				sCodeColType="S";
                }else{
                     sCodeColType = BUtils.getColumnType(connivDB, sTmp2, sTmp1);
                }
            }
            catch (Exception e)
            {
		Utils.logError(e);
            }
        }

        vivCacheKeyCol.add(sKeyCol);
        vivCacheKeyColType.add(sKeyColType);        
        vivCacheCodeCol.add(sCodeCol);
        vivCacheCodeColType.add(sCodeColType);
        vivCacheSel.add(sSel);
        vivCacheFrom.add(sFrom);
        vivCacheWhere.add(sWhere);
    }

	private void addARow()
	{
		// Appends the table row first and then reads the Vectors at its index, so they must
		// already hold this row. The header is the description, a space, then the long or short
		// name, e.g. "Item" and "Group" give "Item Group". Nulls starts checked, meaning no filter
		// until a value is chosen.
		addNewRow();
		int row=getLastRow();
		String sTmp = vivDBTblDesc.get(row).toString();
		if (!sTmp.equals("")) sTmp = sTmp + " ";
		sTmp = sTmp + (usingLongName?vivLongName.get(row).toString()
				:vivShortName.get(row).toString());
		setRowHdrValueAt(sTmp,row);
		setCellValueAt("",row,TableColumn.FROM.name);
		setCellValueAt("",row,TableColumn.TO.name);
		setCellValueAt("true",row,TableColumn.NULLS.name);
	}

	/**
	 * clear results stored in vectors and search fields
	 */
	public void clear()
	{
		// Empties cell text and stored index strings, re-checks Nulls on every row, and drops the
		// last extract results.
		for(int row=0;row<getRowCount();row++)
		{
			setCellValueAt("",row,TableColumn.FROM.name);
			vivFromIDX.set(row,"");
			setCellValueAt("",row,TableColumn.TO.name);
			vivToIDX.set(row,"");
			setCellValueAt("",row,TableColumn.INCLUDE.name);
			vivInclIDX.set(row,"");
			setCellValueAt("",row,TableColumn.EXCLUDE.name);
			vivExclIDX.set(row,"");
			setCellValueAt("true",row,TableColumn.NULLS.name);
			vivTable.clear();
			vivWhere.clear();
		}
	}
	/**
	 * extract table information from selected data
	 * @param sqlFormat int
	 */
	public	void extract(int sqlFormat){
		//clear previous results.
		vivWhere.clear();
		// setSize pads the list with nulls so set(row, ...) works for every row index.
		vivWhere.setSize(getRowCount());
		vivTable.clear();
	
		// Runs from the last row upward: a parent row sits at row+1 below its child and
		// extract(row) reads vivWhere.get(row+1), so the parent's condition must be built first.
		// sqlFormat 0 selects TO_DATE; any other value selects CAST to DATE.
		for (int row=getRowCount()-1; row > -1; row--)
		{
			extract(row, sqlFormat);
		}
    	}


   	/**
   	 * Joins each non-parent row's non-empty condition with AND, each in parentheses, e.g. A and B
   	 * give (A) AND (B); before extract has run the result is empty.
   	 */
   	public String getWhere()
   	{
   		String sWhere = "";
		String sTmpWhere = "";

    		for (int row=0; row<vivWhere.size(); row++)
    		{
	    		if (TypConv.toBoolean(vivParent.get(row).toString())) continue;
	    		sTmpWhere = vivWhere.get(row).toString();
	    		if (!sTmpWhere.equals("")) {
	    			if (sWhere.equals("")) sWhere = "("+sTmpWhere+")";
	    			else sWhere = sWhere + " AND ("+sTmpWhere+")";
	    		}
    		}

    		return sWhere;

   	}

	/**
	 * Same as getWhere but only for rows whose table alias equals spDBTbl exactly.
	 */
	public String getWhere(String spDBTbl)
   	{
   		String sWhere = "";
		String sTmpWhere = "";

    		for (int row=0; row<vivWhere.size(); row++)
    		{
	    		if (TypConv.toBoolean(vivParent.get(row).toString())) continue;
	    		if (!vivDBTbl.get(row).toString().equals(spDBTbl)) continue;
	    		sTmpWhere = vivWhere.get(row).toString();
	    		if (!sTmpWhere.equals("")) {
	    			if (sWhere.equals("")) sWhere = "("+sTmpWhere+")";
	    			else sWhere = sWhere + " AND ("+sTmpWhere+")";
	    		}
    		}

    		return sWhere;

   	}

	/**
	 * Builds one line per row that has any of From, To, Include or Exclude filled, from the cell
	 * text rather than the stored indexes, e.g. "Item Group From: A To: C " with labels from the
	 * resource bundle.
	 */
	public String getReadableSelections()
	{

		String sWhere = "";

		String sRowHdr = "";	
		String sFrom = "";
		String sTo = "";
		String sInc = "";
		String sExc = "";

		for (int row=0; row<getRowCount(); row++)
    	{
			sRowHdr = getCellValueAt(row, TableColumn.ROW_HEADER.name).trim();
			sFrom = getCellValueAt(row, TableColumn.FROM.name).trim();
			sTo = getCellValueAt(row, TableColumn.TO.name).trim();
			sInc = getCellValueAt(row, TableColumn.INCLUDE.name).trim();
			sExc = getCellValueAt(row, TableColumn.EXCLUDE.name).trim();
			
			if ((sFrom != null && sFrom.length() > 0) || (sTo != null && sTo.length() > 0)
					|| (sInc != null && sInc.length() > 0) || (sExc != null && sExc.length() > 0)) {
			
				if(sWhere.length() > 0) sWhere = sWhere + "\n";

				sWhere = sWhere + sRowHdr + " ";

				if(sFrom != null && sFrom.length() > 0) sWhere = sWhere + res.getString("From") + ": " + sFrom + " ";
				if(sTo != null && sTo.length() > 0) sWhere = sWhere + res.getString("To") + ": " + sTo + " ";

				// the included values are labelled only when a from/to range is also set
				if(sInc != null && sInc.length() > 0) 
					if((sFrom != null && sFrom.length() > 0) || (sTo != null && sTo.length() > 0))
						sWhere = sWhere + res.getString("Including") + ": " + sInc + " ";
					else
						sWhere = sWhere + sInc + " ";

				if(sExc != null && sExc.length() > 0) sWhere = sWhere + res.getString("Excluding") + ": " + sExc + " ";

			}

    	}


		return sWhere;

	}
	
	/**
	 * Comma-separated tables from the last extract, in processing order (last row first),
	 * including parent aliases such as R12.
	 */
	public String getTables()
	{

		String sTable = "";

		for(int cnt=0; cnt<vivTable.size(); cnt++)
		{

			if (!sTable.equals("")) sTable = sTable + ", ";
			sTable = sTable + vivTable.get(cnt).toString();

		}

		return sTable;

	}

	/**
	 * Builds one row's condition in stages: a From/To range, Include OR-ed in, Exclude AND-ed in,
	 * the Nulls rule, then the parent subquery; the result goes to vivWhere and its table to
	 * vivTable.
	 */
	private void extract(int row, int sqlFormat){

		String sFrom = getCellValueAt(row, TableColumn.FROM.name);
		String sTo = getCellValueAt(row, TableColumn.TO.name);

		String sInclIDX = "";
		if (vivInclIDX.get(row) != null)
			sInclIDX = vivInclIDX.get(row).toString();

		String sExclIDX = "";
		if (vivExclIDX.get(row) != null)
		    sExclIDX = vivExclIDX.get(row).toString();

		boolean bNull = TypConv.toBoolean(getCellValueAt(row, TableColumn.NULLS.name).toString());

		String sCKeyCol = vivCacheKeyCol.get(row).toString();
		String sCKeyColType = vivCacheKeyColType.get(row).toString();
		String sCCodeCol = vivCacheCodeCol.get(row).toString();
		String sCCodeColType = vivCacheCodeColType.get(row).toString();
		String sCFrom = vivCacheFrom.get(row).toString();
        	String sCWhere = vivCacheWhere.get(row).toString();

        	String sDBTbl = vivDBTbl.get(row).toString();
        	String sDBTblCol = vivDBTblCol.get(row).toString();
		// The column is qualified with the row's table alias unless that alias is empty.
		if (!sDBTbl.equals("")) sDBTblCol = sDBTbl + "." + sDBTblCol;

		boolean bParentExists = false;
		// A parent condition applies only when this row has a parent group, the next row belongs
		// to that group, and that row already produced a non-empty condition.
		if (TypConv.toLong(vivPRgidx.get(row).toString()) > 0
			&& row+1 < getRowCount()
        	    	&& TypConv.toLong(vivPRgidx.get(row).toString()) == TypConv.toLong(vivRgidx.get(row+1).toString())
		    	&& !vivWhere.get(row+1).toString().equals(""))
		    	bParentExists = true;

                boolean bParent = 
		    TypConv.toBoolean(vivParent.get(row).toString());

		String sWhere = "";

		if (!sFrom.equals("") || !sTo.equals(""))
		{
			// For N or S keys the range is tested on the cache's code column inside a subquery
			// over the cache, e.g. From 5 and To 9 on numeric codes give col IN (SELECT DISTINCT
			// key FROM cache WHERE 1=1 AND code >= 5 AND code <= 9).
			if (sCKeyColType.equals("N") || sCKeyColType.equals("S"))
			{
			    sWhere = sDBTblCol+" IN (";
				sWhere = sWhere + "SELECT DISTINCT "+sCKeyCol+" FROM "+sCFrom;
				// WHERE 1=1 gives the AND clauses below something to attach to when the cache has
				// no where; a non-empty cache where is appended as it stands.
				if (sCWhere.equals("")) sWhere = sWhere + " WHERE 1=1";
				else sWhere = sWhere + " "+sCWhere; 
		
				if (!sFrom.equals(""))
				{
					// Date codes are converted to the internal format before quoting, strings go
					// through StrToDBX, and anything else through toNumberLiteral.
					if (sCCodeColType.equals("D"))
						sFrom = Utils.StrToDBX(convertDateToInternal(sFrom));
					else if (sCCodeColType.equals("S"))
						sFrom = Utils.StrToDBX(sFrom);
					else
						sFrom = toNumberLiteral(sFrom);
					if (!sWhere.equals("")) sWhere=sWhere+" AND";
					if (sCCodeColType.equals("D"))
					{
						if (sqlFormat == 0)
							sWhere = sWhere + " TRUNC_DATE("+sCCodeCol+") >= TO_DATE("+sFrom+",'YYYY-MM-DD')";
						else
							sWhere = sWhere + " TRUNC_DATE("+sCCodeCol+") >= CAST("+sFrom+" AS DATE)";
					}
					else
				    	sWhere = sWhere + " "+sCCodeCol+" >= "+sFrom;
				}
			
				if (!sTo.equals(""))
				{
					if (sCCodeColType.equals("D"))
						sTo = Utils.StrToDBX(convertDateToInternal(sTo));
					else if (sCCodeColType.equals("S"))
						sTo = Utils.StrToDBX(sTo);
					else
						sTo = toNumberLiteral(sTo);
					if (!sWhere.equals("")) sWhere=sWhere+" AND";
					if(sCCodeColType.equals("D"))
					{
						if (sqlFormat == 0)
							sWhere = sWhere + " TRUNC_DATE("+sCCodeCol+") <= TO_DATE("+sTo+",'YYYY-MM-DD')";
						else
							sWhere = sWhere + " TRUNC_DATE("+sCCodeCol+") <= CAST("+sTo+" AS DATE)";
					}
					else
				    		sWhere = sWhere + " "+sCCodeCol+" <= "+sTo;
			    	}

			    	sWhere = sWhere + ")";
		    	} else if (sCKeyColType.equals("D"))
			{
				if (!sFrom.equals(""))
				{
					sWhere = sWhere + " TRUNC_DATE(" + sDBTblCol + ") >=";
					sFrom = Utils.StrToDBX(convertDateToInternal(sFrom));
					if (sqlFormat == 0)
						sWhere = sWhere + " TO_DATE(" + sFrom + ",'YYYY-MM-DD')";
					else
						sWhere = sWhere + " CAST(" + sFrom + " AS DATE)";
				}
				if (!sTo.equals(""))
				{
					if (!sWhere.equals("")) sWhere = sWhere + " AND";
					sWhere = sWhere + " TRUNC_DATE(" + sDBTblCol + ") <=";
					sTo = Utils.StrToDBX(convertDateToInternal(sTo));
					if (sqlFormat == 0)
						sWhere = sWhere + " TO_DATE(" + sTo + ",'YYYY-MM-DD')";
					else
						sWhere = sWhere + " CAST(" + sTo + " AS DATE)";
				}
			}
		}

		// Include uses the stored index strings, not the cell text: one value gives "= v", a
		// comma-separated list "IN (...)". It widens the range with OR, e.g. range R and include
		// 3,4 give (R) OR T.C IN (3,4).
		if (!sInclIDX.equals(""))
		{
			String sTmp = "";
		    if (sCKeyColType.equals("N"))
			sTmp = sInclIDX;
		    else if (sCKeyColType.equals("S"))
			sTmp = Utils.StrToDBX(sInclIDX);
		    else if (sCKeyColType.equals("D"))
		    {
			sTmp = Utils.StrToDBX(convertDateToInternal(sInclIDX));
			if (sqlFormat == 0)
			    sTmp = "TO_DATE("+sTmp+",'YYYY-MM-DD')";
			else
			    sTmp = "CAST("+sTmp+" AS DATE)";
		    }

		    if (sInclIDX.indexOf(",")==-1) sTmp = " = "+sTmp;
		    else sTmp = " IN ("+sTmp+")"; 
				
		    if (sWhere.equals("")){
	    		if (sCKeyColType.equals("D"))
	            		sWhere = "TRUNC_DATE("+sDBTblCol+") "+sTmp;
			else
		    		sWhere = sDBTblCol+sTmp;
		    } else {
		    	if (sCKeyColType.equals("D"))
			    sWhere = "("+sWhere+") OR TRUNC_DATE("+sDBTblCol+") "+sTmp;
			else if (bParent) sWhere = "("+sWhere+" OR "+sDBTblCol+sTmp+")";
			else sWhere = "("+sWhere+") OR "+sDBTblCol+sTmp;
		    }
		}

		// Exclude narrows with AND, using != for one value and NOT IN for a comma-separated list.
		if (!sExclIDX.equals(""))
		{
			String sTmp = "";
		    if (sCKeyColType.equals("N"))
			sTmp = sExclIDX;
		    else if (sCKeyColType.equals("S"))
			sTmp = Utils.StrToDBX(sExclIDX);
		    else if (sCKeyColType.equals("D"))
		    {
			sTmp = Utils.StrToDBX(convertDateToInternal(sExclIDX));
			if (sqlFormat == 0)
			    sTmp = "TO_DATE("+sTmp+",'YYYY-MM-DD')";
			else
			    sTmp = "CAST("+sTmp+" AS DATE)";
		    }

		    if (sExclIDX.indexOf(",")==-1) sTmp = " != "+sTmp;
		    else sTmp = " NOT IN ("+sTmp+")"; 
				
		    if (sWhere.equals("")){
	    		if (sCKeyColType.equals("D"))
	            		sWhere = "TRUNC_DATE("+sDBTblCol+") "+sTmp;
			else
		    		sWhere = sDBTblCol+sTmp;
		    } else {
			if (sCKeyColType.equals("D"))
				sWhere = "("+sWhere+") AND TRUNC_DATE("+sDBTblCol+") "+sTmp;
            		else sWhere = "("+sWhere+") AND "+sDBTblCol+sTmp;
		    }
		}

		// Checked Nulls adds OR IS NULL only when some condition exists, so a row with nothing
		// chosen stays unfiltered; unchecked Nulls with nothing chosen gives IS NOT NULL, and with
		// a condition adds nothing.
		if (bNull)
		{
			if (!sWhere.equals(""))
				sWhere = "("+sWhere+") OR "+sDBTblCol+" IS NULL";
		}
		else
		{
			if (sWhere.equals("")) 
				sWhere = sDBTblCol+" IS NOT NULL";
		}

		// Limits this column to codes of the parent group matching the parent's condition, e.g.
		// col IN (SELECT R12.RCIDX FROM REFCODE R12 WHERE R12."ACTIVE" = 1 AND parent condition).
		if (bParentExists)
		{
			String sPDBTbl = vivDBTbl.get(row+1).toString();
			String sPWhere = vivWhere.get(row+1).toString();
			
			if (!sWhere.equals("")) sWhere = sWhere + " AND ";
			sWhere = sWhere + sDBTblCol+" IN (SELECT "+sPDBTbl+".RCIDX FROM REFCODE "+
				sPDBTbl+" WHERE "+sPDBTbl+".\"ACTIVE\" = 1 AND "+sPWhere+")";
				
		}
		vivWhere.set(row,sWhere);
		// Each table alias is recorded once, and only when its row produced a condition.
		if (!sWhere.equals("") && vivTable.indexOf(sDBTbl) == -1)
			vivTable.add(sDBTbl);
	}

	/**
	 * Keeps Nulls checked while nothing is chosen or only Exclude is set, and unchecks it once
	 * From, To or Include has a value; Include and Exclude are read from the stored index strings,
	 * From and To from the cells.
	 */
	private void setNull(int row)
	{
		String sFrom = getCellValueAt(row, TableColumn.FROM.name);
		String sTo = getCellValueAt(row, TableColumn.TO.name);

		String sInclIDX = "";
		if (vivInclIDX.get(row) != null)
			sInclIDX = vivInclIDX.get(row).toString();

		String sExclIDX = "";
		if (vivExclIDX.get(row) != null)
			sExclIDX = vivExclIDX.get(row).toString();

		if(sFrom.equals("") && sTo.equals("") && sInclIDX.equals("") 
				&& sExclIDX.equals(""))
			setCellValueAt("true", row, TableColumn.NULLS.name);
		else if(sFrom.equals("") && sTo.equals("") && sInclIDX.equals("") && !sExclIDX.equals(""))
			setCellValueAt("true", row, TableColumn.NULLS.name);
		else
			setCellValueAt("false", row, TableColumn.NULLS.name);

	}
	private boolean this_actionSearch(int row,int col)
	{
		// Returns false while another search or validation runs; missing connection, cacher or
		// search field, or a Nulls cell, returns true with nothing changed.
		if(isBusy) return false;
		isBusy=true;
		try{

			if(connivDB==null) return true;
			if(cacher==null)   return true;
			if(searchField==null)   return true;

			if (getColumnName(col).equals(TableColumn.NULLS.name)) return true;

			long cacheidx = 0;
			if (vivCacheidx.get(row)==null) return true;

			String sTables = "";
			if (vivExtraTables.get(row)!=null) sTables=vivExtraTables.get(row).toString();

			String sWhere = "";
			if (vivExtraWhere.get(row)!=null) sWhere=vivExtraWhere.get(row).toString();

			String sCodeColType = vivCacheCodeColType.get(row).toString();
			// Date codes open the date picker over the search field's top-level container; an
			// empty result leaves the cell as it was.
			if (sCodeColType.equals("D"))
			{
				Container parent = searchField.getTopLevelAncestor();
				String val = BJDateField.search(parent, getCellValueAt(row,col));
				if(!val.equals(""))
					setCellValueAt(val,row,col);
			}

			cacheidx = TypConv.toLong(vivCacheidx.get(row).toString());
			// Rows without a cache store the cell text itself as the index string, so date rows
			// keep the date text for extract to convert.
			if (cacheidx<=0)
			{
				if (getColumnName(col).equals(TableColumn.FROM.name))
					vivFromIDX.set(row,getCellValueAt(row,TableColumn.FROM.name));
				else if (getColumnName(col).equals(TableColumn.TO.name))
					vivToIDX.set(row,getCellValueAt(row,TableColumn.TO.name));
				else if (getColumnName(col).equals(TableColumn.INCLUDE.name))
					vivInclIDX.set(row,getCellValueAt(row,TableColumn.INCLUDE.name));
				else if (getColumnName(col).equals(TableColumn.EXCLUDE.name))
					vivExclIDX.set(row,getCellValueAt(row,TableColumn.EXCLUDE.name));		
			    	setNull(row);
				return true;
			}

			// Loads the search field with the cell text and the index string already stored for
			// this column, so the search starts from the current selection.
			searchField.setVal(getCellValueAt(row,col));

			if (getColumnName(col).equals(TableColumn.FROM.name)) 
				searchField.setidxStr(vivFromIDX.get(row));
			else if (getColumnName(col).equals(TableColumn.TO.name)) 
				searchField.setidxStr(vivToIDX.get(row));
			else if (getColumnName(col).equals(TableColumn.INCLUDE.name)) 
				searchField.setidxStr(vivInclIDX.get(row));
			else if (getColumnName(col).equals(TableColumn.EXCLUDE.name)) 
				searchField.setidxStr(vivExclIDX.get(row));

		    // Include/Exclude fields are multiselectable
			if (getColumnName(col).equals(TableColumn.INCLUDE.name)
				|| getColumnName(col).equals(TableColumn.EXCLUDE.name)) 
								
				searchField.setCache(cacher,toserv,cacheidx, "", sTables,sWhere, true);
		    else 
		    	searchField.setCache(cacher,toserv,cacheidx,"",sTables,sWhere, false);

			String oldVal = searchField.getText();

			searchField.doSearch("");

			// An unchanged text counts as no selection: the cell is cleared and refocused, and
			// false is returned.
			if (oldVal.equals(searchField.getText())) {
				setCellValueAt("",row,col);
				setCellFocus(row,col);
				return false;
			}

			setCellValueAt(searchField.getText(),row,col);
			
			if (getColumnName(col).equals(TableColumn.FROM.name)) 
				vivFromIDX.set(row,searchField.getidxStr());	
			else if (getColumnName(col).equals(TableColumn.TO.name)) 
				vivToIDX.set(row,searchField.getidxStr());
			else if (getColumnName(col).equals(TableColumn.INCLUDE.name)) 
				vivInclIDX.set(row,searchField.getidxStr());
			else if (getColumnName(col).equals(TableColumn.EXCLUDE.name)) 
				vivExclIDX.set(row,searchField.getidxStr());
			
			setNull(row);
			
			return true;
	    	}finally{
			isBusy=false;
	    	}
	}
    	/** 
     	* Validates the edited cell against its cache and stores the selected indexes.
     	* @param row  the row number to validate.
     	* @param col  the column number to validate.
     	* @return false if the value is invalid.
     	*/
    	private boolean this_actionValidate(int row,int col)
    	{
		// Shares the busy flag with this_actionSearch, so neither runs inside the other; a blocked
		// call returns false.
		if(isBusy) return false;
		isBusy=true;

		try{

			if(connivDB==null) return true;
			if(cacher==null)   return true;
			if(searchField==null)   return true;

			if (getColumnName(col).equals(TableColumn.NULLS.name)) return true;

            		long cacheidx = 0;
            		if (vivCacheidx.get(row)==null) return true;

            		String sTables = "";
            		if (vivExtraTables.get(row)!=null) sTables=vivExtraTables.get(row).toString();

            		String sWhere = "";
            		if (vivExtraWhere.get(row)!=null) sWhere=vivExtraWhere.get(row).toString();

            		String sCodeColType = vivCacheCodeColType.get(row).toString();
            		String val="";
    			if (sCodeColType.equals("D"))
            		{
                		// A non-empty date cell is checked through BJDateField; if the top-level
                		// ancestor is not a Window no check runs, val stays empty and the cell is
                		// rejected. An empty or INVALID result is written back and false returned.
                		if(!getCellValueAt(row,col).equals("")){
                    		Container parent = getTopLevelAncestor();
	                    		if(parent instanceof Window)
        	            		val=BJDateField.validate((Window)parent,getCellValueAt(row,col));
					if(val.equals("") || val.equals("INVALID"))
					{
						setCellValueAt(val,row,col);
						setCellFocus(row,col);
						return false;
					}
                		}
				// An empty date cell stays empty; a valid one is replaced by the value BJDateField
				// returned.
				setCellValueAt(val,row,col);
    			}

			cacheidx = TypConv.toLong(vivCacheidx.get(row).toString());
			if (cacheidx<=0)
			{
				if (getColumnName(col).equals(TableColumn.FROM.name))
					vivFromIDX.set(row,getCellValueAt(row,TableColumn.FROM.name));
				else if (getColumnName(col).equals(TableColumn.TO.name))
					vivToIDX.set(row,getCellValueAt(row,TableColumn.TO.name));
				else if (getColumnName(col).equals(TableColumn.INCLUDE.name))
					vivInclIDX.set(row,getCellValueAt(row,TableColumn.INCLUDE.name));
				else if (getColumnName(col).equals(TableColumn.EXCLUDE.name))
					vivExclIDX.set(row,getCellValueAt(row,TableColumn.EXCLUDE.name));		
			    	setNull(row);
				return true;
			}
            		String newValue=getCellValueAt(row,col);

			// The lookup runs only when the cell text differs from the search field's text;
			// otherwise the field's current text and index string are stored without validating
			// again.
			if (!searchField.getText().equals(StringUtils.nullToEmpty(newValue))) { 
    		
				searchField.setVal(newValue);
				

				if (getColumnName(col).equals(TableColumn.FROM.name)) 
					searchField.setidxStr(vivFromIDX.get(row));
				else if (getColumnName(col).equals(TableColumn.TO.name)) 
					searchField.setidxStr(vivToIDX.get(row));
				else if (getColumnName(col).equals(TableColumn.INCLUDE.name))
					searchField.setidxStr(vivInclIDX.get(row));
				else if (getColumnName(col).equals(TableColumn.EXCLUDE.name))
					searchField.setidxStr(vivExclIDX.get(row));

			    // Include/Exclude fields are multiselectable
				if (getColumnName(col).equals(TableColumn.INCLUDE.name)
					|| getColumnName(col).equals(TableColumn.EXCLUDE.name)) 
					searchField.setCache(cacher,toserv,cacheidx, "", sTables,sWhere,true);
				else searchField.setCache(cacher,toserv,cacheidx, "", sTables,sWhere,false);

				// A failed lookup clears the cell, refocuses it and leaves the stored index string
				// unchanged.
				if (!searchField.doValidate()) { 
					setCellValueAt("",row,col);
					setCellFocus(row,col);
					return false;
                		}
			}

			requestFocus();
			setCellValueAt(searchField.getText(),row,col);  
			doLoseFocus();
			if (getColumnName(col).equals(TableColumn.FROM.name)) 
				vivFromIDX.set(row,searchField.getidxStr());	
			else if (getColumnName(col).equals(TableColumn.TO.name)) 
				vivToIDX.set(row,searchField.getidxStr());
			else if (getColumnName(col).equals(TableColumn.INCLUDE.name)) 
				vivInclIDX.set(row,searchField.getidxStr());
			else if (getColumnName(col).equals(TableColumn.EXCLUDE.name)) 
				vivExclIDX.set(row,searchField.getidxStr());

		  	setNull(row);
			return true;

        	}finally{
			isBusy=false;
        	}
   	}

   	public boolean isBusy(){
		return isBusy;
    	}

    	public boolean isUsingLongName(){
		return usingLongName;
	}

	/**
	 * Result of the latest validate or search callback, for callers deciding whether to proceed
	 * after an edit.
	 */
	public boolean isValidationOk(){
		return isValidationOk;
    	}

   	/**
   	 * Parses the locale date through PosDateFormatter and returns its internal form; a failure is
   	 * logged and yields an empty string, which callers still pass to StrToDBX.
   	 */
   	private String convertDateToInternal(String localeDate)
   	{
   		try{
   			PosDateFormatter formatter=new PosDateFormatter(null,3,3,0);
   			formatter.setTimestamp(localeDate);
   			return formatter.toStringInternal();
   		}catch(Exception e){
		    Utils.logError(e);
   		}
		return "";
   	}
   	
   	/**
   	 * Hides by the constant's 0-based index; a null column is ignored.
   	 */
   	public void hideColumn(TableColumn column){
   		if(column!=null)
   			hideColumn(column.index);
   	}

   	/**
   	 * Normalizes numeric text, e.g. " 1e3 " becomes 1000 and "007" becomes 7; text BigDecimal
   	 * cannot parse is passed to StrToDBX instead.
   	 */
   	private static String toNumberLiteral(String value)
   	{
   		try{
   			return new BigDecimal(value.trim()).toPlainString();
   		}catch(NumberFormatException e){
   			return Utils.StrToDBX(value);
   		}
   	}
}
