/*
 * Handles each completed pattern on the pattern screen in one of two modes set on the owner. In
 * change mode, the first pattern is held in memory, and a matching second entry is stored in
 * default preferences with the locker enabled; the screen then closes and a success screen opens.
 * In unlock mode, the pattern is compared with the owner's pin. A match either records the named
 * app as unlocked or shows a non-cancelable progress dialog, then closes with RESULT_OK. A
 * mismatch shows a red message that a task posted one second later resets.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

import app.scan.AppLockerManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PatternLockListener implements PatternLockViewListener {
    final PatternActivity owner;

    PatternLockListener(PatternActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onComplete(List<PatternLockView.Dot> pattern) {
        // Both the stored pin and the pattern kept for confirmation are in this string form, so
        // plain equals comparisons work.
        String currentPattern = PatternLockUtils.patternToString(owner.lockView, pattern);
        if (owner.changePin) {
            // The first entry is only remembered; the prompt switches to confirmation and nothing
            // is saved yet.
            if (!owner.patternSet) {
                owner.pattern = currentPattern;
                owner.patternSet = true;
                owner.lockText.setText(R.string.pattern_confirm);
                owner.updateButtons(false, true);
            } else {
                if (currentPattern.equals(owner.pattern)) {
                    // save the pattern
                    SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(owner.getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("app_locker_pin", owner.pattern);
                    editor.putInt("app_locker_opt", 1);
                    editor.putBoolean("app_locker_enable", true);
                    // commit writes synchronously, so the new pin and flags are saved before the
                    // screen finishes.
                    editor.commit();
                    owner.setResult(Activity.RESULT_OK, new Intent());
                    owner.finish();
                    // go to another activity to provide the notice of success
                    Intent intent = new Intent(owner.getApplicationContext(), ChangePinSuccessActivity.class);
                    owner.startActivityForResult(intent, 1);
                } else {
                    // get the color of the text before reset
                    int color = owner.lockText.getTextColors().getDefaultColor();
                    owner.lockText.setText(R.string.pattern_not_match);
                    owner.lockText.setTextColor(owner.getResources().getColor(R.color.colorRed));
                    owner.updateButtons(false, true);
                    Handler handler = new Handler();
                    Runnable runnable = new ConfirmPatternResetTask(this, color);
                    // After 1000 ms the prompt returns to the confirm text; patternSet stays true,
                    // so the next entry is checked again against the first.
                    handler.postDelayed(runnable, 1000);
                }
            }
        } else {
            // With no stored pin, a completed pattern in unlock mode has no effect apart from the
            // clear below.
            if (owner.pin != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // copy the stored set, the instance returned by the preferences must not be modified
                Set<String> unlockedApps = new HashSet<String>(
                        prefs.getStringSet("app_locker_unlocked_apps", new HashSet<String>()));
                // Package name of the app being unlocked; in the non-app unlock branch it is only
                // used by the mismatch path.
                String packageName = owner.getIntent().getStringExtra("unlock_app_name");
                if (owner.pin.equals(currentPattern)) {
                    if (owner.unlockApp) {
                        // The app is recorded both in preferences and in AppLockerManager's
                        // in-memory map.
                        unlockedApps.add(packageName);
                        editor.putString("app_locker_last_unlock", packageName);
                        editor.putStringSet("app_locker_unlocked_apps", unlockedApps);
                        editor.apply();
                        // set the status of the unlocked apps
                        AppLockerManager.unlockedApps.put(packageName, true);
                    } else {
                        // The dialog is kept in a static field on PatternActivity and built on
                        // activityContext, so it can outlive this screen after finish.
                        PatternActivity.progressDialog = AppUtils.createProgressDialog(owner.activityContext);
                        PatternActivity.progressDialog.setCancelable(false);
                        PatternActivity.progressDialog.setIndeterminate(true);
                        PatternActivity.progressDialog.setMessage(owner.getText(R.string.loading));
                        PatternActivity.progressDialog.show();
                    }
                    owner.setResult(Activity.RESULT_OK, new Intent());
                    owner.finish();
                } else {
                    // A wrong pattern explicitly marks the app as locked in the shared map.
                    AppLockerManager.unlockedApps.put(packageName, false);
                    // get the color of the text before reset
                    int color = owner.lockText.getTextColors().getDefaultColor();
                    owner.lockText.setText(R.string.pattern_not_match);
                    owner.lockText.setTextColor(owner.getResources().getColor(R.color.colorRed));
                    Handler handler = new Handler();
                    Runnable runnable = new EnterPatternResetTask(this, color);
                    handler.postDelayed(runnable, 1000);
                }
            }
        }
        // Clears the dot list passed in, after every branch.
        pattern.clear();
    }

    @Override
    public void onCleared() {
    }

    @Override
    public void onProgress(List<PatternLockView.Dot> pattern) {
    }
}
