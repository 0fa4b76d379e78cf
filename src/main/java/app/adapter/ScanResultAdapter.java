/*
 * Shows scanned apps with their label, package name and icon, plus a result label and indicator.
 * The result is chosen from the item's status and from the text stored for the app's source path
 * in resultsByPath. updateApps replaces the shown list with a copy, while allApps keeps the
 * constructor's list. Each created row gets a ScanItemClickListener, which is handed this adapter
 * and so can reach its fields.
 */
package app.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.EngineInfo;
import com.dorrevex.secureaplus.model.ScanAppInfo;
import com.dorrevex.secureaplus.model.ScanResult;

import app.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScanResultAdapter extends RecyclerView.Adapter<ScanResultAdapter.ViewHolder> {

    /**
     * The list shown: either the constructor's list or the latest copy made by updateApps.
     */
    List<ScanAppInfo> apps;
    /**
     * The constructor's list, the full one that a search filters; rows hand on their index in it.
     */
    final List<ScanAppInfo> allApps;
    /**
     * Maps an app's source directory to its result text. That text is compared with the result
     * strings from resources to decide whether a row counts as infected.
     */
    HashMap<String, String> resultsByPath;
    RecyclerView recyclerView;
    Context context;
    ArrayList<EngineInfo> engines;
    String machineId;
    boolean systemApps;

    public ScanResultAdapter(Context context, RecyclerView recyclerView, List<ScanAppInfo> apps, HashMap<String, String> resultsByPath, ArrayList<EngineInfo> engines, String machineId, boolean systemApps) {
        this.apps = apps;
        this.allApps = apps;
        this.resultsByPath = resultsByPath;
        this.recyclerView = recyclerView;
        this.context = context;
        this.engines = engines;
        this.machineId = machineId;
        this.systemApps = systemApps;
    }

    @Override
    public int getItemCount() {
        // A null list is counted as empty, so the RecyclerView draws no rows.
        try {
            return apps.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding a row while there is no list is refused with an exception.
        if (apps == null) {
            throw new IllegalArgumentException("App list is empty.");
        }

        // label
        holder.labelView.setText(apps.get(position).getLabel());
        holder.nameView.setText(apps.get(position).getPackageName());

        // icon
        Drawable icon;
        try {
            PackageManager pm = context.getPackageManager();
            icon = pm.getApplicationIcon(apps.get(position).getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_result_unknown);
        }
        holder.logoView.setImageDrawable(icon);

        // results
        String sourceDir = apps.get(position).getSourceDir();
        // Logs the source path of every row as it is bound.
        Logger.log(apps.get(position).getSourceDir());
        // The checks run in order, and the first match wins. An unknown status shows the unknown
        // label whatever the map says. Next comes infected, when the map text equals scan_result_1
        // or the EICAR result text, or the status is infected. Last comes clean, only when the
        // status is clean.
        if (apps.get(position).getStatus() == ScanResult.UNKNOWN.getKey()) {
            holder.resultView.setText(R.string.scan_result_2);
            holder.indicatorView.setImageResource(R.drawable.ic_label_unknown);
        } else if (resultsByPath.get(sourceDir).equals(context.getText(R.string.scan_result_1).toString()) || resultsByPath.get(sourceDir).equals(context.getText(R.string.scan_result_EICAR).toString()) || apps.get(position).getStatus() == ScanResult.INFECTED.getKey()) {
            // Example: an item whose status is clean but whose map text equals the
            // scan_result_EICAR string still reaches this branch and shows the infected label.
            holder.resultView.setText(R.string.scan_result_1);
            holder.indicatorView.setImageResource(R.drawable.ic_label_infected);
        } else {
            if (apps.get(position).getStatus() == ScanResult.CLEAN.getKey()) {
                holder.resultView.setText(R.string.scan_result_0);
                holder.indicatorView.setImageResource(R.drawable.ic_label_clean);
            }
        }
    }

    public void updateApps(List<ScanAppInfo> apps) {
        // Copies the new list; allApps still holds the constructor's full list, so a later search
        // can filter from it again.
        this.apps = new ArrayList<>();
        this.apps.addAll(apps);

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_app, parent, false);
        // One listener per created view rather than per bind, and it is handed this adapter
        // instead of a position.
        view.setOnClickListener(new ScanItemClickListener(this));


        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView labelView;
        public TextView nameView;
        public ImageView logoView;
        public TextView resultView;
        public ImageView indicatorView;

        public ViewHolder(View v) {
            super(v);

            labelView = (TextView) v.findViewById(R.id.app_label);
            nameView = (TextView) v.findViewById(R.id.app_name);
            logoView = (ImageView) v.findViewById(R.id.logo);
            resultView = (TextView) v.findViewById(R.id.result);
            indicatorView = (ImageView) v.findViewById(R.id.indicator);

        }
    }




}
