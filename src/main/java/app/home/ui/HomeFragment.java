/*
 * Builds the home screen: it inflates the main layout, reads saved preferences and wires each
 * action button to a listener object that receives this fragment, so the listener can reach its
 * activity and context. The previous-scan button is made visible and wired only when a last scan
 * date has been stored. When the dark theme is active, the three main button icons and the divider
 * color are swapped for their dark variants.
 */
package app.home.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class HomeFragment extends Fragment {

    /**
     * Device identifier read again from default shared preferences each time the view is created;
     * null when none has been saved.
     */
    String machineId;

    /**
     * Returns the current time as zero-padded year-month-day text with a 24-hour clock, using a
     * new formatter on each call and the default time zone.
     */
    public static String currentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_main, container, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        machineId = prefs.getString("machine_id", null);

        String lastScanDate = prefs.getString("last_scan_date", null);

        // Without a stored date, the previous-scan button keeps the visibility set in the layout
        // and gets no click listener.
        if (lastScanDate != null) {
            TextView lastScan = (TextView) rootView.findViewById(R.id.last_completed_scan);
            lastScan.setText(lastScanDate);
            Button prevScanBtn = (Button) rootView.findViewById(R.id.btn_previous_scan);
            prevScanBtn.setVisibility(View.VISIBLE);
            prevScanBtn.setOnClickListener(new PreviousScanClickListener(this));
        }

        Button scanBtn = (Button) rootView.findViewById(R.id.scan_button);
        scanBtn.setOnClickListener(new ScanClickListener(this));

        Button scanFileBtn = (Button) rootView.findViewById(R.id.scan_file_button);
        scanFileBtn.setOnClickListener(new ScanFileClickListener(this));

        Button lockerBtn = (Button) rootView.findViewById(R.id.app_locker_button);
        lockerBtn.setOnClickListener(new AppLockerClickListener(this));

        if (AppUtils.isDarkTheme(getActivity())) {
            scanBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_scan_dark, 0, 0);
            lockerBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_app_locker_dark, 0, 0);
            scanFileBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_scan_file_dark, 0, 0);

            View divider = rootView.findViewById(R.id.line_divider);
            divider.setBackgroundColor(getResources().getColor(R.color.colorDarkThemeLine));
        }

        return rootView;
    }

}
