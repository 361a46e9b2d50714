/*
 * Feeds an AdapterView with one row per Bluetooth device client, showing its name, address, a
 * state label and one action button. The adapter keeps its own list, which setDevices refills and
 * clearDevices empties; each asks attached views to redraw. When tapped, each row's button reads
 * the device state and forwards a connect or disconnect request to the registered
 * DeviceActionListener. Connect requests go out only after enableActions has been called.
 */
package com.sz.easyway.ewaylink;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import bluetooth.connect.BluetoothDeviceClient;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {
    private Context context;
    /**
     * Owned by the adapter: setDevices copies entries in rather than keeping the caller's list, so
     * later changes to that list do not show until setDevices runs again.
     */
    private ArrayList<BluetoothDeviceClient> devices;
    /**
     * Starts false and only enableActions sets it; nothing here turns it back off. While false,
     * idle devices get no connect button.
     */
    private boolean actionsEnabled = false;
    private DeviceActionListener listener;

    public void clearDevices() {
        devices.clear();
        notifyDataSetChanged();
    }

    public DeviceAdapter(Context context) {
        this.context = context;
        devices = new ArrayList<BluetoothDeviceClient>();
    }

    /**
     * Returns null for positions at or past the end, and getView checks for that before binding.
     * The lock on the string literal is the same one setDevices takes, because equal literals are
     * one interned object.
     */
    @Override
    public BluetoothDeviceClient getItem(int position) {
        synchronized ("DeviceAdapter") {
            if (position < devices.size()) {
                return devices.get(position);
            }
        }
        return null;
    }

    public void enableActions() {
        this.actionsEnabled = true;
    }

    public void setListener(DeviceActionListener listener) {
        this.listener = listener;
    }

    /**
     * Clears and refills the list under the shared lock, then notifies outside it; an empty
     * argument leaves the list empty.
     */
    public void setDevices(ArrayList<BluetoothDeviceClient> devices) {
        synchronized ("DeviceAdapter") {
            this.devices.clear();
            for (int i = 0; i < devices.size(); i++) {
                this.devices.add(devices.get(i));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        DeviceViewHolder holder;

        // A recycled row already carries its holder in its tag, so findViewById runs only once per
        // inflated row.
        if (row != null) {
            holder = (DeviceViewHolder) row.getTag();
        } else {
            row = View.inflate(context, R.layout.adapter_device, null);
            holder = new DeviceViewHolder();
            row.setTag(holder);

            holder.nameView = row.findViewById(R.id.txt_name);
            holder.macView = row.findViewById(R.id.txt_mac);
            holder.stateView = row.findViewById(R.id.tv_state);
            holder.actionButton = row.findViewById(R.id.btn_disconnect);
        }

        // Use getItem(position) to get the appropriate data item.
        final BluetoothDeviceClient device = getItem(position);
        if (device != null) {
            // Fill views with data
            String deviceName = device.getName();
            String deviceMac = device.getAddress();

            holder.nameView.setText(deviceName);
            holder.macView.setText(deviceMac);

            int deviceState = device.getState();
            // State 3 offers disconnect and states 1 and 2 hide the button. Every other value
            // offers connect only when actions are enabled, and clears the state label.
            switch (deviceState) {
                case 3:
                    // connected
                    holder.actionButton.setText(R.string.bt_disp_disconnect);
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.stateView.setText(R.string.bt_disp_connected);
                    break;
                case 1:
                case 2:
                    // connecting
                    holder.stateView.setText(R.string.title_connecting);
                    holder.actionButton.setVisibility(View.GONE);
                    break;
                default:
                    if (actionsEnabled) {
                        holder.actionButton.setText(R.string.bt_disp_state_connect);
                        holder.actionButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.actionButton.setVisibility(View.GONE);
                    }
                    holder.stateView.setText("");
                    break;
            }
        }

        // The click handler reads the state again when tapped instead of using the state at bind
        // time, so it acts on the device's current state. States 1 and 2, or a missing listener,
        // do nothing.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    int deviceState = device.getState();
                    switch (deviceState) {
                        case 3:
                            listener.onDisconnectClick(device);
                            break;
                        case 1:
                        case 2:
                            break;
                        default:
                            if (actionsEnabled)
                                listener.onConnectClick(device);
                            break;
                    }
                }
            }
        });

        return row;
    }

    public interface DeviceActionListener {
        void onConnectClick(BluetoothDeviceClient device);

        void onDisconnectClick(BluetoothDeviceClient device);
    }

    /**
     * Caches the four child views of one row so rebinding a recycled row skips the lookups.
     */
    class DeviceViewHolder {
        TextView nameView;
        TextView macView;
        TextView stateView;
        Button actionButton;
    }

}
