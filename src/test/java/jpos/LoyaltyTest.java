/*
 * Drives the sales screen through the loyalty, coupon, promotion voucher and member lookup paths,
 * then checks the docket text and the database rows each path leaves. The shared head office is
 * started once before all tests and stopped after them, and every test works on the one sales
 * screen that CustomerTest owns. After each test the open sale is voided and LOYALTY_DETAILS is
 * emptied, so a prompt set up by one test cannot reach the next. Tests that change the member
 * setup dispose of the sales screen and start it again, so the screen picks up the setup and later
 * tests get a plain one.
 */
package jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import jpos.capillary.CapillaryServiceStandIn;
import jpos.capillary.DlgCapillaryPerson;
import jpos.kleber.KleberServiceStandIn;
import jpos.omneo.DlgOmneoPerson;
import jpos.omneo.OmneoServiceStandIn;
import jpos.pay.PaymentDlg;
import jpos.person.PersonDlg;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What comes off a sale for its person and coupon, with the head-office stand-in running: a loyalty amount typed in,
 * rewards redeemed at head office, a coupon's promotion while promotions are on, and a promotion voucher campaign's
 * voucher issued on the sale.
 */
class LoyaltyTest extends PosTest
{
    /**
     * TEE is the same barcode CustomerTest sells, and it alone sells for 29.95. With JEANS the
     * sale is 119.90, which puts jeans at 89.95. Most amounts below are worked from these two
     * prices.
     */
    static final String TEE = CustomerTest.TEE, JEANS = "9300000002112";

    /**
     * Shared by every test: set in start and stopped in stop, so tests must not stop it
     * themselves.
     */
    static HeadOfficeStandIn headOffice;

    @BeforeAll
    static void start() throws Exception
    {
        // Head office comes up before the sales screen that CustomerTest.start opens.
        headOffice = StockTest.headOffice();
        CustomerTest.start();
    }

    @AfterEach
    void voidSale() throws Exception
    {
        onEdt(() -> CustomerTest.sales.voidTrans(false, false, false));
        SqlQuery.executeUpdate(db(), "DELETE FROM LOYALTY_DETAILS");
    }

    @AfterAll
    static void stop()
    {
        headOffice.stop();
    }

    /** Types the amount in the loyalty amount that is asked for. */
    static void loyaltyAmount(String amount) throws Exception
    {
        // The dialog is modal and was opened by a queued action, so it is found among the visible
        // windows rather than being returned by the call that opened it.
        DlgManualLoyaltyDiscount dlg = (DlgManualLoyaltyDiscount) waitFor(() -> window(w -> w instanceof DlgManualLoyaltyDiscount && w.isVisible()));
        // The amount goes into the first text field found. An empty string answers the prompt with
        // no amount.
        onEdt(() -> find(dlg, c -> c instanceof JTextField, JTextField.class).setText(amount));
        // Queued with later because closing the modal dialog must not block the test thread. The
        // wait that follows ensures the next step sees the sale after the answer.
        later(dlg::okDialog);
        waitFor(() -> !dlg.isVisible());
    }

    @Test
    void aLoyaltyAmountComesOffTheSaleAndIsOnItsDocket() throws Exception
    {
        // Makes scanning the card prompt for a loyalty amount, with a maximum amount of zero.
        SqlQuery.executeUpdate(db(), "INSERT INTO LOYALTY_DETAILS (RCIDX, PROMPT_FOR_AMOUNT, MAX_AMOUNT) VALUES (3661, 1, 0)");
        onEdt(() -> {
            scan(CustomerTest.body, TEE);
            scan(CustomerTest.body, JEANS);
        });
        // the card asks for its amount as it is scanned: none then, 20 from the menu
        later(() -> scan(CustomerTest.body, "R1000001"));
        // The prompt raised by the card scan is answered with nothing, so only the 20 typed from
        // the menu counts.
        loyaltyAmount("");
        later(CustomerTest.sales.menuPersonLoyaltyAmounts::doClick);
        loyaltyAmount("20");
        // 119.90 less the 20 typed is 99.90.
        String docket = CustomerTest.sellAndPay(99.90);
        assertTrue(CustomerTest.docketText(docket).contains("Store rewards"), CustomerTest.docketText(docket));
        // The sale's lines of that line type add up to the negated amount typed.
        assertEquals(-20.0, Double.parseDouble(newest("SELECT SUM(NET) FROM RET_TRAND WHERE LINE_TYPE = 7 AND VHIDX = " + CustomerTest.lastSale())), 0.001);
    }

    @Test
    void rewardsRedeemedComeOffTheSaleAndTheBalanceAtHeadOffice() throws Exception
    {
        SqlQuery.executeUpdate(db(), "INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME, \"ACTIVE\") VALUES (787, 366, 'RETAIL', 'Retail rewards', 1)");
        // A balance of 30, so redeeming 15 leaves 15 at head office.
        SqlQuery.executeUpdate(db(), "UPDATE PERLOYALTY SET LTOT = 30 WHERE CARDNO = 'R1000001'");
        // One active gift, so the gift list offers exactly one entry.
        SqlQuery.executeUpdate(db(), "INSERT INTO REWARDS_GIFT (GIFTIDX, LOYALIDX, NAME, SKUIDX, \"ACTIVE\") VALUES (1, 1, 'Free cap', 311, 1)");
        try
        {
            // Starts from an empty sale before the items and card go on.
            onEdt(() -> CustomerTest.sales.voidTrans(false, false, false));
            onEdt(() -> {
                scan(CustomerTest.body, TEE);
                scan(CustomerTest.body, JEANS);
            });
            // the card scanned attaches its person, with the rewards account
            onEdt(() -> scan(CustomerTest.body, "R1000001"));
            later(CustomerTest.sales.menuPersonLoyaltyAmounts::doClick);
            loyaltyAmount("15");
            // the gift that head office holds for the account is offered, and added free
            later(CustomerTest.sales.menuPersonRedeemRewardsGift::doClick);
            // The gift offer is a JOptionPane, and OK accepts the gift it shows.
            JOptionPane gifts = optionPane();
            onEdt(() -> button(gifts, UIManager.getString("OptionPane.okButtonText")).doClick());
            // Checked on the event thread, where the table is changed, until exactly one gift line
            // is there.
            waitFor(() -> onEdt(() -> CustomerTest.body.tblStyles.getGifts().size() == 1));
            // 119.90 less the 15 redeemed is 104.90. The gift adds nothing to what is due.
            String docket = CustomerTest.sellAndPay(104.90);
            assertTrue(CustomerTest.docketText(docket).contains("Retail rewards"));
            // Polled rather than read once, until the account reads 30 less 15.
            waitFor(() -> "15".equals(newest("SELECT CAST(LTOT AS INTEGER) FROM PERLOYALTY WHERE CARDNO = 'R1000001'")));
        }
        finally
        {
            // Removes the reference code added for this test, even when an assertion fails.
            SqlQuery.executeUpdate(db(), "DELETE FROM REFCODE WHERE RCIDX = 787");
            onEdt(() -> CustomerTest.sales.voidTrans(false, false, false));
        }
    }

    @Test
    void aCouponGivesItsPromotionsDiscountOnlyWhilePromotionsAreOn() throws Exception
    {
        SqlQuery.executeUpdate(db(), "INSERT INTO COUPON (COUPONIDX, CODE, NAME, CAMPAIGNIDX, PROMOIDX) VALUES (10, 'CPN10', 'Ten off', 1, 1)");
        onEdt(() -> {
            scan(CustomerTest.body, TEE);
            scan(CustomerTest.body, JEANS);
        });
        // The coupon button opens a modal question, so the click is queued and the pane is
        // answered below.
        later(((PaSalesFoot) CustomerTest.sales.paFoot).bCoupon::doClick);
        JOptionPane asked = optionPane();
        onEdt(() -> {
            find(asked, c -> c instanceof JTextField, JTextField.class).setText("CPN10");
            button(asked, UIManager.getString("OptionPane.okButtonText")).doClick();
        });
        // With the coupon's promotion on, 119.90 less 12.00 of discount is 107.90.
        waitFor(() -> onEdt(CustomerTest.body.tblStyles::getDue) == 107.90);
        // The first click turns promotions off and due goes back to the full 119.90. The second
        // click turns them on again before paying.
        later(CustomerTest.sales.menuTurnOffPromotions::doClick);
        waitFor(() -> onEdt(CustomerTest.body.tblStyles::getDue) == 119.90);
        later(CustomerTest.sales.menuTurnOffPromotions::doClick);
        String docket = CustomerTest.sellAndPay(107.90);
        // The docket line shows 9.00, which is 10 percent of the 89.95 jeans, rounded.
        assertTrue(CustomerTest.docketText(docket).matches("(?s).*\nDiscount: Ten percent off\\s+-9\\.00.*"), CustomerTest.docketText(docket));
        // Paying marks the coupon as redeemed.
        assertEquals("1", newest("SELECT REDEEMED FROM COUPON WHERE COUPONIDX = 10"));
        // the till balance report's discount breakdown has the promotion's discount
        String report = TillTest.balanceReport();
        // The report line reads Promotion with 2 and 12.00, the two discount amounts together.
        assertTrue(report.matches("(?s).*Discount breakdown\\W+Promotion\\s+2\\s+12\\.00\n.*"), report);
        // The sales screen is started again after the report is taken, as in setup.
        CustomerTest.start();
    }

    @Test
    void aPromotionVoucherCampaignIssuesItsVoucherOnAQualifyingSale() throws Exception
    {
        // Turns on the system parameter that this test needs. The finally block deletes it again.
        SqlQuery.executeUpdate(db(), "UPDATE OR INSERT INTO SYSPARAM (PARIDX, PARLNKIDX) VALUES (758, 1) MATCHING (PARIDX)");
        // A minimum spend of 100 and a voucher of 10. The 119.90 sale qualifies, while the 29.95
        // sale later does not.
        SqlQuery.executeUpdate(db(), "INSERT INTO PROMO_VOUCHER_CAMPAIGN (PROMOIDX, HEADING, MIN_SPEND, VOUCHER_VALUE, DAYS_VALID, \"ACTIVE\") VALUES (1, 'Spend 100 get 10', 100, 10, 30, 1)");
        try
        {
            String docket = CustomerTest.sellAndPay(119.90, TEE, JEANS);
            // Only a voucher that is linked to a head office voucher, worth 10 and issued on this
            // sale matches.
            String voucher = newest("SELECT NUM FROM GVCN_MAINT WHERE HO_GVCNIDX IS NOT NULL AND AMT = 10 AND ISSUE_VHIDX = " + CustomerTest.lastSale());
            // its docket shows the PIN that head office holds for it, and its expiry
            String pin = newest("SELECT PIN FROM HO_GVCN WHERE NUM = '" + voucher + "'");
            // The docket must show the voucher number and the PIN head office holds for it,
            // followed by an expiry.
            assertTrue(CustomerTest.docketText(docket).matches("(?s).*Voucher number:" + voucher + "\\s+PIN " + pin + ".*Expires: 20.*"),
                    CustomerTest.docketText(docket));
            // it pays 10 of a later sale, the store's one copy of it used up
            PaymentDlg payment = CustomerTest.pay(TEE);
            // A null result means the voucher was taken as payment. The unknown-voucher test gets
            // a message here instead.
            assertEquals(null, CustomerTest.voucher(payment, "Gift voucher", voucher));
            onEdt(() -> button(payment, "Cash").doClick());
            later(payment::okDialog);
            CustomerTest.signInAgain();
            // Still one row for the voucher after it is spent, with 10 used: the full value.
            assertEquals("1 10", newest("SELECT COUNT(*) || ' ' || CAST(MAX(USED_AMT) AS INTEGER) FROM GVCN_MAINT WHERE NUM = '" + voucher + "'"));
            // a sale under the minimum spend gets none
            CustomerTest.sellAndPay(29.95, TEE);
            // 29.95 is under the minimum spend of 100, so no voucher row is issued on that sale.
            assertEquals(null, newest("SELECT NUM FROM GVCN_MAINT WHERE ISSUE_VHIDX = " + CustomerTest.lastSale()));
        }
        finally
        {
            SqlQuery.executeUpdate(db(), "DELETE FROM SYSPARAM WHERE PARIDX = 758");
        }
    }

    @Test
    void aPromotionVoucherThatHeadOfficeNeverIssuedPaysNothing() throws Exception
    {
        // a number of the seeded promotion voucher range, which head office issues one by one
        PaymentDlg payment = CustomerTest.pay(TEE);
        // This number was never issued, so the voucher is reported as not found.
        assertEquals(StoreParams.res.getString("voucher_not_found"), CustomerTest.voucher(payment, "Gift voucher", "6000099"));
        // No payment line is added for the refused voucher.
        assertEquals(0, (int) onEdt(payment.getPaymentTM()::getRowCount));
        onEdt(() -> button(payment, "Cash").doClick());
        later(payment::okDialog);
        CustomerTest.signInAgain();
        // Refusing the voucher creates no local voucher row.
        assertEquals(null, newest("SELECT NUM FROM GVCN_MAINT WHERE NUM = '6000099'"));
    }

    @Test
    void anUnknownBarcodeIsOnlyNotFound() throws Exception
    {
        later(() -> scan(CustomerTest.body, "9399999999999"));
        assertEquals(MessageFormat.format(StoreParams.res.getString("Barcode_not_found"), "9399999999999"), CustomerTest.dismissMessage());
        // Running an empty task waits until the queued events before it have been handled, so a
        // second message would already be showing for the check below.
        onEdt(() -> { });
        assertEquals(null, window(w -> w instanceof DlgMessage));
    }

    @Test
    void aPersonsAddressIsLookedUpWithKleberAndSaved() throws Exception
    {
        // The address lookup service is started here, and KLEBER_SETUP points the till at its URL.
        KleberServiceStandIn kleber = new KleberServiceStandIn(0);
        kleber.start();
        SqlQuery.executeUpdate(db(), "INSERT INTO KLEBER_SETUP (\"ACTIVE\", URL, REQUEST_KEY) VALUES (1, ?, 'key')", kleber.getUrl());
        try
        {
            later(((PaSalesFoot) CustomerTest.sales.paFoot).bPerson::doClick);
            PersonDlg page = personPage();
            // Finds the person by name and opens their page.
            searchPersons(page, "Alex", "Citizen", "", "", "Alex Citizen");
            type(page, "lookupAddress", "Collins");
            press(page, "Find address");
            // The lookup has answered once a record id fills in.
            waitFor(() -> "AU2".equals(text(page, "recordId")));
            press(page, "Use address");
            waitFor(() -> "10 Collins Street".equals(text(page, "address1")));
            press(page, "Save");
            // Polled until the saved person record held at head office has the chosen street and
            // city.
            waitFor(() -> String.valueOf(newest("SELECT PERSON_XML FROM HO_PERSON WHERE PERIDX = 2")).matches("(?s).*10 Collins Street.*Melbourne.*"));
            press(page, "Close");
        }
        finally
        {
            SqlQuery.executeUpdate(db(), "DELETE FROM KLEBER_SETUP");
            kleber.stop();
        }
    }

    @Test
    void anOmneoMemberFoundOnItsPageIsAddedToTheSaleWithOneOfTheirSales() throws Exception
    {
        OmneoServiceStandIn omneo = new OmneoServiceStandIn(0);
        omneo.start();
        // Points the person button at the member page this test serves and turns that page on.
        SqlQuery.executeUpdate(db(), "UPDATE OR INSERT INTO OMNEO_LOYALTY_SETUP (SETUPIDX, PERSON_SCREEN_URL, USE_PERSON_SCREEN, LOYALTY_RCIDX)"
                + " VALUES (1, ?, 1, 3661) MATCHING (SETUPIDX)", omneo.getUrl() + "/person");
        SqlQuery.executeUpdate(db(), "UPDATE OR INSERT INTO SYSPARAM (PARIDX, PARLNKIDX) VALUES (819, 1) MATCHING (PARIDX)");
        try
        {
            // a sale of the member's, then the sales screen opened anew takes up the Omneo setup
            onEdt(() -> scan(CustomerTest.body, "R1000001"));
            String docket = CustomerTest.sellAndPay(29.95, TEE);
            onEdt(() -> CustomerTest.sales.dispose(false));
            CustomerTest.start();
            later(((PaSalesFoot) CustomerTest.sales.paFoot).bPerson::doClick);
            DlgOmneoPerson member = (DlgOmneoPerson) waitFor(() -> window(w -> w instanceof DlgOmneoPerson && w.isVisible()));
            waitFor(() -> field(member, "search") != null);
            type(member, "search", "Citizen");
            press(member, "Search");
            // The member's sale shows as a load button named after its docket, which appears once
            // the search results arrive.
            waitFor(() -> button(member, "Load D001" + docket));
            press(member, "Load D001" + docket);
            // the member's sale is loaded, and the member attached
            waitFor(() -> "2".equals(onEdt(() -> CustomerTest.sales.getPerson().getAttributeValue("peridx"))));
            assertEquals(docket, onEdt(() -> CustomerTest.sales.docknum));
        }
        finally
        {
            SqlQuery.executeUpdate(db(), "DELETE FROM SYSPARAM WHERE PARIDX = 819");
            SqlQuery.executeUpdate(db(), "DELETE FROM OMNEO_LOYALTY_SETUP WHERE SETUPIDX = 1");
            omneo.stop();
            // Disposes of the screen that took up this setup and starts a fresh one for the tests
            // that follow.
            onEdt(() -> CustomerTest.sales.dispose(false));
            CustomerTest.start();
        }
    }

    @Test
    void anOmneoRedemptionComesOffTheSaleAndItsBalance() throws Exception
    {
        OmneoServiceStandIn omneo = new OmneoServiceStandIn(0);
        omneo.start();
        // The setup names a redemption page and an API, with the person screen off.
        SqlQuery.executeUpdate(db(), "UPDATE OR INSERT INTO OMNEO_LOYALTY_SETUP (SETUPIDX, REDEMPTION_SCREEN_URL, LOYALTY_API_URL, API_TOKEN, USE_PERSON_SCREEN, LOYALTY_RCIDX)"
                + " VALUES (1, ?, ?, 'token', 0, 3661) MATCHING (SETUPIDX)", omneo.getUrl() + "/redemption", omneo.getUrl() + "/api");
        SqlQuery.executeUpdate(db(), "UPDATE OR INSERT INTO SYSPARAM (PARIDX, PARLNKIDX) VALUES (819, 1) MATCHING (PARIDX)");
        // Scanning the card prompts for an amount, so the redemption page opens right then.
        SqlQuery.executeUpdate(db(), "INSERT INTO LOYALTY_DETAILS (RCIDX, PROMPT_FOR_AMOUNT, MAX_AMOUNT) VALUES (3661, 1, 0)");
        SqlQuery.executeUpdate(db(), "UPDATE PERLOYALTY SET LTOT = 30 WHERE CARDNO = 'R1000001'");
        try
        {
            onEdt(() -> {
                scan(CustomerTest.body, TEE);
                scan(CustomerTest.body, JEANS);
            });
            // the card asks as it is scanned: nothing then, 12 redeemed on Omneo's page from the menu
            later(() -> scan(CustomerTest.body, "R1000001"));
            // The page opened by the card scan is cancelled, so only the redemption made from the
            // menu counts.
            onEdt(redemptionPage()::cancelDialog);
            later(CustomerTest.sales.menuPersonLoyaltyAmounts::doClick);
            DlgManualLoyaltyDiscount page = redemptionPage();
            type(page, "amount", "12");
            press(page, "Redeem");
            waitFor(() -> button(page, "Return to sale"));
            press(page, "Return to sale");
            // 119.90 less the 12 redeemed is 107.90.
            String docket = CustomerTest.sellAndPay(107.90);
            assertTrue(CustomerTest.docketText(docket).contains("-12.00"));
            // The balance of 30 less 12 is 18.
            assertEquals("18", newest("SELECT CAST(LTOT AS INTEGER) FROM PERLOYALTY WHERE CARDNO = 'R1000001'"));
        }
        finally
        {
            SqlQuery.executeUpdate(db(), "DELETE FROM SYSPARAM WHERE PARIDX = 819");
            omneo.stop();
        }
    }

    @Test
    void aCapillaryMemberFoundOnItsPageRedeemsPointsOffTheSale() throws Exception
    {
        CapillaryServiceStandIn capillary = new CapillaryServiceStandIn(0);
        capillary.start();
        // Sets the member and redemption pages this test serves, with the microsite screen on.
        SqlQuery.executeUpdate(db(), "INSERT INTO CAPILLARY_LOYALTY_SETUP (SETUPIDX, PERSON_SCREEN_URL, REDEMPTION_SCREEN_URL, USERNAME, PASSWORD,"
                + " USE_MICROSITE_SCREEN, LOYALTY_RCIDX) VALUES (1, ?, ?, 'till', 'secret', 1, 3661)", capillary.getUrl() + "/person", capillary.getUrl() + "/redemption");
        SqlQuery.executeUpdate(db(), "UPDATE OR INSERT INTO SYSPARAM (PARIDX, PARLNKIDX) VALUES (805, 1) MATCHING (PARIDX)");
        SqlQuery.executeUpdate(db(), "UPDATE PERLOYALTY SET LTOT = 30 WHERE CARDNO = 'R1000001'");
        try
        {
            // the sales screen opened anew takes up the Capillary setup
            onEdt(() -> CustomerTest.sales.dispose(false));
            CustomerTest.start();
            onEdt(() -> {
                scan(CustomerTest.body, TEE);
                scan(CustomerTest.body, JEANS);
            });
            later(((PaSalesFoot) CustomerTest.sales.paFoot).bPerson::doClick);
            DlgCapillaryPerson member = (DlgCapillaryPerson) waitFor(() -> window(w -> w instanceof DlgCapillaryPerson && w.isVisible()));
            type(member, "search", "R1000001");
            press(member, "Search");
            waitFor(() -> button(member, "Load member"));
            press(member, "Load member");
            // Adding the member to the sale attaches person 2, checked just below.
            press(member, "Add to sale");
            waitFor(() -> "2".equals(onEdt(() -> CustomerTest.sales.getPerson().getAttributeValue("peridx"))));

            later(CustomerTest.sales.menuPersonLoyaltyAmounts::doClick);
            DlgManualLoyaltyDiscount page = redemptionPage();
            type(page, "points", "10");
            press(page, "Redeem");
            waitFor(() -> button(page, "Return to sale"));
            press(page, "Return to sale");
            // Ten points come off as 10, so 119.90 becomes 109.90.
            String docket = CustomerTest.sellAndPay(109.90);
            assertTrue(CustomerTest.docketText(docket).contains(SP.getRS("Redeemed_Points", 10.0)), CustomerTest.docketText(docket));
            // The balance of 30 less the 10 points is 20.
            assertEquals("20", newest("SELECT CAST(LTOT AS INTEGER) FROM PERLOYALTY WHERE CARDNO = 'R1000001'"));
        }
        finally
        {
            SqlQuery.executeUpdate(db(), "DELETE FROM SYSPARAM WHERE PARIDX = 805");
            capillary.stop();
            onEdt(() -> CustomerTest.sales.dispose(false));
            CustomerTest.start();
        }
    }

    /** The question (JOptionPane) that is asked. */
    static JOptionPane optionPane() throws Exception
    {
        return waitFor(() -> {
            // Matches a visible dialog only once its JOptionPane is inside it.
            Window dialog = window(w -> w instanceof JDialog && w.isVisible() && find((JDialog) w, c -> c instanceof JOptionPane, JOptionPane.class) != null);
            // Returns null until such a dialog shows, for waitFor to try again.
            return dialog == null ? null : find((JDialog) dialog, c -> c instanceof JOptionPane, JOptionPane.class);
        });
    }

    /** The redemption page that the loyalty amount opens, once it shows its form. */
    static DlgManualLoyaltyDiscount redemptionPage() throws Exception
    {
        // The page counts as shown only once it has a button, meaning its form has loaded and can
        // be typed into.
        return (DlgManualLoyaltyDiscount) waitFor(() -> window(w -> w instanceof DlgManualLoyaltyDiscount && w.isVisible()
                && find((DlgManualLoyaltyDiscount) w, c -> c instanceof JButton, JButton.class) != null));
    }

    static String newest(String sql) throws Exception
    {
        // Returns the value the query reads, or null when no row matches, as the null checks above
        // rely on.
        return HeadOfficeTest.newest(sql);
    }
}
