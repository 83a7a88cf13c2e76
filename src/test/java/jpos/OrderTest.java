/*
 * Drives the point-of-sale screens through whole order flows (lay-bys, special orders, stock
 * reservations, held sales and customer orders for pick-up or delivery) and checks what each
 * writes to the database and prints to the docket file. Each test starts from the sales screen
 * opened by start and ends with clear, which signs in again after any sign-off and voids whatever
 * is left on the screen. Actions that open a dialog go through later, so the test can then wait
 * for that dialog and answer it, while reads and plain edits run through onEdt. Database rows are
 * polled with waitFor until the saved transaction appears. The static helpers at the end take an
 * order to a given stage, for the tests here and for other test classes.
 */
package jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;

import jpos.custorder.DeliveryInfo;
import jpos.custorder.DeliveryInfoDlg;
import jpos.custorder.DlgBookingSummary;
import jpos.custorder.DlgPacking;
import jpos.custorder.DlgRejectOrderConfirmation;
import jpos.custorder.auspost.AusPostServiceStandIn;
import jpos.custorder.auspost.DlgAusPostList;
import jpos.pay.PaymentDlg;
import jpos.person.PersonDlg;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The orders of the sales screens: a lay-by paid by a deposit, a special order, a stock reservation sold from the
 * reservations screen, a customer order, and a sale held and recalled; with the rules they rest on (the minimum deposit,
 * a customer order paid in full, no reservation of goods being returned).
 */
class OrderTest extends PosTest
{
    /**
     * The sales screen of the running test, and its body and foot panels, reassigned by start
     * before each test.
     */
    static FrSales sales;
    static PaSales body;
    static PaSalesFoot foot;
    /**
     * VHIDX of each sale made from a reservation, gathered across tests so stop can delete those
     * sales at the end.
     */
    static List<Long> soldReservations = new ArrayList<>();

    @BeforeEach
    void start() throws Exception
    {
        // Each test works on a fresh view of the sales screen, so panels cached by an earlier test
        // are never reused.
        sales = (FrSales) open(PosMenuController.SALES);
        body = (PaSales) sales.paBody;
        foot = (PaSalesFoot) sales.paFoot;
    }

    @AfterEach
    void clear() throws Exception
    {
        // a finished job signs the user off: sign in again and leave the screen empty
        while (window(w -> w.getClass().getName().equals("jpos.PaHead$DlgSignIn")) != null)
        {
            // A loop rather than a single sign-in, since one finished job can bring up the sign-in
            // dialog again before the screen settles.
            SaleJobTest.signIn("MANAGER", "manager");
        }
        // Voiding with false clears the screen without asking for a sign-in, unlike the void with
        // true in stop.
        onEdt(() -> sales.voidTrans(false));
    }

    @AfterAll
    static void stop() throws Exception
    {
        // the sales of the reserved goods go, as SaleJobTest checks the newest sale
        onEdt(() -> {
            // Payments, then lines, then the header are deleted for each recorded sale, so nothing
            // of the sale is left behind its header.
            for (long sold : soldReservations)
            {
                for (String table : new String[] { "RET_TRANP", "RET_TRAND", "RET_TRANH" })
                {
                    SqlQuery.executeUpdate(SP.sParams.conn, "DELETE FROM " + table + " WHERE VHIDX = ?", sold);
                }
            }
            return null;
        });
        // the sales screen asks for a sign in, as when the program starts
        onEdt(() -> menu.openFrame(PosMenuController.SALES, false, null).voidTrans(true));
        // Waiting for the sign-in dialog leaves the program as it is at start-up for any test
        // class that runs next.
        waitFor(() -> window(w -> w.getClass().getName().equals("jpos.PaHead$DlgSignIn")) != null);
    }

    @Test
    void aLaybyTakesADepositOfAtLeastTheMinimumAndIsRecalledByItsDocket() throws Exception
    {
        // A single line worth 89.95, the value every amount below is checked against.
        scan("9300000002112");
        later(foot.bLayBy::doClick);
        PaymentDlg payment = (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg));
        // the seeded lay-bys take a deposit of 20%: 17.99 of 89.95
        assertEquals(17.99, SP.sParams.getMinLbDep(89.95), 0.001);
        tender(payment, 17.0);
        later(payment::okDialog);
        DlgMessage refused = (DlgMessage) waitFor(() -> window(w -> w instanceof DlgMessage));
        onEdt(refused::dispose);
        // A refused deposit leaves the payment dialog open, so the amount can be corrected in
        // place and the dialog confirmed again.
        assertTrue(payment.isVisible());
        onEdt(() -> payment.getPaymentTM().setValueAt(20.0, 0, 1));
        later(payment::okDialog);

        // Index 0 holds the lay-by's transaction number and index 1 its docket number; an array
        // lets the lambda below fill them in.
        String[] laybyNumber = new String[2];
        waitFor(() -> {
            // The newest complete transaction of type 240; columns 8 to 10 come from PAID.
            try (SqlQuery sql = new SqlQuery(db(), "SELECT H.TRANS_NUMBER, H.DOCKET_NUMBER, H.FROM_WIDX, H.LAYBY_DUE, "
                    + "(SELECT SUM(D.NET) FROM RET_TRAND D WHERE D.VHIDX = H.VHIDX), (SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX), "
                    + "(SELECT MAX(L.PAYMENT_DUE) FROM LAYBY_PAYDUEDATES L WHERE L.TRANS_NUMBER = H.TRANS_NUMBER AND L.FROM_WIDX = H.FROM_WIDX), "
                    + PAID + "FROM RET_TRANH H WHERE H.TR_TYPE = 240 AND H.COMPLETE = 1 ORDER BY H.VHIDX DESC"))
            {
                // Returning false keeps waitFor polling until the lay-by has been saved.
                if (!sql.next())
                {
                    return false;
                }
                laybyNumber[0] = sql.getString(1);
                laybyNumber[1] = sql.getString(2);
                assertEquals(1001, sql.getLong(3));
                // paid off within 3 months, the next payment in 2 weeks
                assertTrue(sql.getTimestamp(4).toLocalDateTime().toLocalDate().isAfter(LocalDate.now().plusMonths(3).minusDays(1)));
                // the tenders balance the lines: the deposit, the lay-by's value (456) and what is paid on it (457)
                assertEquals(89.95, sql.getDouble(5), 0.001);
                // Every tender together equals the lines: 20.00 cash + 89.95 value - 20.00 paid =
                // 89.95.
                assertEquals(89.95, sql.getDouble(6), 0.001);
                // The latest payment due date recorded for this lay-by.
                assertEquals(LocalDate.now().plusWeeks(2), sql.getTimestamp(7).toLocalDateTime().toLocalDate());
                assertEquals(20.00, sql.getDouble(8), 0.001);
                assertEquals(89.95, sql.getDouble(9), 0.001);
                // What is paid on the lay-by is booked as a negative tender, offsetting the cash
                // so the value tender alone equals the goods.
                assertEquals(-20.00, sql.getDouble(10), 0.001);
                return true;
            }
        });
        // the docket shows the lay-by's number and what is left to pay
        waitFor(() -> docketShows("L001" + laybyNumber[0] + ".*Balance outstanding\\s+69\\.95"));

        // the lay-by search (F6 on an empty screen) finds the lay-by by its number and loads it, to be paid off and picked up,
        // once the user signed off by the lay-by has signed in again
        waitFor(() -> window(w -> w.getClass().getName().equals("jpos.PaHead$DlgSignIn")) != null);
        // Clearing here signs the user back in and empties the screen, which the lay-by search
        // needs before it can load the lay-by.
        clear();
        search(foot.bLayBy::doClick, "L001" + laybyNumber[0], null, null);
        // Loading a lay-by switches the screen to a pick-up transaction, so this wait confirms the
        // search found and loaded it.
        waitFor(() -> onEdt(() -> sales.transType) == TransTypes.LAYBY_PICKUP);
        // The due column still shows the full lay-by value, while the outstanding-balance field
        // shows what remains after the deposit.
        assertEquals(89.95, onEdt(body.tblStyles::getDue), 0.001);
        assertTrue(onEdt(body.lFeedBack::getText).endsWith("L001" + laybyNumber[0]));
        assertEquals(69.95, onEdt(body.tfOSBalance::getDouble), 0.001);

        // paid off, the lay-by is picked up: its balance is asked, and paid on the lay-by (457)
        later(foot.bPayment::doClick);
        PaymentDlg payOff = (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg && w.isVisible()));
        // Choosing cash fills the tender row with the outstanding balance, 69.95, without the test
        // typing an amount.
        onEdt(() -> button(payOff, "Cash").doClick());
        assertEquals(69.95, (Double) onEdt(() -> payOff.getPaymentTM().getValueAt(0, 1)), 0.001);
        later(payOff::okDialog);
        waitFor(() -> {
            // The pick-up is a type 242 transaction that takes the lay-by's number and store.
            try (SqlQuery sql = new SqlQuery(db(), "SELECT " + PAID
                    + "FROM RET_TRANH H WHERE H.TR_TYPE = 242 AND H.COMPLETE = 1 AND H.TRANS_NUMBER = ? AND H.FROM_WIDX = 1001", laybyNumber[0]))
            {
                if (!sql.next())
                {
                    return false;
                }
                assertEquals(69.95, sql.getDouble(1), 0.001);
                // the lay-by's value is unchanged
                assertEquals(0.0, sql.getDouble(2), 0.001);
                assertEquals(-69.95, sql.getDouble(3), 0.001);
                return true;
            }
        });
        // the pick-up docket prints the deposit and then the final payment
        waitFor(() -> docketShows("L001" + laybyNumber[0] + "[^L]*Deposit Cash\\s+20\\.00[^L]*Payment Cash\\s+69\\.95[^L]*Balance outstanding\\s+0\\.00"));
        // nothing is left to pay on the lay-by
        try (SqlQuery sql = new SqlQuery(db(), "SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P JOIN RET_TRANH H ON H.VHIDX = P.VHIDX "
                + "WHERE H.TRANS_NUMBER = ? AND H.FROM_WIDX = 1001 AND H.TR_TYPE IN (240, 241, 242) AND P.PAYMENT_TYPEIDX IN (456, 457)", laybyNumber[0]))
        {
            assertTrue(sql.next());
            assertEquals(0.0, sql.getDouble(1), 0.001);
        }
        // the pick-up writes no line again: its tenders balance nothing new
        try (SqlQuery sql = new SqlQuery(db(), "SELECT COALESCE(SUM(D.NET), 0), (SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX) "
                + "FROM RET_TRANH H LEFT JOIN RET_TRAND D ON D.VHIDX = H.VHIDX WHERE H.TR_TYPE = 242 AND H.TRANS_NUMBER = ? AND H.FROM_WIDX = 1001 GROUP BY H.VHIDX", laybyNumber[0]))
        {
            assertTrue(sql.next());
            assertEquals(0.0, sql.getDouble(1), 0.001);
            assertEquals(0.0, sql.getDouble(2), 0.001);
        }
    }

    @Test
    void aSpecialOrderTakesItsDeposit() throws Exception
    {
        // One line worth 29.95.
        scan("9300000001115");
        later(foot.bSpecialOrder::doClick);
        PaymentDlg payment = (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg));
        // a quarter of 29.95 at least
        tender(payment, 7.0);
        later(payment::okDialog);
        DlgMessage refused = (DlgMessage) waitFor(() -> window(w -> w instanceof DlgMessage));
        onEdt(refused::dispose);
        onEdt(() -> payment.getPaymentTM().setValueAt(7.49, 0, 1));
        later(payment::okDialog);
        String order = waitFor(() -> {
            // The newest complete type 243 transaction, with its payment total, its quantity of
            // SKU 111, and the PAID columns.
            try (SqlQuery sql = new SqlQuery(db(), "SELECT H.TRANS_NUMBER, H.FROM_WIDX, (SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX), "
                    + "(SELECT SUM(D.QTY) FROM RET_TRAND D WHERE D.VHIDX = H.VHIDX AND D.SKUIDX = 111), " + PAID
                    + "FROM RET_TRANH H WHERE H.TR_TYPE = 243 AND H.COMPLETE = 1 ORDER BY H.VHIDX DESC"))
            {
                if (!sql.next())
                {
                    // A null result keeps waitFor polling; the order number is returned once the
                    // row exists.
                    return null;
                }
                assertEquals(1001, sql.getLong(2));
                // the deposit, the order's value (642) and what is paid on it (643)
                assertEquals(29.95, sql.getDouble(3), 0.001);
                assertEquals(1.0, sql.getDouble(4), 0.001);
                assertEquals(7.49, sql.getDouble(5), 0.001);
                assertEquals(29.95, sql.getDouble(6), 0.001);
                assertEquals(-7.49, sql.getDouble(7), 0.001);
                return sql.getString(1);
            }
        });
        // The docket shows the S-prefixed order number.
        waitFor(() -> docketShows("S001" + order));
    }

    @Test
    void aReservationIsShownOnTheReservationsScreenAndSoldFromIt() throws Exception
    {
        // Two lines are scanned; together they make up the reservation, and each is sold on its
        // own later.
        scan("9300000003119");
        scan("9300000001214");
        // The reserve button is visible once the screen holds lines.
        onEdt(() -> assertTrue(foot.bReserve.isVisible()));
        // a reservation is a person's: the person page asks for one, found and attached
        later(foot.bReserve::doClick);
        PersonDlg page = personPage();
        // The search must return exactly one person, the one who is then attached.
        assertEquals(List.of("Alex Citizen"), searchPersons(page, "Alex", "Citizen", "", "", "Alex Citizen"));
        press(page, "Attach");
        String[] reservation = new String[1];
        waitFor(() -> {
            // LIST gathers the reservation's lines as comma-separated "SKU quantity" pairs.
            try (SqlQuery sql = new SqlQuery(db(), "SELECT H.TRANS_NUMBER, H.CLIENTIDX, LIST(D.SKUIDX || ' ' || CAST(D.QTY AS INTEGER)) FROM RET_TRANH H"
                    + " JOIN RET_TRAND D ON D.VHIDX = H.VHIDX WHERE H.TR_TYPE = 614 AND H.COMPLETE = 1 GROUP BY H.VHIDX, H.TRANS_NUMBER, H.CLIENTIDX ORDER BY H.VHIDX DESC"))
            {
                if (!sql.next())
                {
                    return false;
                }
                reservation[0] = sql.getString(1);
                // CLIENTIDX 2 is the person attached on the person page.
                assertEquals(2, sql.getLong(2));
                // A set is compared because LIST gives no set order to the pairs.
                assertEquals(Set.of("311 1", "121 1"), Set.of(sql.getString(3).split(",")));
                return true;
            }
        });
        waitFor(() -> docketShows("R001" + reservation[0]));
        // Clearing lets the reservations screen open from an empty sales screen.
        clear();

        FrReservations screen = (FrReservations) open(PosMenuController.RESERVATION);
        // The JTable is looked up once and used on every pass, since the same screen object is
        // refreshed and shown again.
        JTable table = find(screen, c -> c instanceof JTable, JTable.class);
        // its two lines are listed, and each sold in turn until none is left
        for (double due : new double[] { 24.95, 19.95 })
        {
            // Selling switches to the sales screen, so the reservations screen is shown again at
            // the start of each pass.
            onEdt(() -> menu.openFrame(PosMenuController.RESERVATION, false, null));
            List<String> styles = onEdt(() -> {
                screen.refresh();
                List<String> listed = new ArrayList<>();
                // Rows are walked from the bottom up and each match is selected in turn, so the
                // topmost row of the reservation ends up selected.
                for (int i = table.getRowCount() - 1; i >= 0; i--)
                {
                    if (reservation[0].equals(table.getValueAt(i, 0)))
                    {
                        listed.add((String) table.getValueAt(i, 3));
                        table.setRowSelectionInterval(i, i);
                    }
                }
                return listed;
            });
            // Comparing sets makes the check independent of the order in which rows are listed.
            assertEquals(due == 24.95 ? Set.of("CAP300", "TEE100") : Set.of("CAP300"), Set.copyOf(styles));
            // The newest sale before selling, so the wait below can detect the new one.
            long before = CustomerTest.lastSale();
            onEdt(() -> button(screen, StoreParams.res.getString("Sell")).doClick());
            // Sell puts exactly one line, the selected reserved one, on the sales screen.
            waitFor(() -> onEdt(body.tblStyles::getRowCount) == 1);
            assertEquals(due, onEdt(body.tblStyles::getDue), 0.001);
            later(foot.bPayment::doClick);
            PaymentDlg payment = (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg));
            tender(payment, due);
            later(payment::okDialog);
            // the sale is the person's, and the line is given back by the reservation
            waitFor(() -> CustomerTest.lastSale() != before);
            try (SqlQuery sql = new SqlQuery(db(), "SELECT CLIENTIDX FROM RET_TRANH WHERE VHIDX = ?", CustomerTest.lastSale()))
            {
                assertTrue(sql.next());
                // The sale carries the reservation's person, client 2.
                assertEquals(2, sql.getLong(1));
            }
            // Recorded so stop deletes this sale after all tests have run.
            soldReservations.add(CustomerTest.lastSale());
            clear();
        }
        // The reservation's quantities net to zero once both lines are sold, each line having been
        // given back.
        try (SqlQuery sql = new SqlQuery(db(), "SELECT SUM(D.QTY) FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX"
                + " WHERE H.TR_TYPE = 614 AND H.TRANS_NUMBER = ?", reservation[0]))
        {
            assertTrue(sql.next());
            assertEquals(0.0, sql.getDouble(1), 0.001);
        }
        // After refreshing, the reservation has no rows left, so the search below must return -1.
        onEdt(screen::refresh);
        assertEquals(-1, (int) onEdt(() -> {
            for (int i = 0; i < table.getRowCount(); i++)
            {
                if (reservation[0].equals(table.getValueAt(i, 0)))
                {
                    return i;
                }
            }
            return -1;
        }));
    }

    @Test
    void goodsBeingReturnedCannotBeReserved() throws Exception
    {
        onEdt(() -> {
            body.tblStyles.addEAN("9300000003119");
            // Setting column 4 of the first line to -1 makes it a line of goods being returned.
            body.tblStyles.setValueAt(-1.0, 0, 4);
            return null;
        });
        AtomicReference<Boolean> reserved = new AtomicReference<>();
        // reserveStk brings up a message dialog, so it runs through later; its result is stored in
        // the AtomicReference once the dialog has been dismissed.
        later(() -> reserved.set(sales.reserveStk()));
        DlgMessage refused = (DlgMessage) waitFor(() -> window(w -> w instanceof DlgMessage));
        assertEquals(StoreParams.res.getString("reservation_failed"), refused.getTitle());
        onEdt(refused::dispose);
        // The result is read only after the dialog is closed, since reserveStk returns only then.
        waitFor(() -> reserved.get() != null);
        assertFalse(reserved.get());
        // The refused reservation leaves the screen a plain sale.
        assertEquals(TransTypes.SALE, sales.transType);
    }

    @Test
    void aHeldSaleIsRecalledByTheHoldButton() throws Exception
    {
        // One line worth 24.95, on SKU 122.
        scan("9300000001221");
        later(foot.bHold::doClick);
        // The held sale is an incomplete type 239 transaction with a positive ACTIVE flag that
        // holds SKU 122; its VHIDX is kept to check on recall.
        long held = waitFor(() -> {
            try (SqlQuery sql = new SqlQuery(db(), "SELECT H.VHIDX FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX"
                    + " WHERE H.TR_TYPE = 239 AND H.COMPLETE = 0 AND H.\"ACTIVE\" > 0 AND D.SKUIDX = 122"))
            {
                return sql.next() ? sql.getLong(1) : null;
            }
        });
        clear();
        // After clearing, the held sale is no longer on the screen.
        assertEquals(0, (int) onEdt(body.tblStyles::getRowCount));

        // On an empty screen the hold button recalls the held sale rather than holding a new one.
        later(foot.bHold::doClick);
        waitFor(() -> onEdt(body.tblStyles::getRowCount) == 1);
        assertEquals(24.95, onEdt(body.tblStyles::getDue), 0.001);
        // recalled, the held sale is no longer on hold
        waitFor(() -> {
            // Recalling clears the ACTIVE flag, so the wait ends once no active row with that
            // VHIDX remains.
            try (SqlQuery sql = new SqlQuery(db(), "SELECT 1 FROM RET_TRANH WHERE VHIDX = ? AND \"ACTIVE\" > 0", held))
            {
                return !sql.next();
            }
        });
    }

    @Test
    void aCustomerOrderIsPaidInFullAndPrinted() throws Exception
    {
        // Leaves the customer-order screen open with client 2 attached.
        FrSales orders = customerOrder();
        PaSales lines = (PaSales) orders.paBody;
        onEdt(() -> scan(lines, "9300000001115"));
        assertEquals(TransTypes.CUST_ORDER, orders.transType);
        // the customer's own order number, as long as its column
        onEdt(() -> lines.tfCustOrderNum.setText("ACME OUTFITTERS ORDER 2026-042"));
        // The largest VHIDX before the order; the query below looks only at rows after it, so an
        // older order cannot match.
        long before = StockTest.lastVhidx();
        later(((PaSalesFoot) orders.paFoot).bPayment::doClick);
        // The delivery page opens before payment; pickUp answers it with no delivery.
        pickUp();
        PaymentDlg payment = (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg));
        // no deposit: what is left to pay stops the order
        tender(payment, 10.0);
        later(payment::okDialog);
        DlgMessage refused = (DlgMessage) waitFor(() -> window(w -> w instanceof DlgMessage));
        // With 29.95 due and 10.0 tendered, the message ends with the 19.95 still owed.
        assertTrue(find(refused, c -> c instanceof JTextArea, JTextArea.class).getText().endsWith("19.95"));
        onEdt(refused::dispose);
        onEdt(() -> payment.getPaymentTM().setValueAt(29.95, 0, 1));
        later(payment::okDialog);

        String order = waitFor(() -> {
            // The newest complete type 714 order after before, joined to its lines, with its
            // payment total and the customer's own order number.
            try (SqlQuery sql = new SqlQuery(db(), "SELECT H.TRANS_NUMBER, H.FROM_WIDX, H.CLIENTIDX, H.SALE_DATE, D.SKUIDX, D.QTY, COALESCE(D.TAKEN, 0), "
                    + "(SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX), H.CORDER FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX "
                    + "WHERE H.TR_TYPE = 714 AND H.COMPLETE = 1 AND H.VHIDX > ? ORDER BY H.VHIDX DESC", before))
            {
                if (!sql.next())
                {
                    return null;
                }
                assertEquals(1001, sql.getLong(2));
                assertEquals(2, sql.getLong(3));
                // sold when it is taken
                assertEquals(null, sql.getTimestamp(4));
                assertEquals(111, sql.getLong(5));
                assertEquals(1.0, sql.getDouble(6), 0.001);
                assertEquals(0.0, sql.getDouble(7), 0.001);
                // Paid in full: the payment total equals the 29.95 line.
                assertEquals(29.95, sql.getDouble(8), 0.001);
                assertEquals("ACME OUTFITTERS ORDER 2026-042", sql.getString(9));
                return sql.getString(1);
            }
        });
        waitFor(() -> docketShows("O001" + order));
    }

    @Test
    void aCustomerOrderForDeliveryIsSavedWithItsAddressAndPrinted() throws Exception
    {
        // Leaves a paid order of two lines to be delivered to the given address; returns its
        // number.
        String order = orderForDelivery("12 High Street");
        try (SqlQuery sql = new SqlQuery(db(), "SELECT D.DELIVERY_OPTION, D.CONTACT_NAME, D.ADRS1, D.CITY, D.POSTCODE, H.DEL_METHOD_IDX, H.NOTES2 "
                + "FROM RET_TRANH H JOIN RET_TRAN_DELIVERY D ON D.VHIDX = H.VHIDX WHERE H.TR_TYPE = 714 AND H.TRANS_NUMBER = ?", order))
        {
            assertTrue(sql.next());
            // The delivery option is stored as the enum ordinal.
            assertEquals(DeliveryInfo.DeliveryOptions.DELIVERY.ordinal(), sql.getInt(1));
            assertEquals("Sam Lee", sql.getString(2));
            assertEquals("12 High Street", sql.getString(3));
            assertEquals("Geelong", sql.getString(4));
            assertEquals("3220", sql.getString(5));
            // 1 is the delivery method typed on the delivery page.
            assertEquals(1, sql.getLong(6));
            // NOTES2 holds the O-prefixed order number.
            assertEquals("O001" + order, sql.getString(7));
        }
        // City, state and postcode print on one line of the docket after the address.
        waitFor(() -> docketShows("12 High Street.*Geelong VIC 3220"));
    }

    @Test
    void anOrderForDeliveryIsPackedBookedWithAusPostAndManifested() throws Exception
    {
        HeadOfficeStandIn headOffice = StockTest.headOffice();
        // An AusPost service started here and stopped in finally; its shipments and orders maps
        // record what the program sent it.
        AusPostServiceStandIn ausPost = new AusPostServiceStandIn(8094);
        ausPost.start();
        try
        {
            String order = orderForDelivery("3 Bay Road");
            // Waits until head office assigns the order to the store, then opens it from the pack
            // list.
            FrSales packing = openToPack(order);
            // An order opened for packing is a customer-order pick-up transaction.
            assertEquals(TransTypes.CUST_ORDER_PICKUP, (int) onEdt(() -> packing.transType));
            PaSales lines = (PaSales) packing.paBody;
            // Two lines, one for each good ordered.
            assertEquals(2, onEdt(lines.tblStyles::getRowCount));
            // each line is packed (its Packed column typed)
            onEdt(() -> {
                for (int row = 0; row < 2; row++)
                {
                    // Column 6 is the Packed column, open for editing on an order being packed.
                    assertTrue(lines.tblStyles.isCellEditable(row, 6));
                    lines.tblStyles.setValueAt("1", row, 6);
                }
            });
            // packed, the order is completed by its Payment button, which books its shipment with AusPost
            later(((PaSalesFoot) packing.paFoot).bPayment::doClick);
            // The booking summary is confirmed before the shipment is sent to AusPost.
            later(((DlgBookingSummary) waitFor(() -> window(w -> w instanceof DlgBookingSummary)))::okDialog);
            waitFor(() -> {
                try (SqlQuery sql = new SqlQuery(db(), "SELECT SHIPMENT_ID FROM AUSPOST_SHIPMENT WHERE MANIFEST_ID IS NULL"))
                {
                    // The wait ends once a shipment with no manifest exists in the database and
                    // AusPost has received a shipment with the same ID.
                    return sql.next() && ausPost.shipments.containsKey(sql.getString(1));
                }
            });
            PaymentDlg payment = (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg && w.isVisible()));
            // The order was paid when it was taken, so the payment dialog is confirmed with no
            // tender.
            later(payment::okDialog);
            waitFor(() -> {
                // The completion is a type 715 transaction with a non-blank CONNUM.
                try (SqlQuery sql = new SqlQuery(db(), "SELECT 1 FROM RET_TRANH WHERE TR_TYPE = 715 AND COMPLETE = 1 AND CONNUM > ''"))
                {
                    return sql.next();
                }
            });
            // the completion's docket shows the order paid, its lines written once
            waitFor(() -> docketShows("Transaction 2.*Balance outstanding\\s+0\\.00"));
            // what is booked is shipped: the order is complete, and its sale (a store despatch's) is what was paid
            assertEquals("841 119.90 2 1", waitFor(() -> HeadOfficeTest.newest("SELECT S.SALE_TYPE_IDX || ' ' || (SELECT CAST(SUM(D.NET) AS NUMERIC(9, 2))"
                    + " FROM RET_TRAND D WHERE D.VHIDX = S.VHIDX) || ' ' || (SELECT CAST(SUM(D.TAKEN) AS INTEGER) FROM RET_TRAND D WHERE D.VHIDX = O.VHIDX)"
                    + " || ' ' || O.CUST_ORDER_COMPLETE FROM RET_TRANH S JOIN RET_TRANH O ON O.VHIDX = S.ORIG_TRANIDX WHERE S.TR_TYPE = 239 AND O.TRANS_NUMBER = '" + order + "'")));
            // the manifest gathers the booked shipment and is printed, then reprinted
            for (int screen : new int[] { PosMenuController.AUSPOST_GENERATE_MANIFEST, PosMenuController.AUSPOST_REPRINT_MANIFEST })
            {
                // The docket file is deleted first, so the wait below can match only the manifest
                // just printed.
                Files.deleteIfExists(Path.of("receipt.txt"));
                later(() -> menu.openFrame(screen, false, null));
                DlgAusPostList<?> list = (DlgAusPostList<?>) waitFor(() -> window(w -> w instanceof DlgAusPostList && w.isVisible()));
                // The first listed entry is chosen on both screens: the manifest to generate, then
                // the one to reprint.
                onEdt(() -> find(list, c -> c instanceof JList, JList.class).setSelectedIndex(0));
                later(list::okDialog);
                waitFor(() -> docketShows("Order summary"));
            }
            // AusPost holds a single order, which the generated manifest created and the reprint
            // did not add to.
            assertEquals(1, ausPost.orders.size());
        }
        finally
        {
            ausPost.stop();
            headOffice.stop();
        }
    }

    @Test
    void aPackedOrderIsPickedUpOnALaterVisitAndNoMoreThanIsPacked() throws Exception
    {
        // Head office must be running for the order to be paid, assigned and looked up below.
        HeadOfficeStandIn headOffice = StockTest.headOffice();
        try
        {
            FrSales orders = customerOrder();
            PaSales lines = (PaSales) orders.paBody;
            onEdt(() -> scan(lines, "9300000001115"));
            onEdt(() -> scan(lines, "9300000002112"));
            SaleJobTest.discountLine(orders, 1, "10");
            // The latest VHIDX before the order, so the lookup below finds only this order.
            long taken = StockTest.lastVhidx();
            later(((PaSalesFoot) orders.paFoot).bPayment::doClick);
            pickUp();
            // 29.95 + 89.95 - 9.00 = 110.90.
            HeadOfficeTest.pay(110.90);
            // The number is read only once the user has been signed off, which marks the order as
            // finished.
            String order = waitFor(() -> orders.getUser().isLoggedIn() ? null
                    : HeadOfficeTest.newest("SELECT TRANS_NUMBER FROM RET_TRANH WHERE TR_TYPE = 714 AND COMPLETE = 1 AND VHIDX > " + taken));
            // one visit packs both lines, a later one finds them packed and picks them up
            for (String column : new String[] { "Packed_Qty", "PickUp" })
            {
                HeadOfficeTest.signInAgain(orders);
                search(((PaSalesFoot) orders.paFoot).bCustOrder::doClick, "O001" + order, null, null);
                // the jeans and their discount
                waitFor(() -> onEdt(lines.tblStyles::getRowCount) == 3);
                int col = lines.tblStyles.getKeyColumn(column);
                if (column.equals("PickUp"))
                {
                    // The packed quantity saved by the first pass is read back before picking up.
                    assertEquals(1.0, onEdt(() -> ((PosDouble) lines.tblStyles.getValueAt(1, lines.tblStyles.getKeyColumn("Packed_Qty"))).doubleValue()), 0.001);
                    // no more is picked up than is packed
                    later(() -> lines.tblStyles.setValueAt("2", 0, col));
                    assertEquals(StoreParams.res.getString("pickup_needs_less_than_packed"), StockTest.dismissYes(StoreParams.res.getString("Error")));
                }
                // One of each of the first two rows, the goods, is packed or picked up; the
                // discount row is left alone.
                onEdt(() -> {
                    lines.tblStyles.setValueAt("1", 0, col);
                    lines.tblStyles.setValueAt("1", 1, col);
                });
                long before = StockTest.lastVhidx();
                later(((PaSalesFoot) orders.paFoot).bPayment::doClick);
                later(((PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg && w.isVisible())))::okDialog);
                // The pass is over when a new transaction exists and the user has been signed off.
                waitFor(() -> StockTest.lastVhidx() > before && !orders.getUser().isLoggedIn());
            }
            // the order is taken: its lines were packed once and taken once
            assertEquals("2 2 2 1", HeadOfficeTest.newest("SELECT CAST(SUM(D.QTY) AS INTEGER) || ' ' || CAST(SUM(D.PACKED) AS INTEGER) || ' ' || CAST(SUM(D.TAKEN) AS INTEGER)"
                    + " || ' ' || MAX(H.CUST_ORDER_COMPLETE)"
                    + " FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX WHERE H.TRANS_NUMBER = '" + order + "' AND H.TR_TYPE IN (714, 715)"));
            // The third transaction of the order prints a zero balance.
            waitFor(() -> docketShows("Transaction 3.*Balance outstanding\\s+0\\.00"));
            // what is taken is sold at what was paid for it, the jeans' discount with them
            assertEquals("110.90 -9.00", waitFor(() -> HeadOfficeTest.newest("SELECT CAST(SUM(D.NET) AS NUMERIC(18, 2)) || ' ' || CAST(COALESCE(SUM(CASE WHEN D.LINE_TYPE = 6 THEN D.NET END), 0) AS NUMERIC(18, 2))"
                    + " FROM RET_TRAND D WHERE D.VHIDX = (SELECT MAX(VHIDX) FROM RET_TRANH WHERE TR_TYPE = 239 AND TRANS_NUMBER = '" + order + "')")));
        }
        finally
        {
            headOffice.stop();
        }
    }

    @Test
    void aRejectedDespatchOrderLeavesThePackList() throws Exception
    {
        HeadOfficeStandIn headOffice = StockTest.headOffice();
        try
        {
            String order = orderForDelivery("5 Pier Street");
            FrSales packing = openToPack(order);
            // The reassign button first asks for confirmation, answered yes, then shows the
            // rejection confirmation.
            later(((PaSalesFoot) packing.paFoot).bReassignOrder::doClick);
            StockTest.answerYes(StoreParams.res.getString("Stop"));
            DlgRejectOrderConfirmation confirm = (DlgRejectOrderConfirmation) waitFor(() -> window(w -> w instanceof DlgRejectOrderConfirmation));
            later(confirm::okDialog);
            // head office keeps the store's rejection and does not give the order back to it
            waitFor(() -> HeadOfficeTest.newest("SELECT WIDX FROM CUST_ORDER_REJECT WHERE TRANS_NUMBER = '" + order + "'"));
            // The absence of a row cannot be waited for, so a fixed pause gives head office time
            // to act before the check below.
            Thread.sleep(2500);
            assertEquals(null, HeadOfficeTest.newest("SELECT 1 FROM RETAIL_CUST_ORDERS_OUTSTANDING WHERE TRANS_NUMBER = '" + order + "'"));
        }
        finally
        {
            headOffice.stop();
        }
    }

    /** Opens the order from the orders to pack (Orders > Pack despatch orders) as a user does; answers its screen. */
    static FrSales openToPack(String order) throws Exception
    {
        // head office assigns it to the store for despatch
        waitFor(() -> {
            // Polls until head office has listed the order as outstanding for the store.
            try (SqlQuery sql = new SqlQuery(db(), "SELECT 1 FROM RETAIL_CUST_ORDERS_OUTSTANDING WHERE TRANS_NUMBER = ?", order))
            {
                return sql.next();
            }
        });
        PosFrame sales = open(PosMenuController.SALES);
        later(menuItem(sales.getJMenuBar(), StoreParams.res.getString("Pack_Despatch_Orders"))::doClick);
        DlgPacking packing = (DlgPacking) waitFor(() -> window(w -> w instanceof DlgPacking));
        @SuppressWarnings("unchecked")
        JList<Object> orders = find(packing, c -> c instanceof JList, JList.class);
        onEdt(() -> {
            for (int i = 0; i < orders.getModel().getSize(); i++)
            {
                // Every entry with the O-prefixed number is selected in turn, so the last match
                // stays selected.
                if (orders.getModel().getElementAt(i).toString().contains("O001" + order))
                {
                    orders.setSelectedIndex(i);
                }
            }
            // Fails at once if the order was not in the pack list.
            assertTrue(orders.getSelectedValue().toString().contains("O001" + order));
        });
        later(packing::okDialog);
        // Returns only once the open frame is a sales screen loaded with this order's number;
        // until then waitFor keeps polling on null.
        return waitFor(() -> menu.getOpenFrame() instanceof FrSales && order.equals(((FrSales) menu.getOpenFrame()).transnum)
                ? (FrSales) menu.getOpenFrame() : null);
    }

    /** No delivery: the customer picks the goods of the order up, as the delivery page is answered. */
    static void pickUp() throws Exception
    {
        Window page = waitFor(() -> window(w -> w instanceof DeliveryInfoDlg));
        // The contact field shows that the page has loaded and can be answered.
        waitFor(() -> field(page, "contactName") != null);
        press(page, "Pick up");
    }

    /** Opens the customer orders, and finds and attaches the order's customer on the person page (Alt C). */
    static FrSales customerOrder() throws Exception
    {
        FrSales orders = (FrSales) open(PosMenuController.CUST_ORDERS);
        later(((PaSalesFoot) orders.paFoot).bPerson::doClick);
        PersonDlg page = personPage();
        searchPersons(page, "Alex", "Citizen", "", "", "Alex Citizen");
        press(page, "Attach");
        // Waits until the person label shows the attached customer.
        waitFor(() -> onEdt(((PaSales) orders.paBody).lPerson::getText).contains("Citizen"));
        return orders;
    }

    /** Takes a paid customer order of a tee and jeans from the screens, delivered to the address; answers its number. */
    static String orderForDelivery(String address) throws Exception
    {
        FrSales orders = customerOrder();
        PaSales lines = (PaSales) orders.paBody;
        // A 29.95 tee and an 89.95 jeans, 119.90 in all, the amount tendered below.
        onEdt(() -> scan(lines, "9300000001115"));
        onEdt(() -> scan(lines, "9300000002112"));
        later(((PaSalesFoot) orders.paFoot).bPayment::doClick);
        Window page = waitFor(() -> window(w -> w instanceof DeliveryInfoDlg));
        // the page shows its delivery view once it is loaded
        waitFor(() -> field(page, "contactName") != null && field(page, "searchFirstName") == null);
        type(page, "contactName", "Sam Lee");
        type(page, "addressLine1", address);
        type(page, "city", "Geelong");
        type(page, "state", "VIC");
        type(page, "postcode", "3220");
        type(page, "country", "AU");
        type(page, "deliveryMethod", "1");
        press(page, "Deliver");
        PaymentDlg payment = (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg));
        tender(payment, 119.90);
        later(payment::okDialog);
        return waitFor(() -> {
            try (SqlQuery sql = new SqlQuery(db(), "SELECT TRANS_NUMBER FROM RET_TRANH WHERE TR_TYPE = 714 AND COMPLETE = 1 ORDER BY VHIDX DESC"))
            {
                // The newest complete order is taken only once the user is signed off, so a row
                // for an earlier order cannot be returned before this one is saved.
                return sql.next() && !orders.getUser().isLoggedIn() ? sql.getString(1) : null;
            }
        });
    }

    /** The cash, order value (456 or 642) and paid (457 or 643) tenders of the transaction H */
    static final String PAID = "(SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX AND P.PAYMENT_TYPEIDX = 509), "
            + "(SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX AND P.PAYMENT_TYPEIDX IN (456, 642)), "
            + "(SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX AND P.PAYMENT_TYPEIDX IN (457, 643)) ";

    /** Whether the docket file shows the text (a regular expression). */
    static boolean docketShows(String text) throws Exception
    {
        Path docket = Path.of("receipt.txt");
        // The pattern is wrapped in .* with DOTALL, so it may match anywhere in the file, across
        // lines; a missing file counts as not shown.
        return Files.exists(docket) && Files.readString(docket, StandardCharsets.ISO_8859_1).matches("(?s).*" + text + ".*");
    }

    static void scan(String barcode) throws Exception
    {
        // Scans onto the body of the current sales screen.
        onEdt(() -> scan(body, barcode));
    }

    static void tender(PaymentDlg payment, double cash) throws Exception
    {
        onEdt(() -> {
            // Choosing cash adds a cash tender at row 0, whose amount column 1 is then overwritten
            // with the given amount.
            button(payment, "Cash").doClick();
            payment.getPaymentTM().setValueAt(cash, 0, 1);
        });
    }
}
