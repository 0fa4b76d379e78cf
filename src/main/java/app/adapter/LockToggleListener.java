/*
 * Toggles app-locker protection for a tapped row. It finds the app by the row's adapter position
 * and edits copies of two string sets in shared preferences, one of locked packages and one of
 * unlocked packages. It also updates AppLockerManager's static relock and unlock maps, flips the
 * item's flag and the row's indicator, and replaces the adapter's toast with a new one. Each click
 * writes one log entry and then stores the locked set, so the stored sets and the list item change
 * together in a single click.
 */
package app.adapter;

import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.log.Logger;
import app.scan.AppLockerManager;
import app.home.ui.HomeFragment;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.activity.LogDatabase;
import com.dorrevex.secureaplus.model.AppLockerInfo;
import com.dorrevex.secureaplus.model.LogsInfo;

import java.util.HashSet;
import java.util.Set;

class LockToggleListener implements View.OnClickListener {
    final AppLockerAdapter adapter;
    final SharedPreferences preferences;
    final View view;
    /**
     * Created once per row in onCreateViewHolder and reused by every click on that row; each apply
     * call writes whatever is staged on it.
     */
    final SharedPreferences.Editor editor;
    /**
     * The indicator image of the row this listener was made for, updated directly so the new state
     * shows without a rebind.
     */
    final ImageView icon;

    LockToggleListener(AppLockerAdapter adapter, SharedPreferences preferences, View view, SharedPreferences.Editor editor, ImageView icon) {
        this.adapter = adapter;
        this.preferences = preferences;
        this.view = view;
        this.editor = editor;
        this.icon = icon;
    }

    @Override
    public void onClick(View v) {
        // Resolved at click time, so a recycled row acts on the item it now shows rather than the
        // one it was created for.
        int position = adapter.recyclerView.getChildAdapterPosition(v);
        AppLockerInfo app = adapter.apps.get(position);

        // copies, so that the edited sets are not the instances held by the preferences
        final Set<String> entries = new HashSet<>(preferences.getStringSet("app_locker_app", new HashSet<String>()));
        final Set<String> unlockedEntries = new HashSet<>(preferences.getStringSet("app_locker_unlocked_apps", new HashSet<String>()));

        // Opened on each click to store the lock or unlock log entry below.
        LogDatabase logDatabase = new LogDatabase(view.getContext());
        LogsInfo logsInfo;

        // When disabling, the package is removed from both the locked and the unlocked sets, and
        // any relock time kept for it is dropped.
        if (app.isEnable()) {
            Logger.log("Disable applocker for: " + app.getPackageName());

            if (entries.contains(app.getPackageName()))
                entries.remove(app.getPackageName());

            if (unlockedEntries.contains(app.getPackageName()))
                unlockedEntries.remove(app.getPackageName());

            // The unlocked set is only written when disabling. Enabling leaves it alone and
            // instead records false for the package in AppLockerManager.unlockedApps.
            editor.putStringSet("app_locker_unlocked_apps", unlockedEntries);
            editor.apply();

            //clear relock time list
            if (AppLockerManager.relockTimes.get(app.getPackageName()) != null)
                AppLockerManager.relockTimes.remove(app.getPackageName());

            app.setEnable(false);
            icon.setImageDrawable(ContextCompat.getDrawable(adapter.context, R.drawable.ic_app_unlock));

            if (adapter.toast != null)
                adapter.toast.cancel();
            adapter.toast = Toast.makeText(adapter.context, adapter.context.getString(R.string.unlocked) + " " + app.getLabel(), Toast.LENGTH_SHORT);
            // Both branches log type 7 with the app label as the only argument. The code is 0005
            // for unlocking here and 0004 for locking below.
            logsInfo = new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(7), "0005", new String[]{app.getLabel()});
        } else {
            Logger.log("Enable applocker for: " + app.getPackageName());

            if (!entries.contains(app.getPackageName()))
                entries.add(app.getPackageName());
            // Records false for this package in the shared in-memory map, next to adding it to the
            // locked set.
            AppLockerManager.unlockedApps.put(app.getPackageName(),false);
            app.setEnable(true);
            icon.setImageDrawable(ContextCompat.getDrawable(adapter.context, R.drawable.ic_app_lock));

            if (adapter.toast != null)
                adapter.toast.cancel();
            adapter.toast = Toast.makeText(adapter.context, adapter.context.getString(R.string.locked) + " " + app.getLabel(), Toast.LENGTH_SHORT);
            logsInfo = new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(7), "0004", new String[]{app.getLabel()});
        }

        logDatabase.insertLog(logsInfo);
        // Either branch has set adapter.toast before this point, so the call always has a toast to
        // show.
        adapter.toast.show();

        // The locked set is written on both branches after its change. apply updates the
        // preferences in memory at once and writes them to disk in the background.
        editor.putStringSet("app_locker_app", entries);
        editor.apply();
    }
}
