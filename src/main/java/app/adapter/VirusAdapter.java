/*
 * Shows a fixed array of VirusInfo records in a RecyclerView, one row for each element, with the
 * engine, name and last scan time as text. onCreateViewHolder inflates list_virus, and the holder
 * looks up its three text views once. onBindViewHolder then only copies fields from the element at
 * the given position. The array is kept as passed, and its length is the item count.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.VirusInfo;

public class VirusAdapter extends RecyclerView.Adapter<VirusAdapter.VirusViewHolder> {
	private VirusInfo[] virusInfos;

	/**
	 * Caches the row's three TextViews so that rebinding a recycled row needs no findViewById
	 * lookups.
	 */
	public static class VirusViewHolder extends RecyclerView.ViewHolder {
		public TextView engineText;
		public TextView nameText;
		public TextView lastScanText;

		public VirusViewHolder(View view) {
			super(view);

			engineText = view.findViewById(R.id.engine);
			nameText = view.findViewById(R.id.name);
			lastScanText = view.findViewById(R.id.last_scan);
		}
	}

	public VirusAdapter(VirusInfo[] virusInfos) {
		this.virusInfos = virusInfos;
	}

	@Override
	public VirusAdapter.VirusViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_virus, parent, false);
		return new VirusViewHolder(view);
	}

	@Override
	public void onBindViewHolder(VirusViewHolder holder, int position) {
		holder.engineText.setText(virusInfos[position].getEngine());
		holder.nameText.setText(virusInfos[position].getName());
		holder.lastScanText.setText(virusInfos[position].getLastScan());
	}

	@Override
	public int getItemCount() {
		return virusInfos.length;
	}
}
