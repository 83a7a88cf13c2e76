package jpos.capillary;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import jpos.person.ServiceStandIn;

/**
 * Stand-in for Capillary's loyalty microsite (an outside service, not reachable here): serves plain member
 * (/person) and redemption (/redemption) pages. Set CAPILLARY_LOYALTY_SETUP.PERSON_SCREEN_URL and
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
        if (path.startsWith("/person")) {
            return page("Capillary member", "Till " + query.getOrDefault("till", "") + ": member search is not available on this stand-in.");
        }
        if (path.startsWith("/redemption")) {
            return page("Capillary redemption", "Member " + query.getOrDefault("externalId", "") + ", balance due "
                    + query.getOrDefault("balanceAmount", "0") + ": points cannot be redeemed on this stand-in.");
        }
        return new Reply(404, "text/plain", "Not found");
    }
}
