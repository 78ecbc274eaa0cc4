/*
 * Builds the launchpad grid. refreshApps turns the whitelist of the first enforced
 * app-restrictions policy into launchable entries and pads them with one shared blank entry
 * according to the requested alignment and gravity. It then reads text color and icon scale from
 * the customization policy and notifies the RecyclerView. onBindViewHolder draws each entry with
 * that color and a scaled copy of its icon, and a tap on a non-blank tile starts its package's
 * launch activity. Binding reads the approvedApps, mTextColor and mIconScale that refreshApps last
 * set, so the grid stays empty until refreshApps has run.
 */
package com.renvoro.enterprise.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.ComplianceAPI;
import com.renvoro.enterprise.beans.AppInfo;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.fragments.LaunchpadFragment;
import com.renvoro.enterprise.policy.CustomizationPolicyHandler;
import com.renvoro.enterprise.policy.RestrictionsPolicyHandler;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;
import com.renvoro.enterprise.utils.ViewUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * Extends RecyclerView.Adapter to create {@link RecyclerView.ViewHolder} objects as required by
 * the recycler view.
 */
public class LaunchpadAdapter extends RecyclerView.Adapter<LaunchpadAdapter.ViewHolder> {

    private static Logger mLogger = Logger.getLogger(LaunchpadAdapter.class);

    /** Current application's package. */
    private static String _enablerPackage = RenvoroAgent.getAppContext().getPackageName();

    /**
     * Used to populate app listings with blank icons/labels and to keep the app list's length a
     * multiple of the number of columns.
     */
    private static final AppInfo _blankAppInfo = new AppInfo();
    static {
        // Runs on class load, so RenvoroAgent's application context must already exist; this one
        // instance fills every padding slot and onClick recognises it by identity.
        _blankAppInfo.label = " ";
        _blankAppInfo.icon = RenvoroAgent.getAppContext().getResources().getDrawable(R.drawable.blank_app);
    }

    /**
     * Set by refreshApps from the customization policy, falling back to #141414.
     */
    private int mTextColor;

    /**
     * Apps that users should not access from the launchpad, even when whitelisted.
     */
    private HashSet<String> _appsHiddenInRelease = new HashSet<>(Arrays.asList("com.android.providers.settings",
            "com.renvoro.enterprise",
            "com.renvoro.enterprise.debug"));

    /**
     * Rebuilt on each refresh: whitelisted apps in policy order, with blank entries inserted as
     * padding.
     */
    private ArrayList<AppInfo> approvedApps = new ArrayList<>();

    // Scaling/sizing constants and such
    private float mIconScale = 1.5f;
    private PackageManager mPackageManager;

    public LaunchpadAdapter() {
        this.mPackageManager = RenvoroAgent.getAppContext().getPackageManager();
    }

    /**
     * columns must be positive, as it is used as a divisor; alignment is matched against
     * Gravity.LEFT, RIGHT and CENTER_HORIZONTAL, gravity against TOP, BOTTOM and CENTER_VERTICAL,
     * and other values leave the list without padding.
     */
    public void refreshApps(int columns, int rows, int alignment, int gravity) {
        // Cleared first, so a refresh never keeps entries or padding from the previous one.
        approvedApps.clear();

        ArrayList<String> whitelistedApps = new ArrayList<>();
        EnforcedPolicy aeRestrictions;

        // Gather AE's policies
        ArrayList<EnforcedPolicy> aePolicies = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_APP_RESTRICTIONS);
        // Only the first enforced policy is read; with none, the whitelist stays empty.
        aeRestrictions = ((aePolicies == null) || aePolicies.isEmpty()) ? null : aePolicies.get(0);

        if (aeRestrictions != null) {
            int appCount = aeRestrictions.getPropertyIntValue(RestrictionsPolicyHandler.KEY_KIOSK_WHITELIST_COUNT, 0);

            if (appCount > 0) {
                String whitelistApp;
                for (int i = 0; i < appCount; i++) {
                    // The package key is a format pattern filled with each index from 0 to
                    // count-1; empty values are skipped without stopping the loop.
                    whitelistApp = aeRestrictions.getPropertyValue(String.format(Locale.US, RestrictionsPolicyHandler.KEY_KIOSK_WHITELIST_APP_PACKAGE, i), "");
                    if (!Utilities.isNullOrEmpty(whitelistApp)) {
                        whitelistedApps.add(whitelistApp);
                    }
                }
            }

        }

        // Debug builds also list "Settings" in the launchpad.
        String appPackage = RenvoroAgent.getAppContext().getPackageName();
        if (!Utilities.isNullOrEmpty(appPackage)) {
            if (appPackage.endsWith(".debug")) {
                // Not added a second time if the policy already lists it.
                if (!whitelistedApps.contains("com.android.settings")) {
                    whitelistedApps.add("com.android.settings");
                }
            }
        }

        // Grab details for each allowed app
        if (ComplianceAPI.isDeviceCompliant() && !whitelistedApps.isEmpty()) {
            for (String packageName : whitelistedApps) {
                if (!shouldHideApp(packageName)) {
                    // Packages that are not installed or have no launcher activity give a null
                    // intent and are left out.
                    Intent intent = mPackageManager.getLaunchIntentForPackage(packageName);

                    if (intent != null) {
                        ResolveInfo resolveInfo = mPackageManager.resolveActivity(intent, 0);

                        if (resolveInfo != null) {
                            AppInfo appInfo = new AppInfo();

                            appInfo.label = resolveInfo.loadLabel(mPackageManager);
                            appInfo.packageName = packageName;
                            appInfo.icon = resolveInfo.loadIcon(mPackageManager);

                            approvedApps.add(appInfo);
                        }
                    }
                }
            }
        }

        int numApps = approvedApps.size();
        int horizontalPadding = 0; // extraApp cols to add at beginning & end
        int remainingToPad = 0;

        final int totalTileSlots = (columns * rows);
        if (approvedApps.size() < totalTileSlots) { // not enough for full screen
            // Index where the last, partial row starts; e.g. 7 apps in 3 columns gives 6.
            int previousColMultiple = (approvedApps.size() / columns) * columns;
            // Apps in the partial row, counted only when the apps fill more than one row; e.g. 7
            // apps in 3 columns gives 1, while 2 apps gives 0.
            remainingToPad = approvedApps.size() > columns ? numApps % columns : 0;

            // half of remainingToPad is added to the beginning and end
            horizontalPadding = remainingToPad / 2;

            // pad for odd numbers
            if ((remainingToPad % 2) > 0) {
                // So horizontalPadding rounds up: 1 leftover app gives 1, and 3 give 2.
                horizontalPadding += 1;
            }

            // Reused as the partial row's app count, with a full last row or an empty list
            // counting as columns; e.g. 7 in 3 gives 1, and 6 in 3 gives 3.
            remainingToPad = (approvedApps.size() % columns) > 0 ? (approvedApps.size() % columns) : columns;

            // for top or bottom gravity pad the last row according to the horizontal alignment
            if (gravity != Gravity.CENTER_VERTICAL) {
                if (gravity == Gravity.TOP || gravity == Gravity.BOTTOM) {
                    switch (alignment) {
                        // right-aligned: pad the last row before its apps
                        case Gravity.RIGHT:
                            while ((approvedApps.size() % columns) != 0) {
                                // E.g. 7 apps in 3 columns gets two blanks at index 6, making 9
                                // entries with the last app in the row's right-hand slot.
                                approvedApps.add(previousColMultiple, _blankAppInfo);
                            }
                            break;
                        // left-aligned: nothing to pad
                        case Gravity.LEFT:
                            break;
                        case Gravity.CENTER_HORIZONTAL:
                            // Blanks placed before the partial row, rounded down; e.g. 5 apps in 4
                            // columns gives (4-1)/2 = 1 blank at index 4, and 7 apps in 4 gives 0.
                            // A list that fills whole rows gets columns/2 blanks at its end.
                            int leadingAppCount = columns - (approvedApps.size() % columns);
                            leadingAppCount /= 2; // split horizontal remainder across from each end
                            if (leadingAppCount > 0) {
                                for (int i = 0; i < leadingAppCount; i++) {
                                    approvedApps.add(previousColMultiple, _blankAppInfo);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else { // vertical Gravity
                // Count of full rows, taken as at least one, so an empty or single-row list is
                // placed like one row.
                int appColCount = approvedApps.size() / columns;
                int appRowCount = Math.max(appColCount, 1);
                // Blank rows above the apps are half the free rows, rounded down, then turned into
                // a slot count; e.g. 5 rows with 2 full rows gives (5-2)/2 = 1 row, which is 3
                // blanks in 3 columns.
                int extraApps = (rows - appRowCount) / 2;
                extraApps *= columns; // save extraApps for insertion count into col

                // now we fill the horizontal gaps and update the extraApps
                switch (alignment) {
                    case Gravity.LEFT:
                        if (horizontalPadding > 0) {
                            // The partial row takes one of the blank rows, when there is one.
                            extraApps = Math.max(extraApps - columns, 0);
                            // Filler blanks for the partial row go at this index, past the top
                            // blanks and the first horizontalPadding entries.
                            previousColMultiple = extraApps + horizontalPadding;
                        }
                        // Top blanks go in at index 0, pushing every app down by extraApps slots.
                        for (int i = 0; i < extraApps; i++) {
                            approvedApps.add(0, _blankAppInfo);
                        }
                        if (horizontalPadding > 0) {
                            while ((approvedApps.size() % columns) != 0) {
                                approvedApps.add(previousColMultiple, _blankAppInfo);
                            }
                        }
                        break;
                    case Gravity.RIGHT:
                        // E.g. 7 apps, 3 columns, 5 rows: 3 - 3 + (3 - 1) = 2 blanks at the front
                        // give rows [blank, blank, app], [app, app, app], [app, app, app]; with 6
                        // apps it is 3 + 0 = 3, one blank row on top.
                        int leadingAppCount = extraApps;
                        if (horizontalPadding > 0) {
                            leadingAppCount -= columns;
                            int remainingApps = columns - horizontalPadding;
                            leadingAppCount += remainingApps;
                        } else {
                            leadingAppCount += (columns - remainingToPad);
                        }
                        for (int i = 0; i < leadingAppCount; i++) {
                            approvedApps.add(0, _blankAppInfo);
                        }
                        break;
                    case Gravity.CENTER_HORIZONTAL:
                        int leadingCenteredAppCount = extraApps;
                        if (horizontalPadding > 0) {
                            // removeExtra col fill, when there is a blank row to take it from
                            leadingCenteredAppCount = Math.max(leadingCenteredAppCount - columns, 0);
                            // Then half of the slots the partial row leaves free go before it.
                            leadingCenteredAppCount += (columns - horizontalPadding) / 2;
                        } else {
                            leadingCenteredAppCount += (columns - remainingToPad) / 2;
                        }
                        // Index just past the partial row's apps, where its trailing blanks go;
                        // e.g. 7 apps, 3 columns, 5 rows: 1 leading blank, insert point 2, and one
                        // blank there make the first row [blank, app, blank].
                        int insertPoint = leadingCenteredAppCount + (horizontalPadding > 0 ? horizontalPadding : remainingToPad);
                        for (int i = 0; i < leadingCenteredAppCount; i++) {
                            approvedApps.add(0, _blankAppInfo);
                        }
                        while ((approvedApps.size() % columns) != 0) {
                            approvedApps.add(insertPoint, _blankAppInfo);
                        }
                        break;
                }
            }
        } // end approvedApps < total tile slots

        // Gather customization policy details
        EnforcedPolicy customizationPolicy = APIFactory.getPropertyStore().getEnforcedCustomizationPolicy();
        // Default used when there is no policy or its value cannot be parsed.
        String hexColor = "#141414";
        int colorInt = Color.parseColor(hexColor);

        if (customizationPolicy != null) {
            hexColor = customizationPolicy.getPropertyValue(CustomizationPolicyHandler.CUSTOMIZATION_TEXT_COLOR, "#141414");
        }

        // Make sure there is a leading # in the AABBCC color
        if (!hexColor.startsWith("#")) {
            // E.g. a policy value of 112233 becomes #112233, the form Color.parseColor expects for
            // hex.
            hexColor = String.format("#%s", hexColor);
        }

        mTextColor = colorInt;
        try {
            // An unparsable value throws IllegalArgumentException, and the default set just above
            // stays.
            mTextColor = Color.parseColor(hexColor);
        } catch (IllegalArgumentException e) {
            mLogger.error(String.format(Locale.US, "Unable to parse customization text color: %s", hexColor));
        }

        // Reset on every refresh, so without a policy icons return to their base size instead of
        // keeping an earlier policy's scale.
        mIconScale = 1.0f;
        if (customizationPolicy != null) {
            String iconScale = customizationPolicy.getPropertyValue(CustomizationPolicyHandler.CUSTOMIZATION_APP_LAUNCHER_ICON_SCALE, "100");
            if (Utilities.isNullOrEmpty(iconScale)) {
                iconScale = "100";
            }

            try {
                // The policy gives a percentage, e.g. 150 becomes 1.5; a non-number keeps 1.0.
                mIconScale = (Integer.parseInt(iconScale) / 100.0f);
            } catch (NumberFormatException e) {
                mLogger.error(String.format(Locale.US, "Parsed illegal value for %s of: %s", CustomizationPolicyHandler.CUSTOMIZATION_APP_LAUNCHER_ICON_SCALE, iconScale));
            }
        }

        // All tiles are rebound, since the list, color and scale may all have changed.
        notifyDataSetChanged();
    } // end refreshApps

    /**
     * Hides null or empty names, this app's own package and the fixed hidden set; any other
     * package is shown.
     */
    private boolean shouldHideApp(String packageName) {
        boolean retVal = true;

        if (!Utilities.isNullOrEmpty(packageName)) {
            if (packageName.equals(_enablerPackage)) {
                // Always hide the Enabler App
                retVal = true;
            } else if (_appsHiddenInRelease.contains(packageName)) {
                // Always hide the hidden in release apps
                retVal = true;
            } else {
                retVal = false;
            }
        }

        return retVal;
    }

    @Override
    public int getItemCount() {
        return approvedApps.size();
    }

    @Override
    public void onBindViewHolder(LaunchpadAdapter.ViewHolder holder, int position) {
        AppInfo appInfo = approvedApps.get(position);
        holder.mTextView.setText(appInfo.label.toString());
        holder.mTextView.setTextColor(mTextColor);

        // Icons are square, each side being _iconDim times the policy scale times the screen
        // ratio, truncated to whole pixels; e.g. 48 * 1.5 * 1.0 gives 72.
        int scaledHeight = (int) (LaunchpadFragment._iconDim * mIconScale * LaunchpadFragment._screenRatioScale);
        int scaledWidth = (int) (LaunchpadFragment._iconDim * mIconScale * LaunchpadFragment._screenRatioScale);

        // A new scaled bitmap is made on every bind, blank entries included.
        Bitmap appIcon = ViewUtilities.getBitmapFromDrawable(appInfo.icon);
        Bitmap resized = Bitmap.createScaledBitmap(appIcon, scaledWidth, scaledHeight, true);
        Drawable scaledDrawable = new BitmapDrawable(
                RenvoroAgent.getAppContext().getResources(),
                resized);

        holder.mImageView.setImageDrawable(scaledDrawable);
    }

    @Override
    public LaunchpadAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Create a new view.
        View tileView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.launchpad_tile_item, parent, false);

        return new ViewHolder(tileView);
    }

    /**
     * Provides a reference to the type of views that you are using (custom ViewHolder).
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView mTextView;
        ImageView mImageView;

        ViewHolder(View v) {
            super(v);
            mTextView = v.findViewById(R.id.app_label);
            mImageView = v.findViewById(R.id.app_icon);
            // The holder is its own click listener, so a tap reaches onClick below.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition(); // gets item position
            // A holder with no current adapter position ignores the tap.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            Context context = view.getContext();
            AppInfo appInfo = approvedApps.get(position);
            String packageName = "";

            // Padded app can be casted as blank app
            if (appInfo == _blankAppInfo) { return; }

            if (context != null && appInfo != null) {
                PackageManager packageManager = context.getPackageManager();
                packageName = appInfo.packageName.toString();
                // The launch intent is looked up again at tap time; if none exists, nothing
                // starts.
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    context.startActivity(intent);
                }
            }
        }
    }
}
