/*
 * Binds a list of provisioning configurations to RecyclerView rows, showing each entry's name,
 * Wi-Fi SSID and, when present, its enrollment ID, and reports a tap as the row's position. The
 * list given to the constructor is kept by reference, so the caller owns it and must notify the
 * adapter after changing it. Each holder captures the listener at creation, so
 * setOnItemClickListener has to be called before rows are created for taps to reach it.
 */
package com.renvoro.enterprise.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvoro.enterprise.R;
import com.renvoro.enterprise.data.model.ProvisioningConfiguration;

import java.util.ArrayList;

public class ProvisioningConfigsAdapter extends RecyclerView.Adapter<ProvisioningConfigsAdapter.ProvisioningConfigViewHolder> {
    /**
     * Read only in onCreateViewHolder; holders made earlier keep the listener they were given.
     */
    private OnItemClickListener mListener;

    public static class ProvisioningConfigViewHolder extends RecyclerView.ViewHolder {
        public TextView name, wifiSSID, enrollmentId, enrollmentLbl, enrollmentExtraLbl;

        public ProvisioningConfigViewHolder(@NonNull View itemView, final OnItemClickListener listener) {
            super(itemView);
            name = itemView.findViewById(R.id.provisioning_item_name);
            wifiSSID = itemView.findViewById(R.id.provisioning_item_wifiSSID);
            enrollmentId = itemView.findViewById(R.id.provisioning_item_enrollmentId);
            enrollmentLbl = itemView.findViewById(R.id.provisioning_item_enrollment_id);
            enrollmentExtraLbl = itemView.findViewById(R.id.provisioning_item_enrollment_id_extra);

            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    // Looked up at tap time, so a recycled holder reports the row it shows now;
                    // taps that arrive while there is no position are dropped.
                    int position = getAdapterPosition();

                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemClick(position);
                    }
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    private ArrayList<ProvisioningConfiguration> mConfigsList;

    public ProvisioningConfigsAdapter(ArrayList<ProvisioningConfiguration> configsList) {
        mConfigsList = configsList;
    }

    @NonNull
    @Override
    public ProvisioningConfigViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.provisioning_configuration_item, parent, false);
        return new ProvisioningConfigViewHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ProvisioningConfigViewHolder holder, int position) {
        ProvisioningConfiguration currentItem = mConfigsList.get(position);
        holder.name.setText(currentItem.getName());
        holder.wifiSSID.setText(currentItem.getWifiSSID());

        // Expects a non-null ID; an empty one hides the value and both of its labels.
        if (currentItem.getEnrollmentId().length() == 0) {
            holder.enrollmentLbl.setVisibility(View.GONE);
            holder.enrollmentExtraLbl.setVisibility(View.GONE);
            holder.enrollmentId.setVisibility(View.GONE);
        } else {
            // A recycled holder may come with them hidden.
            holder.enrollmentLbl.setVisibility(View.VISIBLE);
            holder.enrollmentExtraLbl.setVisibility(View.VISIBLE);
            holder.enrollmentId.setVisibility(View.VISIBLE);
            holder.enrollmentId.setText(currentItem.getEnrollmentId());
        }
    }

    @Override
    public int getItemCount() {
        // Reads the caller's list directly, so its current size is reported.
        return mConfigsList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
