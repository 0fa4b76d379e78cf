/*
 * Click handler for the home screen's app-locker button: it logs an analytics event and opens the
 * app-locker activity from the hosting fragment's activity.
 */
package app.home.ui;

import android.content.Intent;
import android.view.View;

import com.dorrevex.secureaplus.activity.AppLockerActivity;

import app.log.Logger;

class AppLockerClickListener implements View.OnClickListener {
    private final HomeFragment home;

    AppLockerClickListener(HomeFragment home) {
        this.home = home;
    }

    @Override
    public void onClick(View v) {
        Logger.logEvent("App Locker");
        home.getActivity().startActivity(new Intent(home.getActivity(), AppLockerActivity.class));
    }
}
