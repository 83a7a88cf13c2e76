package jpos.rewards;

/** A person's rewards balance and the rewards redeemed in the current sale. */
public interface IRewardsApiManager {

    boolean loadAccount(long peridx);

    boolean requestBalance(String cardNo, long peridx);

    RewardsAccount getAccount();

    double getBalance();

    double getTierMinimumSpend();

    void setRedemption(double amount);

    /**
     * True when a redemption has been set but not yet recorded against a sale.
     */
    boolean hasUncommittedRedemption();

    /**
     * Records the set redemption against the sale with this VHIDX.
     */
    void commitTransaction(long vhidx);
}
