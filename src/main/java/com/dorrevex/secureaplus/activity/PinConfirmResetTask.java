/*
 * Runnable that empties the PIN field of the given PinActivity, shows the confirm prompt and sets
 * both texts to the stored color; it changes views, so it must run on the UI thread.
 */
package com.dorrevex.secureaplus.activity;

import com.dorrevex.secureaplus.R;

class PinConfirmResetTask implements Runnable {
        final PinActivity pinActivity;
        final int color;

        PinConfirmResetTask(PinActivity pinActivity, int color) {
            this.pinActivity = pinActivity;
            this.color = color;
        }

        @Override
        public void run() {
            pinActivity.pinText.setText("");
            pinActivity.lockText.setText(R.string.pin_confirm);
            pinActivity.lockText.setTextColor(color);
            pinActivity.pinText.setTextColor(color);
        }
    }
