/*
 * Sends VII requests by HTTP POST. Each public operation picks a base URL and an operation name
 * and hands them to post, which builds the URL, adds Basic credentials, writes the request as XML
 * and reads the reply into the response type. The digital order goes to the digital URL with the
 * digital credentials; every other call uses the main ones from the same config. Failures come
 * back as ViiApiException, flagged when the outcome at VII cannot be known.
 */
package jpos.voucher.vii;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.bind.JAXBException;

/**
 * The client of the VII gift voucher API: posts each request as XML to the URL of the config
 * and reads the XML response.
 */
public class ViiApi
{
    /**
     * Applies to both connecting and reading, so each stage can wait about 30 seconds before
     * failing with a comms error.
     */
    private static final int TIMEOUT_MILLISECONDS = 30 * 1000;

    private ViiConfig config;

    public ViiApi (ViiConfig config)
    {
        this.config = config;
    }

    public VerifyStoreResponse VerifyStore() throws ViiApiException
    {
        // Verify and balance calls pass false, so their failures are flagged as not needing an
        // undo; load, redeem, order and undo pass true.
        return post(config.getUrl(), "verifystore", new VerifyStoreRequest(config), VerifyStoreResponse.class, false);
    }

    public LoadResponse LoadGiftVoucher(LoadRequest request) throws ViiApiException
    {
        return post(config.getUrl(), "load", request, LoadResponse.class, true);
    }

    public RedemptionResponse RedeemGiftVoucher(RedemptionRequest request) throws ViiApiException
    {
        return post(config.getUrl(), "redeem", request, RedemptionResponse.class, true);
    }

    public CheckBalanceResponse CheckCardBalance(String cardNumber, String pin) throws ViiApiException
    {
        return post(config.getUrl(), "balance", new CheckBalanceRequest(config, cardNumber, pin), CheckBalanceResponse.class, false);
    }

    public NewOrderResponse NewGiftVoucher(NewOrderRequest request) throws ViiApiException
    {
        return post(config.getDigitalConfig().getUrl(), "neworder", request, NewOrderResponse.class, true);
    }

    /**
     * Reverses the request with the given transaction id.
     * @throws ViiApiException if VII does not confirm the reversal
     */
    public void Undo(String cardNumber, String transactionId) throws ViiApiException
    {
        Response response = post(config.getUrl(), "undo", new UndoRequest(config, cardNumber, transactionId), Response.class, true);
        // Unlike the other operations, undo checks the response code itself: a reply whose code is
        // not RESPONSE_CODE_OK is still a failure, and it keeps requiresUndo true.
        if (!ViiGateway.RESPONSE_CODE_OK.equals(response.getResponseCode()))
            throw new ViiApiException(true, "vii_fail_response", response.getResponseMessage());
    }

    /**
     * Posts the request and reads the response.
     * @param unknownOutcome whether a failure leaves the outcome in VII unknown (so the request must be undone or retried)
     */
    private <T extends Response> T post(String url, String operation, Request request, Class<T> responseType, boolean unknownOutcome) throws ViiApiException
    {
        // Only a NewOrderRequest uses the digital username and password, which match the digital
        // URL that NewGiftVoucher passes.
        boolean digital = request instanceof NewOrderRequest;
        String username = digital ? config.getDigitalConfig().getUsername() : config.getUsername();
        String password = digital ? config.getDigitalConfig().getPassword() : config.getPassword();
        try
        {
            // Adds a slash only when the base lacks one, so a base ending in "api" or in "api/"
            // gives "api/load" either way.
            HttpURLConnection conn = (HttpURLConnection) new URL(url + (url.endsWith("/") ? "" : "/") + operation).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLISECONDS);
            conn.setReadTimeout(TIMEOUT_MILLISECONDS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
            // Basic authentication joins the user and password with a colon, encodes them as
            // UTF-8, then as Base64.
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
            try (OutputStream out = conn.getOutputStream())
            {
                out.write(XmlSerialiser.serialise(request).getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 fails before the body is read, with the status code and
            // reason in the message.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new ViiApiException(unknownOutcome, "vii_http_error", String.valueOf(conn.getResponseCode()), conn.getResponseMessage());
            try (InputStream in = conn.getInputStream())
            {
                return XmlSerialiser.deserialise(responseType, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        catch (IOException | JAXBException e)
        {
            // String.valueOf turns a null exception message into the text null instead of failing;
            // connection and parse errors share this one comms key.
            throw new ViiApiException(unknownOutcome, "vii_comms_error", String.valueOf(e.getMessage()));
        }
    }
}
