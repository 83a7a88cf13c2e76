package jpos.basscom.cache;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import jpos.basscom.utils.Utils;

public class CacheProvider implements Serializable {

	/**
	 * This is a flat map keyed by cacheidx followed by a suffix. For cacheidx 12 the keys are
	 * "12select", "12finfrom", "12cacheint" and so on. The "cacheint" key marks a cache as loaded.
	 */
	private java.util.Hashtable<String, String> cacheMap = new Hashtable<String, String>();

	/**
	 * Maps cacheidx to column number ("1".."n" in COLORDER order), then to the upper-case
	 * attribute name, then to its value.
	 */
	private Hashtable<String, Hashtable<String, Hashtable<String, String>>> cacheMapAttributes = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();

	private String memidx;

	private String sParFrom;

	private String sParWhere;

	private String curWhere;

	private String curFrom;

	private String curAlias;

	private StringBuffer sbSql = new StringBuffer("");

	private Connection con;

	public CacheProvider(long memidx, Connection con) {
		this.con = con;
		// Kept as decimal text because it is only ever concatenated into SQL.
		this.memidx = memidx + "";
	}

	/**
	 * For a given CacheID, return the extended query
	 * 
	 * @param cacheidx
	 *            The Cache id
	 * @param mandTable
	 *            Mandatory table aliases
	 * @param fromTable
	 *            Any additional table required
	 * @param where
	 *            Any additional WHERE clause
	 * @return The SQL
	 */
	public String getCacheSql(long cacheidx, String mandTable, String fromTable, String where) throws Exception {

		loadCacheSql(cacheidx, mandTable, fromTable, where);

		// The buffer is reused by every call; toString returns a separate String.
		sbSql.setLength(0);

		// The FIRST_ROWS hint is added only when the driver reports an Oracle database. Other
		// databases get a plain SELECT.
		if (con.getMetaData().getDatabaseProductName().toLowerCase().indexOf("oracle") >= 0) {
			sbSql.append("SELECT /*+ FIRST_ROWS */ ");
		} else {
			sbSql.append("SELECT ");
		}

		sbSql.append(cacheMap.get(cacheidx + "select"));
		sbSql.append(" FROM ");
		sbSql.append(cacheMap.get(cacheidx + "finfrom"));
		// finwhere always begins with " WHERE ", so it can be appended directly after the from
		// list.
		sbSql.append(cacheMap.get(cacheidx + "finwhere"));

		return sbSql.toString();
	}

	/**
	 * For a given CacheID, return the extended query select
	 * 
	 * @param cacheidx
	 *            The Cache id
	 * @param mandTable
	 *            Mandatory table aliases
	 * @param fromTable
	 *            Any additional table required
	 * @param where
	 *            Any additional WHERE clause
	 * @return The SQL
	 */
	public String getCacheSelect(long cacheidx, String mandTable, String fromTable, String where) throws Exception {
		// Load the extended cache sql
		loadCacheSql(cacheidx, mandTable, fromTable, where);

		return cacheMap.get(cacheidx + "select");

	}

	/**
	 * For a given CacheID, return the extended query from
	 * 
	 * @param cacheidx
	 *            The Cache id
	 * @param mandTable
	 *            Mandatory table aliases
	 * @param fromTable
	 *            Any additional table required
	 * @param where
	 *            Any additional WHERE clause
	 * @return The SQL
	 */
	public String getCacheFrom(long cacheidx, String mandTable, String fromTable, String where) throws Exception {
		// Load the extended cache sql
		loadCacheSql(cacheidx, mandTable, fromTable, where);

		return cacheMap.get(cacheidx + "finfrom");

	}

	/**
	 * For a given CacheID, return the extended query where clause
	 * 
	 * @param cacheidx
	 *            The Cache id
	 * @param mandTable
	 *            Mandatory table aliases
	 * @param fromTable
	 *            Any additional table required
	 * @param where
	 *            Any additional WHERE clause
	 * @return The SQL
	 */
	public String getCacheWhere(long cacheidx, String mandTable, String fromTable, String where) throws Exception {
		// Load the extended cache sql
		loadCacheSql(cacheidx, mandTable, fromTable, where);

		return cacheMap.get(cacheidx + "finwhere");

	}

	/**
	 * Create / Overwrite details for the given cacheidx
	 * 
	 * @param cacheidx
	 *            The Cache id
	 * @param mandTable
	 *            Mandatory table aliases
	 * @param fromTable
	 *            Any additional table required
	 * @param where
	 *            Any additional WHERE clause
	 */

	// Load the item that we're interested in the Map if we don't already have it,
	// or if we do, if it is different to what we're asking for
	public void loadCacheSql(long cacheidx, String mandTable, String fromTable, String where) throws Exception {
		if (!cacheMap.containsKey(cacheidx + "cacheint")) {
			try {
				setCache(cacheidx);
			} catch (SQLException e) {
				Utils.logError(e);
				// Removing the loaded marker makes the next call rebuild this cache from the
				// database instead of using partial entries.
				cacheMap.remove(cacheidx + "cacheint");
				throw e;
			}
		}
		// setMand runs before setFrom and setWhere because it rebuilds curfrom and curwhere from
		// the base query and then reapplies the stored extra from and where. Running it later
		// would discard the extras.
		if (!nvl(cacheMap.get(cacheidx + "mandtable")).equals(nvl(mandTable))) {
			setMand(cacheidx, mandTable);
		}

		if (!(nvl(cacheMap.get(cacheidx + "extrafrom")).equals(nvl(fromTable)))) {
			setFrom(cacheidx, fromTable);
		}

		if (!(nvl(cacheMap.get(cacheidx + "extrawhere")).equals(nvl(where)))) {
			setWhere(cacheidx, where);
		}

	}

	/**
	 * Copies each column's attribute table into colHash, so callers can change their copy without
	 * touching the cache. Returns false if the cache is not loaded. Assumes the column keys run
	 * 1..size with no gaps.
	 */
	public boolean getColAttribs(long cacheidx, Hashtable<String, Hashtable<String, String>> colHash) {
		Hashtable<String, Hashtable<String, String>> ca = cacheMapAttributes.get(cacheidx + "");
		if (ca == null) {
			return false;
		}

		int co = ca.size();
		for (int c = 1; c <= co; c++) {
			Hashtable<String, String> colsVec = ca.get(c + "");
			Hashtable<String, String> newVec = new Hashtable<String, String>();
			Enumeration e = colsVec.keys();
			String key;

			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				newVec.put(key, colsVec.get(key));
			}

			colHash.put(c + "", newVec);
		}

		return true;
	}

	public int getColCount(long cacheidx) {
		// Returns -1 when this cache has not been loaded.
		if (!cacheMap.containsKey(cacheidx + "cacheint"))
			return -1;

		return Integer.parseInt(cacheMap.get(cacheidx + "colCount"));
	}

	public String getCacheName(long cacheidx) {
		if (!cacheMap.containsKey(cacheidx + "cacheint"))
			return null;

		return cacheMap.get(cacheidx + "cachename");
	}

	public String getColWidth(String colName, long cacheidx) {
		return this.getColAttribute("COLWIDTH", colName, cacheidx);
	}

	public String getColAlign(String colName, long cacheidx) {
		return this.getColAttribute("COLALIGN", colName, cacheidx);
	}

	public String getColTitle(String colName, long cacheidx) {
		return this.getColAttribute("COLTITLE", colName, cacheidx);
	}

	public String getColName(long colNum, long cacheidx) {
		return this.getColAttribute("COLNAME", colNum, cacheidx);
	}

	public String getColWidth(long colNum, long cacheidx) {
		return this.getColAttribute("COLWIDTH", colNum, cacheidx);
	}

	public String getColAlign(long colNum, long cacheidx) {
		return this.getColAttribute("COLALIGN", colNum, cacheidx);
	}

	public String getColTitle(long colNum, long cacheidx) {
		return this.getColAttribute("COLTITLE", colNum, cacheidx);
	}

	/**
	 * Return the column name of the unique index column
	 * 
	 * @param cacheidx
	 *            The Cache id
	 * @return The unique index column
	 */
	public String getUniqueidxName(long cacheidx) {
		return cacheMap.get(cacheidx + "uniqueidx");
	}

	public String getColAttribute(String AttribName, String colName, long cacheidx) {
		Hashtable<String, Hashtable<String, String>> cacheAttribs = cacheMapAttributes.get(cacheidx + "");
		int colNum = 0;

		int cols = Integer.parseInt(cacheMap.get(cacheidx + "colCount"));

		// Get the right hashtable for this column
		Hashtable<String, String> hTemp;

		// loop round parameters getting correct hashtable
		for (int wCol = 1; (wCol <= cols) & cacheAttribs.containsKey(wCol + ""); wCol++) {
			hTemp = cacheAttribs.get(wCol + "");
			if (hTemp.get("COLNAME").equals(colName)) {
				colNum = wCol;
				break;
			}
		}

		// If we didn't find the column, then get out here!
		if (colNum == 0)
			return null;

		return actualGetColAttribute(AttribName, colNum, cacheidx, cacheAttribs);
	}

	public String getColAttribute(String AttribName, long colNum, long cacheidx) {
		// Column numbers start at 1, so 0 never matches a column.
		if (colNum == 0)
			return null;

		return actualGetColAttribute(AttribName, colNum, cacheidx, cacheMapAttributes.get(cacheidx + ""));
	}

	/**
	 * Allow the 'from' and 'where' components of a cache query to be manually overwritten.
	 */
	public void overwriteCache(long cacheidx, String from, String where) {

		try {
			// Initialise the cache if necessary
			loadCacheSql(cacheidx, "", "", "");

			// Now overwrite the components
			this.cacheMap.put(cacheidx + "finfrom", from);
			this.cacheMap.put(cacheidx + "curfrom", from);
			this.cacheMap.put(cacheidx + "finwhere", where);
			this.cacheMap.put(cacheidx + "curwhere", where);

		} catch (Exception e) {
			// Errors are logged only; the caller is not told whether the overwrite happened.
			Utils.logError(e);
		}
	}

	/*
	 * Private methods
	 */
	private void setFrom(long cacheidx, String fromTable) {
		// Make sure we have excess spaces removed
		sParFrom = fromTable.trim();

		// Take the current from
		curFrom = cacheMap.get(cacheidx + "curfrom");

		// Not interested in blanks
		if (!sParFrom.equals("")) {
			// IF we've been passed something starting with ',' - append as is
			if (sParFrom.substring(0, 1).equals(",")) {
				curFrom = curFrom + " " + sParFrom;
			} else {
				// Otherwise prepend a comma
				curFrom = curFrom + "," + sParFrom;
			}
		}

		cacheMap.put(cacheidx + "finfrom", curFrom);
		cacheMap.put(cacheidx + "extrafrom", fromTable);

	}

	private void setWhere(long cacheidx, String where) {
		// Make sure we have excess spaces removed
		sParWhere = where.trim();

		// Take the current where
		curWhere = cacheMap.get(cacheidx + "curwhere");

		// Not interested in blanks
		if (!sParWhere.equals("")) {

			// Make sure there is a where clause to extend
			if (curWhere.equals("")) {
				// An empty current where gets a tautology so the extra condition can always be
				// joined with AND.
				curWhere = " WHERE 1 = 1 ";
			}
			// IF we've been passed something starting with 'AND' - append as is
			if (sParWhere.substring(0, 3).equals("AND")) {
				curWhere = curWhere + " " + sParWhere;
			} else {
				// Otherwise prepend an 'AND'
				curWhere = curWhere + " AND " + sParWhere;
			}

		}
		cacheMap.put(cacheidx + "finwhere", curWhere);
		cacheMap.put(cacheidx + "extrawhere", where);
	}

	private void setMand(long cacheidx, String mandTable) {

		curAlias = cacheMap.get(cacheidx + "queryalias");
		curFrom = cacheMap.get(cacheidx + "basefrom");
		curWhere = cacheMap.get(cacheidx + "basewhere");

		// is it blank?
		if (!mandTable.equals("")) {

			Statement stmt = null;

			try {
				stmt = con.createStatement();
				ResultSet result = null;

				try {
					// mandTable is placed verbatim inside IN ( ... ) against CTBLIDX, so it must
					// be a comma-separated list of table ids. Rows come back in id order, so
					// tables are appended in that order.
					result = stmt.executeQuery("SELECT T.TBLALIAS, T.TBLNAME || ' ' || T.TBLALIAS as TABCOL, T.TBLJOIN FROM CACHE_TBL T WHERE T.CTBLIDX IN ("
							+ mandTable + " ) ORDER BY T.CTBLIDX");

					while (result.next()) {
						// If this isn't already referenced in the query
						int nlFound = curAlias.indexOf("[" + result.getString(1) + "]");
						if (nlFound == -1) {
							curAlias = curAlias + "[" + result.getString(1) + "]";
							curFrom = curFrom + "," + result.getString(2);

							// Get the WHERE needed
							String slJoin = "";
							slJoin = nvl(result.getString(3));

							if (!slJoin.equals("")) {
								if (curWhere.equals(" WHERE ")) {
									curWhere = curWhere + slJoin;
								} else {
									curWhere = curWhere + " AND " + slJoin;
								}
							}
						}
					}

				} finally {
					Utils.closeResultSet(result);
				}

			} catch (SQLException e) {
				// A failed lookup is only logged. The mandtable value is still stored below, so
				// the same mandTable will not be retried on the next call.
				Utils.logError(e);
			} finally {
				Utils.closeStatement(stmt);
			}
		}
		// Put the new values in the cachemap
		cacheMap.put(cacheidx + "mandtable", mandTable);

		cacheMap.put(cacheidx + "curfrom", curFrom);
		cacheMap.put(cacheidx + "curwhere", curWhere);

		// Reapply the extra from and where on top of the new mandatory tables. setFrom and
		// setWhere both read the curfrom and curwhere values written just above.
		setFrom(cacheidx, nvl(cacheMap.get(cacheidx + "extrafrom")));
		setWhere(cacheidx, nvl(cacheMap.get(cacheidx + "extrawhere")));

	}

	private boolean setCache(long cacheidx) throws Exception {

		// Find the relevant cache instance
		long nCacheInstanceidx = getCacheInstance(cacheidx);

		// Remember the instance in use for this cache
		cacheMap.put(cacheidx + "cacheint", nCacheInstanceidx + "");

		// set the base sql
		setBaseSql(cacheidx + "", nCacheInstanceidx + "");

		// get the column details
		getColumnDetails(cacheidx + "");

		// All good!
		return true;
	}

	private void setBaseSql(String cacheidx, String cacheInstance) throws Exception {

		String slQueryWhere = " WHERE ";
		String slQuerySelect = " ";
		String slQueryFrom = " ";
		String slQueryAliasList = "[]";
		String slTemp = "";
		String slJoin = "";

		Statement stmtOuter = null;
		try {
			stmtOuter = con.createStatement();
			ResultSet rSetCache1 = null;

			try {
				// Now, the single instance table
				rSetCache1 = stmtOuter.executeQuery("SELECT CACHENAME FROM CACHE_INSTANCE WHERE CINTIDX = " + cacheInstance);

				// With no instance row, select stays " ", from stays " " and where stays " WHERE
				// ". These are still stored below.
				if (rSetCache1.next()) {
					// The cache name
					cacheMap.put(cacheidx + "cachename", rSetCache1.getString(1));

					int nlFound = 0;

					Statement stmtInner = null;
					try {
						stmtInner = con.createStatement();
						ResultSet rSetCache2 = null;

						try {
							rSetCache2 = stmtInner
									.executeQuery("SELECT KEYCOL, CODECOL, null, JOIN1.TBLALIAS, JOIN2.TBLALIAS, null, JOIN1.TBLNAME, JOIN2.TBLNAME,  null, JOIN1.TBLJOIN, JOIN2.TBLJOIN, null "
											+ " FROM \"CACHE\" C, CACHE_TBL JOIN1, CACHE_TBL JOIN2 " + " WHERE C.CACHEIDX = "
											+ cacheidx + " AND C.KEYTBLIDX = JOIN1.CTBLIDX " + " AND C.CODETBLIDX = JOIN2.CTBLIDX ");

							if (rSetCache2.next()) {

								slQuerySelect = slQuerySelect + rSetCache2.getString(1);
								// The stored key column keeps the leading space from
								// slQuerySelect.
								cacheMap.put((cacheidx + "uniqueidx"), slQuerySelect);

								slQueryAliasList = "[" + rSetCache2.getString(4) + "]";
								slQueryFrom = slQueryFrom + ", " + rSetCache2.getString(7) + " " + rSetCache2.getString(4);

								slTemp = nvl(rSetCache2.getString(10));
								if (slTemp.length() > 0) {
									if (slQueryWhere.equals(" WHERE ")) {
										slQueryWhere = slQueryWhere + slTemp;
									} else {
										slQueryWhere = slQueryWhere + " AND " + slTemp;
									}
								}

								// WHERE 2nd Part

								slTemp = nvl(rSetCache2.getString(5));
								nlFound = slQueryAliasList.indexOf("[" + slTemp + "]");
								if (nlFound == -1) {
									slQueryAliasList = slQueryAliasList + "[" + slTemp + "]";
									slQueryFrom = slQueryFrom + "," + rSetCache2.getString(8) + " " + slTemp;

									slTemp = nvl(rSetCache2.getString(11));

									if (!slTemp.equals("")) {

										if (slQueryWhere.equals(" WHERE ")) {
											slQueryWhere = slQueryWhere + slTemp;
										} else {
											slQueryWhere = slQueryWhere + " AND " + slTemp;
										}
									}
								}

							}
						} finally {
							Utils.closeResultSet(rSetCache2);
						}

						ResultSet rSetCache3 = null;

						// Security tables and their restricting where clauses
						try {
							rSetCache3 = stmtInner
									.executeQuery(" SELECT T.TBLALIAS, T.TBLNAME || ' ' || T.TBLALIAS as TABCOL, T.TBLJOIN, T.SECTBLIDX, BASS_UTILS.GET_SECWHERE_SQL(T.SECTBLIDX,"
											+ memidx + ", T.TBLALIAS) AS SECWHERE "
											+ " FROM CACHE_TBL T "
											+ " WHERE T.CACHEIDX ="
											+ cacheidx
											+ " AND T.SECTBLIDX > 0 "
											+ " ORDER BY T.SECTBLIDX ");

							while (rSetCache3.next()) {
								slTemp = nvl(rSetCache3.getString(5));
								// A security table is added only when GET_SECWHERE_SQL returns
								// more than one character. Its restricting clause is appended
								// together with the table's join.
								if (slTemp.length() > 1) {

									nlFound = slQueryAliasList.indexOf("[" + rSetCache3.getString(1) + "]");
									if (nlFound < 0) {
										slQueryAliasList = slQueryAliasList + "[" + rSetCache3.getString(1) + "]";
										slQueryFrom = slQueryFrom + "," + rSetCache3.getString(2);

										// Get the WHERE needed
										slJoin = "";
										slJoin = nvl(rSetCache3.getString(3));

										if (!slJoin.equals("")) {
											if (slQueryWhere.equals(" WHERE ")) {
												slQueryWhere = slQueryWhere + slJoin + " AND " + slTemp;
											} else {
												slQueryWhere = slQueryWhere + " AND " + slJoin + " AND " + slTemp;
											}
										}
									}
								}
							}

						} catch (SQLException e) {
							throw e;
						} finally {
							Utils.closeResultSet(rSetCache3);
						}

						ResultSet rSetCache4 = null;
						try {
							rSetCache4 = stmtInner
									.executeQuery(" SELECT C.CCOLIDX,A.CTBLIDX,C.CINTIDX,C.COLNAME,C.COLTITLE,C.COLALIGN,C.COLWIDTH,C.COLORDER, "
											+ "C.GROUPBY,C.REFCODE,C.REFJOIN,C.REFALIAS,T.TBLALIAS, T.TBLNAME || ' ' || T.TBLALIAS as TABCOL, T.TBLJOIN AS TBLJOIN, T.SECTBLIDX "
											+ " FROM CACHE_COL C, CACHE_TBL T, CACHE_ALIAS A "
											+ " WHERE C.CINTIDX = "
											+ cacheInstance
											+ " AND A.CCOLIDX = C.CCOLIDX "
											+ " AND A.CTBLIDX = T.CTBLIDX  ORDER BY C.COLORDER ");

							int nlColAs = 2;

							while (rSetCache4.next()) {

								// The key column comes first with no alias. Data columns are
								// aliased c2, c3 and so on, in COLORDER order.
								slQuerySelect = slQuerySelect + "," + rSetCache4.getString(4) + " as c" + nlColAs;
								nlColAs = nlColAs + 1;

								// Use the reference alias if there is one, otherwise the table alias
								slTemp = nvl(rSetCache4.getString(12));
								if (slTemp.equals("")) {
									slTemp = rSetCache4.getString(13);
								}

								// If this isn't already referenced in the query
								nlFound = slQueryAliasList.indexOf("[" + slTemp + "]");
								if (nlFound == -1) {
									slQueryAliasList = slQueryAliasList + "[" + slTemp + "]";

									// Table name and alias, cut to 240 characters
									String slFromTmp = rSetCache4.getString(14);
									// Example: a name-plus-alias string of 300 characters is
									// reduced to its first 240.
									if (slFromTmp.length() > 240) {
										slFromTmp = slFromTmp.substring(0, 240);
									}

									slJoin = nvl(rSetCache4.getString(15));

									// A reference code column is outer joined to the REFCODE table under its own alias
									String slRefCode = "";
									slRefCode = nvl(rSetCache4.getString(10));
									// A reference-code column replaces the table's own from entry
									// and join with the REFCODE table under the reference alias,
									// outer joined on RCIDX using Oracle (+) syntax.
									if (slRefCode != null && !slRefCode.equals("") && !slRefCode.equals("0")) {
										slJoin = rSetCache4.getString(13) + "." + rSetCache4.getString(11) + " = "
												+ rSetCache4.getString(12) + ".RCIDX(+) ";
										slFromTmp = " REFCODE " + rSetCache4.getString(12);
									}

									slQueryFrom = slQueryFrom + "," + slFromTmp;

									if (!slJoin.equals("")) {
										if (slQueryWhere.equals(" WHERE ")) {
											slQueryWhere = slQueryWhere + slJoin;
										} else {
											slQueryWhere = slQueryWhere + " AND " + slJoin;
										}
									}

								}
							}

						} finally {
							Utils.closeResultSet(rSetCache4);
						}

					} finally {
						Utils.closeStatement(stmtInner);
					}

					// " WHERE " with nothing after it means no join was added. The tautology keeps
					// the clause valid so later text can start with AND.
					if (slQueryWhere.equals(" WHERE ")) {
						slQueryWhere = slQueryWhere + " 1 = 1 ";
					}

					if (!slQueryFrom.equals(" ")) {
						// slQueryFrom always starts as " " followed by ", table alias", so
						// dropping two characters removes the leading " ,". Example: " , CUST C"
						// becomes " CUST C". If no table was added it stays " " and is left alone.
						slQueryFrom = slQueryFrom.substring(2);
					}

				}
			} finally {
				Utils.closeResultSet(rSetCache1);
			}

		} catch (Exception e) {
			Utils.logError(e);
			throw e;
		} finally {
			Utils.closeStatement(stmtOuter);
		}

		// The base values are reset, and the current and final values start equal to them, so
		// every later adjustment starts from the base query.
		cacheMap.put(cacheidx + "select", slQuerySelect);
		cacheMap.put(cacheidx + "basefrom", slQueryFrom);
		cacheMap.put(cacheidx + "basewhere", slQueryWhere);
		cacheMap.put(cacheidx + "queryalias", slQueryAliasList);

		cacheMap.put(cacheidx + "mandtable", "");

		cacheMap.put(cacheidx + "curfrom", slQueryFrom);
		cacheMap.put(cacheidx + "curwhere", slQueryWhere);

		cacheMap.put(cacheidx + "finfrom", slQueryFrom);
		cacheMap.put(cacheidx + "finwhere", slQueryWhere);

		cacheMap.put(cacheidx + "extrafrom", "");
		cacheMap.put(cacheidx + "extrawhere", "");

	}

	/**
	 * Picks the instance for this member first, then for any of the member's groups, then any
	 * instance of the cache. The lowest CINTIDX wins at each step. Returns -1 when none is found
	 * or on error; errors are logged, not thrown.
	 */
	private long getCacheInstance(long cacheidx) {
		StringBuffer sql = new StringBuffer();
		Statement stmt = null;

		try {
			stmt = con.createStatement();
			long lret = -1;

			sql.append(" SELECT CINTIDX FROM CACHE_INSTANCE " + " WHERE CACHEIDX =" + cacheidx + " AND MEMIDX ="
					+ memidx + " " + " ORDER BY CINTIDX ");
			ResultSet rSetCache1 = null;

			try {
				rSetCache1 = stmt.executeQuery(sql.toString());

				if (rSetCache1.next()) {
					lret = rSetCache1.getLong(1);
				}
			} finally {
				Utils.closeResultSet(rSetCache1);
			}

			// Otherwise try Group
			if (lret == -1) {
				sql.setLength(0);
				sql.append(" SELECT CINTIDX FROM CACHE_INSTANCE "
						+ " WHERE CACHEIDX ="
						+ cacheidx
						+ " AND GRPIDX IN (SELECT GRPIDX FROM GRPMEM WHERE MEMIDX = "
						+ memidx + ") " + " ORDER BY CINTIDX ");

				ResultSet rSetCache2 = null;
				try {
					rSetCache2 = stmt.executeQuery(sql.toString());

					if (rSetCache2.next()) {
						lret = rSetCache2.getLong(1);
					}
				} finally {
					Utils.closeResultSet(rSetCache2);
				}

				// Otherwise get ANY!
				if (lret == -1) {
					sql.setLength(0);
					sql.append(" SELECT CINTIDX FROM CACHE_INSTANCE " + " WHERE CACHEIDX =" + cacheidx + " "
							+ " ORDER BY CINTIDX ");

					ResultSet rSetCache3 = null;
					try {
						rSetCache3 = stmt.executeQuery(sql.toString());

						if (rSetCache3.next()) {
							lret = rSetCache3.getLong(1);
						}
					} finally {
						Utils.closeResultSet(rSetCache3);
					}
				}

			}

			return lret;
		} catch (Exception e) {
			Utils.logError(e);
		} finally {
			Utils.closeStatement(stmt);
		}

		return -1;
	}

	private boolean getColumnDetails(String cacheidx) {

		Statement stmt = null;
		try {
			stmt = con.createStatement();

			if (stmt.execute(" SELECT COLNAME, COLTITLE, COLALIGN, COLWIDTH, COLSORT FROM CACHE_COL"
					+ " WHERE CINTIDX =" + cacheMap.get(cacheidx + "cacheint") + " ORDER BY COLORDER")) {
				ResultSet rset = null;

				try {
					rset = stmt.getResultSet();

					ResultSetMetaData meta = rset.getMetaData();

					// Create a set of attributes for each of the columns
					Hashtable<String, Hashtable<String, String>> cacheAttribs = new Hashtable<String, Hashtable<String, String>>();

					// Holder for the details of each column
					Hashtable<String, String> hAttribute;

					int cols = meta.getColumnCount();
					int colCount = 0;
					String slValue;

					while (rset.next()) {
						// Lookup hashtable for this column
						hAttribute = new Hashtable<String, String>(cols);
						slValue = "0";

						colCount++;
						for (int i = 1; i <= cols; i++) {
							// Null or empty database values are stored as "0", so every attribute
							// present has a non-empty value.
							slValue = nvl(rset.getString(i));

							if (slValue.equals("")) {
								slValue = "0";
							}

							// Attribute names are the result column names in upper case: COLNAME,
							// COLTITLE, COLALIGN, COLWIDTH and COLSORT.
							String colLabel = meta.getColumnName(i);
							colLabel = colLabel.toUpperCase();

							hAttribute.put(colLabel, slValue);
						}

						cacheAttribs.put(colCount + "", hAttribute);
					}

					// Keep these details
					cacheMapAttributes.put(cacheidx + "", cacheAttribs);

					cacheMap.put(cacheidx + "colCount", colCount + "");

				} finally {
					Utils.closeResultSet(rset);
				}
			}

		} catch (Exception e) {
			// Errors are logged and true is still returned. In that case no attributes or colCount
			// are stored.
			Utils.logError(e);
			return true;
		} finally {
			Utils.closeStatement(stmt);
		}

		return true;
	}

	private String actualGetColAttribute(String AttribName, long colNum, long cacheidx,
			Hashtable<String, Hashtable<String, String>> cacheAttribs) {

		// Find the column - numbered - and get the right parameters
		// for an instance of a cache

		// Does the column attribute exist?
		if (cacheAttribs.containsKey(colNum + "")) {

			// Get the right hashtable for this column
			Hashtable<String, String> hTemp = cacheAttribs.get(colNum + "");

			String xTemp = null;

			// Get the attribute in question for the column in question for
			// the cache in question
			if (hTemp.containsKey(AttribName)) {
				try {
					xTemp = hTemp.get(AttribName);
				} catch (Exception e) {
					Utils.logError(e);
				}

				return xTemp;
			}

			return xTemp;
		}
		return null;
	}

	public String nvl(String sNull) {
		// Turns null into "" so the string comparisons in this class never have to handle null.
		if (sNull == null)
			return new String("");

		return sNull;
	}
}
