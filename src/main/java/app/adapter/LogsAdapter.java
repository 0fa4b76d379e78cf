/*
 * Builds one log row per entry. The entry's activity code picks both the label in activity_name
 * and the remark format in remark_name, by the same index. Code 0013 stores its remark as a JSON
 * list of four strings, shown over two lines with the last three colored for the current theme.
 * Other codes fill the format straight from the remark array. A format with more specifiers than
 * arguments is logged, and the remark view keeps its inflated state.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.LogsInfo;

import com.google.gson.Gson;
import timber.log.Timber;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingFormatArgumentException;
import java.util.Objects;

public class LogsAdapter extends ArrayAdapter<LogsInfo> {

  private Context context;
  private int layoutResId;

  public LogsAdapter(Context context, int layoutResId, ArrayList<LogsInfo> data) {
    super(context, layoutResId, data);
    this.context = context;
    this.layoutResId = layoutResId;
  }

  private static class ViewHolder {
    TextView dateTime;
    TextView activityLog;
    TextView remark;
  }

  /**
   * Wraps text in a font tag for Html.fromHtml, e.g. colorize("#275021", "5") gives <font
   * color=#275021>5</font>.
   */
  public static String colorize(String color, String str) {
    return String.format("<font color=%s>%s</font>", color, str);
  }

  private void bindViewHolder(ViewHolder holder, LogsInfo logsInfo, String[] activityName) {
    holder.dateTime.setText(logsInfo.getDateTime());
    // Integer.valueOf turns a code such as "0013" into 13, so the code's decimal value is the
    // array index; a non-numeric code throws NumberFormatException.
    holder.activityLog.setText(activityName[Integer.valueOf(logsInfo.getActivityLog())]);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LogsInfo logsInfo = Objects.requireNonNull(getItem(position));
    convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
    ViewHolder holder = new ViewHolder();
    Gson gson = new Gson();
    Type listType = new ListStringTypeToken(this).getType();

    holder.dateTime = (TextView) convertView.findViewById(R.id.dateTime);
    holder.activityLog = (TextView) convertView.findViewById(R.id.activityLog);
    holder.remark = (TextView) convertView.findViewById(R.id.remark);
    String[] activityName = context.getResources().getStringArray(R.array.activity_name);
    String[] remarkFormats = context.getResources().getStringArray(R.array.remark_name);
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

    bindViewHolder(holder, logsInfo, activityName);
    if ((logsInfo.getRemarkArray().length != 0)) {
      try {
        String remarkFormat = remarkFormats[Integer.valueOf(logsInfo.getActivityLog())];
        switch (logsInfo.getActivityLog()) {
          case "0013":
            List<String> strings = gson.fromJson(logsInfo.getRemark(), listType); // Transform from json object to list format
            // The format must contain a newline and the JSON list must hold at least four items,
            // or indexing throws; the two lines are rejoined with <br>.
            String[] remarkInfo = remarkFormat.split("\n");

            if (!sharedPref.getBoolean("theme_dark", false))
              holder.remark.setText(Html.fromHtml(String.format(remarkInfo[0] + "<br>" + remarkInfo[1], strings.get(0), colorize("#275021", strings.get(1)),
                  colorize("#80611C", strings.get(2)), colorize("#690004", strings.get(3)))));
            else
              holder.remark.setText(Html.fromHtml(String.format(remarkInfo[0] + "<br>" + remarkInfo[1], strings.get(0), colorize("#B2D7AA", strings.get(1)),
                  colorize("#FFE59E", strings.get(2)), colorize("#E17C6C", strings.get(3)))));
            break;
          default:
            // The remark array fills the specifiers in order; extra items are ignored, and too few
            // throw the exception caught below.
            String toFill = String.format(remarkFormat, logsInfo.getRemarkArray());
            holder.remark.setText(toFill);
            break;
        }
        // Height and visibility change only after the text is set, so a failed format leaves the
        // remark view as inflated.
        holder.remark.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        holder.remark.setVisibility(View.VISIBLE);
      } catch (MissingFormatArgumentException e) {
        Timber.e("ERROR: Mismatch in no. of params in Remarks for ID = " + logsInfo.getActivityLog());
        Timber.e(e);
      }
    }
    return convertView;
  }
}
