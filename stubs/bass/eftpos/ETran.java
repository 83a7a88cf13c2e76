/*
 * Holds one card transaction in plain fields set by its constructors and setters. The
 * terminal-detail getters give no values read from a terminal: the purchase and non-cash amounts
 * repeat the amount, the retrieval reference repeats the STAN, the POS reference gives the request
 * id, surcharge and tip are 0, and the type is REFUND or PURCHASE from the refund flag.
 */
package bass.eftpos;

/** Stand-in for the bass.eftpos EFTPOS library (terminal driver, not available here): one EFTPOS transaction. */
public class ETran {
    private String reference;
    // the terminal names no card or account type, as when it does not read them; the docket then names the tender
    private String accountType;
    private String cardType;
    private boolean refund;
    private double amount;
    private double cashout;
    private String currency;
    private String description;
    private String stan = "";
    private String origStan = "";
    private String origReference = "";
    private String authCode = "";
    private String settlement = "";
    private String receipt = "";
    private String merchantReceipt = "";
    private String paymentGWProvider;
    private String spayGateway;
    private String requestId;
    private String wltPayCode = "";
    private boolean isEftposWltPay;
    private boolean inReversalMode;
    private int attemptCount;
    private TransactionMode mode;

    public ETran(String pReference, boolean pRefund, double pAmount, double pCashout, String pCurrency, String pDescription) {
        this(pReference, null, null, pRefund, pAmount, pCashout, pCurrency, pDescription);
    }

    public ETran(String pReference, String pAccountType, String pCardType, boolean pRefund, double pAmount, double pCashout,
            String pCurrency, String pDescription) {
        reference = pReference;
        accountType = pAccountType;
        cardType = pCardType;
        refund = pRefund;
        amount = pAmount;
        cashout = pCashout;
        currency = pCurrency;
        description = pDescription;
    }

    public String getReference() { return reference; }
    public void setReference(String pReference) { reference = pReference; }
    public String getAccountType() { return accountType; }
    public void setAccountType(String pAccountType) { accountType = pAccountType; }
    public String getCardType() { return cardType; }
    public void setCardType(String pCardType) { cardType = pCardType; }
    public boolean getRefund() { return refund; }
    public void setRefund(boolean pRefund) { refund = pRefund; }
    public double getAmount() { return amount; }
    public void setAmount(double pAmount) { amount = pAmount; }
    public double getCashout() { return cashout; }
    public void setCashout(double pCashout) { cashout = pCashout; }
    public String getCurrency() { return currency; }
    public void setCurrency(String pCurrency) { currency = pCurrency; }
    public String getDescription() { return description; }
    public void setDescription(String pDescription) { description = pDescription; }
    public String getStan() { return stan; }
    public void setStan(String pStan) { stan = pStan; }
    public String getOrigStan() { return origStan; }
    public void setOrigStan(String pOrigStan) { origStan = pOrigStan; }
    public String getOrigReference() { return origReference; }
    public void setOrigReference(String pOrigReference) { origReference = pOrigReference; }
    public String getAuthCode() { return authCode; }
    public void setAuthCode(String pAuthCode) { authCode = pAuthCode; }
    public String getSettlement() { return settlement; }
    public void setSettlement(String pSettlement) { settlement = pSettlement; }
    public String getReceipt() { return receipt; }
    public void setReceipt(String pReceipt) { receipt = pReceipt; }
    public String getMerchantReceipt() { return merchantReceipt; }
    public void setMerchantReceipt(String pMerchantReceipt) { merchantReceipt = pMerchantReceipt; }
    public String getPaymentGWProvider() { return paymentGWProvider; }
    public void setPaymentGWProvider(String pProvider) { paymentGWProvider = pProvider; }
    public String getSpayGateway() { return spayGateway; }
    public void setSpayGateway(String pSpayGateway) { spayGateway = pSpayGateway; }
    public String getRequestId() { return requestId; }
    public void setRequestId(String pRequestId) { requestId = pRequestId; }
    public void setWltPayCode(String pWltPayCode) { wltPayCode = pWltPayCode; }
    public void setIsEftposWltPay(boolean pIsEftposWltPay) { isEftposWltPay = pIsEftposWltPay; }
    public boolean getInReversalMode() { return inReversalMode; }
    public void setInReversalMode(boolean pInReversalMode) { inReversalMode = pInReversalMode; }
    public void setAttemptCount(int pAttemptCount) { attemptCount = pAttemptCount; }
    public void setMode(TransactionMode pMode) { mode = pMode; }

    // Terminal details: the stand-in terminal reports none
    public double getBankNonCashAmount() { return amount; }
    public String getMaskedPan() { return ""; }
    public String getMerchantId() { return ""; }
    public String getPosRefId() { return requestId; }
    public double getPurchaseAmount() { return amount; }
    public double getSurcharge() { return 0.00; }
    public String getTerminalId() { return ""; }
    public String getTerminalRefId() { return ""; }
    public double getTipAmount() { return 0.00; }
    public String getRetrievalRefNum() { return stan; }
    public String getTranDateTime() { return null; }
    public String getTransactionType() { return refund ? "REFUND" : "PURCHASE"; }

    @Override
    public String toString() {
        return "Reference: " + reference + ", Refund: " + refund + ", Amount: " + amount + ", Cashout: " + cashout
                + ", Currency: " + currency + ", Mode: " + mode + ", Attempt: " + attemptCount + ", Wallet: "
                + (isEftposWltPay ? wltPayCode : "") + ", STAN: " + stan + ", Orig STAN: " + origStan;
    }
}
