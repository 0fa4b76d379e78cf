/*
 * Records that the user accepted the terms, then moves on to the tour. On click it stores
 * agree_tnc_1 as true in the default shared preferences and starts TourActivity from the held
 * AgreementActivity.
 */
package com.dorrevex.secureaplus.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import app.log.Logger;

class AgreementAcceptClickListener implements View.OnClickListener {

    final AgreementActivity activity;

    AgreementAcceptClickListener(AgreementActivity agreementActivity) {
        activity = agreementActivity;
    }

    @Override
    public void onClick(View v) {
        Logger.log("Start");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                activity.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("agree_tnc_1", true);
        // commit writes synchronously, so the flag is already saved by the time TourActivity
        // starts.
        editor.commit();
        Intent intent = new Intent(activity.getApplication(), TourActivity.class);
        activity.startActivity(intent);
    }
}
