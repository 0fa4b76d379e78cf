/*
 * Runnable that puts the pattern screen's prompt back to the confirm-pattern text and restores the
 * text color it was given.
 */
package com.dorrevex.secureaplus.activity;

import com.dorrevex.secureaplus.R;

class ConfirmPatternResetTask implements Runnable {
    final PatternLockListener owner;
    final int color;

    ConfirmPatternResetTask(PatternLockListener owner, int color) {
        this.owner = owner;
        this.color = color;
    }

    @Override
    public void run() {
        owner.owner.lockText.setText(R.string.pattern_confirm);
        owner.owner.lockText.setTextColor(color);
    }
}
