package app.home.ui;

import android.content.Intent;
import android.view.View;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.activity.ScanFileActivity;
import com.dorrevex.secureaplus.util.AppUtils;
import com.dorrevex.secureaplus.util.NetworkUtil;

import logging.core.Logger;

class ScanFileClickListener implements View.OnClickListener {
    private final HomeFragment home;

    ScanFileClickListener(HomeFragment home) {
        this.home = home;
    }

    @Override
    public void onClick(View v) {
        // Scanning a file needs the network. When offline, only an alert is shown and no event is
        // logged.
        if (NetworkUtil.isOnline(home.k())) {
            Logger.logEvent("Scan File");
            home.d().startActivity(new Intent(home.d(), ScanFileActivity.class));
        } else {
            AppUtils.showAlert(home.k(), R.string.alert_no_internet);
        }
    }
}
