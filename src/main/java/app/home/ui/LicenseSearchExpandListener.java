/*
 * When the license search collapses, the adapter is reset to the static full license list so that
 * entries hidden by the last query show again; expanding is always allowed.
 */
package app.home.ui;

import android.view.MenuItem;

class LicenseSearchExpandListener implements MenuItem.OnActionExpandListener {

    final LicenseFragment licenseFragment;

    LicenseSearchExpandListener(LicenseFragment fragment) {
        licenseFragment = fragment;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        licenseFragment.adapter.updateLicenses(LicenseFragment.licenses);
        return true;
    }
}
