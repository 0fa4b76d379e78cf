package com.dorrevex.secureaplus.activity;

import com.dorrevex.secureaplus.R;

/**
 * Replaces the content of MainActivity's frame with its content fragment using fade animations
 */
class ReplaceFragmentTask implements Runnable {

    final MainActivity mainActivity;

    /**
     * The content fragment is fetched when the task runs, not when it is built, so it reflects the
     * activity's state at that moment.
     */
    ReplaceFragmentTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        android.support.v4.app.l fragment = mainActivity.getContentFragment();
        android.support.v4.app.F t = mainActivity.e().a();
        t.a(android.R.anim.fade_in, android.R.anim.fade_out);
        t.b(R.id.frame, fragment, MainActivity.CONTENT_FRAGMENT_TAG);
        t.b();
    }
}
