/*
 * Builds the stock enquiry's foot. Seven buttons switch the frame's view to one stock type, and
 * three others sell, request or adjust through the frame. Every button calls the frame directly,
 * so the foot keeps no state of its own.
 */
package jpos;

import javax.swing.JButton;

import jpos.FrStkEnquiry.StockType;

/** The foot of the stock enquiry: the stock types to show and what to do with the selected item. */
public class PaStkEnquiryFoot extends PosFoot {

	public JButton bSoh;
	public JButton bInTransit;
	public JButton bLayby;
	public JButton bReserved;
	public JButton bIncOrders;
	public JButton bCustOrders;
	public JButton bCustOrdersPacked;
	public JButton bLink;
	public JButton bRequest;
	public JButton bStockAdjustment;

	public PaStkEnquiryFoot(FrStkEnquiry frame) {
		bSoh = addButton("F3_Stock_on_Hand", e -> frame.showStockType(StockType.SOH));
		bInTransit = addButton("F4_In_Transit", e -> frame.showStockType(StockType.IN_TRANSIT));
		bLayby = addButton("F5_Layby", e -> frame.showStockType(StockType.LAYBY));
		bReserved = addButton("F6_Reserved", e -> frame.showStockType(StockType.RESERVED));
		// The sell button is created between the stock type buttons, so creation follows the
		// function key labels F3 to F12.
		bLink = addButton("F7_Sell", e -> frame.openItem());
		bIncOrders = addButton("F8_Inc_Orders", e -> frame.showStockType(StockType.INCOMING_ORDERS));
		bCustOrders = addButton("F10_Cust_Orders", e -> frame.showStockType(StockType.CUST_ORDERS));
		bCustOrdersPacked = addButton("F11_Cust_Orders_Packed", e -> frame.showStockType(StockType.CUST_ORDERS_PACKED));
		bRequest = addButton("F12_Request", e -> frame.requestItem());
		bStockAdjustment = addButton("Alt_A_Stock_Adjustment", e -> frame.stockAdjustment());
	}
}
