/*
 * Answers start or ignore for a URL about to load.
 */
package com.teamdev.jxbrowser.navigation.callback;

/** Stand-in for JxBrowser's StartNavigationCallback: asked before a page is loaded. */
@FunctionalInterface
public interface StartNavigationCallback {

    Response on(Params params);

    final class Params {
        private final String url;

        public Params(String url) {
            this.url = url;
        }

        public String url() {
            return url;
        }
    }

    final class Response {
        private static final Response START = new Response();
        private static final Response IGNORE = new Response();

        public static Response start() {
            return START;
        }

        public static Response ignore() {
            return IGNORE;
        }
    }
}
