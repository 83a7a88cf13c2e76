package jpos.basscom.components;

import java.awt.TextArea;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

import jpos.basscom.cache.CookieMan;
import jpos.basscom.cache.IISSearchProvider;
import jpos.basscom.utils.Utils;
import jpos.basscom.utils.guts;

/**
 * This class contains all utilities needed for communicating with HO.
 */

public class ToServ {

	public static final int OFFLINE = 0;
	public static final int ONLINE = 1;
	private Hashtable<String, String> cookieHash = new Hashtable<String, String>();
	private URL gServletURL;
	private HttpURLConnection gConnection;
	private String gArgString;
	private StringBuffer gOutBuffer = new StringBuffer("");
	private StringBuffer gReturnBuffer = new StringBuffer("");
	private boolean gbArgs;
	private int gStatus;
	private int timeout;
	private String headOfficeURL = " ";
	private StringBuffer sWhseWebRef = new StringBuffer("");
	private StringBuffer sWhseWebRcidx = new StringBuffer("");
	/**
	 * Holds at most 19 provider URLs, because loadUrls stops before the 20th slot.
	 */
	private StringBuffer[] ho_url = new StringBuffer[20];
	/**
	 * This is a per-URL failure counter, not a line state. 0 means usable, a positive value counts
	 * failed picks, and above 15 getMeURL retests the URL.
	 */
	private int[] ho_urlStatus = new int[20];
	private int maxURL;
	/**
	 * -2 means no choice since loadUrls, -1 means the head office URL is in use, and otherwise it
	 * is an index into ho_url.
	 */
	private int curURL;
	private boolean bSameUrlForSearch;
	private String ho_system = null;
	private String storeno = "121";
	private String widx = "";
	private CookieMan cookieMan = new CookieMan();
	private Random randyGen;
	private TextArea aTextArea = null;
	private boolean bTesting = false;
	private IISSearchProvider searchProvider;

	/**
	 * New object containing all utilities needed for communicating with HO.
	 *
	 * @param con the database connection
	 */
	public ToServ(Connection con) {

		Statement stmt = null;

		randyGen = new Random();

		try {
			// get headoffice params
			stmt = con.createStatement();
			ResultSet rs = null;
			try {
				rs = stmt.executeQuery("SELECT S.STORENO, S.HEADOFFICEIPSEC, S.HOSYSTEM, S.IMPORTPATH, coalesce(S.COMMS_TIMEOUT,0), COALESCE(S.LOOKUP_TIMEOUT,0) " +
						"FROM STOREPARAMS S ");
				if (rs.next()) {
					storeno = rs.getString(1);
					headOfficeURL = rs.getString(2);
					ho_system = rs.getString(3);
					String commsTimeout = rs.getString(5);
					if (commsTimeout == null) {
						commsTimeout = "10000";
					}
					// These JDK properties are read in milliseconds and apply to every URL
					// connection the process opens afterwards.
					System.setProperty("sun.net.client.defaultReadTimeout", commsTimeout);
					System.setProperty("sun.net.client.defaultConnectTimeout", commsTimeout);

					Statement stmt2 = null;
					try {
						stmt2 = con.createStatement();
						ResultSet rs2 = null;
						try {
							rs2 = stmt2.executeQuery("SELECT W.WIDX FROM WHSE W, REFCODE R WHERE R.\"ACTIVE\" = 1 AND R.RGIDX = 7 AND W.WIDX = R.RCIDX AND W.STORENO = '" + storeno + "'");
							if (rs2.next()) {
								widx = rs2.getString(1);
							} else {
								// "-1" marks no active warehouse, which makes loadUrls skip the
								// provider lookup.
								widx = "-1";
							}
						} finally {
							Utils.closeResultSet(rs2);
						}
					} finally {
						Utils.closeStatement(stmt2);
					}
				}
			} finally {
				Utils.closeResultSet(rs);
			}
			// get external web search providers

			sWhseWebRef.setLength(0);
			// Two spaces are a sentinel, since loadUrls reads REFTBL only while the length is
			// exactly 2. A row with RG_ORD 3 turns it into "  ref3", a column name of length 6. No
			// row shrinks it to one space, so the column query is skipped.
			sWhseWebRef.append("  ");
			loadUrls(con);
		} catch (Exception e) {
			Utils.logError(e);
		} finally {
			Utils.closeStatement(stmt);
		}
	}

	/**
	 * Sets the searchProvider attribute of the ToServ object
	 *
	 * @param provider The new searchProvider value
	 */
	public void setSearchProvider(IISSearchProvider provider) {
		searchProvider = provider;
	}

	/**
	 * Sets the searchurl attribute of the ToServ object
	 *
	 * @param bpSet The new searchurl value
	 */
	public void setSearchurl(boolean bpSet) {
		bSameUrlForSearch = bpSet;
	}

	/**
	 * Sets the textArea attribute of the ToServ object
	 *
	 * @param pTextArea The new textArea value
	 */
	public void setTextArea(TextArea pTextArea) {
		aTextArea = pTextArea;
	}

	/**
	 * Loads the web search provider urls configured for the store's warehouse.
	 *
	 * @param con the database connection
	 */
	public void loadUrls(Connection con) {
		// Clearing the sticky flag and setting curURL to -2 forces getMeURL to choose afresh.
		bSameUrlForSearch = false;
		try {
			maxURL = 0;
			curURL = -2;

			// This runs only at the sentinel length, so later calls reuse the column found on the
			// first call.
			if ((sWhseWebRef.length() == 2) && !widx.equals("-1")) {
				Statement stmt = null;
				try {
					ResultSet rs = null;
					stmt = con.createStatement();
					try {
						rs = stmt
								.executeQuery("select 'ref' || RG_ORD FROM REFTBL WHERE TBLIDX = 18 AND RGIDX = 415");
						if (!rs.next()) {
							sWhseWebRef.setLength(0);
							sWhseWebRef.append(" ");
						} else {
							sWhseWebRef.append(rs.getString(1));
						}
					} finally {
						Utils.closeResultSet(rs);
					}
				} finally {
					Utils.closeStatement(stmt);
				}
			}

			if (sWhseWebRef.length() > 3) {
				Statement stmt = null;
				try {
					ResultSet rs = null;
					stmt = con.createStatement();
					try {
						rs = stmt.executeQuery("SELECT " + sWhseWebRef.toString() + " FROM WHSE WHERE WIDX = " + widx);
						if (rs.next()) {
							sWhseWebRcidx.append(rs.getString(1));
							// For an SQL null, getString returns null and StringBuffer.append
							// writes the four characters "null", so the buffer is emptied again.
							if (rs.wasNull()) {
								sWhseWebRcidx.setLength(0);
							}
						}
					} finally {
						Utils.closeResultSet(rs);
					}
				} finally {
					Utils.closeStatement(stmt);
				}
			}

			if (sWhseWebRcidx.length() > 0) {
				Statement stmt = null;
				try {
					ResultSet rs = null;
					stmt = con.createStatement();
					try {
						rs = stmt
								.executeQuery("SELECT R.\"EXTEND\" FROM RETWEBGRP G, REFCODE R WHERE G.WEBGRPIDX = "
										+ sWhseWebRcidx.toString()
										+ " AND G.STATUS = 1 AND R.RCIDX = G.WEBIDX AND R.\"ACTIVE\" = 1 AND R.\"EXTEND\" IS NOT NULL ORDER BY G.SEQ");

						// The non-short-circuit & still calls rs.next() when the limit is hit. At
						// most 19 URLs load, each starting at status 0.
						while (rs.next() & (maxURL < 19)) {
							if (ho_url[maxURL] == null) {
								ho_url[maxURL] = new StringBuffer("");
							}
							ho_url[maxURL].append(rs.getString(1));
							ho_urlStatus[maxURL] = ToServ.OFFLINE;
							maxURL++;
						}
					} finally {
						Utils.closeResultSet(rs);
					}
				} finally {
					Utils.closeStatement(stmt);
				}
			}
		} catch (Exception e) {
			Utils.logError(e);
		}
	}

	/**
	 * Post the requested action query to HO.
	 *
	 * @param action  search action - general,agent
	 * @param sdata	  search info parameters
	 * @param con	the database connection
	 * @param sReturn String buffer to update with returned xml, if success
	 * @param retry if attempt is for retry after initial failed attempt
	 * @param bArgs is data in argument string or xml
	 * @return integer 0 - fail 1-success
	 */
	public int postToServlet(String action, String sdata, String servlet,
			Connection con, StringBuffer sReturn, boolean retry, boolean bArgs) {

		// The servlet argument is not used, and secure is passed as false.
		return postToServlet(action, sdata, con, sReturn, retry, bArgs, false);

	}

	/**
	 * Picks the base URL for the next request. With the sticky flag set, the previous choice is
	 * reused until loadUrls runs again. Otherwise a random usable provider is chosen, falling back
	 * to headOfficeURL when every provider is failing or none is loaded.
	 */
	public String getMeURL(boolean retry) {

		int nInvalidURL = 0;
		int nURL = -1;
		int nErrorCheck = 0;

		if (bSameUrlForSearch & (curURL > -2)) {
			if (curURL > -1) {
				logMessage("SAME " + curURL + "  " + ho_url[curURL].toString());
				return (ho_url[curURL].toString());
			} else {
				return (headOfficeURL);
			}
		}

		if (retry) {
			nErrorCheck = 15;
		} else {
			nErrorCheck = 15;
		}

		// Try and see if any servers that were not available are now available
		for (nURL = 0; nURL < maxURL; nURL++) {
			if (ho_urlStatus[nURL] > ToServ.OFFLINE) {
				if (ho_urlStatus[nURL] > nErrorCheck) {
					if (testConnect(ho_url[nURL].toString()) == ToServ.ONLINE) {
						ho_urlStatus[nURL] = ToServ.OFFLINE;
					} else {
						ho_urlStatus[nURL] = ToServ.ONLINE;
						nInvalidURL++;
					}
				} else {
					nInvalidURL++;
				}
			}
		}

		// Try and find an active server.
		nURL = -1;
		// This ends because a URL with status 0 remains whenever nInvalidURL < maxURL. Each draw
		// of a failing URL raises its counter toward a retest. With maxURL 0 the loop never runs,
		// so nextInt(0), which would throw, is not reached.
		while ((nURL == -1) & (nInvalidURL < maxURL)) {
			nURL = randyGen.nextInt(maxURL);
			if (ho_urlStatus[nURL] > ToServ.OFFLINE) {
				if (ho_urlStatus[nURL] > nErrorCheck) {
					if (testConnect(ho_url[nURL].toString()) == ToServ.ONLINE) {
						ho_urlStatus[nURL] = ToServ.OFFLINE;
					} else {
						ho_urlStatus[nURL] = ToServ.ONLINE;
						nURL = -1;
					}
				} else {
					ho_urlStatus[nURL] = ho_urlStatus[nURL] + 1;
					nURL = -1;
				}
			}
		}

		if ((nInvalidURL < maxURL) & (nURL != -1)) {
			curURL = nURL;
			logMessage(nURL + "  " + ho_url[nURL].toString());
			return (ho_url[nURL].toString());
		} else {
			curURL = -1;
			logMessage("-1  " + headOfficeURL);
			return (headOfficeURL);
		}

	}

	/**
	 * Counts one failure for the URL in use. It does nothing while the head office URL is in use
	 * or nothing has been chosen.
	 */
	public void markURLBad() {
		if (curURL > -1) {
			ho_urlStatus[curURL] = ho_urlStatus[curURL] + 1;
		}
	}

	/**
	 * Tests whether the given url can be connected to.
	 *
	 * @param spURL	  url to test for connect
	 * @return integer 0 - fail 1-success
	 */
	public int testConnect(String spURL) {
		logMessage("TESTING CONNECTION TESTING CONNECTION TESTING CONNECTION TESTING CONNECTION ");
		logMessage(spURL + " test connect");

		try {
			// The base URL is used as a prefix, so it must end with a slash.
			gServletURL = new URL(spURL + "servlet/hopos.ServToApp");

			gOutBuffer = new StringBuffer();
			gOutBuffer.append(guts.rpad("5", " ", 10)
					+ guts.rpad(storeno, " ", 10)
					+ guts.rpad(ho_system, " ", 10) + "testconnect");

			// This is in seconds, so tryTimeout waits 8 * 1000 = 8000 ms.
			timeout = 8;

			URLClass clsURL = new URLClass();
			clsURL.tryTimeout();

		} catch (MalformedURLException e) {
			gStatus = ToServ.OFFLINE;
			Utils.logError(e);
		}

		logMessage("  CONNECTION STATUS " + gStatus + "  CONNECTION STATUS "
				+ gStatus + "  CONNECTION STATUS " + gStatus);

		// The result is ONLINE only when a complete reply arrived within the timeout.
		return gStatus;

	}

	/**
	 * Post the requested action query to HO.
	 *
	 * @param action search action - general or Warrantie, 
	 * @param sdata	 String containing the xml being posted to the servlet
	 * @param con the database connection
	 * @param sReturn String buffer to update with returned xml, if success
	 * @param retry	 boolean indicates this attempt is a retry
	 * @param bArgs	 boolean indicates that data is in an argument string
	 * @return integer 0 - fail 1-success
	 */
	public int postToServlet(String action, String sdata,
			Connection con, StringBuffer sReturn, boolean retry, boolean bArgs,
			boolean secure) {

		gStatus = getStatus(con);
		// An offline line status blocks a first attempt, but a retry goes ahead regardless.
		if ((gStatus == ToServ.OFFLINE) & !retry) {
			return (ToServ.OFFLINE);
		}

		StringBuffer sCookie = new StringBuffer();
		try {

			// Cookies are keyed by head office URL plus system name. A cookie the provider leaves
			// in sCookie replaces the stored one, while an empty buffer keeps the old one.
			String cookie = (String) cookieHash.get(headOfficeURL + ho_system);
			if ((cookie != null) && (!cookie.equals(""))) {
				sCookie.append(cookie);
			}
		} catch (Exception e) {
		}
		// setSearchProvider must have been called first, since a null provider throws
		// NullPointerException here.
		int result = searchProvider.search(action, sdata, sReturn, sCookie);

		if (sCookie.length() > 0) {
			cookieHash.put(headOfficeURL + ho_system, sCookie.toString());
		}
		return result;
	}

	/**
	 * Reads the line status from the store parameters.
	 *
	 * @param con the database connection
	 * @return Integer indicator whether online or not
	 */
	public int getStatus(Connection con) {
		String line_status = "0";
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			ResultSet rs = null;
			try {
				rs = stmt.executeQuery("SELECT LINE_STATUS FROM STOREPARAMS ");
				if (rs.next()) {
					line_status = rs.getString(1);
					if (line_status == null) {
						line_status = "0";
					}
				} else {
					line_status = "0";
				}
			} finally {
				Utils.closeResultSet(rs);
			}
		} catch (Exception e) {
			Utils.logError(e);
			line_status = "0";
		} finally {
			Utils.closeStatement(stmt);
		}
		// Any value other than "0" counts as online. A null, a missing row or a query error means
		// offline.
		if (line_status.equals("0")) {
			return ToServ.OFFLINE;
		} else {
			return ToServ.ONLINE;
		}
	}

	/**
	 * Marks the current url bad and, if requested, sets the line status offline.
	 *
	 * @param con the database connection
	 */
	public void setStatusOff(Connection con, int pstatus) {
		markURLBad();
		if (pstatus == 1) {
			Statement stmt = null;
			try {
				stmt = con.createStatement();
				// The update has no WHERE clause, so every STOREPARAMS row goes offline and later
				// first attempts in postToServlet return OFFLINE.
				stmt.executeUpdate("UPDATE STOREPARAMS SET LINE_STATUS = 0");
			} catch (Exception e) {
				Utils.logError(e);
			} finally {
				Utils.closeStatement(stmt);
			}
		}
	}

	/**
	 * Convert query parameter into string
	 *
	 * @param args pararemeters
	 * @return String containing query parameters.
	 */
	public String toEncodedString(Properties args) {
		StringBuffer sb = new StringBuffer();
		if (args != null) {
			String sep = "";
			Enumeration<?> names = args.propertyNames();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				try {
					// Name "a" with value "x y" gives "a=x+y". Pairs are joined by "&" in the
					// order Properties enumerates them, which is unspecified. UTF-8 is supported
					// on every Java platform.
					sb.append(sep + URLEncoder.encode(name, "UTF-8") + "="
							+ URLEncoder.encode(args.getProperty(name), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Utils.logError(e);
				}
				sep = "&";
			}
		}
		return sb.toString();
	}

	/**
	 * Inner class which sets time lock and executes thread - used to control network timeout
	 *
	 */
	class URLClass {
		/**
		 * A string literal is interned, so every URLClass instance waits and notifies on the same
		 * object.
		 */
		String objLock = "LockTimeOut";
		boolean foundInfo = false;

		URLClass() {

		}

		URLClass(Object LockObject) {
		}

		/**
		 * creates thread to control network timeout
		 */
		public void tryTimeout() {

			// The worker starts before the wait, and a timeout of 0 waits without limit.
			URLConnectionThread newThread = new URLConnectionThread(this);
			newThread.start();
			synchronized (objLock) {
				try {
					if (timeout == 0) {
						objLock.wait();
					} else {
						objLock.wait(timeout * 1000);
					}
				} catch (Exception e) {
					Utils.logError(e);
				}
			}
			// foundInfo decides the outcome, overriding any status the worker set. On timeout the
			// worker is interrupted.
			if (!foundInfo) {
				// Set the status to timed out
				gStatus = ToServ.OFFLINE;
				newThread.interrupt();
			} else {
				gStatus = ToServ.ONLINE;
			}

		}
	}

	/**
	 * Inner class constrols network timeout and execution of servlet transaction
	 *
	 */
	class URLConnectionThread extends Thread {
		private URLClass parent = null;

		/**
		 * Constructor for the URLConnectionThread object
		 */
		public URLConnectionThread(URLClass parent) {
			this.parent = parent;
			setName("URLConnection");
		}

		/**	Main processing method for the URLConnectionThread object */
		public void run() {
			try {
				gConnection = (HttpURLConnection) gServletURL.openConnection();

				cookieMan.putCookie(gServletURL, gConnection);
				gConnection.setUseCaches(false);
				gConnection.setDefaultUseCaches(false);
				gConnection.setDoInput(true);
				gConnection.setDoOutput(true);
				gConnection.setAllowUserInteraction(false);
				if (gbArgs) {
					gConnection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
				} else {
					gConnection.setRequestProperty("Content-Type",
							"application/octet-stream");
				}

				if (gbArgs) {
					DataOutputStream out = new DataOutputStream(gConnection
							.getOutputStream());
					out.writeBytes(gArgString);
					out.flush();
					out.close();
				} else {
					ObjectOutputStream out = new ObjectOutputStream(
							new BufferedOutputStream(gConnection
									.getOutputStream()));
					out.writeObject(gOutBuffer);
					out.flush();
					out.close();
				}

				// Cleared first, so a failed read leaves no stale reply.
				gReturnBuffer.setLength(0);

				ObjectInputStream inputFromServlet = openReplyStream(
						gConnection.getInputStream());
				StringBuffer sTemp = (StringBuffer) inputFromServlet
						.readObject();

				inputFromServlet.close();
				gReturnBuffer.append(sTemp.toString());
				// Save the cookie returned by the server
				cookieMan.saveCookie(gServletURL, gConnection);
				// foundInfo is set only after the whole reply is read and the cookie saved. Every
				// failure path below also notifies, so the caller stops waiting early.
				synchronized (parent.objLock) {
					parent.foundInfo = true;
					parent.objLock.notify();
				}
			} catch (IOException e) {
				gStatus = ToServ.OFFLINE;
				synchronized (parent.objLock) {
					parent.objLock.notify();
				}
			} catch (ClassNotFoundException e) {
				Utils.logError(e);
				gStatus = ToServ.OFFLINE;
				synchronized (parent.objLock) {
					parent.objLock.notify();
				}
			} catch (Exception e) {
				Utils.logError(e);
				gStatus = ToServ.OFFLINE;
				synchronized (parent.objLock) {
					parent.objLock.notify();
				}
			}
		}
	}

	private static ObjectInputStream openReplyStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// StringBuffer's serialized form carries its characters as a char array ("[C"), so
				// only these two classes are allowed. Any other class throws
				// InvalidClassException, an IOException, and the worker then marks the status
				// OFFLINE.
				if (!"java.lang.StringBuffer".equals(name) && !"[C".equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in servlet reply");
				}
				return super.resolveClass(desc);
			}
		};
	}

	public void showit(String show) {
		System.out.println(show);
	}

	/**
	 * Appends the message to the text area when testing.
	 */
	public void logMessage(String message) {

		// Output goes to the text area only when testing is on and an area was set.
		if (bTesting && (aTextArea != null)) {
			aTextArea.append(message + '\n');
		}
		return;
	}

}
