package jpos.tillbalance;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/** Key handling helpers for components. */
public class ComponentKeyEventHelper {

	/** Stops the component's own key binding for the key, so that the key reaches its key listeners and the frame. */
	public static void ignoreKeyEvent(JComponent component, int keyCode) {
		// Modifiers 0: only the bare key is unbound, and combinations with Shift or Ctrl keep
		// their bindings.
		KeyStroke key = KeyStroke.getKeyStroke(keyCode, 0);
		// "none" names no action, so the binding consumes nothing and the key event carries on.
		// Both maps are set because the key may arrive while a child has focus.
		component.getInputMap(JComponent.WHEN_FOCUSED).put(key, "none");
		component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "none");
	}
}
