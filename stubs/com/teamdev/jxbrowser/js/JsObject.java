/*
 * Properties live in a map, and a missing or null one reads as absent.
 */
package com.teamdev.jxbrowser.js;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for JxBrowser's JsObject: a plain map of named properties. */
public class JsObject {
    private final Map<String, Object> properties = new HashMap<>();

    public static final class Property {
        private final Object value;

        Property(Object value) {
            this.value = value;
        }

        public boolean isPresent() {
            return value != null;
        }

        @SuppressWarnings("unchecked")
        public <T> T orElse(T other) {
            return value != null ? (T) value : other;
        }
    }

    public Property property(String name) {
        return new Property(properties.get(name));
    }

    public boolean putProperty(String name, Object value) {
        properties.put(name, value);
        return true;
    }
}
