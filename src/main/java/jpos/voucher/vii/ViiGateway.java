package jpos.voucher.vii;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.bind.JAXBException;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.voucher.GatewayVoucher;
import jpos.voucher.IVoucherGateway;
import jpos.voucher.VoucherGatewayException;

import org.jdom.Element;

/**
 * A class for issuing, checking and redeeming vouchers through the VII interface.
 * @implements IVoucherGateway
 */
public class ViiGateway implements IVoucherGateway
{
    /**
     * Response code from API indicating success
     */
    public static final String RESPONSE_CODE_OK = "0";

    /**
     * Response code from API indicating insufficient funds on the gift voucher
     */
    public static final String RESPONSE_CODE_INSUFFICIENT_FUNDS = "5";

    /**
     * Response code from API indicating non-existing gift voucher number
     */
    public static final String RESPONSE_CODE_INVALID_NUMBER = "6";

    /**
     * Response code from API indicating incorrect pin.
     */
    public static final String RESPONSE_CODE_INVALID_PIN = "9";

    ////////////////////////////////////////////////////////////////////////////////
    // Response status returned from VII, and the corresponding Status to return //
    //////////////////////////////////////////////////////////////////////////////
    private static final String STATUS_NOT_ISSUED = "0";
    private static final String STATUS_ACTIVE = "1";
    private static final String STATUS_EXPIRED = "2";
    private static final String STATUS_SUSPENDED = "3";
    private static final String STATUS_CANCELLED = "4";

    ////////////////////////////////////////////
    // Values used for the REQUEST_TYPE field //
    ////////////////////////////////////////////
    private static final String REQUEST_TYPE_LOAD = "LOAD";
    private static final String REQUEST_TYPE_REDEMPTION = "REDEMPTION";
    private static final String REQUEST_TYPE_NEW = "NEWORDER";

    ////////////////////////////////////////////////////////
    // Constants for configuring the background retry job //
    ////////////////////////////////////////////////////////
    private static final int RETRY_INTERVAL_MILLISECONDS = 5 * 60 * 1000;
    /**
     * This is 24 hours in milliseconds, 86,400,000. The product is computed in int, which it fits,
     * and then widened to long.
     */
    private static final long RETRY_MAX_MILLISECONDS = 24 * 60 * 60 * 1000;

    //////////////////////////////////////////////////////////
    // The following fields are initialised in constructor: //
    // - api: the interface to the VII API                  //
    // - config: the configuration required to use the API  //
    // - retryTimer: the timer for transactions retry       //
    //////////////////////////////////////////////////////////
    private ViiApi api;
    private ViiConfig config;
    private Timer retryTimer;

    ////////////////////////////////////////////////////////////////////
    // Connections to the database for main thread and background one //
    ////////////////////////////////////////////////////////////////////
    private Connection mainConnection;
    private Connection backgroundConnection;

    ///////////////////////////////////////////////////////////////
    // Is used to apply synchronisation on the retry job itself, //
    // so it cannot run at the same time as close                //
    ///////////////////////////////////////////////////////////////
    private Object retryLock = new Object();

    // Specify if any gift vouchers can be ordered digitally
    private boolean _hasDigital = false;
    private boolean _isNameRequired = true;

    public boolean getIsNameRequired()
    {
        return _isNameRequired;
    }

    public void setisNameRequried ( boolean value ) { _isNameRequired = value; }

    /**
     * Initialises a new ViiGateway instance, loading configuration via the online query
     * and verifying the store with the API.
     * @param gatewayIdx - the IDX of the VII Card Gateway to use.
     * @throws VoucherGatewayException If there's an error verifying the store
     */
    public ViiGateway (long gatewayIdx) throws VoucherGatewayException
    {
        // Order matters: the API needs the config, and the store is verified before initialise
        // opens connections and starts the retry timer. A rejected store therefore leaves neither
        // behind.
        this.config = LoadConfig(gatewayIdx);
        this.api = new ViiApi(this.config);
        verifyStore();
        initialise(SP.sParams.tillnum);
    }

    /**
     * Reads the gateway settings from the gift_voucher_api online query. Its parameter is
     * gatewayIdx and store idx joined by a comma, for example "3,12".
     */
    private ViiConfig LoadConfig (long gatewayIdx) throws VoucherGatewayException
    {
        ViiConfig config = new ViiConfig();

        Element onlineQueryResult = SP.sParams.OnlineQueryProvider.getOnlineQuery("gift_voucher_api", String.valueOf(gatewayIdx)+","+String.valueOf(SP.sParams.getStoreIdx()), false).getXML();
        // A null result, or a root element with any other name, is reported as an error carrying
        // the result's error_msg.
        if (onlineQueryResult != null && "gift_voucher_api".equals(onlineQueryResult.getName()))
        {
            config.setUrl(onlineQueryResult.getAttributeValue("api_url"));

            // Store details
            config.setStoreId(onlineQueryResult.getAttributeValue("api_store_id"));
            config.setStoreGroupId(onlineQueryResult.getAttributeValue("api_store_group_id"));

            // Credentials
            config.setUsername(onlineQueryResult.getAttributeValue("api_username"));
            config.setPassword(onlineQueryResult.getAttributeValue("api_password"));

            // Value bounds
            config.setMinValue(Double.parseDouble(onlineQueryResult.getAttributeValue("api_min_value") != null ? onlineQueryResult.getAttributeValue("api_min_value") : "0"));
            // A missing minimum or maximum becomes 0.
            config.setMaxValue(Double.parseDouble(onlineQueryResult.getAttributeValue("api_max_value") != null ? onlineQueryResult.getAttributeValue("api_max_value") : "0"));

            // Digital settings are read only when has_digital is "1". Otherwise the digital config
            // stays unset and hasDigitalVouchers returns false.
            if (onlineQueryResult.getAttributeValue("has_digital").equals("1"))
            {
                this._hasDigital = true;
                ViiDigitalConfig digitalConfig = new ViiDigitalConfig();
                digitalConfig.setUsername(onlineQueryResult.getAttributeValue("dig_api_username"));
                digitalConfig.setPassword(onlineQueryResult.getAttributeValue("dig_api_password"));
                digitalConfig.setUrl(onlineQueryResult.getAttributeValue("dig_api_url").trim());

                digitalConfig.setMailOrderBin(onlineQueryResult.getAttributeValue("dig_api_mail_order_bin"));
                digitalConfig.setCardDesign(onlineQueryResult.getAttributeValue("dig_api_card_design"));
                digitalConfig.setSourceId(onlineQueryResult.getAttributeValue("dig_api_source_id"));

                //Digital Value bounds
                digitalConfig.setMinValue(Double.parseDouble(onlineQueryResult.getAttributeValue("dig_api_min_value") != null ? onlineQueryResult.getAttributeValue("dig_api_min_value") : "0"));
                digitalConfig.setMaxValue(Double.parseDouble(onlineQueryResult.getAttributeValue("dig_api_max_value") != null ? onlineQueryResult.getAttributeValue("dig_api_max_value") : "0"));

                // Refunds
                digitalConfig.setDigitalRefundCardDesign(onlineQueryResult.getAttributeValue("dig_refund_card_design"));
                digitalConfig.setDigitalRefundBarcode(onlineQueryResult.getAttributeValue("dig_refund_product_barcode"));
                digitalConfig.setDigitalRefundProductIdx(onlineQueryResult.getAttributeValue("dig_refund_product_idx"));
                config.setDigitalConfig(digitalConfig);
            }
        }
        else
        {
            throw new VoucherGatewayException("vii_online_query_error", "\n", XMLUtils.getValue(onlineQueryResult, "error_msg"));
        }
        return config;
    }

    /**
     * Issues (in VII) a new gift voucher with the given number, load amount and reference.
     * @param vhidx The IDX of the voucher header.
     * @param vshidx The IDX of the voucher detail.
     * @param cardNumber The card number to issue.
     * @param amount The amount to load.
     * @param reference The tillnum, acc number & so on; to be added to API request.
     * @throws VoucherGatewayException If the request fails and cannot be deferred.
     * @return a GatewayVoucher instance with the results of the issue.
     */
    @Override
    public GatewayVoucher loadVoucher (long vhidx, long vshidx, String cardNumber, double amount, String reference) throws VoucherGatewayException
    {
        // Create request, and log it to DB in case of a crash etc
        LoadRequest request = new LoadRequest (config, cardNumber, amount, reference);
        String requestIdx = logRequest(vhidx, vshidx, request, amount);

        // Setup result
        GatewayVoucher voucher = new GatewayVoucher(this, cardNumber);
        voucher.setGatewayTransactionId(request.getTransactionId());
        voucher.setReference(reference);

        try
        {
            // Call API to load card
            LoadResponse response = api.LoadGiftVoucher(request);
            checkResponse(response);

            // Update and return result
            logSuccess(requestIdx);
            voucher.setAuthCode(response.getAuthCode());
            voucher.setReceiptNumber(response.getReceiptNumber());
            // The balance VII reports after the load becomes the voucher's original amount.
            voucher.setOriginalAmount(response.getAvailableBalance());
            voucher.setIssueDate(response.getIssuanceDate());
            voucher.setExpiryDate(response.getExpiryDate());
            return voucher;
        }
        catch (ViiApiException e)
        {
            // requiresUndo means the outcome in VII is unknown, and the row stays in progress.
            logFailure(requestIdx, e.getMessage(), e.requiresUndo());

            if (e.requiresUndo() == false)
                throw e;

            // If a background retry is needed, update the transaction that's in-progress
            // The request can now be reprocessed in the background - marking as a deferred response
            try
            {
                this.markForRetry(requestIdx, request);
            }
            catch (SQLException | JAXBException ex)
            {
                PosUtils.logError(ex);
                // If the retry cannot be recorded, the caller gets an error rather than a deferred
                // voucher.
                throw new VoucherGatewayException("vii_gateway_exception", e.getMessage());
            }
            // A deferred voucher carries no VII data. The requested amount is reported as the
            // original amount until the background retry writes the values returned by VII into
            // RET_TRAND.
            voucher.setDeferred(true);
            voucher.setAuthCode(null);
            voucher.setReceiptNumber(null);
            voucher.setOriginalAmount(amount);
            voucher.setIssueDate(null);
            voucher.setExpiryDate(null);
            return voucher;
        }
    }

    /**
     * Orders a voucher.
     * @param vhidx The IDX of the voucher header.
     * @param vshidx The IDX of the voucher detail.
     * @param recipientName The name of the intended recipient of the voucher.
     * @param recipientSurname The surname of the intended recipient of the voucher.
     * @param recipientEmail The recipient's email address to send the activation pin to.
     * @param message Optional message line for the gift voucher
     * @param amount The amount to order.
     * @param reference The till/store/acc number & so on; to be added to API request.
     * @param quantity is the quantity ordered
     * @throws VoucherGatewayException If there's an error
     * @return a GatewayVoucher instance with the reference to the number ordered.
     */
    @Override
    public GatewayVoucher orderVoucher(long vhidx, long vshidx, String recipientName, String recipientSurname, String recipientEmail, String message, double amount, String reference, double quantity) throws VoucherGatewayException
    {
        // Delegates as an order that is not a refund.
        return orderVoucher(vhidx, vshidx, recipientName, recipientSurname, recipientEmail, message, amount, reference, quantity, false);
    }

    /**
     * Orders a voucher configured for refunds.
     * @param orderItems containing the details of the returned vouchers (Name, Email and Price)
     * @param salesRepFirstName of the staff member who processed the initial voucher sale
     * @param salesRepSurname of the staff member who processed the initial voucher sale
     * @throws VoucherGatewayException if there's a problem calling the Gift voucher API
     * @throws ViiApiException is the requests fail
     * @return a GatewayVoucher for the ordered vouchers, or null if there are no order items
     */
    public GatewayVoucher orderVoucher(List<ViiOrderItem> orderItems, String salesRepFirstName, String salesRepSurname) throws VoucherGatewayException {
        // A null or empty list sends nothing and returns null.
        if(orderItems != null && !orderItems.isEmpty()) {
            // Create request, and log it to DB in case of a crash etc
            NewOrderRequest request = new NewOrderRequest(config, orderItems, salesRepFirstName, salesRepSurname);
            // The whole order is logged against the first item's header, detail and gross amount.
            String requestIdx = logRequest(orderItems.get(0).getVhidx(), orderItems.get(0).getVshidx(), request, orderItems.get(0).getGross());

            // Setup result
            GatewayVoucher voucher = new GatewayVoucher(this, "");
            voucher.setGatewayTransactionId(request.getTransactionId());

            try {
                // Call API to order voucher
                NewOrderResponse response = api.NewGiftVoucher(request);
                checkResponse(response);

                voucher.setReference(response.getSourceReference());
                voucher.setReceiptNumber(response.getViiOrderNumber());
                voucher.setPin(response.getActivationPin());
                voucher.setQuantityOrdered(response.getQuantityOrdered());
                return voucher;
            } catch (ViiApiException e) {
                logFailure(requestIdx, e.getMessage(), e.requiresUndo());

                if (e.requiresUndo() == false)
                    throw e;

                // If a background retry is needed, update the transaction that's in-progress
                // The request can now be reprocessed in the background - marking as a deferred response
                try {
                    this.newOrderMarkForRetry(requestIdx, request);
                }
                catch (SQLException | JAXBException ex) {
                    PosUtils.logError(ex);
                    // If the retry cannot be recorded, the caller gets an error rather than a
                    // deferred voucher.
                    throw new VoucherGatewayException("vii_gateway_exception", e.getMessage());
                }
                voucher.setDeferred(true);
                voucher.setReference(null);
                voucher.setReceiptNumber(null);
                voucher.setPin(null);
                voucher.setQuantityOrdered(null);
                return voucher;
            }
        }
        return null;
    }

    /**
     * Orders a voucher, optionally configured for refunds.
     * @param isRefund Whether the voucher is ordered for a refund
     * @return a GatewayVoucher instance with the reference to the number ordered.
     * @throws VoucherGatewayException If there's an error
     */
    @Override
    public GatewayVoucher orderVoucher(long vhidx, long vshidx, String recipientName, String recipientSurname, String recipientEmail, String message, double amount, String reference, double quantity, boolean isRefund) throws VoucherGatewayException
    {
        // Create request, and log it to DB in case of a crash etc
        NewOrderRequest request = new NewOrderRequest (config, recipientName, recipientSurname, recipientEmail, message, amount, reference, quantity, isRefund);
        String requestIdx = logRequest(vhidx, vshidx, request, amount);

        // Setup result
        GatewayVoucher voucher = new GatewayVoucher(this, "");
        voucher.setGatewayTransactionId(request.getTransactionId());
        voucher.setReference(reference);

        try
        {
            // Call API to order voucher
            NewOrderResponse response = api.NewGiftVoucher(request);
            checkResponse(response);

            // Update and return result
            logSuccess(requestIdx);
            // On success the caller's reference is replaced by the source reference from VII. A
            // deferred order reports no reference.
            voucher.setReference(response.getSourceReference());
            voucher.setReceiptNumber(response.getViiOrderNumber());
            voucher.setPin(response.getActivationPin());
            voucher.setQuantityOrdered(response.getQuantityOrdered());

            return voucher;
        }
        catch (ViiApiException e)
        {
            logFailure(requestIdx, e.getMessage(), e.requiresUndo());

            if (e.requiresUndo() == false)
                throw e;

            // If a background retry is needed, update the transaction that's in-progress
            // The request can now be reprocessed in the background - marking as a deferred response
            try
            {
                this.newOrderMarkForRetry(requestIdx, request);
            }
            catch (SQLException | JAXBException ex)
            {
                PosUtils.logError(ex);
                // If the retry cannot be recorded, the caller gets an error rather than a deferred
                // voucher.
                throw new VoucherGatewayException("vii_gateway_exception", e.getMessage());
            }
            voucher.setDeferred(true);
            voucher.setReference(null);
            voucher.setReceiptNumber(null);
            voucher.setPin(null);
            voucher.setQuantityOrdered(null);
            return voucher;
        }
    }

    /**
     * Checks the balance of the voucher with the given number.
     * @param cardNumber The gift voucher number.
     * @param pin The PIN number.
     * @return The balance of the card.
     */
    @Override
    public GatewayVoucher getBalance (String cardNumber, String pin) throws VoucherGatewayException
    {
        // The request object only supplies the transaction id, because the API call takes the
        // number and PIN directly.
        CheckBalanceRequest request = new CheckBalanceRequest(config, cardNumber,pin);
        GatewayVoucher voucher = new GatewayVoucher(this, cardNumber);
        voucher.setGatewayTransactionId(request.getTransactionId());

        // Balance checks are neither logged to VII_REQUEST nor retried, and any failure goes
        // straight to the caller.
        CheckBalanceResponse response = api.CheckCardBalance(cardNumber, pin);
        checkResponse(response);

        voucher.setAuthCode(response.getAuthCode());
        voucher.setSerialNumber(response.getSerialNumber());
        // The available balance is reported as the original amount.
        voucher.setOriginalAmount(response.getAvailableBalance());
        voucher.setIssueDate(response.getIssuanceDate());
        voucher.setExpiryDate(response.getExpiryDate());
        voucher.setCardStatus(response.getCardStatusId());

        return voucher;
    }

    /**
     * Redeems (in VII) a voucher with the given number, load amount and reference.
     * @param vhidx The IDX of the voucher header.
     * @param vshidx The IDX of the voucher detail.
     * @param cardNumber The card number of the voucher to redeem.
     * @param pin The PIN number.
     * @param amount The amount to redeem.
     * @param reference The tillnum, acc number & so on; to be added to API request.
     * @throws VoucherGatewayException If the redemption fails.
     * @return A GatewayVoucher with the results of the redemption.
     */
    @Override
    public GatewayVoucher redeemVoucher (long vhidx, long vshidx, String cardNumber, String pin, double amount, String reference) throws VoucherGatewayException
    {
        RedemptionRequest request = new RedemptionRequest(config, cardNumber, pin, amount, reference);
        String requestIdx = logRequest(vhidx, vshidx, request , amount);
        GatewayVoucher voucher = new GatewayVoucher(this, cardNumber);
        voucher.setGatewayTransactionId(request.getTransactionId());
        voucher.setReference(reference);

        try
        {
            RedemptionResponse response = api.RedeemGiftVoucher(request);
            checkResponse(response);

            // Update and return result
            logSuccess(requestIdx);
            voucher.setAuthCode(response.getAuthCode());
            voucher.setOriginalAmount(response.getAvailableBalance());
            voucher.setSettlementDate(response.getSettlementDate());
            voucher.setReceiptNumber(response.getReceiptNumber());
            voucher.setExpiryDate(response.getExpiryDate());
            return voucher;
        }
        catch (ViiApiException e)
        {
            logFailure(requestIdx, e.getMessage(), e.requiresUndo());

            // Undo the transaction here if necessary, before allowing the POS to continue
            if (e.requiresUndo())
            {
                try
                {
                    // A redemption with an unknown outcome is undone at once, and finalise is true
                    // so IN_PROGRESS is cleared. It is never retried. If the undo call fails,
                    // NEEDS_UNDO = 1 passes it to the background job. The original exception is
                    // rethrown either way.
                    undoRequest(mainConnection, requestIdx, cardNumber, request.getTransactionId(), true);
                }
                catch (SQLException ex)
                {
                    PosUtils.logError(ex);
                }
            }
            throw e;
        }
    }

    /**
     * Undoes (in VII) a redemption that has not yet been confirmed to the POS.
     * @param vhidx The IDX of the voucher header.
     * @param vshidx The IDX of the voucher detail.
     * @param voucher The object returned by redeemVoucher for the transaction to undo.
     */
    @Override
    public void cancelRedemption (long vhidx, long vshidx, GatewayVoucher voucher)
    {
        try
        {
            // The row is found by header, detail, card number and transaction id. If none matches,
            // the undo is still sent to VII, but the update then compares IDX with NULL and
            // changes no row. Database errors are only logged.
            undoRequest(mainConnection, vhidx, vshidx, voucher.getNumber(), voucher.getGatewayTransactionId(), true);
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }

    /**
     * @return The minimum value that can be sold on a voucher
     */
    @Override
    public double getMinValue() {
        return this.config.getMinValue();
    }

    /**
     * @return The maximum value that can be sold on a voucher
     */
    @Override
    public double getMaxValue() {
        return this.config.getMaxValue();
    }

    /**
     * Meaningful only when has_digital was "1" at load time, since the digital config is set only
     * then.
     */
    public String getDigitalRefundBarcode()
    {
        return this.config.getDigitalConfig().getDigitalRefundBarcode();
    }

    /**
     * Verifies the Store with head office, and throws if there's a problem
     * @throws VoucherGatewayException If the Store Id is incorrect, inactive or unauthorised
     */
    private void verifyStore() throws VoucherGatewayException {
        // Call out to the verifyStores API to ensure this ID is correct
        VerifyStoreResponse response = null;
        try {
            response = api.VerifyStore();
        } catch (ViiApiException e) {
            throw new VoucherGatewayException("vii_verify_store_error", "\n", e.getMessage(), "");
        }

        // A reply with any code other than OK is rejected with the message from VII and the
        // contact-head-office text.
        if(!RESPONSE_CODE_OK.equals(response.getResponseCode()))
            throw new VoucherGatewayException("vii_verify_store_error", "\n", response.getResponseMessage(), MessageFormat.format(SP.getRS("vii_contact_head_office"),(Object)"\n"));
    }

    /**
     * Cancels all previous requests in the transaction
     * @param vhidx - the header ID of the transaction which was cancelled
     */
    @Override
    public void cancelAllLoadRequests (long vhidx)
    {
        try (SqlQuery qry = new SqlQuery(mainConnection, "SELECT IDX, VOUCHER_NUMBER, TRANSACTION_ID, UNDONE_FLAG FROM VII_REQUEST WHERE VHIDX = ? AND REQUEST_TYPE = ? AND IN_PROGRESS = 1", vhidx, REQUEST_TYPE_LOAD))
        {
            while (qry.next())
            {
                // Rows already undone are not sent to VII again. A failed undo sets NEEDS_UNDO =
                // 1, and once the update below clears IN_PROGRESS the background job retries it. A
                // database error ends the whole loop.
                if (qry.getBoolean("UNDONE_FLAG") == false)
                {
                    // Undo the request now; IN_PROGRESS is cleared by the update below
                    undoRequest (mainConnection,
                            qry.getString("IDX"),
                            qry.getString("VOUCHER_NUMBER"),
                            qry.getString("TRANSACTION_ID"),
                            false);
                }
                // Clearing NEEDS_RETRY and RETRY_TEMPLATE stops a deferred load from being sent
                // again after the cancel.
                SqlQuery.executeUpdate(mainConnection,
                        "UPDATE VII_REQUEST SET IN_PROGRESS = NULL, NEEDS_RETRY = NULL, RETRY_TEMPLATE = NULL WHERE IDX = ?",
                        qry.getString("IDX"));
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }

    /**
     * Cancels all previous new order requests in the transaction
     * @param vhidx - the header ID of the transaction which was cancelled
     */
    @Override
    public void cancelNewOrderRequests(long vhidx)
    {
        try (SqlQuery qry = new SqlQuery(mainConnection, "SELECT IDX, VOUCHER_NUMBER, TRANSACTION_ID, UNDONE_FLAG FROM VII_REQUEST WHERE VHIDX = ? AND REQUEST_TYPE = ? AND IN_PROGRESS = 1", vhidx, REQUEST_TYPE_NEW))
        {
            while (qry.next())
            {
                if (qry.getBoolean("UNDONE_FLAG") == false)
                {
                    // Undo the request now; IN_PROGRESS is cleared by the update below
                    undoRequest (mainConnection,
                            qry.getString("IDX"),
                            qry.getString("VOUCHER_NUMBER"),
                            qry.getString("TRANSACTION_ID"),
                            false);
                }
                // Clearing NEEDS_RETRY and RETRY_TEMPLATE stops a deferred order from being sent
                // again after the cancel.
                SqlQuery.executeUpdate(mainConnection,
                        "UPDATE VII_REQUEST SET IN_PROGRESS = NULL, NEEDS_RETRY = NULL, RETRY_TEMPLATE = NULL WHERE IDX = ?",
                        qry.getString("IDX"));
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }

    /**
     * Clears the in-progress flag of the confirmed requests in the transaction,
     * and marks the unconfirmed ones as needing to be undone.
     */
    @Override
    public void finaliseTransaction(long vhidx)
    {
        // Loads and new orders count as confirmed when their RET_TRAND line is active, and
        // redemptions when their RET_TRANP line is. A missing line gives 0 and so counts as
        // unconfirmed. The query reads through SP.sParams.conn, while the updates go through
        // mainConnection.
        try(SqlQuery qry = new SqlQuery(SP.sParams.conn,
                "SELECT R.IDX, COALESCE(D.\"ACTIVE\", 0) AS CONFIRMED " +
                        "FROM VII_REQUEST R LEFT JOIN RET_TRAND D ON R.VSHIDX = D.VSHIDX " +
                        "WHERE R.VHIDX = ? AND R.REQUEST_TYPE IN (?,?) AND R.IN_PROGRESS = 1 " +
                        "UNION ALL " +
                        "SELECT R.IDX, COALESCE(P.\"ACTIVE\", 0) AS CONFIRMED " +
                        "FROM VII_REQUEST R LEFT JOIN RET_TRANP P ON R.VSHIDX = P.VSHIDX " +
                        "WHERE R.VHIDX = ? AND R.REQUEST_TYPE = ? AND R.IN_PROGRESS = 1",
                vhidx, REQUEST_TYPE_LOAD, REQUEST_TYPE_NEW, vhidx, REQUEST_TYPE_REDEMPTION))
        {
            while (qry.next())
            {
                if (qry.getBoolean("CONFIRMED") == true)
                {
                    // Only IN_PROGRESS is cleared. A confirmed row that still carries NEEDS_RETRY
                    // becomes visible to the background job from here on.
                    SqlQuery.executeUpdate(mainConnection,
                            "UPDATE VII_REQUEST SET IN_PROGRESS = NULL WHERE IDX = ?" ,
                            qry.getString("IDX"));
                }
                else {
                    // An unconfirmed row is queued for undo unless VII already undid it, and any
                    // pending retry is dropped.
                    SqlQuery.executeUpdate(mainConnection,
                            "UPDATE VII_REQUEST SET NEEDS_UNDO = CASE WHEN UNDONE_FLAG = 1 THEN NULL ELSE 1 END, NEEDS_RETRY = NULL, RETRY_TEMPLATE = NULL, IN_PROGRESS = NULL WHERE IDX = ?" ,
                            qry.getString("IDX"));
                }
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }

    /**
     * Creates a new VII_REQUEST entry.
     * @throws VoucherGatewayException If creating a new record fails
     * @return The IDX of the VII_REQUEST that has been inserted.
     */
    private String logRequest (long vhidx, long vshidx, Request request, double amount) throws VoucherGatewayException
    {
        try
        {
            String requestType;
            String voucherNumber;
            // The request type decides both the REQUEST_TYPE value and which card number is
            // stored. Any other Request subclass throws IllegalStateException, which the
            // SQLException handler here does not catch.
            if(request instanceof LoadRequest) {
                requestType = REQUEST_TYPE_LOAD;
                voucherNumber = ((LoadRequest)request).getCardNumber();
            }
            else if (request instanceof RedemptionRequest) {
                requestType = REQUEST_TYPE_REDEMPTION;
                voucherNumber = ((RedemptionRequest) request).getCardNumber();
            }
            else if(request instanceof NewOrderRequest) {
                requestType = REQUEST_TYPE_NEW;
                voucherNumber = ((NewOrderRequest) request).getCardNumber();
            }
            else
                throw new IllegalStateException("Request must be either Load or Redemption");

            // Make sure all previous requests for the transaction pass through the background process
            SqlQuery.executeUpdate(mainConnection,
                    "UPDATE VII_REQUEST SET NEEDS_UNDO = CASE WHEN UNDONE_FLAG = 1 THEN NULL ELSE 1 END, NEEDS_RETRY = NULL, RETRY_TEMPLATE = NULL, IN_PROGRESS = NULL " +
                            "WHERE VHIDX = ? AND VSHIDX = ? AND REQUEST_TYPE = ? AND IN_PROGRESS = 1",
                    vhidx, vshidx, requestType);

            // The row is written with IN_PROGRESS = 1 and SUCCESS_FLAG = -1 before the API is
            // called, so a crash during the call leaves a row for cleanUpInProgressRequests to
            // settle on the next start. SUCCESS_FLAG later becomes 1 on success or 0 on a known
            // failure, and stays -1 when the outcome is unknown. Any earlier in-progress row for
            // the same header, detail and type has just been released above and queued for undo
            // unless already undone.
            try (SqlQuery qry = new SqlQuery(mainConnection,
                    "INSERT INTO VII_REQUEST(IDX, REQUEST_TIME, TILLNAME," +
                            " VHIDX, VSHIDX," +
                            "  TRANSACTION_ID, VOUCHER_NUMBER, AMOUNT, REQUEST_TYPE, IN_PROGRESS, SUCCESS_FLAG)" +
                            " VALUES(GEN_ID(XVII_REQUEST, 1), CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?, ?, 1, -1) RETURNING IDX",
                    SP.sParams.tillnum, vhidx, vshidx,
                    request.getTransactionId(), voucherNumber, amount,
                    requestType))
            {
                qry.next();
                return qry.getString("IDX");
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
            throw new VoucherGatewayException("vii_gateway_exception", e.getMessage());
        }
    }

    /**
     * Looks up the VII_REQUEST for the specified transaction, and undoes it.
     */
    private boolean undoRequest (Connection conn, long vhidx, long vshidx, String voucherNumber, String transactionId, boolean finalise) throws SQLException {
        String idx = null;
        try (SqlQuery qry = new SqlQuery(conn,
                "SELECT IDX FROM VII_REQUEST WHERE VHIDX = ? AND VSHIDX = ? AND VOUCHER_NUMBER = ? AND TRANSACTION_ID = ?",
                vhidx, vshidx, voucherNumber, transactionId))
        {
            if (qry.next())
                idx = qry.getString("IDX");
        }
        return undoRequest(conn, idx, voucherNumber, transactionId, finalise);
    }

    /**
     * Undoes the request in VII and records the outcome in the database.
     * @return true if the undo succeeded
     */
    private boolean undoRequest (Connection conn, String requestIdx, String voucherNumber, String transactionId, boolean finalise) throws SQLException {

        // With finalise true the row also leaves the in-progress state. The background job passes
        // false because its rows are already out of it. UNDO_ATTEMPTS counts every attempt,
        // whether it succeeds or not.
        String finaliseClause = finalise ? "IN_PROGRESS = NULL, " : "";
        try
        {
            // Undo in VII
            api.Undo(voucherNumber, transactionId);
            // If successful, record it in the DB
            SqlQuery.executeUpdate(conn,
                    "UPDATE VII_REQUEST SET " + finaliseClause + "UNDO_ATTEMPTS = COALESCE(UNDO_ATTEMPTS, 0) + 1, NEEDS_UNDO = NULL, UNDONE_FLAG = 1 WHERE IDX = ? ",
                    requestIdx);
            return true;
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Any failure other than a database error, including an API error, is recorded with
            // NEEDS_UNDO = 1 so the background job tries again. The message is cut to 4000
            // characters. Database errors go to the caller instead.
            SqlQuery.executeUpdate(conn,
                    "UPDATE VII_REQUEST SET " + finaliseClause + "UNDO_ATTEMPTS = COALESCE(UNDO_ATTEMPTS, 0) + 1, NEEDS_UNDO = 1, UNDO_RETRY_ERROR = ? WHERE IDX = ? ",
                    StringUtils.truncate(e.getMessage(), 4000), requestIdx);
            return false;
        }
    }

    /**
     * Marks the request to be retried by the background process.
     */
    private void markForRetry (String requestIdx, LoadRequest request) throws SQLException, JAXBException {
        // This only stores the template, and the row keeps IN_PROGRESS = 1, so the background job
        // ignores it for now. If finaliseTransaction finds the line confirmed, it clears
        // IN_PROGRESS but keeps NEEDS_RETRY, and the retry then runs. If the line is not
        // confirmed, NEEDS_RETRY is dropped and an undo is queued instead.
        String retryTemplate = request.generateRetryTemplate();
        // For retries, background connection handles it
        SqlQuery.executeUpdate(mainConnection,
                "UPDATE VII_REQUEST SET NEEDS_RETRY = 1, RETRY_TEMPLATE = ? WHERE IDX = ?",
                retryTemplate, requestIdx);
    }

    private void newOrderMarkForRetry (String requestIdx, NewOrderRequest request) throws SQLException, JAXBException {
        String retryTemplate = request.generateRetryTemplate();
        // For retries, background connection handles it
        SqlQuery.executeUpdate(mainConnection,
                "UPDATE VII_REQUEST SET NEEDS_RETRY = 1, RETRY_TEMPLATE = ? WHERE IDX = ?",
                retryTemplate, requestIdx);
    }

    /**
     * Retries a request from its stored retry template.
     * @return true if the retry succeeded
     * @throws SQLException
     */
    private boolean retryTransaction (Connection conn, String requestIdx, String requestType, long vshidx, String requestTemplate) throws SQLException
    {
        try
        {
            if (REQUEST_TYPE_LOAD.equals(requestType)) {
                LoadRequest request = XmlSerialiser.deserialise(LoadRequest.class, requestTemplate);
                // The stored template is turned back into a request and given this gateway's
                // current config before it is sent.
                request.setConfig(this.config);

                LoadResponse response = api.LoadGiftVoucher(request);
                // A failure response throws here and lands in the generic catch below, so the row
                // keeps NEEDS_RETRY. On success the deferred RET_TRAND line is filled in,
                // GVGATE_DEFERRED_FLAG is cleared, and the expiry date is written to three
                // columns.
                checkResponse(response);

                // Update and return result
                SqlQuery.executeUpdate(conn,
                        "UPDATE RET_TRAND SET GVGATE_DEFERRED_FLAG = 0, GVGATE_BALANCE = ?, GVGATE_RECEIPT_NUM = ?, GVGATE_AUTHCODE = ?, GVGATE_ISSUE_DATE = ?," +
                                " GVGATE_EXPIRY_DATE = ?, ORIG_EXPIRY_DATE = ?, EXPIRY_DATE = ?, GVGATE_REFERENCE = ? WHERE VSHIDX = ?",
                        response.getAvailableBalance(),
                        response.getReceiptNumber(),
                        response.getAuthCode(),
                        response.getIssuanceDate(),
                        response.getExpiryDate(),
                        response.getExpiryDate(),
                        response.getExpiryDate(),
                        request.getExternalReference(),
                        vshidx);
            }

            if (REQUEST_TYPE_NEW.equals(requestType)) {
                NewOrderRequest request = XmlSerialiser.deserialise(NewOrderRequest.class, requestTemplate);
                request.setConfig(this.config);

                NewOrderResponse response = api.NewGiftVoucher(request);
                checkResponse(response);
                String gvOrder = response.getViiOrderNumber();
                // The VII order number becomes the receipt number, the line code and GVNUM, and
                // through the Dig_GV_Num text also the line description.
                String styledesc = MessageFormat.format(SP.getRS("Dig_GV_Num"),gvOrder);
                // Update and return result
                SqlQuery.executeUpdate(conn,
                        "UPDATE RET_TRAND SET GVGATE_DEFERRED_FLAG = 0, GVGATE_RECEIPT_NUM = ?, GVGATE_REFERENCE = ?, DESCRIP1 = ?, LINE_CODE = ?, GVNUM = ?, GVGATE_ISDIGITAL = 1 WHERE VSHIDX = ?",
                        gvOrder,
                        response.getSourceReference(),
                        styledesc,
                        gvOrder,
                        gvOrder,
                        vshidx);
            }

            // This is reached for either type once its API call succeeded. RETRY_ATTEMPTS counts
            // successes and failures alike. The reprocessed record below always goes through
            // backgroundConnection, whatever conn was passed in.
            SqlQuery.executeUpdate(conn,
                    "UPDATE VII_REQUEST SET RETRY_ATTEMPTS = COALESCE(RETRY_ATTEMPTS, 0) + 1, NEEDS_RETRY = NULL, REPROCESSED_FLAG = 1 WHERE IDX = ? ",
                    requestIdx);

            // Record the reprocessed request
            SqlQuery.executeUpdate(this.backgroundConnection,
                    "INSERT INTO YVII_REQUEST(YIDX, IDX) VALUES (GEN_ID(XYVII_REQUEST, 1), ?)", requestIdx);
        }
        catch (SQLException e) {
            throw e;
        }
        catch (Exception e)
        {
            // Any failure other than a database error, including a failure response, is recorded
            // and false is returned. NEEDS_RETRY stays set, so later runs keep trying until
            // RETRY_MAX_MILLISECONDS has passed.
            SqlQuery.executeUpdate(conn,
                    "UPDATE VII_REQUEST SET RETRY_ATTEMPTS = COALESCE(RETRY_ATTEMPTS, 0) + 1, UNDO_RETRY_ERROR = ? WHERE IDX = ? ",
                    StringUtils.truncate(e.getMessage(), 4000), requestIdx);
            return false;
        }
        return true;
    }

    /**
     * Updates a transaction in the database with failure details.
     * @param requestIdx The IDX of the request to mark as fail.
     * @param message The message to log with the request.
     * @param unknownState Whether the outcome of the request is unknown.
     */
    private void logFailure (String requestIdx, String message, boolean unknownState)
    {
        // If the state is unknown, the request is left in progress
        String knownFailureClause = unknownState == false ? "SUCCESS_FLAG = 0, IN_PROGRESS = NULL, " : "";
        // A known failure ends the request: SUCCESS_FLAG becomes 0 and IN_PROGRESS is cleared. An
        // unknown outcome keeps IN_PROGRESS = 1, so finalise, cancel or start-up clean-up still
        // decides whether it must be undone. RESPONSE is cut to 4000 characters.
        try
        {
            SqlQuery.executeUpdate(mainConnection,
                    "UPDATE VII_REQUEST SET " + knownFailureClause + "RESPONSE = ? WHERE IDX = ?",
                    StringUtils.truncate(message, 4000), requestIdx);
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }

    /**
     * Updates a transaction in the database with a success flag.
     * @param requestIdx The IDX of the request to mark as success.
     */
    private void logSuccess (String requestIdx)
    {
        try
        {
            SqlQuery.executeUpdate(mainConnection,
                    "UPDATE VII_REQUEST SET SUCCESS_FLAG = 1 WHERE IDX = ?",
                    requestIdx);
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }

    /**
     * Opens the database connections, cleans up in-progress requests and starts a timer task for pending requests.
     * @throws VoucherGatewayException If the initialisation fails
     */
    private void initialise (String tillName) throws VoucherGatewayException
    {
        try
        {
            this.mainConnection = StoreParams.createNewConnection();
            this.backgroundConnection = StoreParams.createNewConnection();

            // Clean up all previous requests, depending on whether they were committed in RET_TRAN
            cleanUpInProgressRequests(mainConnection);

            // This timer is for retrying vouchers
            this.retryTimer = new Timer();
            // The first run is immediate (delay 0), then again every RETRY_INTERVAL_MILLISECONDS,
            // 300,000 ms or five minutes. Each period is measured from when the previous run
            // actually started. The task runs on the Timer's own thread, which is why it uses
            // backgroundConnection and retryLock.
            this.retryTimer.schedule(new TimerTask() {
                private String till = tillName;

                @Override
                public void run() {
                    processOutstandingRequests(till);
                }
            }, 0, RETRY_INTERVAL_MILLISECONDS);
        }
        catch (Exception e)
        {
            // Any failure, even one after the timer has started, closes whatever was opened before
            // the exception is thrown, so a failed gateway leaves no timer or connection behind.
            PosUtils.logError(e);
            try
            {
                close();
            }
            catch (Exception ex)
            {
                PosUtils.logError(ex);
            }
            throw new VoucherGatewayException("vii_gateway_exception", e.getMessage());
        }
    }

    /**
     * Undoes and retries the outstanding requests of the given till.
     */
    private void processOutstandingRequests (String tillName)
    {
        // This is the same lock close takes, so a run already under way finishes before the
        // connections are closed. A run that starts after close finds backgroundConnection null
        // and returns.
        synchronized(retryLock)
        {
            if (this.backgroundConnection == null)
                return;

            // The CASE yields TILLNAME only for rows that are no longer in progress and still need
            // an undo or a retry. For every other row it yields NULL, and NULL = ? is never true,
            // so those rows are skipped. Rows still flagged IN_PROGRESS wait for
            // finaliseTransaction, a cancel or start-up clean-up to release them.
            try (SqlQuery qry = new SqlQuery(this.backgroundConnection,
                    "SELECT IDX, VSHIDX, REQUEST_TYPE, TRANSACTION_ID, VOUCHER_NUMBER, NEEDS_UNDO, NEEDS_RETRY, RETRY_TEMPLATE, UNDO_ATTEMPTS, RETRY_ATTEMPTS, REQUEST_TIME " +
                            "FROM VII_REQUEST " +
                            "WHERE CASE WHEN IN_PROGRESS IS NULL AND COALESCE(NEEDS_UNDO, 0) + COALESCE(NEEDS_RETRY, 0) > 0 THEN TILLNAME ELSE NULL END = ? ", tillName))
            {
                while (qry.next())
                {
                    try
                    {
                        String requestIdx = qry.getString("IDX");
                        boolean needsUndo = qry.getBoolean("NEEDS_UNDO");
                        boolean needsRetry = qry.getBoolean("NEEDS_RETRY");

                        // Requests older than RETRY_MAX_MILLISECONDS are given up
                        if (canRetry(qry.getTimestamp("REQUEST_TIME")) == false)
                        {
                            // Giving up sets UNDONE_FLAG or REPROCESSED_FLAG to -1 for whichever
                            // action was pending and clears both NEEDS_ flags, so the row no
                            // longer matches the selection above.
                            SqlQuery.executeUpdate(backgroundConnection,
                                    "UPDATE VII_REQUEST " +
                                            "SET UNDONE_FLAG = CASE WHEN NEEDS_UNDO = 1 THEN -1 ELSE UNDONE_FLAG END, REPROCESSED_FLAG = CASE WHEN NEEDS_RETRY = 1 THEN -1 ELSE REPROCESSED_FLAG END, NEEDS_UNDO = NULL, NEEDS_RETRY = NULL " +
                                            "WHERE IDX = ?", requestIdx);

                            // Record the abandoned retry
                            if (needsRetry)
                            {
                                SqlQuery.executeUpdate(backgroundConnection,
                                        "INSERT INTO YVII_REQUEST(YIDX, IDX) VALUES (GEN_ID(XYVII_REQUEST, 1), ?)",
                                        requestIdx);
                            }

                            continue;
                        }

                        if (needsUndo)
                        {
                            needsUndo = !undoRequest (backgroundConnection, requestIdx, qry.getString("VOUCHER_NUMBER"), qry.getString("TRANSACTION_ID"), false);
                        }

                        // A retry is sent only once no undo is outstanding, so a row needing both
                        // gets its undo first. A failed undo leaves the retry for a later run.
                        if (needsUndo == false && needsRetry)
                        {
                            needsRetry = !retryTransaction(backgroundConnection, requestIdx, qry.getString("REQUEST_TYPE"), qry.getLong("VSHIDX"), qry.getString("RETRY_TEMPLATE"));
                        }
                    }
                    catch (SQLException ex)
                    {
                        PosUtils.logError(ex);
                    }
                }
            }
            catch (SQLException e)
            {
                PosUtils.logError(e);
            }
        }
    }

    private static boolean canRetry(Timestamp requestTime)
    {
        Date now = new Date();
        // A row stays eligible while its age is at most RETRY_MAX_MILLISECONDS (86,400,000 ms, 24
        // hours). A request made at 09:00 is still tried at 09:00 the next day and given up at the
        // first run after that.
        return (requestTime.getTime() + RETRY_MAX_MILLISECONDS) >= now.getTime();
    }

    /**
     * Clears the in-progress flag of the confirmed requests in the VII_REQUEST table,
     * and marks the unconfirmed ones as needing to be undone.
     * This is done on first initialisation, so any rows left in progress
     * can be undone later if needed.
     * @param conn The connection to check the database with
     */
    private static void cleanUpInProgressRequests (Connection conn)
    {
        // Unlike finaliseTransaction, a row counts as confirmed only when its header is COMPLETE
        // as well as its line ACTIVE. Rows of every till and transaction are covered here.
        try (SqlQuery qry = new SqlQuery(conn,
                "SELECT R.IDX, COALESCE(H.COMPLETE, 0) AS HDR_CONFIRMED, COALESCE(D.\"ACTIVE\", 0) AS DET_CONFIRMED " +
                        "FROM VII_REQUEST R LEFT JOIN RET_TRANH H ON R.VHIDX = H.VHIDX LEFT JOIN RET_TRAND D ON R.VSHIDX = D.VSHIDX " +
                        "WHERE R.REQUEST_TYPE IN (?,?) AND R.IN_PROGRESS = 1 " +
                        "UNION ALL " +
                        "SELECT R.IDX, COALESCE(H.COMPLETE, 0) AS HDR_CONFIRMED, COALESCE(P.\"ACTIVE\", 0) AS DET_CONFIRMED " +
                        "FROM VII_REQUEST R LEFT JOIN RET_TRANH H ON R.VHIDX = H.VHIDX LEFT JOIN RET_TRANP P ON R.VSHIDX = P.VSHIDX " +
                        "WHERE R.REQUEST_TYPE = ? AND R.IN_PROGRESS = 1",
                REQUEST_TYPE_LOAD, REQUEST_TYPE_NEW, REQUEST_TYPE_REDEMPTION))
        {
            while (qry.next())
            {
                if (qry.getBoolean("HDR_CONFIRMED") == true && qry.getBoolean("DET_CONFIRMED") == true)
                {
                    SqlQuery.executeUpdate(conn,
                            "UPDATE VII_REQUEST SET IN_PROGRESS = NULL WHERE IDX = ?" ,
                            qry.getString("IDX"));
                }
                else
                {
                    SqlQuery.executeUpdate(conn,
                            "UPDATE VII_REQUEST SET NEEDS_UNDO = CASE WHEN UNDONE_FLAG = 1 THEN NULL ELSE 1 END, NEEDS_RETRY = NULL, RETRY_TEMPLATE = NULL, IN_PROGRESS = NULL WHERE IDX = ?" ,
                            qry.getString("IDX"));
                }
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }

    /**
     * Stops the timer for processing outstanding requests and closes the database connections.
     */
    @Override
    public void close()
    {
        synchronized(retryLock)
        {
            if(this.retryTimer != null)
            {
                this.retryTimer.cancel();
                this.retryTimer = null;
            }

            closeConnection(mainConnection);
            mainConnection = null;
            closeConnection(backgroundConnection);
            backgroundConnection = null;
        }
    }

    /**
     * Close failures are ignored so that close always goes on to the second connection and clears
     * both fields.
     */
    private static void closeConnection (Connection conn)
    {
        if(conn != null)
        {
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
            }
        }
    }

    /**
     * Checks the response and throws an ApiException if the response wasn't successful.
     * @param response The response to check.
     * @throws ViiApiException if the response was not successful.
     */
    private static void checkResponse(Response response) throws ViiApiException
    {
        // Every exception raised here has requiresUndo false. A response that came back with an
        // error code is a known outcome, so callers pass it on and queue neither a retry nor an
        // undo. Codes 9, 6 and 5 map to typed errors; any other code maps to vii_fail_response
        // with the message from VII.
        if(RESPONSE_CODE_OK.equals(response.getResponseCode())) {
            return;
        }

        if(RESPONSE_CODE_INVALID_PIN.equals(response.getResponseCode())) {
            throw new ViiApiException(false, VoucherGatewayException.Type.INVALID_PIN);
        }

        if(RESPONSE_CODE_INVALID_NUMBER.equals(response.getResponseCode())) {
            throw new ViiApiException(false, VoucherGatewayException.Type.INVALID_NUMBER);
        }
        if(RESPONSE_CODE_INSUFFICIENT_FUNDS.equals(response.getResponseCode())) {
            throw new ViiApiException(false, VoucherGatewayException.Type.INSUFFICIENT_FUNDS);
        }

        throw new ViiApiException(false, "vii_fail_response", response.getResponseMessage());
    }

    /**
     * Maps a VII card status id. Unknown ids give UNKNOWN, and a null id throws
     * NullPointerException from the string switch.
     */
    public static GatewayVoucher.Status getCardStatus (String id)
    {
        switch(id)
        {
            case STATUS_NOT_ISSUED:
                return GatewayVoucher.Status.NOT_ISSUED;
            case STATUS_ACTIVE:
                return GatewayVoucher.Status.ACTIVE;
            case STATUS_EXPIRED:
                return GatewayVoucher.Status.EXPIRED;
            case STATUS_SUSPENDED:
                return GatewayVoucher.Status.SUSPENDED;
            case STATUS_CANCELLED:
                return GatewayVoucher.Status.CANCELLED;
            default:
                return GatewayVoucher.Status.UNKNOWN;
        }
    }

    @Override
    public boolean hasDigitalVouchers()
    {
        return _hasDigital;
    }

}
