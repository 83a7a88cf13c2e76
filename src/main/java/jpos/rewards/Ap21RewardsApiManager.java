/*
 * Keeps one loaded account plus a pending redemption amount and a committed flag. loadAccount
 * replaces the account on every call, with an OFFLINE or NO_ACCOUNT placeholder when head office
 * is unreachable or the query fails. requestBalance ignores the card number and reloads by person.
 * A redemption set through setRedemption stays uncommitted until commitTransaction gets a true
 * result back from head office.
 */
package jpos.rewards;

import jpos.PosUtils;
import jpos.SP;
import jpos.XMLUtils;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/** Ap21 Retail Rewards: the account and redemptions go through head office's online queries. */
public class Ap21RewardsApiManager implements IRewardsApiManager {

    private RewardsAccount account;
    private double redemption;
    private boolean committed;

    @Override
    public boolean loadAccount(long peridx) {
        if (!SP.sParams.checkIConn()) {
            account = new RewardsAccount(RewardsAccount.AccountState.OFFLINE);
            return false;
        }
        try {
            account = RewardsAccount.fromXml(SP.sParams.OnlineQueryProvider.getOnlineQuery("rewards_account", String.valueOf(peridx)).getXML());
        } catch (Exception e) {
            PosUtils.logError(e);
            account = new RewardsAccount(RewardsAccount.AccountState.NO_ACCOUNT);
        }
        // True only for an account read online. The placeholders and an answer without account_idx
        // give false.
        return account.getAccountState() == RewardsAccount.AccountState.LOADED_ONLINE;
    }

    @Override
    public boolean requestBalance(String cardNo, long peridx) {
        return loadAccount(peridx);
    }

    @Override
    public RewardsAccount getAccount() {
        return account;
    }

    @Override
    public double getBalance() {
        return account == null ? 0 : account.getBalance();
    }

    @Override
    public double getTierMinimumSpend() {
        return account == null ? 0 : account.getCurrentTierMinimumSpend();
    }

    @Override
    public void setRedemption(double amount) {
        redemption = amount;
        // Any new amount, even an unchanged one, must be committed again.
        committed = false;
    }

    @Override
    public boolean hasUncommittedRedemption() {
        // An amount of zero does not count as a pending redemption.
        return account != null && redemption != 0 && !committed;
    }

    @Override
    public void commitTransaction(long vhidx) {
        Element payload = new Element("rewards_redemption");
        payload.setAttribute("widx", String.valueOf(SP.sParams.getStoreIdx()));
        payload.setAttribute("account_idx", String.valueOf(account.getAccountIdx()));
        payload.setAttribute("vhidx", String.valueOf(vhidx));
        payload.setAttribute("amount", String.valueOf(redemption));
        // The redemption goes out as a serialized rewards_redemption element with widx,
        // account_idx, vhidx and amount attributes.
        Element result = SP.sParams.OnlineQueryProvider.getOnlineQuery("rewards_redeem", new XMLOutputter().outputString(payload)).getXML();
        if (result != null && XMLUtils.getBooleanValue(result, "result")) {
            committed = true;
        } else {
            // A failure is only logged, and committed stays false, so hasUncommittedRedemption
            // keeps reporting the amount.
            PosUtils.logError("Rewards redemption of " + redemption + " on VHIDX " + vhidx + " was not recorded: " + XMLUtils.getValue(result, "message"));
        }
    }
}
