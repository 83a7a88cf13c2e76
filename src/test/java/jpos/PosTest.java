package jpos;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.ElementIterator;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;

import jpos.basscom.components.searchFrame;
import jpos.crypt.DlgPrompt;
import jpos.person.DlgPersonSearchResult;
import jpos.person.PersonDlg;
import jpos.ui.TouchTextField;

import org.junit.jupiter.api.BeforeAll;

/**
 * What the tests share: the program started in the test's process on the database that db/setup.sh
 * made, the seeded user, and the means to find the program's windows and press their buttons.
 */
abstract class PosTest
{
    /**
     * Set once for the whole run. Every test class that extends this one shares the same
     * controller and its screens.
     */
    static PosMenuController menu;

    @BeforeAll
    static void startPos() throws Exception
    {
        // The controller is built on the screen's thread because it makes Swing windows. The next
        // line only reads it back into the field.
        SwingUtilities.invokeAndWait(PosMenuController::getInstance);
        menu = PosMenuController.getInstance();
    }

    /** The seeded user, signed in. */
    static User manager()
    {
        User user = new User(SP.sParams);
        user.attemptLogin("MANAGER", "manager", 0, true, false);
        return user;
    }

    /** Opens a screen of the menu with the seeded user signed in on it. */
    static PosFrame open(int screen) throws Exception
    {
        // A one-element array lets the lambda hand its frame out. invokeAndWait returns only after
        // the lambda has run, so frame[0] is set when it is read.
        PosFrame[] frame = new PosFrame[1];
        onEdt(() -> {
            frame[0] = menu.openFrame(screen, false, null);
            frame[0].autoSignIn(manager());
        });
        return frame[0];
    }

    /**
     * Answers the first visible window the test accepts, or null when none is, which waitFor takes
     * as not yet. Hidden windows are skipped, so a closed dialog is never matched.
     */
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

    /**
     * The text must match exactly. The search is depth first and the first match wins.
     */
    static AbstractButton button(Container c, String text)
    {
        return find(c, b -> b instanceof AbstractButton && text.equals(((AbstractButton) b).getText()), AbstractButton.class);
    }

    /** Runs a report of the screen's Reports menu as a user does, and answers the text of its preview. */
    static String previewReport(PosFrame frame, String title) throws Exception
    {
        // The item is found on the screen's thread. It is clicked through later because the click
        // opens a modal window, and waiting on the click would block until that window closed.
        JMenuItem item = onEdt(() -> menuItem(frame.getJMenuBar(), title));
        later(item::doClick);
        RemPosReport choice = (RemPosReport) waitFor(() -> window(w -> w instanceof RemPosReport));
        later(() -> button(choice, "Preview").doClick());
        RemPosReportRun run = (RemPosReportRun) waitFor(() -> window(w -> w instanceof RemPosReportRun));
        String text = onEdt(() -> {
            Document document = run.editor.getDocument();
            return document.getText(0, document.getLength());
        });
        onEdt(run::dispose);
        return text;
    }

    /**
     * A search of a screen as a user makes it (history, lay-bys, orders): open shows the filter, where the transaction
     * number and the date from are typed when given; Search then lists the rows found, and the row of the code (the
     * docket or order as the first column shows it) is chosen. Where one row is found the program takes it without a
     * list. Answers the codes listed, none without a list.
     */
    static List<String> search(Runnable open, String transactionNumber, Timestamp from, String code) throws Exception
    {
        // Run through later because open shows a modal filter.
        later(open);
        // Either window may come first, since the key prompt shows only offline.
        Window first = waitFor(() -> window(w -> w instanceof DlgPrompt || w instanceof DlgHistoryFilter));
        if (first instanceof DlgPrompt)
        {
            // offline, the filter asks for the store's offline person key first, unless another test has it already
            onEdt(() -> find(first, c -> c instanceof JPasswordField, JPasswordField.class).setText("offline"));
            later(((DlgPrompt) first)::okDialog);
        }
        DlgHistoryFilter filter = (DlgHistoryFilter) waitFor(() -> window(w -> w instanceof DlgHistoryFilter));
        onEdt(() -> {
            if (transactionNumber != null)
            {
                // The date field is left out, so the first other TouchTextField found takes the
                // transaction number.
                find(filter, c -> c instanceof TouchTextField && !(c instanceof PosDateField), TouchTextField.class).setText(transactionNumber);
            }
            if (from != null)
            {
                find(filter, c -> c instanceof PosDateField, PosDateField.class).setValue(from);
            }
        });
        later(() -> button(filter, StoreParams.res.getString("Search")).doClick());
        return choose(code);
    }

    /**
     * Chooses the row of the code in the list of rows that a search found (BJTextField's search window); where one
     * row is found the program takes it without a list. Answers the codes listed, none without a list.
     */
    static List<String> choose(String code) throws Exception
    {
        // the rows found are listed in a modal window, or the one found is taken, before this returns
        onEdt(() -> { });
        // The sign-in box is a nested class of PaHead, so it is matched by class name.
        if (window(w -> w.getClass().getName().equals("jpos.PaHead$DlgSignIn")) != null)
        {
            // the screen that takes it asks the user to sign in again, after a finished job
            SaleJobTest.signIn("MANAGER", "manager");
            onEdt(() -> { });
        }
        // The list is null when the one row found was taken without a list, and codes then stays
        // empty.
        searchFrame list = (searchFrame) window(w -> w instanceof searchFrame);
        List<String> codes = new ArrayList<>();
        if (list != null)
        {
            JTable rows = find(list, c -> c instanceof JTable, JTable.class);
            onEdt(() -> {
                for (int row = 0; row < rows.getRowCount(); row++)
                {
                    // The first column must hold Strings. Where several rows hold the code, the
                    // last one stays selected; where none does, OK is still pressed with no row
                    // chosen.
                    codes.add((String) rows.getValueAt(row, 0));
                    if (rows.getValueAt(row, 0).equals(code))
                    {
                        rows.setRowSelectionInterval(row, row);
                    }
                }
            });
            // OK is found by the resource text, so it follows the program's strings.
            later(() -> button(list, StoreParams.res.getString("OK")).doClick());
            onEdt(() -> { });
        }
        return codes;
    }

    /** Scans the barcode (or loyalty card) into the sales screen's barcode field; run it on the screen's thread. */
    static void scan(PaSales body, String barcode)
    {
        // postActionEvent runs the field's action listeners as Enter would.
        body.tfBarcode.setText(barcode);
        body.tfBarcode.postActionEvent();
    }

    /** The person page (PersonDlg) that opens. */
    static PersonDlg personPage() throws Exception
    {
        return (PersonDlg) waitFor(() -> window(w -> w instanceof PersonDlg));
    }

    /** The control of the page's field of the name (a text field, a list or a check box), as the page shows it. */
    static JComponent field(Container page, String name) throws Exception
    {
        return onEdt(() -> {
            JEditorPane pane = find(page, c -> c instanceof JEditorPane, JEditorPane.class);
            // Walks the HTML elements for the one of the name. Its form model is shared with the
            // Swing control the pane shows, and the control is found by that model.
            ElementIterator elements = new ElementIterator(pane.getDocument());
            for (javax.swing.text.Element element = elements.next(); element != null; element = elements.next())
            {
                if (name.equals(element.getAttributes().getAttribute(HTML.Attribute.NAME)))
                {
                    Object model = element.getAttributes().getAttribute(StyleConstants.ModelAttribute);
                    return find(pane, c -> c instanceof JTextComponent && ((JTextComponent) c).getDocument() == model
                            || c instanceof AbstractButton && ((AbstractButton) c).getModel() == model
                            || c instanceof JComboBox && ((JComboBox<?>) c).getModel() == model, JComponent.class);
                }
            }
            // A name the page lacks gives null, and type and text then end in a
            // NullPointerException.
            return null;
        });
    }

    static void type(Container page, String name, String text) throws Exception
    {
        // field runs its own invokeAndWait, so it is called here off the screen's thread and not
        // inside another onEdt.
        JTextComponent field = (JTextComponent) field(page, name);
        onEdt(() -> field.setText(text));
    }

    static String text(PersonDlg page, String name) throws Exception
    {
        JTextComponent field = (JTextComponent) field(page, name);
        return onEdt(() -> field.getText());
    }

    /** Presses the page's button of the label. */
    static void press(Container page, String label)
    {
        // Does not wait for the click, since the button may open a modal window.
        later(() -> find(page, c -> c instanceof JButton && label.equals(((JButton) c).getText()), JButton.class).doClick());
    }

    /**
     * Searches on the person page as a user does: types the first name, surname, phone or email and presses Search. The
     * result lists the persons found ("first name surname"), or shows its message where none is; the one named by choose
     * is chosen, or none when it is null. Offline, the store's offline key is given first unless the program has a key.
     */
    static List<String> searchPersons(PersonDlg page, String first, String surname, String phone, String email, String choose) throws Exception
    {
        // All four fields are set every time, so a search never keeps an earlier one's terms. A
        // null clears its field.
        type(page, "searchFirstName", first);
        type(page, "searchSurname", surname);
        type(page, "searchPhone", phone);
        type(page, "searchEmail", email);
        press(page, "Search");
        Window asked = waitFor(() -> window(w -> w instanceof DlgPrompt || w instanceof DlgPersonSearchResult));
        if (asked instanceof DlgPrompt)
        {
            onEdt(() -> find(asked, c -> c instanceof JPasswordField, JPasswordField.class).setText("offline"));
            later(((DlgPrompt) asked)::okDialog);
        }
        DlgPersonSearchResult result = (DlgPersonSearchResult) waitFor(() -> window(w -> w instanceof DlgPersonSearchResult));
        JTable rows = find(result, c -> c instanceof JTable, JTable.class);
        List<String> people = onEdt(() -> {
            List<String> names = new ArrayList<>();
            for (int row = 0; row < rows.getRowCount(); row++)
            {
                // Joined to match the "first name surname" that choose gives. A null choose never
                // matches, so no row is selected.
                names.add(rows.getValueAt(row, 0) + " " + rows.getValueAt(row, 1));
                if (names.get(row).equals(choose))
                {
                    rows.setRowSelectionInterval(row, row);
                }
            }
            return names;
        });
        if (people.isEmpty())
        {
            // none found: the result's message
            for (String key : new String[] { "Search_Person_No_Results", "Search_Person_Too_Many_Results" })
            {
                // Only a showing label counts, so just the message the result displays is added.
                if (find(result, c -> c instanceof JLabel && c.isShowing() && StoreParams.res.getString(key).equals(((JLabel) c).getText()), JLabel.class) != null)
                {
                    people.add(StoreParams.res.getString(key));
                }
            }
        }
        // With nothing to choose the result is cancelled; otherwise OK takes the selected row.
        later(choose == null ? result::cancelDialog : result::okDialog);
        waitFor(() -> !result.isVisible());
        // Lets the page finish what the closing result started before the caller reads it.
        onEdt(() -> { });
        return people;
    }

    /**
     * Searches depth first through the menus. A JMenu's sub element is its popup, so the recursion
     * reaches nested items.
     */
    static JMenuItem menuItem(MenuElement menu, String text)
    {
        for (MenuElement element : menu.getSubElements())
        {
            JMenuItem found = element instanceof JMenuItem && text.equals(((JMenuItem) element).getText()) ? (JMenuItem) element : menuItem(element, text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * The container itself is never tested, only what it holds, in depth-first order. type.cast
     * throws ClassCastException where the match is not a T.
     */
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

    /** A value read on the screen's thread, where the program reads its database. */
    static <T> T onEdt(Callable<T> value) throws Exception
    {
        // invokeAndWait takes no Callable, so the value and any exception are carried out in
        // arrays. The exception is thrown again on the test's thread.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                result[0] = value.call();
            }
            catch (Exception e)
            {
                failure[0] = e;
            }
        });
        if (failure[0] != null)
        {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** A connection of the test's own, to check what the program wrote. */
    static Connection db() throws Exception
    {
        // Made on first use and kept for every test after.
        if (db == null)
        {
            db = StoreParams.createNewConnection();
        }
        return db;
    }

    private static Connection db;

    /** Runs r on the screen's thread without waiting, for what opens a modal dialog. */
    static void later(Runnable r)
    {
        SwingUtilities.invokeLater(r);
    }

    static <T> T waitFor(Callable<T> condition) throws Exception
    {
        // 300 tries of 100 ms, about 30 seconds plus the time the checks take. Null and false mean
        // not yet; any other value is answered. An exception or a failed assertion in the
        // condition ends the wait at once.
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
