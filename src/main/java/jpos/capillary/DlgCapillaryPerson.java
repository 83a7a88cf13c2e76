/*
 * Runs a modal dialog hosting a member-profile web page where the operator picks, views or creates
 * a loyalty customer, and hands the choice back to the POS. init() sets up the embedded browser,
 * exposes JavaBridge as window.storeportal, records main-frame load failures and registers the
 * dialog as a global key dispatcher. loadPage() opens the page. Bridge callbacks set the person
 * fields and hide the dialog, ending the modal show, after which the results are read through
 * hasFailedToLoad(), isPersonSelected(), getPersonId(), getExternalId() and getDocketNumber().
 * memberProfile_loadNewCustomer only stores JSON, which getCapillaryCustomer() parses later.
 * close() disposes the browser and removes the dispatcher, and AutoCloseable lets the dialog be
 * used in try-with-resources.
 */
package jpos.capillary;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;

import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.logging.Level;

import javax.swing.JDialog;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.RestRequest;
import jpos.SP;
import jpos.browser.BrowserControl;
import jpos.logging.RollingLog;

public class DlgCapillaryPerson     extends JDialog
                                    implements AutoCloseable,
                                    KeyEventDispatcher{

    private String baseUrl;    
    private BrowserControl browserControl;
    private String username;
    private String password;

    /**
     * Set from the database lookup of the external ID; a negative value is treated as a failed
     * lookup.
     */
    private long peridx;
    private String externalId;
    private String docketNumber;
    private String custJson;

    private CapillaryCustomer customer;    

    private PosFrame parent;
    
    /**
     * failedToLoad is set only by a main-frame load failure. personSelected becomes true only when
     * an external ID resolves to a non-negative peridx.
     */
    private boolean failedToLoad = false;
    private boolean personSelected = false;
    
    public DlgCapillaryPerson(PosFrame parent) {        
        // The title shows the loading text until TitleChanged replaces it with the page title.
        super(parent, SP.getRS("Loading_dots"), true);
        this.parent = parent;        
        init();                
    }
    
    private void init() {

        // Escape hides the dialog. Key events reach this listener through dispatchKeyEvent below,
        // which forwards them while the dialog is active.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    setVisible(false);
                }
            }
        });                

        // The dispatcher is global; close() removes it again, otherwise the focus manager keeps
        // calling this dialog.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);

        CapillaryLoyaltySetup setup = new CapillaryLoyaltySetup();
        baseUrl = RestRequest.formatBaseURL(setup.getPersonScreenUrl());
        username = setup.getUsername();
        password = CapillaryUtils.getMd5Password(setup.getPassword());

        RollingLog.log(RollingLog.LogType.CAPILLARY, Level.CONFIG, String.format("Capillary PersonScreen URL : %s", setup.getPersonScreenUrl()));
        RollingLog.log(RollingLog.LogType.CAPILLARY, Level.CONFIG, String.format("Capillary LoayalityAPI URL : %s", setup.getLoyaltyApiUrl()));

        browserControl = new BrowserControl();
        // Each frame gets its own JavaBridge as window.storeportal before its scripts run, so page
        // scripts can call the memberProfile_ methods.
        browserControl.getBrowser().set(InjectJsCallback.class, (params) ->
        {
            JsObject value = (JsObject) params.frame().executeJavaScript("window");
            value.putProperty("storeportal", new JavaBridge());

            return InjectJsCallback.Response.proceed();
        });

        // Only a main-frame failure counts. Failures in subframes are ignored, and hiding the
        // dialog ends the modal show so the caller can check hasFailedToLoad().
        browserControl.getBrowser().navigation().on(FrameLoadFailed.class, event -> {
            if (event.frame().isMain()) {
                failedToLoad = true;
                setVisible(false);
            }
        });
        
        browserControl.getBrowser().on(TitleChanged.class, event -> {
            this.setTitle(event.browser().title());
        });

        add(browserControl);
        
        // The width is 80% of the usable screen and the height is all of it; for example, bounds
        // of 1920x1040 give a 1536x1040 dialog.
        Rectangle screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        setSize((int)(screenSize.width * 0.8),screenSize.height);
                
        browserControl.initialiseSplitterPosition(screenSize.height);

        PosUtils.centreWindow(this);
    }

    /**
     * Fills the person from the POS side by looking up the card number as the external ID;
     * personSelected is left unchanged.
     */
    public void setPersonFromAp21(long peridx) {
        this.peridx = peridx;
        externalId = CapillaryUtils.getCardNumberFromDatabase(peridx);
    }

    /**
     * Called by the addToSale and loadTransaction callbacks; an unmatched external ID shows an
     * error and leaves personSelected false.
     */
    private void setPersonFromCapillary(String externalId) {
        this.externalId = externalId;
        //get the peridx..
        peridx = CapillaryUtils.getPeridxFromDatabase(externalId);
        if (peridx < 0) {
            personSelected = false;
            DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetExternalId"), SP.getRS("capillary_failed_title"), 0);
        } else {
            personSelected = true;
        }
    }

    /**
     * A null parse result or an unsuccessful status clears the selection and returns before
     * customer is changed; otherwise the customer's external ID is resolved to a peridx and a
     * confirmation is shown.
     */
    private void setPersonFromCapillaryCust(String custJson) {
        CapillaryResult  capillaryResult = CapillaryUtils.loadCapillaryResult(custJson);
        if (capillaryResult == null) {
            personSelected = false;
            DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetCustomer"), SP.getRS("capillary_failed_title"), 0);
            return;
        }
        if (!capillaryResult.response.status.success) {
            personSelected = false;
            DlgMessage.showMessage(this, capillaryResult.response.status.message, SP.getRS("capillary_failed_title"), 0);
            return;
        }

        customer = CapillaryUtils.getCapillaryCustomer(capillaryResult);

        externalId = customer.getExternalId();
        peridx = CapillaryUtils.getPeridxFromDatabase(externalId);
        if (peridx < 0) {
            personSelected = false;
            DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetExternalId"), SP.getRS("capillary_failed_title"), 0);
        } else {
            personSelected = true;
            DlgMessage.showMessage(this, "Capillary external ID has been sent to Ap21 POS: ID = " + externalId);
        }
    }

    /**
     * Unlike setPersonFromCapillaryCust, a successful lookup here leaves personSelected unchanged
     * and shows no confirmation.
     */
    private void setPersonFromCapillaryCustNew(String custJson) {
        CapillaryResult  capillaryResult = CapillaryUtils.loadCapillaryResult(custJson);
        if (capillaryResult == null) {
            personSelected = false;
            DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetCustomer"), SP.getRS("capillary_failed_title"), 0);
            return;
        }
        if (!capillaryResult.response.status.success) {
            personSelected = false;
            DlgMessage.showMessage(this, capillaryResult.response.status.message, SP.getRS("capillary_failed_title"), 0);
            return;
        }

        customer = CapillaryUtils.getCapillaryCustomer(capillaryResult);

        externalId = customer.getExternalId();
        peridx = CapillaryUtils.getPeridxFromDatabase(externalId);
        if (peridx < 0) {
            personSelected = false;
            DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetExternalId"), SP.getRS("capillary_failed_title"), 0);
        }
    }

    public long getPersonId() {
        return peridx;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getDocketNumber() {
        return docketNumber;
    }

    public String getCustomerJson() {
        return custJson;
    }

    // converts the customer json received from the browser into a capillary customer.
    public CapillaryCustomer getCapillaryCustomer() {
        // Each call parses the stored custJson again; when parsing or the status check fails, the
        // previously set customer is returned unchanged.
        setPersonFromCapillaryCustNew(custJson);
        return customer;
    }
    
    /**
     * Only the till and password are sent; the person is chosen on the page itself.
     */
    public void loadPage() {
        String url = baseUrl;        
        url += "?till=" + username;
        url += "&password=" + password;

        browserControl.loadURL(url);        
    }    
    
    public boolean hasFailedToLoad() {
        return failedToLoad;
    }
    
    public boolean isPersonSelected() {
        return personSelected;
    }
    
    public class JavaBridge {

        @JsAccessible
        public void memberProfile_addToSale(String externalId) {
            setPersonFromCapillary(externalId);
            setVisible(false);
        }

        @JsAccessible
        public void memberProfile_returnToPOS() {
            //just exit...
            setVisible(false);
        }

        @JsAccessible
        public void memberProfile_loadTransaction(String externalId, String transactionId) {
            // The transaction ID is kept as the docket number before the person is resolved, even
            // if the external ID lookup then fails.
            docketNumber = transactionId;
            setPersonFromCapillary(externalId);
            setVisible(false);
        }

        @JsAccessible
        public void memberProfile_loadNewCustomer(String customerJson) {
            //only keep the json here; it is converted later by getCapillaryCustomer().
            RollingLog.log(RollingLog.LogType.CAPILLARY, Level.CONFIG, String.format("Cap Cust response : %s", customerJson));
            // The dialog is not hidden here, so the page stays open after sending customer JSON.
            custJson = customerJson;
        }
    }

    @Override
    public void close() throws Exception {
        if (browserControl != null) {
            browserControl.disposeBrowserObjects();
        }

        // Removing the dispatcher stops the focus manager from sending further key events to this
        // closed dialog.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Each key event goes to this dialog's own listeners while it is the active window, which
        // is how the Escape listener runs. Returning false lets normal delivery of the event carry
        // on.
        if (isActive()) {
            processKeyEvent(e);
        }
        return false;    }
}
