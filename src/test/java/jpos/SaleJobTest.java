package jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import jpos.pay.ChangeDlg;
import jpos.pay.PaymentDlg;
import jpos.taxlookup.TaxLookupServiceStandIn;
import jpos.ui.TouchTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program as a user meets it: it starts on the sales screen, the seeded user signs in, and a sale of
 * two seeded items is paid in cash with change, saved and printed to the docket file.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaleJobTest extends PosTest
{
    /**
     * The sales screen the menu opened at start, fetched once; every test except the tax lookup
     * one works on it.
     */
    static FrSales sales;
    /**
     * Relative to the working directory; a completed sale's docket is expected to be written here,
     * and the tests read it back as ISO-8859-1.
     */
    static final Path DOCKET = Path.of("receipt.txt");

    @BeforeAll
    static void start() throws Exception
    {
        // Deleting it first means any docket number found in the file later can only come from a
        // sale in this run.
        Files.deleteIfExists(DOCKET);
        sales = (FrSales) menu.getFrame(PosMenuController.SALES);
    }

    @Test
    @Order(1)
    void theSeededUserSignsIn() throws Exception
    {
        // the sales screen asks for a sign in as the program starts; another test may have left it signed in
        if (window(w -> w.getClass().getName().equals("jpos.PaHead$DlgSignIn") && w.getOwner() == sales) == null)
        {
            // Signing off and then opening the sign-in box with later keeps the test thread free,
            // because the box is modal and blocks the screen's thread while it is open.
            onEdt(() -> sales.paHead.logoff());
            later(() -> sales.paHead.signIn());
        }
        // A wrong password must raise a DlgMessage, which has to be disposed before the box can be
        // used again; the user is still signed out afterwards.
        signIn(sales, "MANAGER", "wrong");
        waitFor(() -> window(w -> w instanceof DlgMessage) != null);
        onEdt(() -> ((DlgMessage) window(w -> w instanceof DlgMessage)).dispose());
        assertTrue(!sales.getUser().isLoggedIn());

        // After the failed attempt the box is closed, so the screen's sign-in button reopens it.
        later(() -> sales.paHead.signInButton.doClick());
        signIn(sales, "MANAGER", "manager");
        waitFor(() -> sales.getUser().isLoggedIn());
        assertEquals("MANAGER", sales.getUser().getMemName());
    }

    @Test
    @Order(2)
    void aCashSaleWithChangeIsSavedAndPrinted() throws Exception
    {
        PaSales body = (PaSales) sales.paBody;
        long lastVhidx;
        // GEN_ID with a step of 0 reads the generator without advancing it, so only transactions
        // saved after this point have a larger VHIDX.
        try (SqlQuery sql = new SqlQuery(db(), "SELECT GEN_ID(XRET_TRANH, 0) FROM RDB$DATABASE"))
        {
            sql.next();
            lastVhidx = sql.getLong(1);
        }
        // Clears any lines an earlier test left, so the table holds only the two scans.
        onEdt(() -> sales.voidTrans(false));
        // Both scans run in one queued task; the test thread then polls the row count instead of
        // blocking.
        later(() -> {
            for (String barcode : new String[] { "9300000001115", "9300000002112" })
            {
                scan(body, barcode);
            }
        });
        waitFor(() -> onEdt(body.tblStyles::getRowCount) == 2);
        assertEquals(119.90, onEdt(body.tblStyles::getDue), 0.001);

        later(() -> ((PaSalesFoot) sales.paFoot).bPayment.doClick());
        PaymentDlg payment = (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg));
        onEdt(() -> {
            button(payment, "Cash").doClick();
            // Clicking Cash is expected to leave a payment row at index 0, and column 1 of that
            // row is the amount tendered.
            payment.getPaymentTM().setValueAt(150.0, 0, 1);
        });
        later(payment::okDialog);
        // The change dialog appears only because 150.00 tendered exceeds the 119.90 due.
        ChangeDlg change = (ChangeDlg) waitFor(() -> window(w -> w instanceof ChangeDlg));
        later(change::okDialog);

        String[] docketNumber = new String[1];
        // Returning false keeps waitFor polling, since it treats Boolean.FALSE as not yet, until a
        // completed sale with a newer VHIDX exists.
        waitFor(() -> {
            try (SqlQuery sql = new SqlQuery(db(), "SELECT H.DOCKET_NUMBER, (SELECT SUM(D.NET) FROM RET_TRAND D WHERE D.VHIDX = H.VHIDX), "
                    + "(SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX), (SELECT MIN(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX) "
                    + "FROM RET_TRANH H WHERE H.TR_TYPE = 239 AND H.COMPLETE = 1 AND H.VHIDX > ?", lastVhidx))
            {
                if (!sql.next())
                {
                    return false;
                }
                docketNumber[0] = sql.getString(1);
                assertEquals(119.90, sql.getDouble(2), 0.001);
                assertEquals(119.90, sql.getDouble(3), 0.001);
                // The change is stored as a negative payment: 150.00 − 119.90 = 30.10, so the
                // smallest payment is −30.10 and the payments sum to 119.90.
                assertEquals(-30.10, sql.getDouble(4), 0.001);
                return true;
            }
        });
        // The docket is written after the sale is saved, so the test polls until the file holds
        // "D001" followed by this sale's docket number.
        waitFor(() -> Files.exists(DOCKET) && Files.readString(DOCKET, StandardCharsets.ISO_8859_1).contains("D001" + docketNumber[0]));
        String docket = Files.readString(DOCKET, StandardCharsets.ISO_8859_1);
        assertTrue(docket.contains("TEE100"), docket);
        assertTrue(docket.contains("JEAN200"), docket);
        // (?s) lets . match across line breaks, so each pattern can find its amount anywhere in
        // the docket.
        assertTrue(docket.matches("(?s).*Total inc tax\\s+119\\.90.*"), docket);
        assertTrue(docket.matches("(?s).*Cash\\s+150\\.00.*"), docket);
        assertTrue(docket.matches("(?s).*-30\\.10.*"), docket);
    }

    @Test
    @Order(3)
    void theTakingsReportShowsTheCashTaken() throws Exception
    {
        // the store's own report (its script in BLOBTEXT), run from the Reports menu of the sales screen, signed in again
        String report = previewReport(open(PosMenuController.SALES), "Takings today by tender");
        assertTrue(report.contains("Takings today by tender"), report);
        assertTrue(report.matches("(?s).*Cash\\s+\\d+\\.\\d\\d.*"), report);
    }

    @Test
    @Order(4)
    void theImageFollowsTheSelectedLine() throws Exception
    {
        PaSales body = (PaSales) sales.paBody;
        onEdt(() -> sales.voidTrans(false));
        onEdt(() -> {
            scan(body, "9300000001115");
            scan(body, "9300000002112");
        });
        // The menu item toggles the image window; clicking it again at the end hides the window,
        // and the void leaves the sale empty for the next test.
        JMenuItem images = onEdt(() -> menuItem(sales.getJMenuBar(), StoreParams.res.getString("ShowHideImages")));
        later(images::doClick);
        DlgImage image = (DlgImage) waitFor(() -> window(w -> w instanceof DlgImage));
        // The image window's title is expected to follow the selected table row, so each selection
        // is made on the screen's thread before the title is read.
        onEdt(() -> body.tblStyles.changeSelection(0, 0, false, false));
        assertTrue(onEdt(image::getTitle).contains("TEE100"));
        onEdt(() -> body.tblStyles.changeSelection(1, 0, false, false));
        assertTrue(onEdt(image::getTitle).contains("JEAN200"));
        onEdt(() -> images.doClick());
        onEdt(() -> sales.voidTrans(false));
    }

    @Test
    @Order(5)
    void theHotKeysListEveryKey() throws Exception
    {
        // The item is looked up on the screen's thread and then clicked with later, because the
        // key list opens as a modal dialog.
        later(onEdt(() -> menuItem(sales.getJMenuBar(), StoreParams.res.getString("Hot_Keys")))::doClick);
        DlgKeys keys = (DlgKeys) waitFor(() -> window(w -> w instanceof DlgKeys));
        JTextArea list = find(keys, c -> c instanceof JTextArea, JTextArea.class);
        // the last key can be brought into view
        assertTrue(onEdt(() -> {
            // The view rectangle at the document length is the position after the last character;
            // if it is visible after scrolling, the list can be scrolled to its end.
            Rectangle last = list.modelToView2D(list.getDocument().getLength()).getBounds();
            list.scrollRectToVisible(last);
            return list.getVisibleRect().contains(last);
        }));
        assertTrue(list.getText().endsWith("Alt B  Store budgets"));
        assertTrue(list.getText().matches("(?s).*Alt D .*Alt K .*Alt S .*Alt X .*"), list.getText());
        onEdt(keys::dispose);
    }

    @Test
    @Order(6)
    void aUserWhoClocksOnClocksOffFromTheFunctionsMenu() throws Exception
    {
        // Sign out asks for the next user, unless the screen asks already after its sale; CLERK's workgroup clocks on
        if (window(w -> w.getClass().getName().equals("jpos.PaHead$DlgSignIn") && w.getOwner() == sales) == null)
        {
            later(() -> sales.paHead.signInButton.doClick());
        }
        // CLERK's sign-in raises a clock-on question, which TillTest.answer answers yes and
        // returns the text of.
        signIn(sales, "CLERK", "clerk");
        assertEquals("Casey C, clock on now?", TillTest.answer(true));
        waitFor(() -> sales.getUser().isLoggedIn());
        JMenuItem clockOff = onEdt(() -> menuItem(sales.getJMenuBar(), "Clock off Casey C"));
        later(clockOff::doClick);
        waitFor(() -> !sales.getUser().isLoggedIn());
        // Once CLERK clocks off, the Clock off item must be gone from the menu.
        assertEquals(null, onEdt(() -> menuItem(sales.getJMenuBar(), "Clock off Casey C")));
        // Expects CLOCKEDON to be 0 and exactly one type 544 transaction for CLERK's member row.
        assertEquals("0 1", HeadOfficeTest.newest("SELECT M.CLOCKEDON || ' ' || (SELECT COUNT(*) FROM RET_TRANH H WHERE H.TR_TYPE = 544"
                + " AND H.TRANSMEMIDX = M.MEMIDX) FROM MEMBER M WHERE M.MEMNAME = 'CLERK'"));
    }

    @Test
    @Order(7)
    void aboutAndADiscountOnTheDocketReadAsText() throws Exception
    {
        later(onEdt(() -> menuItem(sales.getJMenuBar(), StoreParams.res.getString("About")))::doClick);
        DlgAbout about = (DlgAbout) waitFor(() -> window(w -> w instanceof DlgAbout));
        String text = onEdt(() -> {
            // every label's text, each followed by |
            StringBuilder shown = new StringBuilder();
            // The predicate never matches, because append returns a builder that is not empty once
            // '|' is added; so find walks every component, collects each label's text, and returns
            // null.
            find(about, c -> c instanceof JLabel && shown.append(((JLabel) c).getText()).append('|').isEmpty(), JLabel.class);
            return shown.toString();
        });
        onEdt(about::dispose);
        assertTrue(text.contains("|www.basssoftware.com|"), text);
        assertTrue(!text.matches("(?s).*(Badrs|phone fax).*"), text);

        CustomerTest.start();
        onEdt(() -> scan(CustomerTest.body, CustomerTest.TEE));
        // Paying 26.95 with 3.00 off means the line was 29.95 before the discount; 10 percent of
        // that is 2.995, which the docket shows as 3.00.
        discountFirstLine("10");
        String docket = CustomerTest.docketText(CustomerTest.sellAndPay(26.95));
        assertTrue(docket.matches("(?s).*\nDiscount: Staff discount\\s+-3\\.00.*"), docket);
    }

    /** Gives the sale's first line the first discount reason, the staff discount, at the percent (F4). */
    static void discountFirstLine(String percent) throws Exception
    {
        // Works on CustomerTest's sales screen, not this class's.
        discountLine(CustomerTest.sales, 0, percent);
    }

    /** Gives the screen's line at the row the first discount reason, the staff discount, at the percent (F4). */
    static void discountLine(FrSales screen, int row, String percent) throws Exception
    {
        // The row is selected first so that the discount button applies to that line.
        onEdt(() -> ((PaSales) screen.paBody).tblStyles.changeSelection(row, 0, false, false));
        later(((PaSalesFoot) screen.paFoot).bDisc::doClick);
        // Confirming the reason list without moving the selection takes its first reason, the
        // staff discount.
        DlgList reasons = (DlgList) waitFor(() -> window(w -> w instanceof DlgList));
        later(reasons::okDialog);
        // The percent is typed into an option pane; its OK button is found by the look and feel's
        // own button text.
        JOptionPane prompt = LoyaltyTest.optionPane();
        onEdt(() -> {
            find(prompt, c -> c instanceof JTextField, JTextField.class).setText(percent);
            button(prompt, UIManager.getString("OptionPane.okButtonText")).doClick();
        });
    }

    @Test
    @Order(8)
    void aTaxLookupSalePaysAndPrintsTheLookedUpTax() throws Exception
    {
        // the store looks its tax up (AVATAX_LOOKUP) on prices before tax (its extended tax), from the service's stand-in
        TaxLookupServiceStandIn taxLookup = new TaxLookupServiceStandIn(8095);
        taxLookup.start();
        SP.sParams.bUsingTaxLookup = true;
        SP.sParams.bUsingExtendedTax = true;
        try
        {
            // A fresh sales screen with the seeded user signed in, so the sale does not depend on
            // the state of the shared screen.
            FrSales screen = (FrSales) open(PosMenuController.SALES);
            onEdt(() -> screen.voidTrans(false));
            onEdt(() -> scan((PaSales) screen.paBody, "9300000001115"));
            later(((PaSalesFoot) screen.paFoot).bPayment::doClick);
            PaymentDlg payment = (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg));
            onEdt(() -> button(payment, "Cash").doClick());
            later(payment::okDialog);
            String docket = waitFor(() -> {
                try (SqlQuery sql = new SqlQuery(db(), "SELECT H.DOCKET_NUMBER, H.TAX_LOOKUP, D.EXT_TAXRATE, 0, (SELECT SUM(P.PAYMENT_AMOUNT) "
                        + "FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX) FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX "
                        + "WHERE H.TR_TYPE = 239 AND H.COMPLETE = 1 ORDER BY H.VHIDX DESC"))
                {
                    // Returning null keeps polling until the newest completed sale is marked as
                    // tax looked up.
                    if (!sql.next() || sql.getInt(2) != 1)
                    {
                        return null;
                    }
                    assertEquals(10.0, sql.getDouble(3), 0.05);
                    assertEquals(32.95, sql.getDouble(5), 0.001);
                    return sql.getString(1);
                }
            });
            assertTrue(taxLookup.committed.containsKey("D001" + docket));
            waitFor(() -> Files.readString(DOCKET, StandardCharsets.ISO_8859_1).matches("(?s).*D001" + docket + ".*Cash\\s+32\\.95.*"));
        }
        finally
        {
            SP.sParams.bUsingTaxLookup = false;
            SP.sParams.bUsingExtendedTax = false;
            taxLookup.stop();
        }
    }

    /**
     * null means the sign-in box of any screen is accepted.
     */
    static void signIn(String user, String password) throws Exception
    {
        signIn(null, user, password);
    }

    /** Signs in on the sign-in box of the screen (of any screen when null). */
    static void signIn(Window screen, String user, String password) throws Exception
    {
        // The box is matched by class name because it is a nested class of PaHead; the owner check
        // ties it to the given screen when one is named.
        Window dlg = waitFor(() -> window(w -> w.getClass().getName().equals("jpos.PaHead$DlgSignIn") && (screen == null || w.getOwner() == screen)));
        onEdt(() -> {
            find(dlg, c -> c instanceof TouchTextField, TouchTextField.class).setText(user);
            find(dlg, c -> c instanceof JPasswordField, JPasswordField.class).setText(password);
        });
        // okDialog is queued with later because a failed sign-in opens a modal message, which
        // would otherwise block the test thread.
        later(() -> ((PosDialog) dlg).okDialog());
        waitFor(() -> !dlg.isVisible());
    }
}
