/*
 * Holds one store's name, code, store number and WIDX key, plus a trade name and location index.
 * All of these are set once by a constructor and read through getters. The four-argument
 * constructor gives an empty trade name and location index 0.
 */
package jpos;

/** A store of the company: a WHSE row with its REFCODE code and name. */
public class Store
{
  private String name;
  private String code;
  private String storeNo;
  private long widx;
  private String tradeName;
  private long locnIdx;

  public Store(String name, String code, String storeNo, long widx)
  {
    this(name, code, storeNo, widx, "", 0L);
  }

  public Store(String name, String code, String storeNo, long widx, String tradeName, long locnIdx)
  {
    this.name = name;
    this.code = code;
    this.storeNo = storeNo;
    this.widx = widx;
    this.tradeName = tradeName;
    this.locnIdx = locnIdx;
  }

  public String getName()
  {
    return name;
  }

  public String getCode()
  {
    return code;
  }

  public String getStoreNo()
  {
    return storeNo;
  }

  public long getWidx()
  {
    return widx;
  }

  public String getTradeName()
  {
    return tradeName;
  }

  public long getLocnIdx()
  {
    return locnIdx;
  }

  @Override
  public String toString()
  {
    // Code first, then name: code "12" and name "Main" give "12 Main".
    return code + " " + name;
  }
}
