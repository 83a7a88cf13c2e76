/*
 * Wraps a hardware-accelerated JxBrowser engine and browser in a Swing panel that owns both. When
 * the caller allows it and the browser debugger setting is on, the page's console messages are
 * appended to a read-only text area in a split pane beside the view. Java objects bound by name
 * are put on each frame's window object when that frame is about to run its scripts, so they must
 * be bound before the page that uses them loads. disposeBrowserObjects closes the browser and the
 * engine together.
 */
package jpos.browser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import jpos.PosUtils;
import jpos.Settings;

/** Embedded browser panel, with a console of the page's messages beside it when the browser debugger is on. */
public class BrowserControl extends JPanel {

    private Engine engine;
    private Browser browser;
    private BrowserView view;
    private JSplitPane splitPane;
    /**
     * Insertion order is kept, so properties go onto window in the order first bound; binding a
     * name again replaces its value in place.
     */
    private final Map<String, Object> boundObjects = new LinkedHashMap<>();

    public BrowserControl() {
        this(false);
    }

    public BrowserControl(boolean allowDebugger) {
        super(new BorderLayout());
        engine = Engine.newInstance(RenderingMode.HARDWARE_ACCELERATED);
        browser = engine.newBrowser();
        view = BrowserView.newInstance(browser);

        // Both conditions must hold: a caller passing false never gets the console, even with the
        // setting on.
        if (allowDebugger && Settings.showBrowserDebugger()) {
            JTextArea console = new JTextArea();
            console.setEditable(false);
            browser.on(ConsoleMessageReceived.class, event -> console.append(event.consoleMessage().level() + ": "
                    + event.consoleMessage().message() + " (" + event.consoleMessage().source() + ":" + event.consoleMessage().lineNumber() + ")\n"));
            // splitPane stays null in the other branch, which is what makes
            // initialiseSplitterPosition do nothing there.
            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, view, new JScrollPane(console));
            add(splitPane, BorderLayout.CENTER);
        } else {
            add(view, BorderLayout.CENTER);
        }
    }

    public Browser getBrowser() {
        return browser;
    }

    public void setBoundObject(String name, Object value) {
        // The callback is installed only on the first binding; later bindings only add to the map
        // that the same callback reads each time it runs, so an object bound after a page loaded
        // appears only from the next load.
        if (boundObjects.isEmpty()) {
            browser.set(InjectJsCallback.class, params -> {
                JsObject window = params.frame().executeJavaScript("window");
                boundObjects.forEach(window::putProperty);
                return InjectJsCallback.Response.proceed();
            });
        }
        boundObjects.put(name, value);
    }

    public void loadURL(String url) {
        browser.navigation().loadUrl(url);
    }

    public void loadHTML(String html) {
        // With no main frame present, the HTML is dropped and nothing is logged.
        browser.mainFrame().ifPresent(frame -> frame.loadHtml(html));
    }

    public void loadFromJar(String resource) {
        // A resource name not starting with a slash is resolved relative to this class's package.
        URL url = BrowserControl.class.getResource(resource);
        if (url == null) {
            PosUtils.logError("Browser page not found: " + resource);
            return;
        }
        loadURL(url.toExternalForm());
    }

    public void reload() {
        browser.navigation().reload();
    }

    public void requestViewFocus() {
        view.requestFocusInWindow();
    }

    /**
     * The one-argument form makes the split vertical, putting the console below the page, although
     * the constructor built it horizontal.
     */
    public void initialiseSplitterPosition(int position) {
        initialiseSplitterPosition(JSplitPane.VERTICAL_SPLIT, position);
    }

    public void initialiseSplitterPosition(int orientation, int position) {
        if (splitPane != null) {
            splitPane.setOrientation(orientation);
            splitPane.setDividerLocation(position);
        }
    }

    public void disposeBrowserObjects() {
        // The fields are nulled so a second call does nothing. The browser is closed before the
        // engine that created it. No other method may be called afterwards, since they all use the
        // browser or view.
        if (browser != null) {
            browser.close();
            browser = null;
        }
        if (engine != null) {
            engine.close();
            engine = null;
        }
    }
}
