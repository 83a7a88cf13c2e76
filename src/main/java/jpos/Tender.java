/*
 * Inserts one tender line for the current till transaction, then adds its amount to the pay type's
 * running total.
 */
package jpos;

import java.sql.PreparedStatement;

import jpos.pay.PayTypes;

/** A tender line (RET_TRANP) of the current till transaction, such as a withdrawal or a till balance variance. */
public class Tender {
  private long payTypeIdx;
  private double amount;
  private StoreParams sParams;

  public Tender(long pPayTypeIdx, double pAmount, StoreParams psParams)
  {
    payTypeIdx = pPayTypeIdx;
    amount = pAmount;
    sParams = psParams;
  }

  public void db_insert_tender() throws Exception
  {
    try (PreparedStatement stmt = sParams.conn.prepareStatement("INSERT INTO RET_TRANP(VSHIDX, VHIDX, \"ACTIVE\", PAYMENT_AMOUNT, "
        + "CASHOUT_AMOUNT, PAYMENT_TYPEIDX, SEQUENCE_NUMBER, CRDT) "
        + "SELECT ?, ?, 1, ?, 0, ?, COALESCE(MAX(SEQUENCE_NUMBER), -1) + 1, CURRENT_TIMESTAMP FROM RET_TRANP WHERE VHIDX = ?"))
    {
      // The header index is the current value of the XRET_TRANH sequence, so the transaction
      // header must already have taken its number.
      long vhidx = sParams.currVal("XRET_TRANH");
      stmt.setLong(1, sParams.nextVal("XRET_TRANP"));
      stmt.setLong(2, vhidx);
      stmt.setDouble(3, amount);
      stmt.setLong(4, payTypeIdx);
      stmt.setLong(5, vhidx);
      stmt.executeUpdate();
    }
    // The total is added only after the insert succeeds, because an exception skips this line.
    PayTypes.getPayType(payTypeIdx).addTotal(true, amount);
  }
}
