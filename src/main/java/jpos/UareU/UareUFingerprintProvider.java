package jpos.UareU;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

import jpos.PosUtils;
import jpos.StoreParams;

/**
 * The till's DigitalPersona U.are.U fingerprint reader for fingerprint login. The reader's software reports a
 * recognised finger as the user's key (StoreParams.onFingerPrintScanned), which goes to the listening screens.
 */
public class UareUFingerprintProvider {

	private Reader reader = null;
	private List<IUareUFingerprintListener> listeners = new CopyOnWriteArrayList<>();

	public UareUFingerprintProvider(StoreParams sParams) {
		try {
			ReaderCollection readers = UareUGlobal.GetReaderCollection();
			// GetReaders refreshes the collection; only the first reader found is used.
			readers.GetReaders();
			if (!readers.isEmpty()) {
				readers.get(0).Open(Reader.Priority.COOPERATIVE);
				// The reader is kept only once Open succeeded. After a failure it stays null and
				// registration returns false.
				reader = readers.get(0);
			}
		} catch (UareUException e) {
			PosUtils.logError(e);
		}
	}

	/** Returns false when there is no fingerprint reader to listen to. */
	public boolean registerFingerprintListener(IUareUFingerprintListener listener) {
		if (reader == null)
			return false;
		listeners.add(listener);
		return true;
	}

	public void unregisterFingerprintListener(IUareUFingerprintListener listener) {
		listeners.remove(listener);
	}

	public void doOnFingerPrintScanned(String key) {
		// Listeners run on the Swing event thread. The copy-on-write list lets a listener
		// unregister itself during the loop.
		SwingUtilities.invokeLater(() -> {
			for (IUareUFingerprintListener listener : listeners)
				listener.onFingerPrintScanned(key);
		});
	}

	public void dispose() {
		listeners.clear();
		try {
			if (reader != null)
				reader.Close();
			// After dispose, registerFingerprintListener returns false.
			reader = null;
			UareUGlobal.DestroyReaderCollection();
		} catch (UareUException e) {
			PosUtils.logError(e);
		}
	}
}
