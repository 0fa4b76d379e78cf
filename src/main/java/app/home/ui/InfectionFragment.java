/*
 * Shows a searchable list of infection entries passed in through the fragment arguments.
 * newInstance stores the list in a bundle, and onCreateView reads it back, sorts it by file name
 * and hands it to the adapter. Typing in the toolbar search view replaces the adapter's data with
 * a filtered copy. Collapsing the search restores the full list through the expand listener, which
 * reads the adapter and infections fields directly.
 */
package app.home.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.dorrevex.secureaplus.model.InfectionInfo;

import app.adapter.InfectionAdapter;
import app.ui.decor.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class InfectionFragment extends Fragment
        implements SearchView.OnQueryTextListener {

    InfectionAdapter adapter;

    /**
     * The full sorted list is the source for every filter; filtering builds new lists and never
     * changes this one.
     */
    ArrayList<InfectionInfo> infections;

    /**
     * The list goes into the arguments bundle under the key that onCreateView reads, so it comes
     * back with the fragment's arguments.
     */
    public static InfectionFragment newInstance(ArrayList<InfectionInfo> infections) {
        InfectionFragment fragment = new InfectionFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("infection_list", infections);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called and the search item is added.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_infection_tab, container, false);

        RecyclerView infectionList = (RecyclerView) rootView.findViewById(R.id.infection_list);
        infectionList.setHasFixedSize(true);

        Bundle bundle = getArguments();
        infections = bundle.getParcelableArrayList("infection_list");
        // The sort is in place, so the adapter gets the list already in file name order; a null
        // list skips sorting and reaches the adapter as null.
        if (infections != null) {
            Collections.sort(infections, new InfectionComparator(this));
        }
        adapter = new InfectionAdapter(getContext(), infectionList, infections);

        infectionList.setAdapter(adapter);
        infectionList.addItemDecoration(new DividerItemDecoration(getActivity()));
        infectionList.setLayoutManager(new LinearLayoutManager(getActivity()));
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchItem.setOnActionExpandListener(new InfectionSearchExpandListener(this));
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        List<InfectionInfo> result = filterInfections(infections, s);
        adapter.updateInfections(result);
        return true;
    }

    /**
     * Case-insensitive substring match on the file name that keeps list order. For the query "TR",
     * a file named trojan.apk matches, and an empty query keeps every entry.
     */
    private List<InfectionInfo> filterInfections(List<InfectionInfo> infections, String query) {
        query = query.toLowerCase();
        final List<InfectionInfo> filteredInfections = new ArrayList<>();
        for (InfectionInfo inf : infections) {
            if (inf.getFilename().toLowerCase().contains(query)) {
                filteredInfections.add(inf);
            }
        }
        return filteredInfections;
    }
}
