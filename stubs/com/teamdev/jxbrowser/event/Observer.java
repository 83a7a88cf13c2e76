package com.teamdev.jxbrowser.event;

/** Stand-in for JxBrowser's event Observer. */
@FunctionalInterface
public interface Observer<E> {
    void on(E event);
}
