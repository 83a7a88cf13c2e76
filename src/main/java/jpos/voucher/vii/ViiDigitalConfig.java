/*
 * Settings for the digital voucher endpoint, kept inside ViiConfig. ViiApi uses its URL, username
 * and password only for new orders, and NewOrderRequest copies the source id, mail order bin and
 * card design into each order.
 */
package jpos.voucher.vii;

/**
 * The settings for ordering digital gift vouchers through the VII API.
 */
public class ViiDigitalConfig
{
    /**
     * A base URL separate from the main one; ViiApi appends "neworder" to it, adding a slash only
     * when this has no trailing one.
     */
    private String url;
    private String username;
    private String password;
    /**
     * Copied into the order when a NewOrderRequest is constructed, so a later change affects only
     * orders built afterwards.
     */
    private String mailOrderBin;
    private String cardDesign;
    private String sourceId;
    private double minValue;
    private double maxValue;
    /**
     * Used instead of cardDesign when a NewOrderRequest is built with isRefund true, which
     * includes every order built from a list of items.
     */
    private String digitalRefundCardDesign;
    private String digitalRefundBarcode;
    private String digitalRefundProductIdx;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getMailOrderBin() { return mailOrderBin; }
    public void setMailOrderBin(String mailOrderBin) { this.mailOrderBin = mailOrderBin; }

    public String getCardDesign() { return cardDesign; }
    public void setCardDesign(String cardDesign) { this.cardDesign = cardDesign; }

    public String getSourceId() { return sourceId; }
    public void setSourceId(String sourceId) { this.sourceId = sourceId; }

    public double getMinValue() { return minValue; }
    public void setMinValue(double minValue) { this.minValue = minValue; }

    public double getMaxValue() { return maxValue; }
    public void setMaxValue(double maxValue) { this.maxValue = maxValue; }

    public String getDigitalRefundCardDesign() { return digitalRefundCardDesign; }
    public void setDigitalRefundCardDesign(String design) { this.digitalRefundCardDesign = design; }

    public String getDigitalRefundBarcode() { return digitalRefundBarcode; }
    public void setDigitalRefundBarcode(String barcode) { this.digitalRefundBarcode = barcode; }

    public String getDigitalRefundProductIdx() { return digitalRefundProductIdx; }
    public void setDigitalRefundProductIdx(String productIdx) { this.digitalRefundProductIdx = productIdx; }
}
