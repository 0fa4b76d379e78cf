/*
 * When a fingerprint reset is confirmed, turns the fingerprint preference off and deletes the
 * saved encrypted credentials, their IV and the stored full name. It then relaunches the main and
 * login screens and shows a toast.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dorrevex.secureaplus.R;

/**
 * Fingerprint reset button click listener
 */
class FingerprintResetListener implements DialogInterface.OnClickListener {

    final LoginActivity activity;

    FingerprintResetListener(LoginActivity loginActivity) {
        activity = loginActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // remove prefs for saved encryption data
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_fingerprint", false);
        editor.remove("encrypted_credentials");
        editor.remove("iv");
        editor.remove("full_name");
        // commit() writes synchronously, so the cleared values are in place before the activities
        // below start and read them.
        editor.commit();

        // restart main and login activities
        Intent mainIntent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity instance.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(mainIntent);

        // Started after MainActivity, so the login screen ends up on top of it.
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(loginIntent);

        Toast.makeText(activity.getApplicationContext(), R.string.fingerprint_reset,
                Toast.LENGTH_LONG).show();
    }
}
