/*
 * Holds the transaction-type codes and tests that group them. The layby and special-order tests
 * are ranges, so they rely on those codes being consecutive.
 */
package jpos;

/** The groups of retail transaction types (RET_TRANH.TR_TYPE). */
public class TransTypes
{
  public static final int SALE = 239;
  public static final int LAYBY_NEW = 240;
  public static final int LAYBY_PAYMENT = 241;
  public static final int LAYBY_PICKUP = 242;
  public static final int SPECIAL_ORDER_NEW = 243;
  public static final int SPECIAL_ORDER_PAYMENT = 244;
  public static final int SPECIAL_ORDER_PICKUP = 245;
  public static final int CUST_ORDER = 714;
  public static final int CUST_ORDER_PICKUP = 715;

  public static boolean isSale(int transType)
  {
    return transType == SALE;
  }

  public static boolean isLayby(int transType)
  {
    // The range 240 to 242 covers new, payment and pickup; any code added between them would count
    // as a layby too.
    return transType >= LAYBY_NEW && transType <= LAYBY_PICKUP;
  }

  public static boolean isSpecialOrder(int transType)
  {
    return transType >= SPECIAL_ORDER_NEW && transType <= SPECIAL_ORDER_PICKUP;
  }

  public static boolean isCustOrder(int transType)
  {
    // Customer orders are two separate codes, 714 and 715, and each is compared on its own.
    return transType == CUST_ORDER || transType == CUST_ORDER_PICKUP;
  }
}
