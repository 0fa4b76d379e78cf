package com.dorrevex.secureaplus.activity;

import com.dorrevex.secureaplus.model.UploadJsonResult;

/**
 * Only keeps the ScanTabActivity it was created for.
 */
class UploadResultCallback extends e.b.a.c.a_2<UploadJsonResult>
{
  final ScanTabActivity activity;

  UploadResultCallback(final ScanTabActivity scanTabActivity)
  {
    activity = scanTabActivity;
  }
}
