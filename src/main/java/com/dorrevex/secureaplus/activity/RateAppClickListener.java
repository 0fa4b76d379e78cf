/*
 * Click handler for the rate-app dialog: it notifies the registered rate listener, opens a store
 * page, then records that the app was rated.
 */
package com.dorrevex.secureaplus.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

final class RateAppClickListener implements DialogInterface.OnClickListener {
	
    final Context context;

    RateAppClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (ApprovalSession.rateListener != null) {
            ApprovalSession.rateListener.onRateClicked();
        }
        // The market URI is the default, but a non-empty options.marketUrl replaces it.
        String url = "market://details?id=" + context.getPackageName();
        if (!TextUtils.isEmpty(ApprovalSession.options.marketUrl)) {
            /** use custom market URL if defined */
            url = ApprovalSession.options.marketUrl;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // Used when no app can open the first URI. This retry is not wrapped in its own try,
            // so if it also fails, setRated is not reached.
            url = "http://play.google.com/store/apps/details?id="
                    + context.getPackageName();
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        ApprovalSession.setRated(context, true);
    }
}
