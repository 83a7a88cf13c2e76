package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;

/** Stand-in for JxBrowser's Engine (commercial Chromium engine, not served here): only hands out plain browsers. */
public class Engine {

    /**
     * The rendering mode is ignored, unlike in JxBrowser.
     */
    public static Engine newInstance(RenderingMode renderingMode) {
        return new Engine();
    }

    public Browser newBrowser() {
        return new Browser();
    }

    public void close() {
    }
}
