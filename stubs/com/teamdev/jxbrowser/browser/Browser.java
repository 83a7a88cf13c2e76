package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;

/**
 * Stand-in for JxBrowser's Browser (a commercial Chromium renderer not served here): shows pages in a plain
 * Swing JEditorPane, runs no JavaScript, and keeps the callbacks and observers that the program registers.
 */
public class Browser {
    private final JEditorPane pane = new JEditorPane();
    private final Frame mainFrame = new Frame(this);
    private final Navigation navigation = new Navigation(this);
    private final Map<Class<?>, Object> callbacks = new HashMap<>();
    private final Map<Class<?>, List<Observer<Object>>> observers = new HashMap<>();
    private String title = "";
    private boolean closed = false;

    public Browser() {
        pane.setEditable(false);
        pane.setContentType("text/html");
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                navigation.loadUrl(e.getDescription());
            }
        });
        pane.addPropertyChangeListener("page", e -> pageLoaded());
    }

    private void pageLoaded() {
        InjectJsCallback inject = callback(InjectJsCallback.class);
        if (inject != null) {
            inject.on(new InjectJsCallback.Params(mainFrame));
        }
        Object docTitle = pane.getDocument().getProperty(Document.TitleProperty);
        title = docTitle == null ? "" : docTitle.toString();
        fire(new TitleChanged(this, title));
    }

    public Navigation navigation() {
        return navigation;
    }

    public Optional<Frame> mainFrame() {
        return closed ? Optional.empty() : Optional.of(mainFrame);
    }

    public String title() {
        return title;
    }

    public <C> void set(Class<C> callbackClass, C callback) {
        callbacks.put(callbackClass, callback);
    }

    @SuppressWarnings("unchecked")
    public <C> C callback(Class<C> callbackClass) {
        return (C) callbacks.get(callbackClass);
    }

    @SuppressWarnings("unchecked")
    public <E> void on(Class<E> eventClass, Observer<E> observer) {
        observers.computeIfAbsent(eventClass, k -> new ArrayList<>()).add((Observer<Object>) observer);
    }

    public void fire(Object event) {
        for (Observer<Object> observer : observers.getOrDefault(event.getClass(), new ArrayList<>())) {
            observer.on(event);
        }
    }

    public JEditorPane component() {
        return pane;
    }

    public void close() {
        closed = true;
        callbacks.clear();
        observers.clear();
    }
}
