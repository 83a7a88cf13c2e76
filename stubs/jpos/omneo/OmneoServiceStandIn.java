package jpos.omneo;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jpos.PosUtils;
import jpos.SqlQuery;
import jpos.person.ServiceStandIn;

/**
 * Stand-in for Omneo (an outside loyalty service, not reachable here): its members are the store's loyalty cards,
 * their reward balance the card's total. The redemption page (/redemption) redeems an amount up to the balance and to
 * what may be redeemed, and hands it back to the till; the loyalty API's balance call (/api/members/{card}/balance)
 * needs a bearer token. The member page (/person, or /person/{card}/ for the member of a card) finds a member by card or
 * surname and hands the member, or one of the member's sales, to the till. Set the OMNEO_LOYALTY_SETUP URLs to getUrl() +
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

    /** A form to load each of the sales of the card's person (its docket D, store number and docket number) into the till. */
    private String dockets(String card) {
        StringBuilder forms = new StringBuilder();
        try (SqlQuery sql = new SqlQuery(db(), "SELECT 'D' || W.STORENO || H.DOCKET_NUMBER FROM RET_TRANH H JOIN WHSE W ON W.WIDX = H.WIDX"
                + " JOIN PERLOYALTY L ON L.PERIDX = H.CLIENTIDX WHERE L.CARDNO = ? AND H.TR_TYPE = 239 AND H.COMPLETE = 1 AND H.\"ACTIVE\" = 1"
                + " ORDER BY H.VHIDX DESC", card)) {
            while (sql.next()) {
                Map<String, Object> fields = new LinkedHashMap<>();
                fields.put("memberID", card);
                fields.put("transactionID", sql.getString(1));
                forms.append(form("storeportal.memberProfile_loadTransaction", "Load " + sql.getString(1), fields));
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        return forms.toString();
    }

    @Override
    protected Reply answer(String path, Map<String, String> query, HttpExchange exchange) {
        if (path.startsWith("/person")) {
            // the page of the member of the card in its path or of the card or surname searched for, else a search
            String[] member = member(query.getOrDefault("search", path.replaceAll("^/person/?(find)?|/$", "")));
            return member == null ? page("Omneo member", (query.containsKey("search") ? "No member found" : "")
                    + form("/person/find", "Search", Map.of(), "search") + form("storeportal.memberProfile_returnToPOS", "Return to sale", Map.of()))
                    : page("Omneo member", member[1] + " " + member[2] + ", card " + member[0] + dockets(member[0])
                            + form("storeportal.memberProfile_addToSale", "Add to sale", Map.of("memberID", member[0]))
                            + form("storeportal.memberProfile_returnToPOS", "Return to sale", Map.of()));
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
