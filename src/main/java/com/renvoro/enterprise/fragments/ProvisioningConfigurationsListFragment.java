/*
 * Shows a list of provisioning configurations with a count label and forwards taps to the host
 * activity. newInstance parcels the list into the arguments, and onCreateView reads it back and
 * hands that same list object to the adapter. onCreateView also wires row clicks and the
 * new-configuration button to the FragmentProvisioningListListener stored in onAttach. updateData
 * and onResume later refresh the adapter, which works only because the adapter and the fragment
 * share one list instance.
 */
package com.renvoro.enterprise.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvoro.enterprise.R;
import com.renvoro.enterprise.adapters.ProvisioningConfigsAdapter;
import com.renvoro.enterprise.data.model.ProvisioningConfiguration;
import com.renvoro.enterprise.utils.Logger;

import java.util.ArrayList;

public class ProvisioningConfigurationsListFragment extends AbstractFragment {
    private static final Logger mLogger = Logger.getLogger(ProvisioningConfigurationsListFragment.class);
    /**
     * Set from outside. While it is true, each onResume tells the adapter that its data changed.
     */
    public boolean needsUpdate = false;
    private ProvisioningConfigsAdapter mAdapter;
    /**
     * Starts empty and is replaced in onCreateView by the list from the arguments, when arguments
     * exist.
     */
    private ArrayList<ProvisioningConfiguration> mConfigsList = new ArrayList<>();
    /**
     * Assigned in onAttach and cleared in onDetach, so the click handlers reach the host only
     * while the fragment is attached.
     */
    private FragmentProvisioningListListener listener;

    private TextView recordsTxt;

    public ProvisioningConfigurationsListFragment() {
    }

    public static ProvisioningConfigurationsListFragment newInstance(ArrayList<ProvisioningConfiguration> param) {
        ProvisioningConfigurationsListFragment fragment = new ProvisioningConfigurationsListFragment();
        if (param != null) {
            Bundle args = new Bundle();
            args.putParcelableArrayList("list", param);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_provisioning_list, container, false);
        if (getArguments() != null) {
            mConfigsList = getArguments().getParcelableArrayList("list");
        }
        mLogger.info(String.format("Created configs list with %s items", this.mConfigsList == null ? 0 : this.mConfigsList.size()));

        recordsTxt = mFragmentView.findViewById(R.id.provisioning_list_records);
        // The label is the prefix string, a colon and the count, so three items give "<prefix>:
        // 3". An empty list shows the no-configs string instead.
        if (this.mConfigsList.size() > 0) {
            String tmp = getString(R.string.provisioning_list_configs) + ": " + this.mConfigsList.size();
            recordsTxt.setText(tmp);
        } else {
            recordsTxt.setText(R.string.provisioning_list_no_configs);
        }

        Button newConfigurationBtn = mFragmentView.findViewById(R.id.btn_new_configuration);
        // Passing null for both the configuration and the position tells the host that no existing
        // item was chosen.
        newConfigurationBtn.setOnClickListener(view -> listener.launchConfiguration(null, null));

        RecyclerView rv = mFragmentView.findViewById(R.id.configurationList);
        rv.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        mAdapter = new ProvisioningConfigsAdapter(mConfigsList);
        rv.setLayoutManager(llm);
        rv.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(position -> {
            mLogger.info(String.format("Clicked on item: %s", position));
            // The position indexes mConfigsList, the same list the adapter displays, so the item
            // passed on is the one tapped. The position is boxed into the Integer the listener
            // expects.
            listener.launchConfiguration(mConfigsList.get(position), position);
        });

        return mFragmentView;
    }

    /**
     * Puts the new list's items into the held list and refreshes the count label. Call it only
     * after onCreateView, because it uses the adapter and the label created there.
     */
    public void updateData(ArrayList<ProvisioningConfiguration> newList) {
        // The adapter holds this list, so the new items go into it.
        if (newList != this.mConfigsList) {
            this.mConfigsList.clear();
            this.mConfigsList.addAll(newList);
        }
        mLogger.info(String.format("Updating list, %s items", this.mConfigsList.size()));
        // notifyDataSetChanged redraws every row, because the code does not track which items
        // changed.
        this.mAdapter.notifyDataSetChanged();
        if (this.mConfigsList.size() > 0) {
            String tmp = getString(R.string.provisioning_list_configs) + ": " + this.mConfigsList.size();
            recordsTxt.setText(tmp);
        } else {
            recordsTxt.setText(R.string.provisioning_list_no_configs);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a redraw happens here and the list is not reloaded, so any changes must already be
        // in mConfigsList.
        if (needsUpdate) {
            mLogger.info(String.format("Updating list, %s items", this.mConfigsList.size()));
            this.mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time with a
        // RuntimeException, rather than later on the first click.
        if (context instanceof FragmentProvisioningListListener) {
            this.listener = (FragmentProvisioningListListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentProvisioningListListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public interface FragmentProvisioningListListener {
        void launchConfiguration(ProvisioningConfiguration config, Integer position);
    }
}
