/*
 * Shows a loyalty redemption web page inside the manual loyalty discount dialog and turns the
 * page's reply into amount, points, balance and coupon values on this panel. The constructor
 * builds an embedded browser and exposes a JavaBridge object to page scripts as
 * window.storeportal. load() then opens the page with the till credentials, the loyalty card
 * number and the transaction total as query parameters. When the page calls
 * memberProfile_redemptiondata, the bridge stores the raw JSON, copies its fields into this panel
 * and accepts the parent dialog, so the getters hold the result once the dialog closes.
 */
package jpos.capillary;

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
import jpos.browser.BrowserControl;

public class CapillaryLoyaltyRedemptionPanel extends LoyaltyRedemptionPanel {

    private BrowserControl browserControl;

    private String baseUrl;
    private String redeemRewardJson;
    private String username;
    private String password;
    private String externalId;

    private double pointsToBeRedeemed;
    private double pointsBalance;
    private String couponCode;

    /**
     * An exception from init() is logged rather than rethrown, so the panel can exist with a null
     * browserControl, which destroyPanel checks for.
     */
    public CapillaryLoyaltyRedemptionPanel(DlgManualLoyaltyDiscount parentDlg) {
        super(parentDlg);
        try {
            init();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void init() {
        // Accept-on-Enter is switched off, leaving the bridge's okDialog() call to accept the
        // dialog after the page sends redemption data.
        getParentDlg().setAcceptOnEnter(false);

        setLayout(new BorderLayout());

        CapillaryLoyaltySetup setup = new CapillaryLoyaltySetup();
        baseUrl = RestRequest.formatBaseURL(setup.getRedemptionScreenUrl());
        username = setup.getUsername();
        // The setup password goes through getMd5Password before it is placed in the page URL.
        password = CapillaryUtils.getMd5Password(setup.getPassword());

        browserControl = new BrowserControl();
        // The callback runs as each frame's scripts are set up and places a new JavaBridge on that
        // frame's window as storeportal, so page scripts can call its @JsAccessible methods.
        browserControl.getBrowser().set(InjectJsCallback.class, params ->
        {
            JsObject value = (JsObject) params.frame().executeJavaScript("window");
            value.putProperty("storeportal", new JavaBridge());
            return InjectJsCallback.Response.proceed();
        });

        browserControl.getBrowser().on(TitleChanged.class, event -> {
            getParentDlg().setTitle(event.browser().title());
        });

        add(browserControl, BorderLayout.CENTER);
        setPreferredSize(new Dimension(600, 600));

        browserControl.initialiseSplitterPosition(600);
    }

    public class JavaBridge {

        @JsAccessible
        public void memberProfile_redemptiondata(String redeemJson) {
            redeemRewardJson = redeemJson;

            CapillaryRedemption redeemData = CapillaryUtils.loadCapillaryRedemptionData(redeemJson);
            if (redeemData != null) {
                // Amount, points and balance are copied only for a redeemable reply. A coupon code
                // is taken either way, and okDialog() runs even when parsing returns null.
                if (redeemData.isRedeemable) {
                    setAmount(redeemData.maxAmountCanBeRedeemed);
                    setPoints(redeemData.pointsToBeRedeemed);
                    setPointsBalance(redeemData.currentPointsBalance);
                }
                if (redeemData.couponCode != null) {
                    setCouponCode(redeemData.couponCode);
                }
            }

            getParentDlg().okDialog();
        }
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
     * The card number and the transaction total are appended as externalId and balanceAmount after
     * the till and password parameters.
     */
    public void loadPage() {
        String url = baseUrl;
        url += "?till=" + username;
        url += "&password=" + password;
        url += "&externalId=" + this.getLoyaltyInfo().getCardNo();
        url += "&balanceAmount=" + this.getTransactionTotal();

        browserControl.loadURL(url);
    }

    public String getRedeemRewardJson() {
        return redeemRewardJson;
    }

    public double getPoints() {
        return pointsToBeRedeemed;
    }

    public void setPoints(double points) {
        this.pointsToBeRedeemed = points;
    }

    public double getPointsBalance() {
        return pointsBalance;
    }

    public void setPointsBalance(double points) {
        this.pointsBalance = points;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }
}
