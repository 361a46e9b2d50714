/*
 * Device picker whose two lists are reloaded whole from BluetoothConnectManager on every manager
 * or link event. Row buttons come back through DeviceActionListener: connect uses connectTo for a
 * bonded device and connect for the rest, and disconnect sets the manual-stop flag first. The
 * connect listener is added in onCreate and removed in onDestroy, and state 3 on any device closes
 * the screen with RESULT_OK.
 */
package com.sz.easyway.ewaylink;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import bluetooth.connect.BluetoothConnectManager;
import bluetooth.connect.BluetoothDeviceClient;
import bluetooth.connect.BluetoothStateListener;
import bluetooth.connect.ConnectStateListener;

/**
 * The device list: the bonded and the discovered devices, each row with connect or disconnect,
 * and a scan button. A device that reaches state 3 closes the list with RESULT_OK.
 */
public class BTClientActivity extends Activity implements BluetoothStateListener, DeviceAdapter.DeviceActionListener {
    private BluetoothConnectManager manager;
    private DeviceAdapter bondedAdapter;
    private DeviceAdapter discoveredAdapter;
    private Button scanButton;

    private ConnectStateListener connectListener = new ConnectStateListener() {
        @Override
        public void onStateChanged(BluetoothDeviceClient device, int state) {
            // Every state change reloads both lists, so rows show the right connect or disconnect
            // action.
            refreshDevices();
            if (state == 3) {
                // setResult must come before finish for the caller to receive RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void onBleConnect(BluetoothDeviceClient device) {
        }

        @Override
        public void onBleDisconnect(BluetoothDeviceClient device) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_client);
        manager = BluetoothConnectManager.getInstance();

        bondedAdapter = new DeviceAdapter(this);
        bondedAdapter.enableActions();
        bondedAdapter.setListener(this);
        ((ListView) findViewById(R.id.list_bonded)).setAdapter(bondedAdapter);

        discoveredAdapter = new DeviceAdapter(this);
        discoveredAdapter.enableActions();
        discoveredAdapter.setListener(this);
        ((ListView) findViewById(R.id.list_discovered)).setAdapter(discoveredAdapter);

        scanButton = findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles: it starts discovery or cancels a running one, and its label
                // follows onDiscoveryStarted and onDiscoveryFinished.
                if (!manager.isDiscovering()) {
                    manager.startDiscovery();
                } else {
                    manager.cancelDiscovery();
                }
            }
        });

        // Listeners are registered before the first reload and discovery, so no found-device event
        // is missed.
        manager.setListener(this);
        manager.addConnectListener(connectListener);
        refreshDevices();
        manager.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        manager.removeConnectListener(connectListener);
    }

    private void refreshDevices() {
        bondedAdapter.setDevices(manager.getBondedDevices());
        discoveredAdapter.setDevices(manager.getDiscoveredDevices());
    }

    @Override
    public void onConnectClick(BluetoothDeviceClient device) {
        // BluetoothDeviceClient defines no equals of its own, so contains checks for the very
        // object the bonded list holds.
        if (manager.getBondedDevices().contains(device)) {
            manager.connectTo(device.getAddress());
        } else {
            manager.connect(device.getAddress());
        }
    }

    @Override
    public void onDisconnectClick(BluetoothDeviceClient device) {
        // Set before disconnect() so the flag is already in place when the 0 report arrives.
        manager.setManualStop(true);
        device.disconnect();
    }

    /**
     * All device and adapter events share the same full reload of both lists.
     */
    @Override
    public void onBondedDeviceAdded(BluetoothDeviceClient device) {
        refreshDevices();
    }

    @Override
    public void onDeviceBonded(String mac) {
        refreshDevices();
    }

    @Override
    public void onDeviceRemoved(BluetoothDeviceClient device) {
        refreshDevices();
    }

    @Override
    public void onDeviceUnbonded(BluetoothDeviceClient device) {
        refreshDevices();
    }

    @Override
    public void onDeviceFound(BluetoothDeviceClient device) {
        refreshDevices();
    }

    @Override
    public void onAdapterOff() {
        refreshDevices();
    }

    @Override
    public void onAdapterOn() {
        refreshDevices();
    }

    @Override
    public void onScanModeChanged() {
    }

    @Override
    public void onDiscoveryStarted() {
        scanButton.setText(R.string.scan_stop);
    }

    @Override
    public void onDiscoveryFinished() {
        scanButton.setText(R.string.scan_start);
    }
}
