/*
 * Holds the browser and its new page title.
 */
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.browser.Browser;

/** Stand-in for JxBrowser's TitleChanged event. */
public class TitleChanged {
    private final Browser browser;
    private final String title;

    public TitleChanged(Browser browser, String title) {
        this.browser = browser;
        this.title = title;
    }

    public Browser browser() {
        return browser;
    }

    public String title() {
        return title;
    }
}
