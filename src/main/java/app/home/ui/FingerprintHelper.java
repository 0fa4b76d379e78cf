/*
 * Runs one fingerprint authentication at a time and reports its progress through a status TextView
 * and an icon. authenticate starts a scan with a fresh CancellationSignal. Failures, help hints
 * and errors turn the status text red; success shows a check icon and calls the listener. cancel
 * stops the scan and sets a flag so that the error reported for that stop is not shown.
 */
package app.home.ui;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;

public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {
	private final FingerprintManager fingerprintManager;
	private final ImageView iconView;
	private final TextView statusText;
	private final FingerprintListener listener;
	private CancellationSignal cancellationSignal;
	/**
	 * Only cancel sets this flag and authenticate clears it, which lets onAuthenticationError tell
	 * a requested stop from a real error.
	 */
	private boolean cancelled;

	public interface FingerprintListener {
		void onFingerprintSuccess();
	}

	FingerprintHelper(
			                 FingerprintManager fingerprintManager,
			                 ImageView iconView,
			                 TextView statusText,
			                 FingerprintListener listener
	) {
		this.fingerprintManager = fingerprintManager;
		this.iconView = iconView;
		this.statusText = statusText;
		this.listener = listener;
	}

	private void showStatus(CharSequence status) {
		statusText.setText(status);
		statusText.setTextColor(statusText.getResources().getColor(R.color.colorRed, null));
	}

	public void cancel() {
		// A second cancel, or a cancel before authenticate, does nothing because the signal is
		// null.
		if (cancellationSignal != null) {
			cancelled = true;
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}

	public void authenticate(FingerprintManager.CryptoObject cryptoObject) {
		cancellationSignal = new CancellationSignal();
		// The flag is reset before the scan starts, so errors from this new attempt are shown even
		// if an earlier scan was cancelled.
		cancelled = false;
		fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
	}

	@Override
	public void onAuthenticationError(int errorCode, CharSequence errString) {
		if (!cancelled) {
			showStatus(errString);
		}
	}

	@Override
	public void onAuthenticationFailed() {
		showStatus(iconView.getResources().getString(R.string.login_fingerprint_not_recognized));
	}

	@Override
	public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
		showStatus(helpString);
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		iconView.setImageResource(R.drawable.ic_checked);
		statusText.setTextColor(statusText.getResources().getColor(R.color.material_blue_grey_800, null));
		statusText.setText(statusText.getResources().getString(R.string.login_fingerprint_success));
		listener.onFingerprintSuccess();
	}
}
