package jpos.voucher;

import java.awt.Component;
import java.sql.SQLException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.voucher.vii.ViiGateway;

/**
 * Knows the voucher gateway set up for the store (GIFTVOUCHER_STORE_SETUP.GATEWAY_RCIDX)
 * and hands out the one instance of it, started on first use.
 */
public class VoucherGatewayManager {

	/**
	 * Replaced only through getInstance and clearInstance, both synchronized.
	 */
	private static VoucherGatewayManager instance;

	private long gatewayRcidx;
	private String gatewayTypeName = "";
	private IVoucherGateway gateway;
	private String lastError;

	private VoucherGatewayManager() {
		// Only the first setup row is read. With no row, or on a logged database error,
		// gatewayRcidx stays 0 and no gateway is in use.
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
				"SELECT S.GATEWAY_RCIDX, R.NAME FROM GIFTVOUCHER_STORE_SETUP S JOIN REFCODE R ON R.RCIDX = S.GATEWAY_RCIDX")) {
			if (sql.next()) {
				gatewayRcidx = sql.getLong(1);
				gatewayTypeName = sql.getString(2);
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}

	public static synchronized VoucherGatewayManager getInstance() {
		if (instance == null) {
			instance = new VoucherGatewayManager();
		}
		return instance;
	}

	/** Closes the gateway; the next getInstance reads the setup again */
	public static synchronized void clearInstance() {
		// Closed only if it was ever started.
		if (instance != null && instance.gateway != null) {
			instance.gateway.close();
		}
		instance = null;
	}

	/** @return true if the store is set up to use a voucher gateway */
	public static boolean isGatewayInUse() {
		return getInstance().gatewayRcidx > 0;
	}

	/** @return true if the gateway has started */
	public static boolean isGatewayReady() {
		// This can start the gateway as a side effect.
		return getInstance().getGateway() != null;
	}

	/** As isGatewayReady, telling the user why when the gateway could not start */
	public static boolean isGatewayReady(Component parent) {
		VoucherGatewayManager manager = getInstance();
		if (manager.getGateway() != null) {
			return true;
		}
		// The gateway's name fills the message's first argument, and the last start error, if any,
		// goes on a new line below it.
		String message = MessageFormat.format(SP.getRS("voucher_gateway_not_available"), manager.gatewayTypeName);
		JOptionPane.showMessageDialog(parent, manager.lastError != null ? message + "\n" + manager.lastError : message,
				manager.gatewayTypeName, JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/** @return the gateway, started now if need be, or null if there is none or it cannot start */
	public synchronized IVoucherGateway getGateway() {
		// Started only when none is running, the store has a gateway and checkIConn succeeds.
		// After a failed start, each later call tries again.
		if (gateway == null && gatewayRcidx > 0 && SP.sParams.checkIConn()) {
			try {
				gateway = new ViiGateway(gatewayRcidx);
				// A successful start clears the error of an earlier failed one.
				lastError = null;
			} catch (VoucherGatewayException e) {
				lastError = e.getMessage();
				PosUtils.logError(e);
			}
		}
		return gateway;
	}

	public long getGatewayRcidx() {
		return gatewayRcidx;
	}

	public String getGatewayTypeName() {
		return gatewayTypeName;
	}
}
