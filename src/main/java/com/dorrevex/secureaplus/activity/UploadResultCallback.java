/*
 * Gson TypeToken subclass that yields the UploadJsonResult type for deserialization and also keeps
 * a ScanTabActivity reference.
 */
package com.dorrevex.secureaplus.activity;

import com.google.gson.reflect.TypeToken;
import com.dorrevex.secureaplus.model.UploadJsonResult;

class UploadResultCallback extends TypeToken<UploadJsonResult>
{
  final ScanTabActivity activity;

  UploadResultCallback(final ScanTabActivity scanTabActivity)
  {
    activity = scanTabActivity;
  }
}
