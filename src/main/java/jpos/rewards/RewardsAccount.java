/*
 * Holds one rewards account as read by fromXml, or an empty placeholder whose state says why there
 * is none. fromXml fills the scalar fields, the program, each gift with its SKUs, and the coupon
 * codes from one element. The getters return the lists themselves rather than copies.
 */
package jpos.rewards;

import java.util.ArrayList;
import java.util.List;

import jpos.Currency;
import jpos.PosUtils;
import jpos.SP;
import jpos.XMLUtils;

import org.jdom.Element;

/** A person's Retail Rewards account as head office sends it (rewards_account with program, gift/sku and coupon elements). */
public class RewardsAccount {

    public enum AccountState {
        NO_ACCOUNT, OFFLINE, LOADED_ONLINE
    }

    /**
     * Placeholder accounts keep a zero index, zero balances, a null program and empty lists.
     */
    private AccountState accountState = AccountState.NO_ACCOUNT;
    private long accountIdx;
    private double balance;
    private double currentTierMinimumSpend;
    private RewardsProgram rewardsProgram;
    private final List<Gift> availableGifts = new ArrayList<>();
    private final List<String> availableCoupons = new ArrayList<>();

    public RewardsAccount(AccountState accountState) {
        this.accountState = accountState;
    }

    @SuppressWarnings("unchecked")
    public static RewardsAccount fromXml(Element xml) throws Exception {
        // An absent element, or one without account_idx, gives a NO_ACCOUNT account rather than an
        // exception.
        if (xml == null || !XMLUtils.hasValue(xml, "account_idx")) {
            return new RewardsAccount(AccountState.NO_ACCOUNT);
        }
        RewardsAccount account = new RewardsAccount(AccountState.LOADED_ONLINE);
        account.accountIdx = XMLUtils.getLongValue(xml, "account_idx");
        // The balance and the tier minimum spend are parsed from their text by doubleValInternal.
        account.balance = PosUtils.doubleValInternal(XMLUtils.getValue(xml, "balance"));
        account.currentTierMinimumSpend = PosUtils.doubleValInternal(XMLUtils.getValue(xml, "tier_minimum_spend"));
        Element program = xml.getChild("program");
        // Without a program element the program stays null, so callers of getRewardsProgram must
        // allow for that.
        if (program != null) {
            account.rewardsProgram = new RewardsProgram(XMLUtils.getValue(program, "name"),
                    new Currency(SP.sParams.conn, XMLUtils.getValue(program, "curridx")),
                    XMLUtils.getBooleanValue(program, "reissue_rewards"));
        }
        for (Element giftElement : (List<Element>) xml.getChildren("gift")) {
            Gift gift = new Gift(XMLUtils.getLongValue(giftElement, "gift_id"), XMLUtils.getValue(giftElement, "name"));
            for (Element sku : (List<Element>) giftElement.getChildren("sku")) {
                // Each SKU keeps a link back to its gift, which its toString uses.
                gift.getSkus().add(new GiftSku(gift, XMLUtils.getLongValue(sku, "skuidx"), XMLUtils.getValue(sku, "description")));
            }
            account.availableGifts.add(gift);
        }
        for (Element coupon : (List<Element>) xml.getChildren("coupon")) {
            // Only the code of each coupon is kept.
            account.availableCoupons.add(XMLUtils.getValue(coupon, "code"));
        }
        return account;
    }

    public AccountState getAccountState() {
        return accountState;
    }

    public long getAccountIdx() {
        return accountIdx;
    }

    public double getBalance() {
        return balance;
    }

    public double getCurrentTierMinimumSpend() {
        return currentTierMinimumSpend;
    }

    public RewardsProgram getRewardsProgram() {
        return rewardsProgram;
    }

    public List<Gift> getAvailableGifts() {
        return availableGifts;
    }

    public List<String> getAvailableCoupons() {
        return availableCoupons;
    }
}
