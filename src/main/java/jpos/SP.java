package jpos;

import java.text.MessageFormat;

/** Holds the one StoreParams of the running till and the translated text. */
public class SP
{
  /** REFCODE.RCIDX of the cash payment type */
  public static final long CASH_PAY_TYPE = 509L;

  /**
   * Null until setStoreParam is called.
   */
  public static StoreParams sParams;

  public static void setStoreParam(StoreParams psParams)
  {
    sParams = psParams;
  }

  /** The translated text of a key of the translate bundle, with any arguments put in its placeholders. */
  public static String getRS(String key, Object... args)
  {
    String text = StoreParams.res.getString(key);
    // With no arguments the text is returned as it is, so its braces and quotes are not treated as
    // MessageFormat syntax.
    if (args == null || args.length == 0)
      return text;
    return MessageFormat.format(text, args);
  }

  public static long getCashPayType()
  {
    return CASH_PAY_TYPE;
  }
}
