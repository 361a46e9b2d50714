/*
 * Callback interface through which BluetoothDeviceClient reports its link states and the raw GATT
 * connect and disconnect events.
 */
package bluetooth.connect;

/**
 * Link callbacks of a BluetoothDeviceClient, on the main thread. States: 0 none, 2 connecting,
 * 3 connected, 4 connect failed, 5 link lost.
 */
public interface ConnectStateListener {
    void onStateChanged(BluetoothDeviceClient device, int state);

    void onBleConnect(BluetoothDeviceClient device);

    void onBleDisconnect(BluetoothDeviceClient device);
}
