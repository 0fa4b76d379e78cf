package com.dorrevex.secureaplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

import app.adapter.MyAccountAdapter;

/**
 * Account hub. A click in the menu list (AccountDrawerItemListener) hides the list and shows the
 * chosen fragment in the frame. Back from a fragment starts the hub afresh with its menu.
 */
public class MyAccountActivity extends AppCompatActivity {
	ListView menuList;
	/** Set by every menu click, so back shows the menu again instead of leaving. */
	boolean restartOnBack;
	/** The last Device or Whitelist fragment shown; receives result 1 (whitelist approval). */
	Fragment fragment;
	/** The Device fragment; receives results 2 (device detail) and 3 (add device). */
	Fragment deviceFragment;
	
	void showFragment(Fragment content, String tag) {
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		t.replace(R.id.frame, content, tag);
		t.commit();
	}
	
	/**
	 * The fragments start their screens on this activity, so their results arrive here and go
	 * through MainActivity's handling for the same fragments.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 1 also returns from LogoutActivity, without data: the hub closes.
		if (requestCode == 1 && resultCode == RESULT_OK && data == null) {
			finish();
			return;
		}
		
		SparseArray<Fragment> fragments = new SparseArray<Fragment>();
		fragments.put(2, deviceFragment);
		fragments.put(4, fragment);
		MainActivity.showAccountResult(this, fragments, requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		if (restartOnBack) {
			startActivity(new Intent(this, MyAccountActivity.class));
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		setContentView(R.layout.activity_my_account);
		setTitle(R.string.lbl_nav_my_account);
		
		/** Toolbar */
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		
		/** Menu; the icons follow the positions of my_account_items */
		int[] icons = { android.R.drawable.ic_menu_info_details, R.drawable.ic_mydevice_pc,
				R.drawable.ic_mydevice_pro, R.drawable.ic_status_approved, android.R.drawable.ic_lock_power_off };
		menuList = (ListView) findViewById(R.id.menu_list);
		menuList.setAdapter(new MyAccountAdapter(this, getResources().getStringArray(R.array.my_account_items), icons));
		menuList.setOnItemClickListener(new AccountDrawerItemListener(this));
		
		// A recreated hub gets its fragment back from the fragment manager, so the menu stays hidden,
		// and a restored devices or whitelist fragment receives the results again.
		if (getSupportFragmentManager().findFragmentById(R.id.frame) != null) {
			menuList.setVisibility(View.GONE);
			restartOnBack = true;
			deviceFragment = getSupportFragmentManager().findFragmentByTag("devices");
			fragment = deviceFragment != null ? deviceFragment
					: getSupportFragmentManager().findFragmentByTag("request_whitelist_approval");
		}
		
		// A string resource id put by LoginActivity. 0 means no message.
		int message = getIntent().getIntExtra("message", 0);
		if (message > 0) {
			AppUtils.showAlert(this, message);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
