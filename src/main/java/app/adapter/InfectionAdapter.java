/*
 * Lists infected files as expandable rows, each holding a nested list of the viruses found in that
 * file. Only one row is open at a time. expandedPosition stores that row, and each bind uses it to
 * show or hide the nested list and to set the arrow and activated state. InfectionClickListener is
 * made fresh on each bind; it sets expandedPosition and redraws every row with a transition on
 * recyclerView.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.decor.DividerItemDecoration;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.InfectionInfo;
import com.dorrevex.secureaplus.model.VirusInfo;

import java.util.ArrayList;
import java.util.List;

public class InfectionAdapter extends RecyclerView.Adapter<InfectionAdapter.ViewHolder> {

    private List<InfectionInfo> infections;
    /**
     * -1 means no row is open; any other value is the adapter position of the open row.
     */
    int expandedPosition = -1;
    RecyclerView recyclerView;
    private Context context;

    public InfectionAdapter(Context context, RecyclerView recyclerView, List<InfectionInfo> infections) {
        this.infections = infections;
        this.recyclerView = recyclerView;
        this.context = context;
    }

    /**
     * Called on every bind, so each nested list gets a new VirusAdapter for the bound file's
     * viruses, replacing the one left from the file a recycled row last showed.
     */
    private void setupVirusList(RecyclerView virusListView, VirusInfo[] viruses) {
        virusListView.setHasFixedSize(true);
        VirusAdapter adapter = new VirusAdapter(viruses);
        virusListView.setAdapter(adapter);
        // A recycled row keeps its divider, so only a new nested list gets one.
        if (virusListView.getItemDecorationCount() == 0) {
            virusListView.addItemDecoration(new DividerItemDecoration(context));
        }
        virusListView.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    public int getItemCount() {
        return infections.size();
    }

    @Override
    public void onBindViewHolder(final InfectionAdapter.ViewHolder holder, final int position) {
        // filename
        holder.filenameView.setText(infections.get(position).getFilename());

        // refresh the virus list
        setupVirusList(holder.virusListView, infections.get(position).getVirusList());

        // expand this expandable list view if user clicks on it
        boolean expand = (position == expandedPosition);
        // GONE takes the nested list out of the layout, so a collapsed row only takes the height
        // of its header.
        holder.virusListView.setVisibility(expand? View.VISIBLE: View.GONE);
        // The activated state follows expansion, so any state-dependent drawable in the row layout
        // can show it.
        holder.itemView.setActivated(expand);

        // arrow indicator
        Drawable icon;
        if (expand) {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_arrow_up);
        } else {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_arrow_down);
        }
        holder.indicatorView.setImageDrawable(icon);

        // The listener captures whether this row was open at bind time. Clicking the open row sets
        // -1, and clicking any other row sets its position, which closes the previous one.
        // Example: row 2 is open and row 5 is tapped, so expandedPosition becomes 5 and row 2
        // collapses on the redraw.
        holder.itemView.setOnClickListener(new InfectionClickListener(this,expand,position));
    }

    public void updateInfections(List<InfectionInfo> infections) {
        // The new list is copied so the caller's later changes do not show. expandedPosition is
        // not reset here, so it now points at the same index in the new list.
        this.infections = new ArrayList<>();
        this.infections.addAll(infections);

        notifyDataSetChanged();
    }

    @Override
    public InfectionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_infection, parent, false);

        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView filenameView;
        public RecyclerView virusListView;
        public ImageView indicatorView;

        public ViewHolder(View v) {
            super(v);

            filenameView = (TextView) v.findViewById(R.id.filename);
            virusListView = (RecyclerView) v.findViewById(R.id.virus_list);
            indicatorView = (ImageView) v.findViewById(R.id.indicator);
        }
    }
}
