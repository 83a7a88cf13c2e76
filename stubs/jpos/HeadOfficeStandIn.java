package jpos;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jpos.crypt.PersonCrypt;
import jpos.onlinequeries.OnlineQueryProvider;
import jpos.onlinereports.OnlineReportProvider;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Stand-in for head office's XmlServ servlet, which answers what the store asks head office (StoreParams.getXML,
 * OnlineQueryProvider's named queries, the "general" searches): a small HTTP server on 127.0.0.1 (port 8080, or the
 * one given to main) that takes the form post of SearchProvider (action, data, storeno) and computes each answer
 * from the store's own Firebird database, where the other stores are the rows of other WIDX values. Nothing found
 * is answered by an error element with desc "No Docket". While it runs the line is online (STOREPARAMS.LINE_STATUS
 * = 1), as the store's comms program sets it on reaching head office; stop() sets it offline again.
 */
public class HeadOfficeStandIn {

    /** Head office's person key, which the store gets with person_key to read the persons' contact details. */
    public static final String PERSON_KEY = Base64.getEncoder().encodeToString("jpos head office person key 0001".getBytes(StandardCharsets.UTF_8));

    /** Stock on hand of sku K at warehouse W: received by transfers in and receipts, less sales and transfers out. */
    private static final String SOH = "(SELECT COALESCE(SUM(CASE WHEN H.TR_TYPE IN (250, 251) THEN D.QTY WHEN H.TR_TYPE IN (239, 249) THEN -D.QTY ELSE 0 END), 0)"
            + " FROM RET_TRAND D JOIN RET_TRANH H ON H.VHIDX = D.VHIDX WHERE H.\"ACTIVE\" = 1 AND H.WIDX = W.WIDX AND D.SKUIDX = K.SKUIDX)";
    /** The lines of sku K in transactions H, to be followed by one of the conditions below on H and warehouse W. */
    private static final String MOVES = " FROM RET_TRAND D JOIN RET_TRANH H ON H.VHIDX = D.VHIDX WHERE H.\"ACTIVE\" = 1 AND D.SKUIDX = K.SKUIDX AND ";
    private static final String IN_TRANSIT = "H.TR_TYPE = 249 AND H.TO_WIDX = W.WIDX AND NOT EXISTS (SELECT 1 FROM RET_TRANH I WHERE I.TR_TYPE = 250"
            + " AND I.\"ACTIVE\" = 1 AND I.TRANS_NUMBER = H.TRANS_NUMBER AND I.FROM_WIDX = H.WIDX)";
    private static final String LAYBY = "H.TR_TYPE = 240 AND H.WIDX = W.WIDX";
    private static final String CUST_ORDERS = "H.TR_TYPE = 714 AND H.WIDX = W.WIDX";
    private static final String RESERVED = "H.TR_TYPE = 614 AND H.WIDX = W.WIDX";
    /** Purchase orders for the store not yet received, and transfers it requested that no transfer has answered. */
    private static final String PURCH_ORDERS = "H.PORDIDX IS NOT NULL AND H.TR_TYPE <> 251 AND H.WIDX = W.WIDX AND NOT EXISTS (SELECT 1 FROM RET_TRANH I"
            + " WHERE I.TR_TYPE = 251 AND I.\"ACTIVE\" = 1 AND I.PORDIDX = H.PORDIDX)";
    private static final String TRANS_PENDING = "H.TR_TYPE = 691 AND H.TO_WIDX = W.WIDX AND NOT EXISTS (SELECT 1 FROM RET_TRANH I WHERE I.TR_TYPE = 249"
            + " AND I.\"ACTIVE\" = 1 AND I.CORDER = H.TRANS_NUMBER AND I.TO_WIDX = H.TO_WIDX)";

    /** The store's payment gateways' settings (PAYMENT_GATEWAY). */
    private static final String GATEWAYS = "SELECT GATEWAY_IDX, GATEWAY_TYPE, API_URL, MERCHANT_ID, API_PASSWORD AS PASSWORD, PRIVATE_KEY, PUBLIC_KEY"
            + " FROM PAYMENT_GATEWAY WHERE \"ACTIVE\" = 1";

    private interface Query {
        Element answer(String data) throws Exception;
    }

    private final Map<String, Query> queries = new HashMap<>();
    private final HttpServer server;
    private final ScheduledExecutorService despatch = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "head office despatch");
        thread.setDaemon(true);
        return thread;
    });
    private final Connection conn;
    /** The number of the store that asks, as its request names it. */
    private String storeNo;

    public HeadOfficeStandIn(int port) throws Exception {
        conn = StoreParams.createNewConnection();
        PersonCrypt.getInstance().setKey(Base64.getDecoder().decode(PERSON_KEY));
        queries.put("all_payment_gateways", d -> rows(new Element("payment_gateways"), "payment_gateway", GATEWAYS));
        queries.put("payment_gateway", d -> row("payment_gateway", GATEWAYS + " AND GATEWAY_TYPE = ?", n(arg(d, 1))));
        // a store without Zip is answered so (StoreParams.getZipPay then says so where it is asked), not by an error
        queries.put("zip_api", d -> Optional.ofNullable(row("zip_api", "SELECT API_URL, API_PASSWORD AS API_KEY, MERCHANT_ID AS LOCATION_ID"
                + " FROM PAYMENT_GATEWAY WHERE GATEWAY_TYPE = 7 AND \"ACTIVE\" = 1")).orElse(new Element("no_zip_api")));
        queries.put("payment_gateway_ho_adyen", this::adyenRefund);
        queries.put("aps_using_auspost", d -> row("aps_using_auspost", "SELECT CASE WHEN AUSPOST_URL > '' THEN 1 ELSE 0 END AS \"usingAusPost\" FROM STOREPARAMS"));
        queries.put("gift_voucher_api", d -> row("gift_voucher_api", "SELECT \"EXTEND\" AS API_URL, CODE AS API_STORE_ID, 0 AS HAS_DIGITAL FROM REFCODE WHERE RCIDX = ?", n(arg(d, 0))));
        queries.put("giftvoucher_number_query", d -> row("giftvoucher_number_query", "SELECT FIRST 1 COALESCE((SELECT MAX(CASE WHEN G.NUM SIMILAR TO '[0-9]+'"
                + " THEN CAST(G.NUM AS BIGINT) END) FROM GVCN_MAINT G) + 1, R.FROM_NUM) AS GV_NUMBER FROM GIFT_VOUCHER_RANGE R WHERE R.RCIDX = ?", n(d)));
        queries.put("giftvoucher_pin_query", d -> row("giftvoucher_pin_query", "SELECT FIRST 1 PIN AS GV_PIN FROM GVCN_MAINT WHERE NUM IN (?, ?)", arg(d, 0), "CN" + arg(d, 0)));
        queries.put("get_promo_voucher", this::promoVoucher);
        queries.put("get_coupons", d -> rows(new Element("get_coupons").setAttribute("result", "true"), "coupon", COUPON
                + " WHERE PERIDX = ? AND REDEEMED = 0 AND REQUEST_ID IS NULL AND COALESCE(VALID_TO, CURRENT_DATE) >= CURRENT_DATE", n(arg(d, 1))));
        queries.put("coupon_redemption_request", this::redeemCoupon);
        queries.put("coupon_redemption_cancel", d -> couponResult("coupon_redemption_cancel",
                SqlQuery.executeUpdate(conn, "UPDATE COUPON SET REQUEST_ID = NULL WHERE REQUEST_ID = ? AND REDEEMED = 0", arg(d, 0))));
        queries.put("coupon_redemption_confirm", d -> couponResult("coupon_redemption_confirm",
                SqlQuery.executeUpdate(conn, "UPDATE COUPON SET REDEEMED = 1 WHERE REQUEST_ID = ?", arg(d, 0))));
        queries.put("person", this::person);
        queries.put("saveperson", this::savePerson);
        queries.put("person_key", d -> new Element("person_key").setAttribute("key", PERSON_KEY));
        queries.put("person_search", this::personSearch);
        queries.put("loyalty", d -> person(value("SELECT FIRST 1 PERIDX FROM PERLOYALTY WHERE CARDNO = ? AND \"ACTIVE\" = 1", d.split("@")[0])));
        queries.put("cust", this::customer);
        queries.put("update_email", this::updateEmail);
        queries.put("rewards_account", this::rewardsAccount);
        queries.put("rewards_redeem", d -> rewards("rewards_redeem", d, -1));
        queries.put("rewards_instant", d -> rewards("rewards_instant", d, 1));
        queries.put("change_person_on_transaction", this::changePersonOnTransaction);
        queries.put("get_person_on_transaction_changes", this::personChanges);
        queries.put("check_trigger", d -> new Element("check_trigger").setAttribute("triggerExists",
                String.valueOf(count("EVENT_TRIGGER WHERE TRIGGERIDX = ? AND \"ACTIVE\" = 1", n(arg(d, 0))) > 0)));
        queries.put("send_retail_email_receipt", d -> done("send_retail_email_receipt", count("RET_TRANH WHERE VHIDX = ?", n(arg(d, 0)))));
        // a store that rejects a customer order for despatch is kept, and the order is not assigned to it again
        queries.put("reject", d -> done("reject", SqlQuery.executeUpdate(conn, "INSERT INTO CUST_ORDER_REJECT (TRANS_NUMBER, FROM_WIDX, WIDX)"
                + " SELECT TRANS_NUMBER, FROM_WIDX, (SELECT WIDX FROM WHSE WHERE STORENO = ?) FROM RET_TRANH WHERE VHIDX = ?", storeNo,
                new Gson().fromJson(d, JsonObject.class).get("vhidx").getAsLong())));
        queries.put("lock_order", this::lockOrder);
        queries.put("kit", d -> rows(new Element("kit"), "style", "SELECT STYLEIDX FROM KIT_STYLE WHERE KITIDX = ? ORDER BY SEQ", n(arg(d, 0))));
        queries.put("num", d -> row("num", "SELECT COALESCE(MAX(CASE WHEN TRANS_NUMBER SIMILAR TO '[0-9]+' THEN CAST(TRANS_NUMBER AS BIGINT) END), 0) + 1"
                + " AS TEXT FROM RET_TRANH WHERE TR_TYPE = 556"));
        queries.put("setlbdates", d -> row("setlbdates", "SELECT MAX(LBIDX) AS LBIDX FROM LAYBY_PAYDUEDATES WHERE TRANS_NUMBER = ? AND FROM_WIDX = ?"
                + " HAVING COUNT(*) > 0", arg(d, 3), n(arg(d, 4))));
        queries.put("trans", d -> transaction("trans", "R.WIDX IN (SELECT WIDX FROM WHSE WHERE STORENO = ?) AND R.DOCKET_NUMBER = ?",
                d.split("\u0003")[0].substring(0, 3), d.split("\u0003")[0].substring(3)));
        queries.put("trans_bywidx", d -> transaction("trans_bywidx", "R.WIDX = ? AND (R.TRANS_NUMBER = ? OR R.DOCKET_NUMBER = ?)", n(arg(d, 0)), arg(d, 1),
                arg(d, 1)));
        queries.put("invoice", d -> transaction("transaction", "R.TR_TYPE = 556 AND R.TRANS_NUMBER = ?", d));
        queries.put("transfer", d -> transaction("transfer", "R.TR_TYPE = 249 AND (R.TRANS_NUMBER IN (?, ?) OR R.CONNUM = ? OR R.NOTES2 = ?)",
                arg(d, 0), arg(d, 0).substring(1), arg(d, 0).substring(1), arg(d, 0).substring(1)));
        queries.put("transferorder", d -> transaction("transferorder", "R.TR_TYPE = 249 AND R.SORDIDX = ?", n(arg(d, 0))));
        queries.put("trans_req", d -> transaction("trans_req", "R.TR_TYPE = 691 AND R.TRANS_NUMBER = ?", arg(d, 0)));
        queries.put("porder", this::purchaseOrder);
        queries.put("special_order_by_porder", d -> transaction("transaction", "R.TR_TYPE = 243 AND R.PORDIDX = ?", n(d)));
        queries.put("web_order_transaction", d -> transaction("transaction", "R.VHIDX = ?", n(d)));
        queries.put("web_order_splits", d -> rows(new Element("splits"), "split", "SELECT T.VHIDX AS WSTIDX, H.DOCKET_NUMBER, H.TRANS_NUMBER, R.CODE AS STORE"
                + " FROM WEBSALES_TRANSACTIONS T JOIN RET_TRANH H ON H.VHIDX = T.VHIDX LEFT JOIN REFCODE R ON R.RCIDX = H.WIDX WHERE T.WEBSHIDX = ?", n(d)));
        queries.put("reassign_items_for_refund", this::reassignForRefund);
        queries.put("carton", this::carton);
        queries.put("newstockreceipt", this::newStockReceipt);
        queries.put("stkenquiry", this::stkEnquiry);
        queries.put("stktrans", this::stkTrans);
        queries.put("soh_qty", d -> rows(new Element("stk"), "sku", "SELECT " + SOH + " AS SOH_QTY FROM WHSE W, SKU K WHERE W.WIDX = ? AND K.SKUIDX = ?",
                n(arg(d, 0)), n(arg(d, 1))));
        queries.put("product_stk_value", d -> rows(new Element("product_stk_value"), "sku", "SELECT " + SOH + " AS STK FROM WHSE W, SKU K"
                + " WHERE W.WIDX = ? AND K.SKUIDX = ?", n(arg(d, 0)), n(arg(d, 2))));
        queries.put("clridx_stock_by_store", d -> row("clridx_stock_by_store", "SELECT CAST(COALESCE(SUM(S.SOH), 0) AS INTEGER) AS TEXT FROM (SELECT "
                + SOH + " AS SOH FROM WHSE W, SKU K WHERE W.STORENO = ? AND K.CLRIDX = ?) S", d.split("@")[1], n(d.split("@")[0])));
        queries.put("general", this::general);
        queries.put(OnlineReportProvider.ACTION, this::report);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        Main.useJdkXmlParsers();
        // a person is saved as the store saves one (XMLLocal), which reads the store's parameters
        SP.setStoreParam(XMLLocal.sParams = new StoreParams(true));
        HeadOfficeStandIn headOffice = new HeadOfficeStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(headOffice::stop));
        headOffice.start();
        System.out.println("Head office stand-in on " + headOffice.getUrl());
    }

    public void start() throws SQLException {
        server.start();
        SqlQuery.executeUpdate(conn, "UPDATE STOREPARAMS SET LINE_STATUS = 1");
        despatch.scheduleWithFixedDelay(this::assignDespatchOrders, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Assigns the customer orders for delivery to the store that took them for despatch, as head office's comms put
     * them in the store's list of orders to pack (RETAIL_CUST_ORDERS_OUTSTANDING), once each, and never to a store that rejected it.
     * An order that has no carrier goes with head office's first.
     */
    private synchronized void assignDespatchOrders() {
        try {
            SqlQuery.executeUpdate(conn, "UPDATE RET_TRANH H SET CARRIERIDX = (SELECT MIN(CARRIERIDX) FROM CARRIER) WHERE H.TR_TYPE = 714"
                    + " AND H.CARRIERIDX IS NULL AND EXISTS (SELECT 1 FROM RET_TRAN_DELIVERY D WHERE D.VHIDX = H.VHIDX AND D.DELIVERY_OPTION IN (2, 3))");
            SqlQuery.executeUpdate(conn, "INSERT INTO RETAIL_CUST_ORDERS_OUTSTANDING (DELETE_FLAG, TRANS_NUMBER, WIDX, PRIORITY_FLAG, ORDER_TYPE,"
                    + " CUST_ORDER_NUM, DOCKET_NUMBER, ORDER_DATE, ORDER_STATUS, CUSTOMER, PHONE, EMAIL, ADDRESS, QTY_TO_PACK, TOTAL_OUTSTANDING_QTY, CARRIER)"
                    + " SELECT 0, H.TRANS_NUMBER, H.WIDX, 0, 1, H.CORDER, H.DOCKET_NUMBER, H.TRAND, 'Awaiting packing', D.CONTACT_NAME, D.PHONE, D.EMAIL,"
                    + " TRIM(D.ADRS1 || ' ' || COALESCE(D.ADRS2, '')) || ', ' || D.CITY || ' ' || D.STATE || ' ' || D.POSTCODE,"
                    + " (SELECT SUM(L.QTY - COALESCE(L.TAKEN, 0)) FROM RET_TRAND L WHERE L.VHIDX = H.VHIDX), (SELECT SUM(L.QTY) FROM RET_TRAND L"
                    + " WHERE L.VHIDX = H.VHIDX), COALESCE(C.NAME, M.NAME) FROM RET_TRANH H JOIN RET_TRAN_DELIVERY D ON D.VHIDX = H.VHIDX LEFT JOIN DELIVERY_METHOD M"
                    + " ON M.DEL_METHOD_IDX = D.DEL_METHOD_IDX LEFT JOIN CARRIER C ON C.CARRIERIDX = H.CARRIERIDX WHERE H.TR_TYPE = 714 AND H.COMPLETE = 1 AND H.\"ACTIVE\" = 1 AND D.DELIVERY_OPTION IN (2, 3)"
                    + " AND NOT EXISTS (SELECT 1 FROM RETAIL_CUST_ORDERS_OUTSTANDING O WHERE O.TRANS_NUMBER = H.TRANS_NUMBER AND O.WIDX = H.WIDX)"
                    + " AND NOT EXISTS (SELECT 1 FROM CUST_ORDER_REJECT J WHERE J.TRANS_NUMBER = H.TRANS_NUMBER AND J.FROM_WIDX = H.FROM_WIDX"
                    + " AND J.WIDX = H.WIDX)");
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    public void stop() {
        server.stop(0);
        despatch.shutdownNow();
        try {
            SqlQuery.executeUpdate(conn, "UPDATE STOREPARAMS SET LINE_STATUS = 0");
            conn.close();
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String name = form.getOrDefault("action", "");
        String data = form.getOrDefault("data", "");
        storeNo = form.getOrDefault("storeno", "");
        if (name.equals(OnlineQueryProvider.ACTION)) {
            name = data.split("@", 2)[0];
            data = data.contains("@") ? data.split("@", 2)[1] : "";
        }
        Element answer = answer(name, data);
        // a report is answered as the text to show, each line ended by the printer's line feed (font code 22), not as XML
        String text = answer.getName().equals("report") ? answer.getText().replace("\n", "\u000322Fc") : new XMLOutputter().outputString(answer);
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to one query, marked with the program's version as StoreParams.getXML expects. */
    private Element answer(String name, String data) {
        Element root;
        try {
            Query query = queries.get(name);
            root = query == null ? error("Head office does not know the query " + name) : query.answer(data);
        } catch (Exception e) {
            PosUtils.logError(e);
            root = error(e.toString());
        }
        if (root == null) {
            return error("No Docket");
        }
        return root.getName().equals("error") ? root : root.setAttribute("version", PosUtils.getAp21VersionNumber(true));
    }

    private static Element error(String desc) {
        return new Element("error").setAttribute("desc", desc);
    }

    private static String arg(String data, int index) {
        String[] args = data.split(",", -1);
        return index < args.length ? args[index].trim() : "";
    }

    private static long n(String value) {
        return PosUtils.longVal(value);
    }

    /** Sets the row's columns as the element's attributes, named in lower case; a column named TEXT is its text. */
    private static void attrs(Element element, SqlQuery sql) throws SQLException {
        ResultSetMetaData meta = sql.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String name = meta.getColumnLabel(i);
            if (sql.getString(i) != null && name.equals("TEXT")) {
                element.setText(text(sql, i));
            } else if (sql.getString(i) != null) {
                element.setAttribute(name.equals(name.toUpperCase()) ? name.toLowerCase() : name, text(sql, i));
            }
        }
    }

    /** The first row as an element of the name, or null if there is none. */
    private Element row(String name, String sql, Object... params) throws SQLException {
        try (SqlQuery query = new SqlQuery(conn, sql, params)) {
            if (!query.next()) {
                return null;
            }
            Element element = new Element(name);
            attrs(element, query);
            return element;
        }
    }

    /** Adds each row to the parent as an element of the child's name. */
    private Element rows(Element parent, String child, String sql, Object... params) throws SQLException {
        try (SqlQuery query = new SqlQuery(conn, sql, params)) {
            while (query.next()) {
                Element element = new Element(child);
                attrs(element, query);
                parent.addContent(element);
            }
        }
        return parent;
    }

    private String value(String sql, Object... params) throws SQLException {
        try (SqlQuery query = new SqlQuery(conn, sql, params)) {
            return query.next() ? query.getString(1) : null;
        }
    }

    private long count(String from, Object... params) throws SQLException {
        return n(value("SELECT COUNT(*) FROM " + from, params));
    }

    /** result 1 when the rows were found, else an error child as the sales screen reads it. */
    private static Element done(String name, long rows) {
        Element answer = new Element(name).setAttribute("result", rows > 0 ? "1" : "0");
        return rows > 0 ? answer : answer.addContent(new Element("error").setText("No Docket"));
    }

    /**
     * Issues the voucher of the best active promotion whose minimum spend the sale reaches (its SKU@value list), numbered
     * from the promotion vouchers' range and kept in head office's own table, or answers without a number.
     */
    private Element promoVoucher(String data) throws SQLException {
        String[] values = data.split(",", 4)[3].split("@");
        double spend = 0;
        for (int i = 1; i < values.length; i += 2) {
            spend += PosUtils.doubleValInternal(values[i]);
        }
        Element answer = new Element("get_promo_voucher");
        String number = value("SELECT FIRST 1 COALESCE((SELECT MAX(CAST(V.NUM AS BIGINT)) FROM HO_GVCN V) + 1, R.FROM_NUM) FROM GIFT_VOUCHER_RANGE R"
                + " WHERE R.ISSUE_TYPE = 2");
        try (SqlQuery sql = new SqlQuery(conn, "SELECT FIRST 1 HEADING, VOUCHER_VALUE, DAYS_VALID FROM PROMO_VOUCHER_CAMPAIGN"
                + " WHERE \"ACTIVE\" = 1 AND MIN_SPEND <= ? ORDER BY VOUCHER_VALUE DESC", spend)) {
            if (number == null || !sql.next()) {
                return answer;
            }
            long gvcnidx = n(value("SELECT NEXT VALUE FOR XGVCN_MAINT FROM RDB$DATABASE"));
            String pin = String.valueOf(1000 + gvcnidx * 7919 % 9000);
            SqlQuery.executeUpdate(conn, "INSERT INTO HO_GVCN (GVCNIDX, NUM, PIN, AMT, ISSUE_VHIDX, ISSUED_WIDX, EXPIRY_DATE)"
                    + " VALUES (?, ?, ?, ?, ?, ?, CURRENT_DATE + CAST(? AS INTEGER))", gvcnidx, number, pin, sql.getDouble(2), n(arg(data, 2)), n(arg(data, 0)),
                    sql.getInt(3));
            return answer.setAttribute("gvcnidx", String.valueOf(gvcnidx)).setAttribute("number", number)
                    .setAttribute("promoheading", sql.getString(1)).setAttribute("value", sql.getString(2)).setAttribute("pin", encodePin(pin, gvcnidx))
                    .setAttribute("expirydate", value("SELECT CAST(CURRENT_DATE + CAST(? AS INTEGER) AS VARCHAR(10)) FROM RDB$DATABASE", sql.getInt(3)));
        }
    }

    /**
     * The PIN as head office sends it, which VoucherUtils.decryptPin reads: ten letters, of which the fourth and ninth (C
     * and G) choose the gaps, and each digit is the distance from one letter to another, less its gap.
     */
    private static String encodePin(String pin, long seed) {
        char[] code = new char[10];
        code[3] = 'C';
        code[8] = 'G';
        int[] gaps = { 0, 5, 13, 8 }, from = { 6, 2, 7, 4 }, to = { 1, 5, 9, 0 };
        for (int i = 0; i < 4; i++) {
            int first = (int) ((seed + i * 7) % 26);
            code[from[i]] = (char) ('A' + first);
            code[to[i]] = (char) ('A' + (first + pin.charAt(i) - '0' + gaps[i]) % 26);
        }
        return new String(code);
    }

    /** Changes the person on a transaction, and tells the store that owns it at its next asking. */
    private Element changePersonOnTransaction(String data) throws SQLException {
        long vhidx = n(arg(data, 0)), peridx = n(arg(data, 1));
        long rows = SqlQuery.executeUpdate(conn, "UPDATE RET_TRANH SET CLIENTIDX = ? WHERE VHIDX = ?", peridx, vhidx);
        SqlQuery.executeUpdate(conn, "INSERT INTO PERSON_TRAN_CHANGE (WIDX, DOCKET_NUMBER, NEW_CLIENTIDX, CREATED_WIDX, SENT)"
                + " SELECT WIDX, DOCKET_NUMBER, ?, ?, 0 FROM RET_TRANH WHERE VHIDX = ? AND WIDX <> ?", peridx, n(arg(data, 3)), vhidx, n(arg(data, 3)));
        return done("change_person_on_transaction", rows);
    }

    /** The person changes made elsewhere on the store's transactions, each given once. */
    private Element personChanges(String widx) throws SQLException {
        Element changes = rows(new Element("changes"), "change", "SELECT DOCKET_NUMBER, NEW_CLIENTIDX, LOCAL_CLIENTIDX, CREATED_WIDX"
                + " FROM PERSON_TRAN_CHANGE WHERE WIDX = ? AND SENT = 0", n(widx));
        SqlQuery.executeUpdate(conn, "UPDATE PERSON_TRAN_CHANGE SET SENT = 1 WHERE WIDX = ?", n(widx));
        return changes;
    }

    private static final String COUPON = "SELECT COUPONIDX AS COUPON_ID, CODE AS COUPON_CODE, NAME AS COUPON_NAME,"
            + " CAMPAIGNIDX AS COUPON_CAMPAIGNID, PROMOIDX AS COUPON_PROMOIDX, VALID_TO FROM COUPON";

    private static Element couponResult(String name, long rows) {
        return new Element(name).setAttribute("result", rows > 0 ? "true" : "false");
    }

    /** Holds the coupon for the redemption request, or says why it cannot be redeemed. */
    private Element redeemCoupon(String data) throws SQLException {
        String peridx = arg(data, 1), requestId = arg(data, 2), code = arg(data, 3);
        Element answer = new Element("coupon_redemption_request").setAttribute("result", "false");
        try (SqlQuery sql = new SqlQuery(conn, "SELECT PERIDX, WIDX, REDEEMED, REQUEST_ID, CASE WHEN VALID_FROM > CURRENT_DATE THEN 1 ELSE 0 END,"
                + " CASE WHEN VALID_TO < CURRENT_DATE THEN 1 ELSE 0 END FROM COUPON WHERE UPPER(CODE) = UPPER(?)", code)) {
            String reason = !sql.next() ? "NOT_FOUND"
                    : sql.getInt(3) == 1 ? "ALREADY_REDEEMED"
                    : sql.getString(4) != null ? "PENDING_REDEMPTION"
                    : sql.getInt(5) == 1 ? "NOT_STARTED"
                    : sql.getInt(6) == 1 ? "EXPIRED"
                    : sql.getString(1) != null && sql.getLong(1) != n(peridx) ? "NOT_ASSIGNED_TO_PERSON"
                    : sql.getString(2) != null && sql.getLong(2) != n(arg(data, 0)) ? "NOT_VALID_IN_STORE" : null;
            if (reason != null) {
                return answer.setAttribute("error_code", reason);
            }
        }
        SqlQuery.executeUpdate(conn, "UPDATE COUPON SET REQUEST_ID = ? WHERE UPPER(CODE) = UPPER(?)", requestId, code);
        attrs(answer, COUPON + " WHERE UPPER(CODE) = UPPER(?)", code);
        return answer.setAttribute("result", "true");
    }

    private void attrs(Element element, String sql, Object... params) throws SQLException {
        try (SqlQuery query = new SqlQuery(conn, sql, params)) {
            if (query.next()) {
                attrs(element, query);
            }
        }
    }

    private Element person(String peridx) {
        if (peridx == null || n(peridx) == 0) {
            return null;
        }
        try {
            Element person = XMLLocal.getElement(conn, "person", peridx);
            person.removeAttribute("loaded_offline");
            // a person saved with no email (which the store's tables keep encrypted, empty) is sent with none
            Optional.ofNullable(person.getChild("locn")).ifPresent(locn -> locn.getChildren("phonenum").removeIf(phone ->
                    "159".equals(((Element) phone).getAttributeValue("phonetyidx")) && ((Element) phone).getText().isEmpty()));
            // the fields that the store's tables don't keep are as the store last sent them
            String sent = value("SELECT PERSON_XML FROM HO_PERSON WHERE PERIDX = ?", n(peridx));
            if (sent != null && person.getAttribute("peridx") != null) {
                Element kept = new SAXBuilder().build(new StringReader(sent)).getRootElement();
                if (person.getChild("locn") == null) {
                    person.addContent(new Element("locn"));
                }
                addMissing(person, kept);
                addMissing(person.getChild("locn"), kept.getChild("locn"));
            }
            return person.getAttribute("peridx") == null ? null : person;
        } catch (Exception e) {
            return error(e.toString());
        }
    }

    /**
     * A debtor customer: its details, balance on account and trading terms (dwmy@day@week@month@next type, as PeriodCalc
     * reads them), its notes, its contact person, on whom its invoices are made, and the contact's address (locn).
     */
    private Element customer(String custidx) throws SQLException {
        Element cust = row("cust", "SELECT C.CUSTIDX, C.CODE, C.NAME, (SELECT COALESCE(SUM(P.PAYMENT_AMOUNT), 0) FROM RET_TRANP P"
                + " JOIN RET_TRANH H ON H.VHIDX = P.VHIDX JOIN PERSON E ON E.PERIDX = H.CLIENTIDX JOIN RET_PAY_TYPES T ON T.RCIDX = P.PAYMENT_TYPEIDX"
                + " WHERE E.CUSTIDX = C.CUSTIDX AND T.IS_ACCOUNT = 1 AND H.\"ACTIVE\" = 1) AS BALANCE, COALESCE(C.PSDWMY || '@' || COALESCE(C.PDAY, -1)"
                + " || '@' || COALESCE(C.PWEEK, -1) || '@' || COALESCE(C.PMONTH, -1) || '@' || COALESCE(C.PNEXT_TYPE, 0), '') AS TRTERMS FROM CUST C WHERE C.CUSTIDX = ?", n(custidx));
        if (cust != null) {
            cust.addContent(Note.getNotes(n(custidx), "CUST", conn));
            String peridx = value("SELECT FIRST 1 PERIDX FROM PERSON WHERE CUSTIDX = ? AND \"ACTIVE\" = 1 ORDER BY PERIDX", n(custidx));
            for (Element child : new Element[] { person(peridx), row("locn", "SELECT L.TRADENAME, L.ADRS1, L.ADRS2, L.CITY, L.POSTCODE, L.COUNTRY"
                    + " FROM LOCN L JOIN PERSON P ON P.LOCNIDX = L.LOCNIDX WHERE P.PERIDX = ?", n(peridx)) }) {
                if (child != null) {
                    cust.addContent(child);
                }
            }
        }
        return cust;
    }

    /**
     * Persons by name, postcode, customer, email or phone (the last two through the blind indexes), at most maxRows; a
     * search by none of them would list every person that head office holds, which is too many.
     */
    private Element personSearch(String data) throws SQLException {
        if (String.join("", arg(data, 1), arg(data, 2), arg(data, 3), arg(data, 4), arg(data, 5), arg(data, 7)).isEmpty()) {
            return new Element("people").setAttribute("too_many_results", "1");
        }
        StringBuilder where = new StringBuilder("\"ACTIVE\" = 1");
        String[] columns = { null, "FIRSTNAME", "SURNAME", null, null, "POSTCODE" };
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] != null && !arg(data, i).isEmpty()) {
                where.append(" AND UPPER(").append(columns[i]).append(") LIKE ").append(PosUtils.StringToSqlString(arg(data, i).toUpperCase() + "%"));
            }
        }
        if (!arg(data, 7).isEmpty()) {
            where.append(" AND CUSTIDX = ").append(n(arg(data, 7)));
        }
        for (List<String> found : Arrays.asList(arg(data, 3).isEmpty() ? null : PersonCrypt.getInstance().searchEmail(conn, arg(data, 3)),
                arg(data, 4).isEmpty() ? null : PersonCrypt.getInstance().searchPhone(conn, arg(data, 4)))) {
            if (found != null) {
                where.append(" AND PERIDX IN (").append(found.isEmpty() ? "NULL" : String.join(",", found)).append(")");
            }
        }
        Element people = new Element("people");
        long max = n(arg(data, 6)) > 0 ? n(arg(data, 6)) : 100;
        try (SqlQuery query = new SqlQuery(conn, "SELECT FIRST " + (max + 1) + " PERIDX FROM PERSON WHERE " + where + " ORDER BY SURNAME, FIRSTNAME")) {
            while (query.next()) {
                people.addContent(person(query.getString(1)));
            }
        }
        return people.getChildren().size() > max ? new Element("people").setAttribute("too_many_results", "1") : people;
    }

    /** -1 when another person has the email already, else 1 (the store then saves it on the person). */
    private Element updateEmail(String data) {
        String email = data.split(",", 3)[2];
        List<String> owners = PersonCrypt.getInstance().searchEmail(conn, email, PersonCrypt.EMAIL_TRANSFORMS[0]);
        owners.remove(arg(data, 1));
        return new Element("update_email").setAttribute("result", owners.isEmpty() ? "1" : "-1");
    }

    private static final String REWARDS = " FROM PERLOYALTY L JOIN REFCODE R ON R.RCIDX = L.RCIDX JOIN WHSE W ON W.WIDX = L.WIDX"
            + " WHERE L.\"ACTIVE\" = 1 AND R.RGIDX = 366 AND ";

    /** The person's rewards account: an active card of a loyalty programme, its total being the balance, with its gifts. */
    private Element rewardsAccount(String peridx) throws SQLException {
        Element account = row("rewards_account", "SELECT FIRST 1 L.LOYALIDX AS ACCOUNT_IDX, COALESCE(L.LTOT, 0) AS BALANCE, 0 AS TIER_MINIMUM_SPEND"
                + REWARDS + "L.PERIDX = ? ORDER BY L.LOYALIDX", n(peridx));
        if (account != null) {
            account.addContent(row("program", "SELECT R.NAME, W.CURRIDX, 0 AS REISSUE_REWARDS" + REWARDS + "L.LOYALIDX = ?", n(account.getAttributeValue("account_idx"))));
            // the gifts that the account may take, each one product
            for (Object gift : new ArrayList<>(rows(new Element("gifts"), "gift", "SELECT GIFTIDX AS GIFT_ID, NAME, SKUIDX FROM REWARDS_GIFT"
                    + " WHERE \"ACTIVE\" = 1 AND LOYALIDX = ?", n(account.getAttributeValue("account_idx"))).getChildren())) {
                Element element = (Element) ((Element) gift).detach();
                account.addContent(element.addContent(new Element("sku").setAttribute("skuidx", element.getAttributeValue("skuidx"))
                        .setAttribute("description", element.getAttributeValue("name"))));
            }
        }
        return account;
    }

    /** Takes (sign -1) or adds the payload's amount from or to the rewards account's balance. */
    private Element rewards(String name, String payload, int sign) throws Exception {
        Element request = new SAXBuilder().build(new StringReader(payload)).getRootElement();
        int rows = SqlQuery.executeUpdate(conn, "UPDATE PERLOYALTY SET LTOT = COALESCE(LTOT, 0) + ? WHERE LOYALIDX = ?",
                sign * PosUtils.doubleValInternal(request.getAttributeValue("amount")), n(request.getAttributeValue("account_idx")));
        return new Element(name).setAttribute("result", rows > 0 ? "1" : "0").setAttribute("message", rows > 0 ? "" : "No rewards account");
    }

    private Element adyenRefund(String data) throws SQLException {
        boolean found = count("RET_TRANP WHERE EFTPOS_STAN LIKE ?", "%" + arg(data, 0)) > 0;
        return new Element("payment_gateway_ho_adyen").setAttribute("status", found ? "200" : "404")
                .setAttribute("message", found ? "[refund-received]" : "No payment " + arg(data, 0));
    }

    /** The order's lock for this till: free or already this till's, else held by the till named. */
    private Element lockOrder(String data) throws SQLException {
        String till = value("SELECT TILL_NUMBER FROM TRANS_LOCK WHERE TRANS_NUMBER = ? AND SCREEN_NAME = 'lock_order'", arg(data, 0));
        Element lock = new Element("lock_order");
        if (till != null && !till.equals(arg(data, 2))) {
            return lock.setAttribute("status", "LOCKED_BY_OTHER").setAttribute("locked_by_name", till).setAttribute("locked_by_system", "POS");
        }
        if (till == null) {
            SqlQuery.executeUpdate(conn, "INSERT INTO TRANS_LOCK (TRANS_NUMBER, TRANS_TYPE, SCREEN_TYPE, SCREEN_NAME, TILL_NUMBER, LOCK_DATE)"
                    + " VALUES (?, 714, 0, 'lock_order', ?, CURRENT_TIMESTAMP)", arg(data, 0), arg(data, 2));
        }
        return lock.setAttribute("status", "LOCKED");
    }

    /**
     * Saves the person as the store saves one (XMLLocal); a new person is first made with head office's next PERIDX, as one of the
     * asking store, and then saved as an existing one.
     */
    private Element savePerson(String xml) throws Exception {
        Element person = new SAXBuilder().build(new StringReader(xml)).getRootElement();
        if (person.getAttribute("peridx") == null) {
            person.setAttribute("peridx", value("SELECT NEXT VALUE FOR XPERSON FROM RDB$DATABASE"));
            SqlQuery.executeUpdate(conn, "INSERT INTO PERSON (PERIDX, \"ACTIVE\", WIDX, UPDT) SELECT ?, 1, WIDX, CURRENT_TIMESTAMP FROM WHSE"
                    + " WHERE STORENO = ?", n(person.getAttributeValue("peridx")), storeNo);
        }
        Element saved = XMLLocal.getElement(conn, "saveperson", new XMLOutputter().outputString(person));
        // head office keeps every field that the store sends: the person's attributes and its address's
        Element kept = addMissing(new Element("person"), person).addContent(addMissing(new Element("locn"), person.getChild("locn")));
        SqlQuery.executeUpdate(conn, "UPDATE OR INSERT INTO HO_PERSON (PERIDX, PERSON_XML) VALUES (?, ?) MATCHING (PERIDX)",
                n(person.getAttributeValue("peridx")), new XMLOutputter().outputString(kept));
        return saved;
    }

    /** Copies to the element the attributes of the other (if any) that it doesn't have. */
    private static Element addMissing(Element to, Element from) {
        for (Object attribute : from == null ? List.of() : from.getAttributes()) {
            if (to.getAttribute(((Attribute) attribute).getName()) == null) {
                to.setAttribute((Attribute) ((Attribute) attribute).clone());
            }
        }
        return to;
    }

    /**
     * Moves the returned quantities of an order's lines (vhidx@sordidx@memidx@vshidxs@qtys@last_updated) into a new order
     * of the asking store, which refunds them from there, with what was paid for them; the order keeps the rest. Answers the
     * new order's docket number.
     */
    private Element reassignForRefund(String data) throws SQLException {
        String[] args = data.split("@", -1);
        String order = value("SELECT FIRST 1 VHIDX FROM RET_TRANH WHERE \"ACTIVE\" = 1 AND (VHIDX = ? OR SORDIDX = ?) ORDER BY TRAND DESC",
                n(args[0]), n(args[1]));
        if (order == null || args.length < 5) {
            return null;
        }
        long widx = n(value("SELECT WIDX FROM WHSE WHERE STORENO = ?", storeNo));
        String docket = PosUtils.padZeroes(n(value("UPDATE WHSE SET DOCKET_NUM = COALESCE(DOCKET_NUM, 0) + 1 WHERE WIDX = ? RETURNING DOCKET_NUM", widx)), 8);
        long vhidx = n(value("SELECT NEXT VALUE FOR XRET_TRANH FROM RDB$DATABASE"));
        SqlQuery.executeUpdate(conn, "INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, FROM_WIDX, DESPATCH_WIDX, TRANS_NUMBER, DOCKET_NUMBER, CLIENTIDX, SORDIDX,"
                + " MEMBER_GENERATEDIDX, TRAND, COMPLETE, \"ACTIVE\") SELECT ?, 714, ?, ?, ?, TRANS_NUMBER, ?, CLIENTIDX, SORDIDX, ?, CURRENT_TIMESTAMP, 1, 1"
                + " FROM RET_TRANH WHERE VHIDX = ?", vhidx, widx, widx, widx, docket, n(args[2]), n(order));
        String[] lines = args[3].split(","), qtys = args[4].split(",");
        for (int i = 0; i < lines.length && i < qtys.length; i++) {
            double qty = PosUtils.doubleValInternal(qtys[i]);
            long line = n(value("SELECT NEXT VALUE FOR XRET_TRAND FROM RDB$DATABASE"));
            // the line's discounts go with it, in the same share, naming the moved line
            SqlQuery.executeUpdate(conn, "INSERT INTO RET_TRAND (VSHIDX, VHIDX, LINE_TYPE, SKUIDX, QTY, NET, TAXPER, DESCRIP1, DISCOUNT_PER, DISCOUNT_REASIDX,"
                    + " PROMOIDX, FROM_VSHIDX, SEQUENCE_NUMBER, \"ACTIVE\") SELECT NEXT VALUE FOR XRET_TRAND, ?, D.LINE_TYPE, D.SKUIDX, 0, D.NET * ? / L.QTY,"
                    + " D.TAXPER, D.DESCRIP1, D.DISCOUNT_PER, D.DISCOUNT_REASIDX, D.PROMOIDX, ?, ?, 1 FROM RET_TRAND D JOIN RET_TRAND L ON L.VSHIDX = D.FROM_VSHIDX"
                    + " WHERE D.FROM_VSHIDX = ? AND D.LINE_TYPE IN (6, 7) AND L.QTY >= ?", vhidx, qty, line, 2 * i + 3, n(lines[i]), qty);
            SqlQuery.executeUpdate(conn, "UPDATE RET_TRAND D SET NET = NET * (1 - ? / (SELECT L.QTY FROM RET_TRAND L WHERE L.VSHIDX = D.FROM_VSHIDX))"
                    + " WHERE FROM_VSHIDX = ? AND LINE_TYPE IN (6, 7) AND (SELECT L.QTY FROM RET_TRAND L WHERE L.VSHIDX = D.FROM_VSHIDX) >= ?", qty, n(lines[i]), qty);
            SqlQuery.executeUpdate(conn, "INSERT INTO RET_TRAND (VSHIDX, VHIDX, LINE_TYPE, SKUIDX, QTY, PRICE, ORIG_PRICE, NET, TAXPER, DESCRIP1, DESCRIP2,"
                    + " DELIVER_WIDX, ORIG_VSHIDX, SEQUENCE_NUMBER, \"ACTIVE\") SELECT ?, ?, LINE_TYPE, SKUIDX, ?, PRICE, ORIG_PRICE,"
                    + " NET * ? / QTY, TAXPER, DESCRIP1, DESCRIP2, ?, VSHIDX, ?, 1 FROM RET_TRAND WHERE VSHIDX = ? AND QTY >= ?",
                    line, vhidx, qty, qty, widx, 2 * i + 2, n(lines[i]), qty);
            SqlQuery.executeUpdate(conn, "UPDATE RET_TRAND SET NET = NET * (QTY - ?) / QTY, QTY = QTY - ? WHERE VSHIDX = ? AND QTY >= ?",
                    qty, qty, n(lines[i]), qty);
        }
        // what was paid for the lines goes with them, in the tender that paid the order
        String tender = value("SELECT FIRST 1 P.PAYMENT_TYPEIDX FROM RET_TRANH O JOIN RET_TRANH G ON G.TRANS_NUMBER = O.TRANS_NUMBER AND G.FROM_WIDX = O.FROM_WIDX"
                + " JOIN RET_TRANP P ON P.VHIDX = G.VHIDX WHERE O.VHIDX = ? AND G.\"ACTIVE\" = 1 AND P.\"ACTIVE\" = 1 AND P.PAYMENT_AMOUNT > 0"
                + " ORDER BY G.TRAND, P.SEQUENCE_NUMBER", n(order));
        for (Object[] moved : tender == null ? new Object[0][] : new Object[][] { { vhidx, 1 }, { n(order), -1 } }) {
            SqlQuery.executeUpdate(conn, "INSERT INTO RET_TRANP (VSHIDX, VHIDX, \"ACTIVE\", SEQUENCE_NUMBER, PAYMENT_TYPEIDX, PAYMENT_AMOUNT) SELECT"
                    + " NEXT VALUE FOR XRET_TRANP, ?, 1, 99, ?, ? * SUM(NET) FROM RET_TRAND WHERE VHIDX = ?", moved[0], n(tender), moved[1], vhidx);
        }
        return new Element("tran").setAttribute("docket_number", docket);
    }

    /**
     * A report of head office's (HO_REPORT), named by the store's GENREP.REPNAME, run as the store runs its own scripts: each
     * statement with %where% replaced, each row's columns one line, after "02", as RemPosReportRun shows them.
     */
    private Element report(String data) throws SQLException {
        String script = value("SELECT SCRIPT FROM HO_REPORT WHERE REPNAME = ?", data.split("@", 2)[0]);
        if (script == null) {
            return null;
        }
        String[] params = data.split("@", 2)[1].split("\u0003");
        String where = params.length > 3 && !params[3].isBlank() ? " and " + params[3] + " " : "";
        StringBuilder text = new StringBuilder("02");
        for (String statement : script.split(";")) {
            if (statement.isBlank()) {
                continue;
            }
            try (SqlQuery query = new SqlQuery(conn, statement.replace("%where%", where))) {
                while (query.next()) {
                    for (int i = 1; i <= query.getMetaData().getColumnCount(); i++) {
                        text.append(text(query, i));
                    }
                    text.append("\n");
                }
            }
        }
        return new Element("report").setText(text.toString());
    }

    /** A saved transaction as PosFrame.db_getTransActionXML builds it: its header, refs, person, subtrans, payments and styles. */
    private Element transaction(String name, String where, Object... params) throws SQLException {
        Element found = row(name, "SELECT FIRST 1 R.VHIDX, R.TR_TYPE, R.TRANS_NUMBER, R.FROM_WIDX FROM RET_TRANH R WHERE R.\"ACTIVE\" = 1 AND "
                + where + " ORDER BY R.TRAND", params);
        if (found == null) {
            return null;
        }
        String group = "R.VHIDX = " + found.getAttributeValue("vhidx");
        Element due = null;
        for (String types : new String[] { "240, 241, 242", "243, 244, 245", "714, 715" }) {
            if (Arrays.asList(types.split(", ")).contains(found.getAttributeValue("tr_type"))) {
                group = "R.TRANS_NUMBER = " + PosUtils.StringToSqlString(found.getAttributeValue("trans_number")) + " AND R.FROM_WIDX = "
                        + n(found.getAttributeValue("from_widx")) + " AND R.TR_TYPE IN (" + types + ")";
                due = types.startsWith("240") ? row("layby_payduedates", "SELECT FIRST 1 LBIDX, PAYMENT_DUE FROM LAYBY_PAYDUEDATES WHERE TRANS_NUMBER = ? AND FROM_WIDX = ?"
                        + " ORDER BY LBIDX DESC", found.getAttributeValue("trans_number"), n(found.getAttributeValue("from_widx"))) : null;
            }
        }
        Element trans = row(name, "SELECT FIRST 1 R.VHIDX, R.TR_TYPE, R.MEMBER_GENERATEDIDX AS MEMIDX, R.SREPIDX, R.TRAND, COALESCE(R.SSCC, '') AS SSCC,"
                + " R.TRANS_NUMBER, R.CARRIERIDX AS CARRIER, R.SERVICETYPE_IDX AS SERVICE_TYPE, R.TO_WIDX, R.SUPPLIERIDX, R.WIDX, R.FROM_WIDX,"
                + " R.DOCKET_NUMBER, R.LAYBY_DUE, R.NOTES1, R.NOTES2, R.ORIGIN, R.POINTS_PARTNER_RCIDX, R.POINTS_PARTNER_NUM, R.DESPATCH_WIDX,"
                + " R.SALE_TYPE_IDX, R.PORDIDX, R.SORDIDX, R.CLIENTIDX, COALESCE(R.CONNUM, CASE WHEN R.TR_TYPE = 249 THEN R.NOTES2 END) AS CONNUM,"
                + " (SELECT MAX(I.TRAND) FROM RET_TRANH I WHERE I.TR_TYPE = 250 AND I.\"ACTIVE\" = 1 AND I.TRANS_NUMBER = R.TRANS_NUMBER"
                + " AND I.FROM_WIDX = R.WIDX) AS LAST_RECEIVED_DATE, (SELECT W.CURRIDX FROM WHSE W WHERE W.WIDX = R.WIDX) AS OWNER_TRADING_CURRENCY FROM RET_TRANH R WHERE R.\"ACTIVE\" = 1 AND " + group + " ORDER BY R.TRAND");
        if (trans.getAttribute("last_received_date") != null && trans.getAttributeValue("tr_type").equals("249")) {
            trans.setAttribute("transfer_complete_flag", "1");
        }
        if (due != null) {
            trans.addContent(due);
        }
        String vhidx = trans.getAttributeValue("vhidx");
        trans.addContent(Note.getNotes(n(vhidx), "RET_TRANH", conn));
        Element refs = new Element("refs");
        try (SqlQuery query = new SqlQuery(conn, "SELECT REF1, REF2, REF3, REF4, REF5, REF6, REF7, REF8, REF9, REF10 FROM RET_TRANH WHERE VHIDX = ?", n(vhidx))) {
            query.next();
            for (int i = 1; i <= 10; i++) {
                if (query.getString(i) != null) {
                    refs.addContent(new Element("ref" + i).setAttribute("rcidx", query.getString(i)));
                }
            }
        }
        trans.addContent(refs);
        // an order for delivery is despatched by the store, to the address that it was taken with
        Element delivery = row("delivery_location", "SELECT D.CONTACT_NAME AS CONTACT, D.ADRS1, D.ADRS2, D.CITY, D.STATE, D.POSTCODE, D.COUNTRY_CODE AS COUNTRY,"
                + " D.PHONE AS MAIN_PHONE, D.EMAIL FROM RET_TRANH R JOIN RET_TRAN_DELIVERY D ON D.VHIDX = R.VHIDX WHERE D.DELIVERY_OPTION IN (2, 3) AND " + group);
        if (delivery != null) {
            trans.setAttribute("store_despatch", "1").addContent(delivery);
        }
        Element person = person(trans.getAttributeValue("clientidx"));
        trans.removeAttribute("clientidx");
        if (person != null) {
            trans.addContent(person);
        }
        // an invoice is its customer's, whose contact the person is
        if (person != null && person.getAttribute("custidx") != null && trans.getAttributeValue("tr_type").equals("556")) {
            trans.addContent(customer(person.getAttributeValue("custidx")));
        }
        rows(trans, "subtrans", "SELECT R.VHIDX, R.TRAND, R.TR_TYPE, NULLIF(R.LAYBY_CANCEL, 0) AS LAYBY_CANCEL, NULLIF(R.CUST_ORDER_COMPLETE, 0)"
                + " AS CUST_ORDER_COMPLETE, R.DOCKET_NUMBER, R.WIDX FROM RET_TRANH R WHERE R.\"ACTIVE\" = 1 AND " + group + " ORDER BY R.TRAND");
        grouped(trans, "payments", "tender", "SELECT R.VHIDX, R.TRAND, P.CASHOUT_AMOUNT, P.PAYMENT_NUMBER, P.VOUCH_TYPEIDX, P.EFTPOS_CARDTYPE,"
                + " P.EFTPOS_ACTYPE, P.ORIG_EXPIRY_DATE, P.EXPIRY_DATE, P.EFTPOS_STAN, P.EFTPOS_REFERENCE, P.EFTPOS_PROVIDER, P.PAYMENT_TYPEIDX,"
                + " P.PAYMENT_AMOUNT AS TEXT FROM RET_TRANH R JOIN RET_TRANP P ON P.VHIDX = R.VHIDX WHERE P.\"ACTIVE\" = 1 AND R.\"ACTIVE\" = 1 AND "
                + group + " ORDER BY R.TRAND, R.VHIDX, P.SEQUENCE_NUMBER");
        grouped(trans, "styles", "style", "SELECT R.VHIDX, R.TRAND, D.LINE_TYPE, D.QTY, D.DISCOUNT_PER, D.DISCOUNT_REASIDX AS REASONIDX, D.LINE_CODE,"
                + " D.TAXPER, D.PRICE, D.ORIG_PRICE, D.DESCRIP1, D.DESCRIP2, D.SKUIDX, D.VSHIDX, D.NET, D.GVNUM, D.VOUCHER_GATEWAY_IDX, D.GVGATE_ISDIGITAL,"
                + " D.GVGATE_REC_EMAIL, D.DELIVER_WIDX AS DELTO, D.PURCHASE_COST AS COST, D.RET_REASIDX, D.OVERRIDE_SREPIDX, D.ORIG_EXPIRY_DATE,"
                + " D.EXPIRY_DATE, D.POS_MKDMSGIDX, D.EXT_TAXRATE, D.TAKEN, D.PACKED, D.ORIG_VSHIDX, D.PROMOIDX, D.OLD_HELD_VALUE, D.GIFT_IDX,"
                + " D.TAX_DONOTREFRESH_FLAG, D.COUPON_IDX, D.PROMO_V FROM RET_TRANH R JOIN RET_TRAND D ON D.VHIDX = R.VHIDX WHERE R.\"ACTIVE\" = 1 AND "
                + group + " ORDER BY R.TRAND, R.VHIDX, D.SEQUENCE_NUMBER");
        for (Object styles : trans.getChildren("styles")) {
            for (Object child : ((Element) styles).getChildren()) {
                Element line = (Element) child;
                String type = line.getAttributeValue("line_type");
                boolean discount = "6".equals(type) || "7".equals(type);
                line.setName(discount ? "discount" : "style");
                line.setText(line.getAttributeValue(discount ? "discount_per" : "qty"));
                if (discount) {
                    line.setAttribute("loyalty", String.valueOf("7".equals(type)));
                } else {
                    line.removeAttribute("reasonidx");
                    line.addContent(Note.getNotes(n(line.getAttributeValue("vshidx")), "RET_TRAND", conn));
                }
                line.removeAttribute("line_type");
                line.removeAttribute("qty");
                line.removeAttribute("discount_per");
            }
        }
        return trans;
    }

    /** Adds the rows as lines under one group element per transaction (vhidx), as payments and styles are. */
    private void grouped(Element trans, String groupName, String lineName, String sql) throws SQLException {
        Element group = null;
        try (SqlQuery query = new SqlQuery(conn, sql)) {
            while (query.next()) {
                Element line = new Element(lineName);
                attrs(line, query);
                if (group == null || !group.getAttributeValue("vhidx").equals(line.getAttributeValue("vhidx"))) {
                    group = new Element(groupName).setAttribute("trand", line.getAttributeValue("trand")).setAttribute("vhidx", line.getAttributeValue("vhidx"));
                    trans.addContent(group);
                }
                line.removeAttribute("vhidx");
                line.removeAttribute("trand");
                group.addContent(line);
            }
        }
    }

    /** A purchase order (from the receipts against it), known by its pordidx; its widx is the supplier. */
    private Element purchaseOrder(String pordidx) throws SQLException {
        Element order = transaction("porder", "R.PORDIDX = ?", n(pordidx));
        if (order != null && order.getAttribute("supplieridx") != null) {
            order.setAttribute("widx", order.getAttributeValue("supplieridx"));
        }
        return order;
    }

    private static final String CARTON = "SELECT H.TRANS_NUMBER AS TRANNUM, (SELECT MIN(B.CODE) FROM BARCODE B WHERE B.SKUIDX = D.SKUIDX) AS BARCODE,"
            + " COALESCE(D.DESCRIP1, D.LINE_CODE, '') AS \"desc\", CAST(D.QTY AS INTEGER) AS QTY FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX"
            + " WHERE H.\"ACTIVE\" = 1 AND H.TR_TYPE = 249 AND H.SSCC = ?";

    /** The transfer lines packed in the carton of the SSCC. */
    private Element carton(String sscc) throws SQLException {
        Element skus = rows(new Element("skus"), "sku", CARTON, sscc);
        return skus.getChildren().isEmpty() ? null : new Element("carton").addContent(skus);
    }

    /**
     * A stock receipt's document: the carton of an SSCC (PC_), a transfer (TR_ and its T or D number), a purchase order (PO_ and its P
     * number) or a transfer or purchase order by its index; each field a child element, as StockTransaction reads it.
     */
    private Element newStockReceipt(String data) throws SQLException {
        String filter = data.substring(data.indexOf('@') + 1);
        String where = "H.VHIDX = ?";
        Object[] params = { n(filter) };
        if (filter.startsWith("PC_")) {
            where = "H.TR_TYPE = 249 AND H.SSCC = ?";
            params = new Object[] { filter.substring(3) };
        } else if (filter.startsWith("TR_")) {
            where = "H.TR_TYPE = 249 AND (H.TRANS_NUMBER = ? OR (SELECT W.STORENO FROM WHSE W WHERE W.WIDX = H.WIDX) || H.DOCKET_NUMBER = ?)";
            params = new Object[] { filter.substring(4), filter.substring(4) };
        } else if (filter.startsWith("PO_")) {
            where = "H.PORDIDX = ?";
            params = new Object[] { n(filter.substring(4)) };
        }
        Element document = new Element(filter.startsWith("PC_") ? "Carton" : "NonASNTransaction");
        try (SqlQuery query = new SqlQuery(conn, "SELECT FIRST 1 CASE WHEN H.PORDIDX IS NULL THEN 'TR' ELSE 'PO' END AS \"tranType\","
                + " COALESCE(H.TRANS_NUMBER, H.PORDIDX) AS \"tranNum\", H.VHIDX AS \"tranIdx\", COALESCE(H.SUPPLIERIDX, H.WIDX) AS \"fromIdx\","
                + " COALESCE(S.NAME, R.NAME) AS \"from\", C.NAME AS \"carrier\", COALESCE(H.CONNUM, H.NOTES2) AS \"conNote\", H.TRAND AS \"shipDate\","
                + " H.NOTES1 AS \"delIns\", H.SSCC AS \"sscc\", (SELECT MAX(I.TRAND) FROM RET_TRANH I WHERE I.TR_TYPE = 250 AND I.\"ACTIVE\" = 1"
                + " AND I.TRANS_NUMBER = H.TRANS_NUMBER AND I.FROM_WIDX = H.WIDX) AS \"lastReceivedTime\" FROM RET_TRANH H"
                + " LEFT JOIN SUPPLIER S ON S.SUPIDX = H.SUPPLIERIDX LEFT JOIN REFCODE R ON R.RCIDX = H.WIDX LEFT JOIN CARRIER C ON C.CARRIERIDX = H.CARRIERIDX"
                + " WHERE H.\"ACTIVE\" = 1 AND " + where + " ORDER BY H.TRAND", params)) {
            if (!query.next()) {
                return null;
            }
            fields(document, query);
        }
        if (filter.startsWith("PC_")) {
            // the ASN's cartons: those sent on the carton's transfer
            Element asn = new Element("cartonsInASN");
            try (SqlQuery query = new SqlQuery(conn, "SELECT C.SSCC FROM RET_TRANH C JOIN RET_TRANH H ON H.VHIDX = ? AND C.WIDX = H.WIDX"
                    + " AND C.TRANS_NUMBER = H.TRANS_NUMBER WHERE C.TR_TYPE = 249 AND C.\"ACTIVE\" = 1 AND C.SSCC IS NOT NULL ORDER BY C.SSCC",
                    n(document.getChildText("tranIdx")))) {
                while (query.next()) {
                    asn.addContent(new Element("sscc").setText(query.getString(1)));
                }
            }
            document.addContent(asn);
        }
        Element items = new Element("items");
        try (SqlQuery query = new SqlQuery(conn, "SELECT (SELECT MIN(B.CODE) FROM BARCODE B WHERE B.SKUIDX = D.SKUIDX) AS \"barcode\", D.SKUIDX AS \"skuidx\","
                + " D.QTY AS \"qty\", (SELECT COALESCE(SUM(E.QTY), 0) FROM RET_TRAND E JOIN RET_TRANH I ON I.VHIDX = E.VHIDX WHERE I.TR_TYPE = 250"
                + " AND I.\"ACTIVE\" = 1 AND I.TRANS_NUMBER = H.TRANS_NUMBER AND I.FROM_WIDX = H.WIDX AND E.SKUIDX = D.SKUIDX) AS \"prevReceivedQty\","
                + " H.VHIDX AS \"tranIdx\" FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX WHERE H.VHIDX = ? ORDER BY D.SEQUENCE_NUMBER",
                n(document.getChildText("tranIdx")))) {
            while (query.next()) {
                items.addContent(fields(new Element("item"), query));
            }
        }
        return document.addContent(items);
    }

    /** Adds the row's columns to the element as child elements of their names. */
    private static Element fields(Element element, SqlQuery sql) throws SQLException {
        for (int i = 1; i <= sql.getMetaData().getColumnCount(); i++) {
            element.addContent(new Element(sql.getMetaData().getColumnLabel(i)).setText(text(sql, i)));
        }
        return element;
    }

    /** The column's value as text, a date in the JDBC form; "" for null. */
    private static String text(SqlQuery sql, int column) throws SQLException {
        if (sql.getMetaData().getColumnType(column) == Types.TIMESTAMP && sql.getTimestamp(column) != null) {
            return sql.getTimestamp(column).toString();
        }
        return sql.getString(column) == null ? "" : sql.getString(column);
    }

    /** The colour's stock at every store, one sku element per size, as the stock enquiry reads it. */
    private Element stkEnquiry(String data) throws SQLException {
        Element enquiry = new Element("stkenquiry").setAttribute("clridx", arg(data, 0));
        Element whse = null;
        try (SqlQuery query = new SqlQuery(conn, "SELECT W.WIDX, K.SKUIDX, " + SOH + " AS SOH, (SELECT COALESCE(SUM(D.QTY), 0)" + MOVES + IN_TRANSIT
                + ") AS TRANSIT, (SELECT COALESCE(SUM(D.QTY), 0)" + MOVES + LAYBY + ") AS LAYBY, (SELECT COALESCE(SUM(D.QTY), 0)" + MOVES + RESERVED
                + ") AS RET_RESERVE, (SELECT COALESCE(SUM(D.QTY), 0)" + MOVES + CUST_ORDERS + ") AS CUSTORD, (SELECT COALESCE(SUM(D.PACKED), 0)" + MOVES
                + CUST_ORDERS + ") AS CUSTORDPACKED, (SELECT COALESCE(SUM(D.QTY), 0)" + MOVES + PURCH_ORDERS + ") AS PURO, (SELECT COALESCE(SUM(D.QTY), 0)"
                + MOVES + TRANS_PENDING + ") AS TRANS_PENDING, 0 AS STK_PLANNED_PROD"
                + " FROM WHSE W JOIN REFCODE R ON R.RCIDX = W.WIDX AND R.RGIDX = 7 AND R.\"ACTIVE\" = 1 JOIN SKU K ON K.CLRIDX = ? AND K.\"ACTIVE\" = 1"
                + " ORDER BY W.WIDX, K.SIZESEQ", n(arg(data, 0)))) {
            while (query.next()) {
                if (whse == null || !whse.getAttributeValue("widx").equals(query.getString(1))) {
                    whse = new Element("whse").setAttribute("widx", query.getString(1));
                    enquiry.addContent(whse);
                }
                Element sku = new Element("sku");
                attrs(sku, query);
                sku.removeAttribute("widx");
                whse.addContent(sku);
            }
        }
        return enquiry;
    }

    /** The transactions behind a stock figure of a sku at a store: in transit to it, its laybys or its customer orders. */
    private Element stkTrans(String data) throws SQLException {
        Map<String, String> kinds = Map.of("IN_TRANSIT", IN_TRANSIT, "LAYBY", LAYBY, "CUST_ORDERS", CUST_ORDERS);
        Element stkTrans = new Element("stktrans");
        if (!kinds.containsKey(arg(data, 2))) {
            return stkTrans;
        }
        return rows(stkTrans, "substktrans", "SELECT R.CODE, H.TRAND, H.CARRIERIDX AS CARRIER, COALESCE(H.CONNUM, H.NOTES2) AS CONNUM, D.QTY,"
                + " H.TRANS_NUMBER, H.LAYBY_DUE FROM WHSE W JOIN SKU K ON K.SKUIDX = ? JOIN RET_TRAND D ON D.SKUIDX = K.SKUIDX JOIN RET_TRANH H"
                + " ON H.VHIDX = D.VHIDX LEFT JOIN REFCODE R ON R.RCIDX = H.WIDX WHERE W.WIDX = ? AND H.\"ACTIVE\" = 1 AND " + kinds.get(arg(data, 2))
                + " ORDER BY H.TRAND", n(arg(data, 0)), n(arg(data, 1)));
    }

    /** A search's SQL run as it is: one row element per row, one child per column (BJTextField reads the children in order). */
    private Element general(String sql) throws SQLException {
        Element rows = new Element("rows");
        try (SqlQuery query = new SqlQuery(conn, sql)) {
            while (query.next()) {
                Element row = new Element("row");
                for (int i = 1; i <= query.getMetaData().getColumnCount(); i++) {
                    row.addContent(new Element("col").setText(text(query, i)));
                }
                rows.addContent(row);
            }
        }
        return rows;
    }
}
