/*
 * Lists whitelist approval requests in a RecyclerView, showing for each row who asked, the file
 * name, the reason, the request date and a status icon. Every inflated row gets a
 * WhitelistClickListener, which reads this adapter's context, recyclerView and requests fields to
 * open the tapped request. For that reason those fields are package-visible. setRequests swaps in
 * a copy of a new list and rebinds every row.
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
import com.dorrevex.secureaplus.model.WhitelistApprovalInfo;
import com.dorrevex.secureaplus.util.TextFormats;

import java.util.ArrayList;
import java.util.List;

public class WhitelistApprovalAdapter extends RecyclerView.Adapter<WhitelistApprovalAdapter.WhitelistViewHolder> {
	Context context;
	RecyclerView recyclerView;
	/**
	 * WhitelistClickListener reads this by the clicked row's position, so a click always opens the
	 * entry at that index in the current list.
	 */
	public List<WhitelistApprovalInfo> requests;

	public static class WhitelistViewHolder extends RecyclerView.ViewHolder {
		public TextView requestedByText;
		public TextView filenameText;
		public TextView reasonText;
		public ImageView logoImage;
		public ImageView indicatorImage;
		public TextView requestDateText;
	

		public WhitelistViewHolder(View view) {
			super(view);
			requestedByText = view.findViewById(R.id.requested_by);
			filenameText = view.findViewById(R.id.filename);
			reasonText = view.findViewById(R.id.reason);
			requestDateText = view.findViewById(R.id.request_date);
			logoImage = view.findViewById(R.id.logo);
			indicatorImage = view.findViewById(R.id.indicator);
		}
	}

	public WhitelistApprovalAdapter(Context context, RecyclerView recyclerView, List<WhitelistApprovalInfo> requests) {
		this.recyclerView = recyclerView;
		this.context = context;
		this.requests = requests;
	}

	@Override
	public WhitelistApprovalAdapter.WhitelistViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_whitelist_approval, parent, false);
		// One listener is attached per row view and works out the row's position at click time
		// from recyclerView, so a recycled row still opens the right request.
		view.setOnClickListener(new WhitelistClickListener(this));
		return new WhitelistViewHolder(view);
	}

	@Override
	public void onBindViewHolder(WhitelistViewHolder holder, int position) {
		holder.requestedByText.setText(TextFormats.formatSeparators(requests.get(position).getRequestedBy()));
		holder.filenameText.setText(requests.get(position).getFilename());
		holder.reasonText.setText(TextFormats.formatSeparators(requests.get(position).getReason()));
		holder.requestDateText.setText(TextFormats.formatDate(requests.get(position).getRequestDate()));
		

		// Only the three known statuses set an icon; any other status leaves whatever image the
		// holder last showed, or the layout's default image.
		if (requests.get(position).getStatus() == WhitelistApprovalInfo.STATUS_NEW) {
			holder.indicatorImage.setImageResource(R.drawable.ic_status_pending);
		} else if (requests.get(position).getStatus() == WhitelistApprovalInfo.STATUS_APPROVED) {
			holder.indicatorImage.setImageResource(R.drawable.ic_status_approved);
		} else if (requests.get(position).getStatus() == WhitelistApprovalInfo.STATUS_REJECTED) {
			holder.indicatorImage.setImageResource(R.drawable.ic_status_rejected);
		}
	}

	@Override
	public int getItemCount() {
		return requests.size();
	}

	public void setRequests(List<WhitelistApprovalInfo> whitelistApprovalInfos) {
		// Copies into a new ArrayList so later changes to the caller's list do not reach the
		// adapter; a null argument makes addAll throw NullPointerException.
		this.requests = new ArrayList<>();
		this.requests.addAll(whitelistApprovalInfos);
		notifyDataSetChanged();
	}
}
