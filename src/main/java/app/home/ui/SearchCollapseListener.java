package app.home.ui;

import android.view.MenuItem;

import com.dorrevex.secureaplus.activity.AppLockerActivity;

/**
 * Expanding search is always allowed. Collapsing it puts the full approval list, or the App
 * Locker's full app list, back into the adapter.
 */
public class SearchCollapseListener implements MenuItem.OnActionExpandListener
{
    final WhitelistFragment owner;
    final AppLockerActivity lockerOwner;

    SearchCollapseListener(WhitelistFragment fragment)
    {
        this.owner = fragment;
        this.lockerOwner = null;
    }

    public SearchCollapseListener(AppLockerActivity activity)
    {
        this.owner = null;
        this.lockerOwner = activity;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item)
    {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item)
    {
        // An empty query keeps every app; the activity skips it while its adapter is null
        if (lockerOwner != null)
        {
            lockerOwner.onQueryTextChange("");
            return true;
        }

        // The adapter only exists once the approval list has loaded
        if (owner.adapter != null)
        {
            owner.adapter.setRequests(WhitelistFragment.approvalList);
        }

        return true;
    }
}
