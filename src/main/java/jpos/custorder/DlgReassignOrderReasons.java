/*
 * Uses the base reason dialog to collect a reason code and notes into two StringBuffers that it
 * creates, passes in and keeps. After the base OK returns, it goes on only if the dialog has
 * closed and a positive reason was chosen. It then builds a payload of order, member, reason,
 * notes and the outstanding lines, and voids the sale once rejectCustOrder succeeds.
 */
package jpos.custorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jpos.DlgReason;
import jpos.FrSales;
import jpos.StyleLine;
import jpos.User;

/**
 * Asks why the customer order is given back to head office to be reassigned to another store; on OK it
 * rejects the order with the reason, its notes and the lines still outstanding.
 */
public class DlgReassignOrderReasons extends DlgReason {

    /** The reference group (REFGRP) of the reasons for reassigning an order. */
    public static final long REASSIGN_ORDER_REASONS = 436L;

    private final FrSales frame;
    private final Vector<StyleLine> lines;
    private final long vhidx;
    private final User user;
    private final StringBuffer rcidx;
    private final StringBuffer notes;

    public DlgReassignOrderReasons(FrSales frame, Vector<StyleLine> lines, String title, boolean modal, long vhidx, User user) {
        // The reason starts as "-1", meaning none chosen, and the notes start empty; the base
        // dialog writes into these same buffers.
        this(frame, lines, title, modal, vhidx, user, new StringBuffer("-1"), new StringBuffer());
    }

    private DlgReassignOrderReasons(FrSales frame, Vector<StyleLine> lines, String title, boolean modal, long vhidx, User user,
            StringBuffer rcidx, StringBuffer notes) {
        super(frame, title, modal, REASSIGN_ORDER_REASONS, rcidx, notes, true, "", 250, false, false);
        this.frame = frame;
        this.lines = lines;
        this.vhidx = vhidx;
        this.user = user;
        this.rcidx = rcidx;
        this.notes = notes;
    }

    @Override
    public void okDialog() {
        super.okDialog();
        // A dialog that is still displayable means the base OK left it open, and a reason of 0 or
        // below means none was chosen; in either case nothing is sent.
        if (isDisplayable() || Long.parseLong(rcidx.toString()) <= 0) {
            return;
        }
        List<Map<String, Object>> outstanding = new ArrayList<>();
        for (StyleLine line : lines) {
            // Only lines with a nonzero outstanding quantity are sent, negatives included, so
            // lines with 2, 0 and -1 outstanding send two items.
            if (line.getOutstandingQty() != 0) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("skuidx", line.getSkuidx());
                item.put("qty", line.getOutstandingQty());
                outstanding.add(item);
            }
        }
        // reason_rcidx is parsed from the buffer again so that it goes as a number, not as text.
        Map<String, Object> payload = new HashMap<>();
        payload.put("vhidx", vhidx);
        payload.put("memidx", user.getMemidx());
        payload.put("reason_rcidx", Long.parseLong(rcidx.toString()));
        payload.put("notes", notes.toString());
        payload.put("lines", outstanding);
        // The sale is voided only when the rejection succeeds; otherwise it stays open.
        if (frame.rejectCustOrder(payload)) {
            frame.voidTrans(false);
        }
    }
}
