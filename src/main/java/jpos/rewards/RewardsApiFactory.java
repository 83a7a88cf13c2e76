package jpos.rewards;

import jpos.SystemSettings;
import jpos.omneo.OmneoLoyaltySetup;

/** Gives the rewards manager of the till: Ap21 Retail Rewards through head office, or the Omneo loyalty API. */
public class RewardsApiFactory {

    public static IRewardsApiManager getApiManager() {
        // Retail Rewards wins when both are set up. Omneo is used only when Retail Rewards is off
        // and OMNEO_LOYALTY_SETUP is above zero.
        if (!RewardsUtils.usingAp21RetailRewards()
                && SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.OMNEO_LOYALTY_SETUP) > 0) {
            return new OmneoRewardsApiManager(new OmneoLoyaltySetup());
        }
        return new Ap21RewardsApiManager();
    }
}
