/*
 * Shows a modal dialog hosting an embedded loyalty web page where the operator looks up or picks a
 * member, and passes the choice back to the POS. The page calls the JavaBridge object exposed on
 * its window as "storeportal"; each bridge method records the result in this dialog's fields and
 * hides the dialog. A caller constructs the dialog, may pre-fill a person with setPersonFromAp21,
 * calls loadPage, shows it, and after it hides reads hasFailedToLoad, isPersonSelected and the
 * getters. close must be called afterwards to release the browser and to remove the global key
 * dispatcher registered during construction.
 */
package jpos.omneo;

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

import javax.swing.JDialog;

import jpos.PosFrame;
import jpos.PosUtils;
import jpos.RestRequest;
import jpos.SP;
import jpos.browser.BrowserControl;

public class DlgOmneoPerson extends JDialog implements AutoCloseable, KeyEventDispatcher {
    private String baseUrl;
    private BrowserControl browserControl;
    private long peridx;
    private String cardNumber;
    private String docketNumber;
    private PosFrame parent;
    private boolean failedToLoad = false;
    private boolean personSelected = false;
    
    public DlgOmneoPerson(PosFrame parent) {
        super(parent, SP.getRS("Loading_dots"), true);
        this.parent = parent;
        init();
    }

    private void init() {
        // Escape only hides the dialog; the dispatcher registered below is what lets this listener
        // see keys typed while the browser component has focus.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ESCAPE){
                    setVisible(false);
                }
            }
        });
        
        // Registered for the dialog's whole life and removed only in close, so every instance must
        // be closed.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
        
        OmneoLoyaltySetup setup = new OmneoLoyaltySetup();
        baseUrl = RestRequest.formatBaseURL(setup.getPersonScreenUrl());
        
        browserControl = new BrowserControl();
        
        // The callback is invoked for each frame before its scripts run, so the page can call
        // window.storeportal as soon as it starts.
        browserControl.getBrowser().set(InjectJsCallback.class, params -> {
            JsObject window = (JsObject) params.frame().executeJavaScript("window");
            window.putProperty("storeportal", new JavaBridge());
            return InjectJsCallback.Response.proceed();
        });
        
        // Only a failure of the main frame counts; a failed sub-frame leaves the dialog open, and
        // failedToLoad lets the caller tell a failed load apart from a cancel.
        browserControl.getBrowser().navigation().on(FrameLoadFailed.class, event -> {
            if (event.frame().isMain()) {
                failedToLoad = true;
                setVisible(false);
            }
        });
        
        browserControl.getBrowser().on(TitleChanged.class, event -> {
            setTitle(event.browser().title());
        });

        this.add(browserControl);
        
        // The dialog takes 80% of the usable screen width and its full height, and the splitter is
        // placed from that same height.
        Rectangle screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        
        setSize((int)(screenSize.width * 0.8), screenSize.height);
        
        browserControl.initialiseSplitterPosition(screenSize.height);
        
        PosUtils.centreWindow(this);
    }
    
    /**
     * Pre-fills the card number from the person index so that loadPage opens that member's profile
     * directly.
     */
    public void setPersonFromAp21(long peridx) {
        this.peridx = peridx;
        this.cardNumber = OmneoUtils.getCardNumberFromDatabase(this.peridx);
    }
    
    /**
     * Called only from the bridge, so personSelected is set only by a choice made on the page;
     * peridx comes from the database lookup on the returned card number.
     */
    private void setPersonFromOmneo(String cardNumber) {
        this.cardNumber = cardNumber;
        
        // get peridx from ap21 that match card number
        peridx = OmneoUtils.getPeridxFromDatabase(this.cardNumber);
        
        personSelected = true;
    }
    
    public long getPersonId() {
        return peridx;
    }
    
    public String getCardNumber() {
        return cardNumber;
    }
    
    public String getDocketNumber() {
        return docketNumber;
    }

    /**
     * Builds the URL from the base, the optional card number and the till context; for example
     * card "123", store code "S1", staff 7 and till 2 give base +
     * "/123/?storeID=S1&staffID=7&terminalID=2&type=POS".
     */
    public void loadPage() {
        String url = baseUrl + "/";
        
        if (cardNumber != null && cardNumber.length() > 0) {
            url += cardNumber + "/";
        }
        
        url += "?storeID=" + SP.sParams.getStore(SP.sParams.getStoreIdx()).getCode();
        url += "&staffID=" + parent.getUser().getMemidx();
        url += "&terminalID=" + SP.sParams.tillnum;
        url += "&type=POS";
        
        browserControl.loadURL(url);
    }

    public boolean hasFailedToLoad() {
        return failedToLoad;
    }
    
    public boolean isPersonSelected() {
        return personSelected;
    }

    @Override
    public void close() throws Exception {
        if (browserControl != null) {
            browserControl.disposeBrowserObjects();
        }
        
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
    }

    /**
     * Each bridge method ends by hiding the dialog, which lets the modal show call in the caller
     * return.
     */
    public class JavaBridge {
        @JsAccessible
        public void memberProfile_addToSale(String memberID) {
            setPersonFromOmneo(memberID);
            DlgOmneoPerson.this.setVisible(false);
        }
        
        @JsAccessible
        public void memberProfile_returnToPOS() {
            DlgOmneoPerson.this.setVisible(false);
        }
        
        @JsAccessible
        public void memberProfile_loadTransaction(String memberID, String transactionID) {
            docketNumber = transactionID;
            setPersonFromOmneo(memberID);
            DlgOmneoPerson.this.setVisible(false);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if(this.isActive()) {
            processKeyEvent(e);
        }
        
        // do not consume the event
        return false;
    }
    
}
