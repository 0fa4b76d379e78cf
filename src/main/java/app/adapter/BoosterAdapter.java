/*
 * Lists apps whose cache can be cleared, each row with a label, an icon, the formatted used cache
 * and a checkbox. The items' checked flags hold the selection. The running total starts from a
 * value passed in by the caller. BoostCheckListener, created on each bind, flips those flags and
 * moves the total, rewriting the caller's totalView each time.
 */
package app.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.BoosterAppInfo;
import com.dorrevex.secureaplus.util.AppUtils;

import java.util.List;

public class BoosterAdapter extends RecyclerView.Adapter<BoosterAdapter.ViewHolder> {

    List<BoosterAppInfo> items;
    /**
     * Running total in bytes that starts at the constructor's value. Example: starting at 0,
     * checking a 2048-byte item and then a 1024-byte item gives 3072; unchecking the first leaves
     * 1024.
     */
    long totalBytes;
    /**
     * Label outside the list that shows totalBytes. The caller owns it, and BoostCheckListener
     * rewrites it after every check change.
     */
    TextView totalView;
    private Context context;


    public BoosterAdapter(List<BoosterAppInfo> items, Context context, TextView totalView, long totalBytes) {
        this.items = items;
        this.context = context;
        this.totalView = totalView;
        this.totalBytes = totalBytes;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BoosterAdapter.ViewHolder holder, final int position) {
        // label
        holder.labelView.setText(items.get(position).getLabel());

        // icon
        Drawable icon;
        try {
            PackageManager pm = context.getPackageManager();
            icon = pm.getApplicationIcon(items.get(position).getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            // Used when the package is not installed, so a row still shows an icon.
            icon = context.getResources().getDrawable(R.drawable.ic_result_unknown);
        }
        holder.logoView.setImageDrawable(icon);

        // used cache
        holder.usedCacheView.setText(AppUtils.formatSize(items.get(position).getUsedCache()));

        // Replaced on every bind because the listener holds the bound position. A recycled
        // checkbox must update the item it now shows, and shows that item's state, set before
        // the new listener so the total is not moved by it.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(items.get(position).isChecked());
        holder.checkBox.setOnCheckedChangeListener(new BoostCheckListener(this,position));
    }

    @Override
    public BoosterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_boost, parent, false);

        // No listener is attached here; the checkbox listener needs the bound position, so it is
        // set in onBindViewHolder.
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView labelView;
        public ImageView logoView;
        public TextView usedCacheView;
        public CheckBox checkBox;

        public ViewHolder(View v) {
            super(v);

            // These ids must exist in the list_boost layout, or the fields end up null and binding
            // fails.
            labelView = (TextView) v.findViewById(R.id.app_label);
            logoView = (ImageView) v.findViewById(R.id.logo);
            usedCacheView = (TextView) v.findViewById(R.id.used_cache);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox);
        }
    }

}
