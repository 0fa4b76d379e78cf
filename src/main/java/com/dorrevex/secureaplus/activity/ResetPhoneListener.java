/*
 * Dialog click handler for a SplashActivity: for any button it logs, dismisses the dialog and then
 * calls the activity's fetchMachineId.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

import timber.log.Timber;

class ResetPhoneListener implements android.content.DialogInterface.OnClickListener {
	final SplashActivity splashActivity;
	
	ResetPhoneListener(SplashActivity splashActivity) {
		this.splashActivity = splashActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Timber.d("Reset phone info");
		
		dialog.dismiss();
		splashActivity.fetchMachineId();
	}
}
