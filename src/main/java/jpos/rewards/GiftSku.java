/*
 * Ties one SKU to its gift. toString shows the gift's name, followed by " - " and the description
 * only when that is non-empty, e.g. "Mug - Blue".
 */
package jpos.rewards;

/** One SKU a gift can be taken in. */
public class GiftSku {
    private final Gift gift;
    private final long skuidx;
    private final String description;

    public GiftSku(Gift gift, long skuidx, String description) {
        this.gift = gift;
        this.skuidx = skuidx;
        this.description = description;
    }

    public Gift getGift() {
        return gift;
    }

    public long getSkuidx() {
        return skuidx;
    }

    @Override
    public String toString() {
        return gift.getName() + (description == null || description.isEmpty() ? "" : " - " + description);
    }
}
