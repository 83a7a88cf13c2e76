/*
 * Coordinates the POS screens as one shared instance. The first getInstance call loads store
 * parameters, sets up error logging, clears till locks, opens the startup screen and starts device
 * and payment setup behind an initialising dialog. Screens live in frames, with at most one per
 * frame type: openFrame either brings an existing one forward or builds, sizes and shows a new
 * one, and records it as the open frame. Other windows are kept in a map under caller keys. A
 * 2-second Swing timer logs off idle screens, restarts the comms process when configured, polls
 * STOREPARAMS for line status and head-office errors, and reports outstanding orders. shutdown
 * stops the timer and releases every screen, window and shared service.
 */
package jpos;

import JCP.JcpApi;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import jpos.coupons.CouponManager;
import jpos.crypt.PersonCrypt;
import jpos.custorder.auspost.DlgManifestShipments;
import jpos.custorder.auspost.DlgReprintManifest;
import jpos.pay.afterpay.AfterpayGateway;
import jpos.pay.openpay.Openpay;
import jpos.pay.zip.ZipPay;
import jpos.person.PersonDlg;
import jpos.quickreceipts.FrQuickReceipts;
import jpos.stockreceipt.FrStockReceipt;
import jpos.taxlookup.TaxLookupUtils;
import jpos.tillbalance.FrTillBalance;
import jpos.tillbalance.TillBalanceUtils;
import jpos.transreq.FrTransferRequest;
import jpos.voucher.VoucherGatewayManager;

/**
 * Screen constants 1 to 17 are the frameType values compared in openFrame, getFrame and
 * getScreenName, and returned by getFrameType.
 */
public class PosMenuController {
	public final static int SALES = 1;
	public final static int TRANSFERSOUT = 2;
	public final static int TRANSFERSIN = 3;
	public final static int STKENQUIRY = 4;
	public final static int STKTAKE = 5;
	public final static int TILL_BALANCE = 6;
	public final static int WITHDRAWAL = 7;
	public final static int EXPENSE = 8;
	public final static int TRANSFER_REQUESTS = 9;
	public final static int DEBTOR_SALE = 10;
	public final static int RESERVATION = 11;
	public final static int CUST_ORDERS = 12;
	public final static int QUICK_RECEIPTS = 13;
	public final static int TILL_BALANCE_START_OF_DAY = 14;
	public final static int TILL_BALANCE_END_OF_DAY = 15;
	public final static int AUSPOST_GENERATE_MANIFEST = 16;
	public final static int AUSPOST_REPRINT_MANIFEST = 17;
	/**
	 * The executable is launched from, and looked for in, the working directory. POSCOMMS_PROCESS
	 * is the PROCESS_NAME value matched in RUNNING_INSTANCES.
	 */
	private static final String POSCOMMS_EXE = "poscomms.exe";
	private static final String POSCOMMS_PROCESS = "POSCOM.DOCOMM";
	
	/**
	 * Built and initialised by the first getInstance call, then returned by every later call.
	 */
	private static PosMenuController instance = null;
	/**
	 * Screens in the order they were opened. Element 0 is the one removeAll asks to check users.
	 */
	Vector<PosFrame> frames = new Vector<>();
	/**
	 * Keys are chosen by callers of showOtherWindow. Every read and write happens inside
	 * synchronized(otherWindows).
	 */
	HashMap<String,JFrame> otherWindows = new HashMap<>();
	StoreParams sParams;
	/**
	 * Replaced during initialisation by the startup screen from Settings.
	 */
	public int defaultFrame = SALES;
	private PosFrame openFrame = null;
	/**
	 * Each tick first clears timerActionFailed, and any helper that catches an error sets it. The
	 * tick's finally block then adds one to the consecutive count or resets it to 0, and
	 * timerActionLogError uses that count to cut down logging.
	 */
	private int timerActionConsecutiveFailCount = 0 ;
	private boolean timerActionFailed = false;
	/**
	 * A check runs when the counter passes 60, which is every 61 ticks, about 122 seconds at the
	 * 2000 ms interval.
	 */
	private int posCommsTimerCount = 60; // incremented past 60 on the first check so that it can run on startup (first time)
	/**
	 * Counts failed launches. Only the first 49 failures are written to the log file.
	 */
	private int posCommsFailCount = 0;
	private boolean posCommsDisplayIOErrorMessage = true; // display error message, once we failed to create the process

	/**
	 * Fires on the Swing event thread every 2000 ms. It is started at the end of initialisation
	 * and stopped and set to null by shutdown.
	 */
	Timer timer = new Timer(2000, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			timer_actionPerformed(e);
		}
	}); 

	/**
	 * Starts at 0, so the first tick polls at once when pollInterval is not zero.
	 */
	private long lastPollTime = 0;
	/**
	 * Stays true once the version-mismatch warning has been shown. It goes back to false only when
	 * a poll reports no head-office error, so the warning can appear again later.
	 */
	private boolean displayMismatchMsg = false;

	/**
	 * Store parameters must exist before SP, the error handler (which uses SP.sParams.conn) and
	 * the frames that take sParams. An exception at any step skips the rest and is logged, and
	 * getInstance still returns the instance.
	 */
	private void initialiseStaticInstance() {
		try {
			sParams = new StoreParams(true);
			SP.setStoreParam(sParams);

			// Disable the lightweight popup style. This allows the tooltips to overlay
			// awt heavyweight components, like list boxes, combo boxes and panels.
			ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

			//load startup window from settings file
			defaultFrame = Settings.getStartupScreen();
			ErrorHandler.ErrorLogging errorLogging = Settings.getErrorLogging();
			if (errorLogging != ErrorHandler.ErrorLogging.NoLogging) {
				// The log file goes in the store's log path. No error handler is set up when
				// logging is NoLogging.
				ErrorHandler.initialiseErrorHandler(SP.sParams.conn, sParams.getLogpath() + "poserrors.log", errorLogging);
			}
			XMLLocal.sParams = sParams;

			// clear locks 
			this.clearTillLocks();
			
			// By this point clearTillLocks has removed this till's locks and any lock older than
			// CURRENT_TIMESTAMP - 1, before any screen opens.
			PosUtils.logActivity("Startup");

			// Open the default window.
			final PosFrame newFrame = openFrame(defaultFrame, true, false, null);
			
						
			// The device and gateway steps share one try block, so the first exception skips the
			// remaining steps and is only logged.
			DlgInitialisingComponents.InitialiseComponents(newFrame, new Runnable() {
				@Override
				public void run() {
					try {
						sParams.initEFTPOS();
						sParams.initDisplayDevice();
						TaxLookupUtils.initTaxLookup();
						sParams.getPaymentGatewayConfigs();
						AfterpayGateway.initialise();

						// Reverse any incomplete Zip and Openpay transactions
						ZipPay zipPay = SP.sParams.getZipPay(true);
						Openpay openpay = SP.sParams.getOpenpay(true);
						// Each reversal runs only when its getter returned an object.
						if (zipPay != null) {
							zipPay.ReverseIncompleteZipTrans();
						}
						if (openpay != null) {
							openpay.ReverseIncompleteOpenpayTrans();
						}
						PersonCrypt.getInstance().acquireKey(null);
						// The readiness check uses the startup frame as its parent, and runs only
						// when a voucher gateway is in use.
						if (VoucherGatewayManager.isGatewayInUse()) {
							VoucherGatewayManager.isGatewayReady(newFrame);
						}
						CouponManager.cleanupPendingRequests();
					}
					catch (Exception e) {
						PosUtils.logError(e);
					}
				}
			});

			// The timer starts after the startup work has been handed off, so its first tick comes
			// about 2 seconds later.
			timer.start();

			// If the user is too quick to select something from the menu (or the
			// menu bar is hidden), the popup dialog appears before the
			// frame has been rendered. This is hopefully more seamless. 
			SwingUtilities.invokeLater(new Runnable() {
				public void run () {
					newFrame.paHead.signIn();
				}
			});	
		} catch(Exception e) {
			PosUtils.logError(e);
		}
	}
	
	/**
	 * Launches the executable without waiting for it. Any failure adds to posCommsFailCount. An
	 * IOException also shows a dialog, and a result of 2 from that dialog turns it off for the
	 * rest of the session.
	 */
	private void startPosCommsProcess() {
		try {
			Runtime.getRuntime().exec(new String[] { System.getProperty("user.dir") + File.separator + POSCOMMS_EXE });
		} catch (Exception err) {
			this.posCommsFailCount ++;
			if (this.posCommsFailCount < 50) {
				ErrorHandler.frErrors.logToFileOnly(err.getMessage());
			}
			// If we got an IO Exception (eg file not found) and the message
			// has not been suppressed, display message box with "don't show again" option
			if (this.posCommsDisplayIOErrorMessage && err instanceof IOException) {
				boolean showMessageAgain = (DlgMessage.showMessage(this.openFrame, SP.getRS("poscomms_io_error_message"), SP.getRS("poscomms_io_error_title"), 3, 2) != 2);
				if (!showMessageAgain) {
					this.posCommsDisplayIOErrorMessage = false;
				}
			}
		}
	}

	/**
	 * Creation and initialisation happen only while instance is null.
	 */
	public static PosMenuController getInstance() {
		if (instance == null) {
			instance = new PosMenuController();
			instance.initialiseStaticInstance();
		}
		return instance;
	}

	/**
	 * Returns the first frame whose frameType equals item, or null. populate uses it to learn
	 * whether a screen was already open before populate opened it.
	 */
	public PosFrame getFrame(int item) {
		for (int i=0; i < frames.size(); i ++) {
			if (frames.elementAt(i).frameType == item) {
				return frames.elementAt(i);
			}
		}
		return null;
	}
	
	/**
	 * Each step has its own try, so close still runs on an AutoCloseable window even when dispose
	 * throws.
	 */
	private void diposeOtherWindow(JFrame window) {
        try {
            window.dispose();
        } catch (Exception e){
               PosUtils.logError(e);
        }

        if (window instanceof AutoCloseable) {
            try {
                ((AutoCloseable)window).close();
            } catch (Exception e){
                PosUtils.logError(e);
            }
        }

    }

	/**
	 * The generator runs only when the key has no window, and it runs inside the lock, so two
	 * callers cannot both build a window for one key. A windowClosing listener removes the entry,
	 * so the next call builds a fresh window. validate and setVisible run only for a new window,
	 * while toFront and requestFocus run on every call.
	 */
	public JFrame showOtherWindow(String key, Supplier<JFrame> generator) {
		boolean newFrame = false;
		JFrame frame;
		// Can only show one frame window per key,
		// if the frame is already showing,
		// then bring it to focus
		// Ensure that requestFocus called AFTER validate() & setVisible()
		// is invoked, so that the correct order is maintained
		synchronized(otherWindows) {
			frame = otherWindows.get(key);
			if (frame == null) {
				newFrame = true;
				frame = generator.get();
				otherWindows.put(key, frame);
				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						removeOtherWindow(key);
					}
				});
			}
		}
		if (newFrame) {
        	frame.validate();
        	frame.setVisible(true);
		}
        frame.toFront();
        frame.requestFocus();
        return frame;
	}
	
	/**
	 * Does nothing for an unknown key. Otherwise the window is disposed and then removed from the
	 * map.
	 */
	public void removeOtherWindow(String key) {
		synchronized(otherWindows) {
			JFrame frame = otherWindows.get(key);
			if (frame != null) {
				diposeOtherWindow(frame);
				otherWindows.remove(key);
			}
		}
	}

	/**
	 * The timer stops first so no tick runs during teardown. After that come EFTPOS, frames, other
	 * windows and shared services, and unparkMainThread is called last.
	 */
	public void shutdown() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
		if (sParams.eftpos != null) {
			try {
				StringBuffer msg = new StringBuffer();
				if(! sParams.eftpos.close(msg)) {
					msg.setLength(200);
					PosUtils.logActivity("Close down EFTPOS with error: " + msg.toString());
				}
			} catch (Exception e) {
				PosUtils.logError(e);
			}
		}

		PosUtils.logActivity("Shutdown");

		// The loop ends only because each dispose removes its frame from frames. When dispose
		// throws, the frame is removed here instead.
		while (frames.size() > 0) {
			PosFrame frame = frames.elementAt(0);
			try {
				frame.dispose(false); 
			} catch (Exception e) {
				// remove as otherwise can end up in infinite loop
				frames.removeElement(frame);
				PosUtils.logError(e);
			}
		}
		// Iterating over other windows so we can properly close them
		synchronized(otherWindows) {
			Iterator<Map.Entry<String, JFrame>> windowIterator = otherWindows.entrySet().iterator();
			while (windowIterator.hasNext()) {
				Map.Entry<String, JFrame> entry = windowIterator.next();
				diposeOtherWindow(entry.getValue());
				// Removing through the iterator empties the map during the loop without a
				// ConcurrentModificationException.
				windowIterator.remove();
			}
		}
		try {
			VoucherGatewayManager.clearInstance();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		try {
			sParams.dispose();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		try {
			PersonCrypt.clearInstance();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		try {
			ErrorHandler.dispose();
		} catch (Exception e){
                //dont log, as you dont want to introduce errors
		}
		JcpApi.getInstance().unparkMainThread();
	}

	/**
	 * Nothing is disposed unless every frame's checkExit passes and, when exit is true, the first
	 * frame's checkUsers also passes. Each frame is then disposed with the exit flag, which also
	 * removes it from frames.
	 */
	public boolean removeAll(boolean exit) {

		for (int i=0; i < frames.size(); i ++) {
			if (frames.elementAt(i).checkExit() == false) {
				return false;
			}
		}
		if (exit == true) {
			if (frames.elementAt(0).checkUsers() == false) {
				return false;
			}
		}

		while (frames.size() > 0) {
			((PosFrame)frames.elementAt(0)).dispose(exit);	
		}  
		return true;
	}

	/**
	 * Get the currently open frame.
	 * This may be null if the POS has just started up.
	 */
	public PosFrame getOpenFrame() {
		return openFrame;
	}

	/**
	 * Set the currently open frame.
	 */
	public void setOpenFrame(PosFrame frame) {
		this.openFrame = frame;
	}

	/**
	 * Open the selected frame.
	 */
	public PosFrame openFrame(int item, boolean requestSignIn, User origUser) {
		// Public callers always pass posStartup as false.
		return this.openFrame(item, false, requestSignIn, origUser);
	}

	/**
	 * A disabled screen shows a message and returns null. A screen type that is already open is
	 * brought forward and reused. Otherwise a new frame is built for the type, shown full size,
	 * and recorded as the open frame. An optional sign-in is scheduled at the end.
	 */
	private PosFrame openFrame(int item, boolean posStartup, boolean requestSignIn, User origUser) {
		boolean found = false;
		int i;
		PosFrame newFrame = null;
		
		if ( Settings.isScreenEnabled(item) == false) {
			DlgMessage.showMessage(openFrame, StoreParams.res.getString("screen_unavailable"), getScreenName(item), 1);			
			return null;
		}

		// may already have an instance of the frame so
		for (i=0; i<frames.size(); i++) {
			if (((PosFrame)frames.elementAt(i)).frameType == item)
			{ // requested frame type already running so bring to front
				((PosFrame)frames.elementAt(i)).toFront();
				((PosFrame)frames.elementAt(i)).requestFocus();
				((PosFrame)frames.elementAt(i)).setFocus();
				newFrame = ((PosFrame)frames.elementAt(i));
				found = true;
				break;  
			} 
		}

		if (found == false) { // requested frame was not running so run a new one
			switch (item)  {
			case SALES :
				frames.add(new FrSales(this, sParams));
				break;
			case TRANSFERSOUT :
				frames.add(new FrTransferOut(this, sParams));
				break;
			case TRANSFERSIN :
				// The store parameter decides which receiving screen is built for TRANSFERSIN.
				if ( SP.sParams.isStockReceiptByCarton() ) {
					frames.add(new FrStockReceipt(this, sParams));
				}
				else {
					frames.add(new FrTransferIn(this, sParams));
				}
				break;
			case STKENQUIRY :
				frames.add(new FrStkEnquiry(this, sParams));
				break;
			case  STKTAKE:
				frames.add(new FrStkTake(this, sParams));
				break;
			case 	TILL_BALANCE:
				frames.add(new FrTillBalance(this, sParams, TillBalanceUtils.TillBalanceType.TILL_BALANCE));
				break;
			case 	TILL_BALANCE_START_OF_DAY:
				frames.add(new FrTillBalance(this, sParams, TillBalanceUtils.TillBalanceType.START_OF_DAY));
				break;
			case TILL_BALANCE_END_OF_DAY:				
				frames.add(new FrTillBalance(this, sParams, TillBalanceUtils.TillBalanceType.END_OF_DAY));
				break;
			case WITHDRAWAL :
				frames.add(new FrWithDrawal(this, sParams));
				break;
			case EXPENSE :
				frames.add(new FrExpense(this, sParams));
				break;
			case TRANSFER_REQUESTS :
				frames.add(new FrTransferRequest(this, sParams));
				break;
			case DEBTOR_SALE:
				// Debtor sales and customer orders reuse FrSales, each with its own type constant,
				// a numeric argument and a title.
				frames.add(new FrSales(this,sParams,DEBTOR_SALE,11112L, StoreParams.res.getString("Debtor_Sale")));
				break;
			case RESERVATION:
				frames.add(new FrReservations(this,sParams));
				break;	
			case CUST_ORDERS:
				frames.add(new FrSales(this,sParams,CUST_ORDERS,11156L, StoreParams.res.getString("Customer_Order")));
				break;
			case QUICK_RECEIPTS:
				frames.add(new FrQuickReceipts(this, sParams));
				break;
			case AUSPOST_GENERATE_MANIFEST:
				// The manifest cases only show a dialog owned by the current frame. They add no
				// frame and request no sign-in, and the current open frame is returned unchanged.
				DlgManifestShipments manifest = new DlgManifestShipments(openFrame);
				manifest.setVisible(true);
				return openFrame;
			case AUSPOST_REPRINT_MANIFEST:
				DlgReprintManifest reprint = new DlgReprintManifest(openFrame);
				reprint.setVisible(true);
				return openFrame;
			// Any unknown screen number opens a plain sales screen.
			default :
				frames.add(new FrSales(this, sParams));
				break;
			}
			// The frame just added is always the last element.
			newFrame = ((PosFrame)frames.elementAt(frames.size() - 1));
			// getMaximumWindowBounds leaves out space taken by taskbars, so the frame fills the
			// usable desktop area.
			Rectangle screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

			newFrame.setLocation(0, 0);
			newFrame.setSize(screenSize.width, screenSize.height);
			newFrame.validate();
			newFrame.setVisible(true);
		}

		openFrame = newFrame;
		if (requestSignIn) {
			this.attemptSignIn(newFrame, origUser);
		}

		return openFrame;

	}
	 
	/**
	 * Tries autoSignIn with the user from the previous screen first. The manual sign-in prompt
	 * appears only when that fails.
	 */
	private void attemptSignIn(PosFrame newFrame, User origUser) {
		// If the user is too quick to select something from the menu (or the
		// menu bar is hidden), the popup dialog appears before the
		// frame has been rendered. This is hopefully more seamless. 
		SwingUtilities.invokeLater(new Runnable() {
			public void run () {
				if (!newFrame.autoSignIn(origUser)) {
					newFrame.paHead.signIn();
				}
			}
		});	
	}

	/**
	 * Set the line status on all open frames.
	 */
	public void setStatus(boolean status) { 
		// The timer calls this when the polled LINE_STATUS differs from the last known status.
		for (int i=0; i<frames.size(); i++) {
			((PosFrame)frames.elementAt(i)).setStatus(status);
		}
	} 

	public void logoff(long memidx) { 
		for (int i=0; i<frames.size(); i++) {
			((PosFrame)frames.elementAt(i)).logoff(memidx);
		}
	}

	/**
	 * Open the frame for the transaction type and populate it
	 * from the given docket.
	 * @return true if the transaction was opened successfully.
	 */
	public boolean populate (PosFrame origFrame, int transType, String docknum)  {

		PosFrame transFrameOrig = null;
		PosFrame transFrame = null;
		
		// A result of 0 means no screen can show this transaction type.
		int frameType = getFrameType(transType, docknum);
		
		Reference trans = null;
		
		trans = new Reference(transType);

		if (frameType == 0) {
			DlgMessage.showMessage(origFrame, StoreParams.res.getString("display_unavailable"), trans.getName(), 1);			
			return false;
		}
		if (frameType > 0) {
			// Taken before openFrame, so it tells whether the target screen existed beforehand.
			transFrameOrig = getFrame(frameType);
			transFrame = openFrame(frameType, false, origFrame.getUser());

			if (transFrame  != null) {
				// A till balance screen is switched to history mode before the docket is loaded
				// into it.
				if (transFrame instanceof FrTillBalance) {
					((FrTillBalance)transFrame).setHistory(true);
				}
				
				// A declined sign-in returns false straight away, skipping the cleanup at the end.
				if (!transFrame.autoSignIn(origFrame.getUser())) {
					if ( !transFrame.paHead.signIn() ) {
						return false;
					}
				}
				if (transFrame.isVoid() == false) {
					Object objs[] = { trans.getName(), "\n" };
					if (DlgMessage.showMessage(transFrame, MessageFormat.format(
							StoreParams.res.getString("uncompleted_trans"), objs)
							, trans.getName(), 0, 2) == 0) {
							
						if (transFrame.populate(docknum)) {
							transFrame.setFocus();
							return true;
						}
					}
					else {
						return false;
					}
				}
				else {
					if (transFrame.populate(docknum)) {
						transFrame.setFocus();
						return true;
					}
				}
			}
		}

		if (transFrameOrig == null && transFrame != null) { // remove the frame as it was not already open, and we did not finish in it
			((PosFrame)transFrame).dispose(false);
		}
		// Returns to the calling screen without asking for another sign-in.
		openFrame(origFrame.frameType, false, origFrame.getUser());
		return false;
	}

	/**
	 * Always targets the sales screen. The result is null and false is returned when that screen
	 * is disabled. An unfinished sale triggers a prompt: only a result of 1 stops here, and any
	 * other result voids the sale before the reservation is added.
	 */
	public boolean addReservation(PosFrame origFrame, SkuReservation reservation) {

		FrSales transFrame = null;

		// Open the sales frame to add the reservation to
		transFrame = (FrSales)openFrame(SALES, false, origFrame.getUser());
		
		if (transFrame  != null) {
			if (!transFrame.autoSignIn(origFrame.getUser()) && !transFrame.paHead.signIn()) {
				return false;
			}

			if (transFrame.isVoid() == false) {
				// The Reference is used only to supply the transaction name shown in the prompt.
				Reference trans = new Reference(239L);
				Object objs[] = { trans.getName(), "\n" };
				int nyCancel = DlgMessage.showMessage(transFrame, MessageFormat.format(
						StoreParams.res.getString("uncompleted_trans"), objs)
						, trans.getName(), 0, 2);
				if (nyCancel == 1) { //No
					return false;
				}
				transFrame.voidTrans(false);
			}
			if ( transFrame.addReservation(reservation) ) {
				transFrame.setFocus();
				return true;
			}
		}
		return false;

	}
	
	/**
	 * Names come from the resource bundle, except till balance screens, which use their type's
	 * display value. Unknown numbers give an empty string.
	 */
	public static String getScreenName(int screen) {

		switch (screen) {
		case 	SALES 			 		: return StoreParams.res.getString("Sales");
		case 	TRANSFERSOUT 				: return StoreParams.res.getString("Transfers_Out");
		case 	TRANSFERSIN 				 : return StoreParams.res.getString("Transfers_In");
		case 	STKENQUIRY 					 : return StoreParams.res.getString("Stock_Enquiry");
		case 	STKTAKE 					 : return StoreParams.res.getString("Stock_Take");
		case 	TILL_BALANCE  				 : return TillBalanceUtils.TillBalanceType.TILL_BALANCE.getDisplayValue();
		case 	WITHDRAWAL 					 : return StoreParams.res.getString("Withdrawal");
		case 	EXPENSE 					 : return StoreParams.res.getString("Expense");
		case 	TRANSFER_REQUESTS			 : return StoreParams.res.getString("Transfer_Requests");
		case 	DEBTOR_SALE					 : return StoreParams.res.getString("Debtor_Sale");
		case 	RESERVATION					 : return StoreParams.res.getString("Stock_Reservations");
		case 	CUST_ORDERS					 : return StoreParams.res.getString("Customer_Orders");
		case 	QUICK_RECEIPTS				 : return StoreParams.res.getString("Quick_Receipts");
		case 	TILL_BALANCE_START_OF_DAY	 : return TillBalanceUtils.TillBalanceType.START_OF_DAY.getDisplayValue(); 
		case 	TILL_BALANCE_END_OF_DAY		 : return TillBalanceUtils.TillBalanceType.END_OF_DAY.getDisplayValue();
		case 	AUSPOST_GENERATE_MANIFEST	 : return StoreParams.res.getString("Generate_Manifest");
		case 	AUSPOST_REPRINT_MANIFEST	 : return StoreParams.res.getString("Reprint_Manifest");
		default 							 : return "";
		}
	}
	
	/**
	 * Maps a transaction type code to a screen constant, for example 249 or 252 to TRANSFERSOUT
	 * (2). docketNumber is read only for 564, where it selects which till balance screen applies.
	 * Unlisted codes give 0.
	 */
	public int getFrameType(int transType, String docketNumber)
	{
		int nRet = 0;
		switch (transType) {
		case 239 			      : nRet = SALES; break;
		case 240 			      : nRet = SALES; break;
		case 241 			      : nRet = SALES; break;
		case 242 			      : nRet = SALES; break;
		case 243 			      : nRet = SALES; break;
		case 244 			      : nRet = SALES; break;
		case 245                  : nRet = SALES; break;
		case 247				  : nRet = STKTAKE; break;
		case 248				  : nRet = TRANSFERSIN; break;
		case 249				  : nRet = TRANSFERSOUT; break;
		case 250				  : nRet = TRANSFERSIN; break;
		case 251                  : nRet = TRANSFERSIN; break;
		case 252				  : nRet = TRANSFERSOUT; break;
		case 546				  : nRet = WITHDRAWAL; break;	
		case 547 				  : nRet = EXPENSE; break;
		case 556                  : nRet = DEBTOR_SALE; break;
		case 558                  : nRet = DEBTOR_SALE; break;	
		case 564				  : nRet = TillBalanceUtils.getTillBalanceType(docketNumber).getFrameType(); break;
		case 614                  : nRet = SALES; break;
		case 691                  : nRet = TRANSFER_REQUESTS; break;
		case 714                  : nRet = CUST_ORDERS; break;
		case 715                  : nRet = CUST_ORDERS; break;
		default 			  	  : nRet = 0; break;
		}
		return nRet;
	}

	/**
	 * Works depth first, so a window's owned windows are closed before the window itself. The
	 * recursion happens before the PersonDlg check, so children of a PersonDlg are still closed
	 * while the PersonDlg stays open. PosDialogs are cancelled rather than disposed.
	 */
	private void closeOwnedWindowsRecursively (Window owner) {
		Window[] ownedWindows = owner.getOwnedWindows();
		
		for (Window window : ownedWindows) {
			closeOwnedWindowsRecursively(window);
			
			// Skip `PersonDlg`-offspring.
			if (!(window instanceof PersonDlg) && window.isShowing()) {
				if (window instanceof PosDialog) {
					((PosDialog)window).cancelDialog();				
				} else {
					window.dispose();
				}
			}
		}
	}

	/**
	 *  Timer function (runs every 2 seconds currently)
	 *  Will log off the posframe if no user activity.
	 *  Will check the line status and head office errors.
	 * @param e
	 */
	 private void timer_actionPerformed(ActionEvent e) {
		// log off all active frames if required
		 timerActionFailed = false;
		 // One timestamp is used both for the inactivity tests and for the poll interval test.
		 long now = new Date().getTime();
		 for (PosFrame frame: frames) {
			 if (frame.isLoggedIn(false)) {
				 // For example, 300 inactivity seconds becomes 300000 ms. A frame whose last
				 // action is older than that is logged off. The 1000L keeps the multiplication in
				 // long arithmetic.
				 if (SignInSettings.getInstance().isTimeoutEnabled() && SignInSettings.getInstance().getAutoSignOutInactivitySeconds()*1000L < (now - frame.getLastAction())) {
					 if (!PosFrame.isTimeoutDisabled(frame)) {
						// Close all owned windows hierarchically, recursively, before
						// logging off.
						closeOwnedWindowsRecursively(frame);
						// The logoff is told whether this frame is the one currently open.
						frame.paHead.logoff(openFrame == frame);
					 } else {
						 // Reset the inactivity timer
						 frame.setLastAction();
					 }
				 }
			 }
		 }
		 // Each tick opens its own connection and closes it at the end. If the connection cannot
		 // be created, all database work for the tick is skipped and counted as a failure.
		 try (Connection connection = StoreParams.createNewConnection()){
			 if (Settings.autoRestartPosComms()) {
				 this.startPosCommsIfNotRunning(connection);
			 }
			 // The gap between polls is the smaller of pollInterval seconds and 20 seconds. A
			 // pollInterval of 60 polls every 20 s. A pollInterval of 5 polls on the first 2 s
			 // tick after 5 s have passed, which is every 6 s. A pollInterval of 0 turns polling
			 // off.
			 if (sParams.pollInterval != 0 && (now - this.lastPollTime) > Math.min(sParams.pollInterval * 1000.0, 20000.0)) {
				 System.gc();
				 this.lastPollTime = now;
				 boolean bHO_Error = false;
				 boolean displayMismatchMsgOnce = false;
				 HeadOfficeError hoError = HeadOfficeError.None;
				 try (SqlQuery sql = new SqlQuery(connection, "SELECT LINE_STATUS, COALESCE(HO_ERROR,0) FROM STOREPARAMS")) {
					 if (sql.next()) {
						 hoError = HeadOfficeError.getErrorType(sql.getInt(2));
						 // Cleared on each successful read and set again only while the version
						 // mismatch is still reported.
						 sParams.misMatchVersion = false;
						 // A shutdown-level error skips the line status update for this poll.
						 if (hoError != HeadOfficeError.None && hoError != HeadOfficeError.PosVersionGreaterThanHeadOffice) {
							 //errors which should cause shutdown
							 bHO_Error =true;
						 }
						 else {
							//errors which should cause warning
							 if (hoError == HeadOfficeError.None) {
								 displayMismatchMsg = false;
							 }
							 if (hoError == HeadOfficeError.PosVersionGreaterThanHeadOffice) {
								 sParams.misMatchVersion = true;
							 }
							 //avoid the warning on every refresh cycle
							 if (hoError == HeadOfficeError.PosVersionGreaterThanHeadOffice && !displayMismatchMsg) {
								 displayMismatchMsg = true;
								 displayMismatchMsgOnce = true;
							 }

							 //always set status first, error message may stop inventory downloads
							 if (PosUtils.booleanVal(sql.getInt(1)) != sParams.last_line_status) { // line status has changed
								 setStatus(PosUtils.booleanVal(sql.getInt(1)));
								 sParams.last_line_status = ! sParams.last_line_status;
							 }
						 }
					 }
				 }
				 catch (Exception sqle) {
					 timerActionFailed = true;
					 timerActionLogError(sqle);
				 }

				 if (bHO_Error) {
					 DlgMessage.showMessage(getOpenFrame(), hoError.getErrorMsg(), StoreParams.res.getString("Error"), 0);
					//this will close the POS
					 shutdown();
				 }
				 else if(displayMismatchMsgOnce) {
					//this will not close the POS
					 DlgMessage.showMessage(getOpenFrame(), hoError.getErrorMsg(), StoreParams.res.getString("Warning"), 2);
				 }
			 }
			 // Order counts are refreshed on every tick, whatever the poll interval.
			 this.countOrdersToPack(connection);
		 } catch (Exception e2) {
			 timerActionFailed = true;
			 timerActionLogError(e2);
		 } finally {
			 if (timerActionFailed) {
				 timerActionConsecutiveFailCount = timerActionConsecutiveFailCount + 1;
			 }else {
				 timerActionConsecutiveFailCount = 0;
			 }
		 }
	} 
	
	/**
	 * Runs its check once every 61 ticks. When this machine is the one recorded for the comms
	 * process and no copy runs from the working directory, this machine's RUNNING_INSTANCES rows
	 * are marked as not running before a new copy is launched.
	 */
	private void startPosCommsIfNotRunning(Connection connection) {
		
		this.posCommsTimerCount++;
		
		if (this.posCommsTimerCount > 60) {
			// reset counter & check if another POS is responsible for running poscomms
			try {
				this.posCommsTimerCount = 0;
				String machine = InetAddress.getLocalHost().getHostName().toUpperCase();
				if (posCommsShouldRunOnThisMachine(connection, machine)) {// check if poscomms is running; if not then start it
					if (!this.isProcessRunning(POSCOMMS_EXE)) {
						this.cleanupPosCommsRunningInstances(connection);
						this.startPosCommsProcess();
					}
				}
			} catch (UnknownHostException e) {
				timerActionFailed = true;
				timerActionLogError(e);
			}
		}
	}
	
	/**
	 * Rows are sorted with running instances first and the newest start time first, so the first
	 * row is the current or most recent instance. The query returns rows only when
	 * POSCOMMS_AUTO_RESTART has a row with DISABLE 0. No rows, or an SQL error, gives false.
	 */
	private boolean posCommsShouldRunOnThisMachine(Connection conn, String machine) {
		 
		try(SqlQuery sql=new SqlQuery(conn,"SELECT COMPUTER_NAME FROM RUNNING_INSTANCES RI, POSCOMMS_AUTO_RESTART AR WHERE RI.PROCESS_NAME = "
				+ PosUtils.StringToSqlString(POSCOMMS_PROCESS) + " AND AR.DISABLE = 0 ORDER BY RUNNING DESC , START_TIME DESC")) {
			if (sql.next()) { // this is the most recent instance of the POSCOMM process => if it runs on machine return true, otherwise no instances should run on this machine
				return sql.getString(1).equalsIgnoreCase(machine);
			}	
		} catch (SQLException e) {
			timerActionFailed = true;
			timerActionLogError(e);
		}
		return false;
	}
	
	private void cleanupPosCommsRunningInstances(Connection conn) {
		
		try {
			String machine = InetAddress.getLocalHost().getHostName().toUpperCase();
			// The host name is uppercased here and COMPUTER_NAME is uppercased in SQL, so the
			// match ignores case.
			PreparedStatement stmt = conn.prepareStatement("UPDATE RUNNING_INSTANCES SET RUNNING = 0 WHERE PROCESS_NAME = ? AND UPPER(COMPUTER_NAME) = ?");
			stmt.setString(1, POSCOMMS_PROCESS);
			stmt.setString(2, machine);
			stmt.executeUpdate();
		} catch (Exception e) {
			timerActionFailed = true;
			timerActionLogError(e);
		}
	}
	
	/**
	 * The consecutive count comes from earlier ticks. Counts 0 to 9 log the full exception, 10 to
	 * 49 log only the message, and 50 or more log nothing.
	 */
	private void timerActionLogError(Exception e) {
		
		if (timerActionConsecutiveFailCount < 10) {
			PosUtils.logError(e);
		} else if (timerActionConsecutiveFailCount < 50) {
			PosUtils.logError(e.getMessage());
		}	
	}

	/**
	 * Lists the executable paths of every process with this name through PowerShell. The result is
	 * true only when a path contains the working directory joined with the name, both lowercased,
	 * so a copy started from another folder does not count.
	 */
	public boolean isProcessRunning(String processName) {
	    Process p = null;
	    BufferedReader input = null;
	    BufferedReader errorInput = null;
	    try {
	        // Use PowerShell Get-CimInstance to get process executable path
	        String psCommand = String.format(
	            "Get-CimInstance -ClassName Win32_Process | Where-Object {$_.Name -eq '%s'} | Select-Object -ExpandProperty ExecutablePath", 
	            processName
	        );
	        
	        // Execute PowerShell command directly without wrapper
	        String[] command = {
	            "powershell.exe",
	            "-NoProfile",
	            "-NonInteractive",
	            "-Command", psCommand
	        };
	        
	        p = Runtime.getRuntime().exec(command);
	        input = new BufferedReader(new InputStreamReader(p.getInputStream()));
	        errorInput = new BufferedReader(new InputStreamReader(p.getErrorStream()));
	        
	        String currentDir = System.getProperty("user.dir").toLowerCase();
	        String expectedPath = currentDir + File.separator + processName.toLowerCase();
	        
	        String line;
	        while ((line = input.readLine()) != null) {
	            if (!line.trim().isEmpty()) {
	                // Check if the path contains our directory and filename
	                if (line.toLowerCase().contains(expectedPath)) {
	                    return true;
	                }
	            }
	        }
	        
	        // Check for PowerShell errors
	        int exitCode = p.waitFor();
	        if (exitCode != 0) {
	            StringBuilder errorMsg = new StringBuilder();
	            String errorLine;
	            while ((errorLine = errorInput.readLine()) != null) {
	                errorMsg.append(errorLine).append("\n");
	            }
	            if (errorMsg.length() > 0) {
	                PosUtils.logError("PowerShell error checking process: " + errorMsg.toString());
	            }
	        }
	    } catch (Exception err) {
	        timerActionFailed = true;
	        timerActionLogError(err);
	    } finally {
	        try {
	            if (input != null) input.close();
	            if (errorInput != null) errorInput.close();
	            // Also ends the PowerShell process when a match returned early.
	            if (p != null) p.destroy();
	        } catch (Exception e) {
	            // Ignore cleanup errors
	        }
	    }
	    return false;
	}
	
	/**
	 * The query returns one aggregate row. Urgency goes from NORMAL to ALERT once the earliest
	 * warning time has passed, and to CRITICAL once the earliest critical time has passed. The UTC
	 * Calendar makes the stored times read as UTC. The listener is not updated when an exception
	 * occurs.
	 */
	public void countOrdersToPack(Connection con) {
			
		int count = 0, priorityCount = 0;
		Urgency urgency = Urgency.NORMAL;
		try (SqlQuery sql = new SqlQuery(con , "SELECT COUNT(1) AS ORDER_COUNT, MIN(WARNING_UTC_DATE) AS WARNING_UTC_DATE, MIN(CRITICAL_UTC_DATE) AS CRITICAL_UTC_DATE, COUNT(CASE WHEN PRIORITY_FLAG = 1 THEN 1 END) AS PRIORITY_COUNT FROM RETAIL_CUST_ORDERS_OUTSTANDING WHERE DELETE_FLAG = 0")) {

			if (sql.next()) {
				count = sql.getInt("ORDER_COUNT");
				priorityCount = sql.getInt("PRIORITY_COUNT");
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				Timestamp warning = sql.getTimestamp("WARNING_UTC_DATE", calendar);
				if (warning != null && Instant.now().isAfter(warning.toInstant()) ) {
					urgency = Urgency.ALERT;
				}
				Timestamp critical = sql.getTimestamp("CRITICAL_UTC_DATE", calendar);
				if (critical != null && Instant.now().isAfter(critical.toInstant()) ) {
					urgency = Urgency.CRITICAL;
				}
			}
			
			sParams.getOrderCountListener().setOrderCount(count, urgency, priorityCount);
		} catch (Exception e) {
			timerActionFailed = true;
			timerActionLogError(e);
		}
	}
	 
	/**
	 * Removes this till's locks (till number uppercased), then every lock with a LOCK_DATE before
	 * CURRENT_TIMESTAMP - 1 in the database's date arithmetic. If the first delete fails, the
	 * second is skipped and the error is logged.
	 */
	public void clearTillLocks() {
		try {
			try (PreparedStatement stmt = sParams.conn.prepareStatement("DELETE FROM TRANS_LOCK WHERE TILL_NUMBER = ?")) {
				stmt.setString(1, this.sParams.tillnum.toUpperCase());
				stmt.executeUpdate();
			}
			try (Statement stmt = sParams.conn.createStatement()) {
				stmt.executeUpdate("DELETE FROM TRANS_LOCK WHERE LOCK_DATE < CURRENT_TIMESTAMP - 1");
			}			
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}
}
