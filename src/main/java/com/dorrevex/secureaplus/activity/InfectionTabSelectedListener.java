package com.dorrevex.secureaplus.activity;

import android.support.design.widget.TabLayout;

/**
 * Tab selection listener for InfectionTabActivity
 */
class InfectionTabSelectedListener implements TabLayout.c_2 {

    // calling activity
    final InfectionTabActivity activity;

    InfectionTabSelectedListener(InfectionTabActivity infectionTabActivity) {
        activity = infectionTabActivity;
    }

    /**
     * Two of the three callbacks store tab.c() in tabIndex, and b ignores the tab.
     */
    @Override
    public void a(TabLayout.Tab tab) {
        activity.tabIndex = tab.c();
    }

    @Override
    public void b(TabLayout.Tab tab) {

    }

    @Override
    public void c(TabLayout.Tab tab) {
        activity.tabIndex = tab.c();
    }
}
