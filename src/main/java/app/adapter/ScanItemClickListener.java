/*
 * Handles a tap on a scan result row. The row's position in owner.apps is mapped to the item's
 * index in owner.allApps, and that index is the position handed on. An item of unknown status
 * opens a confirm-scan dialog, unless the stored intentResult is 1 (the default), in which case
 * only a warning is logged. Any other item gets the local engine's result placed at the head of
 * the engine list, may be marked infected, and opens ScanResultActivity with request code 2.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.activity.ScanResultActivity;
import com.dorrevex.secureaplus.model.EngineInfo;
import com.dorrevex.secureaplus.model.ScanAppInfo;
import com.dorrevex.secureaplus.model.ScanResult;
import com.dorrevex.secureaplus.util.AppUtils;

import timber.log.Timber;

class ScanItemClickListener implements View.OnClickListener {
  final ScanResultAdapter owner;

  ScanItemClickListener(ScanResultAdapter owner) {

    this.owner = owner;

  }

  @Override
  public void onClick(View v) {
    int position = owner.recyclerView.getChildLayoutPosition(v);
    ScanAppInfo info = owner.apps.get(position);
    // indexOf matches by equals and yields -1 if the item is absent from allApps.
    position = owner.allApps.indexOf(info);

    String result;
    if (info.getStatus() == ScanResult.UNKNOWN.getKey()) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(owner.context.getApplicationContext());
      int cancelledResult = sharedPref.getInt("intentResult", 1);

      if (cancelledResult == 1) {
        Timber.w("Unknown selected in Previous Scan Result!");
      } else {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(owner.context);
        builder.setCancelable(true);
        builder.setMessage(R.string.confirm_scan_message);
        // The confirm button carries the item and its allApps index, so the upload path can open
        // the result screen for it.
        builder.setPositiveButton(android.R.string.yes, new UploadClickListener(this, info, position));
        builder.setNegativeButton(android.R.string.cancel, new CancelDialogListener(this));
        builder.create().show();
      }
    } else {
      // Engine List
      result = owner.resultsByPath.get(info.getSourceDir());

      // engines must be non-empty. Slot 0 holds the local engine (APEX) result and is replaced or
      // inserted so that it never duplicates.
      if (owner.engines.get(0).getName().equals("DorreVex APEX Beta")) {
        if (!owner.engines.get(0).getResult().equals(result))
          owner.engines.set(0, new EngineInfo("DorreVex APEX Beta", result));
      } else {
        owner.engines.add(0, new EngineInfo("DorreVex APEX Beta", result));
      }
      // A source dir missing from resultsByPath leaves result null, and this call then throws
      // NullPointerException. Matching either the scan_result_1 text or the EICAR text marks the
      // shared item infected before it is sent.
      if (result.equals(owner.context.getText(R.string.scan_result_1).toString()) ||
          owner.resultsByPath.get(info.getSourceDir()).equals(owner.context.getText(R.string.scan_result_EICAR).toString())) {
        info.setStatus(ScanResult.INFECTED.getKey());
      }
      Intent intent = new Intent(owner.context, ScanResultActivity.class);
      intent.putExtra("scan_app_info", info);
      intent.putParcelableArrayListExtra("virus_info", info.getVirus());
      intent.putParcelableArrayListExtra("engine_info", owner.engines);
      intent.putExtra("machine_id", owner.machineId);
      intent.putExtra("app_position", position);
      intent.putExtra("system_app", owner.systemApps);

      ((Activity) owner.context).startActivityForResult(intent, 2);
    }

  }
}
