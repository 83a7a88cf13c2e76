package jpos.omneo;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jpos.PosUtils;
import jpos.person.ServiceStandIn;

/**
 * Stand-in for Omneo (an outside loyalty service, not reachable here): its members are the store's loyalty cards,
 * their reward balance the card's total. The redemption page (/redemption) redeems an amount up to the balance and to
 * what may be redeemed, and hands it back to the till; the loyalty API's balance call (/api/members/{card}/balance)
 * needs a bearer token. The member page (/person) finds no one. Set the OMNEO_LOYALTY_SETUP URLs to getUrl() +
 * "/person", "/redemption" and "/api".
 */
public class OmneoServiceStandIn extends ServiceStandIn {

    public OmneoServiceStandIn(int port) throws IOException {
        super(port);
    }

    public static void main(String[] args) throws IOException {
        OmneoServiceStandIn standIn = new OmneoServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        standIn.start();
        System.out.println("Omneo stand-in at " + standIn.getUrl());
    }

    @Override
    protected Reply answer(String path, Map<String, String> query, HttpExchange exchange) {
        if (path.startsWith("/person")) {
            return page("Omneo member", "Store " + query.getOrDefault("storeID", "") + ": member search is not available on this stand-in.");
        }
        String card = query.getOrDefault("memberID", "");
        if (path.equals("/redemption")) {
            String[] member = member(card);
            return member == null ? page("Omneo redemption", "No member " + card)
                    : page("Omneo redemption", "Member " + card + ": balance " + member[3] + ", up to " + query.getOrDefault("maxRedeem", "0")
                            + form("/redemption/redeem", "Redeem", Map.of("memberID", card, "maxRedeem", query.getOrDefault("maxRedeem", "0")), "amount"));
        }
        if (path.equals("/redemption/redeem")) {
            double amount = Math.min(PosUtils.doubleValInternal(query.get("amount")), PosUtils.doubleValInternal(query.get("maxRedeem")));
            Map<String, Object> confirmation = new LinkedHashMap<>();
            confirmation.put("memberID", card);
            confirmation.put("redeemAmount", amount);
            return !redeem(card, amount) ? page("Omneo redemption", "Member " + card + " cannot redeem " + query.get("amount"))
                    : page("Omneo redemption", amount + " redeemed" + form("storeportal.redeemReward_returnConfirmation", "Return to sale", confirmation));
        }
        if (path.matches("/api/members/[^/]+/balance")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
                return new Reply(401, "application/json", "{\"message\":\"Unauthorised\"}");
            }
            String[] member = member(path.split("/")[3]);
            if (member == null) {
                return new Reply(404, "application/json", "{\"message\":\"No member\"}");
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("balance", PosUtils.doubleValInternal(member[3]));
            answer.put("tierMinimumSpend", 500.0);
            return json(new Gson().toJson(answer));
        }
        return new Reply(404, "text/plain", "Not found");
    }
}
