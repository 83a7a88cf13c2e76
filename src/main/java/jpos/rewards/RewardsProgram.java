/*
 * An immutable holder for a program's name, currency and reissue-rewards flag, filled by
 * RewardsAccount.fromXml from the program element.
 */
package jpos.rewards;

import jpos.Currency;

/** The rewards program of an account. */
public class RewardsProgram {
    private final String name;
    private final Currency currency;
    private final boolean reissueRewards;

    public RewardsProgram(String name, Currency currency, boolean reissueRewards) {
        this.name = name;
        this.currency = currency;
        this.reissueRewards = reissueRewards;
    }

    public String getName() {
        return name;
    }

    public Currency getCurrency() {
        return currency;
    }

    public boolean getReissueRewards() {
        return reissueRewards;
    }
}
