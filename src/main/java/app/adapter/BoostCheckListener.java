/*
 * Keeps a booster row's checked flag and the adapter's running byte total in step with its
 * checkbox. Checking adds the item's used cache, unchecking subtracts it, and the adapter's total
 * label is reformatted after each change.
 */
package app.adapter;

import android.widget.CompoundButton;

import com.dorrevex.secureaplus.util.AppUtils;

class BoostCheckListener implements CompoundButton.OnCheckedChangeListener{
    final BoosterAdapter adapter;
    final int position;

    BoostCheckListener(BoosterAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // position is the one captured when the row was bound. BoosterAdapter replaces this
        // listener on each bind, so it always refers to the item the checkbox currently shows.
        adapter.items.get(position).setChecked(isChecked);
        if (isChecked) {
            adapter.totalBytes += adapter.items.get(position).getUsedCache();
        } else {
            adapter.totalBytes -= adapter.items.get(position).getUsedCache();
        }
        adapter.totalView.setText(AppUtils.formatSize(adapter.totalBytes));
    }
}
