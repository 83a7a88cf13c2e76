package jpos;

import javax.swing.JPanel;

/**
 * A screen that completes one transaction at a time: a second F9 or Complete while one is being saved is
 * ignored.
 */
public abstract class PosTransFrame extends PosFrame {

	private boolean completing = false;

	public PosTransFrame(PosMenuController pmenu, JPanel ppaBody, int pFrameType, long psecidx, StoreParams psParams, String ptitle) {
		super(pmenu, ppaBody, pFrameType, psecidx, psParams, ptitle);
	}

	@Override
	public boolean completeTrans() {
		if (completing) {
			return false;
		}
		completing = true;
		try {
			return super.completeTrans();
		} finally {
			completing = false;
		}
	}
}
