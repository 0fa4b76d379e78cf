/*
 * Opens the device detail screen for a tapped row. It passes the row's machine id, its position in
 * the adapter's current list and the adapter's paid flag. It starts the screen for a result with
 * request code 2, so the hosting activity is told when it returns. The adapter's context must be
 * an Activity for the cast at the end to succeed.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dorrevex.secureaplus.activity.DeviceDetailActivity;
import com.dorrevex.secureaplus.model.DeviceInfo;

class DeviceClickListener implements View.OnClickListener {
    final DeviceAdapter adapter;

    DeviceClickListener(DeviceAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // finds out selected device item
        int position = adapter.recyclerView.getChildAdapterPosition(view);
        // The position indexes the list currently shown, which after updateDevices is a copy of
        // whatever list was last passed in.
        DeviceInfo device = adapter.devices.get(position);

        Intent intent = new Intent(adapter.context, DeviceDetailActivity.class);
        intent.putExtra("machine_id", device.getMachineId());
        intent.putExtra("app_position", position);
        intent.putExtra("paid_user", adapter.paidDesktop);

        ((Activity) adapter.context).startActivityForResult(intent, 2);
    }
}
