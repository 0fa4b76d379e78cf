package app.adapter;

import android.support.transition.TransitionManager;

import android.view.View;

/**
 * Clicking the expanded row collapses it. Clicking any other row makes it the only expanded one;
 * -1 means none.
 */
class InfectionClickListener implements View.OnClickListener {
    final InfectionAdapter adapter;
    final boolean expanded;
    final int position;

    InfectionClickListener(InfectionAdapter adapter, boolean expanded, int position) {
        this.adapter = adapter;
        this.expanded = expanded;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // when the list is expanded - collapse the list
        // when the list is collapsed - expand the list
        adapter.expandedPosition = expanded ? -1 : position;
        TransitionManager.beginDelayedTransition(adapter.recyclerView);
        adapter.notifyDataSetChanged();
    }
}
