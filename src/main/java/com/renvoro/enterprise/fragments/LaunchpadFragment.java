/*
 * Shows the app launcher grid in a RecyclerView fed by LaunchpadAdapter. Column and row counts
 * come from the RecyclerView's measured size and a cell size. The cell size is built from a 48dp
 * icon scaled by the policy's percentage and by 480/densityDpi, plus the text line height and the
 * decoration spacing. The policy's "Vertical, Horizontal" justification maps to Gravity values,
 * and Bottom reverses the layout. refreshLaunchpad runs on resume, on swipe and after
 * customization. It passes the current counts and alignments to the adapter and toggles the
 * not-compliant notice.
 */
package com.renvoro.enterprise.fragments;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.adapters.LaunchpadAdapter;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.ComplianceAPI;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.policy.CustomizationPolicyHandler;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;
import com.renvoro.enterprise.utils.ViewUtilities;

import java.util.HashMap;
import java.util.Locale;

public class LaunchpadFragment extends AbstractFragment {
    /**
     * Compared case-insensitively in customizeLayout; when the policy value matches it, the
     * alignment fields are left unchanged.
     */
    private static final String _defaultJustifySetting = "Top, Left";
    private static final Logger mLogger = Logger.getLogger(LaunchpadFragment.class);

    /**
     * These are computed when the class loads, so the RenvoroAgent app context must exist before
     * the first use.
     */
    public static final float _iconDim = ViewUtilities.dpToPx(48f, RenvoroAgent.getAppContext());
    /**
     * Extra space added below each row in the row-height calculation.
     */
    private static final int _bottomMargin = ViewUtilities.dpToPx(4f, RenvoroAgent.getAppContext());
    private static final DisplayMetrics _displayMetrics = RenvoroAgent.getAppContext().getResources().getDisplayMetrics();
    /**
     * Height of one line of text at the default TextPaint size, used for the label under each
     * icon.
     */
    private static final float _textHeight;

    /**
     * Example: 480/densityDpi gives 1.0 at 480 dpi and 2.0 at 240 dpi, so the icon term grows on
     * lower-density screens.
     */
    public static float _screenRatioScale;
    private static final HashMap<String, Integer> _justificationLookup;

    /**
     * Policy percentage divided by 100; it is reset to 1.0 at the start of each customizeLayout.
     */
    private float mCustomizedScale = 1.0f;
    private LaunchpadAdapter mLaunchpadAdapter;

    private int mHorizontalAlignment = Gravity.LEFT;
    private int mVerticalAlignment = Gravity.TOP;
    /**
     * Replaced in onCreateView by the margin_small dimension; it counts twice per cell because
     * SpacesItemDecoration pads every side.
     */
    private int mDecorationSize = 8;
    /**
     * Placeholder of 1 row and 3 columns until customizeLayout measures the view.
     */
    private int mPageRowCount;
    private int mPageColumnCount;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mNotCompliantText;
    private RecyclerView mRecyclerView;

    static {
        TextPaint textPaint = new TextPaint();
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Line height is bottom minus top, plus the extra leading between lines.
        _textHeight = fontMetrics.bottom - fontMetrics.top + fontMetrics.leading;

        // Lookup is case-sensitive and holds both vertical and horizontal words, so "Left, Top"
        // parses to vertical LEFT and horizontal TOP.
        _justificationLookup = new HashMap<String, Integer>(6) {{
            put("Top", Gravity.TOP);        // 0x30
            put("Middle", Gravity.CENTER_VERTICAL);     // 0x10
            put("Bottom", Gravity.BOTTOM);     // 0x50, see customizeLayout
            put("Left", Gravity.LEFT);           // 0x03
            put("Center", Gravity.CENTER_HORIZONTAL);   // 0x01
            put("Right", Gravity.RIGHT);       // 0x05
        }};

        _screenRatioScale = 480f / _displayMetrics.densityDpi;
    }

    public static LaunchpadFragment newInstance() {
        return new LaunchpadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_launchpad, container, false);

        mSwipeRefreshLayout = mFragmentView.findViewById(R.id.apps_swipe);
        mNotCompliantText = mFragmentView.findViewById(R.id.not_compliant_view);

        // A pull-to-refresh gesture runs the same refresh as onResume.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            refreshLaunchpad();
        });

        mRecyclerView = mFragmentView.findViewById(R.id.apps_view);
        mDecorationSize = requireActivity().getResources().getDimensionPixelSize(R.dimen.margin_small);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(mDecorationSize));

        mLaunchpadAdapter = new LaunchpadAdapter();
        mPageRowCount = 1;
        mPageColumnCount = 3;
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), mPageColumnCount));
        mRecyclerView.setAdapter(mLaunchpadAdapter);

        // Posted so that customizeView runs after layout, when the RecyclerView's measured width
        // and height are non-zero.
        mFragmentView.post(this::customizeView);

        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLaunchpad();
    }

    private int calculateNumberOfColumns(float scale) {
        // Example: at 480 dpi, _iconDim is 144px and the ratio is 1. At scale 1 with 8px
        // decoration, a cell is 144+16=160px wide, so a 1080px-wide view gives 6 columns.
        int widthOfIcon = (int) (_iconDim * scale * _screenRatioScale) + (mDecorationSize * 2);

        // Integer division floors the result, and it is 0 when the view is narrower than one cell;
        // the caller raises that to 1.
        return (mRecyclerView.getMeasuredWidth() / widthOfIcon);
    }

    private int calculateNumberOfRows(float scale) {
        // Example: a 144px icon and a 15px text height at scale 1 give 159, plus 16 for decoration
        // and 12 for the bottom margin, so a cell is 187px tall. A 1600px-tall view then fits 8
        // rows. This count can be 0.
        int heightOfIcon = (int) (_iconDim * scale * _screenRatioScale + (_textHeight * scale)) + (mDecorationSize * 2) + _bottomMargin;
        return  (mRecyclerView.getMeasuredHeight() / heightOfIcon);
    }

    // Shows the not-compliant notice when the device is not compliant.
    private void checkCompliance() {
        // Does nothing until onCreateView has found the notice view.
        if (mNotCompliantText != null) {
            mNotCompliantText.setVisibility(ComplianceAPI.isDeviceCompliant() ? View.GONE : View.VISIBLE);
        }
    }

    private void refreshLaunchpad() {
        if (mLaunchpadAdapter != null && mSwipeRefreshLayout != null) {
            // Posted to the layout's queue. The refresh spinner is shown, refreshApps runs with
            // the current counts and alignments, and the spinner is hidden again once it returns.
            mSwipeRefreshLayout.post(
                    () -> {
                        mSwipeRefreshLayout.setRefreshing(true);
                        mLaunchpadAdapter.refreshApps(mPageColumnCount, mPageRowCount, mHorizontalAlignment, mVerticalAlignment);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
            );
        }

        mRecyclerView.invalidate();
        checkCompliance();
    }

    @Override
    public void customizeView() {
        // Base colors are applied first. The layout manager is then replaced with one built from
        // the new column count, and the refresh passes the new counts to the adapter.
        super.customizeView();
        RecyclerView.LayoutManager layoutManager = customizeLayout();
        mRecyclerView.setLayoutManager(layoutManager);
        refreshLaunchpad();
    }

    private RecyclerView.LayoutManager customizeLayout() {
        EnforcedPolicy policy = APIFactory.getPropertyStore().getEnforcedCustomizationPolicy();
        // Reset so that removing the policy, or a bad percentage, falls back to 100%.
        mCustomizedScale = 1.0f;
        String justify = _defaultJustifySetting;
        if (policy != null) {
            justify = policy.getPropertyValue(CustomizationPolicyHandler.CUSTOMIZATION_APP_LAUNCHER_ICON_JUSTIFICATION, _defaultJustifySetting);
            if (Utilities.isNullOrEmpty(justify)) {
                justify = _defaultJustifySetting;
            }

            String percentage = "100";
            // An empty or missing value falls back to "100".
            percentage = policy.getPropertyValue(CustomizationPolicyHandler.CUSTOMIZATION_APP_LAUNCHER_ICON_SCALE, percentage);
            if (Utilities.isNullOrEmpty(percentage)) {
                percentage = "100";
            }

            try {
                // "150" gives 1.5. A non-integer such as "1.5" or "abc" throws, is logged, and
                // leaves the scale at 1.0.
                mCustomizedScale = Integer.parseInt(percentage) / (float) 100;
            } catch (java.lang.NumberFormatException e) {
                mLogger.error(String.format(Locale.US, "Parsed illegal value for %s of: %s", CustomizationPolicyHandler.CUSTOMIZATION_APP_LAUNCHER_ICON_SCALE, percentage));
            }
        }

        // Uses the scale just computed, which is why it runs after the policy block.
        mPageRowCount = calculateNumberOfRows(mCustomizedScale);
        // At least one column, however large or negative the scale.
        mPageColumnCount = Math.max(1, calculateNumberOfColumns(mCustomizedScale));

        // GridLayoutManager is a LinearLayoutManager, which allows setReverseLayout below.
        LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(), mPageColumnCount);

        // The default string skips parsing; any other value sets both alignments, with unknown
        // parts falling back to TOP and LEFT.
        if (!justify.equalsIgnoreCase(_defaultJustifySetting)) {
            mVerticalAlignment = parseVertical(justify);
            mHorizontalAlignment = parseHorizontal(justify);

            if (mVerticalAlignment == Gravity.BOTTOM) {
                // Bottom is realized by laying items out from the end, so the grid fills from the
                // bottom up.
                layoutManager.setReverseLayout(true);
            }
        }

        return layoutManager;
    }

    /**
     * Reads the trimmed second comma part; for example, "Bottom, Right" gives RIGHT. A missing
     * part or an unknown word gives LEFT.
     */
    static Integer parseHorizontal(@NonNull String justify) {
        if (!Utilities.isNullOrEmpty(justify)) {
            String[] parts = justify.split(",");
            if (parts.length > 1) {
                String horizontal = parts[1].trim();
                if (_justificationLookup.containsKey(horizontal)) {
                    return _justificationLookup.get(horizontal);
                }
            }
        }

        return Gravity.LEFT;
    }

    /**
     * Reads the trimmed first comma part; for example, "Middle, Center" gives CENTER_VERTICAL. An
     * unknown word gives TOP.
     */
    static Integer parseVertical(@NonNull String justify) {
        if (!Utilities.isNullOrEmpty(justify)) {
            String[] parts = justify.split(",");
            if (parts.length > 0) {
                String vertical = parts[0].trim();
                if (_justificationLookup.containsKey(vertical)) {
                    return _justificationLookup.get(vertical);
                }
            }
        }

        return Gravity.TOP;
    }

    /**
     * Adds the same space on all four sides of each item, so neighbouring icons end up 2*space
     * apart, matching the doubled decoration in the size calculations.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private final int space;

        SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            outRect.top = space;
        }
    }
}
