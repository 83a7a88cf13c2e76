/*
 * Drives the till's petty cash and till balance screens through their Swing controls, then checks
 * what each job wrote to RET_TRANH, RET_TRANP and TILL_BALANCES and what it printed to the docket
 * file. The tests run in their order and share the database: the withdrawals and expense of tests
 * 1 to 4 show in test 5's report, test 5's end of day blocks trading in test 6, and its float of
 * 200 is what test 7 expects. Helpers open a screen, fill it, click Complete without waiting,
 * answer the message that follows, then poll for the newest completed transaction of a type.
 */
package jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;

import jpos.tillbalance.DlgTillBalanceCount;
import jpos.tillbalance.FrTillBalance;
import jpos.tillbalance.TillBalanceUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The petty cash and till balance jobs: a withdrawal of cash from the till and its docket, an expense that accounts
 * for a withdrawal, and, with the start of day enforced and the store's fixed float of 200, an end of day and its
 * report, the start of day that trading waits for, and a till balance counted against what the till should hold.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TillTest extends PosTest
{
    /**
     * The file the tests read printed dockets and reports from; later prints are found by
     * searching it for their heading or docket key.
     */
    static final Path DOCKET = Path.of("receipt.txt");
    /**
     * Payment type index used both for RET_TRANP payment lines and for the TILL_BALANCES row that
     * the till balance tests read.
     */
    static final long CASH = 509L;
    /**
     * Payment type of the withdrawn side of a withdrawal: 50 taken from the till shows as -50
     * under CASH and +50 here.
     */
    static final long WITHDRAWN = 548L;

    /**
     * Deletes the docket file first, so that the waits on its text can only match what these tests
     * print.
     */
    @BeforeAll
    static void start() throws Exception
    {
        Files.deleteIfExists(DOCKET);
    }

    /**
     * Turns the start of day enforcement back off and leaves the menu on the sales screen.
     */
    @AfterAll
    static void stop() throws Exception
    {
        enforceStartOfDay(false);
        onEdt(() -> menu.openFrame(PosMenuController.SALES, false, null));
    }

    @Test
    @Order(1)
    void aWithdrawalTakesCashFromTheTillAndIsPrinted() throws Exception
    {
        // withdraw answers the VHIDX of the newest completed withdrawal once the screen has reset.
        long vhidx = withdraw(50);
        try (SqlQuery sql = new SqlQuery(db(), "SELECT H.DOCKET_NUMBER, H.NOTES1, H.COMPLETE, "
                + "(SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX AND P.PAYMENT_TYPEIDX = " + CASH + "), "
                + "(SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX AND P.PAYMENT_TYPEIDX = " + WITHDRAWN + ") "
                + "FROM RET_TRANH H WHERE H.VHIDX = " + vhidx))
        {
            assertTrue(sql.next());
            assertEquals("Change for the safe", sql.getString(2));
            assertEquals(1, sql.getInt(3));
            // The till loses the 50, so the cash line is negative while the withdrawn line carries
            // the same amount positive.
            assertEquals(-50.0, sql.getDouble(4), 0.001);
            assertEquals(50.0, sql.getDouble(5), 0.001);
            String docketNumber = sql.getString(1);
            // The docket is written after the row is saved, so the test polls the file for this
            // docket's key before reading it.
            waitFor(() -> Files.exists(DOCKET) && Files.readString(DOCKET, StandardCharsets.ISO_8859_1).contains("D001" + docketNumber));
        }
        String docket = Files.readString(DOCKET, StandardCharsets.ISO_8859_1);
        assertTrue(docket.matches("(?s).*Amount withdrawn\\s+50\\.00.*"), docket);
    }

    @Test
    @Order(2)
    void aWithdrawalOfNothingIsRefused() throws Exception
    {
        // Any refusal must leave the newest completed withdrawal unchanged, so it is read before
        // the click.
        FrWithDrawal frame = (FrWithDrawal) open(PosMenuController.WITHDRAWAL);
        long before = lastVhidx(546);
        onEdt(() -> ((PaWithDrawal) frame.paBody).tfAmt.setText(0.0));
        // The click goes through later because it raises a message that answer must find and
        // close.
        later(((PaPCFoot) frame.paFoot).bComplete::doClick);
        assertEquals("Enter an amount more than zero.", answer(true));
        assertEquals(before, lastVhidx(546));
        // Voids the refused entry so the screen holds nothing for the next test.
        onEdt(() -> frame.voidTrans(false));
    }

    @Test
    @Order(3)
    void anExpenseAccountsForAWithdrawalAndReturnsTheRestToTheTill() throws Exception
    {
        long withdrawal = withdraw(50);
        FrExpense frame = expenseFor(withdrawal);
        PaExpense body = (PaExpense) frame.paBody;
        // Column 3 of the expense line is its amount; 20 of the 50 withdrawn leaves 50 - 20 = 30
        // to go back into the till.
        onEdt(() -> body.tblExpenses.setValueAt("20", 0, 3));
        assertEquals(30.0, onEdt(body.tfReturn::getDouble), 0.001);
        later(((PaPCFoot) frame.paFoot).bComplete::doClick);
        // The expense is done when a completed row newer than the withdrawal appears and the
        // screen has been voided ready for the next.
        waitFor(() -> lastVhidx(547) > withdrawal && onEdt(frame::isVoid));
        skipSignIn(frame);
        try (SqlQuery sql = new SqlQuery(db(), "SELECT H.ORIG_TRANIDX, D.LINE_CODE, D.DESCRIP1, D.NET, "
                + "(SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX AND P.PAYMENT_TYPEIDX = " + CASH + "), "
                + "(SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX AND P.PAYMENT_TYPEIDX = " + WITHDRAWN + ") "
                + "FROM RET_TRANH H, RET_TRAND D WHERE D.VHIDX = H.VHIDX AND H.VHIDX = " + lastVhidx(547)))
        {
            assertTrue(sql.next());
            // ORIG_TRANIDX links the expense back to the withdrawal it accounts for.
            assertEquals(withdrawal, sql.getLong(1));
            assertEquals(3781L, sql.getLong(2));
            assertEquals("Pens", sql.getString(3));
            assertEquals(20.0, sql.getDouble(4), 0.001);
            // The expense puts the 30 back as cash and clears the whole withdrawn 50, the reverse
            // of the withdrawal's signs.
            assertEquals(30.0, sql.getDouble(5), 0.001);
            assertEquals(-50.0, sql.getDouble(6), 0.001);
        }
        String withdrawalDocket = docket(withdrawal);
        String expenseDocket = docket(lastVhidx(547));
        waitFor(() -> Files.readString(DOCKET, StandardCharsets.ISO_8859_1).contains(expenseDocket));
        String docket = Files.readString(DOCKET, StandardCharsets.ISO_8859_1);
        // Only the newest expense detail is checked, as the file holds every docket printed so
        // far.
        docket = docket.substring(docket.lastIndexOf("Expense detail"));
        assertTrue(docket.matches("(?s).*Withdrawal " + withdrawalDocket + "\\s+50\\.00.*"), docket);
        assertTrue(docket.matches("(?s).*Stationery\\s+0\\.00\\s+20\\.00\\s+Pens.*"), docket);
        assertTrue(docket.matches("(?s).*Return to till\\s+30\\.00.*"), docket);
        // a withdrawal is accounted for once
        String number = docket(withdrawal);
        onEdt(() -> {
            body.tfWNum.setText(number);
            body.tfWNum.postActionEvent();
        });
        // Keying an already accounted withdrawal replaces the field's text with
        // StoreParams.invalidWith rather than loading it.
        assertEquals(StoreParams.invalidWith, onEdt(() -> body.tfWNum.getText()));
        onEdt(() -> frame.voidTrans(false));
    }

    @Test
    @Order(4)
    void anExpenseOfNothingOrOfMoreThanTheWithdrawalIsRefused() throws Exception
    {
        // A fresh 50 withdrawal, so the expense limit below is again 50.
        long withdrawal = withdraw(50);
        FrExpense frame = expenseFor(withdrawal);
        PaExpense body = (PaExpense) frame.paBody;
        // The reason dialog gives a line with no amount yet, so the first Complete is refused as
        // zero.
        later(((PaPCFoot) frame.paFoot).bComplete::doClick);
        assertEquals("The expense amount must be more than zero.", answer(true));
        // 60 is more than the 50 withdrawn, the second refusal.
        onEdt(() -> body.tblExpenses.setValueAt("60", 0, 3));
        later(((PaPCFoot) frame.paFoot).bComplete::doClick);
        assertEquals("The expenses are more than the withdrawal amount.", answer(true));
        // Relies on VHIDX growing: an expense completed for this withdrawal would have a VHIDX
        // above it, and the last one is test 3's.
        assertTrue(lastVhidx(547) < withdrawal);
        onEdt(() -> frame.voidTrans(false));
    }

    @Test
    @Order(5)
    void anEndOfDayCountsTheTillKeepsAFloatAndPrintsItsReport() throws Exception
    {
        // Must be on before the end of day, as tests 6 and 7 depend on the start of day being
        // required after it.
        enforceStartOfDay(true);
        FrTillBalance frame = openTill(PosMenuController.TILL_BALANCE_END_OF_DAY);
        // Read before counting, as the variance is counted minus expected: two $100 notes give 200
        // - expected.
        double expected = expectedCash(frame);
        count(frame, "$100", 2);
        assertEquals(200 - expected, cashColumn(frame, 3), 0.001);
        String docketNumber = complete(frame, TillBalanceUtils.TillBalanceType.END_OF_DAY);
        try (SqlQuery sql = new SqlQuery(db(), "SELECT BALANCE, FLOATAMT, VARIANCE, BANKED FROM TILL_BALANCES WHERE TYPEIDX = "
                + CASH + " AND DOCKET_NUMBER = ?", docketNumber))
        {
            assertTrue(sql.next());
            assertEquals(200.0, sql.getDouble(1), 0.001);
            assertEquals(200.0, sql.getDouble(2), 0.001);
            assertEquals(200 - expected, sql.getDouble(3), 0.001);
            // Nothing is banked, so the whole 200 counted stays as the new float.
            assertEquals(0.0, sql.getDouble(4), 0.001);
        }
        waitFor(() -> Files.readString(DOCKET, StandardCharsets.ISO_8859_1).contains("D001" + docketNumber));
        String report = Files.readString(DOCKET, StandardCharsets.ISO_8859_1);
        report = report.substring(report.lastIndexOf("TILL BALANCE END OF DAY REPORT"));
        // the day's withdrawals and expenses (tests 1 to 4), and its cash transactions: those the till balance expected, the till being new
        assertTrue(report.matches("(?s).*Stationery\\s+1\\s+20\\.00\n.*"), report);
        assertTrue(report.matches("(?s).*Total withdrawals\\s+3\\s+150\\.00\n.*"), report);
        // The expected cash is formatted the way the report prints it, two decimals.
        assertTrue(report.matches("(?s).*Transactions\\s+" + String.format("%.2f", expected) + "\n.*"), report);
        assertTrue(report.matches("(?s).*Counted\\s+200\\.00\n.*"), report);
        assertTrue(report.matches("(?s).*Variance\\s+" + String.format("%.2f", 200 - expected) + "\n.*"), report);
        assertTrue(report.matches("(?s).*Banked\\s+0\\.00\n.*"), report);
        assertTrue(report.matches("(?s).*New float\\s+200\\.00\n.*"), report);
    }

    @Test
    @Order(6)
    void afterTheEndOfDayTradingWaitsForTheStartOfDay() throws Exception
    {
        // the end of day is done once
        assertTrue(!onEdt(((PaPCFoot) menu.getFrame(PosMenuController.TILL_BALANCE_END_OF_DAY).paFoot).bComplete::isEnabled));

        FrWithDrawal withdrawal = (FrWithDrawal) open(PosMenuController.WITHDRAWAL);
        long before = lastVhidx(546);
        // A nonzero amount, so the refusal can only come from the missing start of day.
        onEdt(() -> ((PaWithDrawal) withdrawal.paBody).tfAmt.setText(10.0));
        later(((PaPCFoot) withdrawal.paFoot).bComplete::doClick);
        assertEquals("A start of day till balance must be done before trading.", answer(true));
        assertEquals(before, lastVhidx(546));
        onEdt(() -> withdrawal.voidTrans(false));

        // The screen still opens and signs in, then says it can't be done and keeps Complete
        // disabled.
        openTill(PosMenuController.TILL_BALANCE);
        assertEquals("Till balance can't be done now", answer(true));
        assertTrue(!onEdt(((PaPCFoot) menu.getFrame(PosMenuController.TILL_BALANCE).paFoot).bComplete::isEnabled));
    }

    @Test
    @Order(7)
    void theStartOfDayExpectsTheFloatKeptAtTheEndOfDay() throws Exception
    {
        FrTillBalance frame = openTill(PosMenuController.TILL_BALANCE_START_OF_DAY);
        // The start of day expects only the float the end of day kept.
        assertEquals(200.0, expectedCash(frame), 0.001);
        count(frame, "$100", 2);
        count(frame, "$20", 1);
        // Counting 2 x $100 and 1 x $20 gives 220 against 200 expected, a variance of 20.
        assertEquals(20.0, cashColumn(frame, 3), 0.001);
        String docketNumber = complete(frame, TillBalanceUtils.TillBalanceType.START_OF_DAY);
        try (SqlQuery sql = new SqlQuery(db(), "SELECT BALANCE, FLOATAMT, VARIANCE FROM TILL_BALANCES WHERE TYPEIDX = "
                + CASH + " AND DOCKET_NUMBER = ?", docketNumber))
        {
            assertTrue(sql.next());
            // The balance is what was counted, while the float stays at 200.
            assertEquals(220.0, sql.getDouble(1), 0.001);
            assertEquals(200.0, sql.getDouble(2), 0.001);
            assertEquals(20.0, sql.getDouble(3), 0.001);
        }
        // the start of day is done once a day
        assertTrue(!onEdt(((PaPCFoot) frame.paFoot).bComplete::isEnabled));
    }

    @Test
    @Order(8)
    void aTillBalanceExpectsTheFloatAndWhatWasTakenSince() throws Exception
    {
        // With 200 in the till after the start of day, this 30 leaves 170 expected.
        long withdrawal = withdraw(30);
        FrTillBalance frame = openTill(PosMenuController.TILL_BALANCE);
        // while another till holds the withdrawal, what the till should hold isn't loaded, and the count can't be completed
        try (Connection otherTill = StoreParams.createNewConnection())
        {
            // Auto commit is off so the update holds its lock on the withdrawal's row until the
            // commit below.
            otherTill.setAutoCommit(false);
            SqlQuery.executeUpdate(otherTill, "UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = ?", withdrawal);
            // Void reloads the screen; its own update of the row blocks on the other connection's
            // lock.
            later(((PaPCFoot) frame.paFoot).bVoid::doClick);
            // Polls the Firebird monitoring table until the screen's update is seen running
            // (MON$STATE = 1), so the lock is known to be hit before it is released.
            waitFor(() -> !"0".equals(HeadOfficeTest.newest("SELECT COUNT(*) FROM MON$STATEMENTS WHERE MON$STATE = 1"
                    + " AND MON$SQL_TEXT STARTING WITH 'UPDATE RET_TRANH SET COMPLETE = 4'")));
            otherTill.commit();
        }
        // After the wait the screen has no expected amounts loaded, so Complete stays disabled.
        assertTrue(!onEdt(((PaPCFoot) frame.paFoot).bComplete::isEnabled));
        // A second void, with the lock gone, loads the expected amounts: 200 - 30 = 170.
        onEdt(() -> ((PaPCFoot) frame.paFoot).bVoid.doClick());
        assertEquals(170.0, expectedCash(frame), 0.001);
        count(frame, "$100", 1);
        count(frame, "$50", 1);
        count(frame, "$10", 1);
        count(frame, "$5", 1);
        // 100 + 50 + 10 + 5 = 165 counted against 170 expected, 5 short.
        assertEquals(-5.0, cashColumn(frame, 3), 0.001);
        String docketNumber = complete(frame, TillBalanceUtils.TillBalanceType.TILL_BALANCE);
        try (SqlQuery sql = new SqlQuery(db(), "SELECT BALANCE, VARIANCE, BANKED FROM TILL_BALANCES WHERE TYPEIDX = "
                + CASH + " AND DOCKET_NUMBER = ?", docketNumber))
        {
            assertTrue(sql.next());
            assertEquals(165.0, sql.getDouble(1), 0.001);
            assertEquals(-5.0, sql.getDouble(2), 0.001);
            assertEquals(0.0, sql.getDouble(3), 0.001);
        }
        // what was counted is balanced: the next count expects the float alone
        assertEquals(165.0, expectedCash(frame), 0.001);
    }

    @Test
    @Order(9)
    void afterATillBalanceTheReportsStillCountTheWholeDay() throws Exception
    {
        // Stopped in finally so that a failed assertion doesn't leave it running.
        HeadOfficeStandIn headOffice = StockTest.headOffice();
        try
        {
            // The reports' totals before the sales, as earlier tests have already sold today.
            double sales = reported("Sales today by store", "Main Street");
            double takings = reported("Takings today by tender", "Cash");
            CustomerTest.start();
            // Two sales of 29.95 either side of a till balance total 59.90.
            CustomerTest.sellAndPay(29.95, CustomerTest.TEE);
            FrTillBalance frame = openTill(PosMenuController.TILL_BALANCE);
            // Counting 100 alone puts the till over or short against what it expected.
            count(frame, "$100", 1);
            complete(frame, TillBalanceUtils.TillBalanceType.TILL_BALANCE);
            CustomerTest.sellAndPay(29.95, CustomerTest.TEE);
            assertEquals(sales + 59.90, reported("Sales today by store", "Main Street"), 0.001);
            // the takings are what the sales took: the till balance's count, over or short, is not taken
            assertEquals(takings + 59.90, reported("Takings today by tender", "Cash"), 0.001);
        }
        finally
        {
            headOffice.stop();
        }
    }

    @Test
    @Order(10)
    void theTillBalanceReportCountsADiscountOnTheLineItDiscounts() throws Exception
    {
        // A first till balance so the second report holds only the sale and return below.
        balanceReport();
        CustomerTest.start();
        onEdt(() -> scan(CustomerTest.body, LoyaltyTest.JEANS));
        SaleJobTest.discountFirstLine("10");
        // Two tees at 29.95 each are 59.90, so the discounted jeans are 140.85 - 59.90 = 80.95,
        // which is what the return shows.
        String docket = CustomerTest.sellAndPay(140.85, CustomerTest.TEE, CustomerTest.TEE);
        // the discounted jeans are returned, with their discount
        CustomerTest.returnFirstLine(docket);
        CustomerTest.refund();
        String report = balanceReport();
        // the units are the lines' own; the discount's reason takes the quantity of the line it discounts
        assertTrue(report.matches("(?s).*Sales\\s+3\\s+140\\.85\n.*"), report);
        assertTrue(report.matches("(?s).*Returns\\s+1\\s+80\\.95\n.*"), report);
        // The sale's discount and the return's cancel, leaving 0 units and 0.00.
        assertTrue(report.matches("(?s).*Staff discount\\s+0\\s+0\\.00\n.*"), report);
    }

    /** Balances the till from the menu, the screen counting anew what the till took (F3); answers the report it prints. */
    static String balanceReport() throws Exception
    {
        // Where the last report already printed starts, -1 with no file, so that only a newer
        // report counts.
        int printed = Files.exists(DOCKET) ? Files.readString(DOCKET, StandardCharsets.ISO_8859_1).lastIndexOf("TILL BALANCE REPORT") : -1;
        FrTillBalance frame = openTill(PosMenuController.TILL_BALANCE);
        // The void button makes the screen load what the till took anew.
        onEdt(() -> ((PaPCFoot) frame.paFoot).bVoid.doClick());
        complete(frame, TillBalanceUtils.TillBalanceType.TILL_BALANCE);
        return waitFor(() -> {
            String text = Files.readString(DOCKET, StandardCharsets.ISO_8859_1);
            int start = text.lastIndexOf("TILL BALANCE REPORT");
            // Answers null until the new report is followed by its END OF REPORT line, so a report
            // still being written is not taken.
            return start > printed && text.indexOf("END OF REPORT", start) > 0 ? text.substring(start) : null;
        });
    }

    /** The amount of the row of the name in the report of the Reports menu, 0 where it has none. */
    static double reported(String title, String name) throws Exception
    {
        // Multiline match of the row starting with the name; the amount may be negative and have
        // thousands commas, as in "Cash   1,234.50", which gives 1234.5.
        Matcher row = Pattern.compile("(?m)^" + name + " +(-?[\\d,]+\\.\\d\\d)").matcher(previewReport(open(PosMenuController.SALES), title));
        return row.find() ? Double.parseDouble(row.group(1).replace(",", "")) : 0;
    }

    /** Opens a till balance screen without waiting on it, as it may say that its till balance can't be done now. */
    static FrTillBalance openTill(int screen) throws Exception
    {
        // later, because the screen may show a message at once that the caller must answer.
        later(() -> menu.openFrame(screen, false, null).autoSignIn(manager()));
        // Ready once the frame exists and its user is signed in; null keeps the wait going.
        return waitFor(() -> onEdt(() -> {
            PosFrame frame = menu.getFrame(screen);
            return frame != null && frame.getUser().isLoggedIn() ? (FrTillBalance) frame : null;
        }));
    }

    static PosTable tenders(FrTillBalance frame)
    {
        // The first PosTable in the body is the table of tenders.
        return find(frame.paBody, c -> c instanceof PosTable, PosTable.class);
    }

    static int cashRow(FrTillBalance frame)
    {
        // Finds the row whose first column reads CASH, looking the table up again on each pass.
        for (int row = 0; row < tenders(frame).getRowCount(); row++)
        {
            if ("CASH".equals(tenders(frame).getModel().getValueAt(row, 0)))
            {
                return row;
            }
        }
        // An AssertionError fails the test at once when the screen shows no cash row.
        throw new AssertionError("no cash row");
    }

    /** Expected (1), counted (2) or variance (3) of cash. */
    static double cashColumn(FrTillBalance frame, int column) throws Exception
    {
        // The table holds PosDouble values, read on the event thread.
        return onEdt(() -> ((PosDouble) tenders(frame).getModel().getValueAt(cashRow(frame), column)).doubleValue());
    }

    static double expectedCash(FrTillBalance frame) throws Exception
    {
        return cashColumn(frame, 1);
    }

    /** Counts the notes of a value into the till's cash, as the count dialog of the cash row does. */
    static void count(FrTillBalance frame, String denomination, int notes) throws Exception
    {
        // Enter is sent straight to the table's key listeners, with the cash row selected, as that
        // is what opens its count dialog.
        PosTable table = tenders(frame);
        later(() -> {
            table.setRowSelectionInterval(cashRow(frame), cashRow(frame));
            KeyEvent enter = new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
            for (KeyListener listener : table.getKeyListeners())
            {
                listener.keyPressed(enter);
            }
        });
        // Waits for the count dialog the Enter opened.
        DlgTillBalanceCount dlg = (DlgTillBalanceCount) waitFor(() -> window(w -> w instanceof DlgTillBalanceCount));
        onEdt(() -> {
            JTable counts = find(dlg, c -> c instanceof JTable, JTable.class);
            for (int row = 0; row < counts.getRowCount(); row++)
            {
                // Matches the denomination by the label in column 0, as "$100"; the number of
                // notes goes in column 1 as text.
                if (denomination.equals(counts.getValueAt(row, 0)))
                {
                    counts.setValueAt(String.valueOf(notes), row, 1);
                }
            }
        });
        // Confirms the dialog and waits for it to close, so the next count or Complete finds the
        // screen free.
        later(dlg::okDialog);
        waitFor(() -> !dlg.isVisible());
    }

    /** Completes the till balance, saying yes to the program's question; gives the docket number of its RET_TRANH row. */
    static String complete(FrTillBalance frame, TillBalanceUtils.TillBalanceType type) throws Exception
    {
        // Till balance rows are looked for under type 564, newest before the click.
        long before = lastVhidx(564);
        later(((PaPCFoot) frame.paFoot).bComplete::doClick);
        // The question names the kind of till balance, so this checks the right screen was
        // completed.
        assertTrue(answer(true).startsWith("Complete the " + type.getDisplayValue() + ": counted "));
        waitFor(() -> lastVhidx(564) > before);
        // printed and made ready for the next
        waitFor(() -> onEdt(() -> frame.docknum == null));
        try (SqlQuery sql = new SqlQuery(db(), "SELECT DOCKET_NUMBER, TILL_BALANCE_TYPE FROM RET_TRANH WHERE VHIDX = " + lastVhidx(564)))
        {
            sql.next();
            // TILL_BALANCE_TYPE must hold the database value of the kind completed.
            assertEquals(type.getDatabaseValue(), sql.getInt(2));
            return sql.getString(1);
        }
    }

    static long withdraw(double amount) throws Exception
    {
        FrWithDrawal frame = (FrWithDrawal) open(PosMenuController.WITHDRAWAL);
        // The newest completed withdrawal before this one, type 546.
        long before = lastVhidx(546);
        onEdt(() -> {
            PaWithDrawal body = (PaWithDrawal) frame.paBody;
            body.tfAmt.setText(amount);
            body.tpNotes.setText("Change for the safe");
        });
        later(((PaPCFoot) frame.paFoot).bComplete::doClick);
        // Done when a newer completed withdrawal exists and the screen has voided itself for the
        // next.
        waitFor(() -> lastVhidx(546) > before && onEdt(frame::isVoid));
        skipSignIn(frame);
        return lastVhidx(546);
    }

    /** The screen signs its user off when a job is done and asks for the next: no one signs in. */
    static void skipSignIn(PosFrame frame) throws Exception
    {
        // The sign in dialog is found by its nested class name and must belong to this frame.
        PosDialog signIn = (PosDialog) waitFor(() -> window(w -> w.getClass().getName().equals("jpos.PaHead$DlgSignIn") && w.getOwner() == frame));
        // Cancelled, so no user signs in and the screen stays free for the next open.
        later(signIn::cancelDialog);
        waitFor(() -> !signIn.isVisible());
    }

    /** Opens the expense screen on the withdrawal and gives it a line of the reason Stationery. */
    static FrExpense expenseFor(long withdrawal) throws Exception
    {
        FrExpense frame = (FrExpense) open(PosMenuController.EXPENSE);
        PaExpense body = (PaExpense) frame.paBody;
        // Keying the withdrawal's docket and firing its action, as pressing Enter does, loads it
        // and asks for a reason.
        String number = docket(withdrawal);
        later(() -> {
            body.tfWNum.setText(number);
            body.tfWNum.postActionEvent();
        });
        DlgReason reason = (DlgReason) waitFor(() -> window(w -> w instanceof DlgReason));
        onEdt(() -> {
            JList<?> list = find(reason, c -> c instanceof JList, JList.class);
            for (int i = 0; i < list.getModel().getSize(); i++)
            {
                // Selects the entry whose text holds Stationery; should several match, the last
                // one stays selected.
                if (list.getModel().getElementAt(i).toString().contains("Stationery"))
                {
                    list.setSelectedIndex(i);
                }
            }
            find(reason, c -> c instanceof JTextArea, JTextArea.class).setText("Pens");
        });
        later(reason::okDialog);
        waitFor(() -> !reason.isVisible());
        assertEquals(1, (int) onEdt(body.tblExpenses::getRowCount));
        // The loaded amount is the withdrawal's, 50 in every test here.
        assertEquals(50.0, onEdt(body.tfAmt::getDouble), 0.001);
        return frame;
    }

    /** The docket as it is keyed: D, the store number and the docket number. */
    static String docket(long vhidx) throws Exception
    {
        try (SqlQuery sql = new SqlQuery(db(), "SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + vhidx))
        {
            sql.next();
            return "D001" + sql.getString(1);
        }
    }

    static long lastVhidx(int trType) throws Exception
    {
        // Only completed rows (COMPLETE > 0) are counted, so a transaction still being entered
        // doesn't show.
        try (SqlQuery sql = new SqlQuery(db(), "SELECT MAX(VHIDX) FROM RET_TRANH WHERE COMPLETE > 0 AND TR_TYPE = " + trType))
        {
            sql.next();
            return sql.getLong(1);
        }
    }

    /** Waits for the program's message, answers it (yes or no) and gives its text. */
    static String answer(boolean yes) throws Exception
    {
        DlgMessage dlg = (DlgMessage) waitFor(() -> window(w -> w instanceof DlgMessage));
        // The text is read before answering, as the dialog closes after.
        String text = onEdt(() -> find(dlg, c -> c instanceof JTextArea, JTextArea.class).getText());
        later(() -> {
            if (yes)
            {
                dlg.getOkButton().doClick();
            }
            else
            {
                // The no button is found by the Look and Feel's own label for it.
                button(dlg, javax.swing.UIManager.getString("OptionPane.noButtonText")).doClick();
            }
        });
        // Waits for the dialog to close, so the next step doesn't find it still open.
        waitFor(() -> !dlg.isVisible());
        return text;
    }

    static void enforceStartOfDay(boolean on) throws Exception
    {
        try (Statement stmt = db().createStatement())
        {
            // Deleted first so that turning it on never leaves two rows, and turning it off leaves
            // none.
            stmt.executeUpdate("DELETE FROM SYSPARAM WHERE PARIDX = 812");
            if (on)
            {
                stmt.executeUpdate("INSERT INTO SYSPARAM (PARIDX, PARSTR, PARLNKIDX) VALUES (812, NULL, 1)");
            }
        }
        // Committed when the connection isn't auto-committing, so other connections see the
        // change.
        if (!db().getAutoCommit())
        {
            db().commit();
        }
    }
}
