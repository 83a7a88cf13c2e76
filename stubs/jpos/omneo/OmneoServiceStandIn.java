package jpos.omneo;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jpos.person.ServiceStandIn;

/**
 * Stand-in for Omneo (an outside loyalty service, not reachable here): plain member (/person) and
 * redemption (/redemption) pages, and the loyalty API's balance call (/api/members/{card}/balance),
 * which needs a bearer token and gives every member the balance set with setBalance. Set the
 * OMNEO_LOYALTY_SETUP URLs to getUrl() + "/person", "/redemption" and "/api".
 */
public class OmneoServiceStandIn extends ServiceStandIn {

    private double balance = 25.0;

    public OmneoServiceStandIn(int port) throws IOException {
        super(port);
    }

    public static void main(String[] args) throws IOException {
        OmneoServiceStandIn standIn = new OmneoServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        standIn.start();
        System.out.println("Omneo stand-in at " + standIn.getUrl());
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    @Override
    protected Reply answer(String path, Map<String, String> query, HttpExchange exchange) {
        if (path.startsWith("/person")) {
            return page("Omneo member", "Store " + query.getOrDefault("storeID", "") + ": member search is not available on this stand-in.");
        }
        if (path.startsWith("/redemption")) {
            return page("Omneo redemption", "Rewards cannot be redeemed on this stand-in (up to " + query.getOrDefault("maxRedeem", "0") + ").");
        }
        if (path.matches("/api/members/[^/]+/balance")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
                return new Reply(401, "application/json", "{\"message\":\"Unauthorised\"}");
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("balance", balance);
            answer.put("tierMinimumSpend", 500.0);
            return json(new Gson().toJson(answer));
        }
        return new Reply(404, "text/plain", "Not found");
    }
}
