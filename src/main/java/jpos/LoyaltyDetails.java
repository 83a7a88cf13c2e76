/*
 * Reads a loyalty programme's LOYALTY_DETAILS row, looked up by the programme's reference index,
 * once in the constructor. With no row, or on any error, which is only logged, promptForAmount
 * stays false and maxAmount stays 0.
 */
package jpos;

/** A loyalty programme (REFCODE of group 366) with its LOYALTY_DETAILS settings. */
public class LoyaltyDetails {

    private final Reference loyalty;
    private boolean promptForAmount;
    private double maxAmount;

    public LoyaltyDetails(Reference loyalty) {
        this.loyalty = loyalty;
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT PROMPT_FOR_AMOUNT, MAX_AMOUNT FROM LOYALTY_DETAILS WHERE RCIDX = " + loyalty.getIdx())) {
            if (sql.next()) {
                // Only a stored value of 1 turns the prompt on.
                promptForAmount = sql.getInt(1) == 1;
                maxAmount = sql.getDouble(2);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public Reference getLoyalty() {
        return loyalty;
    }

    public boolean getPromptForAmount() {
        return promptForAmount;
    }

    public double getMaxAmount() {
        return maxAmount;
    }
}
