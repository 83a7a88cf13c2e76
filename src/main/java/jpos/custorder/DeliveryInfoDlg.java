/*
 * Shows a dialog that hosts an embedded browser running a React app for entering delivery details,
 * and records whether the user confirmed or cancelled. The constructor binds three objects into
 * the page's JavaScript under the names viewType, kleberUtils and deliveryInterface. It then loads
 * the app either from a local dev server or from the jar. DeliveryInfoInterface receives this
 * dialog, the DeliveryInfo and the heading. okDialog and cancelDialog set result before disposing,
 * so callers read getResult after the dialog closes and then call close to release the browser
 * objects.
 */
package jpos.custorder;

import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.js.ConsoleMessage;
import com.teamdev.jxbrowser.js.ConsoleMessageLevel;
import com.teamdev.jxbrowser.js.JsAccessible;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.text.MessageFormat;

import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.StoreParams;
import jpos.browser.BrowserControl;
import jpos.kleber.KleberUtils;

public class DeliveryInfoDlg extends PosDialog implements AutoCloseable {
    private static final int WIDTH = 670;
    private static final int HEIGHT = 810;
    /**
     * Extra width added when the browser debugger is shown, so the dialog becomes 670 + 800 = 1470
     * pixels wide.
     */
    private static final int DEBUG_WIDTH = 800;

    private BrowserControl browserControl;
    private DeliveryInfo deliveryInfo;
    private String heading;
    /**
     * Stays false unless okDialog runs, so a dialog closed by any other path reads as cancelled.
     */
    private boolean result = false;

    /**
     * Public and marked JsAccessible so the embedded JavaScript can reach it; the same object is
     * also bound as deliveryInterface.
     */
    @JsAccessible
    public DeliveryInfoInterface deliveryInfoInterface;

    public DeliveryInfoDlg(PosFrame frame, DeliveryInfo deliveryInfo, int deliverItems, int totalItems) throws Exception {
        super(frame, SP.getRS("Delivery_Info"), true);
        this.deliveryInfo = deliveryInfo;
        this.heading = getHeading(deliverItems, totalItems);

        Connection conn = null;

        try {
            conn = StoreParams.createNewConnection();
            this.setLayout(new GridBagLayout());

            browserControl = new BrowserControl(true);
            deliveryInfoInterface = new DeliveryInfoInterface(this, deliveryInfo, heading, KleberUtils.getInstance(sParams));

            browserControl.setBoundObject("viewType", 1);
            browserControl.setBoundObject("kleberUtils", new KleberUtils(sParams));
            browserControl.setBoundObject("deliveryInterface", deliveryInfoInterface);

            // When the debugger is hidden, console messages at error level are written to the POS
            // error log with their line number and source, and other levels are dropped.
            if (!Settings.showBrowserDebugger()) {
                browserControl.getBrowser().on(ConsoleMessageReceived.class, event -> {
                    ConsoleMessage consoleMessage = event.consoleMessage();

                    if (consoleMessage.level() == ConsoleMessageLevel.LEVEL_ERROR) {
                        PosUtils.logError("Error in Delivery Info UI: " + consoleMessage.message() + "\nLine: " + consoleMessage.lineNumber() + "\n" + consoleMessage.source());
                    }
                });
            }

            this.add(browserControl, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            if (Settings.getReactAppPort() > 0) {
                browserControl.loadURL("http://127.0.0.1:" + Settings.getReactAppPort());
            } else {
                browserControl.loadFromJar("/jpos/browser/react_app/build/index.html");
            }
            
            resizeDialog(frame, Settings.showBrowserDebugger() ? DEBUG_WIDTH + WIDTH : WIDTH, 0.9f, HEIGHT);
            browserControl.initialiseSplitterPosition(1, WIDTH);
            conn.close();
        } catch (Exception e) {
            if (conn != null) {
                conn.close();
            }

            if (browserControl != null) {
                browserControl.disposeBrowserObjects();
            }

            throw e;
        }
    }

    /**
     * Uses the plain deliver-all text when every item is delivered; otherwise it formats the
     * resource with deliverItems as argument 0 and totalItems as argument 1, e.g. 2 and 5.
     */
    private String getHeading(int deliverItems, int totalItems) {
        if (deliverItems == totalItems) {
            return SP.getRS("Deliver_all_to");
        }

        return MessageFormat.format(SP.getRS("Deliver_x_of_y_to"), deliverItems, totalItems);
    }

    /**
     * Releases the embedded browser objects held by this dialog; the dispose calls in okDialog and
     * cancelDialog do not do this.
     */
    public void close() throws Exception {
        if (browserControl != null) {
            browserControl.disposeBrowserObjects();
        }
    }

    @Override
    public void cancelDialog() {
        result = false;
        this.dispose();
    }

    @Override
    public void okDialog() {
        result = true;
        this.dispose();
    }

    /**
     * Returns false so no keys are handled here; the Ctrl+R shortcut is handled in this_keyPressed
     * instead.
     */
    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }

    public boolean getResult() {
        return result;
    }

    @Override
    public boolean this_keyPressed(KeyEvent e) {
        // Ctrl+R reloads the page only while the browser debugger is enabled, and returning true
        // marks the key as handled.
        if (e.getKeyCode() == KeyEvent.VK_R && e.isControlDown() && Settings.showBrowserDebugger()) {
            browserControl.reload();
            return true;
        }

        return false;
    }
    
    /**
     * Centres the dialog on the parent and caps its height: with a 1000 × 1000 parent at (0, 0),
     * scaleHeight 0.9 and maxHeight 810, height is min(900, 810) = 810, x = 500 − 335 = 165 and y
     * = 500 − 405 = 95.
     */
    private void resizeDialog(Window frParent, int width, float scaleHeight, int maxHeight) {
    	Rectangle parentRect = frParent.getBounds();
    	
    	int height = Math.min((int)(parentRect.height * scaleHeight), maxHeight);
    	int x = (int)(parentRect.x + parentRect.width / 2.0f - width / 2.0f);
    	int y = (int)(parentRect.y + parentRect.height / 2.0f - height / 2.0f);
    	this.setBounds(x, y, width, height);
    }    
}
