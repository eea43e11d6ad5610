// Stand-in for the Wearable UI library's GridViewPager: instead of one page at a time it lays out
// every page of its adapter at once, row under row, each page a fragment in a container of its
// own, so every page can be seen and tapped without swiping. A row wraps after two pages, each
// line half the pager's height, and the pager scrolls. Pages are built once it is attached to its
// window, and again on setAdapter and notifyDataSetChanged while attached.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class GridViewPager extends ScrollView {
    private final LinearLayout lines;
    private FragmentGridPagerAdapter adapter;
    private final List<Fragment> pages = new ArrayList<>();

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        lines = new LinearLayout(context);
        lines.setOrientation(LinearLayout.VERTICAL);
        addView(lines, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < lines.getChildCount(); i++) {
            lines.getChildAt(i).getLayoutParams().height = MeasureSpec.getSize(heightMeasureSpec) / 2;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        this.adapter = adapter;
        adapter.pager = this;
        buildPages();
    }

    public FragmentGridPagerAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        buildPages();
    }

    void buildPages() {
        if (adapter == null || !isAttachedToWindow()) {
            return;
        }
        FragmentTransaction transaction = adapter.fragmentManager.beginTransaction();
        for (Fragment page : pages) {
            transaction.remove(page);
        }
        pages.clear();
        lines.removeAllViews();
        for (int row = 0; row < adapter.getRowCount(); row++) {
            LinearLayout line = null;
            for (int column = 0; column < adapter.getColumnCount(row); column++) {
                if (column % 2 == 0) {
                    line = new LinearLayout(getContext());
                    lines.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getHeight() / 2));
                }
                FrameLayout container = new FrameLayout(getContext());
                container.setId(View.generateViewId());
                line.addView(container, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                Fragment page = adapter.getFragment(row, column);
                transaction.add(container.getId(), page);
                pages.add(page);
            }
        }
        transaction.commitAllowingStateLoss();
        adapter.fragmentManager.executePendingTransactions();
    }
}
