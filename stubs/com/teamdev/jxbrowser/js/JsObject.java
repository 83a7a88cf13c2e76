package com.teamdev.jxbrowser.js;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Stand-in for JxBrowser's JsObject: a plain map of named properties. */
public class JsObject {
    private final Map<String, Object> properties = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Optional<T> property(String name) {
        return Optional.ofNullable((T) properties.get(name));
    }

    public boolean putProperty(String name, Object value) {
        properties.put(name, value);
        return true;
    }
}
