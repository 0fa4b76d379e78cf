package app.home.ui;

import android.view.MenuItem;

class DeviceSearchMenuListener implements MenuItem.OnActionExpandListener {
	final DeviceFragment fragment;

	DeviceSearchMenuListener(DeviceFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	/**
	 * Closing search puts the full, unfiltered device list back into the adapter, once a fetch
	 * has built one.
	 */
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		if (fragment.adapter != null) {
			fragment.adapter.updateDevices(DeviceFragment.devices);
		}
		return true;
	}
}
