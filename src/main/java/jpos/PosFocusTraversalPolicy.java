/*
 * Gives a fixed focus order in which moving forward or back walks the list and wraps at its ends.
 * It passes over any component that isn't showing, enabled and focusable.
 */
package jpos;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Vector;

/** Moves the focus through the given components in their order, skipping those that can't take it. */
public class PosFocusTraversalPolicy extends FocusTraversalPolicy {

	private final Vector<Component> order;

	public PosFocusTraversalPolicy(Vector<Component> order) {
		this.order = order;
	}

	private Component step(Component from, int direction) {
		// indexOf gives -1 for a component not in the list, so a forward step then starts at entry
		// 0.
		int start = order.indexOf(from);
		// Tries each other entry once and the starting one last: with size 3 and start 2, forward
		// tries 0, 1, 2. Returns null when none can take the focus.
		for (int i = 1; i <= order.size(); i++) {
			Component c = order.get(Math.floorMod(start + direction * i, order.size()));
			if (c.isShowing() && c.isEnabled() && c.isFocusable()) {
				return c;
			}
		}
		return null;
	}

	@Override
	public Component getComponentAfter(Container root, Component c) {
		return step(c, 1);
	}

	@Override
	public Component getComponentBefore(Container root, Component c) {
		return step(c, -1);
	}

	@Override
	public Component getFirstComponent(Container root) {
		// Stepping forward from the last entry wraps to entry 0, so this gives the first entry
		// able to take the focus.
		return order.isEmpty() ? null : step(order.lastElement(), 1);
	}

	@Override
	public Component getLastComponent(Container root) {
		return order.isEmpty() ? null : step(order.firstElement(), -1);
	}

	@Override
	public Component getDefaultComponent(Container root) {
		return getFirstComponent(root);
	}
}
