package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.js.ConsoleMessage;

/** Stand-in for JxBrowser's ConsoleMessageReceived event (the stand-in runs no scripts, so it is never fired). */
public class ConsoleMessageReceived {
    private final ConsoleMessage consoleMessage;

    public ConsoleMessageReceived(ConsoleMessage consoleMessage) {
        this.consoleMessage = consoleMessage;
    }

    public ConsoleMessage consoleMessage() {
        return consoleMessage;
    }
}
