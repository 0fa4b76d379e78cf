/*
 * Closes the fingerprint login dialog when its cancel button is tapped.
 */
package app.home.ui;

import android.view.View;

/* package */class DismissClickListener implements View.OnClickListener {
	private final FingerprintLoginDialog dialog;

	DismissClickListener(FingerprintLoginDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
