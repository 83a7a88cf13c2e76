/*
 * Each getter reads one named property of a script object, treating an absent property as null
 * before converting it.
 */
package jpos.browser;

import com.teamdev.jxbrowser.js.JsObject;

/** Reads typed properties of objects handed over from page scripts. */
public class BrowserUtils {

    public static String getJsStringProperty(JsObject object, String name) {
        Object value = object.property(name).orElse(null);
        return value == null ? null : value.toString();
    }

    public static int getJsIntProperty(JsObject object, String name) {
        Object value = object.property(name).orElse(null);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // A non-number value such as "12" is parsed as text; text that is not an integer, such as
        // "1.5", throws NumberFormatException to the caller.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    public static boolean getJsBooleanProperty(JsObject object, String name) {
        Object value = object.property(name).orElse(null);
        // An absent property becomes the text "null", which parses to false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }
}
