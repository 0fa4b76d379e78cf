/*
 * Scans a barcode with the camera and either shows its text or returns it to the activity that
 * started it. When started for a result, the first two lines of the scanned text come back as
 * device_id and device_name. When started directly, the lines are joined and shown in a dialog.
 * The camera runs only between onResume and onPause.
 */
package com.dorrevex.secureaplus.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import timber.log.Timber;

public class SimpleScannerActivity extends Activity implements ZXingScannerView.ResultHandler
{

	private ZXingScannerView scannerView;

	@Override
	public void handleResult(Result rawResult)
	{
		ComponentName caller = getCallingActivity();

		if(caller == null)
		{
			// started directly: show the scanned text
			if(rawResult != null && rawResult.getText() != null)
			{
				// Lines are joined with no separator, so the text "AB\nCD" is shown as "ABCD".
				String[] results = rawResult.getText().split("\n");
				StringBuilder builder = new StringBuilder();

				for(String line : results)
				{
					builder.append(line);
				}

				String content = builder.toString();

				AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
				confirmBuilder.setTitle("Scanned Result");
				confirmBuilder.setMessage(content);
				confirmBuilder.setPositiveButton("Ok", new ExitDialogClickListener(this));

				confirmBuilder.create().show();
			}
		}
		else
		{
			// started for a result: first line is the device id, second the device name
			if(rawResult != null && rawResult.getText() != null)
			{
				String[] results = rawResult.getText().split("\n");
				try
				{
					// For "X1\nPhone" the result is device_id "X1" and device_name "Phone"; any
					// extra lines are ignored.
					String devId = results[0];
					String devName = results[1];

					Intent intent = new Intent();
					intent.putExtra("device_id", devId);
					intent.putExtra("device_name", devName);

					setResult(Activity.RESULT_OK, intent);
					finish();
				} catch(ArrayIndexOutOfBoundsException e)
				{
					// Text with a single line has no results[1], so the activity finishes without
					// setResult and the caller gets the default RESULT_CANCELED.
					Timber.d("Index Out of Bound");
					finish();
				}
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scannerView = new ZXingScannerView(this);

		// The camera permission is requested only when the activity is started directly.
		if(getCallingActivity() == null){
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			{
				// Asked again after an earlier denial too: the screen has nothing to show without
				// the camera.
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA}, 1);
			}
		}

		setContentView(scannerView);

	}

	@Override
	public void onPause() {
		super.onPause();
		scannerView.stopCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler is attached before the camera starts, on every resume.
		scannerView.setResultHandler(this);
		scannerView.startCamera();
	}

}
