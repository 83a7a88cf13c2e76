/*
 * Puts the browser's editor pane in a scroll pane and passes focus to it.
 */
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** Stand-in for JxBrowser's Swing BrowserView: the browser's page in a scroll pane. */
public class BrowserView extends JPanel {
    private final Browser browser;

    private BrowserView(Browser browser) {
        super(new BorderLayout());
        this.browser = browser;
        add(new JScrollPane(browser.component()), BorderLayout.CENTER);
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }

    @Override
    public boolean requestFocusInWindow() {
        return browser.component().requestFocusInWindow();
    }
}
