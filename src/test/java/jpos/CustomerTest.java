package jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static jpos.HeadOfficeTest.newest;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayService;
import jpos.pay.ChangeDlg;
import jpos.pay.PayInputDlg;
import jpos.pay.PaymentDlg;
import jpos.pay.PaymentTM;
import jpos.person.PersonDlg;
import jpos.voucher.DlgVoucherIssue;
import jpos.voucher.VoucherGatewayManager;
import jpos.voucher.vii.LoadRequest;
import jpos.voucher.vii.ViiApi;
import jpos.voucher.vii.ViiConfig;
import jpos.voucher.vii.ViiServiceStub;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The customer's side of a sale on the sales screen: a person found by the search or by the loyalty card on the
 * sale and its docket, a line of an earlier sale returned and refunded in cash or as a credit note, the gift voucher
 * and credit note enquiries of the menu, a sale paid in part with a credit note, and the reprint of the last docket.
 */
class CustomerTest extends PosTest
{
    /**
     * Each printed docket is written to this file; the tests read its end to find a docket's text.
     */
    static final Path DOCKET = Path.of("receipt.txt");
    /**
     * One line of this barcode costs 29.95.
     */
    static final String TEE = "9300000001115";

    static FrSales sales;
    static PaSales body;

    @BeforeAll
    static void start() throws Exception
    {
        // One sales screen serves every test, and each test leaves it with an empty sale
        // (voidSale).
        sales = (FrSales) open(PosMenuController.SALES);
        body = (PaSales) sales.paBody;
        if (signInDialog() != null)
        {
            // the sign in that the program asks for as it starts, or after another test's sale
            SaleJobTest.signIn("MANAGER", "manager");
        }
    }

    @AfterEach
    void voidSale() throws Exception
    {
        // Runs even after a failure, so the next test starts with no lines.
        onEdt(() -> sales.voidTrans(false, false, false));
    }

    @Test
    void aPersonFoundByTheSearchIsOnTheSaleAndItsDocket() throws Exception
    {
        // the person page (Alt C) searches the store's persons offline
        later(((PaSalesFoot) sales.paFoot).bPerson::doClick);
        PersonDlg page = personPage();
        assertEquals(List.of("Alex Citizen"), searchPersons(page, "Alex", "Cit", "", "", "Alex Citizen"));
        press(page, "Attach");
        waitFor(() -> onEdt(body.lPerson::getText).contains("Citizen"));

        String docket = sellAndPay(29.95, TEE);
        // The sale's header stores the person found, index 2.
        assertEquals(2, sale(docket, "CLIENTIDX"));
        assertTrue(docketText(docket).contains("Citizen"), docketText(docket));
    }

    @Test
    void aScannedLoyaltyCardAttachesItsPerson() throws Exception
    {
        // The card is found whatever the case of its letter: r1000001 attaches person 2.
        onEdt(() -> scan(body, "r1000001"));
        assertEquals("2", onEdt(() -> sales.getPerson().getAttributeValue("peridx")));
        // the same card again adds nothing
        onEdt(() -> scan(body, "R1000001"));
        // Scanning a loyalty card adds no line to the sale.
        assertEquals(0, (int) onEdt(body.tblStyles::getRowCount));
        String docket = sellAndPay(29.95, TEE);
        assertEquals(2, sale(docket, "CLIENTIDX"));
    }

    @Test
    void anUnknownOrExpiredLoyaltyCardIsRefused() throws Exception
    {
        later(() -> scan(body, "R9999999"));
        // The message names the number that was scanned.
        assertEquals(MessageFormat.format(StoreParams.res.getString("Barcode_not_found"), "R9999999"), dismissMessage());
        assertEquals(null, onEdt(() -> sales.getPerson().getAttributeValue("peridx")));

        // A card of person 2 that expired yesterday.
        SqlQuery.executeUpdate(db(), "INSERT INTO PERLOYALTY (LOYALIDX, PERIDX, RCIDX, CARDNO, WIDX, LTOT, CREDIT_STATUS, EXPIRY, \"ACTIVE\") "
                + "VALUES (900, 2, 3661, 'R1000900', 1001, 0, 0, CURRENT_DATE - 1, 1)");
        try
        {
            later(() -> scan(body, "R1000900"));
            assertTrue(dismissMessage().contains("R1000900"));
        }
        finally
        {
            // Removed even when a check fails, so the card never reaches other tests.
            SqlQuery.executeUpdate(db(), "DELETE FROM PERLOYALTY WHERE LOYALIDX = 900");
        }
    }

    @Test
    void aLineOfAnEarlierSaleIsReturnedAndRefundedInCash() throws Exception
    {
        // 29.95 + 89.95 = 119.90; the first line, 29.95, is the one returned.
        String docket = sellAndPay(119.90, TEE, "9300000002112");
        returnFirstLine(docket);
        assertEquals(1, (int) onEdt(body.tblStyles::getRowCount));
        // A returned line makes the due negative: 29.95 to refund.
        assertEquals(-29.95, onEdt(body.tblStyles::getDue), 0.001);
        long vhidx = refund();

        // Exactly one line and one payment: quantity -1, with the net and the cash payment both
        // -29.95.
        try (SqlQuery sql = new SqlQuery(db(), "SELECT D.QTY, D.NET, P.PAYMENT_TYPEIDX, P.PAYMENT_AMOUNT "
                + "FROM RET_TRAND D, RET_TRANP P WHERE D.VHIDX = ? AND P.VHIDX = D.VHIDX", vhidx))
        {
            assertTrue(sql.next());
            assertEquals(-1, sql.getDouble(1), 0.001);
            assertEquals(-29.95, sql.getDouble(2), 0.001);
            assertEquals(SP.CASH_PAY_TYPE, sql.getLong(3));
            assertEquals(-29.95, sql.getDouble(4), 0.001);
            assertFalse(sql.next());
        }

        // the line is returned already: it can't be returned again
        returnFirstLine(docket);
        // Recalled again, both lines load with the full 119.90 due, so nothing is returned a
        // second time.
        assertEquals(2, (int) onEdt(body.tblStyles::getRowCount));
        assertEquals(119.90, onEdt(body.tblStyles::getDue), 0.001);
    }

    @Test
    void aRefundAsACreditNoteIssuesOneThatTheEnquiryShows() throws Exception
    {
        String docket = sellAndPay(29.95, TEE);
        returnFirstLine(docket);
        long vhidx = refund(refund -> {
            // the refund override (run later) offers every tender: all of it as a credit note
            button(refund, StoreParams.res.getString("F4_refund_override")).doClick();
        }, refund -> {
            // Every tender has a row. The credit note row gets the whole 29.95, and the others 0.
            PaymentTM lines = (PaymentTM) find(refund, c -> c instanceof JTable, JTable.class).getModel();
            assertTrue(lines.getRowCount() > 1);
            for (int row = 0; row < lines.getRowCount(); row++)
            {
                lines.setValueAt(lines.vRetTranPs.get(row).getPayType().isCreditNote ? 29.95 : 0.0, row, 1);
            }
            assertEquals(-29.95, lines.getTotal(), 0.001);
        });
        String number;
        // The credit note issued by the refund: its payment is -29.95, and its GVCN_MAINT row
        // holds 29.95 with nothing used.
        try (SqlQuery sql = new SqlQuery(db(), "SELECT P.PAYMENT_NUMBER, P.PAYMENT_AMOUNT, G.AMT, G.USED_AMT FROM RET_TRANP P, GVCN_MAINT G "
                + "WHERE P.VHIDX = ? AND P.PAYMENT_TYPEIDX = 512 AND G.\"TYPE\" = 1 AND G.ISSUE_VHIDX = P.VHIDX", vhidx))
        {
            assertTrue(sql.next());
            number = sql.getString(1);
            assertEquals(-29.95, sql.getDouble(2), 0.001);
            assertEquals(29.95, sql.getDouble(3), 0.001);
            assertEquals(0.0, sql.getDouble(4), 0.001);
        }

        // found by the number printed on it, then used in part
        String printed = "C" + SP.sParams.getStore().getStoreNo() + number;
        // The printed number is C, then the store number, then the credit note's number.
        assertTrue(docketText(printed).contains(printed));
        later(() -> sales.menuFunc_actionPerformed(new ActionEvent(sales, 0, String.valueOf(PosFrame.CREDIT_NOTE_ENQUIRY))));
        DlgVoucherIssue enquiry = (DlgVoucherIssue) waitFor(() -> window(w -> w instanceof DlgVoucherIssue));
        String details = enquire(enquiry, printed);
        onEdt(() -> enquiry.setVisible(false));
        // Before it is used, the enquiry shows the full 29.95.
        assertTrue(details.contains("29.95"), details);
        // Only the credit note is tendered. Afterwards 19.95 of its 29.95 is used, leaving 10.00.
        PaymentDlg payment = pay("9300000003119");
        assertEquals(null, creditNote(payment, printed));
        later(payment::okDialog);
        signInAgain();
        assertEquals("19.95", newest("SELECT USED_AMT FROM GVCN_MAINT WHERE \"TYPE\" = 1 AND ISSUE_VHIDX = " + vhidx));
    }

    @Test
    void aGiftVoucherSoldIsIssuedAndRedeemedAndAnUnknownOneIsRefused() throws Exception
    {
        // the seeded gift voucher of 50 is sold with the number of the card handed over
        later(() -> scan(body, "9300000004110"));
        // The card number is asked in a dialog with a text field.
        Window ask = waitFor(() -> window(w -> w instanceof JDialog && find(w, c -> c instanceof JTextField, JTextField.class) != null));
        onEdt(() -> find(ask, c -> c instanceof JTextField, JTextField.class).setText("7000001"));
        onEdt(() -> button(ask, "OK").doClick());
        assertEquals(1, (int) onEdt(body.tblStyles::getRowCount));
        String docket = sellAndPay(50.0);
        assertTrue(docketText(docket).contains("7000001"), docketText(docket));
        // The sale itself creates the voucher's row, with its 50.00.
        assertEquals("50.0", newest("SELECT AMT FROM GVCN_MAINT WHERE NUM = '7000001' AND ISSUE_VHIDX = " + lastSale()));

        PaymentDlg payment = pay(TEE);
        // A number never sold is refused, and the sold one pays TEE's 29.95.
        assertEquals(StoreParams.res.getString("voucher_not_found"), voucher(payment, "Gift voucher", "7000002"));
        assertEquals(null, voucher(payment, "Gift voucher", "7000001"));
        later(payment::okDialog);
        signInAgain();
        // 29.95 used of 50, so 20.05 is left on the voucher.
        assertEquals("29.95", newest("SELECT USED_AMT FROM GVCN_MAINT WHERE NUM = '7000001'"));
    }

    @Test
    void anEftposTenderIsTakenByHandWithoutIntegratedEftpos() throws Exception
    {
        long before = lastSale();
        PaymentDlg payment = pay(TEE);
        onEdt(() -> button(payment, "Eftpos").doClick());
        later(payment::okDialog);
        signInAgain();
        waitFor(() -> lastSale() != before);
        // The payment row keeps the type of the Eftpos button's tender.
        assertEquals("510", newest("SELECT PAYMENT_TYPEIDX FROM RET_TRANP WHERE VHIDX = " + lastSale()));
    }

    @Test
    void aDeclinedCardLeavesNoSaleBehindAndAnApprovedOneCompletesAndIsReprinted() throws Exception
    {
        // the store's integrated eftpos, as the program starts it, on the terminal's stand-in
        SP.sParams.eftpos = new bass.eftpos.EFTPOS();
        SP.sParams.integratedEFT = true;
        onEdt(SP.sParams::initEFTPOS);
        try
        {
            // The highest header index before the attempt, so that headers saved after it can be
            // counted.
            String before = newest("SELECT MAX(VHIDX) FROM RET_TRANH");
            PaymentDlg payment = pay(TEE);
            onEdt(() -> button(payment, "Eftpos").doClick());
            later(payment::okDialog);
            // The decline is shown first; the second message is closed too.
            assertEquals("Declined", dismissMessage());
            dismissMessage();
            // No active sale header was saved after the decline.
            assertEquals("0", newest("SELECT COUNT(*) FROM RET_TRANH WHERE \"ACTIVE\" = 1 AND VHIDX > " + before));

            bass.eftpos.EFTPOS.setApprove(true);
            // Deleted so that the docket read back belongs to this sale.
            Files.deleteIfExists(DOCKET);
            long sale = lastSale();
            later(() -> ((PaSalesFoot) sales.paFoot).bPayment.doClick());
            PaymentDlg again = (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg));
            onEdt(() -> button(again, "Eftpos").doClick());
            later(again::okDialog);
            signInAgain();
            waitFor(() -> lastSale() != sale);
            // The approval's auth code is stored on the payment row.
            assertEquals("A1", newest("SELECT EFTPOS_AUTHCODE FROM RET_TRANP WHERE VHIDX = " + lastSale()));
            // its docket names the tender of the payment
            waitFor(() -> Files.exists(DOCKET) && Files.readString(DOCKET, StandardCharsets.ISO_8859_1).matches("(?s).*Eftpos\\s+29\\.95\\s.*"));

            Files.deleteIfExists(DOCKET);
            onEdt(() -> menuItem(sales.getJMenuBar(), "Reprint Last Receipt").doClick());
            // The reprint is recognised by APPROVED in the freshly written file.
            waitFor(() -> Files.exists(DOCKET) && Files.readString(DOCKET, StandardCharsets.ISO_8859_1).contains("APPROVED"));
        }
        finally
        {
            // Restored even on failure, so other tests pay without integrated eftpos.
            bass.eftpos.EFTPOS.setApprove(false);
            SP.sParams.integratedEFT = false;
            onEdt(sales::configureEftposMenu);
        }
    }

    @Test
    void theGiftVoucherEnquiryShowsWhatIsLeftAndRefusesAnUnknownNumber() throws Exception
    {
        // a voucher type of the numbers 5000000 to 5999999 whose vouchers keep what is left, and a voucher of it part used
        SqlQuery.executeUpdate(db(), "INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME, \"ACTIVE\") VALUES (3689, 368, 'GVTEST', 'Store voucher', 1)");
        // BALANCE_RULES 1 is RETAIN_VALUE and ISSUE_TYPE 0 is PRE_PRINTED, as ordinals of
        // VoucherType's enums.
        SqlQuery.executeUpdate(db(), "INSERT INTO GIFT_VOUCHER_RANGE (GVRIDX, RCIDX, USE_CHECK_DIGIT, FROM_NUM, TO_NUM, BALANCE_RULES, ISSUE_TYPE) "
                + "VALUES (9, 3689, 0, 5000000, 5999999, 1, 0)");
        // 50 issued and 20 used, so 30.00 is left; it expires in 30 days.
        SqlQuery.executeUpdate(db(), "INSERT INTO GVCN_MAINT (GVCNIDX, \"TYPE\", NUM, AMT, USED_AMT, EXPIRY_DATE, \"ACTIVE\") "
                + "VALUES (-9, 0, '5000001', 50, 20, CURRENT_DATE + 30, 1)");
        try
        {
            later(() -> sales.menuFunc_actionPerformed(new ActionEvent(sales, 0, String.valueOf(PosFrame.GIFT_VOUCHER_BALANCE_ENQUIRY))));
            DlgVoucherIssue enquiry = (DlgVoucherIssue) waitFor(() -> window(w -> w instanceof DlgVoucherIssue));
            // 4000001 is below the range: the details stay empty and a separate not-found dialog,
            // owned by the screen, opens.
            assertEquals("", enquire(enquiry, "4000001"));
            Window notFound = waitFor(() -> window(w -> w instanceof JDialog && w.getOwner() == sales && !(w instanceof DlgVoucherIssue)));
            onEdt(notFound::dispose);
            String details = enquire(enquiry, "5000001");
            onEdt(() -> enquiry.setVisible(false));
            assertTrue(details.contains("Store voucher"), details);
            assertTrue(details.contains("30.00"), details);
        }
        finally
        {
            // Deleted in reverse order of the inserts, even when a check fails.
            SqlQuery.executeUpdate(db(), "DELETE FROM GVCN_MAINT WHERE GVCNIDX = -9");
            SqlQuery.executeUpdate(db(), "DELETE FROM GIFT_VOUCHER_RANGE WHERE GVRIDX = 9");
            SqlQuery.executeUpdate(db(), "DELETE FROM REFCODE WHERE RCIDX = 3689");
        }
    }

    @Test
    void aCreditNotePaysPartOfASaleUpToWhatIsLeftOnIt() throws Exception
    {
        // An unused credit note of 10.00 against a 29.95 sale: 10.00 by the note and 19.95 in
        // cash.
        SqlQuery.executeUpdate(db(), "INSERT INTO GVCN_MAINT (GVCNIDX, \"TYPE\", NUM, AMT, USED_AMT, EXPIRY_DATE, \"ACTIVE\") "
                + "VALUES (900008, 1, '9000008', 10, 0, CURRENT_DATE + 30, 1)");
        try
        {
            long before = lastSale();
            PaymentDlg payment = pay(TEE);
            assertEquals(null, creditNote(payment, "9000008"));
            // the credit note pays what it has, the cash the rest
            onEdt(() -> button(payment, "Cash").doClick());
            later(payment::okDialog);
            waitFor(() -> lastSale() != before && onEdt(body.tblStyles::getRowCount) == 0);
            signInAgain();
            long vhidx = lastSale();
            try (SqlQuery sql = new SqlQuery(db(), "SELECT PAYMENT_TYPEIDX, PAYMENT_AMOUNT, PAYMENT_NUMBER FROM RET_TRANP WHERE VHIDX = ? ORDER BY SEQUENCE_NUMBER", vhidx))
            {
                assertTrue(sql.next());
                assertEquals(512, sql.getLong(1));
                assertEquals(10.0, sql.getDouble(2), 0.001);
                assertEquals("9000008", sql.getString(3));
                assertTrue(sql.next());
                assertEquals(SP.CASH_PAY_TYPE, sql.getLong(1));
                assertEquals(19.95, sql.getDouble(2), 0.001);
                assertFalse(sql.next());
            }
            // After the sale the note is used up, no sale holds it pending, and its last
            // redemption date is set.
            try (SqlQuery sql = new SqlQuery(db(), "SELECT USED_AMT, PENDING_VHIDX, LAST_REDEEMED_DATE FROM GVCN_MAINT WHERE GVCNIDX = 900008"))
            {
                assertTrue(sql.next());
                assertEquals(10.0, sql.getDouble(1), 0.001);
                assertEquals(null, sql.getString(2));
                assertTrue(sql.getString(3) != null);
            }
        }
        finally
        {
            SqlQuery.executeUpdate(db(), "DELETE FROM GVCN_MAINT WHERE GVCNIDX = 900008");
        }
    }

    @Test
    void aCreditNoteUsedUpExpiredOrUnknownIsRefused() throws Exception
    {
        // Used up: 10 of 10.
        SqlQuery.executeUpdate(db(), "INSERT INTO GVCN_MAINT (GVCNIDX, \"TYPE\", NUM, AMT, USED_AMT, EXPIRY_DATE, \"ACTIVE\") "
                + "VALUES (900007, 1, '9000007', 10, 10, CURRENT_DATE + 30, 1)");
        // Unused, but expired yesterday.
        SqlQuery.executeUpdate(db(), "INSERT INTO GVCN_MAINT (GVCNIDX, \"TYPE\", NUM, AMT, USED_AMT, EXPIRY_DATE, \"ACTIVE\") "
                + "VALUES (900006, 1, '9000006', 10, 0, CURRENT_DATE - 1, 1)");
        try
        {
            PaymentDlg payment = pay(TEE);
            // The three refusals match getRefusal's messages: nothing left, expired, not found.
            assertEquals(StoreParams.res.getString("voucher_insufficient_funds"), creditNote(payment, "9000007"));
            assertEquals(StoreParams.res.getString("Expired_card"), creditNote(payment, "9000006"));
            assertEquals(StoreParams.res.getString("voucher_not_found"), creditNote(payment, "9000099"));
            // A refused note never adds a payment line.
            assertEquals(0, (int) onEdt(payment.getPaymentTM()::getRowCount));
            onEdt(payment::cancelDialog);
        }
        finally
        {
            SqlQuery.executeUpdate(db(), "DELETE FROM GVCN_MAINT WHERE GVCNIDX IN (900007, 900006)");
        }
    }

    @Test
    void aViiDeclineLeavesTheSaleToFinishInCash() throws Exception
    {
        // The Vii service here does not approve.
        try (AutoCloseable vii = vii(false))
        {
            PaymentDlg payment = pay(TEE);
            later(() -> button(payment, "Gift voucher").doClick());
            answer("8000001");
            // Vii does not verify the store: no card of it is known
            assertEquals(StoreParams.res.getString("voucher_not_found"), dismissMessage());
            long before = lastSale();
            onEdt(() -> button(payment, "Cash").doClick());
            later(payment::okDialog);
            waitFor(() -> lastSale() != before);
            signInAgain();
        }
    }

    @Test
    void aViiCardPaysTheAmountLeftOnItsLine() throws Exception
    {
        try (AutoCloseable vii = vii(true))
        {
            // a card of 100.00 sold elsewhere
            ViiConfig config = new ViiConfig();
            // A config holding only the URL; the store and credentials stay null.
            config.setUrl(VII_URL);
            // Loaded straight through the API, so the service knows the card with 100.00 on it.
            new ViiApi(config).LoadGiftVoucher(new LoadRequest(config, "8000002", 100.0, "sold"));
            long before = lastSale();
            PaymentDlg payment = pay(TEE, "9300000002112");
            later(() -> button(payment, "Gift voucher").doClick());
            // First the card number, then its PIN.
            answer("8000002");
            answer("1234");
            waitFor(() -> onEdt(payment.getPaymentTM()::getRowCount) == 1);
            // The card's line is lowered to 60 of the 119.90 due, and cash pays the other 59.90.
            onEdt(() -> payment.getPaymentTM().setValueAt(60.0, 0, 1));
            onEdt(() -> button(payment, "Cash").doClick());
            later(payment::okDialog);
            waitFor(() -> lastSale() != before);
            signInAgain();
            try (SqlQuery sql = new SqlQuery(db(), "SELECT PAYMENT_TYPEIDX, PAYMENT_AMOUNT, VOUCHER_BALANCE FROM RET_TRANP WHERE VHIDX = ? ORDER BY SEQUENCE_NUMBER", lastSale()))
            {
                assertTrue(sql.next());
                assertEquals(511, sql.getLong(1));
                assertEquals(60.0, sql.getDouble(2), 0.001);
                // What is left on the card: 100 - 60 = 40.
                assertEquals(40.0, sql.getDouble(3), 0.001);
                assertTrue(sql.next());
                assertEquals(59.90, sql.getDouble(2), 0.001);
            }
            // its docket shows what is left on the card
            String docket = newest("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + lastSale());
            assertTrue(docketText(docket).matches("(?s).*Balance\\s+40\\.00.*"), docketText(docket));
        }
    }

    @Test
    void payPalAndBraintreeRefundOnlyThePaymentsTakenThroughThem() throws Exception
    {
        PaymentDlg payment = pay(TEE);
        // Neither online tender is offered for a sale at the till.
        assertEquals(null, button(payment, "PayPal"));
        assertEquals(null, button(payment, "Braintree"));
        onEdt(payment::cancelDialog);
        onEdt(() -> sales.voidTrans(false, false, false));

        // a sale paid online, 29.95 through PayPal and 89.95 through Braintree
        String docket = sellAndPay(119.90, TEE, "9300000002112");
        // The sale's cash payment becomes the 29.95 PayPal one, and the 89.95 Braintree payment is
        // added beside it.
        SqlQuery.executeUpdate(db(), "UPDATE RET_TRANP SET PAYMENT_TYPEIDX = 847, PAYMENT_AMOUNT = 29.95, EFTPOS_STAN = 'CAPTURE1' WHERE VHIDX = ?", lastSale());
        SqlQuery.executeUpdate(db(), "INSERT INTO RET_TRANP (VSHIDX, VHIDX, \"ACTIVE\", PAYMENT_AMOUNT, PAYMENT_TYPEIDX, SEQUENCE_NUMBER, EFTPOS_STAN) "
                + "VALUES (GEN_ID(XRET_TRANP, 1), ?, 1, 89.95, 848, 9, 'SALE2')", lastSale());
        history(docket);
        // Both lines are returned.
        onEdt(() -> body.tblStyles.setRowSelectionInterval(0, 1));
        later(() -> ((PaSalesFoot) sales.paFoot).bReturn.doClick());
        // Waits for the event queue to run the return.
        onEdt(() -> { });
        try (AutoCloseable gateways = gateways())
        {
            long vhidx = refund(refund -> {
                PaymentTM lines = (PaymentTM) find(refund, c -> c instanceof JTable, JTable.class).getModel();
                // Each online tender refunds what it took; every other tender is set to 0.
                for (int row = lines.getRowCount() - 1; row >= 0; row--)
                {
                    long type = lines.vRetTranPs.get(row).getPayType().idx;
                    lines.setValueAt(type == 847 ? 29.95 : type == 848 ? 89.95 : 0.0, row, 1);
                }
            });
            try (SqlQuery sql = new SqlQuery(db(), "SELECT PAYMENT_TYPEIDX, PAYMENT_AMOUNT, EFTPOS_STAN, EFTPOS_REFERENCE FROM RET_TRANP WHERE VHIDX = ? ORDER BY PAYMENT_TYPEIDX", vhidx))
            {
                assertTrue(sql.next());
                assertEquals(847, sql.getLong(1));
                assertEquals(-29.95, sql.getDouble(2), 0.001);
                assertEquals("CAPTURE1", sql.getString(3));
                // The PayPal refund keeps the capture id and gets a reference starting with T.
                assertTrue(sql.getString(4).startsWith("T"), sql.getString(4));
                assertTrue(sql.next());
                assertEquals(848, sql.getLong(1));
                assertEquals(-89.95, sql.getDouble(2), 0.001);
                // The Braintree refund keeps the id of its original payment.
                assertEquals("SALE2", sql.getString(3));
                assertFalse(sql.next());
            }
        }
    }

    @Test
    void qantasPointsPayForASale() throws Exception
    {
        try (AutoCloseable gateways = gateways())
        {
            long before = lastSale();
            PaymentDlg payment = pay(TEE);
            onEdt(() -> button(payment, "Qantas points").doClick());
            later(payment::okDialog);
            // the member number is asked as the sale is saved
            answer("1234567890");
            waitFor(() -> lastSale() != before);
            signInAgain();
            try (SqlQuery sql = new SqlQuery(db(), "SELECT P.PAYMENT_TYPEIDX, P.PAYMENT_AMOUNT, P.PAYMENT_REF1, B.BLOBTEXT FROM RET_TRANP P "
                    + "JOIN BLOBTEXT B ON B.BLOBIDX = P.EFTPOS_BLOBIDX WHERE P.VHIDX = ?", lastSale()))
            {
                assertTrue(sql.next());
                assertEquals(849, sql.getLong(1));
                assertEquals(29.95, sql.getDouble(2), 0.001);
                assertTrue(sql.getString(3).startsWith("T"), sql.getString(3));
                // Only the last four digits of the member number are kept.
                assertTrue(sql.getString(4).contains("Member: ****7890"), sql.getString(4));
            }
        }
    }

    /**
     * The same port as the service that vii() starts.
     */
    static final String VII_URL = "http://127.0.0.1:8090/";

    /** Head office, and the store's Vii gateway (whose settings head office sends) on the Vii stand-in, approving or not */
    static AutoCloseable vii(boolean approve) throws Exception
    {
        HeadOfficeStandIn headOffice = StockTest.headOffice();
        ViiServiceStub vii = new ViiServiceStub(8090);
        vii.setApprove(approve);
        vii.start();
        // A gateway refcode whose EXTEND holds the service URL, then made the store's gateway.
        SqlQuery.executeUpdate(db(), "INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME, \"EXTEND\", \"ACTIVE\") VALUES (3679, 367, '001', 'Vii', ?, 1)", VII_URL);
        SqlQuery.executeUpdate(db(), "INSERT INTO GIFTVOUCHER_STORE_SETUP (GATEWAY_RCIDX) VALUES (3679)");
        // the program reads the store's gateway as it starts
        VoucherGatewayManager.clearInstance();
        // The cleanup undoes the setup and clears the manager again, so later tests see no
        // gateway.
        return () -> {
            SqlQuery.executeUpdate(db(), "DELETE FROM GIFTVOUCHER_STORE_SETUP WHERE GATEWAY_RCIDX = 3679");
            SqlQuery.executeUpdate(db(), "DELETE FROM REFCODE WHERE RCIDX = 3679");
            VoucherGatewayManager.clearInstance();
            vii.stop();
            headOffice.stop();
        };
    }

    /** Head office, and the payment gateways' service approving, whose settings the program reads from head office as it starts */
    static AutoCloseable gateways() throws Exception
    {
        HeadOfficeStandIn headOffice = StockTest.headOffice();
        HttpServer service = GatewayService.start(8099);
        GatewayService.setApprove(true);
        // Read now, while head office and the service are running.
        SP.sParams.getPaymentGatewayConfigs();
        return () -> {
            GatewayService.setApprove(false);
            service.stop(0);
            headOffice.stop();
        };
    }

    /** Types the answer to the value that the program asks for (PayInputDlg) and presses OK. */
    static void answer(String text) throws Exception
    {
        PayInputDlg input = (PayInputDlg) waitFor(() -> window(w -> w instanceof PayInputDlg));
        onEdt(() -> find(input, c -> c instanceof JTextField, JTextField.class).setText(text));
        later(input::okDialog);
        // Waits for the dialog to close, so the next answer finds the next dialog and not this
        // one.
        waitFor(() -> !input.isVisible());
    }

    @Test
    void theLastDocketIsReprintedFromTheMenu() throws Exception
    {
        String docket = sellAndPay(29.95, TEE);
        history(docket);
        Files.deleteIfExists(DOCKET);
        onEdt(() -> sales.menuFunc_actionPerformed(new ActionEvent(sales, 0, String.valueOf(PosFrame.REPRINT))));
        waitFor(() -> Files.exists(DOCKET) && Files.readString(DOCKET, StandardCharsets.ISO_8859_1).contains(docket));
        // The reprint also carries the line's TEE100 text.
        assertTrue(Files.readString(DOCKET, StandardCharsets.ISO_8859_1).contains("TEE100"));
    }

    /** Scans the barcodes and opens the payment. */
    static PaymentDlg pay(String... barcodes) throws Exception
    {
        onEdt(() -> {
            for (String barcode : barcodes)
            {
                scan(body, barcode);
            }
        });
        later(() -> ((PaSalesFoot) sales.paFoot).bPayment.doClick());
        return (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg));
    }

    /** Tenders the credit note of the number: returns the message that refuses it, or null when its line is added. */
    static String creditNote(PaymentDlg payment, String number) throws Exception
    {
        return voucher(payment, "Credit note", number);
    }

    /** Tenders the voucher of the number with the tender's button: the message that refuses it, or null when taken. */
    static String voucher(PaymentDlg payment, String tender, String number) throws Exception
    {
        int lines = onEdt(payment.getPaymentTM()::getRowCount);
        later(() -> button(payment, tender).doClick());
        answer(number);
        // Either a refusal message opens or the payment gains a line.
        waitFor(() -> window(w -> w instanceof DlgMessage) != null || onEdt(payment.getPaymentTM()::getRowCount) > lines);
        return window(w -> w instanceof DlgMessage) != null ? dismissMessage() : null;
    }

    /** Asks the enquiry for a number and returns the details it shows. */
    static String enquire(DlgVoucherIssue enquiry, String number) throws Exception
    {
        onEdt(() -> find(enquiry, c -> c instanceof JTextField, JTextField.class).setText(number));
        later(() -> button(enquiry, StoreParams.res.getString("OK")).doClick());
        // Lets the event queue finish the OK before the details are read.
        onEdt(() -> { });
        return onEdt(() -> find(enquiry, c -> c instanceof JTextArea, JTextArea.class).getText());
    }

    /** Finds the earlier sale of the docket with the history search (F8) and loads it. */
    static void history(String docket) throws Exception
    {
        // The docket is searched as D, then the store number, then the docket number.
        search(((PaSalesFoot) sales.paFoot).bHistory::doClick, null, null, "D" + SP.sParams.getStore().getStoreNo() + docket);
        assertTrue(onEdt(body.lFeedBack::getText).endsWith(docket), onEdt(body.lFeedBack::getText));
    }

    /** Recalls the earlier sale of the docket and returns its first line (F7). */
    static void returnFirstLine(String docket) throws Exception
    {
        history(docket);
        onEdt(() -> body.tblStyles.setRowSelectionInterval(0, 0));
        later(() -> ((PaSalesFoot) sales.paFoot).bReturn.doClick());
        onEdt(() -> { });
    }

    /** Pays the refund of the returned lines, with the refund tenders set by the steps, and returns the refund's VHIDX. */
    @SafeVarargs
    static long refund(Consumer<ChangeDlg>... steps) throws Exception
    {
        long before = lastSale();
        later(() -> ((PaSalesFoot) sales.paFoot).bPayment.doClick());
        PaymentDlg payment = (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg));
        later(payment::okDialog);
        ChangeDlg refund = (ChangeDlg) waitFor(() -> window(w -> w instanceof ChangeDlg));
        for (Consumer<ChangeDlg> step : steps)
        {
            onEdt(() -> step.accept(refund));
        }
        later(refund::okDialog);
        signInAgain();
        waitFor(() -> lastSale() != before);
        return lastSale();
    }

    /** Scans the barcodes, pays the amount due in cash and returns the new sale's docket number. */
    static String sellAndPay(double due, String... barcodes) throws Exception
    {
        long before = lastSale();
        onEdt(() -> {
            for (String barcode : barcodes)
            {
                scan(body, barcode);
            }
        });
        // The due is checked before paying, so a price change fails here.
        assertEquals(due, onEdt(body.tblStyles::getDue), 0.001);
        later(() -> ((PaSalesFoot) sales.paFoot).bPayment.doClick());
        PaymentDlg payment = (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg));
        onEdt(() -> button(payment, "Cash").doClick());
        later(payment::okDialog);
        // Waits until the sale is saved and the screen has cleared its lines.
        waitFor(() -> lastSale() != before && onEdt(body.tblStyles::getRowCount) == 0);
        signInAgain();
        try (SqlQuery sql = new SqlQuery(db(), "SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = ?", lastSale()))
        {
            sql.next();
            return sql.getString(1);
        }
    }

    /** The newest completed sale. */
    static long lastSale() throws Exception
    {
        // refund() returns this too, so a refund's header is counted as well.
        try (SqlQuery sql = new SqlQuery(db(), "SELECT MAX(VHIDX) FROM RET_TRANH WHERE TR_TYPE = 239 AND COMPLETE = 1"))
        {
            sql.next();
            return sql.getLong(1);
        }
    }

    static long sale(String docket, String column) throws Exception
    {
        // The docket number is bound as a parameter; the column name goes into the SQL text.
        try (SqlQuery sql = new SqlQuery(db(), "SELECT " + column + " FROM RET_TRANH WHERE DOCKET_NUMBER = ? AND TR_TYPE = 239", docket))
        {
            sql.next();
            return sql.getLong(1);
        }
    }

    static String docketText(String docket) throws Exception
    {
        waitFor(() -> Files.exists(DOCKET) && Files.readString(DOCKET, StandardCharsets.ISO_8859_1).contains(docket));
        String all = Files.readString(DOCKET, StandardCharsets.ISO_8859_1);
        // Keeps up to 2000 characters before the last mention of the docket, so earlier dockets in
        // the file mostly fall outside it.
        return all.substring(Math.max(0, all.lastIndexOf(docket) - 2000));
    }

    /** The user is signed out after each sale: signs in again. */
    static void signInAgain() throws Exception
    {
        waitFor(() -> signInDialog() != null);
        SaleJobTest.signIn("MANAGER", "manager");
        waitFor(() -> onEdt(sales.getUser()::isLoggedIn));
    }

    static Window signInDialog()
    {
        // Matched by the nested class's name.
        return window(w -> w.getClass().getName().equals("jpos.PaHead$DlgSignIn"));
    }

    /** Closes the message the program shows and returns its text. */
    static String dismissMessage() throws Exception
    {
        Window dlg = waitFor(() -> window(w -> w instanceof DlgMessage));
        String text = onEdt(() -> find(dlg, c -> c instanceof JTextArea, JTextArea.class).getText());
        onEdt(dlg::dispose);
        return text;
    }
}
