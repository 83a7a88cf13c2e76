package jpos;
import java.text.MessageFormat;
import jpos.searchfields.TransactionSearchField;
import jpos.ui.Colours;
import org.jdom.Element;

/*
 * Sales frame: control enabling, returns availability, hold and recall,
 * floor-to-door and customer order searches, and loading transactions
 * into the frame.
 */
public class FrSales extends PosFrame
{
	protected boolean lbsoComplete = false;

	protected void setEditable(boolean peditable)
	{
		super.setEditable(peditable);

		((PaSales)paBody).tblStyles.setEditable(editable);
		((PaSales)paBody).tfCust.setEnabled(editable);
		((PaSales)paBody).tfCustOrderNum.setEnabled(editable);
		if (editable)
		{
			((PaSales)paBody).tfCust.setBackground(Colours.WHITE);
			((PaSales)paBody).tfCustOrderNum.setBackground(Colours.WHITE);
		}

		if (frameType != 12)
			((PaSalesFoot)paFoot).bHold.setEnabled(editable);
		((PaSalesFoot)paFoot).bLayBy.setEnabled(editable);
		((PaSalesFoot)paFoot).bSpecialOrder.setEnabled(editable);
		if (frameType != 10)
			((PaSalesFoot)paFoot).bDisc.setEnabled(editable);
		((PaSalesFoot)paFoot).bDelete.setEnabled(editable);
		((PaSalesFoot)paFoot).bCancelLayBy.setEnabled(editable);
		((PaSalesFoot)paFoot).bPerson.setEnabled(editable);
		((PaSalesFoot)paFoot).bReserve.setEnabled(editable);
		((PaSalesFoot)paFoot).bRefresh.setEnabled(editable);
		((PaSalesFoot)paFoot).bKit.setEnabled(editable);
		((PaSalesFoot)paFoot).bChangeSalesRep.setEnabled(editable);
		setReturnEnabled();
		((PaSalesFoot)paFoot).bCancelCustOrder.setEnabled(editable);
		((PaSalesFoot)paFoot).bPrintPickList.setEnabled(editable);
		((PaSalesFoot)paFoot).bCoupon.setEnabled(editable);
		((PaSalesFoot)paFoot).bPayment.setEnabled(editable);
		((PaSalesFoot)paFoot).bPayment.setToolTipText(null);
	}

	private void restrictCustOrderActions(boolean restrictCancellation)
	{
		((PaSales)paBody).tblStyles.setEditable(false);
		((PaSales)paBody).tfCust.setEnabled(false);
		((PaSales)paBody).tfCustOrderNum.setEnabled(false);
		((PaSalesFoot)paFoot).bDisc.setEnabled(false);
		((PaSalesFoot)paFoot).bDelete.setEnabled(false);
		((PaSalesFoot)paFoot).bPerson.setEnabled(false);
		((PaSalesFoot)paFoot).bKit.setEnabled(false);
		((PaSalesFoot)paFoot).bChangeSalesRep.setEnabled(false);
		((PaSalesFoot)paFoot).bCoupon.setEnabled(false);
		if (restrictCancellation)
			((PaSalesFoot)paFoot).bCancelCustOrder.setEnabled(false);
	}

	protected void setReturnEnabled()
	{
		((PaSalesFoot)paFoot).bReturn.setEnabled(false);

		if (isTransSameCurrency())
			((PaSalesFoot)paFoot).bReturn.setToolTipText(null);
		else
			((PaSalesFoot)paFoot).bReturn.setToolTipText(StoreParams.res.getString("different_trading_currency"));

		if (TransTypes.isSpecialOrder(transType))
			return;

		if (TransTypes.isCustOrder(transType))
			return;

		if (TransTypes.isLayby(transType) && !lbsoComplete)
			return;

		if (!isTransSameCurrency())
			return;

		for (int i=0 ; i<((PaSales)paBody).tblStyles.getRowCount() ; i++)
			if (((PaSales)paBody).tblStyles.getQty(i) > 0)
			{
				((PaSalesFoot)paFoot).bReturn.setEnabled(true);
				return;
			}
	}

	protected void HoldRecall()
	{
		if (((PaSalesFoot)paFoot).bHold.isEnabled())
		{
			if (((PaSales)paBody).tblStyles.getRowCount() == 0)
			{
				// no sales: so ask if they want to complete a held sale
				((PaSales)paBody).tfHeldSales.clear();
				((PaSales)paBody).tfHeldSales.doSearch();

				if (((PaSales)paBody).tfHeldSales.getidx() > 0)
				{
					Element trans = new Element("transaction");

					if (db_getTransActionXML(new Long(((PaSales)paBody).tfHeldSales.getidx()), trans))
					{
						((PaSales)paBody).tblStyles.setPopulatingRecall(true);
						populate(trans);
						String transNum = trans.getAttributeValue("trans_number");
						String fromWidx = trans.getAttributeValue("from_widx");
						if ((transNum != null) && !transNum.isEmpty() && (fromWidx != null) && !fromWidx.isEmpty()) // Load the original transaction of a previous return for a further refund
						{
							Element origTrans = sParams.OnlineQueryProvider.getOnlineQuery("trans_bywidx", fromWidx + "," + transNum).getXML();
							((PaSales)paBody).doPayments.setXMLOldRetTranPs(origTrans);
						}
						((PaSales)paBody).tblStyles.setPopulatingRecall(false);
						deleteTrans(vhidx);
					}
				}
			}
			else
			{
				// sales: this must be holding so complete with sub-type held
				if (validateTrans(false))
				{
					setCursor(StoreParams.waitCursor);
					setTransType(239);
					docknum = null;				// we want a new docket number
					completeTrans(false);
					vhidx = -1L;
					voidTrans(true);
					setCursor(StoreParams.normalCursor);
				}
			}
		}
	}

	public void refundFloorToDoorOrder()
	{
		String title = StoreParams.res.getString("Floor_To_Door_Order_Filter");
    	HistoryOptions options = new HistoryOptionsBuilder().transactionNumber().phone().firstname().surname().build();
		StringBuffer result = new StringBuffer();
		StringBuffer sbFilter = new StringBuffer();

		DlgHistoryFilter histFilter = new DlgHistoryFilter(this, title, sParams.checkIConn(), options, sbFilter, result, HistorySearchType.SearchType.FLOOR_TO_DOOR_HISTORY);
		histFilter.setVisible(true);
		if (!result.toString().equals("OK"))	// User selected cancel
			return;

		if (!sParams.checkIConn())
		{
			DlgMessage.showMessage(this, StoreParams.res.getString("Floor_to_Door_Offline"), StoreParams.res.getString("Error"), -1, 0);
			return;
		}

		((PaSales)paBody).tfSecSearch.setSearchMode(TransactionSearchField.SearchMode.NORMAL);
		((PaSales)paBody).tfSecSearch.setCustomNoDataMessage(SP.getRS("Floor_To_Door_Search_No_Data_Found"));
		((PaSales)paBody).tfSecSearch.setTitleExt("");
		String extraWhere = "WH.WEBSHIDX IN (SELECT T.WEBSHIDX FROM WEBSALES_TRANSACTIONS T WHERE T.IMPORT_STATUS IN (2, 8) AND T.WEBSHIDX = WH.WEBSHIDX)" + sbFilter.toString();
		if (sParams.sWhseRefSecWhereRETAIL != null && !sParams.sWhseRefSecWhereRETAIL.trim().isEmpty())
		{
			extraWhere += " and exists(select 1 from ret_tranh h join websales_transactions wt on h.vhidx = wt.vhidx where wh.webshidx = wt.webshidx " + sParams.sWhseRefSecWhereRETAIL + ")";
		}
		((PaSales)paBody).tfSecSearch.setCache(sParams.cacher, sParams.iconn, 1533L, "15672,15693", "", extraWhere);
		((PaSales)paBody).tfSecSearch.clear();
		((PaSales)paBody).tfSecSearch.doSearch();
		String orderNum = ((PaSales)paBody).tfSecSearch.getText();

		if (!orderNum.equals(""))
		{
			setCursor(StoreParams.waitCursor);
			Element splitOrders = sParams.OnlineQueryProvider.getOnlineQuery("web_order_splits", ((PaSales)paBody).tfSecSearch.getidxStr()).getXML();
			setCursor(StoreParams.normalCursor);
			if (splitOrders != null)
			{
				StringBuffer wstIdx = new StringBuffer();
				DlgSplitOrderList splitOrderDlg = new DlgSplitOrderList(this, splitOrders, orderNum, wstIdx);
				splitOrderDlg.setVisible(true);
				if (wstIdx.toString().equals(""))
					return;
				populateFloorToDoorOrder(wstIdx.toString());
			}
		}
	}

	public boolean populateFloorToDoorOrder(String wstIdx)
	{
		Reference trans = new Reference(714L);

		if (!isVoid())
		{
			Object[] objs = {trans.getName(), "\n"};
			if (DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("uncompleted_trans"), objs), trans.getName(), 0, 2) != 0)
				return false;
		}

		sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("web_order_transaction", String.valueOf(wstIdx)).getXML();

		if (sParams.root == null)
			return false;

		Element webOrder = new Element("transaction");
		copyElementChildren(sParams.root, webOrder);
		webOrder.setAttribute("is_refund_floor_to_door", "1");

		if (populate(webOrder))
		{
			setFocus();
			return true;
		}
		else
			return false;
	}

	protected void secSearch(int nSearchType, String extraWhere)
	{
		secSearch(nSearchType, extraWhere, true);
	}

	public void secSearch(int nSearchType, String extraWhere, boolean promptForFilter)
	{
		if (frameType == 10)
		{
			if (!sParams.checkIConn())
			{
				DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"), StoreParams.res.getString("Offline"), -1, 0);
				return;
			}
		}
		else
		{
			StringBuffer sbFilter = new StringBuffer();
			// Prompt user for filters

			if(promptForFilter)
			{

			String title = "";
            HistoryOptions options = null;

			if (nSearchType == 240)
            {
				title = StoreParams.res.getString("Layby_Search_Filter");
                options = new HistoryOptionsBuilder().transactionNumber().phone().firstname().surname().build();
            }
			else if (nSearchType == 243)
            {
				title = StoreParams.res.getString("Special_Order_Search_Filter");
                options = new HistoryOptionsBuilder().transactionNumber().phone().firstname().surname().build();
            } else if(nSearchType == 714){
                title = StoreParams.res.getString("Cust_Order_Search_Filter");
				options = new HistoryOptionsBuilder().transactionNumber().referenceNumber().phone().deliveryAddress().firstname().surname().build();
            }

			if (options != null)
			{
				StringBuffer result = new StringBuffer();

				PosDialog histFilter = new DlgHistoryFilter(this, title, sParams.checkIConn(), options, sbFilter, result);
				histFilter.setVisible(true);
				if (!result.toString().equals("OK"))	// User selected cancel
					return;
			}
			}

			setCursor(StoreParams.waitCursor);

			((PaSales)paBody).tfSecSearch.setSearchMode(TransactionSearchField.SearchMode.NORMAL);
			((PaSales)paBody).tfSecSearch.setCustomNoDataMessage(null);
			if (nSearchType == 240)
			{
				((PaSales)paBody).tfSecSearch.setTitleExt("- " + StoreParams.res.getString("Layby"));
				if (sParams.checkIConn())
					((PaSales)paBody).tfSecSearch.setCache(sParams.cacher, sParams.iconn, 265L,
									"382,367,368,369,370,371,372,373,375,861,961", "", "H.VHIDX = H.VHIDX AND H.TR_TYPE = " +
									"240 AND H.LAYBY_TOTAL+H.LAYBY_PAID<>0 AND COALESCE(H.LAYBY_CANCEL,0)=0 AND " +
									"H.\"ACTIVE\" > 0" + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
				else
					((PaSales)paBody).tfSecSearch.setCache(sParams.cacher, 661L,
									"922,923,924",
									"RET_TRANH H LEFT JOIN RET_TRAND D ON D.VHIDX = H.VHIDX AND D.SEQUENCE_NUMBER = 0 LEFT JOIN SKU ON SKU.SKUIDX = D.SKUIDX LEFT JOIN CLR ON CLR.CLRIDX = SKU.CLRIDX LEFT JOIN STYLE S ON S.STYLEIDX = CLR.STYLEIDX LEFT JOIN PERSON P ON P.PERIDX = H.CLIENTIDX",
									"H.TR_TYPE = " +
									"240 AND H.COMPLETE > 0 AND COALESCE(H.LAYBY_CANCEL,0)=0 AND " +
									"H.\"ACTIVE\" > 0" + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
			}
			else if (nSearchType == 243)
			{
				((PaSales)paBody).tfSecSearch.setTitleExt("- " + StoreParams.res.getString("SpecialOrder"));
				if (sParams.checkIConn())
					((PaSales)paBody).tfSecSearch.setCache(sParams.cacher, sParams.iconn, 265L,
									"382,367,368,369,370,371,372,373,375,861,961", "", "H.VHIDX = H.VHIDX AND H.TR_TYPE = " +
									"243 AND H.LAYBY_TOTAL+H.LAYBY_PAID<>0 AND COALESCE(H.LAYBY_CANCEL,0)=0 AND " +
									"H.\"ACTIVE\" > 0" + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
				else
					((PaSales)paBody).tfSecSearch.setCache(sParams.cacher, 661L,
									"922,923,924",
									"RET_TRANH H LEFT JOIN RET_TRAND D ON D.VHIDX = H.VHIDX AND D.SEQUENCE_NUMBER = 0 LEFT JOIN SKU ON SKU.SKUIDX = D.SKUIDX LEFT JOIN CLR ON CLR.CLRIDX = SKU.CLRIDX LEFT JOIN STYLE S ON S.STYLEIDX = CLR.STYLEIDX LEFT JOIN PERSON P ON P.PERIDX = H.CLIENTIDX",
									"H.TR_TYPE = " +
									"243 AND H.COMPLETE > 0 AND COALESCE(H.LAYBY_CANCEL,0)=0 AND " +
									"H.\"ACTIVE\" > 0" + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);

			}else if (nSearchType == 714){
				((PaSales)paBody).tfSecSearch.setSearchMode(TransactionSearchField.SearchMode.CUSTOMER_ORDERS);
				((PaSales)paBody).tfSecSearch.setTitleExt("- " + StoreParams.res.getString("Customer_Order"));
				if (sParams.checkIConn()) {
					((PaSales)paBody).tfSecSearch.setCache(sParams.cacher, sParams.iconn, 1331L,
							"10582, 10583, 10585, 10586, 10587, 10588, 10581", "",
							"H.VHIDX = H.VHIDX AND H.TR_TYPE = 714 AND H.\"ACTIVE\" > 0 AND NVL(H.CUST_ORDER_COMPLETE,0) = 0 AND DECODE(H.TR_TYPE,714,DECODE(H.CUST_ORDER_COMPLETE,1,NULL,1)) = 1 " + extraWhere + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
				} else {
				((PaSales)paBody).tfSecSearch.setCache(sParams.cacher, 1332L,
							"10592, 10594, 10593",
							"RET_TRANH H LEFT JOIN RET_TRAND D ON D.VHIDX = H.VHIDX AND D.SEQUENCE_NUMBER = 0  LEFT JOIN SKU ON SKU.SKUIDX = D.SKUIDX  LEFT JOIN CLR ON CLR.CLRIDX = SKU.CLRIDX  LEFT JOIN STYLE S ON S.STYLEIDX = CLR.STYLEIDX LEFT JOIN PERSON P ON P.PERIDX = H.CLIENTIDX",
							"H.TR_TYPE = 714 AND H.COMPLETE > 0 AND H.\"ACTIVE\" > 0 " +
							"AND 0 < (SELECT SUM(COALESCE(D2.QTY,0) - COALESCE(D2.TAKEN,0)) " +
							"FROM RET_TRANH H2, RET_TRAND D2 " +
							"\tWHERE H2.VHIDX = D2.VHIDX AND H2.\"ACTIVE\" = 1 AND D2.\"ACTIVE\" = 1 " +
							"\tAND H2.TR_TYPE IN (714,715) " +
							"\tAND H.TRANS_NUMBER = H2.TRANS_NUMBER AND H.WIDX = H2.FROM_WIDX)" + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
				}
			}

			setCursor(StoreParams.normalCursor);
		}

		((PaSales)paBody).tfSecSearch.clear();
		boolean wasOnline = sParams.checkIConn();
		((PaSales)paBody).tfSecSearch.doSearch();
		if (wasOnline && !sParams.checkIConn())
			DlgMessage.showMessage(this, StoreParams.res.getString("online_search_error"), StoreParams.res.getString("Error"), -1, 0);

		if (!((PaSales)paBody).tfSecSearch.getText().equals(""))
		{
			setCursor(StoreParams.waitCursor);
			menu.populate(this, (frameType == 10 ? 556 : ((int)((PaSales)paBody).tfSecSearch.getidx())), ((PaSales)paBody).tfSecSearch.getText().substring(1));
			setCursor(StoreParams.normalCursor);
		}
	}

	public void setStatusText(String msg)
	{
		((PaSalesFoot)paFoot).statusBar.setText(msg);
	}

	public void setStatusMsg(String msg)
	{
		((PaSalesFoot)paFoot).statusBar.setMessage(msg);
	}

	public void resetStatus()
	{
		((PaSalesFoot)paFoot).statusBar.reset();
	}

	public boolean populate(String num, boolean invoice, boolean showNotFoundErrors)
	{
		if (invoice)
		{
			sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("invoice", num).getXML();
			if (sParams.root != null)
				return populate((Element)sParams.root.clone());
			return false;
		}
		else
			return populate(num, showNotFoundErrors);
	}

	public boolean populate(String docket, boolean showNotFoundErrors)
	{
		if (frameType == 10)
		{
			sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("trans", docket).getXML();

			if (sParams.root == null)
			{
				if (showNotFoundErrors)
					DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"), StoreParams.res.getString("Offline"), -1, 0);
				return false;
			}

			if (sParams.root.getAttribute("vhidx") == null)
			{
				if (showNotFoundErrors)
					DlgMessage.showMessage(this, StoreParams.res.getString("docket_not_found"), StoreParams.res.getString("Error_loading"), 0);

				return false;
			}

			// root element is used by other bits of code so don't give the actual root element to the transaction- copy its children
			Element trans = new Element("transaction");
			copyElementChildren(sParams.root, trans);
			if (populate(trans))
				return true;
			else
			{
				voidTrans(false);
				return false;
			}
		}
		else
		{
			checkForPersonSwaps();
			return super.populate(docket, showNotFoundErrors);
		}
	}

	public boolean isVoid()
	{
		if ((((PaSales)paBody).tblStyles.getRowCount() == 0) &&
			(transnum == null) &&
			(((PaSales)paBody).tfCust.getidx() <= 0))
			return true;

		return false;
	}

};
