/*
 * Holds a console message's level, text, line number and source.
 */
package com.teamdev.jxbrowser.js;

/** Stand-in for JxBrowser's ConsoleMessage. */
public class ConsoleMessage {
    private final ConsoleMessageLevel level;
    private final String message;
    private final int lineNumber;
    private final String source;

    public ConsoleMessage(ConsoleMessageLevel level, String message, int lineNumber, String source) {
        this.level = level;
        this.message = message;
        this.lineNumber = lineNumber;
        this.source = source;
    }

    public ConsoleMessageLevel level() {
        return level;
    }

    public String message() {
        return message;
    }

    public int lineNumber() {
        return lineNumber;
    }

    public String source() {
        return source;
    }
}
