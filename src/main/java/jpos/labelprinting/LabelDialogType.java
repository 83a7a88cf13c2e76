package jpos.labelprinting;

import jpos.PosFrame;

/**
 * The steps of label printing from the menu: SINGLE prints the labels of one scanned product, NONE ends.
 */
public enum LabelDialogType {
	SINGLE,
	NONE;

	/** The dialog of this step, or null when label printing ends. */
	public ILabelDialog generateDialog(PosFrame frame) {
		// Each SINGLE step builds a new dialog, so its fields start empty.
		return this == SINGLE ? new DlgSingleLabel(frame) : null;
	}
}
