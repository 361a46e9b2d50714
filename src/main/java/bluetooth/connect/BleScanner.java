/*
 * Singleton front for the default adapter's LE scan. setCallback must come first: setScanFilter
 * starts a scan only when the adapter exists, is enabled and a callback is set. It stores in
 * scanning whether the start was accepted, and both getScanState and stopScan read that flag.
 */
package bluetooth.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import java.util.UUID;

/**
 * LE scan over the default adapter. getScanState() is 6 while a scan runs.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleScanner {
    private static BleScanner instance;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothAdapter.LeScanCallback callback;
    private boolean scanning = false;

    public static synchronized BleScanner getInstance() {
        if (instance == null) {
            instance = new BleScanner();
        }
        return instance;
    }

    public boolean isReady() {
        return adapter != null && adapter.isEnabled();
    }

    public void setCallback(BluetoothAdapter.LeScanCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts a scan with the callback set last, for devices offering one of these services, or
     * for all devices when null.
     */
    public void setScanFilter(UUID[] serviceUuids) {
        if (isReady() && callback != null) {
            // startLeScan returns false when the adapter refuses, so a refused start leaves
            // scanning false and getScanState at 0.
            scanning = serviceUuids == null ? adapter.startLeScan(callback) : adapter.startLeScan(serviceUuids, callback);
        }
    }

    public int getScanState() {
        return scanning ? 6 : 0;
    }

    public void stopScan() {
        // Without an accepted start this does nothing, and the flag is cleared before stopping so
        // a second call is a no-op.
        if (scanning) {
            scanning = false;
            adapter.stopLeScan(callback);
        }
    }
}
