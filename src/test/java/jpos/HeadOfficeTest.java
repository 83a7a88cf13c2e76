package jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;

import jpos.basscom.components.searchFrame;
import jpos.crypt.DlgPrompt;
import jpos.crypt.PersonCrypt;
import jpos.pay.ChangeDlg;
import jpos.pay.PaymentDlg;
import jpos.person.DlgPersonSearchResult;
import jpos.person.PersonDlg;
import jpos.ui.TouchTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs that ask head office, through the screens that ask it, with the head-office stand-in running on the port of
 * STOREPARAMS.HEADOFFICEIPSEC: a person search, another store's stock in the stock enquiry, an invoice found and
 * recalled, a debtor sale for the customer chosen, head office's report, the online history, recalls of orders and the
 * floor-to-door search; then, with the stand-in stopped, the invoice search says the store must be online.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeadOfficeTest extends PosTest
{
    /** The docket (store number and docket number) of an invoice of the warehouse, store 900. */
    static final String DOCKET = "90000000077";

    static HeadOfficeStandIn headOffice;

    @BeforeAll
    static void start() throws Exception
    {
        headOffice = StockTest.headOffice();
    }

    @AfterAll
    static void stop() throws Exception
    {
        if (headOffice != null)
        {
            headOffice.stop();
        }
        // The sales screen is opened again once the head-office jobs are done.
        onEdt(() -> menu.openFrame(PosMenuController.SALES, false, null));
    }

    /** Puts the transaction (its header and one line, given as their inserts) in the database, in place of any of its index. */
    static void headOfficeHolds(long vhidx, String header, String line) throws Exception
    {
        // Lines go before their header, and both go before the inserts, so a rerun does not insert
        // the same index twice.
        SqlQuery.executeUpdate(SP.sParams.conn, "DELETE FROM RET_TRAND WHERE VHIDX = ?", vhidx);
        SqlQuery.executeUpdate(SP.sParams.conn, "DELETE FROM RET_TRANH WHERE VHIDX = ?", vhidx);
        SqlQuery.executeUpdate(SP.sParams.conn, header);
        SqlQuery.executeUpdate(SP.sParams.conn, line);
    }

    @Test
    @Order(1)
    void personMaintenanceCreatesAPersonWithAnAddressAndChangesIt() throws Exception
    {
        FrSales sales = signedIn(PosMenuController.SALES);
        JMenuItem maintenance = menuItem(sales.getJMenuBar(), StoreParams.res.getString("Person_Maint"));
        later(maintenance::doClick);
        PersonDlg page = personPage();
        type(page, "firstName", "Jamie");
        type(page, "surname", "Citizen");
        type(page, "mainPhone", "0400111222");
        type(page, "email", "jamie@example.com");
        type(page, "address1", "7 High Street");
        type(page, "city", "Melbourne");
        type(page, "postcode", "3000");
        JComboBox<?> sex = (JComboBox<?>) field(page, "sex");
        AbstractButton marketing = (AbstractButton) field(page, "sendMarketing");
        onEdt(() -> {
            sex.setSelectedIndex(1);
            marketing.setSelected(true);
        });
        press(page, "Save");
        // saved at head office, the person is shown with its number
        String peridx = waitFor(() -> text(page, "perIdx").isEmpty() ? null : text(page, "perIdx"));
        type(page, "city", "Carlton");
        press(page, "Save");
        // The second save is only checked once the newest stored XML holds the new city.
        waitFor(() -> String.valueOf(newest("SELECT PERSON_XML FROM HO_PERSON WHERE PERIDX = " + peridx)).contains("Carlton"));
        press(page, "Close");
        waitFor(() -> !page.isVisible());

        // found again, the person shows the change and what else was saved
        later(maintenance::doClick);
        PersonDlg again = personPage();
        assertEquals(List.of("Jamie Citizen"), searchPersons(again, "Jamie", "", "", "", "Jamie Citizen"));
        assertEquals(peridx, text(again, "perIdx"));
        assertEquals("Carlton", text(again, "city"));
        assertEquals("7 High Street", text(again, "address1"));
        JComboBox<?> sexAgain = (JComboBox<?>) field(again, "sex");
        AbstractButton marketingAgain = (AbstractButton) field(again, "sendMarketing");
        assertEquals(1, (int) onEdt(() -> sexAgain.getSelectedIndex()));
        assertTrue(onEdt(() -> marketingAgain.isSelected()));
        press(again, "Close");
        waitFor(() -> !again.isVisible());
    }

    @Test
    @Order(2)
    void thePersonPageFindsPersonsByNamePhoneOrEmailAndAttachesTheOneChosen() throws Exception
    {
        FrSales sales = signedIn(PosMenuController.SALES);
        PaSales body = (PaSales) sales.paBody;
        later(((PaSalesFoot) sales.paFoot).bPerson::doClick);
        PersonDlg page = personPage();
        // a search by nothing would list every person head office holds, and one by an unknown name finds no one
        press(page, "Search");
        DlgPersonSearchResult result = (DlgPersonSearchResult) waitFor(() -> window(w -> w instanceof DlgPersonSearchResult));
        later(() -> button(result, StoreParams.res.getString("Search_F12")).doClick());
        waitFor(() -> message(result, "Search_Person_Too_Many_Results"));
        onEdt(result::cancelDialog);
        assertEquals(List.of(StoreParams.res.getString("Search_Person_No_Results")), searchPersons(page, "", "Nobody", "", "", null));

        // Alex Citizen is expected as seeded, and Jamie Citizen only because test 1 saved that
        // person first.
        assertEquals(List.of("Alex Citizen", "Jamie Citizen"), searchPersons(page, "", "Citizen", "", "", "Jamie Citizen"));
        assertEquals(List.of("Jamie Citizen"), searchPersons(page, "", "", "0400111222", "", "Jamie Citizen"));
        assertEquals(List.of("Jamie Citizen"), searchPersons(page, "", "", "", "jamie@example.com", "Jamie Citizen"));
        press(page, "Attach");
        waitFor(() -> onEdt(body.lPerson::getText).contains("Jamie Citizen"));

        // The generator's current value marks where this test's transactions begin. The seeded
        // transactions use negative indexes, so they never match "VHIDX > before".
        String before = newest("SELECT GEN_ID(XRET_TRANH, 0) FROM RDB$DATABASE");
        onEdt(() -> scan(body, "9300000001115"));
        later(((PaSalesFoot) sales.paFoot).bPayment::doClick);
        pay(29.95);
        String sale = waitFor(() -> newest("SELECT DOCKET_NUMBER || ' ' || CLIENTIDX FROM RET_TRANH WHERE TR_TYPE = 239 AND VHIDX > " + before));
        // A finished sale signs the user off, so the screen is signed into again.
        signInAgain(sales);
        // The sale's client is the person attached. The docket number and client index are split
        // on the space joining them.
        assertEquals(text(page, "perIdx"), sale.split(" ")[1]);
        assertTrue(CustomerTest.docketText(sale.split(" ")[0]).contains("Jamie Citizen"));
    }

    /** Whether the search result shows the message of the key. */
    static boolean message(DlgPersonSearchResult result, String key)
    {
        // Only a showing label counts, so a hidden label with the same text does not match.
        return find(result, c -> c instanceof JLabel && c.isShowing() && StoreParams.res.getString(key).equals(((JLabel) c).getText()), JLabel.class) != null;
    }

    @Test
    @Order(3)
    void theStockEnquiryShowsTheWarehousesStock() throws Exception
    {
        // head office holds the warehouse's stock as its receipts: 7 of the indigo jean in size 32
        headOfficeHolds(-900001, "INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, SUPPLIERIDX, TRANS_NUMBER, TRAND, \"ACTIVE\")"
                + " VALUES (-900001, 251, 1002, 1, 'R900001', CURRENT_TIMESTAMP, 1)",
                "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, SEQUENCE_NUMBER, \"ACTIVE\")"
                + " VALUES (-900001, -900001, 212, 7, 1, 1)");
        PosFrame enquiry = open(PosMenuController.STKENQUIRY);
        StockTest.enquire(enquiry, "9300000002112", "IND");
        JTable stock = waitFor(() -> find(enquiry, c -> c instanceof JTable && ((JTable) c).getModel().getClass().getSimpleName()
                .equals("StkEnquiryTableModel") && ((JTable) c).getRowCount() > 0, JTable.class));
        // Size 32 is the third column from the end. With 10 columns that is column 7, and the next
        // line checks its heading.
        int size32 = stock.getModel().getColumnCount() - 3;
        assertEquals("32", stock.getModel().getColumnName(size32));
        for (int row = 0; row < stock.getModel().getRowCount(); row++)
        {
            // Column 0 holds the store of the row. 1002 is the warehouse, whose receipt of 7 was
            // inserted above.
            if (((StkEnquiryStore) stock.getModel().getValueAt(row, 0)).getWidx() == 1002)
            {
                assertEquals("7", stock.getModel().getValueAt(row, size32));
                return;
            }
        }
        // This is reached only when no row is the warehouse's.
        throw new AssertionError("no row for the warehouse");
    }

    @Test
    @Order(4)
    void anInvoiceIsRecalledFromHeadOfficeByItsDocketNumber() throws Exception
    {
        // one white tee for the seeded customer; the debtor sale screen asks head office for it (query trans)
        headOfficeHolds(-900002, "INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, FROM_WIDX, DOCKET_NUMBER, TRANS_NUMBER, CLIENTIDX,"
                + " MEMBER_GENERATEDIDX, TRAND, COMPLETE, \"ACTIVE\") VALUES (-900002, 556, 1002, 1002, '00000077', 'I900002', 2, 1, CURRENT_TIMESTAMP, 1, 1)",
                "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, PRICE, ORIG_PRICE, NET, TAXPER,"
                + " SEQUENCE_NUMBER, \"ACTIVE\") VALUES (-900002, -900002, 121, 1, 24.95, 29.95, 24.95, 10, 1, 1)");
        FrSales debtor = signedIn(PosMenuController.DEBTOR_SALE);
        // F5 finds the invoices at head office: the one chosen is loaded by its docket
        later(((PaSalesFoot) debtor.paFoot).bAccountSearch::doClick);
        // The docket is chosen as "D" + store "900" + docket "00000077", the DOCKET_NUMBER
        // inserted above.
        choose("D" + DOCKET);
        StyleTable lines = ((PaSales) debtor.paBody).tblStyles;
        assertEquals(1, lines.getRowCount());
        // The due is the line's price and net, 24.95, not its original price of 29.95.
        assertEquals(24.95, lines.getDue(), 0.001);
        // The feedback ends with the recalled invoice's TRANS_NUMBER.
        assertTrue(((PaSales) debtor.paBody).lFeedBack.getText().endsWith("I900002"));
        // The recalled invoice is voided so the next test starts on an empty screen.
        onEdt(() -> debtor.voidTrans(false));
    }

    @Test
    @Order(5)
    void aDebtorSaleIsMadeForTheCustomerChosenInItsField() throws Exception
    {
        FrSales debtor = signedIn(PosMenuController.DEBTOR_SALE);
        PaSales body = (PaSales) debtor.paBody;
        // no lines before the customer is chosen
        onEdt(() -> scan(body, "9300000001115"));
        // Before a customer is chosen, a scan adds no line.
        assertEquals(0, (int) onEdt(body.tblStyles::getRowCount));
        // F12 on the customer field lists the debtors: City Council is chosen, and its contact is on the sale
        later(() -> body.tfCust.dispatchEvent(new KeyEvent(body.tfCust, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED)));
        waitFor(() -> window(w -> w instanceof searchFrame));
        assertEquals(List.of("ACME", "CITY", "NORTH"), choose("CITY"));
        assertEquals("City Council", onEdt(body.lCustDets::getText));
        assertTrue(onEdt(body.lPerson::getText).contains("Chris Lee"), onEdt(body.lPerson::getText));
        String before = newest("SELECT GEN_ID(XRET_TRANH, 0) FROM RDB$DATABASE");
        onEdt(() -> scan(body, "9300000001115"));
        onEdt(() -> scan(body, "9300000002112"));
        later(((PaSalesFoot) debtor.paFoot).bPayment::doClick);
        // The tee 29.95 plus the indigo jeans 89.95 gives 119.90, the total the docket shows.
        pay(119.90);
        // the invoice is made on the customer's contact, and its docket shows the customer
        String invoice = waitFor(() -> newest("SELECT DOCKET_NUMBER || ' ' || CLIENTIDX FROM RET_TRANH WHERE TR_TYPE = 556 AND VHIDX > " + before));
        // The invoice's CLIENTIDX is 4, the contact chosen with City Council, not the customer
        // itself.
        assertEquals("4", invoice.split(" ")[1]);
        signInAgain(debtor);
        // its lines are kept before tax, and the docket adds the tax back to what was paid
        assertTrue(CustomerTest.docketText(invoice.split(" ")[0]).matches("(?s).*Chris Lee.*City Council\\s+90 Swanston Street.*Total inc tax\\s+119\\.90.*"));
    }

    @Test
    @Order(6)
    void headOfficeRunsItsReportOfEveryStoresSales() throws Exception
    {
        // a sale of 10.00 at the warehouse today, which only head office's report shows to this store
        headOfficeHolds(-900003, "INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, DOCKET_NUMBER, TRAND, COMPLETE, \"ACTIVE\")"
                + " VALUES (-900003, 239, 1002, '90000003', CURRENT_TIMESTAMP, 1, 1)",
                "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, PRICE, NET, SEQUENCE_NUMBER, \"ACTIVE\")"
                + " VALUES (-900003, -900003, 111, 1, 10, 10, 1, 1)");
        // The warehouse's 10.00 sale seeded above must appear in head office's report.
        String report = previewReport(open(PosMenuController.SALES), "Sales today by store");
        assertTrue(report.contains("Sales today by store"), report);
        assertTrue(report.matches("(?s).*Warehouse\\s+10\\.00.*"), report);
    }

    @Test
    @Order(7)
    void historyOnlineListsTheDocketsNarrowsThemByDateAndFindsOneToReturn() throws Exception
    {
        // two sales of this store that head office holds: one today and one five days ago
        headOfficeHolds(-900004, "INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, MEMBER_GENERATEDIDX, SREPIDX, DOCKET_NUMBER, TRAND,"
                + " COMPLETE, \"ACTIVE\") VALUES (-900004, 239, 1001, 1, 1, '90000004', CURRENT_TIMESTAMP - 5, 1, 1)",
                "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, PRICE, NET, SEQUENCE_NUMBER, \"ACTIVE\") VALUES (-900004, -900004, 111, 1, 29.95, 29.95, 1, 1)");
        // Today's docket. With the one dated CURRENT_TIMESTAMP - 5 (five days back), a from-date
        // of yesterday drops just the older one.
        headOfficeHolds(-900005, "INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, MEMBER_GENERATEDIDX, SREPIDX, DOCKET_NUMBER, TRAND,"
                + " COMPLETE, \"ACTIVE\") VALUES (-900005, 239, 1001, 1, 1, '90000005', CURRENT_TIMESTAMP, 1, 1)",
                "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, PRICE, NET, SEQUENCE_NUMBER, \"ACTIVE\") VALUES (-900005, -900005, 111, 1, 29.95, 29.95, 1, 1)");
        FrSales sales = signedIn(PosMenuController.SALES);
        PaSales body = (PaSales) sales.paBody;
        // F8: the store's dockets since the history's first date
        List<String> dockets = search(((PaSalesFoot) sales.paFoot).bHistory::doClick, null, null, "D00190000004");
        assertTrue(dockets.containsAll(List.of("D00190000004", "D00190000005")), dockets.toString());
        assertTrue(onEdt(body.lFeedBack::getText).endsWith("D00190000004"));
        onEdt(() -> sales.voidTrans(false));
        // History all, from yesterday: today's docket, not the older one; the docket found is returned (F7)
        dockets = search(menuItem(sales.getJMenuBar(), StoreParams.res.getString("History_All"))::doClick, null,
                Timestamp.valueOf(LocalDate.now().minusDays(1).atStartOfDay()), "D00190000005");
        assertTrue(dockets.contains("D00190000005") && !dockets.contains("D00190000004"), dockets.toString());
        // A line must be selected before F7 returns it.
        onEdt(() -> body.tblStyles.setRowSelectionInterval(0, 0));
        later(((PaSalesFoot) sales.paFoot).bReturn::doClick);
        // The returned tee leaves -29.95 due.
        waitFor(() -> onEdt(body.tblStyles::getDue) == -29.95);
        onEdt(() -> sales.voidTrans(false));
    }

    @Test
    @Order(8)
    void aSpecialOrderIsRecalledOnlineAndPaidOff() throws Exception
    {
        FrSales sales = signedIn(PosMenuController.SALES);
        PaSalesFoot foot = (PaSalesFoot) sales.paFoot;
        onEdt(() -> scan((PaSales) sales.paBody, "9300000001115"));
        String before = newest("SELECT GEN_ID(XRET_TRANH, 0) FROM RDB$DATABASE");
        later(foot.bSpecialOrder::doClick);
        // 7.49 is paid now, and the pickup pays the other 22.46 of the 29.95.
        pay(7.49);
        String order = waitFor(() -> newest("SELECT TRANS_NUMBER FROM RET_TRANH WHERE TR_TYPE = 243 AND VHIDX > " + before));
        signInAgain(sales);
        // F5 on an empty screen finds it at head office by its number
        search(foot.bSpecialOrder::doClick, "S001" + order, null, null);
        assertEquals(TransTypes.SPECIAL_ORDER_PICKUP, sales.transType);
        later(foot.bPayment::doClick);
        pay(22.46);
        // The HAVING clause returns no row until both the order and its pickup exist, so waitFor
        // keeps polling until then. The payments of type 643 on the two then total -29.95, the
        // negative of the 7.49 and 22.46 paid in cash.
        assertEquals(-29.95, Double.parseDouble(waitFor(() -> newest("SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANH H JOIN RET_TRANP P ON P.VHIDX = H.VHIDX"
                + " WHERE H.TR_TYPE IN (243, 245) AND H.TRANS_NUMBER = '" + order + "' AND P.PAYMENT_TYPEIDX = 643 HAVING COUNT(DISTINCT H.VHIDX) = 2"))), 0.001);
        signInAgain(sales);
    }

    @Test
    @Order(9)
    void aCustomerOrderIsRecalledOnline() throws Exception
    {
        FrSales orders = signedIn(PosMenuController.CUST_ORDERS);
        onEdt(() -> scan((PaSales) orders.paBody, "9300000001115"));
        String before = newest("SELECT GEN_ID(XRET_TRANH, 0) FROM RDB$DATABASE");
        later(((PaSalesFoot) orders.paFoot).bPayment::doClick);
        OrderTest.pickUp();
        pay(29.95);
        String vhidx = waitFor(() -> newest("SELECT VHIDX FROM RET_TRANH WHERE TR_TYPE = 714 AND VHIDX > " + before));
        String order = newest("SELECT TRANS_NUMBER FROM RET_TRANH WHERE VHIDX = " + vhidx);
        signInAgain(orders);
        // The order is recalled as "O001" + its TRANS_NUMBER.
        search(((PaSalesFoot) orders.paFoot).bCustOrder::doClick, "O001" + order, null, null);
        assertTrue(TransTypes.isCustOrder(orders.transType));
        assertTrue(onEdt(((PaSales) orders.paBody).lFeedBack::getText).endsWith("O001" + order));
        onEdt(() -> orders.voidTrans(false));
        // Removed so OrderTest, which checks the newest customer order, does not find this one.
        forget(vhidx);
    }

    @Test
    @Order(10)
    void aLineOfAFloorToDoorOrderIsRefundedFromTheStore() throws Exception
    {
        // a web order of the seeded customer, imported at head office, despatched by the warehouse and paid: jeans and a tee, shipped
        headOfficeHolds(-900006, "INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, FROM_WIDX, MEMBER_GENERATEDIDX, SREPIDX, DOCKET_NUMBER, TRANS_NUMBER,"
                + " SORDIDX, CLIENTIDX, TRAND, COMPLETE, \"ACTIVE\") VALUES (-900006, 714, 1002, 1002, 1, 1, '90000006', '90000006', 9006, 2, CURRENT_TIMESTAMP, 1, 1)",
                "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, TAKEN, PRICE, NET, TAXPER, SEQUENCE_NUMBER, \"ACTIVE\")"
                + " VALUES (-900006, -900006, 212, 1, 1, 89.95, 89.95, 10, 1, 1)");
        // The tee is sequence 3 because the jeans' discount line, inserted next, takes sequence 2
        // and points back at the jeans through FROM_VSHIDX.
        SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, TAKEN, PRICE, NET, TAXPER, SEQUENCE_NUMBER, \"ACTIVE\")"
                + " VALUES (-900007, -900006, 111, 1, 1, 29.95, 29.95, 10, 3, 1)");
        // the jeans with 10% off
        SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, NET, DISCOUNT_PER, DISCOUNT_REASIDX, LINE_TYPE, FROM_VSHIDX,"
                + " SEQUENCE_NUMBER, \"ACTIVE\") VALUES (-900008, -900006, 212, 0, -9.00, 10, 2711, 6, -900006, 2, 1)");
        // headOfficeHolds clears only the header and lines, so a rerun must clear the payment here
        // before inserting it again.
        SqlQuery.executeUpdate(SP.sParams.conn, "DELETE FROM RET_TRANP WHERE VHIDX = -900006");
        // What was paid: jeans 89.95 less 9.00 off, plus the tee 29.95, gives 80.95 + 29.95 =
        // 110.90. This is the due checked once the order is loaded.
        SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO RET_TRANP (VSHIDX, VHIDX, \"ACTIVE\", PAYMENT_AMOUNT, PAYMENT_TYPEIDX, SEQUENCE_NUMBER)"
                + " VALUES (-900006, -900006, 1, 110.90, 510, 1)");
        // The web order's links go before its header, and both are cleared so a rerun can insert
        // them again.
        SqlQuery.executeUpdate(SP.sParams.conn, "DELETE FROM WEBSALES_TRANSACTIONS WHERE WEBSHIDX = 9006");
        SqlQuery.executeUpdate(SP.sParams.conn, "DELETE FROM WEBSALES_HDR WHERE WEBSHIDX = 9006");
        SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO WEBSALES_HDR (WEBSHIDX, ORDER_NUMBER, ORDER_DATE, PERIDX) VALUES (9006, 'O9006', CURRENT_TIMESTAMP, 2)");
        SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO WEBSALES_TRANSACTIONS (WEBSHIDX, VHIDX, IMPORT_STATUS) VALUES (9006, -900006, 2)");
        FrSales sales = signedIn(PosMenuController.SALES);
        search(menuItem(sales.getJMenuBar(), StoreParams.res.getString("Refund_Floor_To_Door_Order"))::doClick, "O9006", null, null);
        DlgSplitOrderList split = (DlgSplitOrderList) waitFor(() -> window(w -> w instanceof DlgSplitOrderList));
        later(split::okDialog);
        // the web order's customer order is on the customer orders screen, to be refunded
        FrSales orders = (FrSales) menu.getFrame(PosMenuController.CUST_ORDERS);
        StyleTable lines = ((PaSales) orders.paBody).tblStyles;
        // Three rows are expected: the jeans, their discount and the tee.
        waitFor(() -> onEdt(lines::getRowCount) == 3);
        assertEquals(110.90, onEdt(lines::getDue), 0.001);
        // the jeans come back: what is outstanding of them goes one below nothing, then F9 refunds them
        onEdt(() -> {
            // Column 4 of the jeans' row must be editable. Setting it to -1 brings one pair back.
            assertTrue(lines.isCellEditable(0, 4));
            lines.setValueAt("-1", 0, 4);
        });
        // Only the refund made after this index is looked for.
        long before = StockTest.lastVhidx();
        later(((PaSalesFoot) orders.paFoot).bPayment::doClick);
        later(((PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg && w.isVisible())))::okDialog);
        later(((ChangeDlg) waitFor(() -> window(w -> w instanceof ChangeDlg)))::okDialog);
        // head office moved the jeans, and what was paid for them, to an order of this store, which refunds them in cash
        String refund = waitFor(() -> newest("SELECT H.VHIDX FROM RET_TRANH H WHERE H.TR_TYPE = 715 AND H.WIDX = 1001 AND H.TRANS_NUMBER = '90000006'"
                + " AND H.VHIDX > " + before));
        // The refund is the jeans after their discount: -(89.95 - 9.00) = -80.95.
        assertEquals("-80.95", newest("SELECT CAST(SUM(NET) AS NUMERIC(9, 2)) FROM RET_TRAND WHERE VHIDX = " + refund));
        assertEquals("212 -1 509 -80.95", newest("SELECT D.SKUIDX || ' ' || CAST(D.QTY AS INTEGER) || ' ' || P.PAYMENT_TYPEIDX || ' ' || CAST(P.PAYMENT_AMOUNT"
                + " AS NUMERIC(9, 2)) FROM RET_TRAND D JOIN RET_TRANP P ON P.VHIDX = D.VHIDX WHERE D.QTY <> 0 AND D.VHIDX = " + refund));
        // The original jeans line drops to a quantity of 0, and exactly one customer order of
        // store 1001 carries ORIG_VSHIDX -900006.
        assertEquals("0 1", newest("SELECT CAST(QTY AS INTEGER) || ' ' || (SELECT COUNT(*) FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX"
                + " WHERE H.TR_TYPE = 714 AND H.WIDX = 1001 AND D.ORIG_VSHIDX = -900006) FROM RET_TRAND WHERE VSHIDX = -900006"));
        // The docket lists the jeans at full price, -89.95, and the cash refund after the
        // discount, -80.95.
        waitFor(() -> OrderTest.docketShows("Order JEAN200 Indigo 32 x -1\\s+-89\\.95.*\\(Cash\\)\\s+-80\\.95"));
        signInAgain(orders);
        // The web order's transaction is removed, so its lines and payment go with it.
        forget("-900006");
    }

    /** The screen, with the user signed in. */
    static FrSales signedIn(int screen) throws Exception
    {
        FrSales frame = (FrSales) open(screen);
        // An empty task runs after the queued events, so a sign-in dialog opened by the screen
        // exists before it is looked for.
        onEdt(() -> { });
        // The sign-in dialog is matched by its class name. Without it, the screen is already
        // signed in.
        if (window(w -> w.getClass().getName().equals("jpos.PaHead$DlgSignIn")) != null)
        {
            SaleJobTest.signIn("MANAGER", "manager");
        }
        return frame;
    }

    /** Pays the amount in cash in the payment that opens. */
    static void pay(double cash) throws Exception
    {
        // A payment window that is not visible is skipped.
        PaymentDlg payment = (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg && w.isVisible()));
        OrderTest.tender(payment, cash);
        later(payment::okDialog);
    }

    /** The first column of the query's first row, null when it has none. */
    static String newest(String sql) throws Exception
    {
        // The query is closed on every return. Only the first column of the first row is read.
        try (SqlQuery query = new SqlQuery(db(), sql))
        {
            return query.next() ? query.getString(1) : null;
        }
    }

    /** The customer order goes, as OrderTest checks the newest one. */
    static void forget(String vhidx) throws Exception
    {
        // Payments and lines go before the header they hang on.
        for (String table : new String[] { "RET_TRANP", "RET_TRAND", "RET_TRANH" })
        {
            SqlQuery.executeUpdate(db(), "DELETE FROM " + table + " WHERE VHIDX = " + vhidx);
        }
    }

    /** A finished job signs the user off: signs in again on the screen. */
    static void signInAgain(PosFrame frame) throws Exception
    {
        SaleJobTest.signIn(frame, "MANAGER", "manager");
    }

    @Test
    @Order(11)
    void offlineTheRecallSaysTheStoreMustBeOnline() throws Exception
    {
        headOffice.stop();
        headOffice = null;
        assertFalse(SP.sParams.checkIConn());
        FrSales debtor = signedIn(PosMenuController.DEBTOR_SALE);
        later(((PaSalesFoot) debtor.paFoot).bAccountSearch::doClick);
        DlgMessage message = (DlgMessage) waitFor(() -> window(w -> w instanceof DlgMessage));
        assertEquals(StoreParams.res.getString("Offline"), message.getTitle());
        assertEquals(StoreParams.res.getString("must_be_online"), find(message, c -> c instanceof JTextArea, JTextArea.class).getText());
        onEdt(message::dispose);
        // The refused recall loads no lines.
        assertEquals(0, (int) onEdt(((PaSales) debtor.paBody).tblStyles::getRowCount));
    }

    @Test
    @Order(12)
    void offlineTheKeyAcquiredShowsThePersonsSavedOnline() throws Exception
    {
        // the program starts offline without the person key: the store's offline key is acquired from the Person menu
        PersonCrypt.clearInstance();
        // The person key was cleared just above, so the offline key must be acquired again.
        FrSales sales = signedIn(PosMenuController.SALES);
        // The menu's action command is the constant's number as text.
        later(() -> sales.menuFunc_actionPerformed(new ActionEvent(sales, 0, String.valueOf(PosFrame.PERSON_OFFLINE_KEY))));
        DlgPrompt prompt = (DlgPrompt) waitFor(() -> window(w -> w instanceof DlgPrompt));
        onEdt(() -> find(prompt, c -> c instanceof JPasswordField, JPasswordField.class).setText("offline"));
        later(prompt::okDialog);
        // The search below needs the key, so wait until it exists.
        waitFor(PersonCrypt.getInstance()::keyExists);
        // offline the phone is typed in the search itself: the person saved online is found, its contact details decrypted
        later(((PaSalesFoot) sales.paFoot).bPerson::doClick);
        PersonDlg page = personPage();
        press(page, "Search");
        DlgPersonSearchResult result = (DlgPersonSearchResult) waitFor(() -> window(w -> w instanceof DlgPersonSearchResult));
        onEdt(() -> {
            // the field after its label "Phone or email"
            JLabel label = find(result, c -> c instanceof JLabel && StoreParams.res.getString("Phone_Email").equals(((JLabel) c).getText()), JLabel.class);
            // The phone or email field is the component after its label in the same parent.
            List<Component> row = Arrays.asList(label.getParent().getComponents());
            ((TouchTextField) row.get(row.indexOf(label) + 1)).setText("0400111222");
        });
        later(() -> button(result, StoreParams.res.getString("Search_F12")).doClick());
        JTable rows = find(result, c -> c instanceof JTable, JTable.class);
        // Exactly one person has the phone typed.
        waitFor(() -> onEdt(rows::getRowCount) == 1);
        // Columns 0, 2 and 3 hold the first name, phone and email, each decrypted with the key.
        assertEquals("Jamie 0400111222 jamie@example.com", onEdt(() -> rows.getValueAt(0, 0) + " " + rows.getValueAt(0, 2) + " " + rows.getValueAt(0, 3)));
        onEdt(result::cancelDialog);
        press(page, "Close");
        waitFor(() -> !page.isVisible());
    }

    @Test
    @Order(13)
    void theStatusFollowsHeadOfficeWithinThePollInterval() throws Exception
    {
        FrSales sales = signedIn(PosMenuController.SALES);
        String online = StoreParams.res.getString("Online");
        String offline = StoreParams.res.getString("Offline");
        // The status label is found by showing either text, whichever head office's state gives.
        JLabel status = find(sales.paHead, c -> c instanceof JLabel && List.of(online, offline).contains(((JLabel) c).getText()), JLabel.class);
        headOffice = StockTest.headOffice();
        waitFor(() -> onEdt(status::getText).equals(online));
        headOffice.stop();
        // Setting it to null lets stop() after all tests skip it.
        headOffice = null;
        waitFor(() -> onEdt(status::getText).equals(offline));
    }
}
