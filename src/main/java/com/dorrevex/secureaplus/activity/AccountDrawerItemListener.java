/*
 * Handles taps on the account screen's drawer list. Every tap first hides the list and sets the
 * owner's restartOnBack flag. Rows 0 to 3 then each set a title and show a new fragment under its
 * own tag. Row 4 opens the logout screen for a result with request code 1. Only the device and
 * whitelist rows store their new fragment in the owner's fragment field.
 */
package com.dorrevex.secureaplus.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dorrevex.secureaplus.R;

import app.home.ui.DeviceFragment;
import app.home.ui.LicenseFragment;
import app.home.ui.SummaryFragment;
import app.home.ui.WhitelistFragment;

class AccountDrawerItemListener implements AdapterView.OnItemClickListener {
    final MyAccountActivity owner;

    AccountDrawerItemListener(MyAccountActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        owner.menuList.setVisibility(View.GONE);
        owner.restartOnBack = true;
        // The checks are independent ifs, so a position above 4 only hides the list and sets the
        // flag.
        if (position == 0) {
            owner.setTitle(R.string.nav_summary);
            SummaryFragment summaryFragment = new SummaryFragment();
            owner.showFragment(summaryFragment, "summary");
        }
        if (position == 1) {
            owner.setTitle(R.string.nav_device);
            DeviceFragment deviceFragment = new DeviceFragment();
            // The device fragment goes into both the generic field and the dedicated
            // deviceFragment field, so the owner can reach it either way.
            owner.fragment = owner.deviceFragment = deviceFragment;
            owner.showFragment(deviceFragment, "devices");
        }
        if (position == 2) {
            owner.setTitle(R.string.nav_license);
            LicenseFragment licenseFragment = new LicenseFragment();
            owner.showFragment(licenseFragment, "licenses");
        }
        if (position == 3) {
            owner.setTitle(R.string.nav_request_whitelist_approval);
            WhitelistFragment whitelistFragment = new WhitelistFragment();
            owner.fragment = whitelistFragment;
            owner.showFragment(whitelistFragment, "request_whitelist_approval");
        }
        if (position == 4) {
            Intent intent = new Intent(owner, LogoutActivity.class);
            owner.startActivityForResult(intent, 1);
        }
    }
}
