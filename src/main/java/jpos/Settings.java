/*
 * Holds process-wide POS settings in static fields that the static initializer fills once and
 * static getters read. The initializer first fixes the store number, taken from SP.sParams when
 * set and otherwise from a STOREPARAMS query, then loads the "settings" resource bundle.
 * getResourceString prefers a store-specific "key_<store>" entry over the plain key. Each setting
 * is read in its own try, so a missing or unparsable value keeps that field's default, and if the
 * bundle fails to load, all bundle-based settings keep their defaults. The AusPost flag is read
 * afterwards from an online query, independently of the bundle.
 */
package jpos;

import java.sql.Connection;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import jpos.basscom.utils.Utils;
import jpos.pay.eftpos.EftposUtils;
import jpos.person.Country;

import org.jdom.Element;

public class Settings {
	//Defaults, overridden by the settings resource bundle
	private static int startupScreen = 1;
	private static ErrorHandler.ErrorLogging errorLogging = ErrorHandler.ErrorLogging.ScreenAndFile;
	private static String screenImage = "Logo.jpg";
	private static String docketImage = "ReceiptLogo.jpg";
	private static String labelLogoImage = "LabelLogo.pcx";
	private static Country country = new Country();
	private static boolean postcodeMandatory = false;
	private static boolean stateValidation = false;
	/**
	 * Screen numbers as strings taken from enable_screens; an empty list means every screen is
	 * enabled, as isScreenEnabled checks.
	 */
	private static Vector<String> enabledScreens = new Vector<>();
	private static EftposUtils.EftposDebugMode eftposDebugMode = EftposUtils.EftposDebugMode.OFF;
	private static Level taxLookupLogLevel = Level.SEVERE;
	private static int eftposPaymentDelay = 1500;
	private static boolean onlineQueryWriteToDisk = false;
	private static boolean checkPrinterStatus = false;
	/**
	 * Set before the bundle is read because getResourceString builds store-specific keys from it;
	 * it can be "" when the STOREPARAMS lookup finds no row or fails.
	 */
	private static String storeNumber;
	private static boolean browserDebugger = false;
	private static int reactAppPort = 0;
	/**
	 * Stays null when the bundle cannot be loaded, and the outer catch then skips every read that
	 * depends on it.
	 */
	private static ResourceBundle settings;
	private static boolean injectException = false;
	private static int afterpayOrderTimeout = 0;
	private static boolean blindReceipt = false;
	private static boolean forceScanInStockReceipt = false;
	private static boolean forceScanInTransferOut = false;
	private static boolean stockReceiptByCarton = false;
	/**
	 * This and the next two flags record whether the matching key was present and parsed, so
	 * callers can tell an explicit false from the default false.
	 */
	private static boolean hasSettingForReceiptForceScan = false;
	private static boolean hasSettingForTransferOutForceScan = false;
	private static boolean hasSettingForReceiptByCarton = false;
	/**
	 * Boxed so that null can mean absent or unparsable, which is distinct from false.
	 */
	private static Boolean doPersonSearchOnline = null;
	private static int personSearchMaxRows = 0;
	private static boolean legacyPersonMaintenance = false;
	private static boolean autoRestartPosComms = true;
	private static boolean logCapillaryPayloads = false;
	private static boolean usingAusPost = false;
	static{
		try {
		    // Must run before getBundle and every getResourceString call, since store-specific
		    // keys include it.
		    storeNumber = SP.sParams != null ? SP.sParams.getStore().getStoreNo() : getStoreNumber();
			settings = ResourceBundle.getBundle("settings");
			try {
				startupScreen = Integer.parseInt(getResourceString("startup_screen"));
			}
			catch (Exception e) {
				//use default already set up
			}
			try {
				String screens = null;
				try {
					screens = getResourceString("enable_screens");
				}
				catch (Exception e){
					//leave screens to null
				}
				if (screens != null && screens.length() > 0) {
					// Fills enabledScreens from the comma-separated list; the field starts empty,
					// so a missing key leaves every screen enabled.
					Utils.stringTokenize(screens, ",", enabledScreens);
				}
			}
			catch (Exception e) {
				//use default already set up
			}
			try {
				screenImage = getResourceString("screen_image");
			}
			catch (Exception e) {
				//use default already set up
			}
			try {
				docketImage = getResourceString("docket_image");
			}
			catch (Exception e) {
				//use default already set up
			}
			try {
			    // Only a store-specific label image key is read, e.g. store "12" reads
			    // label_image_12, or label_image_12_12 first through getResourceString; otherwise
			    // the default logo stays.
			    labelLogoImage = getResourceString("label_image_" + storeNumber);
			}
            catch (Exception e) {
                //use default already set up
            }
			try {
			    // Each connection is closed right after the Country is built; if the configured
			    // country fails, the JVM default locale's country code is tried, and then the
			    // default Country is kept.
			    try (Connection con = StoreParams.createNewConnection()){
				country = new Country(getResourceString("country"), con);
			    }
			}
			catch(Exception e) {
				//try using local
				try {
				    try (Connection con = StoreParams.createNewConnection()){
					country = new Country(Locale.getDefault().getCountry(), con);
				    }
				}
				catch (Exception e1) {
					//keep the default country
				}
			}
			try {
				postcodeMandatory = Boolean.parseBoolean(getResourceString("force_pcode"));
			}
			catch (Exception e) {
				//leave default not mandatory
			}
			try {
				stateValidation = Boolean.parseBoolean(getResourceString("check_state"));
			}
			catch (Exception e) {
				//leave default not mandatory
			}
			// Mapping: 1 is screen only, 2 is file only, 3 is file and screen, and any other or
			// missing value is off.
			int eftposDebug = 0;
			try {
				eftposDebug = Integer.parseInt(getResourceString("eftpos_debug_mode"));
			}
			catch (Exception e) {
				//Leave default off
			}
			switch(eftposDebug) {
			case 1:
				eftposDebugMode = EftposUtils.EftposDebugMode.SCREEN_ONLY;
				break;
			case 2:
				eftposDebugMode = EftposUtils.EftposDebugMode.FILE_ONLY;
				break;
			case 3:
				eftposDebugMode = EftposUtils.EftposDebugMode.FILE_AND_SCREEN;
				break;
			default:
				eftposDebugMode = EftposUtils.EftposDebugMode.OFF;
				break;
			}
			// Mapping: 0 is OFF, 1 is SEVERE, 2 is INFO, and any other or missing value gives
			// SEVERE.
			int taxLookupDebug = 1;
			try {
				taxLookupDebug = Integer.parseInt(getResourceString("tax_lookup_log_level"));;
			}
			catch (Exception e) {
				//Leave default tax to SEVERE errors only
			}
			switch(taxLookupDebug) {
			case 0:
				taxLookupLogLevel = Level.OFF;
				break;
			case 1:
				taxLookupLogLevel = Level.SEVERE;
				break;
			case 2:
				taxLookupLogLevel = Level.INFO;
				break;
			default:
				taxLookupLogLevel = Level.SEVERE;
				break;
			}
			// Mapping: 1 is screen and file, 2 is file only, 3 is no logging, and any other or
			// missing value gives screen and file.
			int logging = 1;
			try {
				logging = Integer.parseInt(getResourceString("error_logging"));;
			}
			catch (Exception e) {
				//leave on screen and file which is the default
			}
			switch (logging) {
			case 1:
				errorLogging = ErrorHandler.ErrorLogging.ScreenAndFile;
				break;
			case 2:
				errorLogging = ErrorHandler.ErrorLogging.FileOnly;
				break;
			case 3:
				errorLogging = ErrorHandler.ErrorLogging.NoLogging;
				break;
			default:
				errorLogging = ErrorHandler.ErrorLogging.ScreenAndFile;
				break;
			}
			try {
				// Milliseconds; a negative value is ignored and the default of 1500 is kept.
				int delay = Integer.parseInt(getResourceString("eftpos_payment_delay"));
				if (delay >= 0) {
					eftposPaymentDelay = delay;
				}
			}
			catch (Exception e) {
				//leave the default of 1.5 seconds
			}
			try {
				onlineQueryWriteToDisk = Boolean.parseBoolean(getResourceString("online_query_write_to_disk"));
			}
			catch (Exception e) {
				//leave the default of false
			}
	        try {
	            checkPrinterStatus = Boolean.parseBoolean(getResourceString("check_printer_status"));
	        }
	        catch (Exception e) {
	            //leave the default of false
	        }
	        try {
	            legacyPersonMaintenance = Boolean.parseBoolean(getResourceString("use_legacy_person_maintenance"));
	        }
	        catch (Exception e) {
	            //leave the default of false
	        }
	        try {
	            browserDebugger = Boolean.parseBoolean(getResourceString("browser_debugger"));
	        }
	        catch (Exception e) {
	            //leave the default of false
	        }
	        try {
	        	reactAppPort = Integer.parseInt(getResourceString("react_app_port"));
	        }
	        catch (Exception e) {
	            //leave the default of 0
	        }
	        try {
	        	injectException = Boolean.parseBoolean(getResourceString("inject_exception"));
	        }
	        catch (Exception e) {
	            //leave the default of false
	        }
	        try {
	            // The setting is in seconds and is stored in milliseconds, e.g. 60 becomes 60000;
	            // getAfterpayOrderTimeout substitutes 70000 when the stored value is zero or
	            // below.
	            afterpayOrderTimeout = 1000 * PosUtils.intVal(getResourceString("afterpay_order_timeout"));
	        }
	        catch (Exception e) {
	            //leave the default of 0
	        }
	        try {
	            blindReceipt = PosUtils.booleanVal(getResourceString("blind_receipt"));
	        }
	        catch (Exception e) {
	            //leave the default of false
	        }
	        try {
	        	// The matching has-setting flag is set only when the lookup and booleanVal both
	        	// complete without throwing; the same pattern applies to the next two settings.
	        	forceScanInStockReceipt = PosUtils.booleanVal(getResourceString("receipt_force_scan"));
	        	hasSettingForReceiptForceScan = true;
	        }
	        catch (Exception e) {
	            //leave the default of false
	        }
	        try {
	        	forceScanInTransferOut = PosUtils.booleanVal(getResourceString("transfer_out_force_scan"));
	        	hasSettingForTransferOutForceScan = true;
	        }
	        catch (Exception e) {
	            //leave the default of false
	        }
	        try {
	            stockReceiptByCarton = PosUtils.booleanVal(getResourceString("stock_receipt_by_carton"));
	            hasSettingForReceiptByCarton = true;
	        }
	        catch (Exception e) {
	            //leave the default of false
	        }
	        try {
	            // Any failure resets the field to null, meaning not configured.
	            doPersonSearchOnline = PosUtils.booleanVal(getResourceString("person_search_online"));
	        }
	        catch (Exception e) {
	            //leave off
	            doPersonSearchOnline = null;
	        }
	        try {
	            personSearchMaxRows = PosUtils.intVal(getResourceString("person_search_max_rows"));
	        }
	        catch (Exception e) {
	            //leave off
	            personSearchMaxRows = 0;
	        }
	        try {
	            autoRestartPosComms = Boolean.parseBoolean(getResourceString("auto_restart_poscomms"));
	        }
	        catch (Exception e) {
	            //leave the default of true
	        }
	        try
	        {
	        	logCapillaryPayloads = Boolean.parseBoolean(getResourceString("capillary_json_payload_write_to_log_file"));
	        }
	        catch (Exception e)
	        {
	            //leave the default of false
	        }
		}
		catch(Exception e) {
			//no settings bundle available, keep the defaults
		}

		// Runs even when the bundle failed to load; any error, including a null SP.sParams, is
		// logged and leaves usingAusPost false. The flag changes only when the query returns an
		// XML element.
		try {
			Element auspost = SP.sParams.OnlineQueryProvider.getOnlineQuery("aps_using_auspost","").getXML();
			if(auspost != null)
			{
				boolean value = XMLUtils.getBooleanValue(auspost, "usingAusPost");
				usingAusPost = value;
			}
		}
		catch(Exception e) {
			PosUtils.logError(e);
		}
	}

	public static String getStoreNo() {
		return storeNumber;
	}
	
	/**
	 * Looks up "key_<store>" first, then "key", e.g. with store 12, eftpos_debug_mode_12 overrides
	 * eftpos_debug_mode. Throws when neither exists, which each caller treats as keeping its
	 * default.
	 */
	private static String getResourceString(String key) throws Exception {
		if (settings.containsKey(key + "_" + storeNumber)) {
			return settings.getString(key + "_" + storeNumber);
		}
		else if (settings.containsKey(key)) {
			return settings.getString(key);
		}
		else {
			throw new Exception("Key " + key + " not found");
		}
	}

	public static int getStartupScreen() {
		return startupScreen;
	}

	/**
	 * Returns STORENO from the first row; on a database error it logs the error and returns "".
	 */
	private static String getStoreNumber() {
	    String result = "";
	    try (Connection con = StoreParams.createNewConnection()) {
	        try(SqlQuery sql = new SqlQuery(con, "SELECT STORENO FROM STOREPARAMS")) {
	            if(sql.next()) {
	                result = sql.getString(1);
	            }
	        }
	    }
	    catch(Exception e) {
	        PosUtils.logError(e);
	    }
	    return result;
	}

	public static ErrorHandler.ErrorLogging getErrorLogging() {
		return errorLogging;
	}

	public static String getScreenImage() {
		return screenImage;
	}

	public static String getDocketImage() {
		return docketImage;
	}

	public static String getLabelLogoImage() {
		return labelLogoImage;
	}
	
	public static Country getCountry() {
		return country;
	}

	public static boolean isPostcodeMandatory() {
		return postcodeMandatory;
	}

	public static boolean isStateValidation() { return stateValidation; }

	public static EftposUtils.EftposDebugMode getEftposDebugMode() {
		return eftposDebugMode;
	}

	public static Level getTaxLookupLogLevel() {return taxLookupLogLevel; }

	/**
	 * True when no screen list is configured or the screen is the startup screen, otherwise only
	 * when its number is in the list, e.g. "2,5" enables screens 2 and 5 plus the startup screen.
	 */
	public static boolean isScreenEnabled(int screen) {
		if (enabledScreens.size() == 0 || screen == startupScreen) {
			return true;
		}
		for (int i = 0; i < enabledScreens.size(); i++) {
			if (enabledScreens.elementAt(i).equals(String.valueOf(screen))) {
				return true;
			}
		}
		 return false;
    }

    public static int getEftposPaymentDelay() {
    	return eftposPaymentDelay;
    }

    public static boolean isOnlineQueryWriteToDisk() {
        return onlineQueryWriteToDisk;
    }

    public static boolean useCheckPrinterStatus() {
        return checkPrinterStatus;
    }
    
    public static boolean showBrowserDebugger() {
    	return browserDebugger;
    }
    
    public static boolean useLegacyPersonMaintenance() {
    	return legacyPersonMaintenance;
    }
    
    public static int getReactAppPort() {
        return reactAppPort;
    }

	public static boolean needInjectException() {
		return injectException;
	}

	/**
	 * Falls back to 70000 ms when the setting is absent, zero or negative.
	 */
	public static int getAfterpayOrderTimeout() {
		return afterpayOrderTimeout <= 0 ? 70000 : afterpayOrderTimeout;
	}

	public static boolean getBlindReceipt() {
		return blindReceipt;
	}

	public static boolean isForceScanInStockReceipt() {
		return forceScanInStockReceipt;
	}

	public static boolean isForceScanInTransferOut() {
		return forceScanInTransferOut;
	}

	public static boolean isStockReceiptByCarton() {
		return stockReceiptByCarton;
	}

	public static boolean hasSettingForReceiptForceScan() {
		return hasSettingForReceiptForceScan;
	}
	
	public static boolean hasSettingForTransferOutForceScan() {
		return hasSettingForTransferOutForceScan;
	}
	public static boolean hasSettingForReceiptByCarton() {
		return hasSettingForReceiptByCarton;
	}

	/**
	 * Returns null when person_search_online was absent or could not be parsed.
	 */
	public static Boolean isPersonSearchOnline() {
		return doPersonSearchOnline;
	}

	public static int getPersonSearchMaxRows() {
		return personSearchMaxRows;
	}

	public static boolean autoRestartPosComms() {
		return autoRestartPosComms;
	}

	public static boolean isLogCapillaryPayloads() {
		return logCapillaryPayloads;
	}

	public static boolean isUsingAusPostIntegration()
	{
		return usingAusPost;
	}

}
