package jpos;

import javax.swing.JPanel;

/**
 * A screen that completes one transaction at a time: a second F9 or Complete while one is being saved is
 * ignored. Its status line is the one of its foot (a PosFoot), and it has no security flags or sign-in steps of its own.
 */
public abstract class PosTransFrame extends PosFrame {

	private boolean completing = false;

	public PosTransFrame(PosMenuController pmenu, JPanel ppaBody, int pFrameType, long psecidx, StoreParams psParams, String ptitle) {
		super(pmenu, ppaBody, pFrameType, psecidx, psParams, ptitle);
	}

	@Override
	public boolean completeTrans() {
		// A second call while one is running returns false and completes nothing.
		if (completing) {
			return false;
		}
		completing = true;
		try {
			return super.completeTrans();
		} finally {
			// Cleared in finally, so a failed save doesn't block later completions.
			completing = false;
		}
	}

	@Override
	public void setStatusText(String msg) {
		((PosFoot) paFoot).statusBar.setText(msg);
	}

	@Override
	public void setStatusMsg(String msg) {
		((PosFoot) paFoot).statusBar.setMessage(msg);
	}

	@Override
	public void resetStatus() {
		((PosFoot) paFoot).statusBar.reset();
	}

	@Override
	protected void updateSec(boolean[] secFlags) {
	}

	@Override
	public void processLogin() {
	}
}
