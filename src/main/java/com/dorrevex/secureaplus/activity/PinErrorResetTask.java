/*
 * Runnable that puts the given PinActivity back to the enter-PIN prompt, empties the PIN field and
 * sets both texts to the stored color; it changes views, so it must run on the UI thread.
 */
package com.dorrevex.secureaplus.activity;

import com.dorrevex.secureaplus.R;

    class PinErrorResetTask implements Runnable {
        final PinActivity pinActivity;
        final int color;

        PinErrorResetTask(PinActivity pinActivity, int color) {
            this.pinActivity = pinActivity;
            this.color = color;
        }

        @Override
        public void run() {
            pinActivity.lockText.setText(R.string.enter_pin);
            pinActivity.lockText.setTextColor(color);
            pinActivity.pinText.setText("");
            pinActivity.pinText.setTextColor(color);
        }
    }
