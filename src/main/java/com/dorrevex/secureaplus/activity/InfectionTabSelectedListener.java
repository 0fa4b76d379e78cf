package com.dorrevex.secureaplus.activity;

import android.support.design.widget.TabLayout;

/**
 * Tab selection listener for InfectionTabActivity
 */
class InfectionTabSelectedListener implements TabLayout.OnTabSelectedListener {

    // calling activity
    final InfectionTabActivity activity;

    InfectionTabSelectedListener(InfectionTabActivity infectionTabActivity) {
        activity = infectionTabActivity;
    }

    /**
     * Two of the three callbacks store the tab position in tabIndex; onTabUnselected ignores it.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        activity.tabIndex = tab.getPosition();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        activity.tabIndex = tab.getPosition();
    }
}
