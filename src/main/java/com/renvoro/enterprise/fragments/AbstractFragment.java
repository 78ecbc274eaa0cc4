/*
 * Base class for the agent's fragments. A subclass inflates its root into mFragmentView and then
 * calls super.onCreateView, which runs customizeView to apply the enforced customization policy's
 * background and text colors. The host activity or context is captured as an
 * OnFragmentInteractionListener on attach and cleared on detach. The fire helpers forward events
 * only while a listener is set. The string constants are tokens sent as the first element of the
 * interaction data array.
 */
package com.renvoro.enterprise.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.drawable.DiagonalDrawable;
import com.renvoro.enterprise.policy.CustomizationPolicyHandler;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.util.List;

/**
 * Abstract base fragment that applies the customization policy to its view.
 * The parent activity must implement the {@link OnFragmentInteractionListener} interface.
 */
public abstract class AbstractFragment extends Fragment {
    private static final Logger mLogger = Logger.getLogger(AbstractFragment.class);

    /**
     * Tokens sent as data[0] in onFragmentInteraction; extra elements carry arguments, such as the
     * description string that follows show-web-view.
     */
    public static final String FRAGMENT_INTERACTION_SHOW_WEB_VIEW = "show-web-view";
    public static final String FRAGMENT_INTERACTION_VALUE_USER_UNENROLLED = "User un-enrolled";
    public static final String FRAGMENT_INTERACTION_EULA_ACCEPTED = "EULA accepted";
    public static final String FRAGMENT_INTERACTION_EULA_DECLINED = "EULA declined";
    public static final String FRAGMENT_INTERACTION_EULA_DOWNLOADED = "EULA downloaded";
    public static final String FRAGMENT_INTERACTION_ENROLLMENT_STARTED = "Enrollment started";
    public static final String FRAGMENT_INTERACTION_ENROLLMENT_COMPLETED = "Enrollment completed";
    public static final String FRAGMENT_INTERACTION_ENROLLMENT_FAILED = "Enrollment failed";
    public static final String FRAGMENT_INTERACTION_INSTALL_SERVER_CERT = "Install Server Certificate";

    private OnFragmentInteractionListener mListener;
    /**
     * Package-private so subclasses can assign it before calling super.onCreateView; customizeView
     * logs and returns while it is null.
     */
    View mFragmentView;

    /**
     * The event is dropped silently when no listener is attached, for example after onDetach.
     */
    void fireOnFragmentInteraction(String... data) {
        if (mListener != null) {
            mListener.onFragmentInteraction(data);
        }
    }

    void fireOnStatusUpdate(boolean result, String title, Integer messageId) {
        if (mListener != null) {
            mListener.onStatusUpdate(result, title, messageId);
        }
    }

    /**
     * With no policy, the background is a DiagonalDrawable of background_dark and the default
     * gray. With a policy, it is a solid color from the policy's background property, defaulting
     * to #CCCCCC. The text color comes from the policy or #141414. A missing '#' is prepended to
     * each color, and a value that fails to parse is logged while the default color is kept.
     */
    public void customizeView() {
        if (mFragmentView == null) {
            mLogger.info("Unable to customize the view, view in NULL");
            return;
        }

        EnforcedPolicy policy = APIFactory.getPropertyStore().getEnforcedCustomizationPolicy();

        String textColorHex;
        Drawable drawable;

        String defaultBackgroundColorHex = "#CCCCCC";

        // The defaults are parsed first, so a later parse failure leaves these values in place.
        int backgroundColor = Color.parseColor(defaultBackgroundColorHex);
        // textColorHex is assigned inline so that it still holds the default when there is no
        // policy.
        int textColor = Color.parseColor(textColorHex = "#141414");

        if (policy == null) {
            drawable = new DiagonalDrawable(ContextCompat.getColor(RenvoroAgent.getAppContext(), R.color.background_dark), backgroundColor);
        } else {
            textColorHex = policy.getPropertyValue(CustomizationPolicyHandler.CUSTOMIZATION_TEXT_COLOR, textColorHex);

            String backgroundColorHex = policy.getPropertyValue(CustomizationPolicyHandler.CUSTOMIZATION_BACKGROUND_COLOR, defaultBackgroundColorHex);
            // Policy values may omit the hash, so "336699" becomes "#336699" before parsing.
            if (!backgroundColorHex.startsWith("#")) {
                backgroundColorHex = "#" + backgroundColorHex;
            }

            try {
                backgroundColor = Color.parseColor(backgroundColorHex);
            } catch(Exception e) {
                mLogger.error(String.format("Unable to parse the customization background color: %s", backgroundColorHex));
            }

            // When parsing fails, a solid ColorDrawable is still built, using the default gray.
            drawable = new ColorDrawable(backgroundColor);
        }

        mFragmentView.setBackground(drawable);

        // This applies to both the default and the policy text color; for example, "FF0000"
        // becomes "#FF0000".
        if (!textColorHex.startsWith("#")) {
            textColorHex = "#" + textColorHex;
        }

        try {
            textColor = Color.parseColor(textColorHex);
        } catch(Exception e) {
            mLogger.error(String.format("Unable to parse the customization text color: %s", textColorHex));
        }

        List<TextView> labels = getCustomizableLabels();

        if (labels != null) {
            for (TextView label : labels) {
                label.setTextColor(textColor);
            }
        }
    }

    public OnFragmentInteractionListener getOnFragmentInteractionListener() {
        return mListener;
    }

    /**
     * A host that does not implement OnFragmentInteractionListener fails the attach with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }

    }
    
    /**
     * Same cast as the Activity overload, for the Context-based attach callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, and mListener is set again
        // by onAttach each time the fragment reattaches.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses ignore this return value and return their own mFragmentView; the call matters
        // here because it runs customizeView.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        customizeView();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fire helpers become no-ops once the fragment is detached.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     *
     */
    public interface OnFragmentInteractionListener {
        /**
         * data[0] is one of the FRAGMENT_INTERACTION tokens; any further elements are arguments
         * for it.
         */
        void onFragmentInteraction(String[] data);
        void onStatusUpdate(boolean result, String title, Integer messageId);
    }

    void showErrorMessage(final int messageId) {
        // Posts to the UI thread, so it can be called from a background thread; requireActivity
        // throws if the fragment is not attached.
        requireActivity().runOnUiThread(
                () -> Utilities.showErrorMessage(getActivity(),
                getString(messageId)));
    }

    private List<TextView> getCustomizableLabels() {
        return null;
    }
}
