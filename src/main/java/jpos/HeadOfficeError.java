/*
 * Maps the number in STOREPARAMS.HO_ERROR to a constant carrying a resource key. getErrorType
 * returns None for any unknown code, and getErrorMsg returns "" for None because its key is empty.
 */
package jpos;

/** The error that head office flags in STOREPARAMS.HO_ERROR. */
public enum HeadOfficeError
{
  None(0, ""),
  PosVersionLessThanHeadOffice(1, "HO_Error_PosVersionLessThanHeadOffice"),
  PosVersionGreaterThanHeadOffice(2, "HO_Error_PosVersionGreaterThanHeadOffice"),
  StoreNotFound(3, "HO_Error_StoreNotFound");

  private final int code;
  private final String key;

  HeadOfficeError(int code, String key)
  {
    this.code = code;
    this.key = key;
  }

  public static HeadOfficeError getErrorType(int code)
  {
    for (HeadOfficeError error : values())
    {
      if (error.code == code)
        return error;
    }
    return None;
  }

  public String getErrorMsg()
  {
    return key.isEmpty() ? "" : StoreParams.res.getString(key);
  }
}
