/*
 * Stand-in for the PatternLockView library's listener (the library is not served by any reachable
 * registry), written from the app's callers: only what PatternLockListener implements.
 */
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/**
 * Told about a drawing on a PatternLockView.
 */
public interface PatternLockViewListener {

    /**
     * The finger went down on a dot.
     */
    void onStarted();

    /**
     * A dot was added; the list holds the dots drawn so far.
     */
    void onProgress(List<PatternLockView.Dot> progressPattern);

    /**
     * The finger was lifted. The list is the view's own: clearing it clears the drawing.
     */
    void onComplete(List<PatternLockView.Dot> pattern);

    /**
     * The drawing was dropped: a touch that started off the dots, or a cancelled one.
     */
    void onCleared();
}
