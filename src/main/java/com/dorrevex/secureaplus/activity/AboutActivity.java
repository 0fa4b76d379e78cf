/*
 * Builds the About screen: a four-row list of outbound links, plus labels for the app version and
 * the prediction model version. onCreate pairs each label with the icon at the same index in
 * iconIds, hands the rows to AboutListAdapter, and registers the activity as the click listener.
 * Because of that pairing, the positions 0 to 3 in onItemClick must keep the same order as the
 * labels. The model version comes from KeepAliveThread.apexResult when that is already known, and
 * otherwise from loading the model directly.
 */
package com.dorrevex.secureaplus.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.AboutListAdapter;
import app.scan.KeepAliveThread;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.AboutListInfo;
import com.dorrevex.secureaplus.util.AppUtils;
import com.dorrevex.secureaplus.util.ApexPredictor;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	ListView optionList;
	List<AboutListInfo> options;
	/**
	 * Indexed in step with optionLabels in onCreate: the loop reads iconIds[i] for each label, so
	 * this array needs at least as many entries as there are labels.
	 */
	public static final Integer[] iconIds = { R.drawable.ic_review, R.drawable.ic_twitter_logo, R.drawable.ic_fb, R.drawable.ic_privacy };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		setContentView(R.layout.activity_about);
		setTitle(R.string.title_activity_about);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		String[] optionLabels = new String[]{
				getApplicationContext().getString(R.string.leave_review),
				getApplicationContext().getString(R.string.at_secureaplus_free),
				getApplicationContext().getString(R.string.at_secureaplus),
				getApplicationContext().getString(R.string.privacy_policy),
		};

		TextView versionAV = (TextView) findViewById(R.id.versionAV);
		TextView versionAPEX = (TextView) findViewById(R.id.versionAPEX);
		options = new ArrayList<AboutListInfo>();

		for (int i = 0; i < optionLabels.length; i++) {
			AboutListInfo info = new AboutListInfo( iconIds[i], optionLabels[i] );
			options.add(info);
		}

		optionList = (ListView) findViewById(R.id.displayOptions);
		AboutListAdapter adapter = new AboutListAdapter(this, R.layout.about_list_view, options);
		optionList.setAdapter(adapter);
		optionList.setOnItemClickListener(this);

		// Both version labels share one try block. Any failure, whether a missing package entry or
		// an unreadable model, blanks only the model label and logs the error; the app version,
		// set first, stays on screen.
		try {
			versionAV.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			ApexPredictor apexPredictor = new ApexPredictor(null, getApplicationContext(), getApplicationContext().getContentResolver());

			// A negative first element means the background result is not ready yet, so the model
			// is loaded here instead; a negative major after that load counts as a failure.
			int[] modelVersion = KeepAliveThread.apexResult;
			if (modelVersion[0] < 0) {
				modelVersion = apexPredictor.loadModel();
				if (modelVersion[0] < 0)
					throw new IllegalArgumentException("Failed to read APEX model.");
			}

			// Shown as major.minor, so {3, 7} becomes "3.7".
			versionAPEX.setText(Integer.toString(modelVersion[0]) + "." + Integer.toString(modelVersion[1]));
		} catch (Exception e) {
			versionAPEX.setText("");
			Timber.e(e);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
		Intent i;
	    // Each position opens a web page in whatever app handles ACTION_VIEW: 0 is the store
	    // listing for this package, 1 and 2 are the social pages, and 3 is the privacy policy; any
	    // other position does nothing.
	    if (position==0)
	    {
	    	i = new Intent(Intent.ACTION_VIEW);
	    	i.setData(Uri.parse("http://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName()));
	    	startActivity(i);
	    }

	    if (position==1)
	    {
	    	i = new Intent(Intent.ACTION_VIEW);
	    	i.setData(Uri.parse("https://twitter.com/ExampleVendorApp"));
	    	startActivity(i);
	    }

	    if (position==2)
	    {
	    	i = new Intent(Intent.ACTION_VIEW);
	    	i.setData(Uri.parse("https://www.facebook.com/ExampleVendor/"));
	    	startActivity(i);
	    }

	    if (position==3)
	    {
	    	i = new Intent(Intent.ACTION_VIEW);
	    	i.setData(Uri.parse("https://www.vendor.example/privacy-policy"));
	    	startActivity(i);
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The home arrow closes the screen, and the item is still passed on to the superclass.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
