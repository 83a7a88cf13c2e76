package jpos.rewards;

/** A person's rewards balance and the rewards redeemed in the current sale. */
public interface IRewardsApiManager {

    /** Loads the person's rewards account; true if it was loaded. */
    boolean loadAccount(long peridx);

    /** Asks for the balance of the loyalty card; true if it was answered. */
    boolean requestBalance(String cardNo, long peridx);

    RewardsAccount getAccount();

    double getBalance();

    double getTierMinimumSpend();

    /** The rewards amount redeemed in the current sale. */
    void setRedemption(double amount);

    double getRedemption();

    boolean hasUncommittedRedemption();

    /** Records the sale's redemption against the account once the sale is saved. */
    void commitTransaction(long vhidx);
}
