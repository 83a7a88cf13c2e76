/*
 * Drives the stock enquiry screen: the foot's buttons and function keys pick a stock type, which
 * showStockType hands to the body to fill, while the stock-adjustment button follows that type and
 * the user's rights. The screen writes nothing, so its transaction methods are empty or return
 * fixed values.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

/** The stock enquiry screen: the stock of a product's sizes in every store, by stock type. */
public class FrStkEnquiry extends PosFrame {

	/** What the enquiry shows; PURCH_ORDERS and TRANS_PENDING are the parts of the incoming orders. */
	public enum StockType {
		NONE, SOH, IN_TRANSIT, LAYBY, RESERVED, INCOMING_ORDERS, PURCH_ORDERS, TRANS_PENDING, CUST_ORDERS, CUST_ORDERS_PACKED
	}

	/** The security item that allows stock adjustments. */
	private static final long STOCK_ADJUSTMENT_SECIDX = 11171L;

	/**
	 * Supplies which narrower stock type the incoming orders stand for.
	 */
	private StkEnquirySettings settings = new StkEnquirySettings();

	public FrStkEnquiry(PosMenuController pmenu, StoreParams psParams) {
		super(pmenu, null, 4, 11119L, psParams, StoreParams.res.getString("Stock_Enquiry"));
		paBody = new PaStkEnquiry(this);
		contentPane.add(paBody, BorderLayout.CENTER);
		paFoot = new PaStkEnquiryFoot(this);
		contentPane.add(paFoot, BorderLayout.SOUTH);
		// Starts with NONE, so the adjustment button begins disabled.
		controlStockAdjustmentButton(StockType.NONE);
	}

	/** The stock type to ask head office for: the incoming orders are narrowed by the setup. */
	public StockType getEffectiveStockType(StockType stockType) {
		// Only INCOMING_ORDERS is swapped for the setup's choice; every other type passes through
		// unchanged.
		if (stockType == StockType.INCOMING_ORDERS) {
			return settings.getIncomingOrdersType();
		}
		return stockType;
	}

	public void controlStockAdjustmentButton(StockType stockType) {
		((PaStkEnquiryFoot) paFoot).bStockAdjustment.setEnabled(stockType == StockType.SOH && isLoggedIn(false)
				&& hasSecurity(STOCK_ADJUSTMENT_SECIDX, 0));
	}

	public void showStockType(StockType stockType) {
		if (isLoggedIn(true)) {
			((PaStkEnquiry) paBody).populate(stockType);
		}
	}

	public void openItem() {
		// Acts only while the link button is enabled, so F7 and the button follow the same state.
		if (isLoggedIn(true) && ((PaStkEnquiryFoot) paFoot).bLink.isEnabled()) {
			((PaStkEnquiry) paBody).openItem(this);
		}
	}

	public void requestItem() {
		if (isLoggedIn(true)) {
			((PaStkEnquiry) paBody).requestItem(this);
		}
	}

	public void stockAdjustment() {
		if (isLoggedIn(true) && ((PaStkEnquiryFoot) paFoot).bStockAdjustment.isEnabled()) {
			((PaStkEnquiry) paBody).stockAdjustment(this);
		}
	}

	@Override
	public void setFocus() {
		if (isLoggedIn(false)) {
			((PaStkEnquiry) paBody).tfBarcode.requestFocus();
		}
	}

	@Override
	protected void updateSec(boolean[] formSec) {
		// Rights may have changed, so the button is checked again for the type on show.
		controlStockAdjustmentButton(((PaStkEnquiry) paBody).currentStockType);
	}

	@Override
	protected void setTransType() {
		transType = 0;
	}

	@Override
	public boolean completeTrans(boolean pcomplete) {
		return true;
	}

	@Override
	public void delLines() {
	}

	@Override
	public boolean isVoid() {
		return true;
	}

	@Override
	public void setStatusText(String msg) {
		((PaStkEnquiryFoot) paFoot).statusBar.setText(msg);
	}

	@Override
	public void setStatusMsg(String msg) {
		((PaStkEnquiryFoot) paFoot).statusBar.setMessage(msg);
	}

	@Override
	public void resetStatus() {
		((PaStkEnquiryFoot) paFoot).statusBar.reset();
	}

	@Override
	public void printReceipt(boolean reprint) {
	}

	/** Nothing to complete in an enquiry. */
	@Override
	public boolean validateTrans() {
		// Always false, so there is never a transaction to complete.
		return false;
	}

	@Override
	protected void setTransnum() {
		transnum = null;
	}

	@Override
	protected boolean keyPressed(KeyEvent e) {
		PaStkEnquiryFoot foot = (PaStkEnquiryFoot) paFoot;
		switch (e.getKeyCode()) {
		// F3 to F8 and F10 to F12 click the matching foot buttons; F9 is not taken, and other keys
		// return false.
		case KeyEvent.VK_F3:
			foot.bSoh.doClick();
			break;
		case KeyEvent.VK_F4:
			foot.bInTransit.doClick();
			break;
		case KeyEvent.VK_F5:
			foot.bLayby.doClick();
			break;
		case KeyEvent.VK_F6:
			foot.bReserved.doClick();
			break;
		case KeyEvent.VK_F7:
			foot.bLink.doClick();
			break;
		case KeyEvent.VK_F8:
			foot.bIncOrders.doClick();
			break;
		case KeyEvent.VK_F10:
			foot.bCustOrders.doClick();
			break;
		case KeyEvent.VK_F11:
			foot.bCustOrdersPacked.doClick();
			break;
		case KeyEvent.VK_F12:
			foot.bRequest.doClick();
			break;
		case KeyEvent.VK_A:
			// A alone is left for typing; only Alt+A opens the stock adjustment.
			if (!e.isAltDown()) {
				return false;
			}
			foot.bStockAdjustment.doClick();
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public void notesSet() {
	}

	@Override
	public void refreshImage() {
		// The image changes only once a style has been looked up.
		if (((PaStkEnquiry) paBody).sStyleCode != null) {
			ChangeImage(((PaStkEnquiry) paBody).sStyleCode, ((PaStkEnquiry) paBody).sStyleName);
		}
	}

	@Override
	public void processLogin() {
	}

	@Override
	public boolean checkExit() {
		return true;
	}
}
