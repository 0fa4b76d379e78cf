package com.dorrevex.secureaplus.activity;

import android.support.design.widget.TabLayout;

/**
 * Stores the selected or reselected tab's position in scanResult.lastTab; the remaining callback
 * does nothing.
 */
class ScanTabSelectionListener implements TabLayout.c_2 {
    final PreviousScanResult scanResult;

    ScanTabSelectionListener(PreviousScanResult scanResult) {
        this.scanResult = scanResult;
    }

    @Override
    public void a(TabLayout.Tab tab) {
        scanResult.lastTab = tab.c();
    }

    @Override
    public void b(TabLayout.Tab tab) {
    }

    @Override
    public void c(TabLayout.Tab tab) {
        scanResult.lastTab = tab.c();
    }
}
