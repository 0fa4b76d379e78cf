/*
 * Confirms a PIN change: each creation writes a type-7 entry with code "0000" to LogDatabase and
 * sets the static pinChangeLogged flag. verify returns RESULT_OK with an AppLockerActivity intent.
 * It then shows a non-cancelable dialog kept in a static field and finishes.
 */
package com.dorrevex.secureaplus.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.model.ModelConstants;
import com.dorrevex.secureaplus.util.AppUtils;

import app.home.ui.HomeFragment;

public class ChangePinSuccessActivity extends AppCompatActivity
{
  /**
   * Static, so it outlives this instance; verify leaves it showing as the activity finishes, and
   * it can only be dismissed through this field.
   */
  public static ProgressDialog progressDialog;
  /**
   * Set to true on every onCreate and never reset in this class.
   */
  public static boolean pinChangeLogged;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    AppUtils.applyTheme(this);
    setContentView(R.layout.activity_change_pin_success);
    setTitle(R.string.title_activity_app_locker);

    final android.support.v7.widget.Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null)
    {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    // Runs on every onCreate, including recreation after a configuration change, so each
    // recreation adds another log row.
    final LogDatabase db = new LogDatabase(this);
    db.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(7),
            "0000", ModelConstants.EMPTY_STRINGS));

    pinChangeLogged = true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    final int id = item.getItemId();

    if (id == android.R.id.home)
    {
      finish();
    }

    return super.onOptionsItemSelected(item);
  }

  public void verify(View view)
  {
    final Intent returnIntent = new Intent(this, AppLockerActivity.class);
    // These flags ride on a result intent and have an effect only if the receiver starts it.
    returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // Set before finish so the caller receives RESULT_OK along with this intent.
    setResult(RESULT_OK, returnIntent);
    progressDialog = AppUtils.createProgressDialog(this);
    progressDialog.setCancelable(false);
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(getText(R.string.loading));
    progressDialog.show();
    finish();
  }
}
