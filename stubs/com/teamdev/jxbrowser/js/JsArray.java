/*
 * Holds a copy of its items, read by index.
 */
package com.teamdev.jxbrowser.js;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for JxBrowser's JsArray. */
public class JsArray {
    private final List<Object> items;

    public JsArray(Object... items) {
        this.items = new ArrayList<>(Arrays.asList(items));
    }

    public long length() {
        return items.size();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(long index) {
        return (T) items.get((int) index);
    }
}
