package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

/** Stand-in for JxBrowser's Frame: the page's only frame; scripts are not run, "window" gives the page's global object. */
public class Frame {
    private final Browser browser;
    private final JsObject window = new JsObject();

    public Frame(Browser browser) {
        this.browser = browser;
    }

    @SuppressWarnings("unchecked")
    public <T> T executeJavaScript(String javaScript) {
        return "window".equals(javaScript.trim()) ? (T) window : null;
    }

    public boolean isMain() {
        return true;
    }

    public void loadHtml(String html) {
        // a link with no text shows nothing, as in a browser (the editor pane would draw its underline)
        browser.component().setText(html.replaceAll("<a [^>]*></a>", ""));
    }
}
