package com.dorrevex.secureaplus.activity;

import android.support.v7.app.AlertDialog;

import com.dorrevex.secureaplus.R;

/**
 * The rate-this-app prompt of the main screen: each start is counted, and once the rule in
 * ApprovalSession holds the prompt offers to rate now, later, or never.
 */
final class MainActivityStartup {

	static void initialize(MainActivity activity) {
		ApprovalSession.countLaunch(activity);
	}

	static void completeSetup(MainActivity activity) {
		if (!ApprovalSession.shouldShow()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.rate_title);
		builder.setMessage(R.string.rate_message);
		builder.setPositiveButton(R.string.rate_now, new RateAppClickListener(activity));
		builder.setNeutralButton(R.string.rate_later, new ResetOnClickListener(activity));
		builder.setNegativeButton(R.string.rate_never, new ConfirmOnClickListener(activity));
		builder.setOnCancelListener(new ResetOnCancelListener(activity));
		builder.setOnKeyListener(new CancelOnBackListener());
		builder.setOnDismissListener(new ClearOnDismissListener());

		AlertDialog dialog = builder.create();
		ApprovalSession.shownDialogs.add(dialog);
		dialog.show();
	}
}
