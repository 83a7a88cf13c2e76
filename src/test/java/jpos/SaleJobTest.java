package jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import jpos.pay.ChangeDlg;
import jpos.pay.PaymentDlg;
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
class SaleJobTest
{
    static FrSales sales;
    static final Path DOCKET = Path.of("receipt.txt");

    @BeforeAll
    static void start() throws Exception
    {
        Files.deleteIfExists(DOCKET);
        SwingUtilities.invokeAndWait(PosMenuController::getInstance);
        sales = (FrSales) PosMenuController.getInstance().getFrame(PosMenuController.SALES);
    }

    @Test
    @Order(1)
    void theSeededUserSignsIn() throws Exception
    {
        signIn("MANAGER", "wrong");
        waitFor(() -> window(w -> w instanceof DlgMessage) != null);
        onEdt(() -> ((DlgMessage) window(w -> w instanceof DlgMessage)).dispose());
        assertTrue(!sales.getUser().isLoggedIn());

        SwingUtilities.invokeLater(() -> sales.paHead.signInButton.doClick());
        signIn("MANAGER", "manager");
        waitFor(() -> sales.getUser().isLoggedIn());
        assertEquals("MANAGER", sales.getUser().getMemName());
    }

    @Test
    @Order(2)
    void aCashSaleWithChangeIsSavedAndPrinted() throws Exception
    {
        PaSales body = (PaSales) sales.paBody;
        onEdt(() -> {
            for (String barcode : new String[] { "9300000001115", "9300000002112" })
            {
                body.tfBarcode.setText(barcode);
                body.tfBarcode.postActionEvent();
            }
        });
        assertEquals(2, body.tblStyles.getRowCount());
        assertEquals(119.90, body.tblStyles.getDue(), 0.001);

        SwingUtilities.invokeLater(() -> ((PaSalesFoot) sales.paFoot).bPayment.doClick());
        PaymentDlg payment = (PaymentDlg) waitFor(() -> window(w -> w instanceof PaymentDlg));
        onEdt(() -> {
            button(payment, "Cash").doClick();
            payment.getPaymentTM().setValueAt(150.0, 0, 1);
        });
        SwingUtilities.invokeLater(payment::okDialog);
        ChangeDlg change = (ChangeDlg) waitFor(() -> window(w -> w instanceof ChangeDlg));
        SwingUtilities.invokeLater(change::okDialog);

        waitFor(() -> Files.exists(DOCKET) && Files.readString(DOCKET, StandardCharsets.ISO_8859_1).contains("D00100000001"));
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT H.COMPLETE, H.DOCKET_NUMBER, (SELECT SUM(D.NET) FROM RET_TRAND D WHERE D.VHIDX = H.VHIDX), "
                + "(SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX), (SELECT MIN(P.PAYMENT_AMOUNT) FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX) "
                + "FROM RET_TRANH H WHERE H.TR_TYPE = 239"))
        {
            assertTrue(sql.next());
            assertEquals(1, sql.getInt(1));
            assertEquals("00000001", sql.getString(2));
            assertEquals(119.90, sql.getDouble(3), 0.001);
            assertEquals(119.90, sql.getDouble(4), 0.001);
            assertEquals(-30.10, sql.getDouble(5), 0.001);
        }
        String docket = Files.readString(DOCKET, StandardCharsets.ISO_8859_1);
        assertTrue(docket.contains("TEE100"), docket);
        assertTrue(docket.contains("JEAN200"), docket);
        assertTrue(docket.matches("(?s).*Total inc tax\\s+119\\.90.*"), docket);
        assertTrue(docket.matches("(?s).*Cash\\s+150\\.00.*"), docket);
        assertTrue(docket.matches("(?s).*-30\\.10.*"), docket);
    }

    static void signIn(String user, String password) throws Exception
    {
        Window dlg = waitFor(() -> window(w -> w.getClass().getName().equals("jpos.PaHead$DlgSignIn")));
        onEdt(() -> {
            find(dlg, c -> c instanceof TouchTextField, TouchTextField.class).setText(user);
            find(dlg, c -> c instanceof JPasswordField, JPasswordField.class).setText(password);
        });
        SwingUtilities.invokeLater(() -> ((PosDialog) dlg).okDialog());
        waitFor(() -> !dlg.isVisible());
    }

    static Window window(Predicate<Window> test)
    {
        for (Window w : Window.getWindows())
        {
            if (w.isVisible() && test.test(w))
            {
                return w;
            }
        }
        return null;
    }

    static AbstractButton button(Container c, String text)
    {
        return find(c, b -> b instanceof AbstractButton && text.equals(((AbstractButton) b).getText()), AbstractButton.class);
    }

    static <T> T find(Container c, Predicate<Component> test, Class<T> type)
    {
        for (Component child : c.getComponents())
        {
            if (test.test(child))
            {
                return type.cast(child);
            }
            if (child instanceof Container)
            {
                T found = find((Container) child, test, type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    static void onEdt(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    static <T> T waitFor(Callable<T> condition) throws Exception
    {
        for (int i = 0; i < 300; i++)
        {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value))
            {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting");
    }
}
