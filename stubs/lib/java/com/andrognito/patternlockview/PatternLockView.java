/*
 * Stand-in for the PatternLockView library's view (the library is not served by any reachable
 * registry), written from the app's callers: a 3x3 grid of dots that turns a touch drawn over them
 * into a pattern, with only the members the app uses.
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {
    private static final int DOT_COUNT = 3;

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean inProgress;
    private float touchX, touchY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.GRAY);
        pathPaint.setColor(Color.rgb(0x00, 0x89, 0x7B));
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                inProgress = false;
                addHit(touchX, touchY);
                if (!inProgress) {
                    for (PatternLockViewListener listener : listeners) {
                        listener.onCleared();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // a fast stroke can pass a dot between two events
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addHit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addHit(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    inProgress = false;
                    for (PatternLockViewListener listener : listeners) {
                        listener.onComplete(pattern);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pattern.clear();
                inProgress = false;
                for (PatternLockViewListener listener : listeners) {
                    listener.onCleared();
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Adds the dot under (x, y) unless there is none there or it is already in the pattern. The
     * first dot starts the drawing.
     */
    private void addHit(float x, float y) {
        float cellWidth = getWidth() / (float) DOT_COUNT;
        float cellHeight = getHeight() / (float) DOT_COUNT;
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (row < 0 || column < 0 || row >= DOT_COUNT || column >= DOT_COUNT) {
            return;
        }
        // only the middle of a cell takes its dot, so a stroke can pass near a dot without it
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        float radius = Math.min(cellWidth, cellHeight) * 0.35f;
        if (dx * dx + dy * dy > radius * radius) {
            return;
        }
        for (Dot dot : pattern) {
            if (dot.row == row && dot.column == column) {
                return;
            }
        }
        pattern.add(new Dot(row, column));
        if (!inProgress) {
            inProgress = true;
            for (PatternLockViewListener listener : listeners) {
                listener.onStarted();
            }
        }
        for (PatternLockViewListener listener : listeners) {
            listener.onProgress(pattern);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) DOT_COUNT;
        float cellHeight = getHeight() / (float) DOT_COUNT;
        float radius = Math.min(cellWidth, cellHeight) / 10;

        Path path = new Path();
        for (int i = 0; i < pattern.size(); i++) {
            Dot dot = pattern.get(i);
            float x = (dot.column + 0.5f) * cellWidth;
            float y = (dot.row + 0.5f) * cellHeight;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            canvas.drawCircle(x, y, radius * 2, pathPaint);
        }
        if (inProgress) {
            path.lineTo(touchX, touchY);
        }
        canvas.drawPath(path, pathPaint);

        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight, radius, dotPaint);
            }
        }
    }

    /**
     * One dot of the grid.
     */
    public static class Dot {
        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * The index of the dot, row by row from 0 at the top left.
         */
        public int getId() {
            return row * DOT_COUNT + column;
        }
    }
}
