/*
 * Shows a five-page swipeable tour, one image per page, with a row of dots marking the current
 * page. onCreate wires the pager, a page-change listener and the next button, each of which is
 * given this activity. updateDots, getRelativePage and openMainActivity are the helpers those
 * listeners can call. Back steps one page back until the first page is reached.
 */
package com.dorrevex.secureaplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.home.ui.TourFragment;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

public class TourActivity extends FragmentActivity {

	ViewPager viewPager;
	Button nextButton;
	private LinearLayout dotsLayout;
	private PagerAdapter pagerAdapter;

	private class TourPagerAdapter extends FragmentPagerAdapter {


		public TourPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The count of 5 must match the cases in getItem() and dotCnt in updateDots.
			return 5;
		}

		@Override
		public Fragment getItem(int position) {
			int resId = 0;
			// Positions 3 and 4 show tour_4 and tour_3 in that order; any other position yields
			// null.
			switch (position)
			{
				case 0:
					resId = R.drawable.tour_0;
					break;
				case 1:
					resId = R.drawable.tour_1;
					break;
				case 2:
					resId = R.drawable.tour_2;
					break;
				case 3:
					resId = R.drawable.tour_4;
					break;
				case 4:
					resId = R.drawable.tour_3;
					break;
				default:
					return null;
			}

			return TourFragment.newInstance(resId);
		}

	}

	final void updateDots(int position)
	{
		int dotCnt = 5;
		TextView[] dots = new TextView[dotCnt];

		// All dots are rebuilt on every call, and then the one at position is made white, so
		// position must be 0 to 4.
		dotsLayout.removeAllViews();
		for (int i = 0; i < dots.length; i++) {
			dots[i] = new TextView(this);
			dots[i].setText(Html.fromHtml("&#8226;"));
			dots[i].setTextSize(35);
			dots[i].setTextColor(getResources().getColor(R.color.colorLightGrey));
			dotsLayout.addView(dots[i]);
		}

		if (dots.length > 0)
			dots[position].setTextColor(getResources().getColor(R.color.colorWhite));
	}

	final int getRelativePage(int offset)
	{
		// The result is not clamped: on the last page, offset 1 gives 5, which is past the final
		// index 4.
		return viewPager.getCurrentItem() + offset;
	}

	final void openMainActivity()
	{
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing keeps Back from returning to the tour.
		finish();
	}

	@Override
	public void onBackPressed() {

		if(viewPager.getCurrentItem() == 0)
			super.onBackPressed();
		else
			viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the layout is inflated with it.
		AppUtils.applyTheme(this);

		setContentView(R.layout.activity_tour);

		viewPager = findViewById(R.id.pager);
		nextButton = findViewById(R.id.btn_next);

		pagerAdapter = new TourPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		viewPager.addOnPageChangeListener(new TourPageChangeListener(this));

		dotsLayout = findViewById(R.id.layout_dots);

		// Called after dotsLayout is found, since updateDots writes into it; page 0 is highlighted
		// to start.
		updateDots(0);

		nextButton.setOnClickListener(new TourNextClickListener(this));
	}
}
