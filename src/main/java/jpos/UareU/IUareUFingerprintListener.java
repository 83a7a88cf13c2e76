package jpos.UareU;

/**
 * A screen that logs in the user whose finger the fingerprint reader recognised.
 */
public interface IUareUFingerprintListener {

	/** key is the recognised user's fingerprint key. */
	void onFingerPrintScanned(String key);
}
