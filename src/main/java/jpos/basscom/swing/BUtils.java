package jpos.basscom.swing;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

import jpos.basscom.utils.Utils;

/** Database helpers for the BJ tables. */
public class BUtils {

	/**
	 * Runs a query and puts the first cols columns of each row, as text, in result (emptied first).
	 * @return true if the query gave at least one row
	 */
	public static boolean queryStmt(Connection conn, String sql, int cols, Vector<Vector<String>> result) {
		// Emptied even when the query fails, so false means either no rows or a failure.
		result.clear();
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				Vector<String> row = new Vector<>();
				for (int i = 1; i <= cols; i++) {
					// If cols is more than the query gives, getString throws; the rows read before
					// that stay in result.
					row.add(rs.getString(i) == null ? "" : rs.getString(i));
				}
				result.add(row);
			}
		} catch (Exception e) {
			Utils.logError(e);
		}
		return !result.isEmpty();
	}

	/** The kind of a table's column: "N" for a number, "D" for a date or time, "S" for text (or if not found). */
	public static String getColumnType(Connection conn, String table, String column) {
		try {
			DatabaseMetaData meta = conn.getMetaData();
			// The metadata lookup matches names exactly, so they are upper-cased as unquoted names
			// are stored.
			try (ResultSet rs = meta.getColumns(null, null, table.toUpperCase(), column.toUpperCase())) {
				// Only the first match is used; the null catalog and schema can match the table in
				// several schemas.
				if (rs.next()) {
					switch (rs.getInt("DATA_TYPE")) {
					case Types.DATE:
					case Types.TIME:
					case Types.TIMESTAMP:
						return "D";
					case Types.BIGINT:
					case Types.INTEGER:
					case Types.SMALLINT:
					case Types.NUMERIC:
					case Types.DECIMAL:
					case Types.DOUBLE:
					case Types.FLOAT:
						return "N";
					default:
						return "S";
					}
				}
			}
		} catch (Exception e) {
			Utils.logError(e);
		}
		return "S";
	}
}
