package jpos.rewards;

import java.util.ArrayList;
import java.util.List;

/** A gift that a rewards account may take, in one of its SKUs. */
public class Gift {
    private final long giftId;
    private final String name;
    private final List<GiftSku> skus = new ArrayList<>();

    public Gift(long giftId, String name) {
        this.giftId = giftId;
        this.name = name;
    }

    public long getGiftId() {
        return giftId;
    }

    public String getName() {
        return name;
    }

    /**
     * The live list, filled by RewardsAccount.fromXml; changes made to it change the gift.
     */
    public List<GiftSku> getSkus() {
        return skus;
    }
}
