/*
 * Loads the store's outstanding customer orders into read-only objects. One query fetches every
 * row not flagged deleted, together with the store number from WHSE. Each row becomes an order
 * whose text fields are never null. The getters only read those fields, and getOrderNumber builds
 * the number that the order is opened by.
 */
package jpos.custorder.outstanding;

import java.sql.Timestamp;
import java.util.Vector;

import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;

/** A customer order of the store waiting to be packed or picked up (RETAIL_CUST_ORDERS_OUTSTANDING). */
public class CustomerOrder {

    private String transNum;
    private String storeNo;
    private OrderType orderType;
    private String custOrderNum;
    private String docketNum;
    private Timestamp orderDate;
    private String orderStatus;
    private String customer;
    private String phone;
    private String mobile;
    private String email;
    private String address;
    private long qtyToPack;
    private long totalOutstandingQty;
    private String carrier;
    private String serviceType;
    private String sla;
    private boolean priority;

    /** The orders still to deal with, the priority ones first, then the most urgent. */
    public static Vector<CustomerOrder> loadOutstandingOrders() {
        Vector<CustomerOrder> orders = new Vector<>();
        // The LEFT JOIN keeps orders whose WIDX matches no warehouse, with their store number left
        // empty. PRIORITY_FLAG sorts descending with nulls last, then CRITICAL_UTC_DATE, then
        // ORDER_DATE.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT O.TRANS_NUMBER, W.STORENO, O.ORDER_TYPE, O.CUST_ORDER_NUM, O.DOCKET_NUMBER, "
                + "O.ORDER_DATE, O.ORDER_STATUS, O.CUSTOMER, O.PHONE, O.MOBILE, O.EMAIL, O.ADDRESS, O.QTY_TO_PACK, O.TOTAL_OUTSTANDING_QTY, "
                + "O.CARRIER, O.SERVICE_TYPE, O.SLA, O.PRIORITY_FLAG FROM RETAIL_CUST_ORDERS_OUTSTANDING O LEFT JOIN WHSE W ON W.WIDX = O.WIDX "
                + "WHERE O.DELETE_FLAG = 0 ORDER BY O.PRIORITY_FLAG DESC NULLS LAST, O.CRITICAL_UTC_DATE, O.ORDER_DATE")) {
            while (sql.next()) {
                CustomerOrder order = new CustomerOrder();
                // Null text columns become empty strings, so getters and toString never show
                // "null"; only the order date can stay null.
                order.transNum = StringUtils.nullToEmpty(sql.getString(1));
                order.storeNo = StringUtils.nullToEmpty(sql.getString(2));
                // Only an ORDER_TYPE of 1 gives StoreDespatch; any other value gives
                // CustomerPickup.
                order.orderType = OrderType.fromValue(sql.getInt(3));
                order.custOrderNum = StringUtils.nullToEmpty(sql.getString(4));
                order.docketNum = StringUtils.nullToEmpty(sql.getString(5));
                order.orderDate = sql.getTimestamp(6);
                order.orderStatus = StringUtils.nullToEmpty(sql.getString(7));
                order.customer = StringUtils.nullToEmpty(sql.getString(8));
                order.phone = StringUtils.nullToEmpty(sql.getString(9));
                order.mobile = StringUtils.nullToEmpty(sql.getString(10));
                order.email = StringUtils.nullToEmpty(sql.getString(11));
                order.address = StringUtils.nullToEmpty(sql.getString(12));
                order.qtyToPack = sql.getLong(13);
                order.totalOutstandingQty = sql.getLong(14);
                order.carrier = StringUtils.nullToEmpty(sql.getString(15));
                order.serviceType = StringUtils.nullToEmpty(sql.getString(16));
                order.sla = StringUtils.nullToEmpty(sql.getString(17));
                // Only a PRIORITY_FLAG of exactly 1 marks the order as priority; any other value
                // leaves it unmarked, even though it still takes part in the sort.
                order.priority = sql.getInt(18) == 1;
                orders.add(order);
            }
        } catch (Exception e) {
            // A failed query is only logged; the caller gets the orders read before the failure,
            // possibly none.
            PosUtils.logError(e);
        }
        return orders;
    }

    /** The number the customer order screen opens the order by: O, the store number, the transaction number. */
    public String getOrderNumber() {
        // With store number "12" and transaction number "3456" this gives "O123456"; an empty
        // store number gives "O3456".
        return "O" + storeNo + transNum;
    }

    public String getStoreNo() {
        return storeNo;
    }

    public String getTransNum() {
        return transNum;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public String getOrderTypeString() {
        return orderType.getText();
    }

    public String getCustOrderNum() {
        return custOrderNum;
    }

    public String getDocketNum() {
        return docketNum;
    }

    public String getOrderDateString() {
        // A null order date shows as empty text.
        return orderDate == null ? "" : new PosDateFormatter(orderDate).toString();
    }

    public String getOrderStatusString() {
        return orderStatus;
    }

    public String getCustomer() {
        return customer;
    }

    public String getPhone() {
        return phone;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public long getQtyToPack() {
        return qtyToPack;
    }

    public long getTotalOutstandingQty() {
        return totalOutstandingQty;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getSLA() {
        return sla;
    }

    public boolean isPriority() {
        return priority;
    }

    @Override
    public String toString() {
        // A priority order of store 12, transaction 3456, with 3 still to pack, shows as "!
        // O123456  " followed by the customer and "(3)".
        return (priority ? "! " : "") + getOrderNumber() + "  " + customer + "  (" + qtyToPack + ")";
    }
}
