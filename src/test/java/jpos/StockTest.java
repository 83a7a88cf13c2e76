package jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;

import jpos.searchfields.BarcodeSearchField;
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
    static final Path DOCKET = Path.of("receipt.txt");

    @Test
    @Order(1)
    void aTransferOutToTheWarehouseIsSavedAndPrinted() throws Exception
    {
        Files.deleteIfExists(DOCKET);
        long last = lastVhidx();
        FrTransferOut out = (FrTransferOut) open(PosMenuController.TRANSFERSOUT);
        PaTransferOut body = (PaTransferOut) out.paBody;
        onEdt(() -> {
            body.tfWhse.setAll(1002, "900", "Warehouse");
            scan(body.tfBarcode, "9300000001122", "9300000001122", "9300000002129");
        });
        assertEquals(2, (int) onEdt(body.tblStyles::getRowCount));
        complete(out, "Confirm_Transfer");

        String docket = waitFor(() -> {
            try (SqlQuery sql = new SqlQuery(db(), "SELECT H.DOCKET_NUMBER, H.TO_WIDX, H.FROM_WIDX, H.COMPLETE, (SELECT LIST(D.SKUIDX || ':' || CAST(D.QTY AS INTEGER))"
                    + " FROM (SELECT SKUIDX, QTY FROM RET_TRAND WHERE VHIDX = H.VHIDX ORDER BY SKUIDX) D) FROM RET_TRANH H WHERE H.TR_TYPE = 249 AND H.VHIDX > ?", last))
            {
                if (!sql.next())
                {
                    return null;
                }
                assertEquals(1002, sql.getLong(2));
                assertEquals(1001, sql.getLong(3));
                assertEquals(1, sql.getInt(4));
                assertEquals("112:2,212:1", sql.getString(5));
                return sql.getString(1);
            }
        });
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
        warehouseTransfer(900101);
        long last = lastVhidx();
        HeadOfficeStandIn headOffice = headOffice();
        try
        {
            FrTransferIn in = (FrTransferIn) open(PosMenuController.TRANSFERSIN);
            PaTransferIn body = (PaTransferIn) in.paBody;
            onEdt(() -> scan(body.tfBarcode, "T900101", "9300000001221", "9300000001221", "9300000002112"));
            assertEquals("900101", in.transnum);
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
                    assertEquals("122:2,211:1", sql.getString(4));
                    return true;
                }
            });
        }
        finally
        {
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
            body.bInsert.doClick();
            body.tblLocns.setValueAt("FRONT", body.tblLocns.getSelectedRow(), PaStkTake.StkLocnModel.LOCATION);
            scan(body.tfBarcode, "9300000001115", "9300000001115,3", "9300000003119");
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
        long last = lastVhidx();
        FrTransferRequest request = (FrTransferRequest) open(PosMenuController.TRANSFER_REQUESTS);
        PaTransferRequest body = (PaTransferRequest) request.paBody;
        onEdt(() -> {
            body.setSelectedStore(body.getStores().stream().filter(s -> s.getIdx() == 1002).findFirst().get());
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
                assertEquals(1002, sql.getLong(1));
                assertEquals(1001, sql.getLong(2));
                assertEquals(1, sql.getInt(3));
                assertEquals(213, sql.getLong(4));
                assertEquals(2.0, sql.getDouble(5), 0.001);
                return true;
            }
        });
    }

    @Test
    @Order(5)
    void theStockEnquiryShowsTheStoresOwnStock() throws Exception
    {
        // the store holds what it received and has not sold or sent: the white tee in M came in by the transfer above
        double onHand;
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
            onEdt(() -> ((PaStkEnquiry) enquiry.paBody).populateClr(12));
            // the white tee's sizes S, M and L come before the total
            JTable stock = waitFor(() -> find(enquiry, c -> c instanceof JTable && ((JTable) c).getModel().getClass().getSimpleName()
                    .equals("StkEnquiryTableModel") && ((JTable) c).getRowCount() > 0
                    && ((JTable) c).getModel().getColumnName(((JTable) c).getModel().getColumnCount() - 3).equals("M"), JTable.class));
            int sizeM = stock.getModel().getColumnCount() - 3;
            assertEquals(1001, ((StkEnquiryStore) stock.getModel().getValueAt(0, 0)).getWidx());
            assertEquals(String.valueOf((long) onHand), String.valueOf(stock.getModel().getValueAt(0, sizeM)));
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
        assertEquals(StoreParams.res.getString("You_must_enter_a2"), dismiss());
        assertEquals(last, lastVhidx());

        onEdt(() -> body.tfDock.setText("INV4711"));
        complete(in, "Confirm_rec");
        waitFor(() -> {
            try (SqlQuery sql = new SqlQuery(db(), "SELECT H.TR_TYPE, H.SUPPLIERIDX, H.TRANS_NUMBER, D.SKUIDX, D.QTY FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX"
                    + " WHERE H.VHIDX > ? AND H.VHIDX < 900000", last))
            {
                if (!sql.next())
                {
                    return false;
                }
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
        assertEquals(StoreParams.invalidBarcode, body.tfBarcode.getText());
        assertEquals(0, (int) onEdt(body.tblStyles::getRowCount));
        // a line with no store to send it to is refused
        onEdt(() -> scan(body.tfBarcode, "9300000001115"));
        later(() -> ((PaTransferFoot) out.paFoot).bComplete.doClick());
        assertEquals(StoreParams.res.getString("You_must_enter_a_store"), dismiss());
        onEdt(() -> out.voidTrans(false));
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
        assertTrue(dismiss().startsWith(StoreParams.res.getString("Invalid_APNS").substring(0, 12)));
        long vhidx = take.vhidx;
        later(() -> take.voidTrans(false));
        answerYes(StoreParams.res.getString("Void_Transaction"));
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
        SqlQuery.executeUpdate(db(), "DELETE FROM GRPSEC WHERE GRPIDX = 1 AND SECIDX = " + FrTransferInAbstact.OVER_RECEIPT_SECIDX);
        HeadOfficeStandIn headOffice = headOffice();
        try
        {
            FrTransferIn in = (FrTransferIn) open(PosMenuController.TRANSFERSIN);
            PaTransferIn body = (PaTransferIn) in.paBody;
            // 2 white tees in M were sent: 3 may not be received, keyed or scanned; 2 may
            onEdt(() -> scan(body.tfBarcode, "T900111"));
            int row = body.tblStyles.getReqQty(0) == 2 ? 0 : 1;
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
        SqlQuery.executeUpdate(db(), "DELETE FROM RET_TRAND WHERE VHIDX IN (900101, 900111)");
        SqlQuery.executeUpdate(db(), "DELETE FROM RET_TRANH WHERE VHIDX IN (900101, 900111)");
        PosFrame sales = menu.getFrame(PosMenuController.SALES);
        Window dlg;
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
        SqlQuery.executeUpdate(db(), "DELETE FROM RET_TRAND WHERE VHIDX = ?", vhidx);
        SqlQuery.executeUpdate(db(), "DELETE FROM RET_TRANH WHERE VHIDX = ?", vhidx);
        SqlQuery.executeUpdate(db(), "INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, FROM_WIDX, TO_WIDX, TRANS_NUMBER, DOCKET_NUMBER, TRAND, COMPLETE, \"ACTIVE\")"
                + " VALUES (?, 249, 1002, 1002, 1001, ?, ?, CURRENT_TIMESTAMP, 1, 1)", vhidx, String.valueOf(vhidx), "00" + vhidx);
        SqlQuery.executeUpdate(db(), "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, SEQUENCE_NUMBER, \"ACTIVE\") VALUES (?, ?, 122, 2, 1, 1)", vhidx, vhidx);
        SqlQuery.executeUpdate(db(), "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, SEQUENCE_NUMBER, \"ACTIVE\") VALUES (?, ?, 211, 1, 2, 1)", vhidx + 1, vhidx);
    }

    static HeadOfficeStandIn headOffice() throws Exception
    {
        try (SqlQuery sql = new SqlQuery(db(), "SELECT HEADOFFICEIPSEC FROM STOREPARAMS"))
        {
            sql.next();
            HeadOfficeStandIn headOffice = new HeadOfficeStandIn(URI.create(sql.getString(1)).getPort());
            headOffice.start();
            return headOffice;
        }
    }

    /** The last transaction the program numbered (the test's head-office rows are numbered above 900000). */
    static long lastVhidx() throws Exception
    {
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
            field.postActionEvent();
        }
    }

    /** Completes the screen's transaction, answering yes to its question of the title's key, and waits till it has signed out. */
    static void complete(PosFrame frame, String titleKey) throws Exception
    {
        later(() -> ((PaTransferFoot) frame.paFoot).bComplete.doClick());
        answerYes(StoreParams.res.getString(titleKey));
        waitFor(() -> !frame.getUser().isLoggedIn());
    }

    static void answerYes(String title) throws Exception
    {
        DlgMessage confirm = (DlgMessage) waitFor(() -> window(w -> w instanceof DlgMessage));
        assertEquals(title, confirm.getTitle());
        later(() -> confirm.getOkButton().doClick());
        waitFor(() -> !confirm.isVisible());
    }

    /** Closes the message the program shows and returns its text. */
    static String dismiss() throws Exception
    {
        DlgMessage message = (DlgMessage) waitFor(() -> window(w -> w instanceof DlgMessage));
        String text = find(message, c -> c instanceof JTextArea, JTextArea.class).getText();
        onEdt(message::dispose);
        return text;
    }
}
