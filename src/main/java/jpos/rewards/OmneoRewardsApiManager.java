/*
 * Reads a member's balance and tier minimum spend from the Omneo loyalty API and keeps the last
 * successful reply. It offers no account object and ignores redemptions, so the redemption methods
 * do nothing and hasUncommittedRedemption always returns false.
 */
package jpos.rewards;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import jpos.PosUtils;
import jpos.RestRequest;
import jpos.omneo.OmneoLoyaltySetup;
import jpos.omneo.OmneoUtils;

/** Omneo loyalty: balances from the Omneo loyalty API; redemptions are made on Omneo's own redemption screen. */
public class OmneoRewardsApiManager implements IRewardsApiManager {

    private static class Balance {
        double balance;
        double tierMinimumSpend;
    }

    private final OmneoLoyaltySetup setup;
    /**
     * Starts with zero values, so the getters return 0 before any successful request; a failed
     * request keeps the previous values.
     */
    private Balance balance = new Balance();

    public OmneoRewardsApiManager(OmneoLoyaltySetup setup) {
        this.setup = setup;
    }

    @Override
    public boolean loadAccount(long peridx) {
        String cardNo = OmneoUtils.getCardNumberFromDatabase(peridx);
        // A person with no stored card number is never requested, and the result is false.
        return !cardNo.isEmpty() && requestBalance(cardNo, peridx);
    }

    @Override
    public boolean requestBalance(String cardNo, long peridx) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + setup.getApiToken());
        try {
            // A GET on the formatted base URL plus /members/{card}/balance, sent with a bearer
            // token header.
            RestRequest.Response response = new RestRequest().get(RestRequest.formatBaseURL(setup.getLoyaltyApiUrl())
                    + "/members/" + cardNo + "/balance", null, headers, true);
            if (!response.isSuccess()) {
                PosUtils.logError("Omneo balance of " + cardNo + " failed: " + response.StatusCode + " " + response.Content);
                return false;
            }
            // The JSON fields balance and tierMinimumSpend map by name onto the Balance fields.
            balance = new Gson().fromJson(response.Content, Balance.class);
            return true;
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }
    }

    @Override
    public RewardsAccount getAccount() {
        return null;
    }

    @Override
    public double getBalance() {
        return balance.balance;
    }

    @Override
    public double getTierMinimumSpend() {
        return balance.tierMinimumSpend;
    }

    @Override
    public void setRedemption(double amount) {
    }

    @Override
    public boolean hasUncommittedRedemption() {
        return false;
    }

    @Override
    public void commitTransaction(long vhidx) {
    }
}
