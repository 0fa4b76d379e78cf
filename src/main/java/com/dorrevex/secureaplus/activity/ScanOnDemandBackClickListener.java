/*
 * Any click on the bound view calls cancelAndFinish on the held ScanOnDemandResultActivity, which
 * cancels the scan and closes the screen.
 */
package com.dorrevex.secureaplus.activity;

import android.view.View;

class ScanOnDemandBackClickListener implements View.OnClickListener {

    final ScanOnDemandResultActivity activity;

    ScanOnDemandBackClickListener(ScanOnDemandResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.cancelAndFinish();
    }
}
