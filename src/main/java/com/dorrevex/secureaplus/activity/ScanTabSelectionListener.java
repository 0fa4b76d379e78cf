/*
 * Records the position of the chosen tab in the given PreviousScanResult's lastTab on both
 * selection and reselection; leaving a tab changes nothing.
 */
package com.dorrevex.secureaplus.activity;

import android.support.design.widget.TabLayout;

class ScanTabSelectionListener implements TabLayout.OnTabSelectedListener {
    final PreviousScanResult scanResult;

    ScanTabSelectionListener(PreviousScanResult scanResult) {
        this.scanResult = scanResult;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        scanResult.lastTab = tab.getPosition();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        scanResult.lastTab = tab.getPosition();
    }
}
