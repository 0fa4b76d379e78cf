package com.dorrevex.secureaplus.activity;

import android.support.design.widget.TabLayout;

/**
 * Selection listener for selecting each tab in scan activity
 */
class ScanTabSelectedListener implements TabLayout.OnTabSelectedListener {

    final ScanTabActivity activity;

    ScanTabSelectedListener(ScanTabActivity scanTabActivity) {
        activity = scanTabActivity;
    }

    /**
     * Two callbacks store tab.getPosition() in currentTab, and onTabUnselected leaves it unchanged.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        activity.currentTab = tab.getPosition();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        activity.currentTab = tab.getPosition();
    }
}
