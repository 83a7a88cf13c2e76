package com.teamdev.jxbrowser.engine;

/** Stand-in for JxBrowser's RenderingMode. */
public enum RenderingMode {
    HARDWARE_ACCELERATED, OFF_SCREEN
}
