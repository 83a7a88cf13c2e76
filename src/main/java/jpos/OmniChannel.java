package jpos;

import java.sql.Connection;
import java.sql.SQLException;

/** Returns of sales made at another store: docket numbers of the owning store and moving the sale to it. */
public class OmniChannel
{
  /** The next docket number of the owning store, taken from its WHSE row. */
  public static String getDocketNumber(Connection conn, long ownerWidx) throws TranslatedException
  {
    // COALESCE starts a store with no number yet at 1. For example DOCKET_NUM 41 gives 42.
    try (SqlQuery sql = new SqlQuery(conn, "SELECT COALESCE(DOCKET_NUM, 0) + 1 FROM WHSE WHERE WIDX = ?", ownerWidx))
    {
      if (sql.next())
        return PosUtils.padZeroes(sql.getLong(1), 8);
    }
    catch (SQLException e)
    {
      PosUtils.logError(e);
    }
    // Reached when there is no WHSE row and also after a database error.
    throw new TranslatedException("No_docket_number_for_store", SP.sParams.getStore(ownerWidx).getName());
  }

  /** Records that the owning store's docket number has been used. */
  public static void consumeDocketNumber(Connection conn, long ownerWidx, String docknum) throws SQLException
  {
    // Only moves the number forward. For example, with 42 stored, docket 40 or 42 leaves it
    // unchanged and 43 stores 43.
    SqlQuery.executeUpdate(conn, "UPDATE WHSE SET DOCKET_NUM = ? WHERE WIDX = ? AND COALESCE(DOCKET_NUM, 0) < ?",
        PosUtils.longVal(docknum), ownerWidx, PosUtils.longVal(docknum));
  }

  /** The docket number as printed: D, the store number, then the number. */
  public static String encodeDocketNumber(long widx, String docknum)
  {
    // For example store number 07 with docknum 00000042 gives D0700000042.
    return "D" + SP.sParams.getStore(widx).getStoreNo() + docknum;
  }

  /**
   * Moves the sale to the owning store under its docket number; its payments stay at this store in a new
   * payment transaction (PAYMENT_FOR_VHIDX = the sale).
   * @return the VHIDX of the payment transaction
   */
  public static long assignSaleToOwner(Connection conn, long vhidx, long ownerWidx, String docknum) throws SQLException
  {
    // The payment header's key is taken first because the RET_TRANP rows are moved onto it.
    long paymentVhidx = SP.sParams.nextVal("XRET_TRANH");
    // A copy of the sale's header at this store that points back at the sale.
    SqlQuery.executeUpdate(conn,
        "INSERT INTO RET_TRANH (VHIDX, PAYMENT_FOR_VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRAND, SALE_DATE, TILL_NUMBER, " +
        "DOCKET_NUMBER, COMPLETE, SREPIDX, TRANSSREPIDX, MEMBER_GENERATEDIDX, TRANSMEMIDX, CLIENTIDX) " +
        "SELECT ?, VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRAND, SALE_DATE, TILL_NUMBER, DOCKET_NUMBER, COMPLETE, " +
        "SREPIDX, TRANSSREPIDX, MEMBER_GENERATEDIDX, TRANSMEMIDX, CLIENTIDX FROM RET_TRANH WHERE VHIDX = ?",
        paymentVhidx, vhidx);
    // Runs after the insert so the payments have a header to move to. The sale keeps none of its
    // payments.
    SqlQuery.executeUpdate(conn, "UPDATE RET_TRANP SET VHIDX = ? WHERE VHIDX = ?", paymentVhidx, vhidx);
    // Runs last because the copy above must still read this store's WIDX and docket number.
    SqlQuery.executeUpdate(conn, "UPDATE RET_TRANH SET WIDX = ?, DOCKET_NUMBER = ? WHERE VHIDX = ?",
        ownerWidx, docknum, vhidx);
    return paymentVhidx;
  }
}
