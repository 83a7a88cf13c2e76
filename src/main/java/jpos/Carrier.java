package jpos;

import java.text.MessageFormat;

/** A freight carrier, with the tracking link for its consignment notes. */
public class Carrier {

	private long id;
	private String name = "";
	private String url = "";

	public Carrier(long pid) {
		id = pid;
		// An id of 0 or less loads nothing, leaving the name and url empty.
		if (id <= 0) {
			return;
		}
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT NAME, TRACKING_URL FROM CARRIER WHERE CARRIERIDX = " + id)) {
			if (sql.next()) {
				name = StringUtils.nullToEmpty(sql.getString(1));
				url = StringUtils.nullToEmpty(sql.getString(2));
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	public long getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	/** The tracking link for a consignment note: the carrier's url with {0} replaced by the note. */
	public String getUrl(String connote) {
		if (url.isEmpty() || StringUtils.isNullOrEmpty(connote)) {
			return "";
		}
		// MessageFormat treats single quotes and braces in the url as pattern syntax.
		return MessageFormat.format(url, connote);
	}

	@Override
	public String toString() {
		return name;
	}
}
