/*
 * Lets the user create, edit, delete and show as QR codes a list of provisioning configurations,
 * kept as JSON in shared preferences. onCreate loads the list and then shows the list fragment,
 * which is built once over that list. Picking an entry opens a new configuration fragment, whose
 * callbacks update, delete and validateName change the list, persist it at once and set
 * updateList. goBack pops the fragment stack and, when back at the list, pushes the changed list
 * into the list fragment. From the list, the home button leaves for the kiosk or main activity;
 * elsewhere it steps back.
 */
package com.renvoro.enterprise.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.data.model.ProvisioningConfiguration;
import com.renvoro.enterprise.fragments.ProvisioningConfigurationFragment;
import com.renvoro.enterprise.fragments.ProvisioningConfigurationQRFragment;
import com.renvoro.enterprise.fragments.ProvisioningConfigurationsListFragment;
import com.renvoro.enterprise.utils.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ProvisioningActivity extends AbstractCoreActivity
        implements ProvisioningConfigurationsListFragment.FragmentProvisioningListListener,
        ProvisioningConfigurationFragment.FragmentProvisioningConfigurationListener {

    /**
     * Holds the configuration fragment shown most recently; it is replaced on each launch, and
     * update, delete and validateName act on it.
     */
    private ProvisioningConfigurationFragment mConfigFragment;
    private ProvisioningConfigurationsListFragment mConfigListFragment;
    private ArrayList<ProvisioningConfiguration> configList;
    /**
     * Set when the list changed under a configuration fragment; goBack hands the list to the list
     * fragment once and then clears the flag.
     */
    private boolean updateList = false;
    private static Logger mLogger = Logger.getLogger(ProvisioningActivity.class);

    @Override
    public void onFragmentInteraction(String[] args) {
    }

    /**
     * A fresh fragment is made on each call; a null position means the configuration is not yet in
     * the list.
     */
    private ProvisioningConfigurationFragment getConfigFragment(ProvisioningConfiguration config, Integer position) {
        mLogger.info("Getting new instance of Config Fragment");
        mConfigFragment = ProvisioningConfigurationFragment.newInstance(config, position);
        return mConfigFragment;
    }

    /**
     * Built once over configList, so loadData must already have run; later changes reach it
     * through updateData in goBack.
     */
    private ProvisioningConfigurationsListFragment getConfigListFragment() {
        if (mConfigListFragment == null) {
            mLogger.info("Getting new instance of Config List");
            mConfigListFragment = ProvisioningConfigurationsListFragment.newInstance(configList);
        }
        return mConfigListFragment;
    }

    private ProvisioningConfigurationQRFragment getConfigQRFragment(String jsonString) {
        mLogger.info("Getting new instance of QR Fragment");
        return ProvisioningConfigurationQRFragment.newInstance(jsonString);
    }

    private void goBack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack only queues the pop, so the count read next still includes the entry being
        // removed; a count of two is treated as being back at the list.
        fragmentManager.popBackStack();
        if (fragmentManager.getBackStackEntryCount() == 2) {
            setTitle(R.string.provisioning_title);
            if (updateList) {
                mConfigListFragment.needsUpdate = true;
                mConfigListFragment.updateData(configList);
                updateList = false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provisioning);
        setTitle(R.string.provisioning_title);
        Toolbar toolbar = findViewById(R.id.provisioning_toolbar);
        setSupportActionBar(toolbar);
        // The list must be loaded before getConfigListFragment below builds the fragment over it.
        loadData();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        showFragment(getConfigListFragment(), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SCREEN_ORIENTATION_LOCKED keeps whatever orientation the screen has on resume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public void loadData() {
        // load the list of provisioning configurations, or create a new one
        SharedPreferences sharedPreferences = getSharedPreferences("provisioningList", MODE_PRIVATE);
        // Gson returns null for a null string, for example on first run when nothing is stored,
        // and the list then starts empty.
        String jsonString = sharedPreferences.getString("list", null);
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic ArrayList<ProvisioningConfiguration>
        // type, which erasure would otherwise lose.
        Type configType = new TypeToken<ArrayList<ProvisioningConfiguration>>() {
        }.getType();
        configList = gson.fromJson(jsonString, configType);

        if (configList == null) {
            configList = new ArrayList<>();
        }
        mLogger.info(String.format("Loaded %s configurations", configList.size()));
    }

    public void saveList() {
        mLogger.info(String.format("Saving provisioning list, size: %s", configList.size()));
        SharedPreferences sharedPreferences = getSharedPreferences("provisioningList", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String jsonString = gson.toJson(configList);
        editor.putString("list", jsonString);
        // apply writes to disk asynchronously, while the in-memory preferences update at once.
        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the home button leaves the list or goes back to the previous fragment
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // From the list, home closes this screen and starts the kiosk activity when the system
            // is in lock task mode, or the main activity otherwise.
            if (mConfigListFragment.isVisible()) {
                finish();
                Intent intent;
                if (((ActivityManager)RenvoroAgent.getAppContext().getSystemService(Context.ACTIVITY_SERVICE)).isInLockTaskMode()) {
                    mLogger.debug("Going back to COSU activity");
                    intent = new Intent(this, CosuActivity.class);
                } else {
                    mLogger.debug("Going back to main activity");
                    intent = new Intent(this, MainActivity.class);
                }
                // NEW_TASK with CLEAR_TASK starts the target in a fresh task and removes the
                // activities left in the old one; overridePendingTransition(0, 0) drops the switch
                // animation.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(0, 0);
            } else {
                goBack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void launchConfiguration(ProvisioningConfiguration current, Integer givenPosition) {
        showFragment(getConfigFragment(current, givenPosition), false);
    }

    @Override
    public void update(ProvisioningConfiguration current, Integer givenPosition) {
        // A null position appends the entry. With three stored configurations it lands at index 3,
        // the fragment is told that position and receives the entry as its config argument.
        if (givenPosition == null) {
            // create a new configuration and add it to the list
            configList.add(current);
            mConfigFragment.setPosition(configList.size()-1);
            mLogger.info(String.format(
                "Creating new configuration %s at position %s",
                current.getName(), configList.size()-1));
            Bundle bundle = new Bundle();
            bundle.putParcelable("config", current);
            mConfigFragment.setArguments(bundle);
        } else {
            // An out-of-range position returns without changing, saving or flagging the list.
            if (givenPosition >= configList.size()) {
                return;
            }
            mLogger.info(String.format("Updating configuration %s at position %s", current.getName(), givenPosition));
            configList.set(givenPosition, current);
            mConfigFragment.setPosition(givenPosition);
        }
        // Every accepted change is saved at once and flagged for the list fragment on the way
        // back.
        updateList = true;
        saveList();
    }

    @Override
    public void delete(Integer givenPosition) {
        // A null position means nothing was stored, so only the fragment is popped; an
        // out-of-range position does nothing.
        if (givenPosition == null) {
            // the configuration wasn't committed
            goBack();
        } else if (givenPosition < configList.size()) {
            // the configuration was committed, need to remove from list and update
            mLogger.info(String.format("Deleting configuration at position %s", givenPosition));
            updateList = true;
            // intValue() selects remove(int), which removes by index; passing the Integer would
            // call remove(Object) and look for an equal element instead.
            configList.remove(givenPosition.intValue());
            saveList();
            goBack();
        }
    }

    @Override
    public boolean validateName(String s, Integer position) {
        // Names compare case-insensitively, so "Lab" clashes with a stored "lab". A new entry is
        // checked against all names; an edited one is checked against all but its own index.
        if (position == null) {
            mLogger.info(String.format("Validating new name: %s", s));
            // creating new configuration, need to make sure name is unique
            for (ProvisioningConfiguration conf : configList) {
                if (conf.getName().toLowerCase().equals(s.toLowerCase())) {
                    mConfigFragment.showNameError();
                    return false;
                }
            }
        } else {
            mLogger.info(String.format("Validating name change: %s", s));
            // validate name change for existing configuration
            for (int i = 0; i < configList.size(); i++){
                // i != position unboxes position, so renaming entry 2 to its own name in a
                // different case passes.
                if (configList.get(i).getName().toLowerCase().equals(s.toLowerCase()) &&
                        i != position) {
                    mConfigFragment.showNameError();
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    void toggleCOSUMode(boolean disable) {

    }

    @Override
    public void showQRCode(String s) {
        showFragment(getConfigQRFragment(s), false);
    }
}
