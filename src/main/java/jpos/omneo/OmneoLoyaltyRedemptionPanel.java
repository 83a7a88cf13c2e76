/*
 * Fills a manual loyalty discount dialog with an embedded web page where a member's reward
 * redemption is chosen. load builds the page URL from the till context, the transaction total as
 * the upper limit and the member's card number when known. The page answers through the JavaBridge
 * exposed as window.storeportal: a confirmation stores the amount with setAmount and accepts the
 * parent dialog, and returning to the POS cancels it. destroyPanel releases the browser objects.
 */
package jpos.omneo;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;

import java.awt.BorderLayout;
import java.awt.Dimension;

import jpos.DlgManualLoyaltyDiscount;
import jpos.LoyaltyRedemptionPanel;
import jpos.PosUtils;
import jpos.RestRequest;
import jpos.SP;
import jpos.browser.BrowserControl;

public class OmneoLoyaltyRedemptionPanel extends LoyaltyRedemptionPanel {

    private BrowserControl browserControl;
    private String baseUrl;
    
    public OmneoLoyaltyRedemptionPanel(DlgManualLoyaltyDiscount parentDlg) {
        super(parentDlg);

        // A failure while setting up is logged and the panel is left as far as it was built, so
        // load may find no browser.
        try {
            init();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }
    
    private void init() {
        // Enter no longer accepts the parent dialog; acceptance comes only from the page's
        // confirmation callback.
        getParentDlg().setAcceptOnEnter(false);
        
        setLayout(new BorderLayout());
        
        OmneoLoyaltySetup setup = new OmneoLoyaltySetup();
        baseUrl = RestRequest.formatBaseURL(setup.getLoyaltyRedemptionScreenUrl());
        
        browserControl = new BrowserControl();
        
        // add the java bridge object that the javascript can use
        browserControl.getBrowser().set(InjectJsCallback.class, params -> {
            JsObject window = (JsObject) params.frame().executeJavaScript("window");
            window.putProperty("storeportal", new JavaBridge());
            return InjectJsCallback.Response.proceed();
        });
        
        browserControl.getBrowser().on(TitleChanged.class, event -> {
            getParentDlg().setTitle(event.browser().title());
        });
        
        this.add(browserControl, BorderLayout.CENTER);
        
        this.setPreferredSize(new Dimension(600, 600));
        
        // The splitter is placed from the same 600 pixel height given as the preferred size.
        browserControl.initialiseSplitterPosition(600);
    }
    
    @Override
    public void destroyPanel() {
        if (browserControl != null) {
            browserControl.disposeBrowserObjects();
        }
    }
    
    @Override
    public void load() {
        loadPage();
    }

    /**
     * Unlike the person dialog, no slash or card path segment is added; for example store "S1",
     * staff 7, till 2, total 45.5 and card "123" give base +
     * "?storeID=S1&staffID=7&terminalID=2&type=POS&maxRedeem=45.5&memberID=123".
     */
    public void loadPage() {
        String url = baseUrl;
        
        url += "?storeID=" + SP.sParams.getStore(SP.sParams.getStoreIdx()).getCode();
        url += "&staffID=" + getParentDlg().frParent.getUser().getMemidx();
        url += "&terminalID=" + SP.sParams.tillnum;
        url += "&type=POS";
        url += "&maxRedeem=" + getTransactionTotal();
        
        // The member parameter is left out when the card number is null or empty.
        if (getLoyaltyInfo().getCardNo() != null && getLoyaltyInfo().getCardNo().length() > 0) {
            url += "&memberID=" + getLoyaltyInfo().getCardNo();
        }
        
        browserControl.loadURL(url);
    }
    
    public class JavaBridge {
        @JsAccessible
        public void redeemReward_returnConfirmation(String memberID, double redeemAmount) {
            setAmount(redeemAmount);
            getParentDlg().okDialog();
        }
        
        @JsAccessible
        public void memberProfile_returnToPOS() {
            getParentDlg().cancelDialog();
        }
    }
    
}
