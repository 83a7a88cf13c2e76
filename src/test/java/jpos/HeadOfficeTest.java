package jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextArea;

import jpos.person.DlgPersonSearchResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs that ask head office, through the screens that ask it, with the head-office stand-in running on the port of
 * STOREPARAMS.HEADOFFICEIPSEC: a person search, another store's stock in the stock enquiry and an invoice recalled by
 * its docket number; then, with the stand-in stopped, the recall says the store must be online.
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
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT HEADOFFICEIPSEC FROM STOREPARAMS"))
        {
            sql.next();
            headOffice = new HeadOfficeStandIn(URI.create(sql.getString(1)).getPort());
        }
        headOffice.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        if (headOffice != null)
        {
            headOffice.stop();
        }
        onEdt(() -> menu.openFrame(PosMenuController.SALES, false, null));
    }

    /** Puts the transaction (its header and one line, given as their inserts) in the database, in place of any of its index. */
    static void headOfficeHolds(long vhidx, String header, String line) throws Exception
    {
        SqlQuery.executeUpdate(SP.sParams.conn, "DELETE FROM RET_TRAND WHERE VHIDX = ?", vhidx);
        SqlQuery.executeUpdate(SP.sParams.conn, "DELETE FROM RET_TRANH WHERE VHIDX = ?", vhidx);
        SqlQuery.executeUpdate(SP.sParams.conn, header);
        SqlQuery.executeUpdate(SP.sParams.conn, line);
    }

    @Test
    @Order(1)
    void aPersonSearchOnlineFindsTheSeededPerson() throws Exception
    {
        PosFrame sales = menu.getFrame(PosMenuController.SALES);
        AtomicReference<DlgPersonSearchResult.Result> result = new AtomicReference<>();
        later(() -> {
            // the search is asked from a dialog, as the person screen does (PersonInterface.searchPerson)
            JDialog owner = new JDialog(sales);
            owner.setBounds(sales.getBounds());
            result.set(DlgPersonSearchResult.showDialog(sales, owner, "Person search", true, SP.sParams.checkIConn(), null, "Alex", "Cit", "", "", ""));
            owner.dispose();
        });
        DlgPersonSearchResult dlg = (DlgPersonSearchResult) waitFor(() -> window(w -> w instanceof DlgPersonSearchResult));
        assertEquals("Person search", dlg.getTitle());
        JTable people = find(dlg, c -> c instanceof JTable, JTable.class);
        assertEquals(1, people.getRowCount());
        assertEquals("Citizen", people.getValueAt(0, 1));
        later(dlg::okDialog);
        waitFor(() -> result.get() != null);
        assertEquals(2, result.get().getPerIdx());
    }

    @Test
    @Order(2)
    void theStockEnquiryShowsTheWarehousesStock() throws Exception
    {
        // head office holds the warehouse's stock as its receipts: 7 of the indigo jean in size 32
        headOfficeHolds(900001, "INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, SUPPLIERIDX, TRANS_NUMBER, TRAND, \"ACTIVE\")"
                + " VALUES (900001, 251, 1002, 1, 'R900001', CURRENT_TIMESTAMP, 1)",
                "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, SEQUENCE_NUMBER, \"ACTIVE\")"
                + " VALUES (900001, 900001, 212, 7, 1, 1)");
        PosFrame enquiry = open(PosMenuController.STKENQUIRY);
        onEdt(() -> ((PaStkEnquiry) enquiry.paBody).populateClr(21));
        JTable stock = waitFor(() -> find(enquiry, c -> c instanceof JTable && ((JTable) c).getModel().getClass().getSimpleName()
                .equals("StkEnquiryTableModel") && ((JTable) c).getRowCount() > 0, JTable.class));
        int size32 = stock.getModel().getColumnCount() - 3;
        assertEquals("32", stock.getModel().getColumnName(size32));
        for (int row = 0; row < stock.getModel().getRowCount(); row++)
        {
            if (((StkEnquiryStore) stock.getModel().getValueAt(row, 0)).getWidx() == 1002)
            {
                assertEquals("7", stock.getModel().getValueAt(row, size32));
                return;
            }
        }
        throw new AssertionError("no row for the warehouse");
    }

    @Test
    @Order(3)
    void anInvoiceIsRecalledFromHeadOfficeByItsDocketNumber() throws Exception
    {
        // one white tee for the seeded customer; the debtor sale screen asks head office for it (query trans)
        headOfficeHolds(900002, "INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, FROM_WIDX, DOCKET_NUMBER, TRANS_NUMBER, CLIENTIDX,"
                + " MEMBER_GENERATEDIDX, TRAND, COMPLETE, \"ACTIVE\") VALUES (900002, 556, 1002, 1002, '00000077', 'I900002', 2, 1, CURRENT_TIMESTAMP, 1, 1)",
                "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, PRICE, ORIG_PRICE, NET, TAXPER,"
                + " SEQUENCE_NUMBER, \"ACTIVE\") VALUES (900002, 900002, 121, 1, 24.95, 29.95, 24.95, 10, 1, 1)");
        FrSales debtor = (FrSales) open(PosMenuController.DEBTOR_SALE);
        AtomicReference<Boolean> found = new AtomicReference<>();
        later(() -> found.set(debtor.populate(DOCKET, true)));
        assertTrue(waitFor(found::get));
        StyleTable lines = ((PaSales) debtor.paBody).tblStyles;
        assertEquals(1, lines.getRowCount());
        assertEquals(24.95, lines.getDue(), 0.001);
        assertTrue(((PaSales) debtor.paBody).lFeedBack.getText().endsWith("I900002"));
        onEdt(() -> debtor.voidTrans(false));
    }

    @Test
    @Order(4)
    void headOfficeRunsItsReportOfEveryStoresSales() throws Exception
    {
        // a sale of 10.00 at the warehouse today, which only head office's report shows to this store
        headOfficeHolds(-900003, "INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, DOCKET_NUMBER, TRAND, COMPLETE, \"ACTIVE\")"
                + " VALUES (-900003, 239, 1002, '00000078', CURRENT_TIMESTAMP, 1, 1)",
                "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, PRICE, NET, SEQUENCE_NUMBER, \"ACTIVE\")"
                + " VALUES (-900003, -900003, 111, 1, 10, 10, 1, 1)");
        String report = previewReport(open(PosMenuController.SALES), "Sales today by store");
        assertTrue(report.contains("Sales today by store"), report);
        assertTrue(report.matches("(?s).*Warehouse\\s+10\\.00.*"), report);
    }

    @Test
    @Order(5)
    void offlineTheRecallSaysTheStoreMustBeOnline() throws Exception
    {
        headOffice.stop();
        headOffice = null;
        assertFalse(SP.sParams.checkIConn());
        FrSales debtor = (FrSales) open(PosMenuController.DEBTOR_SALE);
        AtomicReference<Boolean> found = new AtomicReference<>();
        later(() -> found.set(debtor.populate(DOCKET, true)));
        DlgMessage message = (DlgMessage) waitFor(() -> window(w -> w instanceof DlgMessage));
        assertEquals(StoreParams.res.getString("Offline"), message.getTitle());
        assertEquals(StoreParams.res.getString("must_be_online"), find(message, c -> c instanceof JTextArea, JTextArea.class).getText());
        onEdt(message::dispose);
        waitFor(() -> found.get() != null);
        assertFalse(found.get());
        assertEquals(0, ((PaSales) debtor.paBody).tblStyles.getRowCount());
    }
}
