/*
 * Loads pages into the browser's editor pane, asking the StartNavigationCallback first.
 */
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;

import java.io.IOException;
import java.net.URL;

import javax.swing.text.Document;

/** Stand-in for JxBrowser's Navigation: loads pages into the browser's JEditorPane. */
public class Navigation {
    private final Browser browser;
    private String url;

    public Navigation(Browser browser) {
        this.browser = browser;
    }

    public void loadUrl(String url) {
        StartNavigationCallback start = browser.callback(StartNavigationCallback.class);
        if (start != null && start.on(new StartNavigationCallback.Params(url)) == StartNavigationCallback.Response.ignore()) {
            return;
        }
        this.url = url;
        try {
            // Cleared so that setPage loads a URL that is already shown again, which reload needs.
            browser.component().getDocument().putProperty(Document.StreamDescriptionProperty, null);
            browser.component().setPage(new URL(url));
        } catch (IOException e) {
            browser.component().setText("");
            browser.fire(new FrameLoadFailed(browser.mainFrame().orElse(null), e.getMessage()));
        }
    }

    public void reload() {
        if (url != null) {
            loadUrl(url);
        }
    }

    public <C> void set(Class<C> callbackClass, C callback) {
        browser.set(callbackClass, callback);
    }

    public <E> void on(Class<E> eventClass, Observer<E> observer) {
        browser.on(eventClass, observer);
    }
}
