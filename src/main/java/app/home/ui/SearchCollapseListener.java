package app.home.ui;

import android.view.MenuItem;

/**
 * Expanding search is always allowed. Collapsing it puts the full approval list back into the
 * adapter.
 */
class SearchCollapseListener implements MenuItem.OnActionExpandListener
{
    final WhitelistFragment owner;

    SearchCollapseListener(WhitelistFragment outerInstance)
    {
        this.owner = outerInstance;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item)
    {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item)
    {
        // The adapter only exists once the approval list has loaded
        if (owner.adapter != null)
        {
            owner.adapter.setRequests(WhitelistFragment.approvalList);
        }

        return true;
    }
}
