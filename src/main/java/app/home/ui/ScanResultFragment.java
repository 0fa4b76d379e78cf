/*
 * Shows scan results for a set of apps or files as a searchable, sortable list. newInstance packs
 * the files, the apex map, the engine list, the machine id and a system flag into the arguments,
 * and onCreateView unpacks them, sorts the files by the saved sort preference and builds the
 * adapter. The sort dialog writes that preference, and while the fragment is resumed a preference
 * listener re-sorts the list and refreshes the adapter. Callers change a row with updateScanResult
 * or drop one with removeFile, both by index into the sorted list.
 */
package app.home.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.EngineInfo;
import com.dorrevex.secureaplus.model.ScanAppInfo;
import com.dorrevex.secureaplus.model.VirusInfo;

import app.adapter.ScanResultAdapter;
import app.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class ScanResultFragment extends Fragment implements SearchView.OnQueryTextListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Full list in the current sort order; filters build new lists from it, and the collapse
     * listener restores it.
     */
    ArrayList<ScanAppInfo> files;
    ScanResultAdapter adapter;
    /**
     * Assigned in onCreateView; onResume and onPause register and unregister this fragment on it
     * as a change listener.
     */
    SharedPreferences prefs;

    /**
     * A preference value of 0 selects the label comparator, and any other value selects the status
     * comparator.
     */
    ScanAppInfo.LabelComparator defaultComparator = new ScanAppInfo.LabelComparator();
    ScanAppInfo.StatusComparator alternateComparator = new ScanAppInfo.StatusComparator();

    /**
     * The apex map is stored as a Serializable and cast back to a HashMap in onCreateView.
     */
    public static ScanResultFragment newInstance(ArrayList<ScanAppInfo> files, HashMap<String, String> apex, ArrayList<EngineInfo> engines, String machineId, boolean isSystem) {
        ScanResultFragment fragment = new ScanResultFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("file_list", files);
        args.putSerializable("apex", apex);
        args.putParcelableArrayList("engine_list", engines);
        args.putString("machine_id", machineId);
        args.putBoolean("system_app", isSystem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is registered only between onResume and onPause, so this callback does not
        // pick up a sort change made while the fragment is paused.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_scan_tab, container, false);

        RecyclerView fileList = (RecyclerView) rootView.findViewById(R.id.scan_result_list);
        fileList.setHasFixedSize(true);

        // The catch covers missing arguments and a wrongly typed apex value: the error is logged
        // and the view is returned without an adapter.
        try {
            Bundle bundle = getArguments();
            files = bundle.getParcelableArrayList("file_list");
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // When no value has been saved the order is 0, which sorts by label.
            int sortOrder = prefs.getInt("sort_by_type", 0);
            if (files != null) {
                Collections.sort(files, sortOrder == 0 ? defaultComparator : alternateComparator);
            }
            ArrayList<EngineInfo> engines = bundle.getParcelableArrayList("engine_list");
            String machineId = bundle.getString("machine_id");
            boolean isSystem = bundle.getBoolean("system_app");
            HashMap<String, String> apex = (HashMap<String, String>) bundle.getSerializable("apex");
            adapter = new ScanResultAdapter(getContext(), fileList, files, apex, engines, machineId, isSystem);
            fileList.setAdapter(adapter);
            fileList.setLayoutManager(new LinearLayoutManager(getActivity()));
        } catch (NullPointerException | ClassCastException e) {
            Logger.logException(e);
        }

        return rootView;
    }

    /**
     * position must index files in their current sorted order, not the order passed to
     * newInstance. Every row is rebound, as a search may show the file at another position.
     */
    public void updateScanResult(int position, int result, ArrayList<VirusInfo> virusList) {
        // The entry is changed in place, and any list built by filterFiles holds the same object,
        // so a filtered view shows the new status after the refresh.
        files.get(position).setStatus(result);
        files.get(position).setVirus(virusList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_sort, menu);
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchItem.setOnActionExpandListener(new ScanSearchExpandListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_sort:
                DialogFragment dialog = new SortDialogFragment();
                // The dialog is shown only when getFragmentManager() returns non-null. Otherwise the
                // tap has no effect beyond the super call.
                if (getFragmentManager() != null)
                    dialog.show(getFragmentManager(), "sortDialog");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes by index into the sorted list, re-sorts with the current preference and then hands
     * the adapter the full list rather than a filtered one.
     */
    public void removeFile(int index) {
        files.remove(index);
        int sortOrder = prefs.getInt("sort_by_type", 0);
        if (files != null) {
            Collections.sort(files, sortOrder == 0 ? defaultComparator : alternateComparator);
        }
        adapter.updateApps(files);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        List<ScanAppInfo> result = filterFiles(files, s);
        adapter.updateApps(result);
        return true;
    }

    /**
     * Case-insensitive substring match on each label that keeps the current sort order. For the
     * query "Cam", a label Camera matches, and an empty query keeps every file.
     */
    private List<ScanAppInfo> filterFiles(List<ScanAppInfo> files, String query) {
        query = query.toLowerCase();
        final List<ScanAppInfo> filteredFiles = new ArrayList<>();
        for (ScanAppInfo file : files) {
            if (file.getLabel().toLowerCase().contains(query)) {
                filteredFiles.add(file);
            }
        }
        return filteredFiles;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the sort key triggers a re-sort: the full list is sorted in place and handed to the
        // adapter, which replaces any filtered view.
        if ("sort_by_type".equals(key)) {
            int sortPref = this.prefs.getInt("sort_by_type", 0);
            Collections.sort(files, sortPref == 0 ? defaultComparator : alternateComparator);
            adapter.updateApps(files);
        }
    }

    /**
     * Dialog for choosing the sort order. The item listener records the chosen index in
     * sortOption, and Done writes it to the sort preference, which fires the fragment's change
     * listener; Cancel dismisses without saving.
     */
    public static class SortDialogFragment extends DialogFragment {

        /**
         * Shared with the Done listener, which writes through it.
         */
        SharedPreferences prefs;
        /**
         * Index of the checked item, 0 or 1; 0 matches the label order stored in the preference.
         */
        int sortOption;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // Any saved non-zero value is shown with the second item checked.
            sortOption = prefs.getInt("sort_by_type", 0) == 0 ? 0 : 1;
            builder.setTitle(R.string.title_checkbox_sort);
            builder.setSingleChoiceItems(R.array.resultSortTypeArray, sortOption, new SortDialogItemListener(this));

            // Add action buttons
            builder.setPositiveButton(R.string.done, new SortDialogDoneListener(this));
            builder.setNegativeButton(R.string.cancel, new SortDialogCancelListener(this));

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
