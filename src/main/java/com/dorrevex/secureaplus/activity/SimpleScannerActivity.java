package com.dorrevex.secureaplus.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class SimpleScannerActivity extends Activity implements f.a.a.b.b_2.a_2
{

	/**
	 * Chosen on each callback, since only a call started for a result has a calling activity: with
	 * one, the scan is returned to the caller; without, it is shown in a dialog.
	 */
	private f.a.a.b.b_2 scannerView;

	@Override
	public void a(e.b.b.r e)
	{
		ComponentName caller = getCallingActivity();

		if(caller == null)
		{
			// started directly: show the scanned text
			if(e != null && e.e() != null)
			{
				String[] results = e.e().split("\n");
				StringBuilder builder = new StringBuilder();

				// Lines are joined with no separator, so "AB\nCD" is shown as "ABCD".
				for(String r : results)
				{
					builder.append(r);
				}

				String content = builder.toString();

				android.support.v7.app.n.a_2 confirmBuilder = new android.support.v7.app.n.a_2(this);
				confirmBuilder.b("Scanned Result");
				confirmBuilder.a(content);
				confirmBuilder.a("Ok", new ExitDialogClickListener(this));

				confirmBuilder.a().show();
			}
		}
		else
		{
			// started for a result: first line is the device id, second the device name
			if(e != null && e.e() != null)
			{
				String[] results = e.e().split("\n");
				try
				{
					// The scan needs at least two lines; any after the second are ignored. With
					// fewer, the index error below finishes without a result, so the caller gets
					// RESULT_CANCELED.
					String devId = results[0];
					String devName = results[1];

					Intent intent = new Intent();
					intent.putExtra("device_id", devId);
					intent.putExtra("device_name", devName);

					setResult(Activity.RESULT_OK, intent);
					finish();
				} catch(ArrayIndexOutOfBoundsException aie)
				{
					h.a.b_2.a("Index Out of Bound");
					finish();
				}
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scannerView = new f.a.a.b.b_2(this);

		// Camera permission is checked only when started directly, not when started for a result.
		if(getCallingActivity() == null){
			if(a.b.g.a.a_2.a(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			{
				if(android.support.v4.app.b_2.a(this, Manifest.permission.CAMERA))
				{
					return;
				}
				android.support.v4.app.b_2.a(this, new String[]{ Manifest.permission.CAMERA}, 1);
			}
		}

		setContentView(scannerView);

	}

	@Override
	public void onPause() {
		super.onPause();
		scannerView.b();
	}

	@Override
	public void onResume() {
		super.onResume();
		scannerView.setResultHandler(this);
		scannerView.a();
	}

}
