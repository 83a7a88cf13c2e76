package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.frame.Frame;

/** Stand-in for JxBrowser's InjectJsCallback: called when a page has loaded, before its scripts would run. */
@FunctionalInterface
public interface InjectJsCallback {

    Response on(Params params);

    final class Params {
        private final Frame frame;

        public Params(Frame frame) {
            this.frame = frame;
        }

        public Frame frame() {
            return frame;
        }
    }

    final class Response {
        private static final Response PROCEED = new Response();

        public static Response proceed() {
            return PROCEED;
        }
    }
}
