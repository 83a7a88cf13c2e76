package jpos.labelprinting;

/**
 * A step of label printing: a dialog that prints labels and then names the next step.
 */
public interface ILabelDialog {

	/**
	 * Returns once the dialog has closed; only then is the next step known.
	 */
	void showDialog();

	/** The step after this dialog closed; NONE ends label printing. */
	LabelDialogType getNextDialogType();
}
