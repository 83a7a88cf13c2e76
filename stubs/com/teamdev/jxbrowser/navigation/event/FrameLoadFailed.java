/*
 * Holds the frame and error text of a failed load.
 */
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;

/** Stand-in for JxBrowser's FrameLoadFailed event. */
public class FrameLoadFailed {
    private final Frame frame;
    private final String error;

    public FrameLoadFailed(Frame frame, String error) {
        this.frame = frame;
        this.error = error;
    }

    public Frame frame() {
        return frame;
    }

    public String error() {
        return error;
    }
}
