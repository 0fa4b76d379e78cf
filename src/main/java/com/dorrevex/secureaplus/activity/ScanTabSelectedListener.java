package com.dorrevex.secureaplus.activity;

import android.support.design.widget.TabLayout;

/**
 * Selection listener for selecting each tab in scan activity
 */
class ScanTabSelectedListener implements TabLayout.c_2 {

    final ScanTabActivity activity;

    ScanTabSelectedListener(ScanTabActivity scanTabActivity) {
        activity = scanTabActivity;
    }

    /**
     * Two callbacks store tab.c() in currentTab, and b leaves it unchanged.
     */
    @Override
    public void a(TabLayout.Tab tab) {
        activity.currentTab = tab.c();
    }

    @Override
    public void b(TabLayout.Tab tab) {

    }

    @Override
    public void c(TabLayout.Tab tab) {
        activity.currentTab = tab.c();
    }
}
