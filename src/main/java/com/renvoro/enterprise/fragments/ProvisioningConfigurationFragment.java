/*
 * Shows one device-owner provisioning configuration as a form that switches between view and edit
 * modes, and turns the form into provisioning payloads. Values come in from a parcelable argument
 * or a scanned QR code and flow into the widgets. On save they are copied back into the model and
 * handed to the host activity through the listener. To provision, getProvisioningValues snapshots
 * the form into two Properties objects, which createNdefMessage serializes for an NFC push or
 * jsonFromProps turns into JSON for a QR code. hostUrl, the two Properties and the mode flags are
 * shared by these paths, so the snapshot must be built before either payload is produced.
 */
package com.renvoro.enterprise.fragments;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.data.model.ProvisioningConfiguration;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Implements the NFC callback so the system can pull the NDEF message from this fragment once
 * startNFCStuff has registered it.
 */
public class ProvisioningConfigurationFragment extends AbstractFragment implements NfcAdapter.CreateNdefMessageCallback
{
    /**
     * Callbacks the host activity must provide, since onAttach rejects any other host. A null
     * position stands for a configuration that has not been stored yet.
     */
    public interface FragmentProvisioningConfigurationListener
    {
        /**
         * Receives the pretty-printed JSON built by jsonFromProps.
         */
        void showQRCode(String payload);
        /**
         * Returning false aborts the save before any field is copied into the model, and the form
         * stays in edit mode.
         */
        boolean validateName(String name, Integer pos);
        /**
         * Called after the model has been filled from the form, while the form is still in edit
         * mode.
         */
        void update(ProvisioningConfiguration config, Integer pos);
        /**
         * Cancel on an unsaved configuration passes null; the confirmed delete dialog passes the
         * current position.
         */
        void delete(Integer pos);
    }

    private static final Logger mLogger = Logger.getLogger(ProvisioningConfigurationFragment.class);

    /**
     * The full URL is this prefix plus one of the three suffixes; save and scan compare whole URLs
     * against the constants below to pick a suffix.
     */
    private static final String PLAY_URL_PREFIX = "https://play.google.com/managed/downloadManagingApp?identifier=";
    private static final String SUFFIX_RELEASE = "avalanche";
    private static final String SUFFIX_EARLY_ACCESS = "avaearlyaccess";
    private static final String SUFFIX_ALPHA = "avaalpha";
    private static final String RELEASE_URL = PLAY_URL_PREFIX + SUFFIX_RELEASE;
    private static final String EARLY_ACCESS_URL = PLAY_URL_PREFIX + SUFFIX_EARLY_ACCESS;
    private static final String ALPHA_URL = PLAY_URL_PREFIX + SUFFIX_ALPHA;

    /**
     * Model behind the form; assigned only in onCreateView, either from the arguments or as a
     * fresh instance.
     */
    private ProvisioningConfiguration mConfig;
    private FragmentProvisioningConfigurationListener listener;

    // Form fields
    private EditText name;
    private EditText wifiSSID;
    private CheckBox wifiIsHidden;
    private EditText wifiPassword;
    private CheckBox autoEnrollEnabled;
    private EditText sdsAddress;
    private EditText enrollmentID;
    private EditText enrollmentPassword;

    // Buttons
    private Button scanProvisioningCodeBtn;
    private Button startNfcProvisioningBtn;
    private Button getQRCodeBtn;

    // Edit buttons
    private LinearLayout viewModeActions;
    private LinearLayout editModeActions;
    private Button editBtn;
    private Button saveBtn;
    private Button cancelBtn;
    private Button deleteBtn;

    /**
     * Snapshot of the provisioning values, rebuilt on every validate-and-start; while it is null,
     * both payload builders return null.
     */
    private Properties properties;
    /**
     * Admin extras for auto-enrollment, set to null whenever the auto-enroll box is unchecked or
     * the server or ID is empty.
     */
    private Properties extraProperties;
    private NfcAdapter adapter;

    /**
     * Tells onResume whether to re-register the NDEF push callback; set when the NFC dialog opens
     * and cleared by its cancel button.
     */
    private boolean inNfcMode = false;
    private boolean inEditMode = false;

    /**
     * Null until the configuration is stored; set by newInstance or setPosition.
     */
    private Integer position = null;

    /**
     * Full download URL used in payloads; the model keeps only its suffix, and release is the
     * default.
     */
    private String hostUrl = RELEASE_URL;

    /**
     * A null config leaves the arguments unset, which onCreateView treats as a new configuration
     * opened in edit mode.
     */
    public static ProvisioningConfigurationFragment newInstance(ProvisioningConfiguration mConfig, Integer position)
    {
        ProvisioningConfigurationFragment frag = new ProvisioningConfigurationFragment();
        frag.position = position;

        if(mConfig != null) {
            Bundle args = new Bundle();
            args.putParcelable("config", mConfig);
            frag.setArguments(args);
        }

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Every view is bound before loadConfiguration and processUI, which both touch these
        // widgets.
        mFragmentView = inflater.inflate(R.layout.fragment_provisioning_configuration, container, false);
        name = mFragmentView.findViewById(R.id.provisioning_name);
        wifiSSID = mFragmentView.findViewById(R.id.provisioning_wifiSSID);
        wifiIsHidden = mFragmentView.findViewById(R.id.provisioning_wifiIsHidden);
        wifiPassword = mFragmentView.findViewById(R.id.provisioning_wifiPassword);
        autoEnrollEnabled = mFragmentView.findViewById(R.id.provisioning_autoEnroll);
        sdsAddress = mFragmentView.findViewById(R.id.provisioning_sdsAddress);
        enrollmentID = mFragmentView.findViewById(R.id.provisioning_enrollmentID);
        enrollmentPassword = mFragmentView.findViewById(R.id.provisioning_enrollmentPassword);
        scanProvisioningCodeBtn = mFragmentView.findViewById(R.id.provisioning_scanToPopulate);
        startNfcProvisioningBtn = mFragmentView.findViewById(R.id.provisioning_startNfcProvisioning);
        getQRCodeBtn = mFragmentView.findViewById(R.id.provisioning_startQRProvisioning);

        viewModeActions = mFragmentView.findViewById(R.id.provisioning_viewModeActions);
        editModeActions = mFragmentView.findViewById(R.id.provisioning_editModeActions);
        editBtn = mFragmentView.findViewById(R.id.provisioning_editBtn);
        saveBtn = mFragmentView.findViewById(R.id.provisioning_saveBtn);
        cancelBtn = mFragmentView.findViewById(R.id.provisioning_cancelBtn);
        deleteBtn = mFragmentView.findViewById(R.id.provisioning_deleteBtn);

        if(getArguments() != null)
        {
            // loadConfiguration runs before processUI so that the restored auto-enroll box decides
            // which enrollment fields processUI enables.
            mConfig = getArguments().getParcelable("config");
            loadConfiguration();
            deleteBtn.setVisibility(View.VISIBLE);
            requireActivity().setTitle(mConfig.getName());
            mLogger.info(String.format("Loaded configuration: %s", mConfig.getName()));
        }
        else
        {
            mConfig = new ProvisioningConfiguration();
            // A new configuration opens straight into edit mode and hides delete, since nothing
            // has been stored yet.
            inEditMode = true;
            deleteBtn.setVisibility(View.GONE);
            requireActivity().setTitle(R.string.provisioning_config_title);
            mLogger.info("Loaded a new configuration");
        }
        processUI();

        // setup NFC provisioning
        adapter = NfcAdapter.getDefaultAdapter(getActivity());

        // The NFC button is hidden when there is no adapter, the adapter is off, or the API level
        // is above 28; onResume additionally disables it when the adapter is off.
        if(adapter == null || !adapter.isEnabled() || Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
        {
            startNfcProvisioningBtn.setVisibility(View.GONE);
        }

        // QR scanning
        PackageManager pm = mFragmentView.getContext().getPackageManager();
        // Scanning to populate needs a camera, so the button is hidden on devices without any
        // camera.
        if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
        {
            scanProvisioningCodeBtn.setVisibility(View.GONE);
        }

        // Listeners are attached after loading, so the setChecked call in loadConfiguration does
        // not fire the auto-enroll listener during setup.
        setupListeners();
        return mFragmentView;
    }

    /**
     * In edit mode the three enrollment fields follow the auto-enroll box; in view mode every
     * field is disabled whatever the box says, so the box listener cannot be triggered by the
     * user.
     */
    private void processUI()
    {
        mLogger.info(String.format("Processing UI, editMode: %s", inEditMode));
        if(inEditMode)
        {
            viewModeActions.setVisibility(View.GONE);
            editModeActions.setVisibility(View.VISIBLE);

            name.setEnabled(true);
            wifiSSID.setEnabled(true);
            wifiIsHidden.setEnabled(true);
            wifiPassword.setEnabled(true);
            autoEnrollEnabled.setEnabled(true);
            if(autoEnrollEnabled.isChecked())
            {
                sdsAddress.setEnabled(true);
                enrollmentID.setEnabled(true);
                enrollmentPassword.setEnabled(true);
            }
            else
            {
                sdsAddress.setEnabled(false);
                enrollmentID.setEnabled(false);
                enrollmentPassword.setEnabled(false);
            }
        }
        else
        {
            viewModeActions.setVisibility(View.VISIBLE);
            editModeActions.setVisibility(View.GONE);

            name.setEnabled(false);
            wifiSSID.setEnabled(false);
            wifiIsHidden.setEnabled(false);
            wifiPassword.setEnabled(false);
            autoEnrollEnabled.setEnabled(false);
            sdsAddress.setEnabled(false);
            enrollmentID.setEnabled(false);
            enrollmentPassword.setEnabled(false);
        }
    }

    /**
     * Copies the model into the widgets; cancel also uses it to throw away unsaved edits,
     * including a host URL taken from a scanned code.
     */
    private void loadConfiguration()
    {
        mLogger.info(String.format("Loading configuration: %s", mConfig.getName()));
        name.setText(mConfig.getName());
        wifiSSID.setText(mConfig.getWifiSSID());
        wifiIsHidden.setChecked(mConfig.isWifiIsHidden());
        wifiPassword.setText(mConfig.getWifiPassword());
        autoEnrollEnabled.setChecked(mConfig.isAutoEnroll());
        sdsAddress.setText(mConfig.getSdsAddress());
        enrollmentID.setText(mConfig.getEnrollmentId());
        enrollmentPassword.setText(mConfig.getEnrollmentPassword());

        // Rebuilds the full URL from the stored suffix, for example the alpha suffix gives exactly
        // ALPHA_URL, so the comparisons in save still match.
        this.hostUrl = PLAY_URL_PREFIX + mConfig.getHostUrl();

        // This only ever enables the fields; processUI, which runs after it, sets the final
        // enabled state.
        if(autoEnrollEnabled.isChecked())
        {
            sdsAddress.setEnabled(true);
            enrollmentID.setEnabled(true);
            enrollmentPassword.setEnabled(true);
        }
    }

    private void setupListeners()
    {
        mLogger.info("Setting up listeners");
        // Applies processUI's enrollment rule live while the box is toggled in edit mode.
        autoEnrollEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
            {
                sdsAddress.setEnabled(true);
                enrollmentID.setEnabled(true);
                enrollmentPassword.setEnabled(true);
            }
            else
            {
                sdsAddress.setEnabled(false);
                enrollmentID.setEnabled(false);
                enrollmentPassword.setEnabled(false);
            }
        });

        scanProvisioningCodeBtn.setOnClickListener((v) -> scanQRCode());

        startNfcProvisioningBtn.setOnClickListener((v) -> validateAndStart(true));

        getQRCodeBtn.setOnClickListener((v) -> validateAndStart(false));

        editBtn.setOnClickListener((v) -> {
            inEditMode = true;
            processUI();
        });

        // Save runs the local field checks first, then asks the host whether the name is
        // acceptable; only when both pass is the model overwritten and view mode restored.
        saveBtn.setOnClickListener((v) -> {
            if(validateFields())
            {
                if (listener.validateName(name.getText().toString(), this.position))
                {
                    mConfig.setName(name.getText().toString());
                    mConfig.setWifiSSID(wifiSSID.getText().toString());
                    mConfig.setWifiIsHidden(wifiIsHidden.isChecked());
                    mConfig.setWifiPassword(wifiPassword.getText().toString());
                    mConfig.setAutoEnroll(autoEnrollEnabled.isChecked());
                    mConfig.setSdsAddress(sdsAddress.getText().toString());
                    mConfig.setEnrollmentId(enrollmentID.getText().toString());
                    mConfig.setEnrollmentPassword(enrollmentPassword.getText().toString());

                    // Turns the full URL back into the stored suffix; anything other than the
                    // alpha or early-access URL is saved as release.
                    String url;
                    if(hostUrl.equals(ALPHA_URL)) url = SUFFIX_ALPHA;
                    else if(hostUrl.equals(EARLY_ACCESS_URL)) url = SUFFIX_EARLY_ACCESS;
                    else url = SUFFIX_RELEASE;
                    mConfig.setHostUrl(url);

                    // The host gets the updated model before the form leaves edit mode.
                    listener.update(mConfig, this.position);
                    inEditMode = false;
                    processUI();
                }
            }
        });

        // For a stored configuration, reloading from the model discards edits; for an unsaved one
        // the host is asked to drop it with a null position.
        cancelBtn.setOnClickListener((v) -> {
            if(this.position != null)
            {
                inEditMode = false;
                loadConfiguration();
                processUI();
            }
            else
            {
                listener.delete(null);
            }
        });

        // Deleting needs confirmation. The dialog cannot be cancelled by back or an outside touch,
        // so only its two buttons close it, and the negative button just dismisses it.
        deleteBtn.setOnClickListener((v) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.provisioning_config_delete_confirm_title);
            builder.setMessage(R.string.provisioning_config_delete_confirm_desc);

            builder.setNegativeButton(R.string.provisioning_config_cancel, null);
            builder.setPositiveButton(R.string.provisioning_config_delete, (dialog, which) -> {
                listener.delete(this.position);
            });

            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        });
    }

    /**
     * Both provisioning routes share validation and the snapshot. NFC only arms the callback, and
     * the message itself is built later, when the system asks for it.
     */
    private void validateAndStart(boolean isNfc)
    {
        if(validateFields())
        {
            getProvisioningValues();
            if(isNfc) startNFCStuff();
            else
            {
                String json = jsonFromProps();
                // jsonFromProps returns null only when no snapshot exists, which
                // getProvisioningValues has just ruled out.
                if(json != null)
                {
                    listener.showQRCode(json);
                }
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, showing its message; the Wi-Fi password
     * is optional, and the enrollment fields are required only with auto-enroll checked.
     */
    private boolean validateFields()
    {
        if(name.getText().length() == 0)
        {
            Utilities.showErrorMessage(getActivity(), getString(R.string.provisioning_config_name_required));
            return false;
        }

        if(wifiSSID.getText().length() == 0)
        {
            Utilities.showErrorMessage(getActivity(), getString(R.string.provisioning_config_wifi_ssid_required));
            return false;
        }

        if(autoEnrollEnabled.isChecked())
        {
            if(enrollmentID.getText().length() == 0)
            {
                Utilities.showErrorMessage(getActivity(), getString(R.string.provisioning_config_enrollment_id_required));
                return false;
            }

            if(enrollmentPassword.getText().length() == 0)
            {
                Utilities.showErrorMessage(getActivity(), getString(R.string.provisioning_config_enrollment_password_required));
                return false;
            }

            if(sdsAddress.getText().length() == 0)
            {
                Utilities.showErrorMessage(getActivity(), getString(R.string.provisioning_config_sds_address_required));
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the message by quoting the current name before the resource text, so a name Office
     * reads as "Office" followed by the description; only a cancel button is offered.
     */
    public void showNameError()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.provisioning_config_name_exists_title);
        builder.setMessage("\"" + name.getText().toString() + "\" " + getString(R.string.provisioning_config_name_exists_desc));
        builder.setNegativeButton(R.string.provisioning_config_cancel, null);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Lets the host supply a position after the first save; a null position is only stored, while
     * a real one reveals delete and retitles the screen with the model name.
     */
    public void setPosition(Integer position)
    {
        this.position = position;
        if(this.position != null)
        {
            mLogger.info(String.format("Updating position to: %s", position));
            deleteBtn.setVisibility(View.VISIBLE);
            requireActivity().setTitle(mConfig.getName());
        }
    }

    /**
     * The adapter is fetched again because NFC may have been switched off since the view was
     * created; if it is off or missing, nothing happens and no message is shown.
     */
    private void startNFCStuff()
    {
        // Setup NFC provisioning
        adapter = NfcAdapter.getDefaultAdapter(getActivity());

        if(adapter != null && adapter.isEnabled())
        {
            mLogger.info("Starting NFC Provisioning");
            adapter.setNdefPushMessageCallback(this, getActivity());
            inNfcMode = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.provisioning_config_nfc_dialog_title);
            builder.setMessage(R.string.provisioning_config_nfc_dialog_desc);
            // Cancelling unregisters the callback and clears the flag, so onResume will not arm it
            // again.
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                adapter.setNdefPushMessageCallback(null, getActivity());
                inNfcMode = false;
            });

            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * The scan result comes back through onActivityResult; forSupportFragment routes it to this
     * fragment rather than the activity.
     */
    private void scanQRCode()
    {
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt(getString(R.string.provisioning_config_scan_code_desc));
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    /**
     * Keys missing from the code leave their fields unchanged, except the hidden-network box and
     * the auto-enroll box, which fall back to false.
     */
    private void processScannedCode(String contents)
    {
        mLogger.info("Processing QR Code");
        // Gson throws here if the contents are not valid JSON or not a JSON object; the caller
        // catches it.
        JsonObject root = JsonParser.parseString(contents).getAsJsonObject();

        // get locked download URL
        if (root.has(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION))
        {
            String locationUrl = root.get(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION).getAsString();
            // Only the alpha and early-access URLs are kept as scanned; any other download
            // location becomes the release URL.
            if(locationUrl.equals(ALPHA_URL) || locationUrl.equals(EARLY_ACCESS_URL))
                this.hostUrl = locationUrl;
            else this.hostUrl = RELEASE_URL;
        }

        // Parse Wi-Fi settings
        if (root.has(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID))
        {
            String ssid = root.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID).getAsString();
            wifiSSID.setText(ssid);
        }
        if (root.has(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN))
        {
            boolean isHidden = root.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN).getAsBoolean();
            wifiIsHidden.setChecked(isHidden);
        }
        else
        {
            wifiIsHidden.setChecked(false);
        }

        if (root.has(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD))
        {
            String password = root.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD).getAsString();
            wifiPassword.setText(password);
        }

        // Get auto-enrollment settings
        if (root.has(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE))
        {
            // The extras must be a JSON object. The enrollment server key alone decides the
            // auto-enroll box, while the ID, password and name are still copied when that key is
            // absent.
            JsonObject extras = root.get(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE).getAsJsonObject();

            if (extras.has(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_SERVER))
            {
                autoEnrollEnabled.setChecked(true);
                sdsAddress.setText(extras.get(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_SERVER).getAsString());
            }
            else
            {
                autoEnrollEnabled.setChecked(false);
            }

            if(extras.has(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_ID))
            {
                enrollmentID.setText(extras.get(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_ID).getAsString());
            }

            if(extras.has(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_PWD))
            {
                enrollmentPassword.setText(extras.get(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_PWD).getAsString());
            }

            if(extras.has("com.renvoro.enterprise.extra.CONFIGURATION_NAME"))
            {
                name.setText(extras.get("com.renvoro.enterprise.extra.CONFIGURATION_NAME").getAsString());
            }
        }
        else
        {
            autoEnrollEnabled.setChecked(false);
        }
    }

    /**
     * Snapshots the form into properties and extraProperties; both are replaced on every call, so
     * values from an earlier run do not carry over.
     */
    private void getProvisioningValues()
    {
        mLogger.info("Formatting provisioning values");
        properties = new Properties();
        properties.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION, hostUrl);
        // The signature checksum and the component name of DeviceOwnerReceiver are the same
        // constants in every payload.
        properties.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM, "KmVqbcFZ3kRzVldxXPtwv6zf51SF3CTleq-6MKSZjh8=");
        properties.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, "com.renvoro.enterprise/com.renvoro.enterprise.receivers.DeviceOwnerReceiver");

        if(wifiSSID.getText().length() > 0)
        {
            // The SSID is wrapped in double quotes, so Office is stored as "Office"; jsonFromProps
            // strips them again for the QR payload.
            properties.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID, "\"" + wifiSSID.getText().toString() + "\"");
        }

        // The hidden key is written only when checked; an unchecked box leaves it out rather than
        // writing false.
        if(wifiIsHidden.isChecked())
        {
            properties.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN, "true");
        }

        // Any password selects WPA as the security type; an empty one selects NONE and omits the
        // password key.
        if(wifiPassword.getText().length() > 0)
        {
            properties.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD, wifiPassword.getText().toString());
            properties.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE, "WPA");
        }
        else
        {
            properties.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE, "NONE");
        }

        // The extras are built only with the auto-enroll box checked. Both the SDS address and the
        // enrollment ID must be non-empty, and the password is added only when non-empty.
        if(autoEnrollEnabled.isChecked() && this.sdsAddress.getText().length() > 0 && this.enrollmentID.getText().length() > 0)
        {
            extraProperties = new Properties();
            extraProperties.put(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_SERVER, this.sdsAddress.getText().toString());
            extraProperties.put(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_ID, this.enrollmentID.getText().toString());
            // The auto-enroll flag is always the string 1 whenever the extras exist.
            extraProperties.put(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_AUTO_ENROLL, "1");

            if(this.enrollmentPassword.getText().length() > 0)
            {
                extraProperties.put(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_PWD, this.enrollmentPassword.getText().toString());
            }
        }
        else
        {
            extraProperties = null;
        }
    }

    /**
     * Called by the system at push time. Returning null, when there is no snapshot or serializing
     * fails, sends nothing.
     */
    @Override
    public NdefMessage createNdefMessage(NfcEvent event)
    {
        if (properties != null)
        {
            if (extraProperties != null)
            {
                // The extras are written in Properties text format and stored as a single string
                // value under the extras-bundle key of the main properties.
                StringWriter sw = new StringWriter();
                try
                {
                    mLogger.info("Added admin extras bundle");
                    extraProperties.store(sw, "admin extras bundle");
                    // This adds the key to the shared snapshot; jsonFromProps later replaces it
                    // with a nested map, because extraProperties is non-null whenever this key was
                    // added.
                    properties.put(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, sw.toString());
                }
                catch(IOException ex)
                {
                    mLogger.error("Unable to build admin extras bundle");
                }
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try
            {
                properties.store(baos, "NFCProv");
                // The whole properties text becomes one MIME record of the managed provisioning
                // type.
                NdefRecord propertiesMessage = NdefRecord.createMime(
                        "application/com.android.managedprovisioning",
                        baos.toByteArray() );
                mLogger.info("Sent properties over NFC");
                return new NdefMessage(new NdefRecord[]{propertiesMessage});

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds a flat map from the snapshot and pretty-prints it with Gson; HashMap leaves the key
     * order unspecified.
     */
    private String jsonFromProps()
    {
        mLogger.info("Generating JSON from properties");
        if(properties == null) return null;
        else {
            Map<String, Object> payload = new HashMap<>();

            for(Object keyObj : properties.keySet())
            {
                // The SSID was stored with quotes, so "Office" becomes Office;
                // getProvisioningValues adds it only when non-empty, so both charAt calls have a
                // character to read.
                if (keyObj.equals(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID))
                {
                    String value = properties.getProperty((String) keyObj);
                    if (value.charAt(0) == '"' && value.charAt(value.length()-1) == '"')
                    {
                        value = value.substring(1, value.length()-1);
                    }

                    payload.put((String) keyObj, value);
                }
                else if(keyObj.equals(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN))
                {
                    // Only the exact string true becomes a JSON true; the key is present only when
                    // the box was checked.
                    boolean isTrue = properties.getProperty((String) keyObj).equals("true");
                    payload.put((String) keyObj, isTrue);
                }
                else
                {
                    payload.put((String) keyObj, properties.getProperty((String) keyObj));
                }
            }
            // The extras become a nested JSON object of strings, replacing any string form left by
            // createNdefMessage.
            if (extraProperties != null)
            {
                Map<String, String> addlProperties = new HashMap<>();
                for(String key : extraProperties.stringPropertyNames())
                {
                    addlProperties.put(key, extraProperties.getProperty(key));
                }
                payload.put(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, addlProperties);
            }

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            return gson.toJson(payload);
        }
    }

    /**
     * Re-registers or clears the NDEF callback according to inNfcMode, and enables the NFC button
     * only while the adapter exists and is on.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        if(nfcAdapter != null && nfcAdapter.isEnabled())
        {
            if (inNfcMode)
            {
                nfcAdapter.setNdefPushMessageCallback(this, getActivity());
            }
            else
            {
                nfcAdapter.setNdefPushMessageCallback(null, getActivity());
            }
            this.startNfcProvisioningBtn.setEnabled(true);
        }
        else
        {
            this.startNfcProvisioningBtn.setEnabled(false);
        }
    }

    /**
     * The host activity must implement the listener, because save, cancel, delete and the QR
     * button all call it.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if(context instanceof FragmentProvisioningConfigurationListener)
        {
            this.listener = (FragmentProvisioningConfigurationListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement FragmentProvisioningConfigurationListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Results with null or empty contents, such as a cancelled scan, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null && !Utilities.isNullOrEmpty(result.getContents()))
        {
            try {
                processScannedCode(result.getContents());
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                // Not a JSON object of strings: like a code without the keys, it sets nothing.
                mLogger.error(e);
            }
        }
    }
}
