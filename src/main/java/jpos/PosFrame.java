/*
 * The abstract base window that every point-of-sale screen extends. Its constructor builds the
 * menu bar from store parameters, system settings and the subclass's frame type, then sends menu
 * commands either to other screens through the shared PosMenuController or to built-in functions.
 * It keeps the current transaction's identifiers (vhidx, transnum, docknum) and notes. It loads
 * saved transactions from the local database or the online query provider into an XML element and
 * then populates the frame from that element. It also handles hot keys, login prompts, idle
 * tracking, rows in the TRANS_LOCK table and disposal. Subclasses supply the transaction behaviour
 * through the abstract hooks.
 */
package jpos;

import ReceiptPrinter.EODReport;
import ReceiptPrinter.OpenCashDrawer;
import ReceiptPrinter.Receipt;

import bass.eftpos.ui.BasicDialog;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jpos.UareU.IUareUFingerprintListener;
import jpos.basscom.components.searchFrame;
import jpos.basscom.swing.BJTextField;
import jpos.basscom.utils.Utils;
import jpos.browser.BrowserFrame;
import jpos.capillary.CapillaryCustomer;
import jpos.capillary.CapillaryLoyaltySetup;
import jpos.crypt.PersonCrypt;
import jpos.custorder.DlgBookingSummary;
import jpos.custorder.DlgPacking;
import jpos.labelprinting.ILabelDialog;
import jpos.labelprinting.LabelDialogType;
import jpos.menu.PosMenu;
import jpos.menu.PosMenuItem;
import jpos.omneo.DlgOmneoPerson;
import jpos.omneo.OmneoLoyaltySetup;
import jpos.pay.PayTypes;
import jpos.pay.PayUtils;
import jpos.pay.ReceiptReDeliveryMethodDlg;
import jpos.pay.eftpos.EftposUtils;
import jpos.person.PersonDlgProxy;
import jpos.rewards.RewardsUtils;
import jpos.taxlookup.ITaxLookup;
import jpos.taxlookup.TaxLookupFactory;
import jpos.taxlookup.TaxMenu;
import jpos.tillbalance.FrTillBalance;
import jpos.tillbalance.TillBalanceUtils;
import jpos.ui.Colours;
import jpos.voucher.CreditNoteBalanceAdapter;
import jpos.voucher.DlgVoucherIssue;
import jpos.voucher.VoucherBalanceAdapter;
import jpos.voucher.VoucherUtils;

import org.apache.http.client.utils.URIBuilder;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Registering as a KeyEventDispatcher lets the active frame see every key, even when a child
 * component has focus. The status listener keeps the title's online/offline suffix current, and
 * the fingerprint listener lets a scan sign a user in.
 */
public abstract class PosFrame extends JFrame implements KeyEventDispatcher, IStatusListener, IUareUFingerprintListener {

	/**
	 * EXIT is the File menu's exit command. The other constants are command codes for the
	 * Functions, Person and Orders menus, handled in menuFunc_actionPerformed. They use a
	 * different listener from the File menu, so a File screen number such as 10 cannot clash with
	 * OPENTILL.
	 */
	protected static final int EXIT = -1;
	final static int CLOCKOFF = 4;
	final static int CLOCKOFFALL = 6;
	final static int PERSONMAINT = 5;
	final static int NOTES = 7;
	final static int RUNHOREPORT = 8;
	final static int RUNLOCALREPORT = 9;
	final static int OPENTILL = 10;
	final static int HISTOWN = 11;
	final static int HISTALL = 12;
	final static int REPRINT = 13;
	final static int PRODUCT_IMAGES = 14;
	final static int SLIDESHOW = 15;
	final static int STORE_BUDGET = 16;
	final static int GIFT_VOUCHER_BALANCE_ENQUIRY = 17;
	final static int CREDIT_NOTE_ENQUIRY = 18;
	final static int PACK_ORDERS = 19;
	final static int TURN_OFF_PROMOTIONS = 20;
	final static int LABEL_PRINTING = 21;
	final static int REASSIGN_DESPATCH = 22;
	final static int SET_PERSON_LOYALTY_AMOUNTS = 23;
	final static int DISABLE_ALTERNATIVE_PERSON_MAINT = 24;
    final static int REDEEM_REWARDS_GIFT = 25;
	final static int REMOVE_TAX = 26;
	final static int REFUND_FLOOR_TO_DOOR_ORDER = 27;
	final static int PERSON_OFFLINE_KEY = 28;
	final static int AP21_INSIGHT = 29;
	
	/**
	 * setUser assigns both fields. clearLastLoggedInUser clears only lastLoggedInUser, so user
	 * stays set while the remembered login is dropped.
	 */
	private User user;
	private User lastLoggedInUser;

	public JPanel contentPane;
	BorderLayout borderLayout = new BorderLayout();
	public PaHead paHead;
	public JPanel paBody;
	GridBagLayout gridBagLayout = new GridBagLayout();
	public JPanel paFoot; // store info, icons etc
	private Color defaultColor;
	public final Color notesColor = Colours.RED;
	/**
	 * Loaded once in jbInit for key type 23. Each note type's key index is later pointed at the
	 * current vhidx, or reset to 0 when the transaction is voided.
	 */
	Vector<NoteType> noteTypes = new Vector<NoteType>();
	/**
	 * Notes attached to the current transaction. A note with nLogidx 0 has not been written yet;
	 * finishTransaction and setNotes save such notes, and voidTrans clears the list.
	 */
	public Vector<Note> notes = new Vector<Note>();
	public PosMenuController menu;
	public StoreParams sParams;
	protected JMenuBar menuBar = new JMenuBar();
	private PosMenu menuHelp = new PosMenu();
	private PosMenu menuOrders = new PosMenu();
	private PosMenuItem menuKeys = new PosMenuItem();
	private PosMenuItem menuHelpAbout = new PosMenuItem();
	private PosMenuItem menuHelpTopics = new PosMenuItem();
	private PosMenuItem menuHelpOnlineTraining = new PosMenuItem();
	private PosMenu menuEFTPOS = new PosMenu();
	private PosMenu menuFile = new PosMenu();
	private PosMenuItem menuSales = new PosMenuItem();
	private PosMenuItem menuDebtorSale = new PosMenuItem();
	private PosMenuItem menuFileExit = new PosMenuItem();
	private PosMenuItem menuTransfersOut = new PosMenuItem();
	private PosMenuItem menuTransfersIn = new PosMenuItem();
	private PosMenuItem menuQuickReceipts = new PosMenuItem();
	private PosMenuItem menuCartonReceipt = new PosMenuItem();
	private PosMenuItem menuTransferRequests = new PosMenuItem();
	private PosMenuItem menuStkEnquiry = new PosMenuItem();
	private PosMenuItem menuStkReservation = new PosMenuItem();
	private PosMenuItem menuStkTake = new PosMenuItem();
	
	private PosMenu menuAustPostFunctions = new PosMenu();
	private PosMenuItem menuAusGenManifest = new PosMenuItem();
	private PosMenuItem menuAusReprintManifest = new PosMenuItem();

	private PosMenu menuTillBalanceFunctions = new PosMenu();
	private PosMenuItem menuTillBalance = new PosMenuItem();
	private PosMenuItem menuTillBalanceStartOfDay = new PosMenuItem();
	private PosMenuItem menuTillBalanceEndOfDay = new PosMenuItem();
	private PosMenu menuPettyCash = new PosMenu();
	private PosMenuItem menuWithDrawal = new PosMenuItem();
	private PosMenuItem menuExpense = new PosMenuItem();
	private PosMenuItem menuCustOrder = new PosMenuItem();
	protected PosMenu menuFunc = new PosMenu();
	protected PosMenu menuPerson = new PosMenu();
	private PosMenuItem menuPersonMaintenance = new PosMenuItem();
	protected JPopupMenu.Separator menuPersonSeparator = new JPopupMenu.Separator();
	protected PosMenuItem menuPersonLoyaltyAmounts = new PosMenuItem();
	protected PosMenuItem menuPersonRedeemRewardsGift = new PosMenuItem();
	private PosMenuItem menuPersonOfflineKey = new PosMenuItem();
	private PosMenuItem menuDisableAlternativePersonMaint = new PosMenuItem();
	private PosMenuItem menuImages = new PosMenuItem();
	private PosMenuItem menuSlideShow = new PosMenuItem();
	private PosMenuItem menuBudget = new PosMenuItem();
	private PosMenuItem menuPackOrders = new PosMenuItem();
	private PosMenuItem menuGVBalanceEnquiry = new PosMenuItem();
	private PosMenuItem menuCNEnquiry = new PosMenuItem();
	protected PosMenuItem menuTurnOffPromotions = new PosMenuItem();
	private PosMenuItem menuLabelPrinting = new PosMenuItem();
	private PosMenuItem menuReassignDespatch = new PosMenuItem();
	private PosMenuItem menuClockOff = new PosMenuItem();
	protected PosMenuItem menuClockOffAll = new PosMenuItem();
	protected PosMenuItem menuNotes = new PosMenuItem();
	private PosMenuItem menuRemoveTax = new PosMenuItem();
	private PosMenuItem menuRefundFloorToDoorOrder = new PosMenuItem();	
	private PosMenuItem menuHistHome = new PosMenuItem();
	private PosMenuItem menuHistAll = new PosMenuItem();
	private PosMenuItem menuReprint = new PosMenuItem();
	private PosMenuItem menuOpenTill = new PosMenuItem();
	/**
	 * One menu per block of up to 16 report items, built in jbInit and added to the menu bar in
	 * order.
	 */
	private Vector<PosMenu> reportMenus = new Vector<PosMenu>();
	private TaxMenu taxMenu = null;
	/**
	 * Assigned by the subclass's setTransnum, or read from a loaded transaction in populate;
	 * voidTrans resets it to null.
	 */
	public String transnum = null;
	/**
	 * -1 means no saved transaction is loaded. reprintReceipt needs a value above 0, and
	 * deleteTrans and deactivateTrans skip the database when given 0 or less.
	 */
	protected long vhidx = -1;
	protected long sordidx = -1;
	public String docknum = null; // max 8 chars
	public int transType;
	public int frameType;
	public String ownerCurrency = null;
	/**
	 * Both flags are set in populate only when the loaded XML carries
	 * partial_click_and_collect_allowed; voidTrans sets both to false.
	 */
	public boolean partialCCAllowed = true;
	public boolean transactionAvailable = false;
	protected long secidx;
	protected String title;
	protected boolean editable = true;
	/**
	 * Default "-1" is the no-reason sentinel. openTill declares its own local buffers of the same
	 * names rather than using these.
	 */
	protected StringBuffer reasonIdx = new StringBuffer("-1");
	protected StringBuffer reasonNotes = new StringBuffer();
	/**
	 * Starts at Long.MAX_VALUE and becomes the current epoch milliseconds on the first key, mouse
	 * press, mouse move, window activation or fingerprint scan.
	 */
	private long lastActionTime = Long.MAX_VALUE;
	/**
	 * Used by this_keyPressed to drop repeated or rapid function-key presses within 200 ms.
	 */
	private long lastKeyAction = 0;
	private int lastKey = -1;

	public abstract void setFocus();

	protected abstract void updateSec(boolean[] secFlags);

	protected abstract void setTransType();

	public abstract boolean completeTrans(boolean doWrite);

	public abstract void delLines();

	public abstract boolean isVoid();

	public abstract void setStatusText(String sText);

	public abstract void setStatusMsg(String sText);

	public abstract void resetStatus();

	public abstract void printReceipt(boolean duplicate);

	public abstract boolean validateTrans();

	protected abstract void setTransnum();

	protected abstract boolean keyPressed(KeyEvent e);

	public abstract void notesSet();

	public abstract void refreshImage();
	
	public abstract void processLogin();

	/**
	 * No-op hook; the Turn Off Promotions command calls it after toggling promotionsEnabled so
	 * subclasses can re-price.
	 */
	public void refreshTransaction() {
	};

	/**
	 * Toggled by the TURN_OFF_PROMOTIONS command and read through getPromotionsEnabled; the menu
	 * caption follows it each time the Functions menu opens.
	 */
	private boolean promotionsEnabled = true;
	boolean bLoadingFingerprintScanner = false;

	/**
	 * Lazily created by the Toggle methods and then reused, except that a slideshow is recreated
	 * after it stops.
	 */
	DlgImage dlgImage = null;
	DlgBudget dlgBudget = null;
	SlideShow slideShow = null;

	/**
	 * isTaxLookupDisabled is true when either flag is set; setting the session flag also
	 * overwrites the transaction flag.
	 */
	private boolean taxLookupDisabledForTransaction = false;
	private boolean taxLookupDisabledForSession = false;

	/**
	 * The "using" flags record whether setup selected an alternative person screen and never
	 * change after jbInit. The "IsEnabled" flags start equal to them and are flipped by
	 * DISABLE_ALTERNATIVE_PERSON_MAINT.
	 */
	private boolean usingOmneoPersonMaint = false;
	private boolean omneoPersonMaintIsEnabled = false;

	private boolean usingCapillaryMicrosite = false;
	private boolean capillaryMicrositeIsEnabled = false;

	/**
	 * Set by callers through setCapillaryCustomer. db_getTransActionXML writes the loaded external
	 * id and points balance into it when rewards are active and it is non-null.
	 */
	private CapillaryCustomer capillaryCustomer = null;

	/**
	 * Parameters are stored before jbInit because jbInit reads sParams, frameType and title. Any
	 * exception is logged rather than thrown, so a frame can come back only partly built.
	 */
	public PosFrame(PosMenuController pmenu, JPanel ppaBody, int pFrameType, long psecidx, StoreParams psParams,
			String ptitle) {
		// Without this mask processWindowEvent would not receive the window events it overrides.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		try {
			sParams = psParams;
			secidx = psecidx;
			paBody = ppaBody;
			menu = pmenu;
			frameType = pFrameType;
			title = ptitle;
			jbInit();
			setPosIcon();

			// When the scanner cannot register this frame, the user is told and fingerprint login
			// is switched off in the shared store parameters, which affects every frame that
			// follows.
			if (sParams.bUsingFingerprintLogin) {
				if (!sParams.FingerprintProvider.registerFingerprintListener(this)) {
					DlgMessage.showMessage(this, StoreParams.res.getString("Fingerprint_Scanner_Registration_failed"),
							StoreParams.res.getString("Registration"), -1, 0);
					sParams.bUsingFingerprintLogin = false;
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	/**
	 * Supplies both icon sizes so the platform can pick the best fit for the title bar and the
	 * task switcher.
	 */
	protected void setPosIcon() {
		Toolkit tk = Toolkit.getDefaultToolkit();
		List<Image> list = new ArrayList<Image>();
		list.add(tk.getImage(sParams.imagepath + "ap21_pos_16x16.png"));
		list.add(tk.getImage(sParams.imagepath + "ap21_pos_32x32.png"));
		setIconImages(list);
	}

	/**
	 * Builds listeners, menus and the header panel in a fixed order: the user first, then the
	 * status listener, feature flags, note types, input listeners, paHead (needed by setStatus),
	 * menu wiring, texts, then the bar itself.
	 */
	private void jbInit() throws Exception {
		try {
			// A failure here is only logged, which leaves getUser() returning null for the rest of
			// the frame's life.
			setUser(new User(sParams));
		} catch (Exception e) {
			PosUtils.logError(e);
		}

		// Paired with unregisterListener in dispose, so status callbacks stop once the frame is
		// gone.
		sParams.getStatusListener().registerListener(this);

		// Each loyalty setup is consulted only when its system setting is positive. A positive
		// setup turns on both the "using" and the "enabled" flag for its alternative person
		// screen.
		if (SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.OMNEO_LOYALTY_SETUP) > 0) {
			OmneoLoyaltySetup setup = new OmneoLoyaltySetup();
			if (setup.isUsingOmneoPersonScreen()) {
				usingOmneoPersonMaint = true;
				omneoPersonMaintIsEnabled = true;
			}
		}

		if (SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.CAPILLARY_LOYALTY_SETUP) > 0) {
			CapillaryLoyaltySetup setup = new CapillaryLoyaltySetup();
			if (setup.isUsingCapillaryMicrositeScreen()) {
				usingCapillaryMicrosite = true;
				capillaryMicrositeIsEnabled = true;
				// This writes to the shared store parameters, not to this frame, so the rewards
				// mode applies to every frame.
				SP.sParams.bUsingCapillaryRewards = true;
			}
		}

		// Note types are read before any transaction is loaded; populate and voidTrans later
		// repoint their key indexes.
		NoteType.readNoteTypes(noteTypes, 23L, 0, sParams);

		// add key listeners
		this.addKeyListener(new KeyAdapter() {
			// Any key marks user activity before the key is handled, so idle tracking sees the
			// press even if handling opens a dialog.
			public void keyPressed(KeyEvent e) {
				setLastAction();
				this_keyPressed(e);
			}
		});
		// Without this dispatcher, keys typed into focused child components would never reach this
		// frame's key listener; dispatchKeyEvent forwards them while the frame is active.
		DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);

		// setLastAction() on mouse events
		this.addMouseListener(new MouseAdapter() {
			// Presses and moves both count as activity, so the idle time restarts while the
			// pointer is moving.
			public void mousePressed(MouseEvent e) {
				setLastAction();
			}
		});

		this.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				setLastAction();
			}
		});

		// paHead must exist before setStatus runs, because setStatus also updates the header.
		paHead = new PaHead(this, title);
		contentPane = (JPanel) this.getContentPane();
		defaultColor = Colours.BLACK;
		setStatus(sParams.checkIConn());
		// Refreshes the controller's count of customer orders waiting to be packed, using the
		// store connection.
		this.menu.countOrdersToPack(sParams.conn);
		contentPane.setLayout(borderLayout);
		contentPane.add(paHead, BorderLayout.NORTH);

		ActionListener menuListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuFile_actionPerformed(e);
			}
		};

		// #Load Menus
		menuSales.setActionCommand(String.valueOf(1));
		// File menu action commands are screen numbers parsed by menuFile_actionPerformed and
		// passed to menu.openFrame. For example, menuSales carries "1" and menuTransfersOut
		// carries "2".
		menuSales.addActionListener(menuListener);
		menuDebtorSale.setActionCommand(String.valueOf(10));
		menuDebtorSale.addActionListener(menuListener);
		menuTransfersOut.setActionCommand(String.valueOf(2));
		menuTransfersOut.addActionListener(menuListener);
		menuTransfersIn.setActionCommand(String.valueOf(3));
		menuTransfersIn.addActionListener(menuListener);
		menuQuickReceipts.setActionCommand(String.valueOf(13));
		menuQuickReceipts.addActionListener(menuListener);
		menuTransferRequests.setActionCommand(String.valueOf(9));
		menuTransferRequests.addActionListener(menuListener);
		menuStkEnquiry.setActionCommand(String.valueOf(4));
		menuStkEnquiry.addActionListener(menuListener);
		menuStkReservation.setActionCommand(String.valueOf(11));
		menuStkReservation.addActionListener(menuListener);
		menuStkTake.setActionCommand(String.valueOf(5));
		menuStkTake.addActionListener(menuListener);

		menuTillBalance.setActionCommand(String.valueOf(6));
		menuTillBalance.addActionListener(menuListener);
		menuTillBalanceStartOfDay.setActionCommand(String.valueOf(14));
		menuTillBalanceStartOfDay.addActionListener(menuListener);
		menuTillBalanceEndOfDay.setActionCommand(String.valueOf(15));
		menuTillBalanceEndOfDay.addActionListener(menuListener);

		menuAusGenManifest.setActionCommand(String.valueOf(16));
		menuAusGenManifest.addActionListener(menuListener);
		menuAusReprintManifest.setActionCommand(String.valueOf(17));
		menuAusReprintManifest.addActionListener(menuListener);

		menuWithDrawal.setActionCommand(String.valueOf(7));
		menuWithDrawal.addActionListener(menuListener);
		menuExpense.setActionCommand(String.valueOf(8));
		menuExpense.addActionListener(menuListener);
		menuCustOrder.setActionCommand(String.valueOf(12));
		menuCustOrder.addActionListener(menuListener);

		menuFile.addActionListener(menuListener);

		// Function commands are the constants above, optionally followed by "@"-separated
		// arguments that menuFunc_actionPerformed tokenizes.
		ActionListener functionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuFunc_actionPerformed(e);
			}
		};

		menuPersonMaintenance.setActionCommand(String.valueOf(PERSONMAINT));
		menuPersonMaintenance.addActionListener(functionListener);
		menuPersonLoyaltyAmounts.setActionCommand(String.valueOf(SET_PERSON_LOYALTY_AMOUNTS));
		menuPersonLoyaltyAmounts.addActionListener(functionListener);
        menuPersonRedeemRewardsGift.setActionCommand(String.valueOf(REDEEM_REWARDS_GIFT));
        menuPersonRedeemRewardsGift.addActionListener(functionListener);
		menuPersonOfflineKey.setActionCommand(String.valueOf(PERSON_OFFLINE_KEY));
		menuPersonOfflineKey.addActionListener(functionListener);

		// The enable/disable item is wired and added only when setup chose an alternative person
		// screen, so the command cannot arrive otherwise.
		if (isUsingAlternativePersonMaint()) {
			menuDisableAlternativePersonMaint.setActionCommand(String.valueOf(DISABLE_ALTERNATIVE_PERSON_MAINT));
			menuDisableAlternativePersonMaint.addActionListener(functionListener);
		}

		menuClockOff.setActionCommand(String.valueOf(CLOCKOFF));
		menuClockOff.addActionListener(functionListener);
		menuClockOffAll.setActionCommand(String.valueOf(CLOCKOFFALL));
		menuClockOffAll.addActionListener(functionListener);
		menuNotes.setActionCommand(String.valueOf(NOTES));
		menuNotes.addActionListener(functionListener);

		menuHistAll.setActionCommand(String.valueOf(HISTALL));
		menuHistAll.addActionListener(functionListener);
		menuHistHome.setActionCommand(String.valueOf(HISTOWN));
		menuHistHome.addActionListener(functionListener);
		menuReprint.setActionCommand(String.valueOf(REPRINT));
		menuReprint.addActionListener(functionListener);
		menuOpenTill.setActionCommand(String.valueOf(OPENTILL));
		menuOpenTill.addActionListener(functionListener);

		menuImages.setActionCommand(String.valueOf(PRODUCT_IMAGES));
		menuImages.addActionListener(functionListener);

		menuSlideShow.setActionCommand(String.valueOf(SLIDESHOW));
		menuSlideShow.addActionListener(functionListener);

		menuBudget.setActionCommand(String.valueOf(STORE_BUDGET));
		menuBudget.addActionListener(functionListener);

		menuPackOrders.setActionCommand(String.valueOf(PACK_ORDERS));
		menuPackOrders.addActionListener(functionListener);

		menuGVBalanceEnquiry.setActionCommand(String.valueOf(GIFT_VOUCHER_BALANCE_ENQUIRY));
		menuGVBalanceEnquiry.addActionListener(functionListener);
		menuCNEnquiry.setActionCommand(String.valueOf(CREDIT_NOTE_ENQUIRY));
		menuCNEnquiry.addActionListener(functionListener);
		menuTurnOffPromotions.setActionCommand(String.valueOf(TURN_OFF_PROMOTIONS));
		menuTurnOffPromotions.addActionListener(functionListener);
		menuLabelPrinting.setActionCommand(String.valueOf(LABEL_PRINTING));
		menuLabelPrinting.addActionListener(functionListener);
		menuReassignDespatch.setActionCommand(String.valueOf(REASSIGN_DESPATCH));
		menuReassignDespatch.addActionListener(functionListener);
		menuRemoveTax.setActionCommand(String.valueOf(REMOVE_TAX));
		menuRemoveTax.addActionListener(functionListener);
		menuRefundFloorToDoorOrder.setActionCommand(String.valueOf(REFUND_FLOOR_TO_DOOR_ORDER));
		menuRefundFloorToDoorOrder.addActionListener(functionListener);

		// The caption is refreshed each time the menu opens, so it reflects promotionsEnabled even
		// after other code calls setPromotionsEnabled.
		menuFunc.addMenuListener(new MenuListener() {

			@Override
			public void menuCanceled(MenuEvent e) {
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuSelected(MenuEvent e) {
				updateTurnOffPromotionsMenuItemCaption();
			}
		});

		// The separator and the loyalty and gift items start hidden for subclasses to reveal. The
		// offline-key item shows only while PersonCrypt reports no key.
		menuPerson.add(menuPersonMaintenance);
		menuPerson.add(menuPersonSeparator);
		menuPerson.add(menuPersonLoyaltyAmounts);
		menuPerson.add(menuPersonRedeemRewardsGift);
		if (isUsingAlternativePersonMaint()) {
			menuPerson.add(menuDisableAlternativePersonMaint);
		}
		menuPerson.add(menuPersonOfflineKey);
		menuPersonSeparator.setVisible(false);
		menuPersonLoyaltyAmounts.setVisible(false);
		menuPersonRedeemRewardsGift.setVisible(false);
		menuPersonOfflineKey.setVisible(!PersonCrypt.getInstance().keyExists());

		menuFunc.add(menuNotes);
		menuFunc.add(menuHistAll);
		menuFunc.add(menuHistHome);
		menuFunc.add(menuReprint);
		menuFunc.add(menuOpenTill);
		// The product image toggle is left out of the menu for frame types 6, 7, 8, 14 and 15.
		if ((frameType != 8) && (frameType != 7) && (frameType != 6) && (frameType != 14) && (frameType != 15))
			menuFunc.add(menuImages);
		menuFunc.add(menuSlideShow);

		if (sParams.bUsingBudgets) {
			menuFunc.add(menuBudget);
		}

		// Pack Orders is always on the Orders menu. The refund and reassign items depend on system
		// settings, and reassign also needs frame type 12.
		menuOrders.add(menuPackOrders);
		if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.CREATE_FLOOR_TO_DOOR_ORDERS))
			menuOrders.add(menuRefundFloorToDoorOrder);
		menuFunc.add(menuGVBalanceEnquiry);
		menuFunc.add(menuCNEnquiry);
		menuFunc.add(menuTurnOffPromotions);
		// Added but hidden; subclasses decide when promotions can be turned off.
		menuTurnOffPromotions.setVisible(false);
		
		if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.LABEL_PRINTING))
			menuFunc.add(menuLabelPrinting);

		if ((frameType == 12) && (SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.SHIP_FROM_STORE) > 0)) {
			menuOrders.add(menuReassignDespatch);
		}

		// Remove Tax needs both frame type 1 or 12 and the store permission flag.
		if (frameType == 1 || frameType == 12) {
			if (sParams.bCanRemoveTax) {
				menuFunc.add(menuRemoveTax);
			}
		}

		// Starts a new Reports menu every 16 items, and every menu after the first gets a number.
		// For example, 20 reports give "Reports" with items 0–15 and "Reports 2" with items 16–19,
		// because reportMenucount is 1 when the second menu is titled.
		PosMenu reports = null;
		int reportMenucount = 0;
		for (int i = 0; i < sParams.menuReports.size(); i++) {
			if (i % 16 == 0) {
				reports = new PosMenu();
				reports.setActionCommand("report");
				reports.addActionListener(functionListener);
				reports.setText(StoreParams.res.getString("Reports")
						+ (reportMenucount == 0 ? "" : " " + (reportMenucount + 1)));
				reportMenus.add(reports);
				reportMenucount++;
			}

			// Each item copies text and action command from the configured report entries, so
			// their command strings must follow the "code@arg" form that menuFunc_actionPerformed
			// expects.
			PosMenuItem menuRunScript = new PosMenuItem(sParams.menuReports.elementAt(i).getText());
			menuRunScript.setActionCommand(sParams.menuReports.elementAt(i).getActionCommand());
			menuRunScript.addActionListener(functionListener);
			reports.add(menuRunScript);
		}

		menuFile.setText(StoreParams.res.getString("File"));
		menuFileExit.setText(StoreParams.res.getString("Exit"));
		menuFileExit.setActionCommand(String.valueOf(EXIT));
		menuFileExit.addActionListener(menuListener);
		menuFunc.setText(StoreParams.res.getString("Functions"));
		menuOrders.setText(StoreParams.res.getString("Orders"));
		menuEFTPOS.setText(StoreParams.res.getString("EFTPOS"));
		menuHelp.setText(StoreParams.res.getString("Help"));
		menuHelpAbout.setText(StoreParams.res.getString("About"));
		menuHelpTopics.setText(StoreParams.res.getString("Help_Topics"));
		menuHelpOnlineTraining.setText(StoreParams.res.getString("Online_Training"));
		ActionListener helplistener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuHelp_actionPerformed(e);
			}
		};
		menuHelpAbout.addActionListener(helplistener);
		menuHelpAbout.setActionCommand("about");
		menuHelpTopics.addActionListener(helplistener);
		menuHelpTopics.setActionCommand("topics");
		menuHelpOnlineTraining.addActionListener(helplistener);
		menuHelpOnlineTraining.setActionCommand("online_training");

		menuKeys.setText(StoreParams.res.getString("Hot_Keys"));
		menuKeys.addActionListener(helplistener);
		menuKeys.setActionCommand("keys");
		menuSales.setText(StoreParams.res.getString("Sales"));
		menuDebtorSale.setText(StoreParams.res.getString("Debtor_Sale"));
		menuTransfersOut.setText(StoreParams.res.getString("Transfers_Out"));
		menuTransfersIn.setText(StoreParams.res.getString("Transfers_In"));
		menuQuickReceipts.setText(StoreParams.res.getString("Quick_Receipts"));
		menuCartonReceipt.setText(StoreParams.res.getString("Carton_Receipt"));
		menuTransferRequests.setText(StoreParams.res.getString("Transfer_Requests"));
		menuStkEnquiry.setText(StoreParams.res.getString("Stock_Enquiry"));
		menuStkReservation.setText(StoreParams.res.getString("Stock_Reservations"));
		menuStkTake.setText(StoreParams.res.getString("Stock_Take"));

		menuAustPostFunctions.setText(StoreParams.res.getString("Carrier_Menu_Header"));
		menuAusGenManifest.setText(StoreParams.res.getString("AusPost_Gen_Manifest"));
		menuAusReprintManifest.setText(StoreParams.res.getString("AusPost_Reprint_Manifest"));
		
		menuTillBalanceFunctions.setText(StoreParams.res.getString("End_of_Day_Functions"));
		menuTillBalance.setText(TillBalanceUtils.TillBalanceType.TILL_BALANCE.getDisplayValue());
		menuTillBalanceStartOfDay.setText(TillBalanceUtils.TillBalanceType.START_OF_DAY.getDisplayValue());
		menuTillBalanceEndOfDay.setText(TillBalanceUtils.TillBalanceType.END_OF_DAY.getDisplayValue());
		
		menuPettyCash.setText(StoreParams.res.getString("Petty_Cash"));
		menuWithDrawal.setText(StoreParams.res.getString("Withdrawal"));
		menuExpense.setText(StoreParams.res.getString("Expense"));
		menuCustOrder.setText(StoreParams.res.getString("Customer_Orders"));
		menuFile.setMnemonic(KeyEvent.VK_F);

		// Every File entry is shown only when its screen is enabled and the frame is not that
		// screen, so a frame never offers to open itself.
		if ((frameType != 1) && Settings.isScreenEnabled(1)) {
			menuFile.add(menuSales);
		}
		if (sParams.bUsingDebtorSale && frameType != 10
				&& Settings.isScreenEnabled(10)) {
			menuFile.add(menuDebtorSale);
		}
		if (sParams.bUsingCustOrders && frameType != 12
				&& Settings.isScreenEnabled(12)) {
			menuFile.add(menuCustOrder);
		}
		
		// The petty-cash submenu appears if either of its screens is enabled; each child item then
		// applies the same "not the current screen" rule.
		if (Settings.isScreenEnabled(7) || Settings.isScreenEnabled(8)) {
			menuFile.add(menuPettyCash);
		}
		if (frameType != 7 && Settings.isScreenEnabled(7)) {
			menuPettyCash.add(menuWithDrawal);
		}
		if (frameType != 8 && Settings.isScreenEnabled(8)) {
			menuPettyCash.add(menuExpense);
		}
		
		// Both the carrier submenu and its items depend first on the integration flag, then on
		// screens 16 and 17.
		if (Settings.isUsingAusPostIntegration()) {
			if (Settings.isScreenEnabled(16) || Settings.isScreenEnabled(17)) {
				menuFile.add(menuAustPostFunctions);
			}
			if (frameType != 16 && Settings.isScreenEnabled(16)) {
				menuAustPostFunctions.add(menuAusGenManifest);
			}
			if (frameType != 17 && Settings.isScreenEnabled(17)) {
				menuAustPostFunctions.add(menuAusReprintManifest);
			}
		}

		if (frameType != 2 && Settings.isScreenEnabled(2)) {
			menuFile.add(menuTransfersOut);
		}

		if (frameType != 3 && Settings.isScreenEnabled(3)) {
			menuFile.add(menuTransfersIn);
		}

		if (frameType != 13 && Settings.isScreenEnabled(13)) {
			menuFile.add(menuQuickReceipts);
		}

		if (frameType != 9
				&& Settings.isScreenEnabled(9)) {
			menuFile.add(menuTransferRequests);
		}

		if (frameType != 4 && Settings.isScreenEnabled(4)) {
			menuFile.add(menuStkEnquiry);
		}

		if (frameType != 11
				&& Settings.isScreenEnabled(11)) {
			menuFile.add(menuStkReservation);
		}

		if (frameType != 5 && Settings.isScreenEnabled(5)) {
			menuFile.add(menuStkTake);
		}

		// When a start-of-day balance is enforced, the three balance screens are grouped in a
		// submenu. Otherwise only the plain till balance entry is added directly to File.
		if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ENFORCE_START_OF_DAY_TILL_BALANCE)) {
			if (Settings.isScreenEnabled(6) 
					|| Settings.isScreenEnabled(14)
					|| Settings.isScreenEnabled(15)) {
				menuFile.add(menuTillBalanceFunctions);
			}
			if (frameType != 6 && Settings.isScreenEnabled(6)) {
				menuTillBalanceFunctions.add(menuTillBalance);
			}
			if (frameType != 14 && Settings.isScreenEnabled(14)) {
				menuTillBalanceFunctions.add(menuTillBalanceStartOfDay);
			}
			if (frameType != 15 && Settings.isScreenEnabled(15)) {
				menuTillBalanceFunctions.add(menuTillBalanceEndOfDay);
			}
		} else {
			if (frameType != 6 && Settings.isScreenEnabled(6)) {
				menuFile.add(menuTillBalance);
			}
		}
		
		// Exit is always the last File entry, after a separator, whatever else was added.
		menuFile.addSeparator();
		menuFile.add(menuFileExit);
		menuHelp.add(menuHelpAbout);
		menuHelp.add(menuKeys);
		menuHelp.add(menuHelpTopics);
		menuHelp.add(menuHelpOnlineTraining);
		menuPerson.setText(StoreParams.res.getString("Person"));
		menuPersonMaintenance.setText(StoreParams.res.getString("Person_Maint"));
		menuPersonLoyaltyAmounts.setText(RewardsUtils.usingAp21RetailRewards() ? SP.getRS("Redeem_Rewards") : SP.getRS("Person_Loyalty_Amount"));
		menuPersonLoyaltyAmounts.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.ALT_MASK));
        menuPersonRedeemRewardsGift.setText(SP.getRS("Redeem_Gift"));
        menuPersonRedeemRewardsGift.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, InputEvent.ALT_MASK));
		menuDisableAlternativePersonMaint.setText(
				isAlternativePersonMaintEnabled() 
					? SP.getRS("Disable_Alternative_Person_Maint")
					: SP.getRS("Enable_Alternative_Person_Maint"));
		menuPersonOfflineKey.setText(StoreParams.res.getString("Offline_Key_Acquire"));
		menuImages.setText(StoreParams.res.getString("ShowHideImages"));
		menuSlideShow.setText(StoreParams.res.getString("ShowHideSlideShow"));
		menuBudget.setText(StoreParams.res.getString("ShowHideStoreBudgets"));
		menuBudget.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.ALT_MASK));
		menuPackOrders.setText(StoreParams.res.getString("Pack_Despatch_Orders"));
		menuPackOrders.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_MASK));
		menuGVBalanceEnquiry.setText(StoreParams.res.getString("Gift_Voucher_Balance_Enquiry"));
		menuGVBalanceEnquiry.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.ALT_MASK));
		menuCNEnquiry.setText(StoreParams.res.getString("Credit_Note_Enquiry"));
		menuCNEnquiry.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_MASK));

		menuClockOff.setText(StoreParams.res.getString("Clock_Off"));
		menuClockOffAll.setText(StoreParams.res.getString("Clock_Off_All"));

		menuNotes.setText(StoreParams.res.getString("Notes"));
		menuNotes.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.ALT_MASK));

		menuHistAll.setText(StoreParams.res.getString("History_All"));
		menuHistAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_MASK));

		menuHistHome.setText(StoreParams.res.getString("History_Own"));
		menuHistHome.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.ALT_MASK));
		menuReprint.setText(StoreParams.res.getString("Reprint_Trans"));
		menuReprint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.ALT_MASK));
		menuOpenTill.setText(StoreParams.res.getString("Open_Till"));
		menuOpenTill.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.ALT_MASK));
		menuLabelPrinting.setText(StoreParams.res.getString("Label_Printing"));
		menuReassignDespatch.setText(StoreParams.res.getString("Reassign_Despatch_Store"));
		menuReassignDespatch.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_MASK));
		menuRemoveTax.setText(StoreParams.res.getString("Remove_tax"));
		menuRefundFloorToDoorOrder.setText(StoreParams.res.getString("Refund_Floor_To_Door_Order"));

		// Menu bar order is File, Functions, Orders, Person, any report menus, EFTPOS, an optional
		// tax menu, and Help last.
		menuBar.add(menuFile);
		menuBar.add(menuFunc);
		menuBar.add(menuOrders);
		menuBar.add(menuPerson);
		for (PosMenu menu : reportMenus) {
			menuBar.add(menu);
		}
		menuBar.add(menuEFTPOS);
		configureEftposMenu();

		// A tax menu exists only on frame types 1 and 12, and only when both the factory and the
		// lookup return one; otherwise taxMenu stays null and the setters skip refreshMenu.
		if (frameType == 1 || frameType == 12) {
			ITaxLookup taxLookup = TaxLookupFactory.getTaxLookup();
			if (taxLookup != null) {
				taxMenu = taxLookup.getMenu(this);
				if (taxMenu != null) {
					menuBar.add(taxMenu);
				}
			}
		}

		menuBar.add(menuHelp);

		this.setJMenuBar(menuBar);
		// Called last, after the header and menus exist, so subclasses can update them from their
		// transaction type.
		setTransType();

		// Once PersonCrypt obtains the key it runs this callback, which hides the offline-key
		// item; dispose replaces the callback with null.
		PersonCrypt.getInstance().SetAcquiredAction(menuPersonOfflineKey, new Runnable() {
			@Override
			public void run() {
				if (menuPersonOfflineKey.isVisible())
				{		
					menuPersonOfflineKey.setVisible(false);
				}
			}
		});
	}

	/**
	 * Rebuilds the EFTPOS menu from the provider only when EFTPOS is integrated and logged in;
	 * otherwise existing items are kept. Visibility is then set from the integration flag alone,
	 * so a logged-out integrated terminal still shows the menu.
	 */
	public void configureEftposMenu() {
		// allow EFTPOS to add menu items
		if (sParams.integratedEFT && sParams.isEFTPOSLoggedIn) {
			// Cleared first so repeated calls do not duplicate provider items.
			menuEFTPOS.removeAll();
			sParams.eftpos.getMenu(menuEFTPOS, menuEFTPOSListener);

			// add in possible alternate EFTPOS providers for incomplete EFTs
			PosMenuItem reverseCompleteMenuItem = new PosMenuItem();
			// Uses the same listener as provider items; menuEFTPOSListener handles this command
			// itself.
			reverseCompleteMenuItem.setActionCommand("REVERSE_INCOMPLETE");
			reverseCompleteMenuItem.addActionListener(menuEFTPOSListener);
			reverseCompleteMenuItem.setText(StoreParams.res.getString("Reverse_Incomplete_Transactions"));

			// Finds the widest and tallest preferred size among the provider's items and the
			// recovery item. For example, items of 120×20 and 180×22 with a 200×18 recovery item
			// give 200×22.
			Dimension dimension = reverseCompleteMenuItem.getPreferredSize();
			for (int i = 0; i < menuEFTPOS.getMenuComponentCount(); i++) {
				Component comp = menuEFTPOS.getMenuComponent(i);
				if (comp instanceof JMenuItem) {
					JMenuItem menuItem = (JMenuItem) comp;
					Dimension compDimension = menuItem.getPreferredSize();
					if (compDimension.width > dimension.width) {
						dimension.width = compDimension.width;
					}
					if (compDimension.height > dimension.height) {
						dimension.height = compDimension.height;
					}
				}
			}
			// Every item, including the recovery item added below, gets that size so the menu
			// lines up.
			reverseCompleteMenuItem.setPreferredSize(dimension);
			// resize existing menu items to be the same as the reverseCompleteMenuItem
			for (int i = 0; i < menuEFTPOS.getMenuComponentCount(); i++) {
				Component comp = menuEFTPOS.getMenuComponent(i);
				if (comp instanceof JMenuItem) {
					JMenuItem menuItem = (JMenuItem) comp;
					menuItem.setPreferredSize(dimension);
				}
			}
			menuEFTPOS.add(reverseCompleteMenuItem);
		}

		menuEFTPOS.setVisible(sParams.integratedEFT);
	}

	/**
	 * Completes the current transaction: checks login without prompting, validates, then either
	 * simulates printing for a training user or assigns numbers and lets the subclass write.
	 */
	public boolean completeTrans() {
		if (!isLoggedIn(false))
			return false;
		setFocus();
		if (!validateTrans())
			return false;
		// Training users never get transaction numbers and never write; they still go through
		// finishTransaction below.
		if (getUser().isTraningUser()) {
			new DlgDummyPrinter(this, StoreParams.res.getString("Printing_Receipt"), false);
		} else {
			setTransnums();
			if (!completeTrans(true))
				return false;
		}

		// With bDoingNewSave set, finishing is left to the new save path. Till-balance frames
		// finish without logging the user out.
		if (!SP.sParams.bDoingNewSave) {
			finishTransaction(!(this instanceof FrTillBalance));
		}
		return true;
	}

	public void finishTransaction() {
		finishTransaction(true);
	}

	/**
	 * Saves notes that are still unsaved against vhidx and prints the receipt (both skipped for
	 * training users), then clears the transaction.
	 */
	public void finishTransaction(boolean logout) {
		if (!getUser().isTraningUser()) {
			try {
				// Each unsaved note is re-keyed to the now-known vhidx before saving, because
				// notes may have been added before the transaction had an index.
				for (int i = 0; i < notes.size(); i++) {
					Note note = notes.elementAt(i);
					if (note.nLogidx == 0) // not already saved
					{
						note.noteType.setKeyIdx(vhidx, true);
						note.db_save();
					}
				}
			} catch (SQLException ex) {
				PosUtils.logError(ex);
			}
			printReceipt(false);
		}
		// The void is queued on the event thread to run after the current event finishes, so
		// screen state stays intact while the receipt prints.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				voidTrans(logout);
				PosFrame.this.setCursor(StoreParams.normalCursor);
				if (frameType == 1 || frameType == 10
						|| frameType == 12 || frameType == 8) {
					checkTillAmts();
				}
			}
		});
	}

	public void setTransType(int type) {
		transType = type;
	}

	/**
	 * Returns the frame to an empty transaction and releases its row locks. vhidx goes back to -1,
	 * the note types back to key 0, and any attached notes are dropped.
	 */
	public void voidTrans(boolean logout) {
		docknum = null;
		transnum = null;
		ownerCurrency = null;
		partialCCAllowed = false;
		transactionAvailable = false;
		setEditable(true);
		setVhidx(-1);
		setTransType();
		// Removes every TRANS_LOCK row held by this till for this screen type, not just the
		// current transaction's.
		clearScreenLocks();
		notes.clear();

		for (int i = 0; i < noteTypes.size(); i++) {
			noteTypes.elementAt(i).setKeyIdx(0, true);
		}
		// When paHead.voidTrans returns true (by its own logic), focus is not moved back to this
		// frame.
		if (paHead.voidTrans(logout))
			return;
		setFocus();
	}

	/**
	 * Dispatches on the action commands set in jbInit: about, keys, topics and online_training.
	 */
	void menuHelp_actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("about")) {
			DlgAbout dlgAbout = new DlgAbout(this, StoreParams.res.getString("Bass_Software_Pty_Ltd"), true);
			dlgAbout.setVisible(true);
		} else if (e.getActionCommand().equals("keys")) {
			DlgKeys dlgKeys = new DlgKeys(this, StoreParams.res.getString("Hot_Keys"), true);
			dlgKeys.setVisible(true);
		} else if (e.getActionCommand().equals("topics"))
			sParams.runHelp();
		else if (e.getActionCommand().equals("online_training"))
			sParams.runOnlineTraining();
	}

	/**
	 * Closing asks to discard edits, and for the last open frame also warns about users still
	 * clocked on. A refusal returns before super, so JFrame's default close operation is skipped.
	 */
	protected void processWindowEvent(WindowEvent e) {
		switch (e.getID()) {
		case WindowEvent.WINDOW_CLOSING:
			if (!checkExit())
				return;
			// The clocked-on check runs only when this is the controller's last frame.
			if ((menu.frames.size() == 1) && (!checkUsers())) // only 1 window left
				return;
			dispose();
			break;
		// Activation records activity and tells the controller this is the current frame, then
		// falls through to the default break.
		case WindowEvent.WINDOW_ACTIVATED:
			setLastAction();
			menu.setOpenFrame(this);
		default:
			break;
		}
		super.processWindowEvent(e);
	}

	/**
	 * The action command is a screen number. Exit closes every frame, some screens need a
	 * connection, and the till-balance screens first close all frames; otherwise the screen opens
	 * with this frame's user.
	 */
	public void menuFile_actionPerformed(ActionEvent e) {
		int screenToLoad = PosUtils.intVal(e.getActionCommand());
		if (screenToLoad == EXIT) {
			menu.removeAll(true);
			return;
		}
		// Screens 10, 16 and 17 return when offline whatever the user answers, because both
		// branches of each response check return.
		if (screenToLoad == 10 && !sParams.checkIConn()) {
			DlgMessage dlgMessage = new DlgMessage(this, StoreParams.res.getString("must_be_online"),
					StoreParams.res.getString("Offline"), -1, 0);
			int response = dlgMessage.showMessage();
			if (response != 0) {
				return;
			}
			return;
		} else if ((screenToLoad == 16) && !sParams.checkIConn()) {
			DlgMessage dlgMessage = new DlgMessage(
					this, 
					StoreParams.res.getString("AusPost_Gen_Manifest"),
					StoreParams.res.getString("Offline"),
					2, 
					1);
			int response = dlgMessage.showMessage();
			if (response != 0) {
				return;
			}
			System.out.println();
			return;
		} else if ((screenToLoad == 17) && !sParams.checkIConn()) {
			DlgMessage.showMessage(this, 
					StoreParams.res.getString("AusPost_Reprint_Manifest"),
					StoreParams.res.getString("Offline"),
					-1, 1);
			return;
		} else if (screenToLoad == 6 || screenToLoad == 14 || screenToLoad == 15) {
			// The close-all confirmation is skipped when the open frame is already a balance
			// screen, but removeAll(false) still runs; if it reports failure, nothing opens.
			int currentScreen = PosMenuController.getInstance().getOpenFrame().frameType;
			if (currentScreen != 6 && currentScreen != 14 && currentScreen != 15) {
				if (DlgMessage.showMessage(this, 
						MessageFormat.format(StoreParams.res.getString("This_will_close_all"), "\n"),
						(StoreParams.res.getString("Till_Balance")),
						0, 3) != 0) {
					return;
				}
			}
			if (!menu.removeAll(false)) {
				return;
			}
		}

		menu.openFrame(screenToLoad, true, getUser());
	}

	// Menu event handler for any EFTPOS option
	ActionListener menuEFTPOSListener = new ActionListener() {
		// The work is queued on the event thread so the menu finishes closing before dialogs or
		// the wait cursor appear.
		public void actionPerformed(final ActionEvent e) {

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (!isLoggedIn(true)) {
						return;
					}
					// Every EFTPOS action, including recovery, first needs a login (with prompt)
					// and then the security check.
					if (!hasSecurity(11134L, 0)) {
						DlgMessage.showMessage(PosFrame.this, StoreParams.res.getString("no_security"),
								StoreParams.res.getString("error"), -1, 0);
					} else {
						// Recovery runs even with no incomplete transactions; a false result only
						// shows the "none found" notice.
						if (e.getActionCommand().equals("REVERSE_INCOMPLETE")) {
							if (!sParams.reverseIncompleteEFTs(PosFrame.this)) {
								DlgMessage.showMessage(PosFrame.this,
										StoreParams.res.getString("no_incomplete_transactions"),
										StoreParams.res.getString("eftpos_recovery"), -1,
										1);
							}
						} else {
							// The provider fills retMessage when it returns false; the finally
							// block restores the cursor even if the provider throws.
							StringBuffer retMessage = new StringBuffer();
							setCursor(StoreParams.waitCursor);
							try {
								if (!sParams.eftpos.menuActionPerformed(e, retMessage)) {
									DlgMessage.showMessage(PosFrame.this, retMessage.toString(),
											sParams.eftpos.getProviderName(), -1,
											0);
								}
							} finally {
								setCursor(StoreParams.normalCursor);
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Command strings are "code" or "code@arg@arg…". The first token selects the case and later
	 * tokens are read only by the report and insight cases; unknown codes go to the subclass hook.
	 */
	void menuFunc_actionPerformed(ActionEvent e) {
		StringTokenizer tokens = new StringTokenizer(e.getActionCommand(), "@");
		int menuSelection = PosUtils.intVal(tokens.nextToken());
		
		switch (menuSelection)
		{
			case CLOCKOFF :
				// paHead.clockOff returns -1 when nobody was clocked off; any other value is the
				// member the controller logs off in all frames.
				long memidx = -1;
				if ((memidx = paHead.clockOff()) > -1) {
					menu.logoff(memidx);
				}
				break;
	
			case CLOCKOFFALL :
				DlgClockAll dlgClockOff = new DlgClockAll(
						this,
						StoreParams.res.getString("Clock_Off_All"),
						true, 
						getUser().isFingerprintLogin()
					);
				// With no other users listed, the dialog is disposed without being shown and a
				// notice appears instead.
				if (dlgClockOff.tblUsers.getRowCount() == 0) {
					DlgMessage.showMessage(this,
							StoreParams.res.getString("no_other_users"),
							StoreParams.res.getString("Clock_Off_All"), -1, 1);
					dlgClockOff.dispose();
					dlgClockOff = null;
				} else
					dlgClockOff.setVisible(true);
				break;
	
			case NOTES :
				if (isLoggedIn(true)) {
					setNotes(noteTypes);
				}
				break;
	
			// The head-office case checks the connection and then falls through, sharing the local
			// report code. The second token is the report index, so "8@42" runs report 42 (a
			// made-up value).
			case RUNHOREPORT :
				if (!sParams.checkIConn()) {
					DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"),
							StoreParams.res.getString("Offline"), -1, 0);
					break;
				}
			case RUNLOCALREPORT :
				if (isLoggedIn(true)) {
					long genrepidx = PosUtils.longVal(tokens.nextToken());
					RemPosReport report = new RemPosReport(sParams.conn, this, true, getUser().getMemidx(), genrepidx, sParams);
					report.setVisible(true);
				}
				break;
	
			case OPENTILL :
				if (isLoggedIn(true)) {
					openTill();
				}
				break;
	
			case HISTOWN :
				if (isLoggedIn(true)) {
					search(false);
				}
				break;
	
			case HISTALL :
				if (isLoggedIn(true)) {
					search(true);
				}
				break;
	
			case REPRINT :
				if (isLoggedIn(true)) {
					reprintReceipt();
				}
				break;
	
			case PRODUCT_IMAGES :
				if (isLoggedIn(true)) {
					ToggleImage();
				}
				break;
	
			case SLIDESHOW :
				if (isLoggedIn(true)) {
					ToggleSlideshow();
				}
				break;
	
			case STORE_BUDGET :
				if (isLoggedIn(true)) {
					if (hasSecurity(11152L, 0)) {
						ToggleBudget();
					} else {
						DlgMessage.showMessage(this, StoreParams.res.getString("no_security"),
								StoreParams.res.getString("Store_Budget"), -1, 0);
					}
				}
				break;
	
			case GIFT_VOUCHER_BALANCE_ENQUIRY :
				if (isLoggedIn(true)) {
					if (hasSecurity(11155L, 0)) {
						VoucherBalanceAdapter voucherBalanceAdapter = new VoucherBalanceAdapter(this);
						DlgVoucherIssue d = new DlgVoucherIssue(
								this,
								StoreParams.res.getString("Gift_Voucher_Balance_Enquiry"),
								voucherBalanceAdapter
							);
						d.setVisible(true);
						d.dispose();
					} else {
						DlgMessage.showMessage(this, StoreParams.res.getString("no_security"),
								StoreParams.res.getString("Gift_Voucher_Balance_Enquiry"), -1, 0);
					}
				}
				break;
	
			case CREDIT_NOTE_ENQUIRY :
				if (isLoggedIn(true)) {
					if (hasSecurity(11158L, 0)) {
						CreditNoteBalanceAdapter creditNoteBalanceAdapter = new CreditNoteBalanceAdapter(this);
						DlgVoucherIssue d = 
								new DlgVoucherIssue(
										this, 
										StoreParams.res.getString("Credit_Note_Enquiry"),
										creditNoteBalanceAdapter
									);
						d.setVisible(true);
						d.dispose();
					} else {
						DlgMessage.showMessage(this, StoreParams.res.getString("no_security"),
								StoreParams.res.getString("Credit_Note_Enquiry"), -1, 0);
					}
				}
				break;
	
			case PERSONMAINT :
				if (isLoggedIn(true)) {
					try {
						// try-with-resources closes the proxy after the modal dialog returns. Any
						// failure, including from close, is only logged.
						try (
							PersonDlgProxy permaint = 
								new PersonDlgProxy(
									this, 
									SP.getRS("Person_Maint"), 
									new Element("person"), 
									getSecurity(11106L),
									getSecurity(11104L), 
									0L, 
									false, 
									SP.getRS("Done")
								);
						) {
							permaint.setVisible(true);
						}
					} catch (Exception ex) {
						PosUtils.logError(ex);
					}
				}
				break;
			case LABEL_PRINTING:
				if (isLoggedIn(true)) {
					ILabelDialog labelDialog = LabelDialogType.SINGLE.generateDialog(this);
					// Shows label dialogs in a chain: each dialog's next type creates the
					// following one until a type returns null.
					while (labelDialog != null) {
						labelDialog.showDialog();
						labelDialog = labelDialog.getNextDialogType().generateDialog(this);
					}
				}
				break;
			case PACK_ORDERS :
				if (isLoggedIn(true)) {
					paHead.panelOutstandingOrders.openCustOrdersToPack();
				}
				break;
			case TURN_OFF_PROMOTIONS :
				if (isLoggedIn(true)) {
					// Turning promotions back on needs no security. Turning them off needs the
					// check, and if it fails the flag is left unchanged and refreshTransaction is
					// not called.
					if(!(!promotionsEnabled || Security.hasSecurity(
							this,
							11162L,
							paHead.frParent.getUser().getMemidx(),
							0,
							true
						))) {
						DlgMessage.showMessage(this, StoreParams.res.getString("no_security"),
								StoreParams.res.getString("Turn_Off_Promotions"), -1, 0);
						break;
					} else {
						promotionsEnabled = !promotionsEnabled;
					}
					
					refreshTransaction();
				}
				break;
			case REASSIGN_DESPATCH :
				// Only sales frames handle this command; any other frame ignores it.
				if (this instanceof FrSales) {
					((FrSales) this).reassignDespatchLocation();
				}
				break;
			case DISABLE_ALTERNATIVE_PERSON_MAINT :
				if (isLoggedIn(true)) {
					// Both flags are flipped together, but isAlternativePersonMaintEnabled masks
					// them with the "using" flags, so only the configured screen's state matters.
					omneoPersonMaintIsEnabled = !omneoPersonMaintIsEnabled;
					capillaryMicrositeIsEnabled = !capillaryMicrositeIsEnabled;
					menuDisableAlternativePersonMaint.setText(isAlternativePersonMaintEnabled()
							? SP.getRS("Disable_Alternative_Person_Maint")
							: SP.getRS("Enable_Alternative_Person_Maint")
					);
				}
				break;
			case REMOVE_TAX:
				((FrSales) this).removeTax();
				break;
			case AP21_INSIGHT:
				if (isLoggedIn(true)) {
					if(!Security.hasSecurity(
							this,
							11180L,
							paHead.frParent.getUser().getMemidx(),
							0,
							true
						)) {
						DlgMessage.showMessage(
								this, 
								SP.getRS("no_security"),
								SP.getRS("Ap21_Insight"), 
								-1, 
								0
						);
						break;
					}
					String url = tokens.nextToken().replaceAll("^(.*:\\/\\/)?", "https://");
					String code;
					// The third token is optional; when missing, an empty code parameter is still
					// sent.
					try {
						code = tokens.nextToken();
					}
					catch(NoSuchElementException ex) {
						code = "";
					}
					try {
						URIBuilder uriBuilder = new URIBuilder(url);
						// The path is replaced with /login, and the code and the API key id are
						// added as query parameters.
						uriBuilder.setPath("/login");
						uriBuilder.addParameter("code", code);
						uriBuilder.addParameter("id", ApiKeys.THE_RETAIL_SCORE.getKey());
						String finalUrl = uriBuilder.build().toString();
						
						// The controller reuses or creates the browser window under a fixed key,
						// so repeated commands load into the same window.
						BrowserFrame insightBrowser = (BrowserFrame)menu.showOtherWindow("ap21insight", () -> new BrowserFrame("Ap21_Insight"));
						insightBrowser.setUrl(finalUrl);
					} catch (URISyntaxException ex) {
						DlgMessage.showMessage(
								this, 
								MessageFormat.format(SP.getRS("invalid_url"), url),
								SP.getRS("Ap21_Insight"), 
								-1, 
								0
						);
					}						
				}
				break;
			case REFUND_FLOOR_TO_DOOR_ORDER:
				// Opens the frame type the controller maps to transaction type 714, using the user
				// of the frame that is currently open, and then starts the refund on it.
				int frameType = menu.getFrameType(714, null);
				PosFrame frame = menu.openFrame(frameType, true, menu.getOpenFrame().getUser());	
				if (frame != null) 
					((FrSales) frame).refundFloorToDoorOrder();
				break;
			case PERSON_OFFLINE_KEY:
				// invoke AcquireKey; SetAcquiredAction registered in jbInit hides this menu item once the key is acquired
				PersonCrypt.getInstance().setRequestOfflineKey(true);
				PersonCrypt.getInstance().acquireKey(this);
				break;
			default :
				// Subclasses override functionMenuUnhandledActionPerformed to handle their own
				// command codes; the base version does nothing.
				functionMenuUnhandledActionPerformed(menuSelection);
		}
	}

	/**
	 * Reprints the loaded transaction. When a sales frame has the email trigger, it first asks how
	 * to deliver the receipt.
	 */
	private void reprintReceipt() {
		if (vhidx > 0) {
			if (!hasSecurity(11124L, 0)) {
				DlgMessage.showMessage(this, StoreParams.res.getString("no_security"),
	      StoreParams.res.getString("Reprint_Trans"), -1, 0);
			} else if ((this instanceof FrSales) && ((FrSales)this).retailEmailReceiptTriggerExists()) {
				// PRINT_ONLY is only the starting choice passed to the dialog; a null result from
				// the dialog means it was cancelled and nothing is sent or printed.
				PayUtils.ReceiptDeliveryMethod deliveryMethod = PayUtils.ReceiptDeliveryMethod.PRINT_ONLY;
				boolean valid = false;
	
				String originalEmail = null;
				if (this instanceof FrSales)
					originalEmail = ((FrSales)this).getAttachedPersonEmail();
	
				String newEmail = "";
	
				ReceiptReDeliveryMethodDlg dlg = new ReceiptReDeliveryMethodDlg(this, deliveryMethod, ((FrSales)this).isSaleOrder(), ((FrSales)this).isLocalTransaction(), originalEmail, null, null);
				deliveryMethod = dlg.getDeliveryMethod();
	
				if (deliveryMethod != null) {
					newEmail = dlg.getEmail();
					setCursor(StoreParams.waitCursor);
					if (deliveryMethod == PayUtils.ReceiptDeliveryMethod.EMAIL_AND_PRINT) {
						((FrSales)this).sendRetailEmailReceipt(originalEmail, newEmail, PayUtils.ReceiptDeliveryMethod.EMAIL_AND_PRINT);
						printReceipt(true);
					} else if (deliveryMethod == PayUtils.ReceiptDeliveryMethod.PRINT_ONLY) {
						printReceipt(true);
					} else if (deliveryMethod == PayUtils.ReceiptDeliveryMethod.EMAIL_ONLY) {
						((FrSales)this).sendRetailEmailReceipt(originalEmail, newEmail, PayUtils.ReceiptDeliveryMethod.EMAIL_ONLY);
					}
					setCursor(StoreParams.normalCursor);
				}
			} else {
				setCursor(StoreParams.waitCursor);
				printReceipt(true);
				setCursor(StoreParams.normalCursor);
			}
		} else {
			// With nothing loaded, frame type 11 asks for a line to be selected and every other
			// frame asks for a transaction.
			if (frameType == 11) {
				DlgMessage.showMessage(this, StoreParams.res.getString("select_line"),
						StoreParams.res.getString("Reprint"), -1, 1);
			} else {
				DlgMessage.showMessage(this, StoreParams.res.getString("select_transeaction"),
						StoreParams.res.getString("Reprint"), -1, 1);
			}
		}
	}

	/**
	 * The default does nothing, so codes not handled here are ignored unless a subclass overrides
	 * this method.
	 */
	public void functionMenuUnhandledActionPerformed(int menuSelection) {}

	private void updateTurnOffPromotionsMenuItemCaption() {
		if (promotionsEnabled) {
			menuTurnOffPromotions.setText(StoreParams.res.getString("Turn_Off_Promotions"));
		} else {
			menuTurnOffPromotions.setText(StoreParams.res.getString("Turn_On_Promotions"));
		}

	}


	protected void logoff(long memidx) {
		paHead.logoff(memidx);
	}

	void setVhidx(long val) {
		vhidx = val;
	}

	public long getVhidx() {
		return vhidx;
	}

	public long getSordidx() {
		return sordidx;
	}

	public void setTransnum(String pnum) {
		transnum = pnum;
	}

	/**
	 * The docket number is skipped under the new save path and on frame 13; the transaction number
	 * is always delegated to the subclass.
	 */
	protected void setTransnums() { // sets transnum and docknum
		try {
			if (!sParams.bDoingNewSave)
			{
				if (frameType != 13) {
					setDocketnum();
				}
			}
			setTransnum();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	protected void setDocketnum()
	{
		try {
			// The next docket number is padded to width 8. The text passed in names this method
			// and the screen, so the number source can tell which screen asked.
			docknum = PosUtils.padZeroes(
					sParams
						.getNextDocketNum(
								"PosFrame.setDocketnum, Screen "
								+ PosMenuController.getScreenName(frameType)), 8
					);
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	/**
	 * Called at startup and on every status callback; the title is rebuilt from the stored base
	 * title, so suffixes never pile up.
	 */
	public void setStatus(boolean online)
	{
		if (online) {
			setTitle(title + StoreParams.res.getString("_Status_ONLINE"));
		} else {
			setTitle(title + StoreParams.res.getString("_Status_OFFLINE"));
		}
		paHead.setStatus(online);
	}

	/**
	 * Both security lookups go through paHead, which holds the signed-in user's rights.
	 */
	public boolean hasSecurity(long secidx, int secLevel) {
		return paHead.hasSecurity(secidx, secLevel);
	}

	public boolean[] getSecurity(long secidx) {
		return paHead.getSecurity(secidx);
	}

	/**
	 * Returns true at once when someone is logged in. Without a prompt it returns false; with a
	 * prompt, a failed sign-in shows a message and returns false.
	 */
	public boolean isLoggedIn(boolean promptForLogin) {
		if (getUser().isLoggedIn())
			return true;
		if (!promptForLogin)
			return false;

		if (!paHead.signIn()) {
			DlgMessage.showMessage(this, StoreParams.res.getString("You_must_log_in"),
					StoreParams.res.getString("Not_logged_in"), -1, 0);
			return false;
		}
		return true;
	}


	/**
	 * Carries an already logged-in user from another frame into this one. It returns false for a
	 * null or logged-out user and true when the same member is already signed in.
	 */
	public boolean autoSignIn(User origUser) {
		if (origUser != null && origUser.isLoggedIn()) {
			if (getUser().isLoggedIn() && getUser().getMemidx() == origUser.getMemidx()) {
				return true;
			} else if (
					getUser().isLoggedIn() 
					&& getUser().getMemidx() != origUser.getMemidx() 
					&& DlgMessage.showMessage(
							this, 
							SP.getRS("Different_user_signed_in",
									getUser().getLoginName(),
									"\n"), 
							SP.getRS("Sign_In"), 
							0, 
							3) != 0
					) {
				// A different user is signed in and the user answers the switch prompt with
				// anything other than 0, so the current user is kept and true is returned.
				return true;
			} else {
				// No one is signed in, or the user agreed to switch, so paHead logs in the
				// original user and its result is returned.
				return paHead.login(origUser);
			}
		}
		else {
			return false;
		}
	}

	private boolean isFunctionKey(int keyCode) {
		switch (keyCode) {
			case KeyEvent.VK_F1:
			case KeyEvent.VK_F2:
			case KeyEvent.VK_F3:
			case KeyEvent.VK_F4:
			case KeyEvent.VK_F5:
			case KeyEvent.VK_F6:
			case KeyEvent.VK_F7:
			case KeyEvent.VK_F8:
			case KeyEvent.VK_F9:
			case KeyEvent.VK_F10:
			case KeyEvent.VK_F11:
			case KeyEvent.VK_F12:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Handles the frame-wide hot keys, then always offers the key to the subclass. It returns true
	 * if either handled it; synchronized because it can be entered from both the key listener and
	 * the dispatcher path.
	 */
	protected synchronized boolean this_keyPressed(KeyEvent e)
	{
		boolean subActionPerformed = false;
		boolean actionPerformed = true;

		// F1 always opens help, with no debounce.
		if (e.getKeyCode() == KeyEvent.VK_F1) {
			sParams.runHelp();
		}
		// make sure we dont process the same key/function twice, and
		// give 200mS between repeated function keys
		else if (
				!(e.getKeyCode() == lastKey || (isFunctionKey(e.getKeyCode()) && isFunctionKey(lastKey)))
				|| e.getWhen() > (lastKeyAction + 200)) {
			// A key is processed when it differs from the last one (two function keys count as the
			// same), or when more than 200 ms have passed. For example, F5 at 1000 ms followed by
			// F6 at 1100 ms is dropped, while F6 at 1300 ms runs.
			lastKeyAction = new Date().getTime();
			lastKey = e.getKeyCode();
			// F3 voids everywhere except till-balance and stock-enquiry frames; sales frames use
			// their own three-flag void.
			if ((e.getKeyCode() == KeyEvent.VK_F3) && !(this instanceof FrTillBalance) && !(this instanceof FrStkEnquiry)
					&& isLoggedIn(true)) {
				if (this instanceof FrSales) {
					((FrSales) this).voidTrans(true, true, true);
				} else {
					voidTrans(true);
				}
			} else
			if ((e.getKeyCode() == KeyEvent.VK_F9) && !(this instanceof FrSales) && isLoggedIn(true)) {
				// F9 completes here only for non-sales frames, and F2 deletes lines on any frame;
				// all three keys need a login with prompt.
				completeTrans();
			} else if ((e.getKeyCode() == KeyEvent.VK_F2) && isLoggedIn(true)) {
				delLines();
				setFocus();
			} else
				actionPerformed = false;

			// The subclass sees the key even when the base class already acted on it.
			subActionPerformed = keyPressed(e);
			if (!actionPerformed && !subActionPerformed)
				return false;
		}
		// A dropped repeat keeps actionPerformed at its initial true, so it also returns true.
		return actionPerformed || subActionPerformed;
	}

	/**
	 * Hard-deletes a saved transaction inside one database transaction: detail rows, loyalty,
	 * payments, then the header, followed by cancelling pending vouchers.
	 */
	protected boolean deleteTrans(long deleteVhidx) {
		if (deleteVhidx > 0) // record has been saved
		{
			try {
				// Every debugPoint call logs the stack and the rows about to go before each
				// delete, so the trace shows what was removed.
				PosUtils.startTrans(sParams.conn);
				EftposUtils.debugPoint(this, "DELETE TRANSACTION CALLED FROM:\n" + PosUtils.getStackTrace(new Throwable()));
				EftposUtils.debugPoint(this, "Deleting from RET_TRAND table\nVHIDX: " + deleteVhidx);
				EftposUtils.debugPoint(this, PosUtils.getDatabaseRecordAsText(SP.sParams.conn, "RET_TRAND", "VHIDX = " + deleteVhidx));
				try (Statement stmt = sParams.conn.createStatement()) {
					stmt.executeUpdate("DELETE FROM RET_TRAND WHERE VHIDX = " + deleteVhidx);
				}
				EftposUtils.debugPoint(this, "Deleting from RET_LOYALTY table\nVHIDX: " + deleteVhidx);
				EftposUtils.debugPoint(this, PosUtils.getDatabaseRecordAsText(SP.sParams.conn, "RET_LOYALTY", "VHIDX = " + deleteVhidx));
				try (Statement stmt = sParams.conn.createStatement()) {
					stmt.executeUpdate("DELETE FROM RET_LOYALTY WHERE VHIDX = " + deleteVhidx);
				}
				EftposUtils.debugPoint(this, "Deleting from RET_TRANP table\nVHIDX: " + deleteVhidx);
				EftposUtils.debugPoint(this, PosUtils.getDatabaseRecordAsText(SP.sParams.conn, "RET_TRANP", "VHIDX = " + deleteVhidx));
				try (Statement stmt = sParams.conn.createStatement()) {
					stmt.executeUpdate("DELETE FROM RET_TRANP WHERE VHIDX = " + deleteVhidx);
				}
				EftposUtils.debugPoint(this, "Deleting from RET_TRANH table\nVHIDX: " + deleteVhidx);
				EftposUtils.debugPoint(this, PosUtils.getDatabaseRecordAsText(SP.sParams.conn, "RET_TRANH", "VHIDX = " + deleteVhidx));
				try (Statement stmt = sParams.conn.createStatement()) {
					stmt.executeUpdate("DELETE FROM RET_TRANH WHERE VHIDX = " + deleteVhidx);
				}
				// Pending vouchers are cancelled inside the same database transaction, so a
				// failure also rolls back the deletes through releaseTrans.
				VoucherUtils.cancelPendingVouchers(this, sParams.conn, deleteVhidx);
				PosUtils.endTrans(sParams.conn);
				return true;
			} catch (Exception e) {
				// On any failure the database transaction is released and false is returned; a
				// vhidx of 0 or less returns true with no database work.
				PosUtils.releaseTrans(sParams.conn);
				PosUtils.logError(e);
				return false;
			}
		} else
			return true;
	}

	/**
	 * Soft-deletes instead of removing rows: ACTIVE is set to 0 on details, payments and header,
	 * which hides them from every query here that filters on ACTIVE = 1. Loyalty rows are not
	 * touched.
	 */
	public boolean deactivateTrans(long deactivateVhidx) {
		if (deactivateVhidx > 0) // record has been saved
		{
			try {
				PosUtils.startTrans(sParams.conn);
				EftposUtils.debugPoint(this, "DEACTIVATE TRANSACTION CALLED FROM:\n" + PosUtils.getStackTrace(new Throwable()));
				EftposUtils.debugPoint(this, "Deactivating RET_TRAND record\nVHIDX: " + deactivateVhidx);
				EftposUtils.debugPoint(this, PosUtils.getDatabaseColumnAsText(SP.sParams.conn, "RET_TRAND", "VSHIDX", "\"ACTIVE\" = 1 AND VHIDX = " + deactivateVhidx));
				try (Statement stmt = sParams.conn.createStatement()) {
					stmt.executeUpdate("UPDATE RET_TRAND SET \"ACTIVE\" = 0 WHERE VHIDX = " + deactivateVhidx);
				}
				EftposUtils.debugPoint(this, "Deactivating RET_TRANP record\nVHIDX: " + deactivateVhidx);
				EftposUtils.debugPoint(this, PosUtils.getDatabaseColumnAsText(SP.sParams.conn, "RET_TRANP", "VSHIDX", "\"ACTIVE\" = 1 AND VHIDX = " + deactivateVhidx));
				try (Statement stmt = sParams.conn.createStatement()) {
					stmt.executeUpdate("UPDATE RET_TRANP SET \"ACTIVE\" = 0 WHERE VHIDX = " + deactivateVhidx);
				}
				EftposUtils.debugPoint(this, "Deactivating RET_TRANH record\nVHIDX: " + deactivateVhidx);
				try (Statement stmt = sParams.conn.createStatement()) {
					stmt.executeUpdate("UPDATE RET_TRANH SET \"ACTIVE\" = 0 WHERE VHIDX = " + deactivateVhidx);
				}
				VoucherUtils.cancelPendingVouchers(this, sParams.conn, deactivateVhidx);
				PosUtils.endTrans(sParams.conn);
				return true;
			} catch (Exception e) {
				PosUtils.releaseTrans(sParams.conn);
				PosUtils.logError(e);
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Inserted at index 0 so Clock Off is always the first Functions item, with the member's name
	 * in the caption.
	 */
	protected void addClockOffMenu(String memname) {
		menuClockOff.setText(StoreParams.res.getString("Clock_Off") + " " + memname);
		menuFunc.add(menuClockOff, 0);
	}

	/**
	 * Removes both clock-off items; removing an item that is not present has no effect.
	 */
	protected void removeClockOffMenu() {
		menuFunc.remove(menuClockOff);
		menuFunc.remove(menuClockOffAll);
	}

	/**
	 * A response of 0 confirms leaving; any other answer keeps the frame open.
	 */
	public boolean checkExit() {
		Object[] objs = { "\n" };
		if (DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("outstanding_edits"), objs),
				StoreParams.res.getString("Warning"), 0, 3) != 0)
			return false;
		return true;
	}

	/**
	 * With no clocked-on names (null) there is nothing to warn about, so closing goes ahead.
	 */
	protected boolean checkUsers() {
		String names = User.getClockedOnNames();
		if (names != null) {
			Object[] objs = { "\n", names, "\n" };
			if (DlgMessage.showMessage(this,
					MessageFormat.format(StoreParams.res.getString("The_following_users"), objs),
					StoreParams.res.getString("Clocked_In_users"), 0,
					3) != 0)
				return false;
		}
		return true;
	}

	/**
	 * Finds the active header for a docket number at a store, then follows PAYMENT_FOR_VHIDX links
	 * to the end of the chain. For example, A→B→C with C unlinked returns C; a missing or inactive
	 * link stops at the last header found.
	 */
	private String getTransactionIdx(String storeNumber, String docketNumber) throws SQLException {
		String vhIdx = null;
		String nextVhidx = null;

		try (SqlQuery sql = new SqlQuery(sParams.conn,
				"SELECT R.VHIDX, R.PAYMENT_FOR_VHIDX AS NEXT_VHIDX " 
				+ " FROM RET_TRANH R, WHSE W " 
				+ " WHERE R.\"ACTIVE\" = 1 " 
				+ " AND R.DOCKET_NUMBER = ? AND W.WIDX = R.WIDX AND W.STORENO = ?",
				docketNumber, 
				storeNumber
			)) {
			if (sql.next()) {
				vhIdx = sql.getString("VHIDX");
				nextVhidx = sql.getString("NEXT_VHIDX");
			}
		}

		// The loop ends when the next link is null or empty, or when the linked header is not
		// found.
		while (!StringUtils.isNullOrEmpty(nextVhidx)) {
			try (
				SqlQuery sql = new SqlQuery(sParams.conn,
					"SELECT R.VHIDX, R.PAYMENT_FOR_VHIDX AS NEXT_VHIDX " 
					+ " FROM RET_TRANH R " 
					+ " WHERE R.\"ACTIVE\" = 1 " 
					+ " AND R.VHIDX = ?",
					nextVhidx
				)) {
				if (sql.next()) {
					vhIdx = sql.getString("VHIDX");
					nextVhidx = sql.getString("NEXT_VHIDX");
				} else {
					nextVhidx = null;
				}
			}
		}

		return vhIdx;
	}

	/**
	 * Looks in the opposite direction: returns the active header that pays for vhIdx, or vhIdx
	 * itself when there is none.
	 */
	private String getPaymentTransactionIdx(String vhIdx) throws SQLException {
		try (SqlQuery sql = new SqlQuery(sParams.conn,
				"SELECT R.VHIDX " + " FROM RET_TRANH R " + " WHERE R.\"ACTIVE\" = 1 " + " AND R.PAYMENT_FOR_VHIDX = ?",
				vhIdx)) {
			return sql.next() ? sql.getString("VHIDX") : vhIdx;
		}
	}

	/**
	 * Fills trans with a saved transaction's XML. The identifier is either a vhidx (Long) or a
	 * store-prefixed docket string. Failures rename trans to "error" with a desc attribute, which
	 * populate shows.
	 */
	public boolean db_getTransActionXML(Object pIdentifier, Element trans) {
		try {
			String where = null;
			String paymentWhere = null;
			// A Long identifier goes straight to a VHIDX filter and leaves trans's existing name,
			// children and attributes in place.
			if (pIdentifier instanceof Long) {
				where = " R.VHIDX = " + pIdentifier + " ";
			} else {
				String docketnum = (String) pIdentifier;

				trans.setName("transaction");
				// clear any previous values
				trans.getChildren().clear();
				trans.getAttributes().clear();

				// The first three characters are the store number and the rest is the docket, so
				// "0120000123" means store "012" and docket "0000123". Callers must pass at least
				// 4 characters.
				String storenum = docketnum.substring(0, 3);
				String docknum = docketnum.substring(3);
				
				// Follows the payment chain first, so a docket for an earlier transaction resolves
				// to the header at the end of its chain.
				String transIdx = getTransactionIdx(storenum, docknum);

				// Load the transaction found for this store and docket number and build the
				// where clause for it and its linked transactions.
				try (
						SqlQuery sql = new SqlQuery(sParams.conn,
								"SELECT R.VHIDX, R.TR_TYPE, R.TRANS_NUMBER, R.FROM_WIDX, COALESCE(R.SORDIDX, 0), R.WIDX" + " FROM RET_TRANH R, WHSE W"
										+ " WHERE R.\"ACTIVE\" = 1 "
										+ " AND R.VHIDX = ? "
										+ " AND W.WIDX = R.WIDX ", 
										transIdx)) {
					if (sql.next()) {
						// For type 239, payments are read from the transaction that pays for this
						// header rather than from the header itself.
						if (sql.getInt("TR_TYPE") == 239) {
							where = " R.VHIDX = " + sql.getString("VHIDX") + " ";
							paymentWhere = " R.VHIDX = " + getPaymentTransactionIdx(sql.getString("VHIDX")) + " ";
						}

						// Layby, special-order and customer-order headers widen the filter to
						// every linked header with the same trans number, source warehouse and
						// type group; type 614 matches on trans number and warehouse instead.
						if (TransTypes.isLayby(sql.getInt("TR_TYPE"))) {
							where = " R.TRANS_NUMBER = " 
									+ PosUtils.StringToSqlString(sql.getString(3))
									+ " AND R.FROM_WIDX = " + sql.getLong(4) 
									+ " AND R.TR_TYPE IN (240, 241, 242) ";
						} else if (TransTypes.isSpecialOrder(sql.getInt("TR_TYPE"))) {
							where = " R.TRANS_NUMBER = " + PosUtils.StringToSqlString(sql.getString(3))
									+ " AND R.FROM_WIDX = " + sql.getLong(4) + " AND R.TR_TYPE IN (243, 244, 245) ";
						} else if (TransTypes.isCustOrder(sql.getInt("TR_TYPE")))
						{
							where = " R.TRANS_NUMBER = " + PosUtils.StringToSqlString(sql.getString(3))
									+ " AND R.FROM_WIDX = " + sql.getLong(4) + " AND R.TR_TYPE IN (714, 715) ";
						} else if (sql.getInt("TR_TYPE") == 614) {
							where = " R.TRANS_NUMBER = " + PosUtils.StringToSqlString(sql.getString(3))
							+ " AND R.TR_TYPE = 614 AND R.WIDX = " + sql.getLong(6);
						} else {
							where = " R.VHIDX = " + sql.getString(1) + " ";
						}
					} else {
						// Returns false with trans left empty and not renamed, so populate tries
						// the online source next.
						return false;
					}
				}
			}

			// The two redemption columns are added only in rewards mode; the code reads them later
			// by position as columns 47 and 48.
			String header_capillary_red_id = (RewardsUtils.usingCapillaryRewards()) ? ", CAPILLARY_REDEMPTION_ID, CAPILLARY_POINTS_BALANCE" : "";

			// Ordered by TRAND, so the first row is the earliest header and supplies the top-level
			// attributes, and every row becomes a subtrans.
			try (
					SqlQuery sql = new SqlQuery(sParams.conn, 
							"SELECT R.VHIDX, R.TRANS_NUMBER, R.CARRIERIDX, R.TO_WIDX, R.WIDX, R.TR_TYPE, R.CLIENTIDX, 1," // No longer needed			
							+ " 1, 1, R.DOCKET_NUMBER, R.LAYBY_DUE, R.TRAND, R.FROM_WIDX, COALESCE(R.LAYBY_CANCEL, 0), " 
							+ " 1, 1, 1, 1, 1, 1, 1, R.NOTES1, R.NOTES2, " 
							+ " R.REF1, R.REF2, R.REF3, R.REF4, R.REF5, R.REF6, R.REF7, R.REF8, R.REF9, R.REF10, " 
							+ " R.MEMBER_GENERATEDIDX, R.SREPIDX, R.SUPPLIERIDX, W.STORENO, COALESCE(R.CUST_ORDER_COMPLETE, 0), R.ORIGIN, " 
							+ " R.POINTS_PARTNER_RCIDX, R.POINTS_PARTNER_NUM, R.SERVICETYPE_IDX, R.DESPATCH_WIDX, R.SALE_TYPE_IDX, R.SSCC " 
							+ header_capillary_red_id
							+ " FROM RET_TRANH R, WHSE W" 
							+ " WHERE R.\"ACTIVE\" = 1 AND R.WIDX = W.WIDX AND " + where 
							+ " ORDER BY R.TRAND")
			) {
				if (sql.next()) {
					// With both a client and a docket number, the full transaction is fetched
					// online by store number plus docket. On success the server's content is moved
					// into trans and vhidx is overwritten with the local index.
					if (sql.getString(7) != null && sql.getString(11) != null) {
						// try to load the full transaction from the server by store and docket number
						sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("trans", sql.getString(38) + sql.getString(11)).getXML();
						if (sParams.root != null && sParams.root.getAttribute("vhidx") != null) {
							List<?> contents = sParams.root.getChildren();
							while (contents.size() > 0) {
								trans.addContent(((Element)contents.get(0)).detach());
							}
							List<?> attributes = sParams.root.getAttributes();
							while (attributes.size() > 0) {
								trans.setAttribute(((Attribute)attributes.get(0)).detach());
							}
							trans.setAttribute("vhidx", sql.getString(1));
							trans.setAttribute("vhidx_local", "true");
							return true;
						}
					}

					// load transaction details from local db
					trans.setAttribute("vhidx", sql.getString(1));
					trans.setAttribute("vhidx_local", "true");
					// indicate this was loaded offline
					trans.setAttribute("loaded_offline", "true");

					// add header info
					trans.setAttribute("tr_type", sql.getString(6));
					trans.setAttribute("memidx", sql.getString(35));
					trans.setAttribute("srepidx", sql.getString(36));
					trans.setAttribute("trand", sql.getTimestamp(13).toString());
					if (sql.getString("SSCC") == null) {
						trans.setAttribute("sscc", "");
					} else {
						trans.setAttribute("sscc", sql.getString("SSCC"));
					}
					if (sql.getString(2) != null)
						trans.setAttribute("trans_number", sql.getString(2));
					if (sql.getString(3) != null)
						trans.setAttribute("carrier", sql.getString(3));
					if (sql.getString("SERVICETYPE_IDX") != null)
						trans.setAttribute("service_type", sql.getString("SERVICETYPE_IDX"));
					if (sql.getString(4) != null)
						trans.setAttribute("to_widx", sql.getString(4));
					if (sql.getString(37) != null)
						trans.setAttribute("supplieridx", sql.getString(37));
					if (sql.getString(5) != null)
						trans.setAttribute("widx", sql.getString(5));
					if (sql.getString(14) != null)
						trans.setAttribute("from_widx", sql.getString(14));
					if (sql.getString(11) != null)
						trans.setAttribute("docket_number", sql.getString(11));
					if (sql.getTimestamp(12) != null)
						trans.setAttribute("layby_due", sql.getTimestamp(12).toString());
					if (sql.getString(23) != null)
						trans.setAttribute("notes1", sql.getString(23));
					if (sql.getString(24) != null)
						trans.setAttribute("notes2", sql.getString(24));
					if (sql.getString(40) != null)
						trans.setAttribute("origin", sql.getString(40));
					if (sql.getString(41) != null)
						trans.setAttribute("points_partner_rcidx", sql.getString(41));
					if (sql.getString(42) != null)
						trans.setAttribute("points_partner_num", sql.getString(42));
					if (sql.getString("DESPATCH_WIDX") != null)
						trans.setAttribute("despatch_widx", sql.getString("DESPATCH_WIDX"));
					if (sql.getString("SALE_TYPE_IDX") != null)
						trans.setAttribute("sale_type_idx", sql.getString("SALE_TYPE_IDX"));
					
					// For type 240, only the row with the highest LBIDX (the latest due-date
					// entry) is added as layby_payduedates.
					if (sql.getInt(6) == 240) {
						try (SqlQuery sqlDate = new SqlQuery(sParams.conn,
								"SELECT LBIDX, PAYMENT_DUE FROM LAYBY_PAYDUEDATES" + " WHERE TRANS_NUMBER = "
										+ PosUtils.StringToSqlString(sql.getString(2)) + " AND FROM_WIDX = "
										+ sql.getString(14) + " ORDER BY LBIDX DESC")) {
							if (sqlDate.next()) {
								if (sqlDate.getString(2) != null) {
									Element pay_due = new Element("layby_payduedates");
									pay_due.setAttribute("lbidx", sqlDate.getString(1));
									pay_due.setAttribute("payment_due", sqlDate.getTimestamp(2).toString());
									trans.addContent(pay_due);
								}
							}
						}
					}

					List<?> notesXml = Note.getNotes(sql.getLong(1), "RET_TRANH", sParams.conn);
					for (int i = 0; i < notesXml.size(); i++) {
						trans.addContent((Element) notesXml.get(i));
					}

					// do references
					Element refs = new Element("refs");
					// ref1 to ref10 come from columns 25 to 34; only non-null values become child
					// elements.
					if (sql.getString(25) != null)
						refs.addContent(new Element("ref1").setAttribute("rcidx", sql.getString(25)));
					if (sql.getString(26) != null)
						refs.addContent(new Element("ref2").setAttribute("rcidx", sql.getString(26)));
					if (sql.getString(27) != null)
						refs.addContent(new Element("ref3").setAttribute("rcidx", sql.getString(27)));
					if (sql.getString(28) != null)
						refs.addContent(new Element("ref4").setAttribute("rcidx", sql.getString(28)));
					if (sql.getString(29) != null)
						refs.addContent(new Element("ref5").setAttribute("rcidx", sql.getString(29)));
					if (sql.getString(30) != null)
						refs.addContent(new Element("ref6").setAttribute("rcidx", sql.getString(30)));
					if (sql.getString(31) != null)
						refs.addContent(new Element("ref7").setAttribute("rcidx", sql.getString(31)));
					if (sql.getString(32) != null)
						refs.addContent(new Element("ref8").setAttribute("rcidx", sql.getString(32)));
					if (sql.getString(33) != null)
						refs.addContent(new Element("ref9").setAttribute("rcidx", sql.getString(33)));
					if (sql.getString(34) != null)
						refs.addContent(new Element("ref10").setAttribute("rcidx", sql.getString(34)));

					trans.addContent(refs);

					// do client
					if (sql.getString(7) != null) {
						// Both lookups leave their result in sParams.root, which is then moved
						// into the person element. When online with a non-negative client index, a
						// null result makes the whole load return false.
						Element person = new Element("person");
						person.setAttribute("peridx", sql.getString(7));

						if (RewardsUtils.usingCapillaryRewards() && ((PaSales) paBody).frParent.getCapillaryCustomer() != null) {
							person.setAttribute("capillaryId", sql.getString(47));
							person.setAttribute("capillaryPointBalance", sql.getString(48));
							((PaSales) paBody).frParent.getCapillaryCustomer().setExternalId(sql.getString(47));
							((PaSales) paBody).frParent.getCapillaryCustomer().setPointsBalance(sql.getDouble(48));
						}

						if (sql.getLong(7) >= 0 && sParams.checkIConn()) {
							sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("person", sql.getString(7)).getXML();
							if (sParams.root == null)
								return false;
						} else
							sParams.getXML(this, "person", sql.getString(7), false);

						// Failures while moving the person data are only logged, so the
						// transaction can still load with a bare person element.
						try {
							List<?> contents = sParams.root.getChildren();
							while (contents.size() > 0) {
								person.addContent(((Element)contents.get(0)).detach());
							}
							List<?> attributes = sParams.root.getAttributes();
							while (attributes.size() > 0) {
								person.setAttribute(((Attribute)attributes.get(0)).detach());
							}
						} catch (Exception ex) {
							PosUtils.logError(ex);
						}
						trans.addContent(person);
					}

					// do subtrans
					Element subtrans = new Element("subtrans");
					// The first row's subtrans is written here; the loop then adds one subtrans
					// for each remaining header row.
					subtrans.setAttribute("vhidx", sql.getString(1));
					subtrans.setAttribute("trand", sql.getTimestamp(13).toString());
					subtrans.setAttribute("tr_type", sql.getString(6));
					if (sql.getInt(15) != 0)
						subtrans.setAttribute("layby_cancel", sql.getString(15));
					if (sql.getInt(39) != 0)
						subtrans.setAttribute("cust_order_complete", sql.getString(39));
					if (sql.getString(11) != null)
						subtrans.setAttribute("docket_number", sql.getString(11));
					if (sql.getString(5) != null)
						subtrans.setAttribute("widx", sql.getString(5));
					trans.addContent(subtrans);
					while (sql.next()) {
						subtrans = new Element("subtrans");
						subtrans.setAttribute("vhidx", sql.getString(1));
						subtrans.setAttribute("trand", sql.getTimestamp(13).toString());
						subtrans.setAttribute("tr_type", sql.getString(6));
						if (sql.getString(11) != null)
							subtrans.setAttribute("docket_number", sql.getString(11));
						if (sql.getString(5) != null)
							subtrans.setAttribute("widx", sql.getString(5));
						if (sql.getInt(15) != 0)
							subtrans.setAttribute("layby_cancel", sql.getString(15));
						if (sql.getInt(39) != 0)
							subtrans.setAttribute("cust_order_complete", sql.getString(39));
						trans.addContent(subtrans);
					}

					// do payments
					if (StringUtils.isNullOrEmpty(paymentWhere)) {
						// Payments use the transaction's own filter unless the type-239 branch set
						// a separate one.
						paymentWhere = where;
					}
					try (SqlQuery sqlPay = new SqlQuery(sParams.conn,
							"SELECT R.VHIDX, RP.PAYMENT_TYPEIDX, RP.PAYMENT_AMOUNT, RP.CASHOUT_AMOUNT, R.TRAND, "
									+ "    RP.PAYMENT_NUMBER, RP.VOUCH_TYPEIDX, RP.EFTPOS_CARDTYPE, RP.EFTPOS_ACTYPE, RP.ORIG_EXPIRY_DATE, "
									+ "  RP.EXPIRY_DATE, RP.EFTPOS_STAN, RP.EFTPOS_REFERENCE, RP.EFTPOS_PROVIDER" + " FROM RET_TRANH R, RET_TRANP RP"
									+ " WHERE R.VHIDX = RP.VHIDX AND RP.\"ACTIVE\" = 1 AND " + paymentWhere
									+ " ORDER BY R.TRAND, R.VHIDX, RP.SEQUENCE_NUMBER")) {
						// Tenders are grouped into one payments element per VHIDX, relying on the
						// ORDER BY. For example, rows for headers 5, 5 and 9 give two payments
						// elements holding two tenders and one.
						Element payments = null;
						while (sqlPay.next()) {
							if (payments == null) {
								payments = new Element("payments");
								payments.setAttribute("trand", sqlPay.getTimestamp(5).toString());
								payments.setAttribute("vhidx", sqlPay.getString(1));
							} else if (!payments.getAttribute("vhidx").getValue().equals(sqlPay.getString(1))) {
								// A new VHIDX closes the current group; the last group is added
								// after the loop.
								trans.addContent(payments);
								payments = new Element("payments");
								payments.setAttribute("trand", sqlPay.getTimestamp(5).toString());
								payments.setAttribute("vhidx", sqlPay.getString(1));
							}
							Element tender = new Element("tender");
							if (sqlPay.getString(4) != null)
								tender.setAttribute("cashout_amount", sqlPay.getString(4));
							if (sqlPay.getString(6) != null)
								tender.setAttribute("payment_number", sqlPay.getString(6));
							if (sqlPay.getString(7) != null)
								tender.setAttribute("vouch_typeidx", sqlPay.getString(7));
							if (sqlPay.getString(8) != null)
								tender.setAttribute("eftpos_cardtype", sqlPay.getString(8));
							if (sqlPay.getString(9) != null)
								tender.setAttribute("eftpos_actype", sqlPay.getString(9));
							if (sqlPay.getString(10) != null)
								tender.setAttribute("orig_expiry_date", sqlPay.getTimestamp(10).toString());
							if (sqlPay.getString(11) != null)
								tender.setAttribute("expiry_date", sqlPay.getTimestamp(11).toString());
							if (sqlPay.getString(12) != null)
								tender.setAttribute("eftpos_stan", sqlPay.getString(12));
							if (sqlPay.getString(13) != null)
								tender.setAttribute("eftpos_reference", sqlPay.getString(13));
							if (sqlPay.getString(14) != null)
								tender.setAttribute("eftpos_provider", sqlPay.getString(14));
							tender.setAttribute("payment_typeidx", sqlPay.getString(2));
							tender.setText(sqlPay.getString(3));
							payments.addContent(tender);
						}
						if (payments != null)
							trans.addContent(payments);
					}

					// do styles ,including associated discounts and loyalty
					try (SqlQuery sqlStyle = new SqlQuery(sParams.conn,
							"SELECT RD.VHIDX, RD.SKUIDX, RD.QTY, RD.LINE_TYPE, RD.DISCOUNT_PER, "
									+ " RD.DISCOUNT_REASIDX, RD.LINE_CODE, RD.PRICE, RD.DESCRIP1, RD.DESCRIP2, RD.TAXPER, R.TRAND, RD.VSHIDX, RD.NET, RD.GVNUM, "
									+ " RD.GVGATE_ISDIGITAL, " 
									+ " RD.GVGATE_REC_EMAIL, RD.VOUCHER_GATEWAY_IDX, RD.DELIVER_WIDX, RD.PURCHASE_COST, RD.RET_REASIDX, RD.ORIG_EXPIRY_DATE, "
									+ " RD.EXPIRY_DATE, RD.ORIG_PRICE, RD.POS_MKDMSGIDX, RD.EXT_TAXRATE, RD.TAKEN, RD.PACKED, RD.ORIG_VSHIDX, "
									+ " RD.PROMOIDX, RD.OLD_HELD_VALUE, RD.OVERRIDE_SREPIDX, RD.GIFT_IDX, RD.TAX_DONOTREFRESH_FLAG, RD.COUPON_IDX, RD.PROMO_V"
									+ " FROM RET_TRANH R, RET_TRAND RD" 
									+ " WHERE R.VHIDX = RD.VHIDX AND RD.\"ACTIVE\" = 1 AND " + where + " ORDER BY R.TRAND, R.VHIDX, RD.SEQUENCE_NUMBER")) {
						// Line rows are grouped into a styles element per VHIDX in the same way;
						// with no rows, no styles element is added.
						if (sqlStyle.next()) {
							Element styles = new Element("styles");
							styles.setAttribute("trand", sqlStyle.getTimestamp("TRAND").toString());
							styles.setAttribute("vhidx", sqlStyle.getString("VHIDX"));
							Element style = new Element("style");
							if (sqlStyle.getString("LINE_CODE") != null)
								style.setAttribute("line_code", sqlStyle.getString("LINE_CODE"));
							if (sqlStyle.getString("TAXPER") != null)
								style.setAttribute("taxper", sqlStyle.getString("TAXPER"));
							style.setAttribute("price", sqlStyle.getString("PRICE"));
							if (sqlStyle.getString("ORIG_PRICE") != null)
								style.setAttribute("orig_price", sqlStyle.getString("ORIG_PRICE"));
							if (sqlStyle.getString("DESCRIP1") != null)
								style.setAttribute("descrip1", sqlStyle.getString("DESCRIP1"));
							if (sqlStyle.getString("DESCRIP2") != null)
								style.setAttribute("descrip2", sqlStyle.getString("DESCRIP2"));
							if (sqlStyle.getString("SKUIDX") != null)
								style.setAttribute("skuidx", sqlStyle.getString("SKUIDX"));
							if (sqlStyle.getString("VSHIDX") != null)
								style.setAttribute("vshidx", sqlStyle.getString("VSHIDX"));
							style.setAttribute("net", sqlStyle.getString("NET"));
							if (sqlStyle.getString("GVNUM") != null)
								style.setAttribute("gvnum", sqlStyle.getString("GVNUM"));
							if (sqlStyle.getString("VOUCHER_GATEWAY_IDX") != null)
								style.setAttribute("voucher_gateway_idx", sqlStyle.getString("VOUCHER_GATEWAY_IDX"));
							if (sqlStyle.getString("GVGATE_ISDIGITAL") != null)
								style.setAttribute("gvgate_isdigital", sqlStyle.getString("GVGATE_ISDIGITAL"));
							if (sqlStyle.getString("GVGATE_REC_EMAIL") != null)
								style.setAttribute("gvgate_rec_email", sqlStyle.getString("GVGATE_REC_EMAIL"));
							if (sqlStyle.getString("DELIVER_WIDX") != null)
								style.setAttribute("delto", sqlStyle.getString("DELIVER_WIDX"));
							if (sqlStyle.getString("PURCHASE_COST") != null)
								style.setAttribute("cost", sqlStyle.getString("PURCHASE_COST"));
							if (sqlStyle.getString("RET_REASIDX") != null)
								style.setAttribute("ret_reasidx", sqlStyle.getString("RET_REASIDX"));
							if (sqlStyle.getString("OVERRIDE_SREPIDX") != null)
								style.setAttribute("override_srepidx", sqlStyle.getString("OVERRIDE_SREPIDX"));
							if (sqlStyle.getString("ORIG_EXPIRY_DATE") != null)
								style.setAttribute("orig_expiry_date", sqlStyle.getTimestamp("ORIG_EXPIRY_DATE").toString());
							if (sqlStyle.getString("EXPIRY_DATE") != null)
								style.setAttribute("expiry_date", sqlStyle.getTimestamp("EXPIRY_DATE").toString());
							if (sqlStyle.getString("POS_MKDMSGIDX") != null)
								style.setAttribute("pos_mkdmsgidx", sqlStyle.getString("POS_MKDMSGIDX"));
							if (sqlStyle.getString("EXT_TAXRATE") != null)
								style.setAttribute("ext_taxrate", sqlStyle.getString("EXT_TAXRATE"));
							if (sqlStyle.getString("TAKEN") != null)
								style.setAttribute("taken", sqlStyle.getString("TAKEN"));
							if (sqlStyle.getString("PACKED") != null)
								style.setAttribute("packed", sqlStyle.getString("PACKED"));
							if (sqlStyle.getString("ORIG_VSHIDX") != null)
								style.setAttribute("orig_vshidx", sqlStyle.getString("ORIG_VSHIDX"));
							if (sqlStyle.getString("PROMOIDX") != null)
								style.setAttribute("promoidx", sqlStyle.getString("PROMOIDX"));
							if (sqlStyle.getString("OLD_HELD_VALUE") != null)
								style.setAttribute("old_held_value", sqlStyle.getString("OLD_HELD_VALUE"));
							if (sqlStyle.getString("GIFT_IDX") != null)
								style.setAttribute("gift_idx", sqlStyle.getString("GIFT_IDX"));
							if (sqlStyle.getString("TAX_DONOTREFRESH_FLAG") != null)
								style.setAttribute("tax_donotrefresh_flag", sqlStyle.getString("TAX_DONOTREFRESH_FLAG"));
							style.setText(sqlStyle.getString("QTY"));
							notesXml = Note.getNotes(sqlStyle.getLong("VSHIDX"), "RET_TRAND", sParams.conn);
							for (int i = 0; i < notesXml.size(); i++) {
								style.addContent((Element) notesXml.get(i));
							}
							styles.addContent(style);
							while (sqlStyle.next()) {
								if (!styles.getAttribute("vhidx").getValue().equals(sqlStyle.getString("VHIDX"))) {
									trans.addContent(styles);
									styles = new Element("styles");
									styles.setAttribute("trand", sqlStyle.getTimestamp("TRAND").toString());
									styles.setAttribute("vhidx", sqlStyle.getString("VHIDX"));
								}
								// Line types 6 and 7 become discount elements attached to the
								// styles group; type 7 is marked loyalty="true".
								if (sqlStyle.getInt("LINE_TYPE") != 6 // a standard line, not a discount or loyalty discount
										&& sqlStyle.getInt("LINE_TYPE") != 7) {
									style = new Element("style");
									if (sqlStyle.getString("LINE_CODE") != null)
										style.setAttribute("line_code", sqlStyle.getString("LINE_CODE"));
									if (sqlStyle.getString("TAXPER") != null)
										style.setAttribute("taxper", sqlStyle.getString("TAXPER"));
									style.setAttribute("price", sqlStyle.getString("PRICE"));
									if (sqlStyle.getString("ORIG_PRICE") != null)
										style.setAttribute("orig_price", sqlStyle.getString("ORIG_PRICE"));
									if (sqlStyle.getString("DESCRIP1") != null)
										style.setAttribute("descrip1", sqlStyle.getString("DESCRIP1"));
									if (sqlStyle.getString("DESCRIP2") != null)
										style.setAttribute("descrip2", sqlStyle.getString("DESCRIP2"));
									if (sqlStyle.getString("SKUIDX") != null)
										style.setAttribute("skuidx", sqlStyle.getString("SKUIDX"));
									if (sqlStyle.getString("VSHIDX") != null)
										style.setAttribute("vshidx", sqlStyle.getString("VSHIDX"));
									style.setAttribute("net", sqlStyle.getString("NET"));
									if (sqlStyle.getString("GVNUM") != null)
										style.setAttribute("gvnum", sqlStyle.getString("GVNUM"));
									if (sqlStyle.getString("DELIVER_WIDX") != null)
										style.setAttribute("delto", sqlStyle.getString("DELIVER_WIDX"));
									if (sqlStyle.getString("PURCHASE_COST") != null)
										style.setAttribute("cost", sqlStyle.getString("PURCHASE_COST"));
									if (sqlStyle.getString("RET_REASIDX") != null)
										style.setAttribute("ret_reasidx", sqlStyle.getString("RET_REASIDX"));
									if (sqlStyle.getString("OVERRIDE_SREPIDX") != null)
										style.setAttribute("override_srepidx", sqlStyle.getString("OVERRIDE_SREPIDX"));
									if (sqlStyle.getString("ORIG_EXPIRY_DATE") != null)
										style.setAttribute("orig_expiry_date",
												sqlStyle.getTimestamp("ORIG_EXPIRY_DATE").toString());
									if (sqlStyle.getString("EXPIRY_DATE") != null)
										style.setAttribute("expiry_date", sqlStyle.getTimestamp("EXPIRY_DATE").toString());
									if (sqlStyle.getString("POS_MKDMSGIDX") != null)
										style.setAttribute("pos_mkdmsgidx", sqlStyle.getString("POS_MKDMSGIDX"));
									if (sqlStyle.getString("EXT_TAXRATE") != null)
										style.setAttribute("ext_taxrate", sqlStyle.getString("EXT_TAXRATE"));
									if (sqlStyle.getString("TAKEN") != null)
										style.setAttribute("taken", sqlStyle.getString("TAKEN"));
									if (sqlStyle.getString("PACKED") != null)
										style.setAttribute("packed", sqlStyle.getString("PACKED"));
									if (sqlStyle.getString("ORIG_VSHIDX") != null)
										style.setAttribute("orig_vshidx", sqlStyle.getString("ORIG_VSHIDX"));
									if (sqlStyle.getString("PROMOIDX") != null)
										style.setAttribute("promoidx", sqlStyle.getString("PROMOIDX"));
									if (sqlStyle.getString("OLD_HELD_VALUE") != null)
										style.setAttribute("old_held_value", sqlStyle.getString("OLD_HELD_VALUE"));
									if (sqlStyle.getString("GIFT_IDX") != null)
										style.setAttribute("gift_idx", sqlStyle.getString("GIFT_IDX"));
									if (sqlStyle.getString("TAX_DONOTREFRESH_FLAG") != null)
										style.setAttribute("tax_donotrefresh_flag", sqlStyle.getString("TAX_DONOTREFRESH_FLAG"));
									style.setText(sqlStyle.getString("QTY"));
									notesXml = Note.getNotes(sqlStyle.getLong("VSHIDX"), "RET_TRAND", sParams.conn);
									for (int i = 0; i < notesXml.size(); i++) {
										style.addContent((Element) notesXml.get(i));
									}
									styles.addContent(style);
								} else {
									Element discount = new Element("discount");
									discount.setAttribute("loyalty",
											new Boolean(sqlStyle.getInt("LINE_TYPE") == 7).toString());
									if (sqlStyle.getString("LINE_CODE") != null)
										discount.setAttribute("line_code", sqlStyle.getString("LINE_CODE"));
									discount.setAttribute("reasonidx", sqlStyle.getString("DISCOUNT_REASIDX"));
									if (sqlStyle.getString("PROMOIDX") != null)
										discount.setAttribute("promoidx", sqlStyle.getString("PROMOIDX"));
									discount.setAttribute("net", sqlStyle.getString("NET"));
									discount.setText(sqlStyle.getString("DISCOUNT_PER"));
									if (sqlStyle.getString("VSHIDX") != null)
										discount.setAttribute("vshidx", sqlStyle.getString("VSHIDX"));
									if (sqlStyle.getString("ORIG_VSHIDX") != null)
										discount.setAttribute("orig_vshidx", sqlStyle.getString("ORIG_VSHIDX"));
									if (sqlStyle.getString("OLD_HELD_VALUE") != null)
										discount.setAttribute("old_held_value", sqlStyle.getString("OLD_HELD_VALUE"));
									if (sqlStyle.getString("OVERRIDE_SREPIDX") != null)
										discount.setAttribute("override_srepidx", sqlStyle.getString("OVERRIDE_SREPIDX"));
									if (sqlStyle.getString("DESCRIP1") != null)
										discount.setAttribute("descrip1", sqlStyle.getString("DESCRIP1"));
									if (sqlStyle.getString("DESCRIP2") != null)
										discount.setAttribute("descrip2", sqlStyle.getString("DESCRIP2"));
									if (sqlStyle.getString("COUPON_IDX") != null)
										discount.setAttribute("coupon_idx", sqlStyle.getString("COUPON_IDX"));
									if (sqlStyle.getString("PROMO_V") != null)
										discount.setAttribute("promo_v", sqlStyle.getString("PROMO_V"));

									styles.addContent(discount);
								}
							}
							trans.addContent(styles);
						}
					}
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			// Any exception, including one from the online calls, leaves trans named "error" with
			// the message, which populate(String) shows to the user.
			PosUtils.logError(e);
			trans.setName("error");
			trans.setAttribute("desc", e.getMessage());
			return false;
		}
	}

	public boolean populate(String docket) {
		return populate(docket, true);
	}

	/**
	 * Loads a docket from the local database, or failing that from the server, and populates the
	 * frame from it. The customer display shows its welcome message and is disabled during the
	 * load, then re-enabled in finally.
	 */
	public boolean populate(String docket, boolean showNotFoundErrors) {
		if (sParams.useDisplayDevice) {
			sParams.displayDevice.displayWelcomeMessage();
			sParams.displayDevice.setIsDisabled(true);
		}

		try {
			// Fewer than 4 characters cannot hold the three-character store prefix plus a docket.
			if (docket.length() < 4) {
				if (showNotFoundErrors) {
					DlgMessage.showMessage(this, StoreParams.res.getString("wrong_length_doc"),
							StoreParams.res.getString("Error_loading"), 0);
				}
				return false;
			}

			Element trans = new Element("transaction");
			if (!db_getTransActionXML(docket, trans)) {
				// A local error is reported and the load stops without trying online; a plain
				// not-found falls through to the server.
				if (trans.getName().equals("error")) // error loading from local db
				{
					Object[] objs = { trans.getAttribute("desc").getValue() };
					if (showNotFoundErrors) {
						DlgMessage.showMessage(this,
								MessageFormat.format(StoreParams.res.getString("error_msg_is"), objs),
								StoreParams.res.getString("Error_loading"), -1,
								0);
					}
					return false;
				}
				// try to load docket from the server
				sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("trans", docket).getXML();
				// A null reply (no result from the online query) fails quietly; a reply without
				// vhidx is treated as a missing docket.
				if (sParams.root == null) {
					return false;
				}

				if (sParams.root.getAttribute("vhidx") == null) {
					if (showNotFoundErrors) {
						DlgMessage.showMessage(this, StoreParams.res.getString("docket_not_found"),
								StoreParams.res.getString("Error_loading"), 0);
					}
					return false;
				}

				// Moving each child and attribute detaches it from sParams.root, so the lists
				// shrink until empty.
				List<?> contents = sParams.root.getChildren();
				while (contents.size() > 0) {
					trans.addContent(((Element)contents.get(0)).detach());
				}
				List<?> attributes = sParams.root.getAttributes();
				while (attributes.size() > 0) {
					trans.setAttribute(((Attribute)attributes.get(0)).detach());
				}
			}
			// A failed populate voids the frame so no partial transaction is left on screen.
			if (populate(trans))
				return true;
			else {
				voidTrans(false);
				return false;
			}
		} finally {
			if (sParams.useDisplayDevice) {
				sParams.displayDevice.setIsDisabled(false);
			}
		}
	}

	/**
	 * Copies identifiers and notes from transaction XML into the frame after voiding it. XML
	 * without vhidx is rejected; a badly formed number returns false after logging.
	 */
	public boolean populate(Element trans) {
		if (trans == null || trans.getAttribute("vhidx") == null) {
			return false;
		} else {
			try {
				// Voiding first drops earlier notes and releases screen locks; sales frames use
				// their own void with fixed flags.
				if (this instanceof FrSales)
					((FrSales) this).voidTrans(false, true, false);
				else
					voidTrans(false);
				vhidx = trans.getAttribute("vhidx").getLongValue();
				if (trans.getAttribute("sordidx") != null)
					sordidx = trans.getAttribute("sordidx").getLongValue();
				if (trans.getAttribute("docket_number") != null)
					docknum = trans.getAttribute("docket_number").getValue();
				if (trans.getAttribute("trans_number") != null)
					transnum = trans.getAttribute("trans_number").getValue();
				if (trans.getAttribute("owner_trading_currency_code") != null)
					ownerCurrency = trans.getAttribute("owner_trading_currency_code").getValue();
				if (trans.getAttribute("partial_click_and_collect_allowed") != null) {
					transactionAvailable = true;
					partialCCAllowed = trans.getAttribute("partial_click_and_collect_allowed").getIntValue() == 1;
				}
				setTransType(trans.getAttribute("tr_type").getIntValue());
				// vhidx_local must be exactly "true". The note types get both the index and this
				// flag, so new notes attach to the right record.
				boolean local = trans.getAttribute("vhidx_local") != null
						&& trans.getAttribute("vhidx_local").getValue().equals("true");
				// populate idxs in all note types
				for (int i = 0; i < noteTypes.size(); i++) {
					noteTypes.elementAt(i).setKeyIdx(vhidx, local);
				}
				// Only direct note children of the transaction go through here; line-level notes
				// stay inside their style elements.
				addNotes(noteTypes, trans.getChildren("note"));
			} catch (DataConversionException e) {
				PosUtils.logError(e);
				return false;
			}
			return true;
		}
	}

	/**
	 * Notes that Note.createNote cannot map to one of the types are skipped. notesSet runs once at
	 * the end so subclasses can update their display.
	 */
	protected void addNotes(Vector<NoteType> pnoteTypes, List<?> notesXml) {
		for (int i = 0; i < notesXml.size(); i++) {
			Element noteXml = (Element) notesXml.get(i);
			Note note = Note.createNote(noteXml, pnoteTypes);
			if (note != null)
				notes.add(note);
		}
		notesSet();
	}

	protected void setEditable(boolean peditable) {
		editable = peditable;
	}

	/**
	 * Runs a history search. All-store searches need security and a connection; a filter dialog
	 * builds the extra WHERE text, and the chosen result is loaded through the controller.
	 */
	protected void search(boolean allStores) {
		StringBuffer sbFilter = new StringBuffer();
		if (allStores && !hasSecurity(11151L, 0))

			DlgMessage.showMessage(this, 
				StoreParams.res.getString("no_security"),
				StoreParams.res.getString("Insufficient_security"), 
				-1, 0);

		else if (allStores && !sParams.checkIConn())

			DlgMessage.showMessage(this, 
				StoreParams.res.getString("must_be_online"),
				StoreParams.res.getString("Offline"), 
				-1, 0);
		else {
			HistoryOptions options = new HistoryOptionsBuilder()
					.transactionNumber()
					.referenceNumber()
					.phone()
					.firstname()
					.surname()
					.deliveryAddress()
					.productCode()
					.transactionDates()
					.cartonNumber()
					.build();
			StringBuffer result = new StringBuffer();
			PosDialog histFilter = 
					new DlgHistoryFilter(
							this,
							StoreParams.res.getString("History_Search_Filter"),
							sParams.checkIConn(),
							options, 
							sbFilter, 
							result
						);
			histFilter.setVisible(true);
			// Only the "OK" result continues; any other result, such as a cancel, leaves the frame
			// unchanged.
			if (result.toString().equals("OK")) {
				setCursor(StoreParams.waitCursor);
				// All-store and own-store searches each reuse their own shared search field from
				// the store parameters.
				BJTextField searchField = allStores ? sParams.tfHistAll : sParams.tfHistStore;
				// Online searches go to the server cache on the first use of a field and only
				// replace the WHERE text after that. All-store searches still stay limited to this
				// store for one transaction type.
				if (sParams.checkIConn()) {
					String sExtraWhere = "H.VHIDX = H.VHIDX AND H.\"ACTIVE\" > 0 AND decode(H.TR_TYPE, 614, H.NOTES1, NULL) IS NULL AND " 
											+ "( (H.TR_TYPE = 249 AND NVL(H.TRANSFER_COMPLETE_FLAG, 0) = 0) " + "OR H.TR_TYPE <> 249) AND "
											+ " H.TR_TYPE != 691 " 
											+ (allStores ? " AND (H.WIDX = " + sParams.getStoreIdx() + " OR H.TR_TYPE != 564) "
													: " AND H.WIDX = " + sParams.getStoreIdx());
					if (searchField.getToServ() == null) {
						searchField.setCache(
								sParams.cacher, 
								sParams.iconn, 
								265L,
								"382,367,368,369,370,371,372,375,861,961",
								"",
								sExtraWhere + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL
								);		
					} else {
						searchField.setWhere(sExtraWhere + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
					}
				} else {
					// Offline searches use local tables joined to the first detail line, SKU,
					// style and person, so product and name filters still work.
					String sExtraWhere = "H.COMPLETE > 0 AND H.\"ACTIVE\" > 0 AND (H.TR_TYPE != 614 OR H.NOTES1 IS NULL) AND H.TR_TYPE != 691";
					if (searchField.getCacher() != null && searchField.getToServ() == null) {
						searchField.setWhere(sExtraWhere + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
					} else {
						searchField.setCache(
								sParams.cacher, 
								661L, 
								"922,923,924",
								"RET_TRANH H LEFT JOIN RET_TRAND D ON " 
								+ "D.VHIDX = H.VHIDX AND D.SEQUENCE_NUMBER = 0 " 
								+ "LEFT JOIN SKU ON SKU.SKUIDX = D.SKUIDX " 
								+ "LEFT JOIN CLR ON CLR.CLRIDX = SKU.CLRIDX "
								+ "LEFT JOIN STYLE S ON S.STYLEIDX = CLR.STYLEIDX " 
								+ "LEFT JOIN PERSON P ON P.PERIDX = H.CLIENTIDX", 
								sExtraWhere+ sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL
							);
					}

				}
				setCursor(StoreParams.normalCursor);
				searchField.clear();
				// If the connection drops during the search, the user is told the online search
				// failed.
				boolean wasOnline = sParams.checkIConn();
				searchField.doSearch(this);
				if (wasOnline && !sParams.checkIConn())
					DlgMessage.showMessage(this, StoreParams.res.getString("online_search_error"),
							StoreParams.res.getString("Error"), -1, 0);

				// An empty field means nothing was chosen. Otherwise the first character of the
				// text is dropped and the rest, with the index, goes to the controller.
				if (!searchField.getText().equals("")) {
					setCursor(StoreParams.waitCursor);
					menu.populate(this, (int) searchField.getidx(), searchField.getText().substring(1));
					setCursor(StoreParams.normalCursor);
				}

			}
		}
	}
	
	/**
	 * Reports whether any showing window owned by this window, at any depth, is one of the listed
	 * kinds. Hidden windows are skipped along with the windows they own.
	 */
	protected static boolean isTimeoutDisabled(Window window) {
		Window[] ownedWindows = window.getOwnedWindows();
		for (Window ownedWindow : ownedWindows) {
			if (!ownedWindow.isShowing()) continue;
			else if (
					ownedWindow instanceof RemPosReport
					|| ownedWindow instanceof searchFrame
					|| ownedWindow instanceof Receipt
					|| ownedWindow instanceof EODReport
					|| ownedWindow instanceof DlgMessage
					|| ownedWindow instanceof DlgImportAPNs
					|| ownedWindow instanceof PosDateSearch
					|| ownedWindow instanceof DlgOmneoPerson
					|| ownedWindow instanceof DlgManualLoyaltyDiscount
					|| ownedWindow instanceof DlgPacking
					|| ownedWindow instanceof DlgBookingSummary
					|| (Object) ownedWindow instanceof BasicDialog
			) {
				return true;
			} else if (isTimeoutDisabled(ownedWindow)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks only windows owned directly by this frame, not their children.
	 */
	protected boolean isModalChildVisible() {
		Window[] ownedWindows = getOwnedWindows();
		for (Window ownedWindow : ownedWindows) {
			if (ownedWindow.isShowing() 
					&& ownedWindow instanceof JDialog 
					&& ((JDialog)ownedWindow).isModal()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The dialog edits notes in place. Afterwards only new notes with a non-zero key index are
	 * saved; notes made before the transaction has an index wait for finishTransaction.
	 */
	public void setNotes(Vector<NoteType> pnoteTypes) {
		if ((pnoteTypes.size() > 0) || (notes.size() > 0)) {
			DlgNotes dlgNotes = new DlgNotes(
					this, 
					StoreParams.res.getString("Notes"), 
					true,
					getUser(), 
					notes, 
					pnoteTypes, 
					false
				);
			dlgNotes.setVisible(true);
			try {
				for (int i = 0; i < notes.size(); i++) {
					Note note = notes.elementAt(i);
					if (note.nLogidx == 0 && note.noteType.getKeyIdx() != 0) // not already saved or new
					{
						note.db_save();
					}
				}
			} catch (SQLException ex) {
				PosUtils.logError(ex);
			}
			notesSet();
		}
	}

	/**
	 * Disposing through the plain method shuts the application down when this was the last frame.
	 */
	public void dispose() {
		dispose(true);
	}

	/**
	 * Undoes jbInit's registrations and removes the frame from the controller. The controller is
	 * shut down only when asked and no frames remain.
	 */
	public void dispose(boolean shutdownIfLastFrame) {
		// Clears the PersonCrypt callback so it no longer refers to this frame's menu item.
		PersonCrypt.getInstance().SetAcquiredAction(menuPersonOfflineKey, null);
		clearScreenLocks();
		DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
		sParams.getStatusListener().unregisterListener(this);
		paHead.close();
		
		if(sParams.bUsingFingerprintLogin)
			sParams.FingerprintProvider.unregisterFingerprintListener(this);
		
		menu.frames.removeElement(this);
		
		// The controller's open frame is cleared only when it is this one.
		if (this.equals(menu.getOpenFrame())) {
			menu.setOpenFrame(null);
		}
		
		super.dispose();
		if (shutdownIfLastFrame && menu.frames.size() == 0)
			menu.shutdown();
	}

	public void setLastAction() {
		lastActionTime = new Date().getTime();
	}

	/**
	 * Epoch milliseconds of the last user activity, or Long.MAX_VALUE when there has been none
	 * since the frame was built.
	 */
	protected long getLastAction() {
		return lastActionTime;
	}

	/**
	 * Opens the cash drawer after asking for a reason. A cancelled dialog or a training user does
	 * nothing; otherwise a header row is recorded, the drawer opens and a docket may print.
	 */
	private void openTill() {
		if (!hasSecurity(11130L, 0))

			DlgMessage.showMessage(this, 
				StoreParams.res.getString("no_security"),
				StoreParams.res.getString("Insufficient_security"), 
				-1, 0);
		else {
			StringBuffer reasonIdx = new StringBuffer("-1");
			StringBuffer reasonNotes = new StringBuffer();
			DlgReason dlgReason = new DlgReason(
					this, 
					StoreParams.res.getString("Open_Till"),
					true, 
					399L, 
					reasonIdx, 
					reasonNotes, 
					true, 
					"", 
					false
				);
			dlgReason.setVisible(true);
			long transIdx = 0;

			// "-1" left in reasonIdx means the reason dialog was cancelled.
			if (!reasonIdx.toString().equals("-1") && !getUser().isTraningUser()) {
				try {
					try (Statement stmt = sParams.getStmt()) {
						// The new header index comes from the sequence before the docket number is
						// taken, and transIdx stays 0 if either step throws.
						transIdx = sParams.nextVal("XRET_TRANH");

						String docknum = PosUtils.StringToSqlString(PosUtils.padZeroes(
								sParams.getNextDocketNum("PosFrame.openTill, Screen: "
								+ PosMenuController.getScreenName(frameType)), 8));

						stmt.executeUpdate(
								"INSERT INTO RET_TRANH"
								+ "(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRAND, TILL_NUMBER, "
								+ " FREASIDX, NOTES1, SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, "
								+ "TRANSMEMIDX, DOCKET_NUMBER, COMPLETE, SALE_DATE ) VALUES( "
								+ transIdx
								+ ", " + 620 + ", 1, " 
								+ sParams.getStoreIdx() 
								+ ", CURRENT_TIMESTAMP, " 
								+ " " + PosUtils.StringToSqlString(sParams.tillnum) 
								+ ", " + reasonIdx.toString() 
								+ ", " + PosUtils.StringToSqlString(reasonNotes.toString())
								+ ", " + getUser().getPeridx() 
								+ ", " + getUser().getMemidx() 
								+ ", " + getUser().getPeridx() 
								+ ", " + getUser().getMemidx()
								+ ", " + docknum 
								+ ", 1, TRUNC_DATE(current_timestamp) ) ");
						// Copies the store's references onto the new header and then queues the
						// row for sync with yTabInsert.
						Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(),
								23L, "RET_TRANH", "VHIDX", transIdx);
						sParams.yTabInsert("RET_TRANH", "VHIDX", "" + transIdx);
					}
				} catch (Exception ex) {
					PosUtils.logError(ex);
				}
				// The drawer opens even when recording failed, since database errors above are
				// only logged.
				OpenCashDrawer o = new OpenCashDrawer(sParams.printerPort, "");
				o.start();
				// A docket prints only when a header row was created and the setting asks for it.
				if (transIdx != 0
						&& SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PRINT_DOCKET_ON_OPEN_TILL)) {

					Receipt receipt;
					// Print docket;
					receipt = new Receipt(this, StoreParams.res.getString("Printing_Receipt"), false,
							sParams.getDocketConnection(), transIdx, false);
					receipt.PrintOpenTillDocket();

				}
			}
		}
	}

	/**
	 * Called after finishing on frame types 1, 8, 10 and 12.
	 */
	protected void checkTillAmts() {
		PayTypes.checkTotals(this);
	}

	// Forwards key events to this frame while it is active
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Returning false lets the focus manager go on delivering the key to the focused component
		// as usual.
		if (isActive())
			processKeyEvent(e);
		return false;
	}

	/**
	 * Creates the image dialog on first use, with a per-till settings file; later calls only hide
	 * or show it. Each show also calls refreshImage.
	 */
	public void ToggleImage() {
		if (dlgImage == null) {
			dlgImage = new DlgImage(this, StoreParams.res.getString("Image"),
					sParams.productImagePath + sParams.tillnum + "Image.ini", false);
			dlgImage.setVisible(true);
			refreshImage();
		} else if (dlgImage.isVisible()) {
			dlgImage.setVisible(false);
		} else {
			dlgImage.setVisible(true);
			refreshImage();
		}
	}

	/**
	 * Budget data is loaded again on every show. A failed load disposes the dialog and sets the
	 * field to null, so the next toggle starts fresh.
	 */
	public void ToggleBudget() {
		if (dlgBudget == null) {
			dlgBudget = new DlgBudget(this, StoreParams.res.getString("Store_Budget"), true);
			if (!dlgBudget.populateBudget()) {
				dlgBudget.dispose();
				dlgBudget = null;
			} else {
				dlgBudget.setVisible(true);
			}
		} else if (dlgBudget.isVisible()) {
			dlgBudget.setVisible(false);
		} else {
			if (!dlgBudget.populateBudget()) {
				dlgBudget.dispose();
				dlgBudget = null;
			} else {
				dlgBudget.setVisible(true);
			}
		}
	}

	/**
	 * A stopped slideshow is not restarted; a new one replaces it.
	 */
	public void ToggleSlideshow() {
		if (slideShow == null) {
			slideShow = new SlideShow(this, sParams);
			slideShow.start();
		} else if (slideShow.isRunning()) {
			slideShow.endSlidShow();
		} else {
			slideShow = new SlideShow(this, sParams);
			slideShow.start();
		}
	}

	public void ChangeImage(String sStyleCode, String sStyleName) {
		if (dlgImage != null && dlgImage.isVisible()) {
			String sFileName = null;
			String sTitle = null;
			// A non-empty style code maps to <image path><code>.jpg; for example, code "AB12"
			// gives productImagePath + "AB12.jpg".
			if (sStyleCode != null && sStyleCode.length() > 0) {
				sFileName = sParams.productImagePath + sStyleCode + ".jpg";
				sTitle = StoreParams.res.getString("Style") + " " + sStyleCode + " - " + sStyleName;
			} else {
				sFileName = ""; // show "no image available"
				sTitle = StoreParams.res.getString("Image");
			}
			dlgImage.setImage(sFileName, sTitle);
			dlgImage.repaint();
		}
	}

	public Vector<Note> getNotes() {
		return notes;
	}

	public Color getDefaultColor() {
		return defaultColor;
	}

	//implement IStatusListener (only set status) call back.
		public void statusChanged(boolean status)
		{
			// Runs from the status listener registered in jbInit whenever the connection state
			// changes.
			setStatus(status);
		}
		

	public boolean getPromotionsEnabled() {
		return promotionsEnabled;
	}

	public void setPromotionsEnabled(boolean value) {
		promotionsEnabled = value;
	}


	@Override
	public void onFingerPrintScanned(String key) {
		// Only the active frame reacts; it first logs off any signed-in user, then signs in the
		// scanned identity.
		if (this.isActive())
		{
			// log off the current user
			if (isLoggedIn(false))
				this.paHead.logoff();

			// The header shows "Scanning" while the fingerprint login runs.
			paHead.setLabelsForScanning(StoreParams.res.getString("Scanning"));
			setLastAction();
			paHead.loginWithFingerprint(key);
		}
		
	}
	
	public TaxMenu getTaxMenu() {
		return taxMenu;
	}

	public boolean isTaxLookupDisabled() {
		return taxLookupDisabledForTransaction || taxLookupDisabledForSession;
	}

	/**
	 * Refreshes the tax menu, when there is one, so its state matches the flag.
	 */
	public void setTaxLookupDisabledForTransaction(boolean taxLookupDisabledForTransaction) {
		this.taxLookupDisabledForTransaction = taxLookupDisabledForTransaction;
		if (getTaxMenu() != null) {
			getTaxMenu().refreshMenu();
		}
	}

	/**
	 * Setting the session flag also sets the transaction flag to the same value, so clearing the
	 * session also re-enables lookup for the current transaction.
	 */
	public void setTaxLookupDisabledForSession(boolean taxLookupDisabledForSession) {
		this.taxLookupDisabledForSession = taxLookupDisabledForSession;
		this.taxLookupDisabledForTransaction = taxLookupDisabledForSession;

		if (getTaxMenu() != null) {
			getTaxMenu().refreshMenu();
		}
	}

	protected boolean getTaxLookupDisabledForSession() {
		return taxLookupDisabledForSession;
	}

	/**
	 * True when setup chose either alternative person screen, whether or not it is currently
	 * switched off.
	 */
	public boolean isUsingAlternativePersonMaint() {
		return usingOmneoPersonMaint || usingCapillaryMicrosite;
	}

	/**
	 * Each check needs both the "using" flag and the "enabled" flag for its screen.
	 */
	public boolean isAlternativePersonMaintEnabled() {
		return isOmneoPersonMaintEnabled() || isCapillaryPersonMaintEnabled();
	}

	public boolean isOmneoPersonMaintEnabled() {
		return usingOmneoPersonMaint && omneoPersonMaintIsEnabled;
	}

	public boolean isCapillaryPersonMaintEnabled() {
		return usingCapillaryMicrosite && capillaryMicrositeIsEnabled;
	}

	public void setCapillaryCustomer(CapillaryCustomer customer) {
		capillaryCustomer = customer;
	}

	public CapillaryCustomer getCapillaryCustomer() {
		return capillaryCustomer;
	}
	
	public User getUser() {
		return user;
	}

	/**
	 * lastLoggedInUser follows every change of user until clearLastLoggedInUser drops it.
	 */
	public void setUser(User user) {
		this.user = user;
		this.lastLoggedInUser = user;
	}
	
	public User getLastLoggedInUser() {
		return lastLoggedInUser;
	}
	
	public void clearLastLoggedInUser() {
		lastLoggedInUser = null;
	}

	/**
	 * Claims a row lock for a transaction, with the number and type upper-cased. A lock already
	 * held by this till and screen type counts as success; a lock held elsewhere offers Retry or
	 * cancel.
	 */
	public boolean lockTransaction(String transNumber, String displayTransNumber, int transType) {
		transNumber = StringUtils.nullToEmpty(transNumber).toUpperCase();
		displayTransNumber = StringUtils.nullToEmpty(displayTransNumber).toUpperCase();

		try (
				PreparedStatement stmt = sParams.conn.prepareStatement(
					"SELECT TILL_NUMBER, SCREEN_NAME, SCREEN_TYPE FROM TRANS_LOCK WHERE TRANS_NUMBER = ? AND TRANS_TYPE = ?");
		) {
			stmt.setString(1, transNumber);
			stmt.setInt(2, transType);

			// Each Retry (response 0) runs the query again; any other response, including closing
			// the dialog, returns false.
			while (true) {
				try (ResultSet r = stmt.executeQuery()) {
					if (r.next()) {
						// The match is by till number and screen type, so another frame of the
						// same type on this till also counts as the owner.
						if (r.getString("TILL_NUMBER").equals(sParams.tillnum.toUpperCase()) 
								&& r.getInt("SCREEN_TYPE") == frameType) {
							return true;
						} else {
							DlgMessage dlgMessage =	new DlgMessage(
									this,
									MessageFormat.format(SP.getRS("Transaction_Lock_Message"),
									displayTransNumber,
									r.getString("TILL_NUMBER"),
									"\n",
									r.getString("SCREEN_NAME")),
									SP.getRS("Transaction_Lock_Title"),
									2,
									0
								);

							// The OK button is relabelled Retry, and closing the dialog gives the
							// same result as the second button.
							dlgMessage.getOkButton().setText(SP.getRS("Retry"));
							dlgMessage.setCloseAction(2);

							int response = dlgMessage.showMessage();
							if (response != 0) {
								return false;
							} else {
								continue;
							}
						}
					} else {
						// No lock exists, so one is inserted recording the screen type, title and
						// till.
						try (PreparedStatement insert = sParams.conn.prepareStatement(
								"INSERT INTO TRANS_LOCK(TRANS_NUMBER, TRANS_TYPE, SCREEN_TYPE, SCREEN_NAME, TILL_NUMBER, LOCK_DATE)"
										+ " VALUES(?, ?, ?, ?, ?, CURRENT_TIMESTAMP)")) {
							insert.setString(1, transNumber);
							insert.setInt(2, transType);
							insert.setInt(3, frameType);
							insert.setString(4, title);
							insert.setString(5, sParams.tillnum.toUpperCase());
							insert.executeUpdate();
							return true;
						}
					}
				}
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}

		// Also reached when any SQL step throws: the error is logged and the method returns true.
		return true;
	}

	/**
	 * Called from voidTrans and dispose; it releases every lock this till holds for this screen
	 * type.
	 */
	public void clearScreenLocks() {
		try {
			try (PreparedStatement stmt = sParams.conn.prepareStatement(
					"DELETE FROM TRANS_LOCK WHERE SCREEN_TYPE = ? AND TILL_NUMBER = ?")) {
				stmt.setInt(1, frameType);
				stmt.setString(2, sParams.tillnum.toUpperCase());
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}

	/**
	 * Releases one lock held by this till and screen. The transaction number is bound exactly as
	 * given, without the upper-casing that lockTransaction applies before storing it.
	 */
	public void clearLock(String transnum, int transType) {
		try {
			try (PreparedStatement stmt = sParams.conn.prepareStatement(
					"DELETE FROM TRANS_LOCK WHERE TRANS_NUMBER = ? AND TRANS_TYPE = ?" +
					"AND SCREEN_TYPE = ? AND TILL_NUMBER = ?")) {
				stmt.setString(1, transnum);
				stmt.setInt(2, transType);
				stmt.setInt(3, frameType);
				stmt.setString(4, sParams.tillnum.toUpperCase());
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}

}
