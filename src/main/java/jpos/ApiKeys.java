package jpos;

/**
 * Keys that identify the POS to outside services, read from the `settings` bundle.
 */
public enum ApiKeys
{
    THE_RETAIL_SCORE("api.the_retail_score");

    private final String setting;

    ApiKeys(String psetting)
    {
        setting = psetting;
    }

    public String getKey()
    {
        try
        {
            return java.util.ResourceBundle.getBundle("settings").getString(setting);
        }
        catch (java.util.MissingResourceException e)
        {
            // A missing bundle or key gives an empty key instead of an exception.
            return "";
        }
    }
}
