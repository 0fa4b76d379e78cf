/*
 * Click handler that opens PreviousScanResult from the MainActivity it holds; the clicked view is
 * not used.
 */
package com.dorrevex.secureaplus.activity;

import android.view.View;

class PreviousScanClickListener implements View.OnClickListener
{
  final MainActivity activity;

  PreviousScanClickListener(final MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    final android.content.Intent intent = new android.content.Intent(activity, com.dorrevex.secureaplus.activity.PreviousScanResult.class);
    activity.startActivity(intent);
  }
}
