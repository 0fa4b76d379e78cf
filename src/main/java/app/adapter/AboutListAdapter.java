/*
 * Supplies list rows that show a title and an icon from each AboutListInfo item. A row view is
 * inflated only when the list offers none to recycle. Its TextView and ImageView are then cached
 * in a ViewHolder stored as the view's tag, so a recycled row skips the lookups and only rebinds
 * the text and image resource for the new position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.AboutListInfo;

import java.util.List;

public class AboutListAdapter extends ArrayAdapter<AboutListInfo> {
    Context context;

    public AboutListAdapter(Context context, int resource, List<AboutListInfo> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        AboutListInfo info = getItem(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.about_list_view, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            // A recycled view carries the holder set when it was first inflated, so this cast
            // holds.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(info.getTitle());
        holder.icon.setImageResource(info.getImageId());
        return convertView;
    }

    private class ViewHolder {
        TextView title;
        ImageView icon;
    }
}
