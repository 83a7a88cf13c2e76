package jpos.voucher.vii;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the VII gift voucher service (a billing service, not reachable here): a small HTTP server
 * on a local port that answers the requests of ViiApi. It declines every request unless setApprove(true)
 * is called; when approving it keeps card balances in memory.
 */
public class ViiServiceStub
{
    private final HttpServer server;
    private final Map<String, Double> balances = new HashMap<>();
    private final Map<String, String> undoCards = new HashMap<>();
    private final Map<String, Double> undoAmounts = new HashMap<>();
    private volatile boolean approve;
    private int receiptNumber;

    public ViiServiceStub(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException
    {
        ViiServiceStub stub = new ViiServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        stub.start();
        System.out.println("VII stand-in at " + stub.getUrl());
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setApprove(boolean approve)
    {
        this.approve = approve;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String operation = exchange.getRequestURI().getPath().replaceAll(".*/", "");
        String reply;
        try
        {
            reply = approve ? answer(operation, body) : result("1", "Declined");
        }
        catch (Exception e)
        {
            reply = result("99", "Bad request: " + e.getMessage());
        }
        byte[] bytes = ("<response>" + reply + "</response>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private String answer(String operation, String body) throws Exception
    {
        switch (operation)
        {
            case "verifystore":
                return result("0", "Approved");
            case "load":
            {
                LoadRequest request = XmlSerialiser.deserialise(LoadRequest.class, body);
                return change(request, request.getAmount());
            }
            case "redeem":
            {
                RedemptionRequest request = XmlSerialiser.deserialise(RedemptionRequest.class, body);
                if (!balances.containsKey(request.getCardNumber()))
                    return result(ViiGateway.RESPONSE_CODE_INVALID_NUMBER, "Invalid card number");
                if (balances.get(request.getCardNumber()) < request.getAmount())
                    return result(ViiGateway.RESPONSE_CODE_INSUFFICIENT_FUNDS, "Insufficient funds");
                return change(request, -request.getAmount()) + "<settlementDate>" + LocalDate.now() + "</settlementDate>";
            }
            case "balance":
            {
                CheckBalanceRequest request = XmlSerialiser.deserialise(CheckBalanceRequest.class, body);
                if (!balances.containsKey(request.getCardNumber()))
                    return result(ViiGateway.RESPONSE_CODE_INVALID_NUMBER, "Invalid card number");
                return card(request.getCardNumber()) + "<serialNumber>S" + request.getCardNumber() + "</serialNumber><cardStatusId>1</cardStatusId>";
            }
            case "undo":
            {
                UndoRequest request = XmlSerialiser.deserialise(UndoRequest.class, body);
                String card = undoCards.remove(request.getOriginalTransactionId());
                if (card != null)
                    balances.merge(card, -undoAmounts.remove(request.getOriginalTransactionId()), Double::sum);
                return result("0", "Approved");
            }
            case "neworder":
            {
                NewOrderRequest request = XmlSerialiser.deserialise(NewOrderRequest.class, body);
                double quantity = request.getItems().stream().mapToDouble(ViiOrderItem::getQuantity).sum();
                return result("0", "Approved") + "<sourceReference>" + request.getTransactionId() + "</sourceReference>"
                        + "<viiOrderNumber>VO" + (++receiptNumber) + "</viiOrderNumber><activationPin>1234</activationPin>"
                        + "<quantityOrdered>" + (int) quantity + "</quantityOrdered>";
            }
            default:
                return result("99", "Unknown operation " + operation);
        }
    }

    /** Adds the amount to the card's balance, remembering it for an undo */
    private String change(CardRequest request, double amount)
    {
        balances.merge(request.getCardNumber(), amount, Double::sum);
        undoCards.put(request.getTransactionId(), request.getCardNumber());
        undoAmounts.put(request.getTransactionId(), amount);
        return card(request.getCardNumber());
    }

    private String card(String cardNumber)
    {
        LocalDate today = LocalDate.now();
        return result("0", "Approved") + "<authCode>A" + (receiptNumber + 1) + "</authCode>"
                + "<receiptNumber>" + (++receiptNumber) + "</receiptNumber>"
                + "<availableBalance>" + balances.get(cardNumber) + "</availableBalance>"
                + "<issuanceDate>" + today + "T00:00:00</issuanceDate>"
                + "<expiryDate>" + today.plusYears(3) + "T00:00:00</expiryDate>";
    }

    private static String result(String code, String message)
    {
        return "<responseCode>" + code + "</responseCode><responseMessage>" + message + "</responseMessage>";
    }
}
