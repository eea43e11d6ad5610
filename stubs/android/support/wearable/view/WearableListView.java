// Stand-in for the Wearable UI library's WearableListView: a vertical RecyclerView whose row taps
// go to a ClickListener. After layout and scroll, the Item row nearest the centre is scaled up to
// its max proximity value and the other Item rows down to their min.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class WearableListView extends RecyclerView {
    private ClickListener clickListener;

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        final OnClickListener rowClick = new OnClickListener() {
            @Override
            public void onClick(View row) {
                if (clickListener != null) {
                    clickListener.onClick((ViewHolder) getChildViewHolder(row));
                }
            }
        };
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                row.setOnClickListener(rowClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
            }
        });
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scaleRows();
            }
        });
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    /** Nothing here takes gestures away from the list (the pager does not swipe), so this changes nothing. */
    public void setGreedyTouchMode(boolean greedy) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        scaleRows();
    }

    /**
     * The chosen row jumps straight to its max value and every other Item row to its min, with no
     * animation as in the library; getCurrentProximityValue is never read, and the nearest row is
     * not snapped to the centre after a scroll.
     */
    private void scaleRows() {
        View centred = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            int distance = Math.abs((row.getTop() + row.getBottom()) / 2 - getHeight() / 2);
            if (row instanceof Item && distance < best) {
                best = distance;
                centred = row;
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (row instanceof Item) {
                Item item = (Item) row;
                if (row == centred) {
                    item.onScaleUpStart();
                    item.setScalingAnimatorValue(item.getProximityMaxValue());
                } else {
                    item.onScaleDownStart();
                    item.setScalingAnimatorValue(item.getProximityMinValue());
                }
            }
        }
    }

    public abstract static class Adapter extends RecyclerView.Adapter<WearableListView.ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        /**
         * This stub never calls this; the library calls it when the user taps above the first row.
         */
        void onTopEmptyRegionClick();
    }

    public interface Item {
        float getProximityMinValue();

        float getProximityMaxValue();

        float getCurrentProximityValue();

        void setScalingAnimatorValue(float value);

        void onScaleUpStart();

        void onScaleDownStart();
    }
}
