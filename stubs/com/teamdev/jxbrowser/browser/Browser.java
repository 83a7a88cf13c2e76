package com.teamdev.jxbrowser.browser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsArray;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.Navigation;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.Option;

/**
 * Stand-in for JxBrowser's Browser (a commercial Chromium renderer not served here): shows pages in a plain
 * Swing JEditorPane, and keeps the callbacks and observers that the program registers. It runs no JavaScript: in place
 * of a page's script, it hands a submitted form to the object bound to the page that the form's action names (see
 * submit), or asks the page's server for it, and fills the page's fields from the method that the page's meta "load" names
 * (of the metas, the ones whose object is bound).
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
        HTMLEditorKit kit = new HTMLEditorKit() {
            @Override
            public Document createDefaultDocument() {
                // read in full before the page is shown, as a loaded page is
                AbstractDocument document = (AbstractDocument) super.createDefaultDocument();
                document.setAsynchronousLoadPriority(-1);
                return document;
            }
        };
        kit.setAutoFormSubmission(false);
        pane.setEditorKitForContentType("text/html", kit);
        pane.setContentType("text/html");
        pane.addHyperlinkListener(e -> {
            if (e instanceof FormSubmitEvent) {
                submit((FormSubmitEvent) e);
            } else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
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
        showView();
        fill();
    }

    /** Keeps only the page's view (element of id "view" and a number) of the bound viewType, as the page's script shows one. */
    private void showView() {
        Object viewType = window().property("viewType").orElse(null);
        List<Element> others = new ArrayList<>();
        ElementIterator elements = new ElementIterator(pane.getDocument());
        for (Element element = elements.next(); element != null && viewType != null; element = elements.next()) {
            Object id = element.getAttributes().getAttribute(HTML.Attribute.ID);
            if (id != null && id.toString().matches("view\\d+") && !id.equals("view" + viewType)) {
                others.add(element);
            }
        }
        for (Element other : others) {
            try {
                pane.getDocument().remove(other.getStartOffset(), other.getEndOffset() - other.getStartOffset());
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A submitted form, as the page's script would hand it over: its action names a bound object and its method
     * ("personInterface.savePerson"), which is called with the form's fields, as a JsObject where the method takes one (a
     * field "a.b" is the array b of the object a), else as their values in order. What comes back is shown in the page's
     * element of id "result", and the page's fields are filled again (then those that the answer names, see fillFrom).
     */
    private void submit(FormSubmitEvent event) {
        String action = event.getURL().getPath();
        String[] target = action.substring(action.lastIndexOf('/') + 1).split("\\.");
        if (target.length < 2) {
            // a form of the page's own server: asked for as a browser would (method GET)
            navigation.loadUrl(event.getURL().toExternalForm().replaceAll("\\?.*", "") + "?" + event.getData());
            return;
        }
        Map<String, List<String>> fields = new LinkedHashMap<>();
        for (String pair : event.getData().split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                fields.computeIfAbsent(decode(nameValue[0]), k -> new ArrayList<>()).add(decode(nameValue[1]));
            }
        }
        Object answer;
        try {
            answer = call(target[0], target[1], fields);
        } catch (InvocationTargetException e) {
            answer = e.getCause();
        } catch (ReflectiveOperationException e) {
            answer = e;
        }
        show(answer);
        fill();
        fillFrom(answer);
    }

    /**
     * Fills the page's fields whose id names a value of the JSON answer (of a list, its first item), as a page's script puts
     * what it was answered in its fields.
     */
    private void fillFrom(Object answer) {
        Map<String, String> values = new HashMap<>();
        try {
            collect(JsonParser.parseString(String.valueOf(answer)), values);
        } catch (RuntimeException e) {
            return;
        }
        ElementIterator elements = new ElementIterator(pane.getDocument());
        for (Element element = elements.next(); element != null && !closed; element = elements.next()) {
            Object id = element.getAttributes().getAttribute(HTML.Attribute.ID);
            if (id != null && values.containsKey(id.toString())) {
                setValue(element.getAttributes(), values.get(id.toString()));
            }
        }
    }

    private static void collect(JsonElement json, Map<String, String> values) {
        if (json.isJsonArray() && json.getAsJsonArray().size() > 0) {
            collect(json.getAsJsonArray().get(0), values);
        } else if (json.isJsonObject()) {
            json.getAsJsonObject().entrySet().forEach(e -> {
                if (e.getValue().isJsonPrimitive()) {
                    values.putIfAbsent(e.getKey(), e.getValue().getAsString());
                } else {
                    collect(e.getValue(), values);
                }
            });
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private Object call(String objectName, String methodName, Map<String, List<String>> fields) throws ReflectiveOperationException {
        Object bound = window().property(objectName).orElse(null);
        // Any public method of the bound object is called here, marked @JsAccessible or not,
        // whereas JxBrowser lets page scripts call only the marked ones.
        for (Method method : bound == null ? new Method[0] : bound.getClass().getMethods()) {
            if (method.getName().equals(methodName)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                Iterator<List<String>> values = fields.values().iterator();
                for (int i = 0; i < args.length; i++) {
                    // one text taking a form of several fields: the fields as the JSON that the page's script would send
                    args[i] = types.length == 1 && types[0] == String.class && fields.size() > 1 ? json(fields)
                            : types[i] == JsObject.class ? jsObject(fields) : values.hasNext() ? values.next().get(0) : "";
                    args[i] = types[i] == double.class ? Double.parseDouble(args[i].toString()) : args[i];
                }
                return method.invoke(bound, args);
            }
        }
        throw new NoSuchMethodException(objectName + "." + methodName);
    }

    private static String json(Map<String, List<String>> fields) {
        JsonObject object = new JsonObject();
        fields.forEach((name, values) -> object.addProperty(name, values.get(0)));
        return object.toString();
    }

    private static JsObject jsObject(Map<String, List<String>> fields) {
        JsObject object = new JsObject();
        fields.forEach((name, values) -> {
            int dot = name.indexOf('.');
            if (dot < 0) {
                object.putProperty(name, values.get(0));
            } else {
                JsObject inner = object.property(name.substring(0, dot)).orElse(new JsObject());
                inner.putProperty(name.substring(dot + 1), new JsArray(values.toArray()));
                object.putProperty(name.substring(0, dot), inner);
            }
        });
        return object;
    }

    private JsObject window() {
        return mainFrame.executeJavaScript("window");
    }

    private void show(Object result) {
        Element element = ((HTMLDocument) pane.getDocument()).getElement("result");
        if (result != null && element != null && !closed) {
            try {
                // an empty answer clears what was shown (the editor pane keeps it for no text)
                String text = result.toString().replace("&", "&amp;").replace("<", "&lt;");
                ((HTMLDocument) pane.getDocument()).setInnerHTML(element, text.isEmpty() ? "&nbsp;" : text);
            } catch (BadLocationException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Fills the page's fields, by their names, from the JSON object that the page's load method ("object.method") answers. */
    private void fill() {
        if (closed || !(pane.getDocument() instanceof HTMLDocument)) {
            return;
        }
        ElementIterator elements = new ElementIterator(pane.getDocument());
        JsonElement values = null;
        for (Element element = elements.next(); element != null; element = elements.next()) {
            AttributeSet attrs = element.getAttributes();
            Object name = attrs.getAttribute(HTML.Attribute.NAME);
            if (attrs.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.META && "load".equals(name)) {
                try {
                    String[] target = attrs.getAttribute(HTML.Attribute.CONTENT).toString().split("\\.");
                    values = JsonParser.parseString(String.valueOf(call(target[0], target[1], new HashMap<>())));
                } catch (ReflectiveOperationException e) {
                    // the page's view of another dialog: its object is not bound here
                    continue;
                }
            } else if (values != null && values.isJsonObject() && values.getAsJsonObject().has(String.valueOf(name))) {
                JsonElement value = values.getAsJsonObject().get(name.toString());
                setValue(attrs, value.isJsonPrimitive() ? value.getAsString() : "");
            }
        }
    }

    private static void setValue(AttributeSet attrs, String value) {
        Object model = attrs.getAttribute(StyleConstants.ModelAttribute);
        if (model instanceof Document) {
            try {
                ((Document) model).remove(0, ((Document) model).getLength());
                ((Document) model).insertString(0, value, null);
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        } else if (model instanceof ButtonModel) {
            ((ButtonModel) model).setSelected(value.equals(attrs.getAttribute(HTML.Attribute.VALUE)));
        } else if (model instanceof ComboBoxModel) {
            ComboBoxModel<?> options = (ComboBoxModel<?>) model;
            for (int i = 0; i < options.getSize(); i++) {
                if (options.getElementAt(i) instanceof Option && value.equals(((Option) options.getElementAt(i)).getValue())) {
                    options.setSelectedItem(options.getElementAt(i));
                }
            }
        }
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

    /**
     * This only marks the browser closed and drops its callbacks and observers, so pages still
     * load afterwards, whereas a closed JxBrowser browser throws when used.
     */
    public void close() {
        closed = true;
        callbacks.clear();
        observers.clear();
    }
}
