package ReceiptPrinter;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.SystemSettings;
import jpos.tillbalance.TillBalanceUtils;

public class ThreadEODReport extends Thread
{
	private Connection conn;
	private String sPrinterPort = null;
	private String sPrinterFont = null;
	private String sImagePath = null;
	private DecimalFormat dfQty;
	private DecimalFormat dfDet;
	private int nPrec;
	private String docknum = "";
	private boolean reprint;
	private IOErrorHandler errorHandler;

	public ThreadEODReport(Connection conn, String docket_number, boolean preprint,
						   IOErrorHandler errorHandler)
	{
		docknum = docket_number;
		this.conn = conn;
		this.reprint = preprint;
		this.errorHandler = errorHandler;
		commonConstruct();
	}

	private void commonConstruct()
	{
		// initialise number/currency formatting
		Gen.populateNumCopies(conn);
		StringBuffer sDet = new StringBuffer();
		StringBuffer sTot = new StringBuffer();
		StringBuffer sPrec = new StringBuffer();
		Gen.getCurrencyFmt(conn, sTot, sDet, sPrec);
		// quantities use a plain formatter, not the total currency formatter
		dfQty = new DecimalFormat("");
		dfDet = new DecimalFormat(sDet.toString());
		nPrec = PosUtils.intVal(sPrec.toString());

		// get printer parameters
		sPrinterPort = StoreDetails.getString("printerport");
		sPrinterFont = Gen.NVLString(StoreDetails.getString("printerfont"), "");
		sImagePath = StoreDetails.getString("imagepath");
	}

	@Override
	public void run()
	{
		PrintEODReport();
	}

	public boolean PrintEODReport()
	{
		// main function for printing end of day report

		// if no printer defined
		if(sPrinterPort == null)
		{
			return false;
		}

		// local data
		int i;
		String sTillNumber;
		String sUser;
		PosDateFormatter transactionDate;
		String sBankBagNumber;
		int nTillBalanceType;

		for(i = 0; i < Gen.EOD_COPIES; i++)
		{
			// create a printer object for this printer port
			try (PrintReceipt r1 = new PrintReceipt(sPrinterPort, sPrinterFont))
			{
				SqlQuery sql;
				try
				{
					// update local data
					sTillNumber = "";
					sUser = "";
					transactionDate = null;

					sBankBagNumber = "";
					nTillBalanceType = 0;

					try
					{
						sql =
								new SqlQuery(conn,"SELECT "
										+ "H.TILL_NUMBER, "
										+ "COALESCE(P.FIRSTNAME, '') || ' ' || COALESCE(P.SURNAME, ''), "
										+ "H.TRAND, "
										+ "H.BANK_BAG_NUM, "
										+ "COALESCE(H.TILL_BALANCE_TYPE, 0) "
										+ "FROM RET_TRANH H, PERSON P "
										+ "WHERE H.TRANSSREPIDX = P.PERIDX "
										+ "AND H.DOCKET_NUMBER = ? "
										+ "AND H.WIDX = ?"
								,docknum, SP.sParams.getStoreIdx());

						try
						{
							if(sql.next())
							{
								sTillNumber = sql.getString(1);
								sUser = sql.getString(2);
								transactionDate = new PosDateFormatter(sql.getTimestamp(3));

								sBankBagNumber = sql.getString(4);
								nTillBalanceType = sql.getInt(5);
							}
						}
						finally
						{
							if(sql != null)
							{
								sql.close();
							}
						}
					}
					catch(Exception ex)
					{
						PosUtils.logError(ex);
					}

					// local data
					String sTmp;
					double nQty = 0.0;
					double nValue = 0.0;
					double nTotQty = 0.0;
					double nTotValue = 0.0;
					String sName = null;
					int nTrType = 0;
					int nSaleCount = 0;
					int nLayByCount = 0;
					int nLayByUpPayCount = 0;
					int nSpecialOrderCount = 0;
					int nSpecialOrderUpPayCount = 0;
					int nTransInCount = 0;
					int nTransOutCount = 0;
					int nAccountCount = 0;
					int nOpenTillCount = 0;

					int nSaleLoyaltyCount = 0;
					int nLBLoyaltyCount = 0;
					int nLBUPLoyaltyCount = 0;
					int nSOLoyaltyCount = 0;
					int nSOUPLoyaltyCount = 0;

					long nLBCancSku = SP.sParams.lbCancFeeSku;
					long nLBAdminSku = SP.sParams.lbAdminFeeSku;
					long nSOCancSku = SP.sParams.specOrdCancFeeSku;
					long nSOAdminSku = SP.sParams.specOrdAdminFeeSku;
					String sGiftSkus = String.join(",", SP.sParams.gvSkus);
					String sExcludeIdxs = getExcludedSkuFilter();

					// printer control sequences
					r1.PrintString("\u001b\u0006");
					r1.PrintString("\u001b\u0001");
					// header section
					if(reprint)
					{
						r1.PrintString(r1.FormatCentre(StoreParams.res.getString("REPRINT"), 42));
						r1.Feed(1);
					}

					if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ENFORCE_START_OF_DAY_TILL_BALANCE)
							&& nTillBalanceType > TillBalanceUtils.TillBalanceType.TILL_BALANCE.getDatabaseValue()) {
						if (nTillBalanceType == TillBalanceUtils.TillBalanceType.START_OF_DAY.getDatabaseValue()) {
							r1.PrintString(r1.FormatCentre(SP.getRS("TILL_BALANCE_START_OF_DAY_REPORT"), 42));
						}
						else {
							r1.PrintString(r1.FormatCentre(SP.getRS("TILL_BALANCE_END_OF_DAY_REPORT"), 42));
						}
					} else {
						r1.PrintString(r1.FormatCentre(SP.getRS("TILL_BALANCE_REPORT"), 42));
					}

					r1.Feed(1);
					reprint = true;
					r1.PrintString("\u001b\u0007");

					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Store_No"), 15));
					r1.PrintString(StoreDetails.getString("storeno") + "\n");

					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Store_Name"), 15));
					r1.PrintString(StoreDetails.getString("storename") + "\n");
					
					if (transactionDate!=null)
					{
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Date"), 15));
						transactionDate.setFormat(1, 0);
						r1.PrintString(transactionDate + "\n");
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Time"), 15));
						transactionDate.setFormat(2, 1);
						r1.PrintString(transactionDate + "\n");
					}

					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("POS_No"), 15));
					r1.PrintString(sTillNumber + "\n");

					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Docket_No"), 15));
					r1.PrintString("D" + StoreDetails.getString("storeno") + docknum + "\n");

					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Processed_By"), 15));
					r1.PrintString(sUser + "\n");

					// print counts
					r1.Feed(1);
					r1.PrintString("\u001b\u0007");
					r1.PrintString(StoreParams.res.getString("Counts") + "\n");
					r1.PrintString("\u001b\u0005");

					sql =
							new SqlQuery(conn,"SELECT H.TR_TYPE FROM RET_TRANH H WHERE H.TR_TYPE IN("
									+ "239,240,241,242,243,244,245,248,249,250,251,252,556,620"
									+ ") AND H.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
									+ PosUtils.StringToSqlString(docknum));

					try
					{
						while(sql.next())
						{
							nTrType = sql.getInt(1);
							switch(nTrType)
							{
								case 239:
									nSaleCount++;
									break;
								case 240:
									nLayByCount++;
									break;
								case 241:
									nLayByUpPayCount++;
									break;
								case 242:
									nLayByUpPayCount++;
									break;
								case 243:
									nSpecialOrderCount++;
									break;
								case 244:
									nSpecialOrderUpPayCount++;
									break;
								case 245:
									nSpecialOrderUpPayCount++;
									break;
								case 248:
									nTransInCount++;
									break;
								case 249:
									nTransOutCount++;
									break;
								case 250:
									nTransInCount++;
									break;
								case 251:
									nTransInCount++;
									break;
								case 252:
									nTransOutCount++;
									break;
								case 556:
									nAccountCount++;
									break;
								case 620:
									nOpenTillCount++;
									break;
							}
						}
					}
					finally
					{
						if(sql != null)
						{
							sql.close();
						}
					}

					// count loyalty numbers, by transaction type
					sql =
							new SqlQuery(conn,"SELECT H.TR_TYPE, COUNT(DISTINCT(H.VHIDX)) FROM RET_TRANH H, RET_TRAND D "
									+ "WHERE H.VHIDX = D.VHIDX AND H.TR_TYPE IN("
									+ "239,240,241,243,244) "
									+ "AND D.LINE_TYPE = 7 "
									+ "AND H.\"ACTIVE\" = 1 AND D.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
									+ PosUtils.StringToSqlString(docknum)
									+ " GROUP BY H.TR_TYPE");
					try
					{
						while(sql.next())
						{
							nTrType = sql.getInt(1);
							switch(nTrType)
							{
								case 239:
									nSaleLoyaltyCount = sql.getInt(2);
									break;
								case 240:
									nLBLoyaltyCount = sql.getInt(2);
									break;
								case 241:
									nLBUPLoyaltyCount = sql.getInt(2);
									break;
								case 243:
									nSOLoyaltyCount = sql.getInt(2);
									break;
								case 244:
									nSOUPLoyaltyCount = sql.getInt(2);
									break;
							}
						}
					}
					finally
					{
						if(sql != null)
						{
							sql.close();
						}
					}

					sTmp = String.valueOf(nSaleCount);

					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("No_Sales_Transactions"), 30));
					r1.PrintString(r1.FormatRight(sTmp, 10) + "\n");
					if (nSaleLoyaltyCount>0)
					{
						sTmp = String.valueOf(nSaleLoyaltyCount);
						r1.PrintString(r1.FormatLeft("  " + StoreParams.res.getString("No_with_loyalty"), 30));
						r1.PrintString(r1.FormatRight(sTmp, 10) + "\n");
					}

					if(SP.sParams.bUsingLaybys)
					{
						sTmp = String.valueOf(nLayByCount);
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("No_Lay_by"), 30));
						r1.PrintString(r1.FormatRight(sTmp, 10) + "\n");
						if (nLBLoyaltyCount>0)
						{
							sTmp = String.valueOf(nLBLoyaltyCount);
							r1.PrintString(r1.FormatLeft("  " + StoreParams.res.getString("No_with_loyalty"), 30));
							r1.PrintString(r1.FormatRight(sTmp, 10) + "\n");
						}
						sTmp = String.valueOf(nLayByUpPayCount);
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("No_Lay_by_up_pay"), 30));
						r1.PrintString(r1.FormatRight(sTmp, 10) + "\n");
						if (nLBUPLoyaltyCount>0)
						{
							sTmp = String.valueOf(nLBUPLoyaltyCount);
							r1.PrintString(r1.FormatLeft("  " + StoreParams.res.getString("No_with_loyalty"), 30));
							r1.PrintString(r1.FormatRight(sTmp, 10) + "\n");
						}
					}
					// special orders
					if (SP.sParams.bUsingSpecialOrders)
					{
						sTmp = String.valueOf(nSpecialOrderCount);
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("No_Special_Order"),30));
						r1.PrintString(r1.FormatRight(sTmp, 10) + "\n");
						if (nSOLoyaltyCount>0)
						{
							sTmp = String.valueOf(nSOLoyaltyCount);
							r1.PrintString(r1.FormatLeft("  " + StoreParams.res.getString("No_with_loyalty"), 30));
							r1.PrintString(r1.FormatRight(sTmp, 10) + "\n");
						}
						sTmp = String.valueOf(nSpecialOrderUpPayCount);
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("No_Special_Order_up_pay"),30));
						r1.PrintString(r1.FormatRight(sTmp, 10) + "\n");
						if (nSOUPLoyaltyCount>0)
						{
							sTmp = String.valueOf(nSOUPLoyaltyCount);
							r1.PrintString(r1.FormatLeft("  " + StoreParams.res.getString("No_with_loyalty"), 30));
							r1.PrintString(r1.FormatRight(sTmp, 10) + "\n");
						}
					}

					if(SP.sParams.bUsingDebtorSale)
					{
						sTmp = String.valueOf(nAccountCount);
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("No_Debtor_Sale"), 30));
						r1.PrintString(r1.FormatRight(sTmp, 10) + "\n");
					}
					
					sTmp = String.valueOf(nTransInCount);
					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("No_Transfers_In"), 30));
					r1.PrintString(r1.FormatRight(sTmp, 10) + "\n");
					
					sTmp = String.valueOf(nTransOutCount);
					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("No_Transfers_Out"), 30));
					r1.PrintString(r1.FormatRight(sTmp, 10) + "\n");					
					
					sTmp = String.valueOf(nOpenTillCount);
					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("No_Open_Till"), 30));
					r1.PrintString(r1.FormatRight(sTmp, 10) + "\n");

					// print value summary
					r1.Feed(1);
					r1.PrintString("\u001b\u0007");
					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Sale_Transactions"), 30));
					r1.PrintString(r1.FormatRight(StoreParams.res.getString("Units1"), 10));
					r1.PrintString(r1.FormatRight(StoreParams.res.getString("Value"), 16) + "\n");
					r1.PrintString("\u001b\u0005");

					// ---get sales qty n value
					sName = null;
					nTotQty = 0;
					nTotValue = 0;
					nQty = 0;
					nValue = 0;
					// fee and gift voucher SKUs are excluded from item totals
					sql =
							new SqlQuery(conn,"SELECT SUM(D.QTY), SUM(D.NET) FROM RET_TRAND D, RET_TRANH H WHERE "
									+ "D.VHIDX = H.VHIDX AND ((D.NET > 0 AND D.LINE_TYPE in (0,2)) OR (D.NET < 0 AND D.LINE_TYPE IN(6,7))) AND H.TR_TYPE = 239"
									+ " AND D.LINE_TYPE IN(0,2,6,7) AND H.\"ACTIVE\" = 1 AND D.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
									+ PosUtils.StringToSqlString(docknum)
									+ sExcludeIdxs);
					try
					{
						if(sql.next())
						{
							nQty = sql.getDouble(1);
							nValue = sql.getDouble(2);
							nTotQty += nQty;
							nTotValue += nValue;
						}
					}
					finally
					{
						if(sql != null)
						{
							sql.close();
						}
					}
					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Sales"), 30));
					sTmp = dfQty.format(nQty);
					r1.PrintString(r1.FormatRight(sTmp, 10));
					sTmp = dfDet.format(nValue);
					r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

					// ---get return qty n value
					sName = null;
					nQty = 0;
					nValue = 0;
					sql =
							new SqlQuery(conn,"SELECT SUM(D.QTY), SUM(D.NET) FROM RET_TRAND D, RET_TRANH H "
									+ "WHERE D.VHIDX = H.VHIDX AND ((D.NET < 0 AND D.LINE_TYPE in (0,2)) "
									+ "OR (D.NET > 0 AND D.LINE_TYPE IN(6,7)))"
									+ "AND H.TR_TYPE = 239"
									+ " AND D.LINE_TYPE IN (0,2,6,7) "
									+ "AND H.\"ACTIVE\" = 1 AND D.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
									+ PosUtils.StringToSqlString(docknum)
									+ sExcludeIdxs);
					try
					{
						if(sql.next())
						{
							nQty = sql.getDouble(1);
							nValue = sql.getDouble(2);
							nTotQty += nQty;
							nTotValue += nValue;
						}
					}
					finally
					{
						if(sql != null)
						{
							sql.close();
						}
					}
					// negate only amounts that round to non-zero
					if(Gen.RoundNumber(nQty, nPrec) != 0)
					{
						nQty *= -1;
					}
					if(Gen.RoundNumber(nValue, nPrec) != 0)
					{
						nValue *= -1;
					}
					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Returns"), 30));
					sTmp = dfQty.format(nQty);
					r1.PrintString(r1.FormatRight(sTmp, 10));
					sTmp = dfDet.format(nValue);
					r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

					if (SP.sParams.bUsingDebtorSale)
					{
						// ---get sales qty n value
						sName = null;
						nQty = 0;
						nValue = 0;
						sql =
								new SqlQuery(conn,"SELECT SUM(D.QTY), SUM(D.NET)+SUM(D.NET*(D.TAXPER/100)) FROM RET_TRAND D, RET_TRANH H WHERE "
										+ "D.VHIDX = H.VHIDX AND ((D.NET > 0 AND D.LINE_TYPE in (0,2)) OR (D.NET < 0 AND D.LINE_TYPE IN(6,7))) AND H.TR_TYPE = 556"
										+ " AND D.LINE_TYPE IN(0,2,6,7) AND H.\"ACTIVE\" = 1 AND D.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
										+ PosUtils.StringToSqlString(docknum)
										+ sExcludeIdxs);
						try
						{
							if(sql.next())
							{
								nQty = sql.getDouble(1);
								nValue = sql.getDouble(2);
								nTotQty += nQty;
								nTotValue += nValue;
							}
						}
						finally
						{
							if(sql != null)
							{
								sql.close();
							}
						}
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Total_Debtor_Sale"), 30));
						sTmp = dfQty.format(nQty);
						r1.PrintString(r1.FormatRight(sTmp, 10));
						sTmp = dfDet.format(nValue);
						r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

						// ---get return qty n value
						sName = null;
						nQty = 0;
						nValue = 0;
						sql =
								new SqlQuery(conn,"SELECT SUM(D.QTY), (SUM(D.NET)+SUM(D.NET*(D.TAXPER/100))) FROM RET_TRAND D, RET_TRANH H "
										+ "WHERE D.VHIDX = H.VHIDX AND ((D.NET < 0 AND D.LINE_TYPE in (0,2)) "
										+ "OR (D.NET > 0 AND D.LINE_TYPE IN(6,7)))"
										+ "AND H.TR_TYPE = 556"
										+ " AND D.LINE_TYPE IN (0,2,6,7) "
										+ "AND H.\"ACTIVE\" = 1 AND D.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
										+ PosUtils.StringToSqlString(docknum)
										+ sExcludeIdxs);
						try
						{
							if(sql.next())
							{
								nQty = sql.getDouble(1);
								nValue = sql.getDouble(2);
								nTotQty += nQty;
								nTotValue += nValue;
							}
						}
						finally
						{
							if(sql != null)
							{
								sql.close();
							}
						}
						// negate only amounts that round to non-zero
						if(Gen.RoundNumber(nQty, nPrec) != 0)
						{
							nQty *= -1;
						}
						if(Gen.RoundNumber(nValue, nPrec) != 0)
						{
							nValue *= -1;
						}
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Debtor_Sale_Returns"), 30));
						sTmp = dfQty.format(nQty);
						r1.PrintString(r1.FormatRight(sTmp, 10));
						sTmp = dfDet.format(nValue);
						r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");
					}

					if(SP.sParams.bUsingLaybys)
					{
						sName = null;
						nQty = 0;
						nValue = 0;
						if(SP.sParams.bAccuralAccounting)
						{
							String sTransNumber = null;
							sql =
									new SqlQuery(conn,"SELECT DISTINCT(H.TRANS_NUMBER) FROM RET_TRANH H WHERE "
											+ "H.TR_TYPE IN("
											+ "240,241,242"
											+ ") AND H.SALE_DATE IS NOT NULL AND H.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
											+ PosUtils.StringToSqlString(docknum));
							try
							{
								while(sql.next())
								{
									sTransNumber = sql.getString(1);
									SqlQuery sql2 =
											new SqlQuery(conn,"SELECT SUM(D.QTY), SUM(D.NET) FROM RET_TRAND D, RET_TRANH H WHERE "
													+ "D.VHIDX = H.VHIDX AND H.TR_TYPE IN("
													+ "240,241,242"
													+ ") AND D.LINE_TYPE IN (0,2,6,7) "
													+ "AND H.\"ACTIVE\" = 1 AND D.\"ACTIVE\" = 1 AND H.SALE_DATE IS NOT NULL AND H.TRANS_NUMBER = "
													+ PosUtils.StringToSqlString(
													sTransNumber)
													+ sExcludeIdxs);
									try
									{
										if(sql2.next())
										{
											nQty += sql2.getDouble(1);
											nValue += sql2.getDouble(2);
										}
									}
									finally
									{
										if(sql2 != null)
										{
											sql2.close();
										}

									}
								}
							}
							finally
							{
								if(sql != null)
								{
									sql.close();
								}
							}
						}
						else
						{
							sql =
									new SqlQuery(conn,"SELECT SUM(D.QTY), SUM(D.NET) FROM RET_TRAND D, RET_TRANH H WHERE "
											+ "D.VHIDX = H.VHIDX AND H.TR_TYPE IN("
											+ "240,241,242"
											+ ") AND D.LINE_TYPE IN (0,2,6,7) "
											+ "AND H.\"ACTIVE\" = 1 AND D.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
											+ PosUtils.StringToSqlString(docknum)
											+ sExcludeIdxs);
							try
							{
								if(sql.next())
								{
									nQty = sql.getDouble(1);
									nValue = sql.getDouble(2);
								}
							}
							finally
							{
								if(sql != null)
								{
									sql.close();
								}
							}
						}
						nTotQty += nQty;
						nTotValue += nValue;
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Laybys"), 30));
						sTmp = dfQty.format(nQty);
						r1.PrintString(r1.FormatRight(sTmp, 10));
						sTmp = dfDet.format(nValue);
						r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");
					}

					if(SP.sParams.bUsingSpecialOrders)
					{
						sName = null;
						nQty = 0;
						nValue = 0;
						if (SP.sParams.bAccuralAccounting)
						{
							String sTransNumber = null;
							sql = new SqlQuery(conn, ""
									+"SELECT DISTINCT(H.TRANS_NUMBER) "
									+"FROM RET_TRANH H "
									+"WHERE "
									+"H.TR_TYPE IN(243,244,245) "
									+"AND H.SALE_DATE IS NOT NULL AND H.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
									+PosUtils.StringToSqlString(docknum)
							);
							try
							{
								while (sql.next())
								{
									sTransNumber=sql.getString(1);
									SqlQuery sql2 = new SqlQuery(conn, ""
											+"SELECT SUM(D.QTY), SUM(D.NET) "
											+"FROM RET_TRAND D, RET_TRANH H "
											+"WHERE D.VHIDX = H.VHIDX "
											+"AND H.TR_TYPE IN(243,244,245) "
											+"AND D.LINE_TYPE IN (0,2,6,7) "
											+"AND H.\"ACTIVE\" = 1 "
											+"AND D.\"ACTIVE\" = 1 "
											+"AND H.SALE_DATE IS NOT NULL "
											+"AND H.TRANS_NUMBER = "+PosUtils.StringToSqlString(sTransNumber)
											+sExcludeIdxs
									);
									try
									{
										if (sql2.next())
										{
											nQty += sql2.getDouble(1);
											nValue += sql2.getDouble(2);
										}
									}
									finally
									{
										if (sql2!=null)
										{
											sql2.close();
										}
									}
								}
							}
							finally
							{
								if (sql!=null)
								{
									sql.close();
								}
							}
						}
						else
						{
							sql = new SqlQuery(conn, ""
									+"SELECT SUM(D.QTY), SUM(D.NET) "
									+"FROM RET_TRAND D, RET_TRANH H "
									+"WHERE D.VHIDX = H.VHIDX AND H.TR_TYPE IN(243,244,245) "
									+"AND D.LINE_TYPE IN (0,2,6,7) "
									+"AND H.\"ACTIVE\" = 1 "
									+"AND D.\"ACTIVE\" = 1 "
									+"AND H.EOD_DOCKET = "+PosUtils.StringToSqlString(docknum)
									+sExcludeIdxs
							);
							try
							{
								if (sql.next())
								{
									nQty = sql.getDouble(1);
									nValue = sql.getDouble(2);
								}
							}
							finally
							{
								if (sql!=null)
								{
									sql.close();
								}
							}
						}
						nTotQty += nQty;
						nTotValue += nValue;
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Special_Orders"), 30));
						sTmp = dfQty.format(nQty);
						r1.PrintString(r1.FormatRight(sTmp, 10));
						sTmp = dfDet.format(nValue);
						r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");
					}

					// ---Print Totals
					r1.PrintString(r1.FormatLeft("_______________________", 30));
					r1.PrintString(r1.FormatRight("________", 10));
					r1.PrintString(r1.FormatRight("________", 16) + "\n");

					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Total_Sales"), 30));
					sTmp = dfQty.format(nTotQty);
					r1.PrintString(r1.FormatRight(sTmp, 10));
					sTmp = dfDet.format(nTotValue);
					r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

					// print transactional values
					if(SP.sParams.bUsingLaybys)
					{
						sName = null;
						nQty = 0;
						nValue = 0;

						r1.Feed(1);
						r1.PrintString("\u001b\u0007");
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Laybys"), 30) + "\n");
						r1.PrintString("\u001b\u0005");

						sql =
								new SqlQuery(conn,"SELECT SUM(D.QTY), SUM(D.NET) FROM RET_TRAND D, RET_TRANH H WHERE "
										+ "D.VHIDX = H.VHIDX AND H.TR_TYPE IN("
										+ "240,241,242"
										+ ") AND ((D.NET > 0 AND D.LINE_TYPE in (0,2)) OR (D.NET < 0 AND D.LINE_TYPE IN(6,7))) "
										+ "AND D.LINE_TYPE IN (0,2,6,7) "
										+ "AND H.\"ACTIVE\" = 1 AND D.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
										+ PosUtils.StringToSqlString(docknum)
										+ sExcludeIdxs);
						try
						{
							if(sql.next())
							{
								nQty = sql.getDouble(1);
								nValue = sql.getDouble(2);
							}
						}
						finally
						{
							if(sql != null)
							{
								sql.close();
							}
						}

						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Items_Added"), 30));
						sTmp = dfQty.format(nQty);
						r1.PrintString(r1.FormatRight(sTmp, 10));
						sTmp = dfDet.format(nValue);
						r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

						sName = null;
						nQty = 0;
						nValue = 0;
						// get laybyitemsremoved
						sql =
								new SqlQuery(conn,"SELECT SUM(D.QTY), SUM(D.NET) FROM RET_TRAND D, RET_TRANH H WHERE "
										+ "D.VHIDX = H.VHIDX AND H.TR_TYPE IN("
										+ "240,241,242"
										+ ") AND ((D.NET < 0 AND D.LINE_TYPE in (0,2)) OR (D.NET > 0 AND D.LINE_TYPE IN(6,7))) "
										+ "AND D.LINE_TYPE IN (0,2,6,7) "
										+ "AND H.\"ACTIVE\" = 1 AND D.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
										+ PosUtils.StringToSqlString(docknum)
										+ sExcludeIdxs);
						try
						{
							if(sql.next())
							{
								nQty = sql.getDouble(1);
								nValue = sql.getDouble(2);
							}
						}
						finally
						{
							if(sql != null)
							{
								sql.close();
							}
						}
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Items_Removed"), 30));
						sTmp = dfQty.format(nQty);
						r1.PrintString(r1.FormatRight(sTmp, 10));
						sTmp = dfDet.format(nValue);
						r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

						sName = null;
						nQty = 0;
						nValue = 0;

						sql =
								new SqlQuery(conn,"SELECT COUNT(DISTINCT(H.VHIDX)), SUM(P.PAYMENT_AMOUNT) "
										+ "FROM RET_TRANP P, RET_TRANH H WHERE P.VHIDX = H.VHIDX AND H.TR_TYPE IN("
										+ "240,241,242"
										+ ") AND P.PAYMENT_TYPEIDX NOT IN (456,457) AND H.\"ACTIVE\" = 1 AND P.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
										+ PosUtils.StringToSqlString(docknum));
						try
						{
							if(sql.next())
							{
								nQty = sql.getDouble(1);
								nValue = sql.getDouble(2);
							}
						}
						finally
						{
							if(sql != null)
							{
								sql.close();
							}
						}

						// *** Payments
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Payments"), 30));
						sTmp = dfQty.format(nQty);
						r1.PrintString(r1.FormatRight(sTmp, 10));
						sTmp = dfDet.format(nValue);
						r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

						sName = null;
						nQty = 0;
						nValue = 0;

						// *** Fee Totals
						sql =
								new SqlQuery(conn,"SELECT SUM(D.QTY), SUM(D.NET) FROM RET_TRAND D, RET_TRANH H "
										+ "WHERE H.VHIDX = D.VHIDX AND H.TR_TYPE IN("
										+ "240,241,242"
										+ ") AND D.SKUIDX IN("+nLBAdminSku
										+","+nLBCancSku+") AND D.LINE_TYPE IN (0,2,6,7)"
										+ "AND H.\"ACTIVE\" = 1 AND D.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
										+ PosUtils.StringToSqlString(docknum));
						try
						{
							if(sql.next())
							{
								nQty = sql.getDouble(1);
								nValue = sql.getDouble(2);
							}
						}
						finally
						{
							if(sql != null)
							{
								sql.close();
							}
						}

						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Fees"), 30));
						sTmp = dfQty.format(nQty);
						r1.PrintString(r1.FormatRight(sTmp, 10));
						sTmp = dfDet.format(nValue);
						r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");
					}
					if (SP.sParams.bUsingSpecialOrders)
					{
						sName = null;
						nQty = 0;
						nValue = 0;

						r1.Feed(1);
						r1.PrintString("\u001b\u0007");
						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Special_Orders"), 30) + "\n");
						r1.PrintString("\u001b\u0005");

						sql = new SqlQuery(conn, ""
								+"SELECT SUM(D.QTY), SUM(D.NET) "
								+"FROM RET_TRAND D, RET_TRANH H "
								+"WHERE D.VHIDX = H.VHIDX AND H.TR_TYPE IN(243,244,245) "
								+"AND ((D.NET > 0 AND D.LINE_TYPE in (0,2)) OR (D.NET < 0 AND D.LINE_TYPE IN(6,7))) "
								+"AND D.LINE_TYPE IN (0,2,6,7) "
								+"AND H.\"ACTIVE\" = 1 "
								+"AND D.\"ACTIVE\" = 1 "
								+"AND H.EOD_DOCKET = "+PosUtils.StringToSqlString(docknum)
								+sExcludeIdxs
						);
						try
						{
							if (sql.next())
							{
								nQty = sql.getDouble(1);
								nValue = sql.getDouble(2);
							}
						}
						finally
						{
							if (sql!=null)
							{
								sql.close();
							}
						}

						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Items_Added"),30));
						sTmp = dfQty.format(nQty);
						r1.PrintString(r1.FormatRight(sTmp, 10));
						sTmp = dfDet.format(nValue);
						r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

						sName = null;
						nQty = 0;
						nValue = 0;
						// get specialordersitemsremoved
						sql = new SqlQuery(conn, ""
								+"SELECT SUM(D.QTY), SUM(D.NET) "
								+"FROM RET_TRAND D, RET_TRANH H "
								+"WHERE D.VHIDX = H.VHIDX AND H.TR_TYPE IN(243,244,245) "
								+"AND ((D.NET < 0 AND D.LINE_TYPE in (0,2)) OR (D.NET > 0 AND D.LINE_TYPE IN(6,7))) "
								+"AND D.LINE_TYPE IN (0,2,6,7) "
								+"AND H.\"ACTIVE\" = 1 "
								+"AND D.\"ACTIVE\" = 1 "
								+"AND H.EOD_DOCKET = "+PosUtils.StringToSqlString(docknum)
								+sExcludeIdxs
						);
						try
						{
							if (sql.next())
							{
								nQty = sql.getDouble(1);
								nValue = sql.getDouble(2);
							}
						}
						finally
						{
							if (sql!=null)
							{
								sql.close();
							}
						}

						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Items_Removed"), 30));
						sTmp = dfQty.format(nQty);
						r1.PrintString(r1.FormatRight(sTmp, 10));
						sTmp = dfDet.format(nValue);
						r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

						sName = null;
						nQty = 0;
						nValue = 0;

						sql = new SqlQuery(conn, ""
								+"SELECT COUNT(DISTINCT(H.VHIDX)), SUM(P.PAYMENT_AMOUNT) "
								+"FROM RET_TRANP P, RET_TRANH H "
								+"WHERE P.VHIDX = H.VHIDX AND H.TR_TYPE IN(243,244,245) "
								+"AND P.PAYMENT_TYPEIDX NOT IN (456,457) "
								+"AND H.\"ACTIVE\" = 1 "
								+"AND P.\"ACTIVE\" = 1 "
								+"AND H.EOD_DOCKET = "+PosUtils.StringToSqlString(docknum)
						);
						try
						{
							if (sql.next())
							{
								nQty = sql.getDouble(1);
								nValue = sql.getDouble(2);
							}
						}
						finally
						{
							if (sql!=null)
							{
								sql.close();
							}
						}

						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Payments"),30));
						sTmp = dfQty.format(nQty);
						r1.PrintString(r1.FormatRight(sTmp, 10));
						sTmp = dfDet.format(nValue);
						r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

						sName = null;
						nQty = 0;
						nValue = 0;

						// *** Fee Totals
						sql = new SqlQuery(conn, ""
								+"SELECT SUM(D.QTY), SUM(D.NET) "
								+"FROM RET_TRAND D, RET_TRANH H "
								+"WHERE H.VHIDX = D.VHIDX AND H.TR_TYPE IN(243,244,245) "
								+"AND D.SKUIDX IN("+nSOAdminSku+","+nSOCancSku+") AND D.LINE_TYPE IN (0,2,6,7)"
								+"AND H.\"ACTIVE\" = 1 "
								+"AND D.\"ACTIVE\" = 1 "
								+"AND H.EOD_DOCKET = "+PosUtils.StringToSqlString(docknum)
						);
						try
						{
							if (sql.next())
							{
								nQty = sql.getDouble(1);
								nValue = sql.getDouble(2);
							}
						}
						finally
						{
							if (sql!=null)
							{
								sql.close();
							}
						}

						r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Fees"),30));
						sTmp = dfQty.format(nQty);
						r1.PrintString(r1.FormatRight(sTmp, 10));
						sTmp = dfDet.format(nValue);
						r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");
					}

					// *** DISCOUNTS
					r1.Feed(1);
					r1.PrintString("\u001b\u0007");
					Object[] objs = { "\n" };
					r1.PrintString(MessageFormat.format(StoreParams.res
						.getString("Discount_Breakdown_n") , objs));
					r1.PrintString("\u001b\u0005");

					sName = null;
					nQty = 0;
					nValue = 0;
					nTotQty = 0;
					nTotValue = 0;

					// quantities are taken from the discounted sale line
					sql =
							new SqlQuery(conn,"SELECT R.NAME, SUM(SKU_LINE.QTY), SUM(D.NET) FROM RET_TRAND D, RET_TRANH H, REFCODE R, RET_TRAND SKU_LINE "
									+ "WHERE D.VHIDX = H.VHIDX AND D.LINE_TYPE IN (6, 7) AND H.\"ACTIVE\" = 1 "
									+ "AND D.\"ACTIVE\" = 1 AND D.DISCOUNT_REASIDX = R.RCIDX AND D.FROM_VSHIDX = SKU_LINE.VSHIDX "
									+ "AND H.EOD_DOCKET = " + PosUtils.StringToSqlString(docknum) + " GROUP BY R.NAME ");
					try
					{
						while(sql.next())
						{
							sName = sql.getString(1);
							nQty = sql.getDouble(2);
							nValue = sql.getDouble(3);
							// show discount amounts as positive
							if(Gen.RoundNumber(nValue, nPrec) != 0)
							{
								nValue *= -1;
							}

							nTotQty += nQty;
							nTotValue += nValue;
							r1.PrintString(r1.FormatLeft(sName, 30));
							sTmp = dfQty.format(nQty);
							r1.PrintString(r1.FormatRight(sTmp, 10));
							sTmp = dfDet.format(nValue);
							r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

						}
					}
					finally
					{
						if(sql != null)
						{
							sql.close();
						}
					}

					// print discount totals
					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Total"), 30));
					sTmp = dfQty.format(nTotQty);
					r1.PrintString(r1.FormatRight(sTmp, 10));
					sTmp = dfDet.format(nTotValue);
					r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

					// *** Payments
					r1.Feed(1);
					r1.PrintString("________________________________________________________\n");
					r1.PrintString("\u001b\u0007");
					Object[] objs7 = { "\n" };
					r1.PrintString(MessageFormat.format(StoreParams.res
						.getString("Tender_Breakdown_n"), objs7));
					r1.PrintString("\u001b\u0005");

					// get payments made
					sName = null;
					nQty = 0;
					nValue = 0;
					nTotQty = 0;
					nTotValue = 0;

					sql =
							new SqlQuery(conn,"SELECT COALESCE(PT.ALT_CODE, R.NAME), COUNT(DISTINCT(H.VHIDX)), SUM(P.PAYMENT_AMOUNT) "
									+ "FROM RET_TRANH H, RET_TRANP P, REFCODE R "
									+ "LEFT OUTER JOIN RET_PAY_TYPES PT ON R.RCIDX = PT.RCIDX "
									+ "WHERE H.VHIDX = P.VHIDX AND PAYMENT_TYPEIDX = R.RCIDX AND R.RCIDX NOT IN ("
									+ "456,457"
									+ ",642,643,548,647) AND P.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
									+ PosUtils.StringToSqlString(docknum)
									+ " GROUP BY COALESCE(PT.ALT_CODE, R.NAME) ORDER BY COALESCE(PT.ALT_CODE, R.NAME) ");
					try
					{
						while(sql.next())
						{
							sName = sql.getString(1);
							nQty = sql.getDouble(2);
							nValue = sql.getDouble(3);
							nTotQty += nQty;
							nTotValue += nValue;
							r1.PrintString(r1.FormatLeft(sName, 30));
							sTmp = dfQty.format(nQty);
							r1.PrintString(r1.FormatRight(sTmp, 10));
							sTmp = dfDet.format(nValue);
							r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

						}
					}
					finally
					{
						if(sql != null)
						{
							sql.close();
						}
					}
					// print tender totals
					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Total"), 30));
					sTmp = dfQty.format(nTotQty);
					r1.PrintString(r1.FormatRight(sTmp, 10));
					sTmp = dfDet.format(nTotValue);
					r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

					// *** Credits Issued & Used
					r1.Feed(1);
					r1.PrintString("\u001b\u0007");
					Object[] objs2 = { "\n" };
					r1.PrintString(MessageFormat.format(StoreParams.res
						.getString("Credit_Notes_n"), objs2));
					r1.PrintString("\u001b\u0005");

					// get credits issued
					nQty = 0;
					nValue = 0;
					sql =
							new SqlQuery(conn,"SELECT COUNT(P.PAYMENT_TYPEIDX), SUM(P.PAYMENT_AMOUNT) FROM RET_TRANH H, RET_TRANP P, RET_PAY_TYPES T "
									+ "WHERE H.VHIDX = P.VHIDX AND P.PAYMENT_TYPEIDX"
									+ " = T.RCIDX AND T.IS_CREDIT_NOTE = 1 "
									+ "AND P.PAYMENT_AMOUNT < 0 AND P.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
									+ PosUtils.StringToSqlString(docknum));
					try
					{
						if(sql.next())
						{
							nQty = sql.getDouble(1);
							nValue = sql.getDouble(2);
						}
					}
					finally
					{
						if(sql != null)
						{
							sql.close();
						}
					}

					// negate only amounts that round to non-zero
					if(Gen.RoundNumber(nValue, nPrec) != 0)
					{
						nValue *= -1;
					}
					nQty = Gen.RoundNumber(nQty, nPrec);

					// print totals
					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Issued"), 30));
					sTmp = dfQty.format(nQty);
					r1.PrintString(r1.FormatRight(sTmp, 10));
					sTmp = dfDet.format(nValue);
					r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

					// get credits used
					nQty = 0;
					nValue = 0;

					sql =
							new SqlQuery(conn,"SELECT COUNT(P.PAYMENT_TYPEIDX), SUM(P.PAYMENT_AMOUNT) FROM RET_TRANH H, RET_TRANP P, RET_PAY_TYPES T "
									+ "WHERE H.VHIDX = P.VHIDX AND P.PAYMENT_TYPEIDX"
									+ " = T.RCIDX AND T.IS_CREDIT_NOTE = 1 "
									+ "AND P.PAYMENT_AMOUNT >= 0 AND P.\"ACTIVE\" = 1  AND H.EOD_DOCKET = "
									+ PosUtils.StringToSqlString(docknum));

					try
					{
						if(sql.next())
						{
							nQty = sql.getDouble(1);
							nValue = sql.getDouble(2);
						}
					}
					finally
					{
						if(sql != null)
						{
							sql.close();
						}
					}

					// print totals
					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Tendered"), 30));
					sTmp = dfQty.format(nQty);
					r1.PrintString(r1.FormatRight(sTmp, 10));
					sTmp = dfDet.format(nValue);
					r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

					// print gift vouchers
					r1.Feed(1);
					r1.PrintString("\u001b\u0007");
					Object[] objs3 = { "\n" };
					r1.PrintString(MessageFormat.format(StoreParams.res
						.getString("Gift_Vouchers_n"), objs3));
					r1.PrintString("\u001b\u0005");

					nQty = 0;
					nValue = 0;
					if(sGiftSkus.equals(""))
					{
						nQty = 0;
						nValue = 0;
					}
					else
					{
						sql =
								new SqlQuery(conn,"SELECT SUM(D.QTY), SUM(D.NET) FROM RET_TRAND D, RET_TRANH H "
										+ "WHERE D.VHIDX = H.VHIDX AND D.LINE_TYPE in (0,2) "
										+ "AND H.\"ACTIVE\" = 1 AND D.\"ACTIVE\" = 1 AND D.SKUIDX IN("
										+ sGiftSkus
										+ ") AND H.EOD_DOCKET = "
										+ PosUtils.StringToSqlString(docknum));
						try
						{
							if(sql.next())
							{
								nQty = sql.getDouble(1);
								nValue = sql.getDouble(2);
							}
						}
						finally
						{
							if(sql != null)
							{
								sql.close();
							}
						}
					}
					// print totals
					nQty = Gen.RoundNumber(nQty, nPrec);
					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Issued"), 30));
					sTmp = dfQty.format(nQty);
					r1.PrintString(r1.FormatRight(sTmp, 10));
					sTmp = dfDet.format(nValue);
					r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

					// get gift vouchers used
					nQty = 0;
					nValue = 0;

					sql =
							new SqlQuery(conn,"SELECT COUNT(P.PAYMENT_TYPEIDX), SUM(P.PAYMENT_AMOUNT) FROM RET_TRANH H, RET_TRANP P, RET_PAY_TYPES T "
									+ "WHERE H.VHIDX = P.VHIDX AND P.PAYMENT_TYPEIDX"
									+ " = T.RCIDX AND T.IS_VOUCHER = 1 "
									+ "AND P.PAYMENT_AMOUNT >= 0 AND P.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
									+ PosUtils.StringToSqlString(docknum));
					try
					{
						if(sql.next())
						{
							nQty = sql.getDouble(1);
							nValue = sql.getDouble(2);
						}
					}
					finally
					{
						if(sql != null)
						{
							sql.close();
						}
					}

					// print totals
					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Tendered"), 30));
					sTmp = dfQty.format(nQty);
					r1.PrintString(r1.FormatRight(sTmp, 10));
					sTmp = dfDet.format(nValue);
					r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

					// *** Expenses ***
					r1.Feed(1);
					r1.PrintString("\u001b\u0007");
					Object[] objs4 = { "\n" };
					r1.PrintString(MessageFormat.format(StoreParams.res
						.getString("Expenses_n"), objs4));
					r1.PrintString("\u001b\u0005");

					// reset local variables
					sName = null;
					nQty = 0;
					nValue = 0;
					nTotQty = 0;
					nTotValue = 0;

					sql =
							new SqlQuery(conn,"SELECT R.NAME, COUNT(D.VSHIDX), SUM(D.NET) FROM RET_TRAND D, RET_TRANH H, REFCODE R "
									+ "WHERE D.VHIDX = H.VHIDX AND H.TR_TYPE = "
									+ "547"
									+ " AND D.\"ACTIVE\" = 1 AND D.LINE_CODE = CAST(R.RCIDX AS VARCHAR(50)) "
									+ "AND H.EOD_DOCKET = "
									+ PosUtils.StringToSqlString(docknum)
									+ " GROUP BY R.NAME ");
					try
					{
						while(sql.next())
						{
							sName = sql.getString(1);
							nQty = sql.getDouble(2);
							nValue = sql.getDouble(3);
							nTotQty += nQty;
							nTotValue += nValue;
							r1.PrintString(r1.FormatLeft(sName, 30));
							sTmp = dfQty.format(nQty);
							r1.PrintString(r1.FormatRight(sTmp, 10));
							sTmp = dfDet.format(nValue);
							r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");
						}
					}
					finally
					{
						if(sql != null)
						{
							sql.close();
						}
					}

					// print totals
					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Total_Expenses"), 30));
					sTmp = dfQty.format(nTotQty);
					r1.PrintString(r1.FormatRight(sTmp, 10));
					sTmp = dfDet.format(nTotValue);
					r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

					// *** Withdrawals ***

					// reset local variables
					nQty = 0;
					nValue = 0;

					sql =
							new SqlQuery(conn,"SELECT COUNT(P.VSHIDX), SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P, RET_TRANH H "
									+ "WHERE P.VHIDX = H.VHIDX AND H.TR_TYPE = "
									+ "546"
									+ " AND P.PAYMENT_TYPEIDX != 548 AND P.\"ACTIVE\" = 1 AND H.EOD_DOCKET = "
									+ PosUtils.StringToSqlString(docknum));
					try
					{
						if(sql.next())
						{
							nQty = sql.getDouble(1);
							nValue = sql.getDouble(2);
						}
					}
					finally
					{
						if(sql != null)
						{
							sql.close();
						}
					}

					if(nValue != 0)
					{
						nValue = 0 - nValue;
					}

					// print totals
					r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Total_Withdrawals"), 30));
					sTmp = dfQty.format(nQty);
					r1.PrintString(r1.FormatRight(sTmp, 10));
					sTmp = dfDet.format(nValue);
					r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

					// print tender balances
					r1.Feed(1);
					r1.PrintString("________________________________________________________\n");
					r1.PrintString("\u001b\u0007");
					Object[] objs5 = { "\n" };
					r1.PrintString(MessageFormat.format(StoreParams.res
						.getString("Tender_Balances_n"), objs5));
					r1.PrintString("\u001b\u0005");

					// reset local variables
					String sTypeIdx = null;
					String sTendType = null;
					double nBalance = 0;
					double nBanked = 0;
					double nTransactions = 0;
					double nFloat = 0;
					double nLastFloat = 0;
					double nVariance = 0;

					String sLastUpdt = null;

					// get tender type balances
					sql =
							new SqlQuery(conn,"SELECT R.RCIDX, COALESCE(PT.ALT_CODE, R.NAME), T.LAST_UPDT, T.LAST_FLOAT, "
									+ "T.UPDT, T.FLOATAMT, T.BANKED, T.VARIANCE, T.BALANCE FROM TILL_BALANCES T, REFCODE R "
									+ "LEFT OUTER JOIN RET_PAY_TYPES PT ON R.RCIDX = PT.RCIDX "
									+ "WHERE T.TYPEIDX = R.RCIDX AND " + "T.DOCKET_NUMBER = "
									+ PosUtils.StringToSqlString(docknum) + " " + "ORDER BY T.TBIDX");
					try
					{
						while(sql.next())
						{
							sTypeIdx = sql.getString(1);
							sTendType = sql.getString(2);
							nBalance = sql.getDouble(9);
							nBanked = sql.getDouble(7);
							nLastFloat = sql.getDouble(4);
							nFloat = sql.getDouble(6);
							nVariance = sql.getDouble(8);

							SqlQuery sql2 =
									new SqlQuery(conn,"SELECT SUM(P.PAYMENT_AMOUNT) FROM RET_TRANH H, RET_TRANP P "
											+ "WHERE H.VHIDX = P.VHIDX AND P.\"ACTIVE\" = 1 AND P.PAYMENT_TYPEIDX = "
											+ sTypeIdx + " AND H.EOD_DOCKET = "
											+ PosUtils.StringToSqlString(docknum));
							try
							{
								if(sql2.next())
								{
									nTransactions = sql2.getDouble(1);
								}
								else
								{
									nTransactions = 0;
								}
							}
							finally
							{
								if(sql2 != null)
								{
									sql2.close();
								}
							}
							// skip tender types with nothing to report
							if((nBanked == 0) && (nTransactions == 0) && (nFloat == 0)
									&& (nVariance == 0) && (nBalance == 0) && (nLastFloat == 0))
							{
								continue;
							}
							// print tender balances
							sTmp = sTendType;
							r1.PrintString(sTmp + "\n");

							// only cash has a float
							if(sTypeIdx.equals("" + SP.getCashPayType()))
							{
								if(sLastUpdt == null)
								{
									sLastUpdt = StoreParams.res.getString("Initial_Float");
								}
								else
								{
									sLastUpdt = StoreParams.res.getString("Original_Float") + " " + sLastUpdt;
								}
								r1.PrintString(r1.FormatLeft(sLastUpdt, 40));
								sTmp = dfDet.format(nLastFloat);
								r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");
							}

							sTmp = dfDet.format(nTransactions);
							r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Transactions"),40));
							r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

							if(sTypeIdx.equals("" + SP.getCashPayType()))
							{
								r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Total_Day"), 40));
								sTmp = dfDet.format((nLastFloat + nTransactions));
								r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");
							}

							sTmp = dfDet.format(nBalance);
							//Counted
							r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Counted"),40));
							r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

							sName = StoreParams.res.getString("Variance");
							sTmp = dfDet.format(nVariance);
							r1.PrintString(r1.FormatLeft(sName, 40));
							r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

							// banked and new float apply to cash only
							if(sTypeIdx.equals("" + SP.getCashPayType()))
							{
								sTmp = dfDet.format(nBanked);
								r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Banked"),40));
								r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");

								sTmp = dfDet.format(nFloat);
								r1.PrintString(r1.FormatLeft(StoreParams.res.getString("New_Float"),40));
								r1.PrintString(r1.FormatRight(sTmp, 16) + "\n");
							}
							r1.Feed(1);

						}
					}
					finally
					{
						if(sql != null)
						{
							sql.close();
						}
					}

					if(SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PROMPT_FOR_BANK_BAG_NUMBER))
					{
						if(sBankBagNumber != null && !sBankBagNumber.isEmpty())
						{
							r1.PrintString(r1.FormatLeft(StoreParams.res.getString("Bank_Bag_Number"), 26));
							r1.PrintString(r1.FormatRight(sBankBagNumber, 30) + "\n");
							r1.Feed(1);
						}
					}

					// tally report end
					r1.PrintString("\u001b\u0006");
					r1.PrintString(r1.FormatCentre("END OF REPORT", 42));
					r1.PrintString("\u001b\u0005");
				}
				catch(Exception s)
				{
					PosUtils.logError(s);
				}

				// end report
				r1.FeedAndCut();
			} catch (Exception e)
			{
				errorHandler.setError(e);
			}
			// print store image
			Gen.PrintImage(sPrinterPort, sImagePath);
		}

		return true;
	}

	// build the filter that excludes fee and gift voucher SKUs from item totals
	private String getExcludedSkuFilter()
	{
		List<String> skus = new ArrayList<>();
		
		if (SP.sParams.lbCancFeeSku != 0L)
			skus.add(String.valueOf(SP.sParams.lbCancFeeSku));
		
		if (SP.sParams.lbAdminFeeSku != 0L)
			skus.add(String.valueOf(SP.sParams.lbAdminFeeSku));

		if (SP.sParams.specOrdCancFeeSku != 0L)
			skus.add(String.valueOf(SP.sParams.specOrdCancFeeSku));

		if (SP.sParams.specOrdAdminFeeSku != 0L)
			skus.add(String.valueOf(SP.sParams.specOrdAdminFeeSku));

		skus.addAll(SP.sParams.gvSkus);

		// NOT IN never matches a null SKUIDX, so nulls are coalesced to 0
		return skus.size() > 0 ? " AND COALESCE(D.SKUIDX, 0) NOT IN (" + String.join(",", skus) + ") " :" ";
	}

}
