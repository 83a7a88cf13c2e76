package com.teamdev.jxbrowser.js;

/** Stand-in for JxBrowser's ConsoleMessageLevel. */
public enum ConsoleMessageLevel {
    LEVEL_VERBOSE, LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR
}
