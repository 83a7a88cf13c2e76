package ReceiptPrinter;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Iterator;

import jpos.Note;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.Promotions.PromotionUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.pay.PayTypes;
import jpos.voucher.VoucherGatewayManager;
import jpos.voucher.VoucherLoadAdapter;
import jpos.voucher.VoucherType;
import jpos.voucher.VoucherUtils;
import org.jdom.Element;

public class ThreadReceipt extends Thread {

	private enum HeaderType {
		SALE,
		CREDIT,
		LAYBY_STORE,
		LAYBY_CUST,
		WITHDRAWAL,
		EXPENSE,
		RESERVATION_CUST,
		RESERVATION_STORE,
		GIFT_PURCHASE,
		SPECIAL_ORDER_STORE,
		SPECIAL_ORDER_CUST,
		ACCOUNT_PAYMENT,
		CUST_ORDER_STORE,
		CUST_ORDER_CUST,
		RETURN_STORE,
		RETURN_CUST,
		PROMO_VOUCHER
	}

	private long nTransIdx = 0;
	private Connection conn = null;
	private String sDocNum = null;
	private String sTillNum = null;
	private String sTillNumText = null;
	private long nTrType = -1;
	private String servedByJoin = "H.TRANSSREPIDX";

	private boolean bSaleHasACreditNote = false;

	private DecimalFormat dfQty;
	private DecimalFormat dfDet;
	private DecimalFormat dfTot;
	private int nPrec;

	private boolean printCustAddr = false;
	public boolean bLargeFontForTotals = false;
	private boolean bPrintTotUnits = false;
	private boolean bPrintDiscountPercent = false;

	private boolean bUsingExtTax = StoreDetails.getString("").equals("1");
	private boolean showTaxRate = !StoreDetails.getString("tax_lookup").equals("1");

	private long printSaleDetails(PrintReceipt receipt, Element root, boolean bGiftPurchDoc, HeaderType headerType) {

		String sSql = "";
		String sTransIdx = String.valueOf(nTransIdx);
		String sSalesRep = "";
		String sRetReason = null;
		String sAltStyleCode = null;
		String sCode = "";
		String sStyleName = "";
		String sClrName = "";
		String sSizeVal = "";
		String sOrigDoc = null;
		String sOrigStore = null;
		String sOrigStoreNo = null;
		String sDiscReason = "";
		String custRef = null;
		long nDiscReasIdx = 0;
		long nPromoIdx = 0;
		long nRetReasIdx = 0;
		double nTotalCost = 0;
		double nTotalTax = 0;
		double nTotalUnits = 0;
		double nTotalReturns = 0;
		double nNet = 0;
		double nGross = 0;
		double nQty = 0;
		double nDiscPer = 0;
		double nTaxPer = 0;
		double nTotalDiscount = 0;
		int nStrLen;
		double nPrice = 0;
		double nOrigPrice = 0;
		double nPaymentAmount = 0.0;
		double nRewardsRedemptionValue = 0.0;
		int nLineType = 0;
		long trtype = -1;

		boolean bPrintOrigPrice = false;
		String sOrigPrice = "";
		String sMkdMsg = "";
		boolean giftProduct = false;
		boolean bPrintSignature = false;
		final String sEOL = "\n";

		String sLoyaltyCards = "";

		try {

			// Header SQL
			sSql = "SELECT H.VHIDX, H.DOCKET_NUMBER, H.TRANSSREPIDX, "
                    + " H.TRAND, H.TRAND, "
                    + " COALESCE(P.FIRSTNAME, ''), H.TRANS_NUMBER, SUM(PH.PAYMENT_AMOUNT), H.TR_TYPE, "
                    + " H.TRANS_NUMBER, OS.CODE, OSW.STORENO, H.TILL_NUMBER, COALESCE(H.OMNEO_REDEMPTION_VALUE,0) + COALESCE(H.REWARDS_REDEMPTION_VALUE,0), H.CORDER, "
                    + " H.WIDX AS OWNER_WIDX, OWNERWHSE.STORENO AS OWNER_STORENO, OWNER.NAME AS OWNER_NAME "
                    + " FROM RET_TRANH H "
                    + " LEFT JOIN PERSON P ON "
                    + servedByJoin +" = P.PERIDX "
                    + " LEFT JOIN REFCODE OS ON H.FROM_WIDX = OS.RCIDX "
                    + " LEFT JOIN WHSE OSW ON OS.RCIDX = OSW.WIDX "
                    + " LEFT JOIN REFCODE OWNER ON H.WIDX = OWNER.RCIDX "
                    + " LEFT JOIN WHSE OWNERWHSE ON H.WIDX = OWNERWHSE.WIDX "
                    + " LEFT OUTER JOIN RET_TRANP PH ON PH.VHIDX = H.VHIDX AND PH.\"ACTIVE\" = 1 "
                    + " WHERE H.\"ACTIVE\" = 1 AND H.VHIDX = " + sTransIdx
                    + " GROUP BY H.VHIDX, H.DOCKET_NUMBER, H.TRANSSREPIDX, "
                    + " H.TRAND, H.TRAND, "
                    + " COALESCE(P.FIRSTNAME, ''), H.TRANS_NUMBER, H.TR_TYPE, "
                    + " H.TRANS_NUMBER, OS.CODE, OSW.STORENO, H.TILL_NUMBER, COALESCE(H.OMNEO_REDEMPTION_VALUE,0) + COALESCE(H.REWARDS_REDEMPTION_VALUE,0), H.CORDER, "
                    + " H.WIDX, OWNERWHSE.STORENO, OWNER.NAME";

            try (SqlQuery q = new SqlQuery(conn, sSql)) {
                if (q.next()) {
                    String sTranDate;
					PosDateFormatter df = new PosDateFormatter(null);
					df.setTimestamp(q.getTimestamp(4));
					try {
						df.setFormat(3, 3, 2);
					} catch (Exception e) {
						PosUtils.logError(e);
					}
					sTranDate = df.toString();
					sSalesRep = q.getString(6);
					trtype = q.getLong(9);
					sOrigDoc = q.getString(10);
					sOrigStore = q.getString(11);
					sOrigStoreNo = q.getString(12);
					custRef = q.getString("CORDER"); 
					nRewardsRedemptionValue = q.getDouble(14);
					if (!Gen.NVLString(sOrigDoc, "").equals("")
							&& trtype != 556 && trtype != 558 && sOrigStore != null) {
						receipt.PrintString("");
						receipt.PrintString("");
						receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Original_Store_") + " "
								+ sOrigStore, 56));
						receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Original_Docket_No_") + ""
								+ sOrigStoreNo + sOrigDoc, 56));
					}
					if (!StringUtils.isNullOrEmpty(custRef)) {
						receipt.PrintString("");
						receipt.PrintString("");
						receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Customer_Reference_No") + " " + custRef, 56));
					}

					Element person = root;
					if (root != null) {
						if (root.getChild("person") != null)
							person = root.getChild("person");
						else if (root.getChild("cust") != null && root.getChild("cust").getChild("person") != null)
							person = root.getChild("cust").getChild("person");
					}

					sLoyaltyCards = getLoyaltyCards(PosUtils.longVal(sTransIdx), person);

					if (q.getString(7) != null && (trtype == 556 || trtype == 558)) {
						receipt.PrintString("");
						receipt.PrintString("");
						receipt.PrintString(receipt.FormatCentre((q.getDouble(8) >= 0 ? StoreParams.res
								.getString("Invoice_No") : StoreParams.res.getString("")) + ": "
								+ q.getString(7), 56));
					}
					receipt.PrintString("");

					receipt.PrintString("");
					receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
					receipt.PrintString(receipt.FormatDetailHdr(StoreParams.res.getString("Docket_No_"),
							StoreParams.res.getString("Served_By"), sTillNumText, StoreParams.res.getString("Date_Time"))
							+ sEOL);
					receipt.PrintString(receipt.FormatDetailHdr(sDocNum, sSalesRep, sTillNum, sTranDate) + sEOL);
					if (q.getLong("OWNER_WIDX") != SP.sParams.getStoreIdx())
						receipt.PrintString(receipt.FormatLeft(SP.getRS("On_behalf_of") + " " + q.getString("OWNER_STORENO")
								+ " " + q.getString("OWNER_NAME"), 56) + sEOL);
					receipt.PrintString("", PrintReceipt.DocketFormat.LONG_ONLY);

					if (root != null && (!bGiftPurchDoc || headerType == HeaderType.RETURN_STORE)) { // Show Cust: details
						Element custPrinter = root.getName().equals("transaction") ? root.getChild("cust") : root; // When root is "transaction", take "cust" from it.
						boolean printTerms = q.getDouble(8) > 0 && (custPrinter != null && custPrinter.getName().equals("cust"));
						if (headerType == HeaderType.RETURN_STORE)
							printCustDets(receipt, custPrinter, q.getDouble(8) > 0 && printTerms, sLoyaltyCards, true);
						else
							printCustDets(receipt, custPrinter, q.getDouble(8) > 0 && printTerms, sLoyaltyCards, printCustAddr);
						receipt.PrintString("", PrintReceipt.DocketFormat.LONG_ONLY);
					}
					receipt.PrintString("");
					receipt.PrintString(StoreParams.res.getString("Product_Description_n"));
					receipt.PrintString("");

					nPaymentAmount = q.getDouble(8);
				}
			}

			// Items sold SQL
			double nStyleTotalTax = 0;

			sSql = "SELECT D.QTY, D.NET, D.TAXPER, S.STYLECODE, S.NAME, C.CLRNAME, K.SIZEVAL, "
                    + " D.PRICE, D.GROSS, D.RET_REASIDX, D.DESCRIP1, "
                    + " D.LINE_TYPE, D.DISCOUNT_REASIDX, D.DISCOUNT_PER, D.VSHIDX, D.ORIG_PRICE, "
                    + " M.MSG, M.ORIG_FLAG, D.EXT_TAXRATE, D.PROMOIDX, D.GIFT_IDX "
                    + " FROM RET_TRAND D "
                    + " LEFT JOIN SKU K ON D.SKUIDX = K.SKUIDX "
                    + " LEFT JOIN CLR C ON K.CLRIDX = C.CLRIDX "
                    + " LEFT JOIN STYLE S ON C.STYLEIDX = S.STYLEIDX "
                    + " LEFT JOIN POS_MKDMSG M ON D.POS_MKDMSGIDX = M.MKDIDX "
                    + " WHERE D.\"ACTIVE\" = 1 AND D.LINE_TYPE IN(0,2,6,7) AND D.VHIDX = "
                    + sTransIdx + " "
                    + " ORDER BY D.SEQUENCE_NUMBER ";
			try (SqlQuery q = new SqlQuery(conn, sSql)) {
                while (q.next()) {
					nQty = q.getDouble("QTY");
					nLineType = q.getInt("LINE_TYPE");

					if (nLineType == 0 || nLineType == 2) {

						if (bUsingExtTax && !bGiftPurchDoc && !giftProduct && (nStyleTotalTax != 0)) {
							nStyleTotalTax = Gen.RoundNumber(nStyleTotalTax, nPrec);
							nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);
							if (showTaxRate)
								receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("") + " "
										+ dfQty.format(Gen.RoundNumber(nTaxPer, 4)) + "%", 40));
							else
								receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString(""), 40));

							receipt.PrintString(receipt.FormatRight(dfDet.format(nStyleTotalTax), 16) + sEOL);
							nStyleTotalTax = 0;
						}

						giftProduct = q.getLong("GIFT_IDX") > 0;
						if (giftProduct) {
							nTaxPer = 0;
						} else {
							if (bUsingExtTax) {
								nTaxPer = q.getDouble("EXT_TAXRATE");
							} else {
								nTaxPer = q.getDouble("TAXPER");
							}
						}
					}

					nNet = giftProduct ? 0 : q.getDouble("NET");
					nPrice = giftProduct ? 0 : q.getDouble("PRICE");
					nGross = giftProduct ? 0 : q.getDouble("GROSS");
					nOrigPrice = giftProduct ? 0 : q.getDouble("ORIG_PRICE");
					sMkdMsg = giftProduct ? "" : Gen.NVLString(q.getString("MSG"), "");
					bPrintOrigPrice = q.getBoolean("ORIG_FLAG");

					if (nPrice >= nOrigPrice || bGiftPurchDoc || giftProduct)
						bPrintOrigPrice = false;

					if (!giftProduct && !bUsingExtTax && root != null) {
						if (!root.getName().equals("person") && (nLineType == 0 || nLineType == 2)) {
							nNet += Gen.RoundNumber(nNet * (nTaxPer / 100), nPrec);
							nPrice += Gen.RoundNumber(nPrice * (nTaxPer / 100), nPrec);
							nGross += Gen.RoundNumber(nGross * (nTaxPer / 100), nPrec);
							nOrigPrice += Gen.RoundNumber(nOrigPrice * (nTaxPer / 100), nPrec);
						}
					}

					nRetReasIdx = q.getLong("RET_REASIDX");
					sAltStyleCode = q.getString("DESCRIP1");
					nDiscReasIdx = giftProduct ? 0 : q.getLong("DISCOUNT_REASIDX");
					nDiscPer = giftProduct ? 0 : q.getDouble("DISCOUNT_PER");
					nPromoIdx = giftProduct ? 0 : q.getLong("PROMOIDX");
					sRetReason = "";
					if (nRetReasIdx != 0)
						sRetReason = Gen.getRefName(nRetReasIdx, conn);
					sDiscReason = "";
					if (nPromoIdx != 0 && (nDiscReasIdx == 720 || nDiscReasIdx == 849))
						sDiscReason = PromotionUtils.getPromoName(nPromoIdx, conn);
					else if (nDiscReasIdx != 0)
						sDiscReason = Gen.getRefName(nDiscReasIdx, conn);

					String sQty = dfQty.format(nQty);
					String sPrice = dfDet.format(nPrice);
					sOrigPrice = dfDet.format(nOrigPrice);
					String sCost = giftProduct ? SP.getRS("GIFT") : dfDet.format(nNet);

					nTotalCost += nNet;

					if (bUsingExtTax) {
						nTotalTax += nNet * nTaxPer / 100;
						nStyleTotalTax += nNet * nTaxPer / 100;
					} else
						nTotalTax += nNet - (nNet / (1 + nTaxPer / 100));
					if (nQty > 0)
						nTotalUnits += nQty;
					else
						nTotalReturns += nQty;

					sCode = Gen.NVLString(q.getString("STYLECODE"), "");
					sStyleName = Gen.NVLString(q.getString("NAME"), "");
					// Get rid of truncation problems on longer style names.
					sStyleName = sStyleName.substring(0, getMaxProdDescLen(sStyleName));
					sClrName = Gen.NVLString(q.getString("CLRNAME"), "");
					sSizeVal = Gen.NVLString(q.getString("SIZEVAL"), "");

					if (nLineType != 0 && nLineType != 2) {
						if ((nLineType == 7)) {
							if ((nTrType == 556) || (nTrType == 558))
								sAltStyleCode = StoreParams.res.getString("Loyalty");
						}
						if (sAltStyleCode != null) {
							if (sAltStyleCode.length() > 33) {
								sAltStyleCode = sAltStyleCode.substring(0, 33);
							}
						}
						String sDiscPer = "";
						if (bPrintDiscountPercent) {
							if (Gen.RoundNumber(nDiscPer, 2) != 0)
								sDiscPer = " " + dfQty.format(Gen.RoundNumber(nDiscPer, 2)) + "%";
						}
						nTotalDiscount += nNet;
						nStrLen = sAltStyleCode.length() + 4;
						nStrLen += 2; // For the left truncate, when justified.
						if (!(bGiftPurchDoc || giftProduct)) {
							receipt.PrintString(""
									+ sAltStyleCode
									+ ": "
									+ ""
									+ receipt.FormatLeft(sDiscReason,
											Math.max(0, 39 - nStrLen)) + receipt.FormatLeft(sDiscPer, 7));
							receipt.PrintString(receipt.FormatRight(sCost, 10) + sEOL);
						}
					} else {
						if (!bUsingExtTax && nTaxPer != 0) {
							sStyleName = "* " + sStyleName;
							if (sAltStyleCode != null) {
								sAltStyleCode = "* " + sAltStyleCode;
							}
						} else {
							sStyleName = "  " + sStyleName;
							if (sAltStyleCode != null) {
								sAltStyleCode = "  " + sAltStyleCode;
							}
						}

						if (sAltStyleCode == null) {
							receipt.PrintString(receipt.FormatLeft(
									sStyleName
											+ (sClrName.length() > 0 ? " "
													+ sClrName : "")
											+ (sSizeVal.length() > 0 ? " "
													+ sSizeVal : ""), 56)
									+ sEOL);
						} else {
							receipt.PrintString(receipt.FormatLeft(sAltStyleCode, 56) + sEOL);
						}

						if (!(bGiftPurchDoc || giftProduct)) {
							sPrice += " ";
						} else {
							sPrice = "";
						}

						if (!bPrintOrigPrice) {
							sOrigPrice = "";
							sMkdMsg = "";
						} else {
							Object[] objs = { sOrigPrice };
							sOrigPrice = MessageFormat.format(StoreParams.res.getString("orig_price_text"), objs);
						}

						receipt.PrintString(receipt.FormatLeft("  " + sCode + " " + sPrice + ""
								+ sQty + StoreParams.res.getString("units"), 40));
						if (!bGiftPurchDoc)
							receipt.PrintString(receipt.FormatRight(sCost, 16) + sEOL);
						else
							receipt.PrintString(sEOL);

						if (sMkdMsg.length() > 0)
							receipt.PrintString("  " + sMkdMsg + sEOL);
						if (bPrintOrigPrice && !giftProduct)
							receipt.PrintString("  " + sOrigPrice + sEOL);

						if ((sRetReason != null) && (sRetReason.length() > 0)) {
							nStrLen = StoreParams.res.getString("Return_Reason_").length();
							nStrLen += 4;
							nStrLen += 1; // For the left truncate, when
							// justified.
							receipt.PrintString(""
									+ StoreParams.res.getString("Return_Reason_") + " " + ""
									+ receipt.FormatLeft(sRetReason, 56 - nStrLen) + sEOL);
						}

						if (root != null && !root.getName().equals("person"))
							printNotes(receipt, Note.getNotes(q.getLong(""), "RET_TRAND", conn), false);
                    }
                }
			}
			
			
			// Print the tax of the last style.
			if (bUsingExtTax && !bGiftPurchDoc && !giftProduct && (nStyleTotalTax != 0)) {
				nStyleTotalTax = Gen.RoundNumber(nStyleTotalTax, nPrec);
				nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);
				if (showTaxRate)
					receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("") + " "
							+ dfQty.format(Gen.RoundNumber(nTaxPer, 4)) + "%", 40));
				else
					receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString(""), 40));

				receipt.PrintString(receipt.FormatRight(dfDet.format(nStyleTotalTax), 16) + sEOL);
			}
			nStyleTotalTax = 0;

			if (root != null && nTrType == 558) {
				@SuppressWarnings("unchecked")
				Iterator<Element> styles = root.getChildren("styles").iterator();
				while (styles.hasNext()) {
					Element nextStyles = styles.next();

					Element style;
					Iterator<Element> stylelines = nextStyles.getChildren()
							.iterator();
					nNet = 0;
					while (stylelines.hasNext()) {
						style = stylelines.next();

						try {
							if (style.getName().equals("style")) {
								sSql = "SELECT S.STYLECODE, S.NAME, COALESCE(C.CLRNAME, ''), COALESCE(K.SIZEVAL, '') "
										+ "FROM SKU K, CLR C, STYLE S "
										+ "WHERE K.CLRIDX = C.CLRIDX "
										+ "AND C.STYLEIDX = S.STYLEIDX "
										+ "AND K.SKUIDX = ?";
                                try (SqlQuery q = new SqlQuery(conn, sSql, style.getAttribute("").getValue())) {
                                    if (q.next()) {
                                        if (!bUsingExtTax)
                                            nTaxPer = style.getAttribute("taxper").getDoubleValue() / 100;
                                        else
                                            nTaxPer = 0;

                                        nPrice = style.getAttribute("price").getDoubleValue()
                                                + Gen.RoundNumber(style
                                                .getAttribute("price").getDoubleValue()
                                                * nTaxPer, nPrec);

                                        nNet = nPrice
                                                * PosUtils.doubleValInternal(style.getText());

                                        String prefix = (style.getAttribute("taxper").getDoubleValue() > 0 && !bUsingExtTax) ? "* "
                                                : "  ";

                                        if (style.getAttribute("descrip1") == null) {
                                            receipt.PrintString(receipt
                                                    .FormatLeft(prefix + q.getString(2)
                                                            + " " + q.getString(3)
                                                            + " " + q.getString(4), 56)
                                                    + sEOL);
                                        } else {
                                            receipt.PrintString(receipt
                                                    .FormatLeft(prefix
                                                            + style.getAttribute("descrip1")
                                                            .getValue(), 56)
                                                    + sEOL);
                                        }

                                        String sPrice =
                                                bGiftPurchDoc ? "" : dfDet.format(nPrice) + " ";
                                        receipt.PrintString(receipt.FormatLeft(
                                                "  "
                                                        + q.getString(1)
                                                        + " "
                                                        + sPrice
                                                        + ""
                                                        + dfQty.format(PosUtils
                                                        .doubleValInternal(style
                                                                .getText()))
                                                        + StoreParams.res
                                                        .getString("units"), 40));
                                        if (!bGiftPurchDoc)
                                            receipt.PrintString(receipt
                                                    .FormatRight(
                                                            dfDet.format(nNet),
                                                            16) + sEOL);
                                        else
                                            receipt.PrintString(sEOL);
                                    }
                                }

								printNotes(receipt,
										style.getChildren("note"),
										false);
							} else if (style.getName().equals("discount")) {
								nNet = -nNet
										* (PosUtils.doubleValInternal(style.getText())
												/ 100);
								String sDiscPer = "";

								if (bPrintDiscountPercent) {
									if (Gen.RoundNumber(PosUtils.doubleValInternal(style.getText()), 2) != 0)
										sDiscPer = " "
												+ dfQty.format(Gen
														.RoundNumber(PosUtils.doubleValInternal(style.getText()), 2))
												+ "%";
								}

								nStrLen = StoreParams.res.getString(
										"Discount1").length();
								nStrLen += 4;
								nStrLen += 2; // For the left truncate, when
												// justified.
								if (!bGiftPurchDoc) {
									sSql = "SELECT NAME FROM REFCODE WHERE RCIDX = ?";
                                    try (SqlQuery q = new SqlQuery(conn, sSql,
                                            style.getAttribute("reasonidx").getValue())) {
                                        if (q.next())
                                            receipt.PrintString(""
                                                    + StoreParams.res
                                                    .getString("Discount1")
                                                    + ": "
                                                    + ""
                                                    + receipt
                                                    .FormatLeft(
                                                            q.getString(1),
                                                            33 - nStrLen)
                                                    + receipt.FormatLeft(
                                                    sDiscPer, 7));
                                        else
                                            receipt.PrintString(""
                                                    + receipt
                                                    .FormatLeft(
                                                            "    "
                                                                    + StoreParams.res
                                                                    .getString("Discount1"),
                                                            33)
                                                    + ""
                                                    + receipt.FormatLeft(
                                                    sDiscPer, 7));
                                    }
									receipt.PrintString(receipt.FormatRight(
											dfDet.format(nNet), 16)
											+ sEOL);
								}
								nTotalDiscount += nNet;
							}
							nTotalCost += nNet;

							if (!bUsingExtTax)
								nTotalTax += nNet - (nNet / (1 + nTaxPer));
							if (PosUtils.doubleValInternal(style.getText()) > 0)
								nTotalUnits += PosUtils.doubleValInternal(style.getText());
							else
								nTotalReturns += PosUtils.doubleValInternal(style.getText());
						} catch (Exception e) {
							PosUtils.logError(e);
						}
					}
				}
			}

			if (bPrintTotUnits) {
				receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
				receipt.PrintString("");
				if (nTotalUnits > 0) {
					Object[] values = { dfQty.format(nTotalUnits) };
					receipt.PrintString(receipt
							.FormatLeft("  "
									+ MessageFormat.format(
											StoreParams.res
													.getString("total_units"),
											values), 40)
							+ sEOL);
				}
				if (nTotalReturns < 0) {
					Object[] values = { dfQty.format(nTotalReturns * -1) };
					receipt.PrintString(receipt
							.FormatLeft("  "
									+ MessageFormat.format(
											StoreParams.res
													.getString("total_returns"),
											values), 40)
							+ sEOL);
				}
				receipt.PrintString("");
			}

			// Totals SQL
			if (!bGiftPurchDoc) {
				double totalIncTax;
				if (bUsingExtTax) {
					totalIncTax = nTotalCost + nTotalTax;
				} else {
					totalIncTax = nTotalCost;
				}
				String sTotalCost = dfTot.format(totalIncTax);
				receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
				int nLeftLength;
				int nRightLength;
				if (bLargeFontForTotals) {
					receipt.PrintString("");
					nLeftLength = 30;
					nRightLength = 12;
				} else {
					receipt.PrintString("");
					nLeftLength = 40;
					nRightLength = 16;
				}

				// A negative payment amount prints the total as a credit.
                if ((root != null && !root.getName().equals("person")) && (nPaymentAmount < 0))
					receipt.PrintString(receipt.FormatRight(StoreParams.res
							.getString("Total_Credit_Inc_Tax"), nLeftLength));
				else
					receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Total_Inc_Tax"), nLeftLength));

				receipt.PrintString(receipt.FormatRight(sTotalCost, nRightLength));
				receipt.PrintString("");

				if (!bUsingExtTax) {
					// Get amount of tax amount to account for promotional vouchers.
					double totalPromoVoucherPayments = getTotalPromoVoucherPayments(PosUtils.longVal(sTransIdx));
					totalPromoVoucherPayments = Gen.RoundNumber(totalPromoVoucherPayments, nPrec);
					if (totalPromoVoucherPayments > 0) {
						nTotalTax = adjustTaxForPromoVouchers(Gen.RoundNumber(totalIncTax, nPrec), nTotalTax, totalPromoVoucherPayments);
					}
				}

				nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);

				if (nTotalTax != 0) {
					receipt.PrintString(receipt.FormatRight(StoreParams.res.getString(""), 40));
					receipt.PrintString(receipt.FormatRight(dfTot.format(nTotalTax), 16) + sEOL);
				}

				nTotalDiscount = Gen.RoundNumber(nTotalDiscount + nRewardsRedemptionValue, nPrec);
				if (nTotalDiscount != 0) {
					receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Total_Discount"), 40));
					receipt.PrintString(receipt.FormatRight(dfTot.format(nTotalDiscount), 16) + sEOL);
				}

				nRewardsRedemptionValue = Gen.RoundNumber(nRewardsRedemptionValue * -1, nPrec);
				if (nRewardsRedemptionValue != 0) {
					receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Rewards_Redeemed"), 40));
					receipt.PrintString(receipt.FormatRight(dfTot.format(nRewardsRedemptionValue), 16) + sEOL);
				}

				boolean bfoundAccPayment = false;
				
				sSql = "SELECT P.PAYMENT_AMOUNT, COALESCE(P.EFTPOS_CARDTYPE || ' ' || P.EFTPOS_ACTYPE, COALESCE(PT.ALT_CODE, R.NAME)) "
						+ " FROM RET_TRANP P, REFCODE R LEFT OUTER JOIN RET_PAY_TYPES PT ON R.RCIDX = PT.RCIDX "
						+ " WHERE P.PAYMENT_TYPEIDX = 647 AND P.\"ACTIVE\" = 1 AND P.PAYMENT_TYPEIDX = R.RCIDX AND P.VHIDX = " + sTransIdx 
						+ " ORDER BY P.SEQUENCE_NUMBER ";

                try (SqlQuery q = new SqlQuery(conn,sSql)) {
                    while (q.next()) {
                        if (!bfoundAccPayment) {
                            receipt.PrintString("");
                            receipt.PrintString(sEOL);
                            bfoundAccPayment = true;
                            bPrintSignature = true;
                        }
                        receipt.PrintString(receipt.FormatRight(
                                q.getString(2), 40));
                        receipt.PrintString(receipt.FormatRight(
                                dfTot.format(q.getDouble(1) * -1), 16) + sEOL);
                    }
                }

				receipt.PrintString("");

				// Payment Details
				receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
				receipt.PrintString("");
				receipt.PrintString(receipt.FormatLeft(StoreParams.res.getString("Payment_Details_"), 40)
						+ sEOL);
				receipt.PrintString("");
				
				String eftDets = "";
				String sRemainingValue = "";
				String sVoucherName = "";
				String sVoucherPin = "";
				// Use the payments of the paying transaction, if there is one.
				String paymentVhIdx = sTransIdx;
				String paymentWhere = "";
				try (SqlQuery q = new SqlQuery(conn, "SELECT VHIDX FROM RET_TRANH WHERE PAYMENT_FOR_VHIDX = ? AND ACTIVE = 1", sTransIdx)) {
					if (q.next()) {
						paymentVhIdx = q.getString("");
						paymentWhere = " AND P.PAYMENT_TYPEIDX <> 716 AND P.VHIDX = ? ";
					}
				}

				boolean isGatewayVoucher;
				sSql = "SELECT  P.PAYMENT_AMOUNT, "
						+ " COALESCE(P.EFTPOS_CARDTYPE || ' ' || P.EFTPOS_ACTYPE, COALESCE(PT.ALT_CODE, R.NAME)), "
						+ " COALESCE(R.RCIDX,0), "
						+ " P.PAYMENT_NUMBER, T.BLOBTEXT, "
						+ " P.EFTPOS_STAN, P.EFTPOS_REFERENCE, P.VOUCHER_BALANCE, P.EXPIRY_DATE "
						+ " FROM RET_TRANP P JOIN REFCODE R ON P.PAYMENT_TYPEIDX = R.RCIDX "
						+ " LEFT JOIN EFT_TRANDETS E ON E.VSHIDX = P.VSHIDX "
						+ " LEFT JOIN BLOBTEXT T ON T.BLOBIDX = E.DOCKET_BLOBIDX "
						+ " LEFT OUTER JOIN RET_PAY_TYPES PT ON R.RCIDX = PT.RCIDX "
						+ " WHERE P.\"ACTIVE\" = 1 AND P.PAYMENT_TYPEIDX <> 647"
						+ paymentWhere
						+ "ORDER BY P.SEQUENCE_NUMBER ";
				try (SqlQuery q = new SqlQuery(conn, sSql, paymentVhIdx)) {
					while (q.next()) {
						double nPayAmt;

                        long nPayIdx = q.getLong(3);

						if (nPayIdx == 420 || PayTypes.getPayType(nPayIdx).isAccount)
							bPrintSignature = true;

						nPayAmt = q.getDouble(1);
						String sPayType = q.getString(2);
						String sPayNumber = q.getString(4);

						if (nPayIdx != 518 && !PayTypes.getPayType(nPayIdx).isCreditNote && nPayAmt < 0)
							sPayType = StoreParams.res.getString("Change_")
									+ sPayType
									+ StoreParams.res.getString("KEY3");
						if (PayTypes.getPayType(nPayIdx).isCreditNote) {
							if (sPayNumber != null)
								sPayType += (": " + sPayNumber);

							if (nPayAmt < 0)
								bSaleHasACreditNote = true;
						}
						if (nPayIdx == 776) {
							String stan = q.getString(6);
							if (stan.length() > 20) {
								stan = stan.substring(0, 20);
							}
							sPayType += " " + StoreParams.res.getString("afterpay_order_receipt") + ": " + stan;
						}
						if (nPayIdx == 795) {
							String stan = q.getString(6);
							if (stan.length() > 20) {
								stan = stan.substring(0, 20);
							}
							sPayType += " " + StoreParams.res.getString("zippay_ref_receipt") + ": " + stan;
						}
						if (nPayIdx == 850) {
							String stan = q.getString(6);
							if (stan.length() > 20) {
								stan = stan.substring(0, 20);
							}
							sPayType += " " + StoreParams.res.getString("openpay_ref_receipt") + ": " + stan;
						}
						sRemainingValue = "";
						sVoucherPin = "";
						isGatewayVoucher = false;

						if (PayTypes.getPayType(nPayIdx).isVoucher && sPayNumber != null) {
							VoucherLoadAdapter vla = new VoucherLoadAdapter();
							vla.processNumber(sPayNumber);

							if (vla.getVoucher() != null) {
								sVoucherName = vla.getVoucher().getVoucherType().getName();

								if (sVoucherName.length() > 25)
									sVoucherName = sVoucherName.substring(0, 25);
								if (String.valueOf(vla.getVoucher().getVoucherType().getRcidx()).equals(
										VoucherUtils.getCreditNoteGiftVoucherType()))
									sPayType = sVoucherName + "" + vla.getVoucher().getDisplayNumber();
								else
									sPayType = sVoucherName + ": " + vla.getVoucher().getDisplayNumber();

								// Vouchers that retain their value show the remaining amount and PIN.
								if (vla.getVoucher().getVoucherType().getBalanceRules() == VoucherType.BalanceRules.RETAIN_VALUE) {
									Object[] objs = { dfDet.format(vla.getVoucher().getAvailableAmount()) };
									sRemainingValue = MessageFormat.format(StoreParams.res.getString("remaining_voucher_amount"), objs);
									sVoucherPin = VoucherUtils.getVoucherPin(vla.getVoucher().getNumber());
								}
							} else {
								sPayType += ": " + sPayNumber;
								if (VoucherGatewayManager.getInstance().getGateway() != null) {
									isGatewayVoucher = true;
								}
							}
						}

						if (nPayIdx == 518) {
							nPayAmt = Gen.RoundNumber(nPayAmt, nPrec);
							if (nPayAmt != 0)
								nPayAmt *= -1;
						}

						if (q.getString(5) != null)
							eftDets += q.getString(5);

						if (nTrType == 558 && nPayIdx == 420)
							continue;

						String sPayAmt = dfDet.format(nPayAmt);
						receipt.PrintString(receipt.FormatLeft("  " + sPayType, 40));
						receipt.PrintString(receipt.FormatRight(sPayAmt, 16)
								+ sEOL);
						if (isGatewayVoucher) {
							PosDateFormatter pos = new PosDateFormatter(null);
							pos.setFormat(3, 0);
							receipt.PrintString(receipt.FormatLeft("    " + SP.getRS("voucher_receipt_balance"), 20));
							receipt.PrintString(receipt.FormatLeft(dfDet.format(q.getDouble("VOUCHER_BALANCE")), 36) + sEOL);
							if (q.getDate("EXPIRY_DATE") != null) {
								pos.setTimestamp(q.getTimestamp("EXPIRY_DATE"));
								receipt.PrintString(receipt.FormatLeft("    " + SP.getRS("voucher_receipt_expiry_date"), 20));
								receipt.PrintString(receipt.FormatLeft(pos.toString(), 36) + sEOL);
							}
						}

						if (!sVoucherPin.equals(""))
							receipt.PrintString(receipt.FormatLeft("  PIN: " + sVoucherPin, 40) + sEOL);
						if (!sRemainingValue.equals(""))
							receipt.PrintString(receipt.FormatLeft("  " + sRemainingValue, 40) + sEOL);

                    } // while next

                    printEftDets(receipt, eftDets);

					// Print the signature line, if any payment was a credit account payment.
					if (headerType == HeaderType.RETURN_STORE)
						printReturnSignature(receipt);
					else if (bPrintSignature)
						printSignature(receipt);

                }
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return (trtype);
	}

}
