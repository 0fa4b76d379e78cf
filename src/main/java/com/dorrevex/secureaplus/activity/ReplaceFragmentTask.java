/*
 * Runnable that asks MainActivity for a fresh fragment and swaps it into the frame, tagged with
 * MainActivity.selectedTag.
 */
package com.dorrevex.secureaplus.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.dorrevex.secureaplus.R;

/**
 * Replaces the content of MainActivity's frame with its content fragment using fade animations
 */
class ReplaceFragmentTask implements Runnable {

    final MainActivity mainActivity;

    ReplaceFragmentTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        Fragment fragment = mainActivity.createFragment();
        FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.frame, fragment, MainActivity.selectedTag);
        // commitAllowingStateLoss avoids an exception when the task runs after the activity has
        // saved its state, at the cost of losing the change if that state is restored.
        transaction.commitAllowingStateLoss();
    }
}
