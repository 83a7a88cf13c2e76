/*
 * Keeps an ordered list of the loyalty cards attached to the current sale, each with an optional
 * manual amount. Cards are attached from the person element's perloyalty children, matched on the
 * cardno attribute, and the entry with an empty card number stands for the retail rewards account.
 * The prompt methods open DlgManualLoyaltyDiscount against the sales frame's due total and store
 * the confirmed amount on the card. getManualLoyaltyAmountsXml then serialises every card that has
 * an amount. A card number already in the list is returned again by attach, never added twice.
 */
package jpos;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import jpos.capillary.CapillaryCustomer;
import jpos.capillary.CapillaryLoyaltyRedemptionPanel;
import jpos.rewards.GiftSku;
import jpos.rewards.Gift;
import jpos.rewards.RewardsAccount;
import jpos.rewards.RewardsUtils;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/** The loyalty cards attached to the sale, with the amounts typed in or redeemed for them. */
public class AttachedLoyaltyManager {

    public static class LoyaltyInfo {
        private final String cardNo;
        private final LoyaltyDetails loyaltyDetails;
        /**
         * Stays null until an amount is set; hasAmount uses this to tell a prompted card from one
         * never given an amount, and getAmount reports 0 in that case.
         */
        private Double amount;

        public LoyaltyInfo(String cardNo, LoyaltyDetails loyaltyDetails) {
            this.cardNo = cardNo;
            this.loyaltyDetails = loyaltyDetails;
        }

        public String getCardNo() {
            return cardNo;
        }

        public LoyaltyDetails getLoyaltyDetails() {
            return loyaltyDetails;
        }

        public boolean hasAmount() {
            return amount != null;
        }

        public double getAmount() {
            return amount == null ? 0 : amount;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }
    }

    private final List<LoyaltyInfo> loyalties = new ArrayList<>();

    public int size() {
        return loyalties.size();
    }

    public List<LoyaltyInfo> getLoyalties() {
        return loyalties;
    }

    public void clear() {
        loyalties.clear();
    }

    public boolean contains(String cardNo) {
        return find(cardNo) != null;
    }

    /**
     * Returns the first card whose number equals cardNo; the empty number finds the retail rewards
     * entry.
     */
    private LoyaltyInfo find(String cardNo) {
        for (LoyaltyInfo info : loyalties) {
            if (info.getCardNo().equals(cardNo)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Prompts only when the card's details ask for an amount, and refreshes the sale only when the
     * dialog is confirmed. A cancel leaves the card attached without an amount.
     */
    public void add(FrSales frame, Element person, String cardNo) {
        LoyaltyInfo info = attach(person, cardNo);
        if (info != null && info.getLoyaltyDetails().getPromptForAmount() && promptForAmount(frame, info, info.getLoyaltyDetails().getMaxAmount())) {
            frame.refreshTransaction();
        }
    }

    @SuppressWarnings("unchecked")
    private LoyaltyInfo attach(Element person, String cardNo) {
        LoyaltyInfo info = find(cardNo);
        if (info != null) {
            return info;
        }
        // Only a card listed on the person can be attached; the card element's text becomes the
        // reference value of its loyalty details.
        for (Element card : (List<Element>) person.getChildren("perloyalty")) {
            if (cardNo.equals(card.getAttributeValue("cardno"))) {
                info = new LoyaltyInfo(cardNo, new LoyaltyDetails(new Reference(366L, card.getText(), false)));
                loyalties.add(info);
                return info;
            }
        }
        return null;
    }

    public void addRetailRewards() {
        // Keyed by the empty card number, so at most one retail rewards entry is ever attached.
        if (!contains("")) {
            loyalties.add(new LoyaltyInfo("", new LoyaltyDetails(new Reference(RewardsUtils.RETAIL_REWARDS_RCIDX))));
        }
    }

    private boolean promptForAmount(FrSales frame, LoyaltyInfo info, double maxAmount) {
        DlgManualLoyaltyDiscount dlg = new DlgManualLoyaltyDiscount(frame, info, transactionTotal(frame), maxAmount, false);
        if (!dlg.showDialog()) {
            return false;
        }
        info.setAmount(dlg.getAmount());
        return true;
    }

    private static double transactionTotal(FrSales frame) {
        // Requires frame.paBody to be a PaSales.
        return ((PaSales) frame.paBody).tblStyles.getDue();
    }

    @SuppressWarnings("unchecked")
    public void promptForLoyaltyOverrides(FrSales frame, Element person, boolean ignoreAlreadyAdded) {
        for (Element card : (List<Element>) person.getChildren("perloyalty")) {
            LoyaltyInfo info = attach(person, card.getAttributeValue("cardno"));
            if (info != null && info.getLoyaltyDetails().getPromptForAmount() && !(ignoreAlreadyAdded && info.hasAmount())) {
                promptForAmount(frame, info, info.getLoyaltyDetails().getMaxAmount());
            }
        }
        RewardsAccount account = frame.rewardsApiManager.getAccount();
        // The rewards cap is the smaller of the balance and the due total floored at zero: a
        // balance of 50 and a due of 30 allow 30, and a due of -10 allows 0.
        if (RewardsUtils.usingAp21RetailRewards() && account != null && account.getAccountState() == RewardsAccount.AccountState.LOADED_ONLINE) {
            addRetailRewards();
            LoyaltyInfo rewards = find("");
            if (!(ignoreAlreadyAdded && rewards.hasAmount())
                    && promptForAmount(frame, rewards, Math.min(account.getBalance(), Math.max(0, transactionTotal(frame))))) {
                frame.rewardsApiManager.setRedemption(rewards.getAmount());
            }
        }
    }

    public void promptForCapillaryLoyaltyOverrides(FrSales frame, Element person, boolean ignoreAlreadyAdded) {
        CapillaryCustomer customer = frame.getCapillaryCustomer();
        if (customer == null) {
            return;
        }
        // The Capillary customer's external id is used as the card number, so it must be one of
        // the person's perloyalty cards or nothing happens.
        LoyaltyInfo info = attach(person, customer.getExternalId());
        if (info == null || (ignoreAlreadyAdded && info.hasAmount())) {
            return;
        }
        DlgManualLoyaltyDiscount dlg = new DlgManualLoyaltyDiscount(frame, info, transactionTotal(frame), 0, true);
        if (dlg.showDialog()) {
            // On confirmation the panel's amount, points balance, points and coupon code go to the
            // card, the customer and the frame; a cancel changes nothing.
            CapillaryLoyaltyRedemptionPanel panel = (CapillaryLoyaltyRedemptionPanel) dlg.getPanel();
            info.setAmount(panel.getAmount());
            customer.setPointsBalance(panel.getPointsBalance());
            customer.setRedemptionPoints(panel.getPoints());
            frame.setThirdPartyCouponCode(panel.getCouponCode());
        }
    }

    /**
     * Needs a loaded rewards account. The SKUs of every available gift are flattened into one list
     * with the first one preselected, and the result is null when there are none or the user
     * cancels.
     */
    public GiftSku promptForRewardsGift(FrSales frame, Element person) {
        List<GiftSku> skus = new ArrayList<>();
        for (Gift gift : frame.rewardsApiManager.getAccount().getAvailableGifts()) {
            skus.addAll(gift.getSkus());
        }
        if (skus.isEmpty()) {
            DlgMessage.showMessage(frame, SP.getRS("No_Gifts_Available"));
            return null;
        }
        return (GiftSku) JOptionPane.showInputDialog(frame, SP.getRS("Select_Gift"), SP.getRS("Redeem_Gift"),
                JOptionPane.PLAIN_MESSAGE, null, skus.toArray(), skus.get(0));
    }

    /**
     * Each card with an amount becomes a loyalty element holding rcidx, cardno and the amount in
     * Double's string form, so 12.5 is written as "12.5". With no amounts the result is an empty
     * manual_loyalty_amounts element.
     */
    public String getManualLoyaltyAmountsXml() {
        Element amounts = new Element("manual_loyalty_amounts");
        for (LoyaltyInfo info : loyalties) {
            if (info.hasAmount()) {
                amounts.addContent(new Element("loyalty")
                        .setAttribute("rcidx", String.valueOf(info.getLoyaltyDetails().getLoyalty().getIdx()))
                        .setAttribute("cardno", info.getCardNo())
                        .setAttribute("amount", String.valueOf(info.getAmount())));
            }
        }
        return new XMLOutputter().outputString(amounts);
    }
}
