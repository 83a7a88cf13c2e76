package jpos.person;

import jpos.PosFrame;
import jpos.SP;

import org.jdom.Element;

/**
 * Opens person maintenance for a person element: the person page, or the Omneo or Capillary person
 * screen when the till uses one (PersonDlg chooses when shown).
 */
public class PersonDlgProxy implements AutoCloseable {

	private final PersonDlg dlg;

	public PersonDlgProxy(PosFrame frame, String title, Element person, boolean[] loyaltySecurity, boolean[] salesRepSecurity,
			long accountCustidx, boolean loadPersonFromElement) throws Exception {
		// The attach button takes the Attach resource text.
		this(frame, title, person, loyaltySecurity, salesRepSecurity, accountCustidx, loadPersonFromElement, SP.getRS("Attach"));
	}

	public PersonDlgProxy(PosFrame frame, String title, Element person, boolean[] loyaltySecurity, boolean[] salesRepSecurity,
			long accountCustidx, boolean loadPersonFromElement, String attachButtonLabel) throws Exception {
		dlg = new PersonDlg(frame, title, person, loyaltySecurity, salesRepSecurity, accountCustidx, loadPersonFromElement, attachButtonLabel);
	}

	public void setVisible(boolean visible) {
		dlg.setVisible(visible);
	}

	public boolean isAttachRequested() {
		return dlg.isAttachRequested();
	}

	public void suppressOmneoPersonMaint(boolean suppress) {
		dlg.suppressOmneoPersonMaint(suppress);
	}

	/**
	 * The dialog is disposed even when close throws.
	 */
	@Override
	public void close() throws Exception {
		try {
			dlg.close();
		} finally {
			dlg.dispose();
		}
	}
}
