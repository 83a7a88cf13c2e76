package jpos.basscom.swing;

import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.basscom.cache.CacheProvider;
import jpos.basscom.cache.Cacher;
import jpos.basscom.components.ToServ;
import jpos.basscom.components.searchFrame;
import jpos.ui.TouchTextField;

/**
 * A field whose value is looked up in the database: the user types a code, or searches (with the search key, F12 by
 * default) in a window of the rows found. The rows come from a cache definition (CACHE tables, through the Cacher),
 * run on the till or, when a ToServ is given and the till is online, at head office. Each row has a key (getidx),
 * a code (the field's text) and mostly a description (getDesc). Subclasses may give their own query with setQuery.
 */
public class BJTextField extends TouchTextField {

	private Cacher cacher;
	private ToServ toServ;
	private long cacheidx;
	private String mandTable = "";
	private String fromTable = "";
	private String where = "";
	private boolean multiSelect;

	private String sql;
	private String keyCol;
	private String codeCol;
	/**
	 * "2" orders by position: the second selected column, which is the code.
	 */
	private String orderCol = "2";
	private String title = "";
	private Vector<String> titles = new Vector<>();
	private int[] widths = new int[0];

	private String idxStr = "";
	private String desc = "";
	private int searchKey = KeyEvent.VK_F12;
	private boolean searchWithEnter;
	private boolean showSearchForOneResult;
	private boolean suppressNoDataMessage;
	private String noDataMessage;
	private List<String> hiddenCols = new Vector<>();
	private String orderDirection = "";
	private String titleExt = "";

	public BJTextField() {
		this(FontSize.NORMAL);
	}

	public BJTextField(FontSize fontSize) {
		super(fontSize);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == searchKey) {
					// Consumed so the search key does nothing else in the field.
					e.consume();
					actionSearch();
				}
			}
		});
	}

	public void setCache(Cacher cacher, long cacheidx, String mandTable, String fromTable, String where) {
		setCache(cacher, null, cacheidx, mandTable, fromTable, where, false);
	}

	public void setCache(Cacher cacher, long cacheidx, String mandTable, String fromTable, String where, boolean multiSelect) {
		setCache(cacher, null, cacheidx, mandTable, fromTable, where, multiSelect);
	}

	public void setCache(Cacher cacher, ToServ toServ, long cacheidx, String mandTable, String fromTable, String where) {
		setCache(cacher, toServ, cacheidx, mandTable, fromTable, where, false);
	}

	/**
	 * Sets the cache definition that the field searches.
	 * @param mandTable CACHE_TBL indexes (comma separated) of tables the query must join
	 * @param fromTable more tables for the query's FROM
	 * @param where more conditions for the query's WHERE
	 * @param multiSelect whether several rows may be chosen (their codes and keys are then joined by commas)
	 */
	public void setCache(Cacher cacher, ToServ toServ, long cacheidx, String mandTable, String fromTable, String where, boolean multiSelect) {
		this.cacher = cacher;
		this.toServ = toServ;
		this.cacheidx = cacheidx;
		this.mandTable = mandTable;
		this.fromTable = fromTable;
		this.where = where;
		this.multiSelect = multiSelect;
	}

	/**
	 * Gives the field its own query instead of a cache: sql selects the key, the code, then the other shown columns
	 * and ends with its WHERE clause; the titles are those of the shown columns.
	 */
	public void setQuery(String title, String sql, String keyCol, String codeCol, String orderCol, String... titles) {
		this.title = title;
		this.sql = sql;
		this.keyCol = keyCol;
		this.codeCol = codeCol;
		this.orderCol = orderCol;
		this.titles = new Vector<>(Arrays.asList(titles));
		widths = new int[titles.length];
		// Each shown column of a query given with setQuery is 150 wide.
		Arrays.fill(widths, 150);
	}

	/** Reads the query, titles and widths from the cache definition, if the field has one. */
	private void loadCache() throws Exception {
		if (cacher == null) {
			return;
		}
		CacheProvider provider = cacher.getCProvider();
		// The cache definition is read again for every query, so a setWhere takes effect at the
		// next search.
		sql = provider.getCacheSql(cacheidx, mandTable, fromTable, where);
		if (provider.getUniqueidxName(cacheidx) == null) {
			// no such definition: the search finds nothing, and says so as for any search without rows
			sql = null;
			return;
		}
		// The code column is the cache's column 1.
		keyCol = provider.getUniqueidxName(cacheidx).trim();
		codeCol = provider.getColName(1, cacheidx);
		// titleExt follows a space even when it is empty.
		title = provider.getCacheName(cacheidx) + " " + titleExt;
		int cols = provider.getColCount(cacheidx);
		titles = new Vector<>();
		widths = new int[cols];
		for (int i = 1; i <= cols; i++) {
			titles.add(provider.getColTitle(i, cacheidx));
			int width = PosUtils.intVal(provider.getColWidth(i, cacheidx));
			// Hidden names get width 0, which the search window hides. A width not above 0 becomes
			// 150.
			widths[i - 1] = hiddenCols.contains(provider.getColName(i, cacheidx)) ? 0 : width > 0 ? width : 150;
		}
	}

	/** The rows of the query that meet the condition (none if empty): the key, then the shown columns. */
	protected Vector<Vector<String>> query(String condition) {
		Vector<Vector<String>> rows = new Vector<>();
		try {
			loadCache();
			if (sql == null) {
				return rows;
			}
			// The condition is joined with AND, so sql must end inside its WHERE clause. E.g. "...
			// WHERE a = 1" becomes "... WHERE a = 1 AND cond ORDER BY 2 DESC".
			String fullSql = sql + (condition.isEmpty() ? "" : " AND " + condition) + " ORDER BY " + orderCol + " " + orderDirection;
			// Head office is asked only with a ToServ and while the till is online; otherwise the
			// till's own connection is used.
			if (toServ != null && SP.sParams.checkIConn()) {
				queryHeadOffice(fullSql, rows);
			} else {
				try (SqlQuery query = new SqlQuery(SP.sParams.conn, fullSql)) {
					int cols = query.getMetaData().getColumnCount();
					while (query.next()) {
						Vector<String> row = new Vector<>();
						for (int i = 1; i <= cols; i++) {
							// SQL NULL is read as "", so no row holds null.
							row.add(query.getString(i) == null ? "" : query.getString(i));
						}
						rows.add(row);
					}
				}
			}
		} catch (Exception e) {
			// On failure the rows read so far are returned, mostly none, which leads to the
			// no-data message.
			PosUtils.logError(e);
		}
		return rows;
	}

	/** Runs the query at head office (a "general" search); its answer holds one element per row, one child per column. */
	private void queryHeadOffice(String fullSql, Vector<Vector<String>> rows) throws Exception {
		StringBuffer answer = new StringBuffer();
		// 0 means no answer, and the rows stay empty.
		if (toServ.postToServlet("general", fullSql, "jpos.basscom.servlets.XmlServ", SP.sParams.conn, answer, false, false) == 0) {
			return;
		}
		// The order of the child elements gives the column order, so each row's first child must
		// be the key.
		for (Object rowElement : new SAXBuilder().build(new StringReader(answer.toString())).getRootElement().getChildren()) {
			Vector<String> row = new Vector<>();
			for (Object col : ((Element) rowElement).getChildren()) {
				row.add(((Element) col).getText());
			}
			rows.add(row);
		}
	}

	/** The condition that matches the typed text exactly (each code of a comma separated list if several may be chosen). */
	protected String getMatchCondition(String text) {
		if (!multiSelect) {
			return codeCol + " = " + PosUtils.StringToSqlString(text);
		}
		StringBuilder codes = new StringBuilder();
		// E.g. "A, B" gives a condition IN the two trimmed codes A and B.
		for (String code : text.split(",")) {
			codes.append(codes.length() > 0 ? "," : "").append(PosUtils.StringToSqlString(code.trim()));
		}
		return codeCol + " IN (" + codes + ")";
	}

	private void choose(List<Vector<String>> rows) {
		StringBuilder idxs = new StringBuilder();
		StringBuilder codes = new StringBuilder();
		for (Vector<String> row : rows) {
			// Each row holds the key at 0, the code at 1 and the description at 2.
			idxs.append(idxs.length() > 0 ? "," : "").append(row.get(0));
			codes.append(codes.length() > 0 ? "," : "").append(row.get(1));
		}
		idxStr = idxs.toString();
		// The description is kept only when exactly one row is chosen.
		desc = rows.size() == 1 && rows.get(0).size() > 2 ? rows.get(0).get(2) : "";
		setText(codes.toString());
	}

	/** Shows the rows in the search window and takes those chosen; returns false if none was chosen. */
	protected boolean showSearch(Window owner, Vector<Vector<String>> rows) {
		if (rows.isEmpty()) {
			if (!suppressNoDataMessage) {
				DlgMessage.showMessage(owner, noDataMessage != null ? noDataMessage : SP.getRS("No_Data_Found"), title, 1);
			}
			return false;
		}
		// A single row is taken without the window unless setShowSearchForOneResult asks for it.
		if (rows.size() == 1 && !showSearchForOneResult) {
			choose(rows);
			return true;
		}
		int[] chosen = new searchFrame(owner, title, titles, widths, rows, multiSelect).showSearch();
		Vector<Vector<String>> chosenRows = new Vector<>();
		for (int row : chosen) {
			// searchFrame gives model indexes, so they index rows in query order whatever the
			// user's sort.
			chosenRows.add(rows.get(row));
		}
		if (!chosenRows.isEmpty()) {
			choose(chosenRows);
		}
		return !chosenRows.isEmpty();
	}

	private Window getOwnerWindow() {
		return SwingUtilities.getWindowAncestor(this);
	}

	/** Shows all the rows of the query in the search window, and validates the one chosen. */
	protected void searchAll() {
		if (showSearch(getOwnerWindow(), query(""))) {
			actionValidate();
		}
	}

	/** Searches for rows whose code starts with the filter; returns whether one was chosen. */
	public boolean doSearch(String filter) {
		return doSearch(getOwnerWindow(), filter);
	}

	public boolean doSearch() {
		return doSearch(getText());
	}

	public boolean doSearch(Window owner) {
		return doSearch(owner, getText());
	}

	private boolean doSearch(Window owner, String filter) {
		// A case-blind prefix match: "ab" gives LIKE with "AB%". codeColumn loads the cache first,
		// since that is what sets codeCol.
		String condition = filter.isEmpty() ? "" : "UPPER(" + codeColumn() + ") LIKE " + PosUtils.StringToSqlString(filter.toUpperCase() + "%");
		return showSearch(owner, query(condition));
	}

	private String codeColumn() {
		try {
			loadCache();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return codeCol;
	}

	/**
	 * Looks up the typed text: the row whose code it is (the rows, if several may be chosen) becomes the value.
	 * @return whether the field now holds a valid value (an empty field is valid)
	 */
	public boolean doValidate() {
		String text = getText().trim();
		if (text.isEmpty()) {
			clear();
			return true;
		}
		Vector<Vector<String>> rows = query(getMatchCondition(text));
		// With several codes, the row count must equal the code count: "A,B" needs 2 rows. "A,A"
		// finds one row and passes the first test.
		if (rows.size() == 1 || (multiSelect && rows.size() == text.split(",").length)) {
			choose(rows);
			return true;
		}
		// The text stays on failure; the key and description are cleared, so getidx gives -1.
		idxStr = "";
		desc = "";
		return false;
	}

	/** Runs when the user asks for a search: searches (with the entered text, if so set), then validates the value chosen. */
	@Override
	public void actionSearch() {
		// An empty filter lists all rows.
		if (doSearch(searchWithEnter ? getText() : "")) {
			actionValidate();
		}
	}

	/** Runs when the field's value is to be checked; subclasses add what the value then leads to. */
	public void actionValidate() {
		doValidate();
	}

	/** Shows the row with the given key; returns false if there is none. */
	public boolean populate(String idx) {
		Vector<Vector<String>> rows = query(keyColumn() + " = " + PosUtils.StringToSqlString(idx));
		if (rows.isEmpty()) {
			return false;
		}
		// Only the first row is taken, even if several share the key.
		choose(rows.subList(0, 1));
		return true;
	}

	public boolean populate(long idx) {
		return populate(String.valueOf(idx));
	}

	/** Sets the field's key and shows its row (the key stays even if the row isn't found). */
	public void setidx(long idx) {
		if (!populate(idx)) {
			clear();
			// The key is put back after clear, with no text or description.
			idxStr = String.valueOf(idx);
		}
	}

	private String keyColumn() {
		// Called for its loading of the cache, which sets keyCol.
		codeColumn();
		return keyCol;
	}

	public void clear() {
		setText("");
		idxStr = "";
		desc = "";
	}

	/** Puts a value in the field as known already: its key, code and description. */
	public void setAll(long idx, String code, String desc) {
		idxStr = String.valueOf(idx);
		this.desc = desc;
		setText(code);
	}

	/** Puts a code in the field without looking it up. */
	public void setVal(String value) {
		setText(value);
	}

	public String getidxStr() {
		return idxStr;
	}

	public void setidxStr(String idxStr) {
		this.idxStr = idxStr == null ? "" : idxStr;
	}

	/** The key of the value, or -1 if there is none (or several). */
	public long getidx() {
		try {
			// Several keys joined by commas don't parse, and give -1.
			return Long.parseLong(idxStr.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public String getDesc() {
		return desc;
	}

	public Cacher getCacher() {
		return cacher;
	}

	public ToServ getToServ() {
		return toServ;
	}

	public long getCacheidx() {
		return cacheidx;
	}

	public String getwhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public void setSearchKey(int searchKey) {
		this.searchKey = searchKey;
	}

	/** Whether the user's search starts from the entered text (the rows whose code starts with it) rather than all rows. */
	public void searchWithEnter(boolean searchWithEnter) {
		this.searchWithEnter = searchWithEnter;
	}

	/** Whether the search window shows even when only one row is found. */
	public void setShowSearchForOneResult(boolean show) {
		showSearchForOneResult = show;
	}

	public void setSuppressNoDataMessage(boolean suppress) {
		suppressNoDataMessage = suppress;
	}

	/** The message shown when a search finds nothing; null for the usual one. */
	protected void setNoDataMessage(String message) {
		noDataMessage = message;
	}

	/** Hides the cache columns of these names from the search window. */
	public void hideSearchCols(String[] colNames) {
		// Arrays.asList is a view of the caller's array, so later changes to that array show
		// through. Takes effect at the next search.
		hiddenCols = Arrays.asList(colNames);
	}

	/** The direction of the rows' order in the search window: "DESC" for newest codes first, "" for the usual. */
	public void setSearchOrderBy(String direction) {
		orderDirection = direction;
	}

	/** Text added to the search window's title. */
	public void setTitleExt(String titleExt) {
		this.titleExt = titleExt;
	}
}
