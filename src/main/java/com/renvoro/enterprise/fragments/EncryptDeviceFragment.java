/*
 * Screen shown when device encryption is required, drawn on a dark/light diagonal background. It
 * offers three buttons: exit finishes the host activity; skip stores skipEncryption=true in the
 * private "provisioning" preferences and then starts SetupManagementActivity for a result; encrypt
 * starts the system's encryption flow. It extends Fragment directly, so no customization policy or
 * interaction listener is involved.
 */
package com.renvoro.enterprise.fragments;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.activities.SetupManagementActivity;
import com.renvoro.enterprise.drawable.DiagonalDrawable;
import com.renvoro.enterprise.utils.Logger;

/**
 * This Fragment is shown when Device Encryption is required.
 */

public class EncryptDeviceFragment extends Fragment {
    private static final Logger mLogger = Logger.getLogger(EncryptDeviceFragment.class);

    public EncryptDeviceFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_encrypt_device, container, false);
        // Colors are resolved from the application context rather than from the fragment's own
        // context.
        int darkColor = ContextCompat.getColor(RenvoroAgent.getAppContext(), R.color.background_dark);
        int brightColor = ContextCompat.getColor(RenvoroAgent.getAppContext(), R.color.background_light);
        Drawable drawable = new DiagonalDrawable(darkColor, brightColor);
        view.setBackground(drawable);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Button closeButton = view.findViewById(R.id.button_exit);
        // Exit closes the whole host activity, not just this fragment.
        closeButton.setOnClickListener(v -> requireActivity().finish());

        Button skipButton = view.findViewById(R.id.button_skip);
        skipButton.setOnClickListener(v -> {
            mLogger.info("Skipping encryption");
            // MODE_PRIVATE keeps the file private to this app; apply writes asynchronously, so the
            // flag is committed in the background while the next activity starts.
            SharedPreferences provisioningPreferences = requireActivity().getSharedPreferences("provisioning", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = provisioningPreferences.edit();
            editor.putBoolean("skipEncryption", true);
            editor.apply();
            // Started from the fragment, so any result comes back through this fragment's
            // onActivityResult with request code 1003.
            startActivityForResult(
                    new Intent(getContext(), SetupManagementActivity.class),
                    1003);
        });

        Button encryptButton = view.findViewById(R.id.button_encrypt_device);
        encryptButton.setOnClickListener(v -> {
            Intent intent = new Intent();
            // ACTION_START_ENCRYPTION is the DevicePolicyManager intent action that opens the
            // system screen for encrypting storage.
            intent.setAction(DevicePolicyManager.ACTION_START_ENCRYPTION);
            startActivity(intent);
        });
    }
}
