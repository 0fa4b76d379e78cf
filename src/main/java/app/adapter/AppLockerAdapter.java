/*
 * Shows the apps covered by the app locker, one row each with the app's label, its installed icon
 * and a lock or unlock indicator. The adapter owns the item list and one shared Toast.
 * LockToggleListener is attached to each row when the row is created. It reads the list,
 * recyclerView and context fields to find the tapped app, flip its state and replace the toast.
 * updateApps swaps in a copy of a new list and redraws every row.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.AppLockerInfo;

import java.util.ArrayList;
import java.util.List;

public class AppLockerAdapter extends RecyclerView.Adapter<AppLockerAdapter.ViewHolder> {

    /**
     * LockToggleListener reads items here by the tapped row's adapter position and flips their
     * enabled flag, so this list must match what the RecyclerView is showing.
     */
    List<AppLockerInfo> apps;
    RecyclerView recyclerView;
    Context context;
    /**
     * Holds the last toast shown by a toggle. LockToggleListener cancels it before making the next
     * one, so quick taps replace the message instead of stacking them.
     */
    Toast toast;

    public AppLockerAdapter(Context context, RecyclerView recyclerView, List<AppLockerInfo> apps) {
        this.apps = apps;
        this.recyclerView = recyclerView;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // label
        holder.labelView.setText(apps.get(position).getLabel());

        // icon
        Drawable icon;
        try {
            PackageManager pm = context.getPackageManager();
            // A package that is no longer installed throws NameNotFoundException, and the row
            // falls back to a generic drawable instead.
            icon = pm.getApplicationIcon(apps.get(position).getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_mydevice_pc);
        }
        holder.logoView.setImageDrawable(icon);

        // indicator
        if (apps.get(position).isEnable()) {
            // This is set on every bind because a recycled row may still show the other icon.
            // LockToggleListener also changes this same image directly on a click.
            holder.indicatorView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_app_lock));
        } else {
            holder.indicatorView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_app_unlock));
        }
    }

    public void updateApps(List<AppLockerInfo> apps) {
        // The new list is copied, so later changes to the caller's list do not touch what is
        // shown. notifyDataSetChanged redraws all rows because no per-item change is computed.
        this.apps = new ArrayList<>();
        this.apps.addAll(apps);

        notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_app_locker, parent, false);

            // The listener is set once per created view, not per bind. It looks up its item from
            // the view's adapter position at click time, so it stays correct when the view is
            // recycled for another app.
            ImageView toggleView = (ImageView) view.findViewById(R.id.indicator);
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // One editor per row is shared by every click on that row. Each click stages its
            // string sets on it and then calls apply.
            final SharedPreferences.Editor editor = preferences.edit();
            view.setOnClickListener(new LockToggleListener(this,preferences,view,editor,toggleView));
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView labelView;
        public ImageView logoView;
        public ImageView indicatorView;

        public ViewHolder(View v) {
            super(v);

            labelView = (TextView) v.findViewById(R.id.app_label);
            logoView = (ImageView) v.findViewById(R.id.logo);
            indicatorView = (ImageView) v.findViewById(R.id.indicator);
        }
    }
}
