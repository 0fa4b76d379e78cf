/*
 * Runnable that restores the pattern screen's prompt to the enter-pattern text and its earlier
 * color after a wrong unlock pattern.
 */
package com.dorrevex.secureaplus.activity;

import com.dorrevex.secureaplus.R;

class EnterPatternResetTask implements Runnable {
    final PatternLockListener owner;
    final int color;

    EnterPatternResetTask(PatternLockListener owner, int color) {
        this.owner = owner;
        this.color = color;
    }

    @Override
    public void run() {
        owner.owner.lockText.setText(R.string.enter_pattern);
        owner.owner.lockText.setTextColor(color);
    }
}
