/*
 * Callbacks the manager fires for adapter on and off, scan-mode changes, discovery start and end,
 * and devices found, removed, bonded or unbonded.
 */
package bluetooth.connect;

public interface BluetoothStateListener {
    void onBondedDeviceAdded(BluetoothDeviceClient device);
    void onDeviceBonded(String mac);
    void onDeviceRemoved(BluetoothDeviceClient device);
    void onDeviceUnbonded(BluetoothDeviceClient device);
    void onDeviceFound(BluetoothDeviceClient device);
    void onAdapterOff();
    void onAdapterOn();

    void onScanModeChanged();
    void onDiscoveryStarted();
    void onDiscoveryFinished();
}
