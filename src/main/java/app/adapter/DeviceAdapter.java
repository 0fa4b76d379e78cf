/*
 * Lists a user's devices with the machine id, the machine name, a logo chosen by device and
 * product type, and, for some devices, a clean or infected indicator. The paidDesktop flag is
 * worked out from the lists given to the adapter and decides whether mobile rows show the
 * indicator. DeviceClickListener is attached to each created row and reads devices, recyclerView,
 * context and paidDesktop to open the detail screen. updateDevices copies a new list and can only
 * ever turn the flag on.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

    /**
     * DeviceClickListener reads entries here by adapter position, so this must be the list
     * currently shown.
     */
    public List<DeviceInfo> devices;
    Context context;
    RecyclerView recyclerView;
    /**
     * True when any device in the constructor's list, or in a list given to updateDevices since,
     * is a paid desktop. A searched list, which may leave it out, does not clear it.
     */
    boolean paidDesktop;

    public DeviceAdapter(Context context, RecyclerView recyclerView, List<DeviceInfo> devices) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.devices = devices;

        // Computed once here so that binding a row does not rescan the whole list.
        paidDesktop = hasPaidDesktop(devices);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }


    /**
     * Returns at the first paid desktop found; an empty list gives false.
     */
    private boolean hasPaidDesktop(List<DeviceInfo> devices) {
        for (DeviceInfo device : devices) {
            if (device.isPaidDesktop()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Drawable icon;
        // The device is fetched once and reused for every field of this bind.
        DeviceInfo device = devices.get(position);

        // machine id
        holder.machineIdView.setText(device.getMachineId());

        // machine name
        holder.machineNameView.setText(device.getMachineName());

        // last scan info
        if ((device.isPaidDesktop()) || (paidDesktop && device.getDeviceType() == DeviceInfo.DEVICE_TYPE_MOBILE)) {
            // Reached for paid desktops, and for mobile devices once any listed device is a
            // paid desktop. Any infected count other than 0 shows the infected icon.
            if (device.getInfected() == DeviceInfo.DEVICE_CLEAN) {
                // The icon is picked on every bind, because a recycled row may hold the other
                // result icon.
                icon = ContextCompat.getDrawable(context, R.drawable.ic_result_clean);
            } else {
                icon = ContextCompat.getDrawable(context, R.drawable.ic_result_infected);
            }

            holder.indicatorView.setImageDrawable(icon);
            holder.indicatorView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so the rows line up whether
            // or not it shows. It is set on each bind because a recycled row may have shown it.
            holder.indicatorView.setVisibility(View.INVISIBLE);
        }

        // logo
        if (device.getDeviceType() == DeviceInfo.DEVICE_TYPE_DESKTOP) {
            // desktop
            if (device.getType() == DeviceInfo.TYPE_PRO) {
                // Pro
                icon = ContextCompat.getDrawable(context, R.drawable.ic_mydevice_pro);
            } else if (device.getType() == DeviceInfo.TYPE_ESSENTIALS) {
                // Essentials
                icon = ContextCompat.getDrawable(context, R.drawable.ic_mydevice_essentials);
            } else {
                // Lite
                icon = ContextCompat.getDrawable(context, R.drawable.ic_mydevice_lite);
            }
        } else {
            // mobile
            icon = ContextCompat.getDrawable(context, R.drawable.ic_mydevice_mobile);
        }

        // Any desktop type other than pro or essentials gets the lite logo, and every device type
        // other than desktop gets the mobile logo.
        holder.logoView.setImageDrawable(icon);
    }

    public void updateDevices(List<DeviceInfo> devices) {
        this.devices = new ArrayList<>();
        this.devices.addAll(devices);
        // OR-ing with the old value means the flag never goes back to false. Example: the
        // constructor's list has a paid desktop, so the flag is true; an update holding only
        // mobiles leaves it true, and their indicators still show.
        paidDesktop = paidDesktop || hasPaidDesktop(devices);

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_device, parent, false);

        // One listener per created view, which resolves its device from the view's adapter
        // position when clicked, so recycling does not leave it pointing at an old item.
        view.setOnClickListener(new DeviceClickListener(this));
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView machineIdView;
        public TextView machineNameView;
        public ImageView logoView;
        public ImageView indicatorView;

        public ViewHolder(View v) {
            super(v);

            machineIdView = (TextView) v.findViewById(R.id.machine_id);
            machineNameView = (TextView) v.findViewById(R.id.machine_name);
            logoView = (ImageView) v.findViewById(R.id.logo);
            indicatorView = (ImageView) v.findViewById(R.id.indicator);
        }
    }
}
