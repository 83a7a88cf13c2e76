package jpos;

/**
 * Asks the user to pick the sales rep of a sale from the reps who sold most recently.
 */
public class DlgSalesReps
{
    public static Object showDialog(FrSales frame, String message, String title, Object[] reps, Object initial)
    {
        // Only passes through to DlgList and returns what it returns.
        return DlgList.showDialog(frame, message, title, reps, initial);
    }
}
