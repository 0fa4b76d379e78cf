/*
 * Keeps the tour's page dots and next button in step with the selected page. Only page selection
 * is handled, and the scroll callbacks do nothing.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.dorrevex.secureaplus.R;

class TourPageChangeListener implements ViewPager.OnPageChangeListener {
	
    final TourActivity activity;
    TourPageChangeListener(TourActivity activity) {
        this.activity = activity;
    }

    @Override public void onPageSelected(int position) {
        activity.updateDots(position);
        // the last tour page
        if (position == 4) {
            activity.nextButton.setText(activity.getString(R.string.got_it));
        } else {
            activity.nextButton.setText(activity.getString(R.string.next));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
