package jpos.pay;

import java.util.HashSet;
import java.util.Set;

/** Which tender types a transaction may use; the default allows all sale tender types. */
public class PayTypeFilter {
    private final Set<Long> excluded = new HashSet<>();

    public void exclude(long payTypeIdx) {
        excluded.add(payTypeIdx);
    }

    public boolean accept(PayType payType) {
        // Matched by idx, not by the PayType object.
        return !excluded.contains(payType.idx);
    }
}
