package jpos;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import jpos.basscom.swing.BJTextField;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.ClrSearchField;
import jpos.searchfields.HintTextField;
import jpos.searchfields.SearchPanel;
import jpos.searchfields.SizeSearchField;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class PaTransferIn extends PaTransferInAbstract
{
	//Fields

	//Barcode
	SizeSearchField tfSize = new SizeSearchField()
	{
		@Override
		public void actionValidate()
		{
			super.actionValidate();

			//go to barcode scanner
			String barcode = "";

			try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.SKUIDX = " + getidx()))
			{
				if (sql.next()) //get default barcode
				{
					barcode = sql.getString(1);
				}
			}
			catch (SQLException e)
			{
				PosUtils.logError(e);
			}

			processBarcodeLater(barcode);
		}
	};

	ClrSearchField tfClr = new ClrSearchField()
	{
		@Override
		public void actionValidate()
		{
			super.actionValidate();

			//if one size, then get barcode, else go to size search
			try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = " + getidx()))
			{
				if (sql.next()) //found a default barcode
				{
					String apn = sql.getString(2);

					if (sql.next()) //more than one size for this style and clour
					{
						tfSize.search(getidx(), tfBarcode.getText(), getText());
					}
					else
					{
						//go to barcode scanner
						processBarcodeLater(apn);
					}
				}
			}
			catch (Exception e)
			{
				PosUtils.logError(e);
			}
		}
	};

	BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE)
	{
		@Override
		public void actionSearch()
		{
			if (frParent.isLoggedIn(true))
			{
				search = true;

				if (getText().equals(StoreParams.invalidBarcode) || getText().equals(StoreParams.noTrans) || getText().equals(StoreParams.invalidTrans))
				{
					setText("");
				}

				super.actionSearch();
				requestFocus();
				selectAll();
			}
		}

		@Override
		public void actionValidate()
		{
			if (search) //method actionValidate called also in actionSearch
			{
				search = false; //barcode can be multiple when during the barcode search a new barcode is scanned
			}
			else
			{
				return;
			}

			if (getText().equals(StoreParams.invalidBarcode) || getText().equals(StoreParams.noTrans) || getText().equals(StoreParams.invalidTrans))
			{
				return;
			}

			super.actionValidate();

			try (SqlQuery sqlClr = new SqlQuery(sParams.conn, "SELECT C.CLRIDX, C.CLRNAME FROM CLR C WHERE C.STYLEIDX = " + getidx()))
			{
				if (sqlClr.next()) //found minimum one clour
				{
					long clridx = sqlClr.getLong(1);
					String clrname = sqlClr.getString(2);

					if (sqlClr.next()) //more than one clour for this style
					{
						tfClr.search(getidx(), getText());
					}
					else
					{
						try (SqlQuery sqlBarcode = new SqlQuery(sParams.conn, "SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = " + clridx))
						{
							if (sqlBarcode.next()) //found a default barcode
							{
								String apn = sqlBarcode.getString(2);

								if (sqlBarcode.next()) //more than one size for his style and clour
								{
									tfSize.search(clridx, getText(), clrname);
								}
								else
								{
									//go to barcode scanner
									processBarcodeLater(apn);
								}
							}
						}
					}
				}

				//clear field
				tfBarcode.clear();
			}
			catch (Exception e)
			{
				PosUtils.logError(e);
			}
		}
	};

	private SearchPanel barcodeSearchPanel = new SearchPanel(tfBarcode);
	private boolean search = false;

	BJTextField tfTransSearch = new BJTextField(TouchTextField.FontSize.LARGE);

	BJTextField tfPurchOrderSearch = new BJTextField(TouchTextField.FontSize.LARGE);
	BJTextField tfTransferOrderSearch = new BJTextField(TouchTextField.FontSize.LARGE);

	//put the table in here
	StyleTable tblStyles;
	private TotalsTable tblTotals;

	LabelSubHeading lFrom = new LabelSubHeading();
	protected BJTextField tfWhse = new BJTextField(TouchTextField.FontSize.LARGE); //warehouse from.
	protected HintTextField tfSupplier = new HintTextField(SP.getRS("Search_F12"), TouchTextField.FontSize.LARGE); //supplier from.
	private SearchPanel supplierSearchPanel = new SearchPanel(tfSupplier);
	protected Vector<Store> transferInStores = new Vector<>(); //created at start of program(jbinit)
	protected Vector<Reference> suppliers = new Vector<>(); //filled at start of program(jbinit)	
	GridBagLayout gridBagLayout = new GridBagLayout();
	StringField tfDock = new StringField(15, TouchTextField.FontSize.LARGE);
	LabelSubHeading lFeedBack = new LabelSubHeading();
	LabelSubHeading lDock = new LabelSubHeading();
	LabelSubHeading lFeedBack2 = new LabelSubHeading();
	StoreParams sParams;

	//Initialise & display
	public PaTransferIn(PosFrame pfrParent)
	{
		super();
		frParent = pfrParent; //set parent
		sParams = frParent.sParams; //set store params
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}
	}

	//Initialise
	private void jbInit() throws Exception
	{
		try //fill suppliers and transfer-from stores
		{
			try (SqlQuery sql = new SqlQuery(sParams.conn,
					"SELECT SR.SUPIDX, SR.CODE, SR.NAME FROM SUPPLIER SR WHERE SR.\"ACTIVE\" = 1 " + sParams.sRefSecWhereSUPPLIER + " ORDER BY SR.CODE"))
			{
				while (sql.next())
				{
					suppliers.add(new Reference(sql.getString(3), sql.getString(2), sql.getLong(1)));
				}
			}

			try (SqlQuery sql = new SqlQuery(sParams.conn,
					"SELECT W.STORENO, W.WIDX, R.CODE, R.NAME FROM WHSE W, REFCODE R WHERE R.RCIDX = W.WIDX AND R.RGIDX = 7 AND W.\"TYPE\" <> 'V' AND R.\"ACTIVE\" = 1 " +
							sParams.sWhseRefSecWhereWHSEStkReceipts + " ORDER BY R.CODE"))
			{
				while (sql.next())
				{
					transferInStores.add(new Store(sql.getString(4), sql.getString(3), sql.getString(1), sql.getLong(2)));
				}
			}
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}

		tfWhse.setCache(sParams.cacher, 985, "3798,3797", "", "1=1 " + sParams.sWhseRefSecWhereWHSEStkReceipts);
		tfWhse.setSearchKey(KeyEvent.VK_F12);
		tfWhse.searchWithEnter(true);
		tfWhse.setShowSearchForOneResult(true);

		tfSupplier.setCache(sParams.cacher, 694, "", "", "SR.\"ACTIVE\" = 1 " + sParams.sRefSecWhereSUPPLIER);
		tfSupplier.setSearchKey(KeyEvent.VK_F12);
		tfSupplier.searchWithEnter(true);
		tfSupplier.setShowSearchForOneResult(true);

		//the "From" field is either the Supplier field, or the Warehouse field, depending on Transfer type
		setFromField(250); //sets the field
		tblStyles = new StyleTable(frParent, null);

		tblStyles.addTableModelListener(new PosTableListener()
		{
			@Override
			public void tableValueChanging(PosTableModelEvent e)
			{
				if (((frParent.transnum == null) && (((FrTransferIn) frParent).pordidx < 0)) || //carton or manual or transfer receipts
						((frParent.transType != 250 && frParent.transType != 251) || //check overreceipt for transfer and PO only
								((FrTransferIn) frParent).canOverReceipt())) //can over receipt
				{
					return;
				}

				if (e.getColumn() == 6)
				{
					int row = e.getFirstRow();
					double prevReceived = ((PosDouble) tblStyles.getValueAt(row, 5)).doubleValue();
					Object o = e.getNewValue();
					Double d = Double.parseDouble(o.equals("") ? "0.0" : o.toString());

					if (d > tblStyles.getReqQty(row) - prevReceived)
					{
						notifyOverReceipt();
						e.setAllow(false);
					}
				}
			}

			@Override
			public void tableChanged(TableModelEvent e)
			{
				PaTransferIn.this.update();
			}
		});

		//Create totals table. we pass StyleTable as "master" table to totals table - they become linked.
		TotalsTableModel totalsTableModel = new TotalsTableModel(tblStyles.getModel())
		{
			@Override
			public Object getValueAt(int row, int col)
			{
				if (row != 0)
				{
					return "";
				}

				switch (col)
				{
				case 0:
					return StoreParams.totalText;

				case 4:
					return new PosDouble(tblStyles.getReqQty());

				case 5:
					return new PosDouble(tblStyles.getOrigQty());

				case 6:
					return new PosDouble((tblStyles.getQty() - tblStyles.getOrigQty()));

				default:
					return "";
				}
			}
		};

		this.tblTotals = new TotalsTable(frParent, tblStyles, totalsTableModel);

		//need to set layout for the whole java container
		this.setLayout(gridBagLayout);
		this.tfBarcode.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				tfBarcode_focusGained(e);
			}
		});
		
		this.tfBarcode.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				tfBarcode_actionPerformed(e);
			}
		});

		this.lFrom.setText(StoreParams.res.getString("Supplier"));
		this.tfWhse.setFieldWidth(200);
		this.tfSupplier.setFieldWidth(200);
		this.tfDock.setFieldWidth(120);
		this.tfDock.setHorizontalAlignment(StringField.RIGHT); //rt alignment
		this.tfDock.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				tfDock_focusGained(e);
			}
		});
		this.add(barcodeSearchPanel, new GridBagConstraints(0, 1, 2, 2, 1.0, 0.0
				, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 10, 0), 0, 0));
		this.add(tfDock, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0
				, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 8, 10, 8), 0, 0));
		this.add(tfWhse, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));
		this.add(supplierSearchPanel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));
		this.add(tblStyles.getScrollPane(), new GridBagConstraints(0, 3, 5, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
		this.add(tblTotals.getScrollPane(), new GridBagConstraints(0, 4, 5, 1, 1.0, 0.0
				, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
		this.add(lFeedBack, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0
				, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
		this.add(lDock, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 8, 0, 8), 0, 0));
		this.add(lFrom, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 10), 0, 0));
		this.add(tfClr, new GridBagConstraints(3, 3, 1, 1, 1.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		this.add(tfSize, new GridBagConstraints(3, 3, 1, 1, 1.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		this.add(lFeedBack2, new GridBagConstraints(0, 1, 5, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 260, 10, 0), 0, 0));
		this.add(tfTransSearch, new GridBagConstraints(2, 1, 1, 1, 3.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE
				, new Insets(0, 0, 0, 0), 0, 0));
		this.add(this.tfPurchOrderSearch, new GridBagConstraints(3, 1, 1, 1, 3.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE
				, new Insets(0, 0, 0, 0), 0, 0));
		this.add(this.tfTransferOrderSearch, new GridBagConstraints(2, 1, 1, 1, 3.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE
				, new Insets(0, 0, 0, 0), 0, 0));

		tfTransSearch.setVisible(false);
		tfPurchOrderSearch.setVisible(false);
		tfTransferOrderSearch.setVisible(false);
		tfClr.setVisible(false);
		tfSize.setVisible(false);

		tfTransSearch.setCache(sParams.cacher, sParams.iconn, 662, "1089,1090,1091,1102", "", "H.\"ACTIVE\" = 1 AND NVL(H.TRANSFER_COMPLETE_FLAG, 0) = 0 AND H.TO_WIDX = " +
				sParams.getStoreIdx() + sParams.sWhseRefSecWhereWHSEStkReceipts);

		if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.RECEIVING_PO_BY_ASN))
		{
			tfPurchOrderSearch.setCache(sParams.cacher, sParams.iconn, 1510, "15115", "", "P.WHSE = " + sParams.getStoreIdx());
		}
		else
		{
			tfPurchOrderSearch.setCache(sParams.cacher, sParams.iconn, 1082, "10391", "", "P.WHSE = " + sParams.getStoreIdx());
		}

		tfTransferOrderSearch.setCache(sParams.cacher, sParams.iconn, 1474, "14275,14281,14276", "", "AND H.TOTQ + H.totpack > 0 AND WH.WIDX = " + sParams.getStoreIdx());

		this.setFocusCycleRoot(true);
		//set focus order
		Vector<Component> v = new Vector<>();

		v.add(this.tfBarcode);
		v.add(this.tfDock);
		v.add(this.tfWhse);
		v.add(this.tfSupplier);
		v.add(this.tblStyles);
		v.add(this.tfBarcode);
		v.add(frParent.paHead.signInButton);

		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		this.setFocusTraversalPolicy(ftp);
	}

	private void processBarcodeLater(String barcode)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					processBarcode(barcode);
					tfBarcode.setText("");
				}
				catch (BarcodeException be)
				{
					tfBarcode.setText(be.getMessage());
					tfBarcode.selectAll();
				}
			}
		});
	}

	private void processBarcode(String barcode) throws BarcodeException
	{
		if (barcode.length() > 50)
		{
			throw new BarcodeException(StoreParams.invalidBarcode);
		}

		if (((frParent.transnum != null) || (frParent.transType == 251) || (frParent.transType == 248))
				&& (!(barcode.isEmpty())) && (!(barcode.equals(StoreParams.invalidBarcode))) && PosUtils.isProductBarcode(barcode))
		{
			try
			{
				String defBarcode = PosUtils.getDefaultBarcode(barcode);

				if (!defBarcode.isEmpty())
				{
					int linenum = tblStyles.addEAN(defBarcode);

					if (linenum == -1)
					{
						throw new BarcodeException(StoreParams.invalidBarcode);
					}
					else if (linenum < -1)
					{
						throw new BarcodeException(StoreParams.invalidBarcode);
					}
				}
				else
				{
					if (barcode.length() == 20) //carton barcode
					{
						if (frParent.transType != 250) //cartons only for transfers
						{
							throw new BarcodeException(StoreParams.invalidBarcode);
						}
						else
						{
							//carton barcode
							sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("carton", barcode).getXML();

							if (sParams.root != null)
							{
								if (sParams.root.getChild("skus") == null)
								{
									throw new BarcodeException(StoreParams.cartonContentInvalid);
								}

								List<?> skus = sParams.root.getChild("skus").getChildren();

								if (skus.size() > 0)
								{
									//verify all skus in carton
									for (int i = 0; i < skus.size(); i++)
									{
										Element sku = ((Element) skus.get(i));
										String trannum = "";

										if (sku.getAttribute("trannum") != null)
										{
											trannum = sku.getAttribute("trannum").getValue();
										}

										if (!(trannum.equals(frParent.transnum)))
										{
											Object[] objs = { barcode };
											throw new BarcodeException(StoreParams.cartonContentInvalid, MessageFormat.format(StoreParams.res.getString("CartonNotOnTrans"), objs));
										}

										if (sku.getAttribute("barcode") == null)
										{
											Object[] objs = { sku.getAttribute("desc").getValue() };
											throw new BarcodeException(StoreParams.cartonContentInvalid, MessageFormat.format(StoreParams.res.getString("SkuWithoutBarcode"), objs));
										}
									}

									//all skus in carton on the transfer, so scan them
									for (int i = 0; i < skus.size(); i++)
									{
										Element sku = ((Element) skus.get(i));
										int qty;

										try
										{
											qty = sku.getAttribute("qty").getIntValue();
										}
										catch (DataConversionException e)
										{
											qty = 0;
										}

										defBarcode = PosUtils.getDefaultBarcode(sku.getAttribute("barcode").getValue());

										while (qty > 0)
										{
											if (tblStyles.addEAN(defBarcode) == -1)
											{
												throw new BarcodeException(StoreParams.invalidBarcode);
											}

											qty--;
										}
									}
								}
							}
						}
					}
					else
					{
						throw new BarcodeException(StoreParams.res.getString("BarcodeInvalid"));
					}
				}

				return;
			}
			catch (NumberFormatException n)
			{
				throw new BarcodeException(StoreParams.invalidBarcode);
			}
		}
		else
		{
			//transaction number: docket, PO, transfer, connote or transfer order
			if ((barcode.length() > 1) && (barcode.substring(0, 1).toUpperCase().equals("D") || barcode.substring(0, 1).toUpperCase().equals("P") ||
					barcode.substring(0, 1).toUpperCase().equals("T") || barcode.substring(0, 1).toUpperCase().equals("C") || //connote
					barcode.substring(0, 1).toUpperCase().equals("O"))) //transfer order
			{
				Element transaction = findTransaction(barcode);

				if (transaction == null)
				{
					throw new BarcodeException(StoreParams.invalidBarcode);
				}

				if (populateTransaction(barcode, transaction) == false)
				{
					frParent.voidTrans(false);
					throw new BarcodeException(StoreParams.invalidTrans);
				}

				return;
			}

			if (frParent.transnum == null)
			{
				throw new BarcodeException(StoreParams.noTrans);
			}
		}

		throw new BarcodeException(StoreParams.invalidBarcode);
	}

	protected void tfBarcode_actionPerformed(ActionEvent e)
	{
		frParent.setCursor(StoreParams.waitCursor);

		try
		{
			processBarcode(tfBarcode.getText());
			tfBarcode.setText("");
			tfBarcode.selectAll();
			tfBarcode.requestFocus();
		}
		catch (BarcodeException be)
		{
			if (be.getErrorDetail() != null)
			{
				DlgMessage.showMessage(frParent, be.getErrorDetail(), StoreParams.res.getString("Stop"), 0);
			}

			tfBarcode.setText(be.getMessage());
			tfBarcode.selectAll();
			tfBarcode.requestFocus();
		}

		frParent.setCursor(StoreParams.normalCursor);
	}

	protected void delLines()
	{
		int rows[] = tblStyles.getSelectedRows(); //Styles, not Sku.

		for (int i = rows.length - 1; i >= 0; i--)
		{
			if (tblStyles.getOrigQty(rows[i]) == 0)
			{
				tblStyles.delLine(rows[i], false, true);
			}
			else
			{
				tblStyles.setRowSelectionInterval(rows[i], rows[i]);
				Object[] objs = { "\n" };
				DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("This_line_has_already"), objs));
			}
		}
	}

	private Element findTransaction(String number)
	{
		Element transaction = null;

		try
		{
			if (number == null || number.length() < 2)
			{
				return null;
			}

			if (number.substring(0, 1).toUpperCase().equals("D"))
			{
				if (number.length() != 12)
				{
					return null;
				}

				transaction = sParams.OnlineQueryProvider.getOnlineQuery("trans", number.substring(1) + "\u0003" + 4).getXML();

				if (transaction == null)
				{
					return null;
				}
				else
				{
					//transaction found. is it a Transfer out?
					if (XMLUtils.getLongValue(transaction, "tr_type") != 249L)
					{
						return null;
					}

					//make sure it comes from a known store
					boolean bFound = false;
					long nTmpWidx = XMLUtils.getLongValue(transaction, "widx");

					for (int i = 0; i < transferInStores.size(); i++)
					{
						if (transferInStores.elementAt(i).getWidx() == nTmpWidx)
						{
							bFound = true;
							break;
						}
					}

					if (!bFound)
					{
						return null;
					}
				}
			}
			else if (number.substring(0, 1).toUpperCase().equals("P"))
			{
				transaction = sParams.OnlineQueryProvider.getOnlineQuery("porder", number.substring(1)).getXML();
			}
			else if (number.substring(0, 1).toUpperCase().equals("T") || number.substring(0, 1).toUpperCase().equals("C")) //connote
			{
				transaction = sParams.OnlineQueryProvider.getOnlineQuery("transfer", number + "," + sParams.getStoreIdx()).getXML();
			}
			else if (number.substring(0, 1).toUpperCase().equals("O"))
			{
				transaction = sParams.OnlineQueryProvider.getOnlineQuery("transferorder", number.substring(1) + "," + sParams.getStoreIdx()).getXML();
			}

			if (transaction != null && transaction.getAttribute("widx") == null)
			{
				transaction = null;
			}
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
			transaction = null;
		}

		return transaction;
	}

	private boolean populateTransaction(String number, Element transaction)
	{
		frParent.voidTrans(false);
		((PaTransferFoot) frParent.paFoot).bDirect.setEnabled(false); //TransferIn never in direct mode.

		try
		{
			Element root = (Element) transaction.clone();

			((FrTransferIn) frParent).transRoot = root;

			if ((root.getAttribute("widx") == null))
			{
				return false;
			}

			if (root.getAttribute("transfer_complete_flag") != null)
			{
				int nCompleteFlag = root.getAttribute("transfer_complete_flag").getIntValue();

				if (nCompleteFlag == 3)
				{
					Object[] objs = { "\n" };
					DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("transfer_cancelled"), objs),
							StoreParams.res.getString("Error"), 0);

					return false;
				}

				if (nCompleteFlag > 0)
				{
					Object[] objs = { "\n" };
					DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("transfer_complete"), objs),
							StoreParams.res.getString("Stop"), 0);

					return false;
				}
			}

			if (!isDataUpToDate(root))
			{
				DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("transfer_not_up_to_date"), "\n", "\n"), StoreParams.res.getString("Error"), 0);
				frParent.voidTrans(false);

				return true;
			}

			if (root.getAttribute("to_widx") == null || root.getAttribute("to_widx").getLongValue() != sParams.getStoreIdx())
			{
				Object[] objs = { "\n" };
				String msg = MessageFormat.format(StoreParams.res.getString("This_transfer_has"), objs);
				DlgMessage.showMessage(frParent, msg, StoreParams.res.getString("Stop"), 2);
				frParent.voidTrans(false);
				return true;
			}

			String connote = "";

			if (root.getAttribute("connum") != null)
			{
				connote = StringUtils.nullToEmpty(root.getAttribute("connum").getValue());
				lFeedBack2.setText(SP.getRS("ConNote_X", connote));
			}

			if (root.getAttribute("carrier") != null)
			{
				((FrTransferIn) frParent).carrier = new Carrier(root.getAttribute("carrier").getLongValue());

				if (!StringUtils.isNullOrEmpty(((FrTransferIn) frParent).carrier.getUrl()))
				{
					lFeedBack2.setLink(((FrTransferIn) frParent).carrier.getUrl(connote));
				}
			}

			if (!tblStyles.populate(root)) //populate table
			{
				Object[] objs = { "\n" };
				DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("There_was_an_error"), objs),
						StoreParams.res.getString("Invalid"), 0);

				return false;
			}

			if (!StringUtils.isNullOrEmpty(number) && number.substring(0, 1).toUpperCase().equals("O"))
			{
				frParent.setTransnum(root.getAttribute("trans_number").getValue());
				frParent.setTransType(1);
				tfWhse.clear();

				if (root.getAttribute("widx") != null)
				{
					Store store = getTransferInStore(root.getAttribute("widx").getLongValue());

					if (store != null)
					{
						tfWhse.setAll(store.getWidx(), store.getCode(), store.getName());
					}
					else
					{
						tfWhse.clear();
					}
				}
			}
			else if (!StringUtils.isNullOrEmpty(number) && number.substring(0, 1).toUpperCase().equals("P"))
			{
				((FrTransferIn) frParent).pordidx = root.getAttribute("pordidx").getLongValue();
				frParent.setTransType(251);
				tfSupplier.clear();

				if (root.getAttribute("widx") != null)
				{
					//find supplier
					boolean bFound = false;

					for (int j = 0; j < suppliers.size(); j++)
					{
						if (suppliers.elementAt(j).getIdx() == root.getAttribute("widx").getLongValue())
						{
							tfSupplier.setAll(suppliers.elementAt(j).getIdx(), suppliers.elementAt(j).getCode(), suppliers.elementAt(j).getName());
							bFound = true;
							break;
						}
					}

					if (!bFound)
					{
						Object[] objs = { "\n" };
						DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("Unable_retrieve_no_supplier_sec"), objs),
								StoreParams.res.getString("Error"), 0);

						return false;
					}
				}
			}
			else
			{
				frParent.setTransnum(root.getAttribute("trans_number").getValue());
				frParent.setTransType(250);
				tfWhse.clear();

				if (root.getAttribute("widx") != null)
				{
					Store store = getTransferInStore(root.getAttribute("widx").getLongValue());

					if (store != null)
					{
						tfWhse.setAll(store.getWidx(), store.getCode(), store.getName());
					}
					else
					{
						tfWhse.clear();
					}
				}

				db_populateQty(root.getAttribute("trans_number").getValue(), null);
			}

			update();

			//are there current qtys on the transfers from header?
			if (tblStyles.getReqQty() == 0.0)
			{
				Object[] objs = { "\n" };
				DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("There_are_no_qtys_on"), objs));
				return false;
			}

			//lock purchase orders and transfers
			if ((frParent.transType == 251) || (frParent.transType == 250))
			{
				String transNum = root.getAttribute("trans_number").getValue();
				String uniqueLockID = transNum;

				if (frParent.transType == 250) //transfers are identified by the sending warehouse and the trans number
				{
					uniqueLockID = root.getAttribute("widx").getValue() + "-" + uniqueLockID;
				}

				if (!frParent.lockTransaction(uniqueLockID, transNum, frParent.transType))
				{
					frParent.voidTrans(false);
					return true;
				}

				if (isDataUpToDate(root) == false)
				{
					DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("transfer_not_up_to_date"), "\n", "\n"), StoreParams.res.getString("Error"), 0);
					frParent.voidTrans(false);
					return true;
				}
			}

			return true;
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
			return false;
		}
	}

	protected void update() //this is called by table
	{
		((FrTransferIn) frParent).setButtons();
	}

	protected void db_populateQty(String num, String vhidx) //populate the table's qty field assume we have configured table with all skus
	{
		String from_widx = ((frParent.transType == 250) && (tfWhse.getidx() > 0)) ? String.valueOf(tfWhse.getidx()) : "";

		try (SqlQuery sql = new SqlQuery(sParams.conn,
				"SELECT H.TRANS_NUMBER, H.DOCKET_NUMBER, D.SKUIDX, D.QTY FROM RET_TRANH H, RET_TRAND D, STYLE S, CLR C, SKU K " +
						"WHERE H.VHIDX = D.VHIDX AND H.TR_TYPE = " + frParent.transType + " AND D.SKUIDX = K.SKUIDX AND K.CLRIDX = C.CLRIDX "
						+ "AND C.STYLEIDX = S.STYLEIDX  AND H.TRANS_NUMBER = " + PosUtils.StringToSqlString(num) +
						(vhidx != null ? " AND H.VHIDX < " + vhidx : "") + (!from_widx.equals("") ? " AND H.FROM_WIDX = " + from_widx : "") +
						" ORDER BY S.STYLECODE, C.CLRCODE, K.SIZESEQ "))
		{
			while (sql.next())
			{
				int row = tblStyles.addSku(sql.getLong(3), 0, true, true); //add sku to the line. if aleady on there, then get row index
				tblStyles.addSku(sql.getLong(3), sql.getDouble(4), true, true);
				tblStyles.setOrigQty(row, sql.getDouble(4) + tblStyles.getOrigQty(row));
			}
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
		}
	}

	protected void setFromField(int type)
	{
		if (type == 251 || type == 248) // for these types we have to select a Supplier.
		{
			tfSupplier.setVisible(true);
			tfWhse.setVisible(false);
			lFrom.setText(StoreParams.res.getString("Supplier"));
		}
		else
		{
			tfSupplier.setVisible(false);
			tfWhse.setVisible(true);
			lFrom.setText(StoreParams.res.getString("From"));
		}
	}

	void tfBarcode_focusGained(FocusEvent e)
	{
		tfBarcode.selectAll();
		frParent.setStatusMsg(StatusBar.status_EANTransferIn);
	}

	void tfDock_focusGained(FocusEvent e)
	{
		frParent.setStatusMsg(StoreParams.res.getString("enter_docket"));
	}

	protected void receiptAll()
	{
		if (tblStyles.isEditing())
		{
			tblStyles.getCellEditor().stopCellEditing();
		}

		//receive all button:puts all skus in trans on the new column, include 0 value skus.
		for (int i = 0; i < tblStyles.getRowCount(); i++)
		{
			double required = ((PosDouble) tblStyles.getValueAt(i, 4)).doubleValue();
			double prevRecd = ((PosDouble) tblStyles.getValueAt(i, 5)).doubleValue();


			if ((required - prevRecd) < 0)
			{
				tblStyles.setValueAt(new PosDouble(0d), i, 6);
			}
			else
			{
				tblStyles.setValueAt(new PosDouble(required - prevRecd), i, 6);
			}
		}
	}

	public Store getTransferInStore(long widx)
	{ //find warehouse
		for (int i = 0; i < transferInStores.size(); i++)
		{
			if (transferInStores.elementAt(i).getWidx() == widx)
			{
				return transferInStores.elementAt(i);
			}
		}

		return null;
	}

	private boolean isDataUpToDate(Element transaction)
	{
		PosDateFormatter headOfficeLastRecDate = new PosDateFormatter(null, 3, 3, 2);

		if (transaction.getAttribute("last_received_date") != null)
		{
			try
			{
				headOfficeLastRecDate.setTimestampInternal(transaction.getAttribute("last_received_date").getValue());
			}
			catch (Exception e)
			{
			}
		}

		boolean isPurchaseOrder = transaction.getName().equals("porder");
		long fromWarehouse = 0;

		if (!isPurchaseOrder && transaction.getAttribute("widx") != null)
		{
			try
			{
				fromWarehouse = transaction.getAttribute("widx").getLongValue();
			}
			catch (DataConversionException e)
			{
			}
		}

		String transactionNumber = isPurchaseOrder ? transaction.getAttributeValue("pordidx") : transaction.getAttributeValue("trans_number");
		Timestamp localLastRecDate = getLastReceiveDate(transactionNumber, fromWarehouse, isPurchaseOrder);

		if (localLastRecDate == null) //possibly an error or no update needed
		{
			return true;
		}

		if (headOfficeLastRecDate.getTimestamp() != null && localLastRecDate.getTime() <= headOfficeLastRecDate.getTimestamp().getTime()) //no update needed
		{
			return true;
		}

		return false;
	}

	private Timestamp getLastReceiveDate(String transactionNumber, long fromWarehouse, boolean isPurchaseOrder)
	{
		PreparedStatement stmt = null;

		try
		{
			if (!isPurchaseOrder)
			{
				stmt = sParams.conn.prepareStatement("SELECT MAX(H.TRAND) AS TRAND FROM RET_TRANH H WHERE H.TR_TYPE = 250" +
						" AND H.TRANS_NUMBER = ? AND H.FROM_WIDX = ? AND H.\"ACTIVE\" = 1");

				stmt.setString(1, transactionNumber);
				stmt.setLong(2, fromWarehouse);
			}
			else
			{
				stmt = sParams.conn.prepareStatement("SELECT MAX(H.TRAND) AS TRAND FROM RET_TRANH H WHERE H.TR_TYPE = 251" +
						" AND H.PORDIDX = ? AND H.\"ACTIVE\" = 1");

				stmt.setString(1, transactionNumber);
			}

			try (ResultSet result = stmt.executeQuery())
			{
				if (result.next())
				{
					Timestamp time = result.getTimestamp("trand");

					if (time != null)
					{
						//drop the milliseconds
						time.setTime((time.getTime() / 1000) * 1000);
					}

					return time;
				}
			}
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
		}
		finally
		{
			PosUtils.closeStatement(stmt);
		}

		return null;
	}

	public void processBarcodes(Vector<String> vBarcodes)
	{
		frParent.setCursor(StoreParams.waitCursor);

		for (int i = 0; i < vBarcodes.size(); i++)
		{
			String barcode = vBarcodes.elementAt(i);

			try
			{
				//keep only the part before the first comma
				if (barcode.indexOf(",") > 0)
				{
					barcode = barcode.substring(0, barcode.indexOf(","));
				}

				processBarcode(barcode);
			}
			catch (BarcodeException e)
			{
				Object[] objs = { e.getMessage() + " " + barcode, "\n" };

				if (DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("ContinueProceed"), objs),
						StoreParams.res.getString("Continue_"), 0, 3) == 1)
				{
					break;
				}
			}
		}

		tfBarcode.setText("");
		tfBarcode.selectAll();
		tfBarcode.requestFocus();

		frParent.setCursor(StoreParams.normalCursor);
	}

	class BarcodeException extends Exception
	{
		String errDetail;

		public BarcodeException(String barcodeErr)
		{
			super(barcodeErr);
		}

		public BarcodeException(String barcodeErr, String errDetail)
		{
			super(barcodeErr);
			this.errDetail = errDetail;
		}

		public BarcodeException()
		{
			super("Unknown barcode");
		}

		public String getErrorDetail()
		{
			return errDetail;
		}
	}
}
