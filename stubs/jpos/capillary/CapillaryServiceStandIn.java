package jpos.capillary;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jpos.PosUtils;
import jpos.person.ServiceStandIn;

/**
 * Stand-in for Capillary's loyalty microsite (an outside service, not reachable here): its members are the store's
 * loyalty cards, their points the card's total. The member page (/person) finds a member by card or surname and hands
 * the member and then its card to the till; the redemption page (/redemption) redeems points (a point for each unit of
 * money, up to what is due) and hands the redemption back. Set CAPILLARY_LOYALTY_SETUP.PERSON_SCREEN_URL and
 * REDEMPTION_SCREEN_URL to getUrl() + "/person" and + "/redemption".
 */
public class CapillaryServiceStandIn extends ServiceStandIn {

    public CapillaryServiceStandIn(int port) throws IOException {
        super(port);
    }

    public static void main(String[] args) throws IOException {
        CapillaryServiceStandIn standIn = new CapillaryServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        standIn.start();
        System.out.println("Capillary stand-in at " + standIn.getUrl());
    }

    @Override
    protected Reply answer(String path, Map<String, String> query, HttpExchange exchange) {
        if (path.equals("/person")) {
            return page("Capillary member", form("/person/find", "Search", Map.of(), "search"));
        }
        if (path.equals("/person/find")) {
            String[] member = member(query.getOrDefault("search", ""));
            if (member == null) {
                return page("Capillary member", "No member found" + form("/person/find", "Search", Map.of(), "search"));
            }
            Map<String, Object> customer = new LinkedHashMap<>();
            customer.put("firstname", member[1]);
            customer.put("lastname", member[2]);
            customer.put("external_id", member[0]);
            customer.put("loyalty_points", PosUtils.doubleValInternal(member[3]));
            Map<String, Object> found = Map.of("response", Map.of("status", Map.of("success", true, "code", 200, "message", ""),
                    "customers", Map.of("customer", List.of(customer))));
            return page("Capillary member", member[1] + " " + member[2] + ", card " + member[0] + ", " + member[3] + " points"
                    + form("storeportal.memberProfile_loadNewCustomer", "Load member", Map.of("customerJson", new Gson().toJson(found)))
                    + form("storeportal.memberProfile_addToSale", "Add to sale", Map.of("externalId", member[0])));
        }
        String card = query.getOrDefault("externalId", "");
        String[] member = member(card);
        if (path.equals("/redemption") && member != null) {
            return page("Capillary redemption", "Card " + card + ": " + member[3] + " points, due " + query.getOrDefault("balanceAmount", "0")
                    + form("/redemption/redeem", "Redeem", Map.of("externalId", card, "balanceAmount", query.getOrDefault("balanceAmount", "0")), "points"));
        }
        if (path.equals("/redemption/redeem") && member != null) {
            double points = Math.min(PosUtils.doubleValInternal(query.get("points")), PosUtils.doubleValInternal(query.get("balanceAmount")));
            if (!redeem(card, points)) {
                return page("Capillary redemption", "Card " + card + " does not hold " + query.get("points") + " points");
            }
            Map<String, Object> redemption = Map.of("isRedeemable", true, "maxAmountCanBeRedeemed", points, "pointsToBeRedeemed", points,
                    "currentPointsBalance", PosUtils.doubleValInternal(member[3]), "couponCode", "CAP" + card + "-" + System.currentTimeMillis() % 100000);
            return page("Capillary redemption", points + " points redeemed"
                    + form("storeportal.memberProfile_redemptiondata", "Return to sale", Map.of("redeemJson", new Gson().toJson(redemption))));
        }
        return new Reply(404, "text/plain", "Not found");
    }
}
