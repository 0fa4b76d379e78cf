/*
 * When the scan result search collapses, the adapter is handed the fragment's full file list in
 * its current sort order, which undoes the filter; expansion always proceeds.
 */
package app.home.ui;

import android.view.MenuItem;

class ScanSearchExpandListener implements MenuItem.OnActionExpandListener {

    final ScanResultFragment scanFragment;

    ScanSearchExpandListener(ScanResultFragment fragment) {
        scanFragment = fragment;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        scanFragment.adapter.updateApps(scanFragment.files);
        return true;
    }
}
