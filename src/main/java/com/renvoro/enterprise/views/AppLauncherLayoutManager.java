/*
 * Lays out a RecyclerView as one vertical column of full-width rows and scrolls it vertically.
 * onLayoutChildren scraps the attached views and restacks rows from the first child's current top
 * down to the bottom padding edge. scrollVerticallyBy shifts the rows, reruns that layout, and
 * clamps the result at both edges. The constructor turns a comma-separated justification string
 * into vertical and horizontal Gravity values.
 */
package com.renvoro.enterprise.views;

import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renvoro.enterprise.utils.Utilities;

import java.util.HashMap;

public class AppLauncherLayoutManager extends RecyclerView.LayoutManager {
    /**
     * Both parsers share this table, and either parser accepts any of its keys.
     */
    private static HashMap<String, Integer> _justificationLookup = new HashMap<String, Integer>(6) {{
        put("Top",    Gravity.TOP);
        put("Middle", Gravity.CENTER_VERTICAL);
        put("Bottom", Gravity.BOTTOM);
        put("Left",   Gravity.LEFT);
        put("Center", Gravity.CENTER_HORIZONTAL);
        put("Right",  Gravity.RIGHT);
    }};

    private int mFirstPosition = 0;
    private float mScale;
    private int mSpanCount;
    private int mHorizontalAlignment;
    private int mVerticalAlignment;

    public AppLauncherLayoutManager(float scale, String justification, int spanCount) {
        super();

        mScale = scale;
        mHorizontalAlignment = parseHorizontal(justification);
        mVerticalAlignment = parseVertical(justification);
        mSpanCount = spanCount;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 5);
        return params;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    /**
     * Moves the rows by dy and lays them out again from the first row's new top, which brings in
     * the rows below the bottom edge. The first row stops at the top padding, and the last item's
     * row at the bottom edge.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        // A negative dy scrolls up. The clamp stops the first row at the top padding: with zero
        // padding, a first top of -120 and dy of -200, dy becomes -120.
        dy = Math.max(dy, getDecoratedTop(getChildAt(0)) - getPaddingTop());
        offsetChildrenVertical(-dy);
        onLayoutChildren(recycler, state);
        View last = getChildAt(getChildCount() - 1);
        // Gap is the empty space below the last row, capped by how far the first row sits above
        // the top padding. With a last bottom of 900 in a 1000 px view and a first top of -300,
        // gap is 100, so the rows move down 100 and the reported scroll shrinks by 100.
        int gap = Math.min(getHeight() - getPaddingBottom() - getDecoratedBottom(last), getPaddingTop() - getDecoratedTop(getChildAt(0)));
        if (getPosition(last) == state.getItemCount() - 1 && gap > 0) {
            offsetChildrenVertical(gap);
            dy -= gap;
        }
        return dy;
    }

    /**
     * This method is responsible for laying out all of the items in the view.
     *
     * @param recycler Recycler of views
     * @param state    Current state of layout
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        final int topBound = getHeight() - getPaddingBottom();
        int childBottom;
        int childLeft = getPaddingLeft();
        int childRight = getWidth() - getPaddingRight();

        View child = null;
        if (getChildCount() > 0) {
            child = getChildAt(0);
        }

        // The top is read before scrapping, so a re-layout keeps the current scroll offset.
        int childTop = child == null ? getPaddingTop() : child.getTop();

        detachAndScrapAttachedViews(recycler);

        int itemCount = state.getItemCount();

        for (int i = 0; (i + mFirstPosition) < itemCount; i++) {
            // topBound is the bottom edge. With 1000 px of space and 300 px rows, rows start at 0,
            // 300, 600 and 900.
            if (childTop >= topBound) {
                break;
            }
            View scrap = recycler.getViewForPosition(mFirstPosition + i);
            addView(scrap, i);
            measureChildWithMargins(scrap, 0, 0);

            childBottom = childTop + getDecoratedMeasuredHeight(scrap);
            layoutDecorated(scrap, childLeft, childTop, childRight, childBottom);
            childTop = childBottom;
        }
    }

    /**
     * Reads the part after the comma, so "Middle,Center" gives CENTER_HORIZONTAL; a null, empty,
     * one-part or unknown value gives LEFT.
     */
    static Integer parseHorizontal(String justification) {
        if (!Utilities.isNullOrEmpty(justification)) {
            String[] parts = justification.split(",");
            if (parts.length > 1 && _justificationLookup.containsKey(parts[1].trim())) {
                return _justificationLookup.get(parts[1].trim());
            }
        }

        return Gravity.LEFT;
    }

    /**
     * Reads the part before the comma, so "Middle,Center" gives CENTER_VERTICAL; a null, empty or
     * unknown value gives TOP.
     */
    static Integer parseVertical(String justification) {
        if (!Utilities.isNullOrEmpty(justification)) {
            String[] parts = justification.split(",");
            if (parts.length > 0 && _justificationLookup.containsKey(parts[0].trim())) {
                return _justificationLookup.get(parts[0].trim());
            }
        }

        return Gravity.TOP;
    }
}
