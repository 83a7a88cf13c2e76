/*
 * Shows one page in a top-level window sized to 80% of the usable screen area and centred; closing
 * the window disposes it, which closes the browser and its engine.
 */
package jpos.browser;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JFrame;

import jpos.PosUtils;
import jpos.SP;

/** A window of its own showing one web page, e.g. Ap21 Insight. */
public class BrowserFrame extends JFrame {

    /**
     * The no-argument constructor passes false, so this window never gets the console.
     */
    private BrowserControl browserControl = new BrowserControl();

    public BrowserFrame(String titleKey) {
        super(SP.getRS(titleKey));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        add(browserControl);
        Rectangle screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // For example, a 1920 by 1040 usable area gives a 1536 by 832 window.
        setSize((int) (screenSize.width * 0.8), (int) (screenSize.height * 0.8));
        PosUtils.centreWindow(this);
    }

    public void setUrl(String url) {
        browserControl.loadURL(url);
    }

    @Override
    public void dispose() {
        browserControl.disposeBrowserObjects();
        super.dispose();
    }
}
