package jpos.basscom.swing;
import jpos.ui.TouchTextField;
public class BJTextField extends TouchTextField {
	public BJTextField() {}
	public BJTextField(FontSize f) { super(f); }
}
