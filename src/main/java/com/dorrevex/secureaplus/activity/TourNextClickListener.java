/*
 * Next-button handler for the tour: it moves the pager forward or, after the last page, unpacks
 * the model and opens the main screen.
 */
package com.dorrevex.secureaplus.activity;

import android.view.View;

import app.scan.KeepAliveThread;

class TourNextClickListener implements View.OnClickListener {
	
    final TourActivity activity;

    TourNextClickListener(final TourActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final int position = activity.getRelativePage(1);
        // The target from getRelativePage(1) is shown while it is below 5. Any later target ends
        // the tour, and the model is unpacked before the main activity opens.
        if (position < 5) {
            activity.viewPager.setCurrentItem(position);
        } else {
	        KeepAliveThread.unpackModel(activity.getApplicationContext());
	        
            activity.openMainActivity();
        }
		
    }
}
