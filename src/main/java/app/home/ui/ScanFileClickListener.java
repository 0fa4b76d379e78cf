/*
 * Handles the scan-file button. When a network connection is available it logs an event and opens
 * the file scanning activity; otherwise it shows a no-internet alert and opens nothing.
 */
package app.home.ui;

import android.content.Intent;
import android.view.View;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.activity.ScanFileActivity;
import com.dorrevex.secureaplus.util.AppUtils;
import com.dorrevex.secureaplus.util.NetworkUtil;

import app.log.Logger;

class ScanFileClickListener implements View.OnClickListener {
    private final HomeFragment home;

    ScanFileClickListener(HomeFragment home) {
        this.home = home;
    }

    @Override
    public void onClick(View v) {
        // Connectivity is checked on each tap, not when the listener is created.
        if (NetworkUtil.isNetworkAvailable(home.getContext())) {
            Logger.logEvent("Scan File");
            home.getActivity().startActivity(new Intent(home.getActivity(), ScanFileActivity.class));
        } else {
            AppUtils.showAlert(home.getContext(), R.string.alert_no_internet);
        }
    }
}
