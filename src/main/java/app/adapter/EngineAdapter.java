/*
 * Shows a list of engines, one row each with the engine's name and its result text. There is no
 * click handling and no update method, so the rows reflect the list given to the constructor.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.EngineInfo;

import java.util.List;

public class EngineAdapter extends RecyclerView.Adapter<EngineAdapter.ViewHolder> {

    /**
     * Held as given, not copied, so the rows follow whatever that list holds whenever the adapter
     * is bound.
     */
    private List<EngineInfo> engines;

    public EngineAdapter(List<EngineInfo> engines) {
        this.engines = engines;
    }

    @Override
    public int getItemCount() {
        return engines.size();
    }

    @Override
    public void onBindViewHolder(EngineAdapter.ViewHolder holder, int position) {
        // Both texts are set on every bind, so a recycled row never keeps another engine's values.
        holder.nameView.setText(engines.get(position).getName());
        holder.resultView.setText(engines.get(position).getResult());
    }

    @Override
    public EngineAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_engine, parent, false);

        // No click listener is attached, so the rows are display only.
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView resultView;

        public ViewHolder(View v) {
            super(v);

            nameView = (TextView) v.findViewById(R.id.engine_name);
            resultView = (TextView) v.findViewById(R.id.engine_result);
        }
    }
}
