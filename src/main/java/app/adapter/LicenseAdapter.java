/*
 * Shows license entries with the product key, the expiry date and a "new" label. The label appears
 * only when the creation date, parsed from its text, plus seven days is still later than now.
 * updateLicenses copies a new list and redraws every row.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.LicenseInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LicenseAdapter extends RecyclerView.Adapter<LicenseAdapter.ViewHolder> {

    private Context context;
    private RecyclerView recyclerView;
    private List<LicenseInfo> licenses;

    public LicenseAdapter(Context context, RecyclerView recyclerView, List<LicenseInfo> licenses) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.licenses = licenses;
    }

    @Override
    public int getItemCount() {
        return licenses.size();
    }

    @Override
    public void onBindViewHolder(LicenseAdapter.ViewHolder holder, int position) {
        // product key
        holder.productKeyView.setText(licenses.get(position).getProductKey());

        // expiry date
        holder.expiryView.setText(licenses.get(position).getExpiryDate());

        // Hidden first on every bind, so a recycled row that showed the label does not keep it. It
        // is shown again only if parsing succeeds and the date is recent.
        holder.newIndicatorView.setVisibility(View.INVISIBLE);
        String creationDate = licenses.get(position).getCreationDate();

        // show new indicator if the license creation date is less than 7 days ago
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        try {
            // Text that does not fit the pattern throws ParseException, which is caught below and
            // leaves the label hidden.
            Date creationTime = s.parse(creationDate);
            Calendar c = Calendar.getInstance();
            c.setTime(creationTime);
            // Example: created 3 days ago, adding 7 days gives a point 4 days ahead, which is
            // later than now, so the label shows. Created 8 days ago gives a point 1 day in the
            // past, so the label stays hidden.
            c.add(Calendar.DATE, 7);
            if (c.getTime().compareTo(new Date()) > 0) {
                holder.newIndicatorView.setVisibility(View.VISIBLE);
            }
        } catch (ParseException e) {
        }
    }

    public void updateLicenses(List<LicenseInfo> licenses) {
        // The new list is copied so the caller's later changes do not show until the next update.
        this.licenses = new ArrayList<>();
        this.licenses.addAll(licenses);

        notifyDataSetChanged();
    }


    @Override
    public LicenseAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_license, parent, false);

        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView productKeyView;
        public TextView expiryView;
        public TextView newIndicatorView;
        public ImageView logoView;

        public ViewHolder(View v) {
            super(v);

            productKeyView = (TextView) v.findViewById(R.id.product_key);
            expiryView = (TextView) v.findViewById(R.id.expiry_date);
            newIndicatorView = (TextView) v.findViewById(R.id.indicator_new);
            logoView = (ImageView) v.findViewById(R.id.logo);
        }
    }
}
