/*
 * Stand-in for the PatternLockView library's utilities (the library is not served by any reachable
 * registry), written from the app's callers: only patternToString.
 */
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {

    private PatternLockUtils() {
    }

    /**
     * The dots' indices in drawing order, row by row from 0 at the top left, e.g. "0124".
     */
    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            result.append(dot.getId());
        }
        return result.toString();
    }
}
