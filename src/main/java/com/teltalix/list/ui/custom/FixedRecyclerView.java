/*
 * RecyclerView that behaves like the stock widget, except that a scrollTo call that throws is
 * caught and logged instead of reaching the caller.
 */
package com.teltalix.list.ui.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;

public class FixedRecyclerView extends RecyclerView {

    private static final String TAG = "FixedRecyclerView";

    public FixedRecyclerView(Context context) {
        super(context);
    }

    public FixedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Any exception from the base scrollTo is swallowed, so callers see no error, only a log
        // entry.
        try {
            super.scrollTo(x, y);
        } catch (Exception e) {
            Log.e(TAG, "FixedRecyclerView does not support scrolling to an absolute position", e);
        }
    }
}
