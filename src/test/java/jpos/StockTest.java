/*
 * Drives the running program's stock screens end to end and checks the database rows and the
 * printed docket file each one leaves. Each test opens a screen through the shared menu, works its
 * widgets, answers the program's dialogs and polls with waitFor until rows or the receipt.txt
 * output appear. Tests that need head office start a local server on the port from STOREPARAMS and
 * stop it in finally. Head office transfers are inserted with ids above 900000, so lastVhidx,
 * which looks only below 900000, sees only rows the program numbered. Tests without @Order run
 * after the ordered ones, and tidyUp removes the inserted transfers and signs back in.
 */
package jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import jpos.quickreceipts.FrQuickReceipts;
import jpos.quickreceipts.PaQuickReceipts;
import jpos.searchfields.BarcodeSearchField;
import jpos.stockreceipt.FrStockReceipt;
import jpos.stockreceipt.PaStockReceipt;
import jpos.transreq.FrTransferRequest;
import jpos.transreq.PaTransferRequest;
import jpos.ui.TouchTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The stock jobs of the store: a transfer out to the warehouse with its docket, a transfer of the warehouse received in
 * (head office, the stand-in, holds it), a stock take counted, saved and completed, a transfer request and the stock
 * enquiry of the store's own stock; then the rules they rest on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StockTest extends PosTest
{
    /**
     * The printer's output file; tests delete it first so a later wait only matches what their own
     * transaction printed.
     */
    static final Path DOCKET = Path.of("receipt.txt");

    @Test
    @Order(1)
    void aTransferOutToTheWarehouseIsSavedAndPrinted() throws Exception
    {
        Files.deleteIfExists(DOCKET);
        // Rows numbered after this are the ones this test made.
        long last = lastVhidx();
        FrTransferOut out = (FrTransferOut) open(PosMenuController.TRANSFERSOUT);
        PaTransferOut body = (PaTransferOut) out.paBody;
        onEdt(() -> {
            // Sets destination warehouse 1002 with code 900, which the docket later prints as '900
            // jpos Warehouse'.
            body.tfWhse.setAll(1002, "900", "Warehouse");
            // Three scans, two of them of one barcode, merge into two table rows, which become SKU
            // 112 quantity 2 and SKU 212 quantity 1 below.
            scan(body.tfBarcode, "9300000001122", "9300000001122", "9300000002129");
        });
        assertEquals(2, (int) onEdt(body.tblStyles::getRowCount));
        // Clicked with later because the click raises a confirmation that dismissYes must answer.
        later(() -> ((PaTransferFoot) out.paFoot).bComplete.doClick());
        String confirm = dismissYes(StoreParams.res.getString("Confirm_Transfer"));
        // The confirmation names the total of 3 units (2 + 1) and the destination.
        assertTrue(confirm.matches("(?s).*\\b3\\b.*Warehouse.*"), confirm);
        waitFor(() -> !out.getUser().isLoggedIn());

        // Returns null while no header exists yet; LIST over the SKU-ordered subquery gives a
        // stable 'sku:qty' string to compare.
        String docket = waitFor(() -> {
            try (SqlQuery sql = new SqlQuery(db(), "SELECT H.DOCKET_NUMBER, H.TO_WIDX, H.FROM_WIDX, H.COMPLETE, (SELECT LIST(D.SKUIDX || ':' || CAST(D.QTY AS INTEGER))"
                    + " FROM (SELECT SKUIDX, QTY FROM RET_TRAND WHERE VHIDX = H.VHIDX ORDER BY SKUIDX) D) FROM RET_TRANH H WHERE H.TR_TYPE = 249 AND H.VHIDX > ?", last))
            {
                if (!sql.next())
                {
                    return null;
                }
                // Saved going to the warehouse 1002 from this store 1001, with COMPLETE 1.
                assertEquals(1002, sql.getLong(2));
                assertEquals(1001, sql.getLong(3));
                assertEquals(1, sql.getInt(4));
                assertEquals("112:2,212:1", sql.getString(5));
                return sql.getString(1);
            }
        });
        // The docket prints its number after D001, which is how this transaction's printout is
        // recognised.
        waitFor(() -> Files.exists(DOCKET) && Files.readString(DOCKET, StandardCharsets.ISO_8859_1).contains("D001" + docket));
        String printed = Files.readString(DOCKET, StandardCharsets.ISO_8859_1);
        assertTrue(printed.contains(StoreParams.res.getString("TRANSFER_OUT")), printed);
        assertTrue(printed.contains("900 jpos Warehouse"), printed);
        assertTrue(printed.matches("(?s).*TEE100 Classic tee Black M\\s+2\\s.*"), printed);
        assertTrue(printed.matches("(?s).*JEAN200 Slim jean Indigo 32\\s+1\\s.*"), printed);
    }

    @Test
    @Order(2)
    void aTransferOfTheWarehouseIsReceived() throws Exception
    {
        // Head office's transfer 900101 of 2 tees (SKU 122) and a jean (SKU 211) to this store.
        warehouseTransfer(900101);
        long last = lastVhidx();
        HeadOfficeStandIn headOffice = headOffice();
        try
        {
            FrTransferIn in = (FrTransferIn) open(PosMenuController.TRANSFERSIN);
            PaTransferIn body = (PaTransferIn) in.paBody;
            // T plus the transfer number loads the transfer, and the three item scans then receive
            // it in full.
            onEdt(() -> scan(body.tfBarcode, "T900101", "9300000001221", "9300000001221", "9300000002112"));
            assertEquals("900101", in.transnum);
            // Expects 3, the sum of the 2 tees and 1 jean sent.
            assertEquals(3.0, (double) onEdt(() -> body.tblStyles.getReqQty()), 0.001);
            complete(in, "Confirm_rec");
            waitFor(() -> {
                try (SqlQuery sql = new SqlQuery(db(), "SELECT H.TRANS_NUMBER, H.FROM_WIDX, H.COMPLETE, (SELECT LIST(D.SKUIDX || ':' || CAST(D.QTY AS INTEGER))"
                        + " FROM (SELECT SKUIDX, QTY FROM RET_TRAND WHERE VHIDX = H.VHIDX ORDER BY SKUIDX) D) FROM RET_TRANH H WHERE H.TR_TYPE = 250 AND H.VHIDX > ?", last))
                {
                    if (!sql.next())
                    {
                        return false;
                    }
                    assertEquals("900101", sql.getString(1));
                    assertEquals(1002, sql.getLong(2));
                    assertEquals(1, sql.getInt(3));
                    // The received lines match what was sent, and the receipt records the
                    // warehouse 1002 as its source.
                    assertEquals("122:2,211:1", sql.getString(4));
                    return true;
                }
            });
        }
        finally
        {
            // Stopped in finally so a failed assertion does not leave the port taken for later
            // tests.
            headOffice.stop();
        }
    }

    @Test
    @Order(3)
    void aStockTakeIsCountedSavedAndCompleted() throws Exception
    {
        FrStkTake take = (FrStkTake) open(PosMenuController.STKTAKE);
        PaStkTake body = (PaStkTake) take.paBody;
        PaTransferFoot foot = (PaTransferFoot) take.paFoot;
        onEdt(() -> {
            // The count is kept per location, so a location row is inserted and named before
            // scanning.
            body.bInsert.doClick();
            body.tblLocns.setValueAt("FRONT", body.tblLocns.getSelectedRow(), PaStkTake.StkLocnModel.LOCATION);
            // The comma form carries a quantity of 3, so with the two single scans the FRONT
            // location totals 5 below.
            scan(body.tfBarcode, "9300000001115", "9300000001115,3", "9300000003119");
            // Saving writes the count with COMPLETE 0; the completion below turns it to 1.
            foot.bSave.doClick();
        });
        try (SqlQuery sql = new SqlQuery(db(), "SELECT H.COMPLETE, L.LOCATION, SUM(D.QTY) FROM RET_TRANH H JOIN RET_STTH L ON L.VHIDX = H.VHIDX"
                + " JOIN RET_STTD D ON D.ST_VSHIDX = L.VSHIDX AND D.\"ACTIVE\" = 1 WHERE H.VHIDX = ? GROUP BY H.COMPLETE, L.LOCATION", take.vhidx))
        {
            assertTrue(sql.next());
            assertEquals(0, sql.getInt(1));
            assertEquals("FRONT", sql.getString(2));
            assertEquals(5.0, sql.getDouble(3), 0.001);
        }
        long vhidx = take.vhidx;
        complete(take, "Complete_Stock_Take");
        // Completion shows as COMPLETE 1 with a docket number on the same active row.
        waitFor(() -> {
            try (SqlQuery sql = new SqlQuery(db(), "SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = ? AND COMPLETE = 1 AND \"ACTIVE\" = 1", vhidx))
            {
                return sql.next() && sql.getString(1) != null;
            }
        });
    }

    @Test
    @Order(4)
    void aTransferRequestIsSentToTheWarehouse() throws Exception
    {
        Files.deleteIfExists(DOCKET);
        long last = lastVhidx();
        FrTransferRequest request = (FrTransferRequest) open(PosMenuController.TRANSFER_REQUESTS);
        PaTransferRequest body = (PaTransferRequest) request.paBody;
        onEdt(() -> {
            // Chooses store 1002 to request from; get() fails the test if that store isn't listed.
            body.setSelectedStore(body.getStores().stream().filter(s -> s.getIdx() == 1002).findFirst().get());
            // Two scans of one barcode give SKU 213 quantity 2 below.
            scan(find(body, c -> c instanceof BarcodeSearchField, BarcodeSearchField.class), "9300000002136", "9300000002136");
        });
        complete(request, "Transfer_Request");
        waitFor(() -> {
            try (SqlQuery sql = new SqlQuery(db(), "SELECT H.FROM_WIDX, H.TO_WIDX, H.COMPLETE, D.SKUIDX, D.QTY FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX"
                    + " WHERE H.TR_TYPE = 691 AND H.VHIDX > ?", last))
            {
                if (!sql.next())
                {
                    return false;
                }
                // The request runs from the chosen store 1002 to this store 1001.
                assertEquals(1002, sql.getLong(1));
                assertEquals(1001, sql.getLong(2));
                assertEquals(1, sql.getInt(3));
                assertEquals(213, sql.getLong(4));
                assertEquals(2.0, sql.getDouble(5), 0.001);
                return true;
            }
        });
        // Waits until the pick list is printed, recognised by a product code on it.
        waitFor(() -> Files.exists(DOCKET) && Files.readString(DOCKET, StandardCharsets.ISO_8859_1).contains("JEAN200"));
        String printed = Files.readString(DOCKET, StandardCharsets.ISO_8859_1);
        assertTrue(printed.contains(StoreParams.res.getString("TRANSFER__REQUEST_PICKLIST")) && printed.contains("001 jpos Main Street"), printed);
    }

    @Test
    @Order(5)
    void theStockEnquiryShowsTheStoresOwnStock() throws Exception
    {
        // the store holds what it received and has not sold or sent: the white tee in M came in by the transfer above
        double onHand;
        // Sums SKU 122 for store 1001 over active rows: types 250 and 251 add, 239 and 249
        // subtract. After the receipt of 2 in Order 2 it is at least 2.
        try (SqlQuery sql = new SqlQuery(db(), "SELECT SUM(CASE WHEN H.TR_TYPE IN (250, 251) THEN D.QTY ELSE -D.QTY END) FROM RET_TRAND D"
                + " JOIN RET_TRANH H ON H.VHIDX = D.VHIDX WHERE H.WIDX = 1001 AND H.\"ACTIVE\" = 1 AND H.TR_TYPE IN (239, 249, 250, 251) AND D.SKUIDX = 122"))
        {
            sql.next();
            onHand = sql.getDouble(1);
        }
        assertTrue(onHand >= 2);
        HeadOfficeStandIn headOffice = headOffice();
        try
        {
            PosFrame enquiry = open(PosMenuController.STKENQUIRY);
            enquire(enquiry, "9300000001221", "WHT");
            // the white tee's sizes S, M and L come before the total
            JTable stock = waitFor(() -> find(enquiry, c -> c instanceof JTable && ((JTable) c).getModel().getClass().getSimpleName()
                    .equals("StkEnquiryTableModel") && ((JTable) c).getRowCount() > 0
                    && ((JTable) c).getModel().getColumnName(((JTable) c).getModel().getColumnCount() - 3).equals("M"), JTable.class));
            int sizeM = stock.getModel().getColumnCount() - 3;
            // Row 0 is this store, and its M figure must equal the computed quantity, both
            // compared as whole-number strings.
            assertEquals(1001, ((StkEnquiryStore) stock.getModel().getValueAt(0, 0)).getWidx());
            assertEquals(String.valueOf((long) onHand), String.valueOf(stock.getModel().getValueAt(0, sizeM)));
            // Cleared so the enquiry starts empty when opened again.
            onEdt(((PaStkEnquiry) enquiry.paBody)::reset);
        }
        finally
        {
            headOffice.stop();
        }
    }

    @Test
    @Order(6)
    void aDirectReceiptFromTheSupplierNeedsItsDocketNumber() throws Exception
    {
        long last = lastVhidx();
        FrTransferIn in = (FrTransferIn) open(PosMenuController.TRANSFERSIN);
        PaTransferIn body = (PaTransferIn) in.paBody;
        onEdt(() -> {
            ((PaTransferFoot) in.paFoot).bDirect.doClick();
            body.tfSupplier.setAll(1, "SUP01", "Acme Apparel");
            scan(body.tfBarcode, "9300000003119", "9300000003119");
        });
        later(() -> ((PaTransferFoot) in.paFoot).bComplete.doClick());
        // Without a docket number completion is refused with a message, and no transaction is
        // numbered.
        assertEquals(StoreParams.res.getString("You_must_enter_a2"), dismiss());
        assertEquals(last, lastVhidx());

        onEdt(() -> body.tfDock.setText("INV4711"));
        // With the supplier's docket number set, completion goes through and stores it as
        // TRANS_NUMBER.
        complete(in, "Confirm_rec");
        waitFor(() -> {
            try (SqlQuery sql = new SqlQuery(db(), "SELECT H.TR_TYPE, H.SUPPLIERIDX, H.TRANS_NUMBER, D.SKUIDX, D.QTY FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX"
                    + " WHERE H.VHIDX > ? AND H.VHIDX < 900000", last))
            {
                if (!sql.next())
                {
                    return false;
                }
                // Saved as type 248 with supplier 1, the docket number, and the two scans as SKU
                // 311 quantity 2.
                assertEquals(248, sql.getInt(1));
                assertEquals(1, sql.getLong(2));
                assertEquals("INV4711", sql.getString(3));
                assertEquals(311, sql.getLong(4));
                assertEquals(2.0, sql.getDouble(5), 0.001);
                return true;
            }
        });
    }

    @Test
    @Order(7)
    void aCartonIsReceivedTwoOfThree() throws Exception
    {
        // the warehouse's carton of three: 2 white tees in M and a jean in 30; the store receives cartons by its reference
        warehouseTransfer(900121);
        // Gives transfer 900121 the SSCC that is scanned below to find the carton.
        SqlQuery.executeUpdate(db(), "UPDATE RET_TRANH SET SSCC = '00093000000000900121' WHERE VHIDX = 900121");
        SqlQuery.executeUpdate(db(), "INSERT INTO REFTBL (TBLIDX, RGIDX, RG_ORD, MAND) VALUES (18, 7, 1, 0)");
        SqlQuery.executeUpdate(db(), "UPDATE WHSE SET REF1 = 1001 WHERE WIDX = 1001");
        SqlQuery.executeUpdate(db(), "INSERT INTO SYSPARAM (PARIDX, PARSTR, PARLNKIDX) VALUES (839, '1001', 7)");
        // a display label is printed on receipt for a colour the store holds none of: it holds white tees and no indigo jeans
        SqlQuery.executeUpdate(db(), "INSERT INTO BLOBTEXT (BLOBIDX, BLOBTEXT) VALUES (900125, '7@1001@1')");
        SqlQuery.executeUpdate(db(), "INSERT INTO SYSPARAM (PARIDX, PARSTR, PARLNKIDX) VALUES (803, NULL, 900125)");
        // The label template prints style code, colour and size; the temporary file is deleted
        // when the JVM exits.
        Path template = Files.writeString(Files.createTempFile("label", ".txt"), "{stylecode} {colour} {size}");
        template.toFile().deleteOnExit();
        SqlQuery.executeUpdate(db(), "UPDATE STOREPARAMS SET LABEL_PRINTING_TEMPLATE = ?", template.toString());
        // An earlier receipt of 1000 of SKU 123 and -1000 of SKU 213 for this store, so of the two
        // items received only SKU 211 gets a label, as asserted below.
        SqlQuery.executeUpdate(db(), "INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, FROM_WIDX, TO_WIDX, TRAND, COMPLETE, \"ACTIVE\")"
                + " VALUES (900125, 250, 1001, 1002, 1001, CURRENT_TIMESTAMP, 1, 1)");
        SqlQuery.executeUpdate(db(), "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, SEQUENCE_NUMBER, \"ACTIVE\") VALUES (900125, 900125, 123, 1000, 1, 1)");
        SqlQuery.executeUpdate(db(), "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, SEQUENCE_NUMBER, \"ACTIVE\") VALUES (900126, 900125, 213, -1000, 2, 1)");
        Files.deleteIfExists(DOCKET);
        long last = lastVhidx();
        HeadOfficeStandIn headOffice = headOffice();
        PosFrame transfersIn = menu.getFrame(PosMenuController.TRANSFERSIN);
        try
        {
            // With this setup TRANSFERSIN opens a FrStockReceipt, so an already open transfer-in
            // screen is disposed and open builds the screen anew.
            if (transfersIn != null)
            {
                onEdt(() -> transfersIn.dispose(false));
            }
            FrStockReceipt receipt = (FrStockReceipt) open(PosMenuController.TRANSFERSIN);
            PaStockReceipt body = (PaStockReceipt) receipt.paBody;
            BarcodeSearchField field = find(body, c -> c instanceof BarcodeSearchField, BarcodeSearchField.class);
            // while another till receives the carton, nothing is received here
            SqlQuery.executeUpdate(db(), "INSERT INTO CARTON_RECEIPT_LOCKS (SSCC, LAST_UPDATED_MEMIDX, LAST_UPDATED, LAST_UPDATED_TILL, RECEIPT_STATE)"
                    + " VALUES ('00093000000000900121', 1, CURRENT_TIMESTAMP, 'TILL9', 1)");
            // Run with later because the refused lock shows a message that the test must read.
            later(() -> scan(field, "00093000000000900121", "9300000001221"));
            DlgMessage held = (DlgMessage) waitFor(() -> window(w -> w instanceof DlgMessage));
            // The message names the lock holder's user and till.
            assertEquals(MessageFormat.format(StoreParams.res.getString("Receipt_Already_Locked_Message"), "Store manager", "TILL9"),
                    find(held, c -> c instanceof JTextArea, JTextArea.class).getText());
            onEdt(held::dispose);
            // and the refused lock leaves no transaction open on the till's connection
            waitFor(() -> SP.sParams.conn.getAutoCommit());
            // With the other till's lock gone, the carton and one tee and one jean are scanned:
            // two of the three units sent.
            SqlQuery.executeUpdate(db(), "DELETE FROM CARTON_RECEIPT_LOCKS");
            onEdt(() -> scan(field, "9300000001221", "9300000002112"));
            // this till holds the carton's one lock
            assertEquals("1", HeadOfficeTest.newest("SELECT COUNT(*) FROM CARTON_RECEIPT_LOCKS WHERE SSCC = '00093000000000900121' AND LAST_UPDATED_TILL <> 'TILL9'"));
            later(() -> ((PaTransferFoot) receipt.paFoot).bComplete.doClick());
            String confirm = dismissYes(StoreParams.res.getString("Confirm_rec"));
            // One unit is short (3 sent, 2 received), so the confirmation starts with the short
            // message for 1.
            assertTrue(confirm.startsWith(MessageFormat.format(StoreParams.res.getString("Stock_Receipt_Short_1"), 1)), confirm);
            waitFor(() -> {
                try (SqlQuery sql = new SqlQuery(db(), "SELECT (SELECT LIST(D.SKUIDX || ':' || CAST(D.QTY AS INTEGER)) FROM (SELECT SKUIDX, QTY FROM RET_TRAND"
                        + " WHERE VHIDX = H.VHIDX ORDER BY SKUIDX) D) FROM RET_TRANH H WHERE H.TR_TYPE = 250 AND H.VHIDX > ? AND H.VHIDX < 900000", last))
                {
                    // Received 1 of SKU 122 and 1 of SKU 211.
                    return sql.next() && "122:1,211:1".equals(sql.getString(1));
                }
            });
            assertEquals(MessageFormat.format(StoreParams.res.getString("Label_Print_After_Receipt"), 1), dismiss());
            try (Stream<Path> labels = Files.list(Path.of("labels")))
            {
                // File names are cut at the first underscore, leaving only SKU211 for the jean.
                assertEquals(List.of("SKU211"), labels.map(label -> label.getFileName().toString().replaceAll("_.*", "")).toList());
            }
            waitFor(() -> Files.exists(DOCKET) && Files.readString(DOCKET, StandardCharsets.ISO_8859_1).matches("(?s).*TEE100 Classic tee White M\\s+1\\s.*")
                    && Files.readString(DOCKET, StandardCharsets.ISO_8859_1).matches("(?s).*JEAN200 Slim jean Indigo 30\\s+1\\s.*"));
            onEdt(() -> receipt.dispose(false));
        }
        finally
        {
            headOffice.stop();
            // Removes the parameters, text, template setting, seeded rows, label files and
            // reference row this test added.
            SqlQuery.executeUpdate(db(), "DELETE FROM SYSPARAM WHERE PARIDX IN (803, 839)");
            SqlQuery.executeUpdate(db(), "DELETE FROM BLOBTEXT WHERE BLOBIDX = 900125");
            SqlQuery.executeUpdate(db(), "UPDATE STOREPARAMS SET LABEL_PRINTING_TEMPLATE = NULL");
            SqlQuery.executeUpdate(db(), "DELETE FROM RET_TRAND WHERE VHIDX = 900125");
            SqlQuery.executeUpdate(db(), "DELETE FROM RET_TRANH WHERE VHIDX = 900125");
            try (Stream<Path> labels = Files.exists(Path.of("labels")) ? Files.list(Path.of("labels")) : Stream.empty())
            {
                labels.forEach(label -> label.toFile().delete());
            }
            Files.deleteIfExists(Path.of("labels"));
            SqlQuery.executeUpdate(db(), "DELETE FROM REFTBL WHERE TBLIDX = 18");
        }
    }

    @Test
    @Order(8)
    void aQuickReceiptPrintsItsDocketNumber() throws Exception
    {
        warehouseTransfer(900131);
        Files.deleteIfExists(DOCKET);
        long last = lastVhidx();
        HeadOfficeStandIn headOffice = headOffice();
        try
        {
            FrQuickReceipts quick = (FrQuickReceipts) open(PosMenuController.QUICK_RECEIPTS);
            // The quick receipt takes T plus the transfer number and completes with no item scans.
            onEdt(() -> scan(((PaQuickReceipts) quick.paBody).tfNumber, "T900131"));
            later(() -> ((PaTransferFoot) quick.paFoot).bComplete.doClick());
            String docket = waitFor(() -> {
                try (SqlQuery sql = new SqlQuery(db(), "SELECT DOCKET_NUMBER FROM RET_TRANH WHERE TR_TYPE = 250 AND TRANS_NUMBER = '900131' AND VHIDX > ? AND VHIDX < 900000", last))
                {
                    return sql.next() ? sql.getString(1) : null;
                }
            });
            // The printed docket must carry the number the receipt was saved with, after D001.
            waitFor(() -> Files.exists(DOCKET) && Files.readString(DOCKET, StandardCharsets.ISO_8859_1).contains("D001" + docket));
        }
        finally
        {
            headOffice.stop();
        }
    }

    @Test
    @Order(9)
    void aTransferForAnotherStoreIsNotReceivedHere() throws Exception
    {
        warehouseTransfer(900141);
        // Readdressed to store 1002, so this store 1001 must refuse it.
        SqlQuery.executeUpdate(db(), "UPDATE RET_TRANH SET TO_WIDX = 1002 WHERE VHIDX = 900141");
        HeadOfficeStandIn headOffice = headOffice();
        try
        {
            FrTransferIn in = (FrTransferIn) open(PosMenuController.TRANSFERSIN);
            later(() -> scan(((PaTransferIn) in.paBody).tfBarcode, "T900141"));
            String text = dismiss();
            // The message is built with a line break, and the regex checks that both lines start
            // with text.
            assertEquals(MessageFormat.format(StoreParams.res.getString("This_transfer_has"), "\n"), text);
            assertTrue(text.matches("\\S.*\n\\S.*"), text);
        }
        finally
        {
            headOffice.stop();
        }
    }

    @Test
    @Order(10)
    void theStockEnquiryShowsReservedPackedAndIncomingStock() throws Exception
    {
        // a white tee in M reserved, 2 ordered by a customer of which 1 is packed, 3 asked of the warehouse
        Object[][] rows = { { 900151, 614, 1001, 1, null }, { 900152, 714, 1001, 2, 1 }, { 900153, 691, 1002, 3, null } };
        // Each row becomes a header of the given type to store 1001 with one line of SKU 122; the
        // columns are id, type, from store, quantity and packed (null for none).
        for (Object[] row : rows)
        {
            SqlQuery.executeUpdate(db(), "INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, FROM_WIDX, TO_WIDX, TRANS_NUMBER, TRAND, COMPLETE, \"ACTIVE\")"
                    + " VALUES (?, ?, 1001, ?, 1001, ?, CURRENT_TIMESTAMP, 1, 1)", row[0], row[1], row[2], String.valueOf(row[0]));
            SqlQuery.executeUpdate(db(), "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, PACKED, SEQUENCE_NUMBER, \"ACTIVE\") VALUES (?, ?, 122, ?, ?, 1, 1)",
                    row[0], row[0], row[3], row[4]);
        }
        HeadOfficeStandIn headOffice = headOffice();
        try
        {
            FrStkEnquiry enquiry = (FrStkEnquiry) open(PosMenuController.STKENQUIRY);
            PaStkEnquiryFoot foot = (PaStkEnquiryFoot) enquiry.paFoot;
            enquire(enquiry, "9300000001221", "WHT");
            JTable stock = waitFor(() -> find(enquiry, c -> c instanceof JTable && ((JTable) c).getModel().getClass().getSimpleName()
                    .equals("StkEnquiryTableModel") && ((JTable) c).getModel().getColumnCount() > 3
                    && ((JTable) c).getModel().getColumnName(((JTable) c).getModel().getColumnCount() - 3).equals("M"), JTable.class));
            int sizeM = stock.getModel().getColumnCount() - 3;
            // Each footer button switches the table to one figure, and the expected M values 1, 1
            // and 3 follow the rows inserted above.
            for (Object[] shown : new Object[][] { { foot.bReserved, "1" }, { foot.bCustOrdersPacked, "1" }, { foot.bIncOrders, "3" } })
            {
                onEdt(() -> ((javax.swing.JButton) shown[0]).doClick());
                assertEquals(1001, ((StkEnquiryStore) stock.getModel().getValueAt(0, 0)).getWidx());
                // Compared as strings, since the cell's type is not assumed.
                assertEquals(shown[1], String.valueOf(stock.getModel().getValueAt(0, sizeM)));
            }
            onEdt(((PaStkEnquiry) enquiry.paBody)::reset);
        }
        finally
        {
            headOffice.stop();
        }
    }

    @Test
    @Order(11)
    void aFileNameTypedWithEnterIsImportedIntoTheStockTake() throws Exception
    {
        // A one-line import file: barcode 9300000001115 with quantity 2.
        Path file = Files.writeString(Path.of("target", "apns.txt").toAbsolutePath(), "9300000001115,2\n");
        FrStkTake take = (FrStkTake) open(PosMenuController.STKTAKE);
        PaStkTake body = (PaStkTake) take.paBody;
        onEdt(() -> {
            body.bInsert.doClick();
            body.tblLocns.setValueAt("SHELF", body.tblLocns.getSelectedRow(), PaStkTake.StkLocnModel.LOCATION);
        });
        // The import dialog is modal, so the button is clicked with later and the test then finds
        // the active dialog.
        later(body.bImport::doClick);
        DlgImportAPNs dlg = (DlgImportAPNs) waitFor(() -> window(w -> w instanceof DlgImportAPNs && w.isActive()));
        JTextField name = find(dlg, c -> c instanceof JTextField, JTextField.class);
        onEdt(() -> {
            name.setText(file.toString());
            // Pressing Enter in the file name field must import the file and close the dialog.
            name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
        waitFor(() -> !dlg.isVisible());
        assertEquals(2.0, (double) onEdt(() -> body.tblStyles.getQty()), 0.001);
        // Voiding asks for confirmation, and the yes discards the count.
        later(() -> take.voidTrans(false));
        answerYes(StoreParams.res.getString("Void_Transaction"));
    }

    @Test
    void aTransferOutNeedsLinesAKnownBarcodeAndAStore() throws Exception
    {
        long last = lastVhidx();
        FrTransferOut out = (FrTransferOut) open(PosMenuController.TRANSFERSOUT);
        PaTransferOut body = (PaTransferOut) out.paBody;
        // with no lines there is nothing to complete
        assertFalse(onEdt(() -> ((PaTransferFoot) out.paFoot).bComplete.isEnabled()));
        assertFalse(onEdt(() -> out.completeTrans()));
        // a barcode the store doesn't know adds no line
        onEdt(() -> scan(body.tfBarcode, "9399999999999"));
        // A refused barcode leaves the invalid-barcode text in the field.
        assertEquals(StoreParams.invalidBarcode, body.tfBarcode.getText());
        assertEquals(0, (int) onEdt(body.tblStyles::getRowCount));
        // nor does a purchase code (P, store, number) that names no purchase
        onEdt(() -> scan(body.tfBarcode, "P001999999"));
        assertEquals(StoreParams.invalidBarcode, body.tfBarcode.getText());
        // a line with no store to send it to is refused
        onEdt(() -> scan(body.tfBarcode, "9300000001115"));
        later(() -> ((PaTransferFoot) out.paFoot).bComplete.doClick());
        assertEquals(StoreParams.res.getString("You_must_enter_a_store"), dismiss());
        onEdt(() -> out.voidTrans(false));
        // Nothing was numbered, so no transfer was saved.
        assertEquals(last, lastVhidx());
    }

    @Test
    void aStockTakeWithAnUnknownBarcodeIsNotCompleted() throws Exception
    {
        FrStkTake take = (FrStkTake) open(PosMenuController.STKTAKE);
        PaStkTake body = (PaStkTake) take.paBody;
        onEdt(() -> {
            body.bInsert.doClick();
            body.tblLocns.setValueAt("BACK", body.tblLocns.getSelectedRow(), PaStkTake.StkLocnModel.LOCATION);
            scan(body.tfBarcode, "9399999999999");
        });
        later(() -> ((PaTransferFoot) take.paFoot).bComplete.doClick());
        // Only the first 12 characters of the message are compared.
        assertTrue(dismiss().startsWith(StoreParams.res.getString("Invalid_APNS").substring(0, 12)));
        long vhidx = take.vhidx;
        later(() -> take.voidTrans(false));
        answerYes(StoreParams.res.getString("Void_Transaction"));
        // Voiding keeps the saved row but sets ACTIVE to 0, with COMPLETE still 0.
        waitFor(() -> {
            try (SqlQuery sql = new SqlQuery(db(), "SELECT COMPLETE, \"ACTIVE\" FROM RET_TRANH WHERE VHIDX = ?", vhidx))
            {
                return sql.next() && sql.getInt(1) == 0 && sql.getInt(2) == 0;
            }
        });
    }

    @Test
    void aTransferIsReceivedOnceAndNotBeyondWhatWasSent() throws Exception
    {
        warehouseTransfer(900111);
        // Takes the over-receipt permission from group 1, so receiving beyond what was sent is
        // refused; finally grants it back.
        SqlQuery.executeUpdate(db(), "DELETE FROM GRPSEC WHERE GRPIDX = 1 AND SECIDX = " + FrTransferInAbstact.OVER_RECEIPT_SECIDX);
        HeadOfficeStandIn headOffice = headOffice();
        try
        {
            FrTransferIn in = (FrTransferIn) open(PosMenuController.TRANSFERSIN);
            PaTransferIn body = (PaTransferIn) in.paBody;
            // 2 white tees in M were sent: 3 may not be received, keyed or scanned; 2 may
            onEdt(() -> scan(body.tfBarcode, "T900111"));
            // Finds the row of the 2 tees, whichever order the lines came in.
            int row = body.tblStyles.getReqQty(0) == 2 ? 0 : 1;
            // Keying 3 in column 6 is refused, and the received quantity stays at 0.
            later(() -> body.tblStyles.setValueAt("3", row, 6));
            assertEquals(StoreParams.res.getString("over_receipt_not_allowed"), dismiss());
            assertEquals(0.0, (double) onEdt(() -> body.tblStyles.getQty()), 0.001);
            // scanned, the third is refused as well
            onEdt(() -> scan(body.tfBarcode, "9300000001221", "9300000001221"));
            assertEquals(2.0, (double) onEdt(() -> body.tblStyles.getQty()), 0.001);
            later(() -> scan(body.tfBarcode, "9300000001221"));
            assertEquals(StoreParams.res.getString("over_receipt_not_allowed"), dismiss());
            assertEquals(2.0, (double) onEdt(() -> body.tblStyles.getQty()), 0.001);
            complete(in, "Confirm_rec");

            // received, the transfer may not be received again
            open(PosMenuController.TRANSFERSIN);
            later(() -> scan(body.tfBarcode, "T900111"));
            // Only the message's first 17 characters are compared, and no lines are loaded.
            assertTrue(dismiss().startsWith(StoreParams.res.getString("transfer_complete").substring(0, 17)));
            assertEquals(0, (int) onEdt(body.tblStyles::getRowCount));
        }
        finally
        {
            headOffice.stop();
            SqlQuery.executeUpdate(db(), "INSERT INTO GRPSEC (GRPIDX, SECIDX, \"READ\", \"WRITE\", EDIT, DEL) VALUES (1, ?, 1, 1, 1, 1)",
                    FrTransferInAbstact.OVER_RECEIPT_SECIDX);
        }
    }

    /** Takes head office's transfers away, signs the user in again on the screens that signed out on completing, and brings back the sales screen. */
    @AfterAll
    static void tidyUp() throws Exception
    {
        // Lines first, then headers, for every id this class inserted.
        SqlQuery.executeUpdate(db(), "DELETE FROM RET_TRAND WHERE VHIDX IN (900101, 900111, 900121, 900131, 900141, 900151, 900152, 900153)");
        SqlQuery.executeUpdate(db(), "DELETE FROM RET_TRANH WHERE VHIDX IN (900101, 900111, 900121, 900131, 900141, 900151, 900152, 900153)");
        PosFrame sales = menu.getFrame(PosMenuController.SALES);
        Window dlg;
        // Each sign-in dialog not owned by the sales screen is filled in with the manager account
        // and confirmed, until none is left.
        while ((dlg = window(w -> w.getClass().getName().equals("jpos.PaHead$DlgSignIn") && w.getOwner() != sales)) != null)
        {
            Window signIn = dlg;
            onEdt(() -> {
                find(signIn, c -> c instanceof TouchTextField, TouchTextField.class).setText("MANAGER");
                find(signIn, c -> c instanceof JPasswordField, JPasswordField.class).setText("manager");
            });
            later(((PosDialog) signIn)::okDialog);
            waitFor(() -> !signIn.isVisible());
        }
        onEdt(() -> menu.openFrame(PosMenuController.SALES, false, null));
    }

    /** Head office's copy of a transfer of the warehouse to this store: 2 white tees in M and a jean in 30. */
    static void warehouseTransfer(long vhidx) throws Exception
    {
        // Deleting first lets the same id be set up again.
        SqlQuery.executeUpdate(db(), "DELETE FROM RET_TRAND WHERE VHIDX = ?", vhidx);
        SqlQuery.executeUpdate(db(), "DELETE FROM RET_TRANH WHERE VHIDX = ?", vhidx);
        // Header of type 249 from 1002 to 1001, with the id as trans number and '00' plus the id
        // as docket number, e.g. 900101 gives '00900101'.
        SqlQuery.executeUpdate(db(), "INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, FROM_WIDX, TO_WIDX, TRANS_NUMBER, DOCKET_NUMBER, TRAND, COMPLETE, \"ACTIVE\")"
                + " VALUES (?, 249, 1002, 1002, 1001, ?, ?, CURRENT_TIMESTAMP, 1, 1)", vhidx, String.valueOf(vhidx), "00" + vhidx);
        SqlQuery.executeUpdate(db(), "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, SEQUENCE_NUMBER, \"ACTIVE\") VALUES (?, ?, 122, 2, 1, 1)", vhidx, vhidx);
        // The second line's id is vhidx + 1, e.g. 900102 for 900101, so two transfers set up here
        // must not use adjacent ids.
        SqlQuery.executeUpdate(db(), "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, SEQUENCE_NUMBER, \"ACTIVE\") VALUES (?, ?, 211, 1, 2, 1)", vhidx + 1, vhidx);
    }

    /** Asks the stock enquiry for a product as a user does: its barcode scanned, then its colour chosen. */
    static void enquire(PosFrame enquiry, String barcode, String colour) throws Exception
    {
        PaStkEnquiry body = (PaStkEnquiry) enquiry.paBody;
        onEdt(() -> {
            body.tfBarcode.setText(barcode);
            // Posting the action event makes the field handle the barcode as if Enter was pressed.
            body.tfBarcode.postActionEvent();
        });
        onEdt(() -> {
            for (int i = 0; i < body.cbClr.getItemCount(); i++)
            {
                // Colour entries start with their code and a space, e.g. 'WHT '; every match is
                // selected, so the last one wins.
                if (String.valueOf(body.cbClr.getItemAt(i)).startsWith(colour + " "))
                {
                    body.cbClr.setSelectedIndex(i);
                }
            }
        });
    }

    static HeadOfficeStandIn headOffice() throws Exception
    {
        try (SqlQuery sql = new SqlQuery(db(), "SELECT HEADOFFICEIPSEC FROM STOREPARAMS"))
        {
            sql.next();
            // Listens on the port of the HEADOFFICEIPSEC URI.
            HeadOfficeStandIn headOffice = new HeadOfficeStandIn(URI.create(sql.getString(1)).getPort());
            headOffice.start();
            return headOffice;
        }
    }

    /** The last transaction the program numbered (the test's head-office rows are numbered above 900000). */
    static long lastVhidx() throws Exception
    {
        // COALESCE gives 0 when no such row exists.
        try (SqlQuery sql = new SqlQuery(db(), "SELECT COALESCE(MAX(VHIDX), 0) FROM RET_TRANH WHERE VHIDX < 900000"))
        {
            sql.next();
            return sql.getLong(1);
        }
    }

    static void scan(javax.swing.JTextField field, String... barcodes)
    {
        for (String barcode : barcodes)
        {
            field.setText(barcode);
            // postActionEvent fires the field's action listeners once per barcode, as an Enter
            // after each scan would.
            field.postActionEvent();
        }
    }

    /** Completes the screen's transaction, answering yes to its question of the title's key, and waits till it has signed out. */
    static void complete(PosFrame frame, String titleKey) throws Exception
    {
        // Clicked with later so this thread stays free to answer the question.
        later(() -> ((PaTransferFoot) frame.paFoot).bComplete.doClick());
        answerYes(StoreParams.res.getString(titleKey));
        waitFor(() -> !frame.getUser().isLoggedIn());
    }

    static void answerYes(String title) throws Exception
    {
        dismissYes(title);
    }

    /** Answers yes to the question of the title and returns its text. */
    static String dismissYes(String title) throws Exception
    {
        DlgMessage confirm = (DlgMessage) waitFor(() -> window(w -> w instanceof DlgMessage));
        // Fails unless the dialog's title is the expected one.
        assertEquals(title, confirm.getTitle());
        String text = find(confirm, c -> c instanceof JTextArea, JTextArea.class).getText();
        // The OK click is followed by a wait, so the caller goes on only after the dialog has
        // closed.
        later(() -> confirm.getOkButton().doClick());
        waitFor(() -> !confirm.isVisible());
        return text;
    }

    /** Closes the message the program shows and returns its text. */
    static String dismiss() throws Exception
    {
        DlgMessage message = (DlgMessage) waitFor(() -> window(w -> w instanceof DlgMessage));
        String text = find(message, c -> c instanceof JTextArea, JTextArea.class).getText();
        // Disposed without pressing a button; the text is read first because it is returned.
        onEdt(message::dispose);
        return text;
    }
}
