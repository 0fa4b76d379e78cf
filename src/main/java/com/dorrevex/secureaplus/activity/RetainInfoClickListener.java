package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

import timber.log.Timber;

/**
 * Keeps the machine id the server already had for this phone and goes on to the next screen.
 */
class RetainInfoClickListener implements DialogInterface.OnClickListener {
	final SplashActivity splashActivity;

	RetainInfoClickListener(SplashActivity splashActivity) {
		this.splashActivity = splashActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Timber.d("Retain phone info");

		dialog.dismiss();
		splashActivity.storeMachineId();
		splashActivity.launchNextScreen();
	}
}
