/*
 * Mirrors the nested JSON of a Capillary customer response for Gson. Every level is created with
 * its default, so when a key is absent from the JSON the empty default stays in place rather than
 * null.
 */
package jpos.capillary;

import java.util.ArrayList;
import java.util.List;

/** A Capillary customer response: {"response": {"status": {...}, "customers": {"customer": [...]}}}. */
public class CapillaryResult {

    public static class Status {
        public boolean success;
        public int code;
        public String message;
    }

    public static class Customers {
        public List<CapillaryCustomer> customer = new ArrayList<>();
    }

    public static class Response {
        public Status status = new Status();
        public Customers customers = new Customers();
    }

    public Response response = new Response();
}
