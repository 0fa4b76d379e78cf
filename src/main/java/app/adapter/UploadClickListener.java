/*
 * Runs when the user confirms a scan of an unknown item. If the upload_wifi_only preference (true
 * by default) is set and Wi-Fi is not connected, it shows an alert and does nothing more.
 * Otherwise it updates the engine list and infection status as ScanItemClickListener does. It then
 * opens ScanResultActivity with upload_scan set and request code 1; unlike the direct path, it
 * sends no virus list.
 */
package app.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.activity.ScanResultActivity;
import com.dorrevex.secureaplus.model.EngineInfo;
import com.dorrevex.secureaplus.model.ScanAppInfo;
import com.dorrevex.secureaplus.model.ScanResult;
import com.dorrevex.secureaplus.util.AppUtils;
import com.dorrevex.secureaplus.util.NetworkUtil;

class UploadClickListener implements DialogInterface.OnClickListener {
    final ScanItemClickListener parent;
    final ScanAppInfo info;
    /**
     * Index of the item in owner.allApps, as computed by ScanItemClickListener; sent as
     * app_position.
     */
    final int position;

    UploadClickListener(ScanItemClickListener parent, ScanAppInfo info, int position) {
        this.parent = parent;
        this.info = info;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(parent.owner.context);
        boolean wifiOnly = sharedPref.getBoolean("upload_wifi_only", true);
        if (wifiOnly && !NetworkUtil.isWifiConnected(parent.owner.context)) {
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(parent.owner.context);
            builder.setCancelable(true);
            builder.setMessage(R.string.alert_wifi_only);
            builder.setPositiveButton(android.R.string.ok, new DismissListener(this));
            builder.create().show();
        } else {
            // Engine List
            String result = parent.owner.resultsByPath.get(info.getSourceDir());
            // engines must be non-empty, or get(0) throws. The local engine (APEX) entry stays in
            // slot 0: it is replaced when its result differs and inserted when absent, so it never
            // duplicates.
            if (parent.owner.engines.get(0).getName().equals("DorreVex APEX Beta")) {
                // The existing head entry is replaced only when its result differs; an equal
                // result keeps the same object.
                if (!parent.owner.engines.get(0).getResult().equals(result))
                    parent.owner.engines.set(0, new EngineInfo("DorreVex APEX Beta", result));
            } else
                parent.owner.engines.add(0, new EngineInfo("DorreVex APEX Beta", result));

            // As in the direct path, a null result throws here; either the scan_result_1 text or
            // the EICAR text sets the item's status to INFECTED.
            if (result.equals(parent.owner.context.getText(R.string.scan_result_1).toString()) ||
                    parent.owner.resultsByPath.get(info.getSourceDir()).equals(parent.owner.context.getText(R.string.scan_result_EICAR).toString())) {
                info.setStatus(ScanResult.INFECTED.getKey());
            }
            Intent intent = new Intent(parent.owner.context, ScanResultActivity.class);
            intent.putExtra("scan_app_info", info);
            intent.putParcelableArrayListExtra("engine_info", parent.owner.engines);
            intent.putExtra("upload_scan", true);
            intent.putExtra("machine_id", parent.owner.machineId);
            intent.putExtra("app_position", position);
            intent.putExtra("system_app", parent.owner.systemApps);

            ((Activity) parent.owner.context).startActivityForResult(intent, 1);
        }
    }
}
