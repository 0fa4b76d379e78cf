/*
 * Opens the PreviousScanResult screen from the home fragment when the view is tapped, passing no
 * extras.
 */
package app.home.ui;

import android.content.Intent;
import android.view.View;

import com.dorrevex.secureaplus.activity.PreviousScanResult;

class PreviousScanClickListener implements View.OnClickListener {
	final HomeFragment fragment;

	PreviousScanClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(fragment.getActivity(), PreviousScanResult.class);
		fragment.startActivity(intent);
	}
}
