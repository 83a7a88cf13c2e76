/*
 * Settings for calls to the main VII endpoint: ViiApi reads the URL and credentials on each call,
 * and Request copies the store and store group ids into every request built with this config.
 */
package jpos.voucher.vii;

/**
 * The settings for calling the VII gift voucher API for this store.
 */
public class ViiConfig
{
    private String url;
    /**
     * Request.setConfig copies this when a request is built, so changing it later does not alter
     * requests already made.
     */
    private String storeId;
    private String storeGroupId;
    private String username;
    private String password;
    private double minValue;
    private double maxValue;
    /**
     * Must be set before digital vouchers are ordered, since NewOrderRequest and ViiApi.post both
     * dereference it for those calls.
     */
    private ViiDigitalConfig digitalConfig;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getStoreId() { return storeId; }
    public void setStoreId(String storeId) { this.storeId = storeId; }

    public String getStoreGroupId() { return storeGroupId; }
    public void setStoreGroupId(String storeGroupId) { this.storeGroupId = storeGroupId; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public double getMinValue() { return minValue; }
    public void setMinValue(double minValue) { this.minValue = minValue; }

    public double getMaxValue() { return maxValue; }
    public void setMaxValue(double maxValue) { this.maxValue = maxValue; }

    public ViiDigitalConfig getDigitalConfig() { return digitalConfig; }
    public void setDigitalConfig(ViiDigitalConfig digitalConfig) { this.digitalConfig = digitalConfig; }
}
