/*
 * Builds the rows of a simple list in which each row pairs the label at a position in items with
 * the drawable at the same index in icons, plus a fixed arrow image. Both arrays are read by
 * position, so icons must be at least as long as items. The theme_dark preference decides whether
 * the label is set as plain text or as HTML.
 */
package app.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;

public class MyAccountAdapter extends ArrayAdapter<String> {
	private Context context;
	private String[] items;
	private int[] icons;

	public MyAccountAdapter(Context context, String[] items, int[] icons) {
		// The super constructor gets the same row layout and the name view id, so ArrayAdapter
		// takes its count and items from the items array.
		super(context, R.layout.list_my_account, R.id.name, items);

		this.context = context;
		this.items = items;
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row from list_my_account without consulting convertView.
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = layoutInflater.inflate(R.layout.list_my_account, parent, false);

		ImageView icon = rowView.findViewById(R.id.icon);
		TextView nameView = rowView.findViewById(R.id.name);
		ImageView arrow = rowView.findViewById(R.id.arrow);

		icon.setImageResource(icons[position]);
		arrow.setImageResource(R.drawable.ic_action_arrow);
		// In the dark theme the label is rendered white through HTML
		nameView.setText(!PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getBoolean("theme_dark", false)
						? items[position]
						: Html.fromHtml(LogsAdapter.colorize("#FFFFFF", items[position])));

		return rowView;
	}
}
