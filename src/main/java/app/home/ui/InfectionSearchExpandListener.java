/*
 * Lets the infection search action expand and, on collapse, gives the adapter the fragment's full
 * sorted list again, so rows hidden by a filter reappear.
 */
package app.home.ui;

import android.view.MenuItem;

class InfectionSearchExpandListener implements MenuItem.OnActionExpandListener {

    final InfectionFragment infectionFragment;

    InfectionSearchExpandListener(InfectionFragment fragment) {
        infectionFragment = fragment;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        infectionFragment.adapter.updateInfections(infectionFragment.infections);
        return true;
    }
}
