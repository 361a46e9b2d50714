/*
 * Keeps one app-wide Bluetooth manager that scans for devices, tracks them, and reconnects to the
 * last device it connected to. Scanning goes through BleScanner when the platform reports
 * Bluetooth LE, and through classic adapter discovery otherwise. Clients move between
 * discoveredDevices and bondedDevices as they pair or connect and as they unpair or disconnect.
 * Every client created here reports to connectCallback, which updates the static connectState and
 * connectedClient, stores the connected MAC in LastMacStore and forwards events to registered
 * ConnectStateListeners. A Handler runs a 30 second scan timeout and a 15 second reconnect loop.
 * init must run before getInstance, and start must run before reconnect or setManualStop(true),
 * because start creates the LastMacStore they use.
 */
package bluetooth.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.sz.easyway.blutoothlibrary.util.LastMacStore;
import com.sz.easyway.blutoothlibrary.util.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class BluetoothConnectManager {

    /**
     * Static, so it is shared by every manager. connectCallback and onBleConnect/onBleDisconnect
     * write it. A value of 0 or 4 starts the reconnect loop, and connect refuses to start a new
     * connection while it is 2.
     */
    private static int connectState;
    /**
     * The BLE scan callback auto-connects to the stored MAC only while this is true.
     */
    public static boolean autoConnect = true;

    private static BluetoothConnectManager instance;
    private static boolean bleSupported;
    /**
     * Assigned only when bleSupported is true, and every use sits on a bleSupported branch.
     */
    private static BleScanner bleScanner;

    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    /**
     * Under BLE this list is ordered by descending rssi through insertDiscoveredSorted. A client
     * leaves it when it becomes bonded and comes back when it is unbonded.
     */
    private ArrayList<BluetoothDeviceClient> discoveredDevices = new ArrayList<BluetoothDeviceClient>();
    private ArrayList<BluetoothDeviceClient> bondedDevices = new ArrayList<BluetoothDeviceClient>();
    private BluetoothDeviceClient connectedClient;
    private LastMacStore spUtil;
    /**
     * Stops start from registering the receivers twice and unregisterReceivers from unregistering
     * receivers that were never registered.
     */
    private boolean receiverRegistered = false;
    private ArrayList<ConnectStateListener> connectListeners = new ArrayList<ConnectStateListener>();

    /**
     * Starts as emptyListener, and setListener ignores null, so callbacks are made without null
     * checks.
     */
    private BluetoothStateListener listener;

    private BluetoothStateListener emptyListener = new BluetoothStateListener() {

        @Override
        public void onDeviceBonded(String mac) {
        }

        @Override
        public void onDeviceRemoved(BluetoothDeviceClient device) {
        }

        @Override
        public void onAdapterOn() {
        }

        @Override
        public void onScanModeChanged() {
        }

        @Override
        public void onDeviceFound(BluetoothDeviceClient device) {
        }

        @Override
        public void onBondedDeviceAdded(BluetoothDeviceClient device) {
        }

        @Override
        public void onDiscoveryStarted() {
        }

        @Override
        public void onAdapterOff() {
        }

        @Override
        public void onDeviceUnbonded(BluetoothDeviceClient device) {
        }

        @Override
        public void onDiscoveryFinished() {
        }
    };

    /**
     * loadBondedDevices reads bleSupported, which is why init sets that flag before calling this
     * constructor.
     */
    private BluetoothConnectManager(Context context) {
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        listener = emptyListener;
        if (bluetoothAdapter.isEnabled()) {
            loadBondedDevices();
        }
    }

    /**
     * Classic-discovery path. It skips devices already listed and appends the rest unsorted.
     */
    private void addDiscoveredDevice(BluetoothDevice device) {
        if (!isDiscoveredDevice(device)) {
            BluetoothDeviceClient client = new BluetoothDeviceClient(device, connectCallback);
            discoveredDevices.add(client);
            listener.onDeviceFound(client);
        }
    }

    /**
     * Reuses the existing client object so its connection state is kept, and skips it if that
     * device is already listed.
     */
    private void restoreDiscoveredDevice(BluetoothDeviceClient client) {
        if (!isDiscoveredDevice(client.getBluetoothDevice())) {
            discoveredDevices.add(client);
            listener.onDeviceFound(client);
        }
    }


    /**
     * Keeps clients whose state is 2, and disconnects and removes every other client. The index
     * moves forward only on a keep, because remove shifts the later items down. Example: [A(2),
     * B(0), C(2)] keeps A at i=0, removes B at i=1, and C then slides to i=1 and is kept.
     */
    private void stopNonConnectingDevices() {
        int i = 0;
        while (i < discoveredDevices.size()) {
            if (discoveredDevices.get(i).getState() == 2) {
                i++;
                LogUtil.debug("is connectting index:" + i);
            } else {
                LogUtil.debug("stop index:" + i);
                discoveredDevices.get(i).disconnect();
                discoveredDevices.remove(i);
            }
        }
    }

    /**
     * Disconnects each bonded client before dropping the whole list.
     */
    private void clearBondedDevices() {
        for (int i = 0; i < bondedDevices.size(); i++) {
            bondedDevices.get(i).disconnect();
        }
        bondedDevices.clear();
    }

    /**
     * Exact, case-sensitive string match on the address. Returns null when the MAC is not bonded.
     */
    private BluetoothDeviceClient findBondedDevice(String mac) {
        for (int i = 0; i < bondedDevices.size(); i++) {
            if (bondedDevices.get(i).getAddress().equals(mac)) {
                return bondedDevices.get(i);
            }
        }
        return null;
    }

    /**
     * Returns null until init has run.
     */
    public static BluetoothConnectManager getInstance() {
        return instance;
    }

    private boolean isBondedDevice(BluetoothDevice device) {
        for (int i = 0; i < bondedDevices.size(); i++) {
            if (bondedDevices.get(i).matchesDevice(device)) {
                return true;
            }
        }
        return false;
    }

    private boolean isDiscoveredDevice(BluetoothDevice device) {
        for (int i = 0; i < discoveredDevices.size(); i++) {
            if (discoveredDevices.get(i).matchesDevice(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first call has any effect. LE support requires API 18 or later and the
     * FEATURE_BLUETOOTH_LE system feature.
     */
    public static void init(Context context) {
        if (instance == null) {
            bleSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            instance = new BluetoothConnectManager(context);
            if (bleSupported) {
                bleScanner = BleScanner.getInstance();
            }
        }
    }

    /**
     * Message 0 is the scan timeout, which calls cancelDiscovery. Message 1 is one tick of the
     * reconnect loop.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    cancelDiscovery();
                    break;
                case 1:
                    reconnect();
                    break;
            }
        }
    };
    /**
     * One-shot flag so that each cycle makes only a single auto-connect attempt, whether from the
     * scan callback or from autoConnectLastDevice. It is reset on adapter on, state 4, reconnect
     * and destroy.
     */
    private boolean autoConnectDone = false;
    /**
     * While true, reconnect neither connects nor reschedules itself.
     */
    private boolean manualStop = false;

    /**
     * Stops a scan whose state is 6, which isDiscovering reports as scanning. It installs a new
     * callback only if the scanner is ready. It then restarts the 30 second timeout, removing any
     * pending message 0 first so the timeout does not fire early.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startBleScan() {
        if (bleScanner.getScanState() == 6) {
            bleScanner.stopScan();
        }
        if (bleScanner.isReady()) {
            BluetoothAdapter.LeScanCallback bleCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Skips null devices, scans that arrive after the adapter turned off, devices
                    // already listed, and devices without a name.
                    if (device != null && bluetoothAdapter.isEnabled() && !isDiscoveredDevice(device) && device.getName() != null) {
                            BluetoothDeviceClient client = new BluetoothDeviceClient(device, connectCallback, scanRecord, rssi, System.currentTimeMillis());
                            insertDiscoveredSorted(client);
                            LogUtil.debug("connectClient:" + connectedClient + " haveAutoConnect:" + autoConnectDone + " isSupportBle:" + isBleSupported() + "AUTOConnect:" + autoConnect + " mSpUtil:" + spUtil);
                            // Auto-connects only when nothing is connected, no attempt has been
                            // made yet this cycle, autoConnect is on, and start has created the
                            // store.
                            if (connectedClient == null && !autoConnectDone && bleSupported && autoConnect && spUtil != null) {
                                LogUtil.debug("last ConnctMac:" + spUtil.getMacAddress() + " new device:" + client);
                                // Stops the scan before connecting, and sets autoConnectDone first
                                // so that later scan results for the same MAC do not start a
                                // second connect.
                                if (client.getAddress().equals(spUtil.getMacAddress())) {
                                    autoConnectDone = true;
                                    LogUtil.debug("start auto connect :" + client);
                                    cancelDiscovery();
                                    client.connect();
                                }
                            }
                    }
                }
            };
            bleScanner.setCallback(bleCallback);
        }
        bleScanner.setScanFilter(null);
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 30 * 1000);
    }

    /**
     * Under BLE the list is only cleared here; onBleConnect fills it when a device connects. The
     * classic path copies the adapter's paired set.
     */
    private void loadBondedDevices() {
        bondedDevices.clear();
        if (!bleSupported) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
            LogUtil.error("init boundedDevice:");
            while (iterator.hasNext()) {
                BluetoothDevice device = iterator.next();
                addBondedDevice(device);
            }
        }

    }

    /**
     * Moves the first matching client back to the discovered list, sorted by rssi under BLE and
     * deduplicated otherwise. The listener is told before the client is removed.
     */
    private void removeBondedDevice(BluetoothDevice device) {
        int i = 0;
        while (i < bondedDevices.size()) {
            if (!bondedDevices.get(i).matchesDevice(device)) {
                i++;
            } else {
                listener.onDeviceUnbonded(bondedDevices.get(i));
                if (bleSupported) {
                    insertDiscoveredSorted(bondedDevices.get(i));
                } else {
                    restoreDiscoveredDevice(bondedDevices.get(i));
                }
                bondedDevices.remove(i);
                break;
            }
        }
    }

    /**
     * Removes and returns the existing client so addBondedDevice can keep the same object. Returns
     * null if the device was never discovered.
     */
    private BluetoothDeviceClient takeDiscoveredDevice(BluetoothDevice device) {
        for (int i = 0; i < discoveredDevices.size(); i++) {
            if (discoveredDevices.get(i).matchesDevice(device)) {
                listener.onDeviceRemoved(discoveredDevices.get(i));
                BluetoothDeviceClient client = discoveredDevices.get(i);
                discoveredDevices.remove(i);
                return client;
            }
        }
        return null;
    }

    /**
     * Returns true only when it started a connection on a bonded client. If a client is already
     * connected, it only re-runs service discovery under BLE and returns false. Only bondedDevices
     * is searched, so under BLE it finds only devices that came in through onBleConnect.
     */
    private boolean tryAutoConnect(String mac) {
        LogUtil.debug("start auto connect ,connect client:" + getConnectedClient() + "haveAutoConnect:" + autoConnectDone);
        if (getConnectedClient() != null) {
            if (isBleSupported()) {
                getConnectedClient().discoverServices();
            }
            return false;
        } else {
            BluetoothDeviceClient client = findBondedDevice(mac);
            LogUtil.debug("get boundedDevice:" + client + "mac:" + mac);
            if (client != null) {
                if (bleSupported) {
                    client.connect();
                } else {
                    client.connectSpp(BluetoothUuids.sppUuid);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on message 1. While manualStop is false and a MAC is stored, it re-posts itself every
     * 15 seconds. In states 0 and 4 it tries a bonded connect (classic) or starts a scan. Example:
     * a link drops, connectCallback sets state 0 and posts message 1, and this starts a scan. The
     * scan callback matches the stored MAC and connects, and state 3 then removes message 1.
     */
    private void reconnect() {
        LogUtil.debug("=== start reconnect:" + manualStop + " mState:" + connectState + " isDiscovering():" + isDiscovering() + spUtil.getMacAddress());
        // With the adapter off the loop ends here without rescheduling; the STATE_ON broadcast
        // restarts discovery later.
        if (!bluetoothAdapter.isEnabled()) {
            return;
        }
        if (!manualStop) {
            if ((connectState == 0 || connectState == 4) && spUtil.getMacAddress() != null) {
                autoConnectDone = false;
                // Under BLE the bonded lookup is skipped, and reconnection relies on the scan
                // callback matching the stored MAC.
                if (!bleSupported && tryAutoConnect(spUtil.getMacAddress())) {
                    return;
                }
                if (!isDiscovering()) {
                    startDiscovery();
                }
            }
            if (spUtil.getMacAddress() != null) {
                handler.sendEmptyMessageDelayed(1, 15 * 1000);
            }
        }

    }

    /**
     * Does nothing before start creates the store, when no MAC is stored, or when an attempt was
     * already made this cycle.
     */
    private void autoConnectLastDevice() {
        if (spUtil != null) {
            String mac = spUtil.getMacAddress();
            LogUtil.debug("last conect mac is:" + mac);
            if (mac != null && !autoConnectDone) {
                autoConnectDone = tryAutoConnect(mac);
            }
        }
    }

    /**
     * Mirrors start: deviceReceiver is registered only on the classic path, so it is unregistered
     * only there.
     */
    private void unregisterReceivers() {
        if (receiverRegistered) {
            context.unregisterReceiver(adapterReceiver);
            if (!bleSupported) {
                context.unregisterReceiver(deviceReceiver);
            }
            receiverRegistered = false;
        }
    }

    // keeps the discovered list ordered by descending rssi
    private void insertDiscoveredSorted(BluetoothDeviceClient client) {
        // Inserts before the first entry with a strictly lower rssi, so entries with equal rssi
        // keep their arrival order. Example: with [-40, -60], a new -50 goes to index 1 and a new
        // -60 goes to the end. This method does no duplicate check itself.
        boolean isAdd = false;
        int rss = client.getRssi();
        for (int i = 0; i < discoveredDevices.size(); i++) {
            if (rss > discoveredDevices.get(i).getRssi()) {
                LogUtil.debug("add devic to " + i + " rssi:" + rss + ">" + discoveredDevices.get(i).getRssi());
                discoveredDevices.add(i, client);
                isAdd = true;
                break;
            }
        }
        if (!isAdd) {
            LogUtil.debug("add to last:" + rss);
            discoveredDevices.add(client);
        }
        listener.onDeviceFound(client);
    }

    /**
     * Skips devices that are already bonded. Otherwise it takes the client out of the discovered
     * list if present, or creates one wired to connectCallback.
     */
    private void addBondedDevice(BluetoothDevice device) {
        if (!isBondedDevice(device)) {
            BluetoothDeviceClient client = takeDiscoveredDevice(device);
            if (client == null) {
                client = new BluetoothDeviceClient(device, connectCallback);
            }
            bondedDevices.add(client);
            LogUtil.error(bondedDevices.size() + " add bounded device:" + device.toString());
            listener.onBondedDeviceAdded(client);
        }
    }

    /**
     * Under BLE, onDiscoveryFinished is called directly. On the classic path it comes later from
     * the ACTION_DISCOVERY_FINISHED broadcast in deviceReceiver.
     */
    public void cancelDiscovery() {
        if (bluetoothAdapter == null) {
            return;
        }
        if (bleSupported) {
            bleScanner.stopScan();
            listener.onDiscoveryFinished();
        } else {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Under BLE it connects to a client already in the discovered list and returns false if the
     * MAC is unknown or connectState is 2. On the classic path it only starts pairing; the
     * BOND_BONDED broadcast then calls tryAutoConnect. The classic result is true whenever the
     * reflective call does not throw.
     */
    public boolean connect(String mac) {
        if (bluetoothAdapter == null) {
            return false;
        }
        cancelDiscovery();

        if (bleSupported) {
            BluetoothDeviceClient client = null;
            for (int i = 0; i < discoveredDevices.size(); i++) {
                if (discoveredDevices.get(i).getAddress().equals(mac)) {
                    client = discoveredDevices.get(i);
                    break;
                }
            }
            LogUtil.debug("current States==:" + connectState);
            if (client != null && connectState != 2) {
                setManualStop(false);
                client.connect();
                return true;
            } else {
                return false;
            }
        } else {
            // createBond is invoked via reflection
            try{
                Method createBondM = BluetoothDevice.class.getMethod("createBond");
                BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(mac);
                createBondM.invoke(remoteDevice);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }


        }

    }


    /**
     * Sets manualStop before disabling the adapter so the reconnect loop stops and the stored MAC
     * is overwritten.
     */
    public void disableBluetooth() {
        setManualStop(true);
        if (bluetoothAdapter != null) {
            bluetoothAdapter.disable();
        }
    }

    public void enableBluetooth() {
        setManualStop(false);
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
    }

    public BluetoothDeviceClient getConnectedClient() {
        return connectedClient;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the live list, so any change a caller makes also changes the manager's state.
     */
    public ArrayList<BluetoothDeviceClient> getDiscoveredDevices() {
        return discoveredDevices;
    }

    public ArrayList<BluetoothDeviceClient> getBondedDevices() {
        return bondedDevices;
    }

    public BluetoothAdapter getAdapter() {
        return bluetoothAdapter;
    }

    public boolean isEnabled() {
        if (bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Under BLE this reads the scanner state, where 6 counts as scanning. Otherwise it asks the
     * adapter.
     */
    public boolean isDiscovering() {
        if (bleSupported) {
            return bleScanner.getScanState() == 6;
        } else {
            return bluetoothAdapter.isDiscovering();
        }

    }

    /**
     * Set by destroy and cleared by start; inside this class, only isDestroyed reads it.
     */
    private boolean destroyed = false;
    /**
     * Reads the adapter's current state rather than the intent extra. STATE_OFF drops
     * non-connecting clients and all bonded ones. STATE_ON resets the flags, reloads bonded
     * devices, tries the stored MAC, then scans. Intermediate states are ignored.
     */
    private final BroadcastReceiver adapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.debug("receive action:" + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                LogUtil.debug("get bt state:" + bluetoothAdapter.getState());
                switch (bluetoothAdapter.getState()) {
                    case BluetoothAdapter.STATE_OFF:
                        stopNonConnectingDevices();
                        clearBondedDevices();
                        listener.onAdapterOff();
                        return;
                    case BluetoothAdapter.STATE_ON:
                        stopNonConnectingDevices();
                        listener.onAdapterOn();
                        setManualStop(false);
                        autoConnectDone = false;
                        loadBondedDevices();
                        autoConnectLastDevice();
                        startDiscovery();
                        return;
                    default:
                        return;
                }
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                listener.onScanModeChanged();
            }

        }
    };

    public boolean isBleSupported() {
        return bleSupported;
    }

    public boolean isManualStop() {
        return manualStop;
    }

    public boolean hasAdapter() {
        return bluetoothAdapter != null;
    }

    /**
     * Unregisters the receivers first so no broadcast can refill the lists. Setting manualStop
     * makes any later reconnect tick do nothing. connectListeners is cleared before the
     * disconnect, so outside listeners hear no final state change.
     */
    public void destroy() {
        destroyed = true;
        autoConnectDone = false;
        LogUtil.error("onDestroy..em.");
        unregisterReceivers();
        setManualStop(true);
        connectListeners.clear();
        if (connectedClient != null) {
            connectedClient.disconnect();
        }
        handler.removeMessages(1);

        cancelDiscovery();
        stopNonConnectingDevices();
        clearBondedDevices();

    }

    /**
     * Can be called again after destroy. Receivers are registered only once. The LastMacStore is
     * created lazily here, and clearing manualStop lets the last device be auto-connected.
     */
    public void start() {
        destroyed = false;
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(adapterReceiver, filter);
            if (!bleSupported) {
                IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                filter2.addAction(BluetoothDevice.ACTION_FOUND);
                filter2.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                context.registerReceiver(deviceReceiver, filter2);
            }
        }
        if (spUtil == null) {
            spUtil = new LastMacStore(context);
        }
        setManualStop(false);
        autoConnectLastDevice();

    }

    /**
     * Duplicates are detected by identity, not equals. Synchronizing on the manager matches the
     * block that iterates the listeners in connectCallback.
     */
    public synchronized void addConnectListener(ConnectStateListener connectListener) {
        boolean isAdd = false;
        for (int i = 0; i < connectListeners.size(); i++) {
            if (connectListeners.get(i) == connectListener) {
                LogUtil.debug("find a register Listener");
                isAdd = true;
                break;
            }
        }
        if (!isAdd) {
            connectListeners.add(connectListener);
        }

    }

    /**
     * The classic path calls the hidden removeBond through reflection and swallows any failure.
     * Under BLE it disconnects the matching bonded client instead, and does nothing for an unknown
     * MAC.
     */
    public void removeBond(String mac) {
        if (bluetoothAdapter == null) {
            return;
        }
        cancelDiscovery();
        if (!bleSupported) {
            try {
                Method removeBondM = BluetoothDevice.class.getMethod("removeBond");
                BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(mac);
                removeBondM.invoke(remoteDevice);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            BluetoothDeviceClient client = findBondedDevice(mac);
            if (client != null) {
                client.disconnect();
            }
        }

    }

    /**
     * Null is ignored, so the previous listener stays in place.
     */
    public void setListener(BluetoothStateListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }


    /**
     * Passing true also overwrites the stored MAC, which ends the reconnect loop's check for a
     * stored address.
     */
    public void setManualStop(boolean manualStop) {
        LogUtil.error("setManualStop:" + manualStop);
        this.manualStop = manualStop;
        if(manualStop){
            spUtil.setMacAddress("");
        }
    }

    /**
     * Clears manualStop first so a failed attempt can still be retried by the reconnect loop.
     */
    public boolean connectTo(String mac) {
        LogUtil.error("start connect:" + mac);
        setManualStop(false);
        return tryAutoConnect(mac);
    }

    /**
     * If the adapter is not on, this only requests enabling; the scan then starts from the
     * STATE_ON branch of adapterReceiver. Non-connecting clients are dropped first, so the list is
     * rebuilt from fresh results. Classic discovery that is already running is cancelled and
     * restarted.
     */
    public void startDiscovery() {
        if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            bluetoothAdapter.enable();
        } else {
            LogUtil.debug(" start discovery isDiscovering:" + bluetoothAdapter.isDiscovering());
            stopNonConnectingDevices();
            if (bleSupported) {
                startBleScan();
            } else {
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                bluetoothAdapter.startDiscovery();
            }

            listener.onDiscoveryStarted();
        }
    }

    public synchronized void removeConnectListener(ConnectStateListener connectListener) {
        for (int i = 0; i < connectListeners.size(); i++) {
            if (connectListeners.get(i) == connectListener) {
                connectListeners.remove(i);
                LogUtil.debug("connect Listener removed");
                break;
            }
        }
    }

    /**
     * Shared by every client this manager creates. It maps each client state change onto
     * connectState and connectedClient, and then notifies the outside listeners.
     */
    private ConnectStateListener connectCallback = new ConnectStateListener() {
        @Override
        public void onStateChanged(BluetoothDeviceClient device, int newState) {
            LogUtil.debug("connectStateChange:" + device.toString());
            switch (newState) {
                // States 0 and 5 both clear connectedClient and record 0, which starts the
                // reconnect loop below.
                case 0:
                case 5:
                connectedClient=null;
                connectState=0;
                   break;
                case 2:
                    connectState=2;
                    break;
                // State 3 makes this device the connected client, stores its MAC for later
                // auto-connect, starts services under BLE and cancels any pending reconnect tick.
                case 3:
                    connectState=3;
                    setManualStop(false);
                    connectedClient = device;
                    if (spUtil != null) {
                        spUtil.setMacAddress(connectedClient.getAddress());
                    }  
                    if (bleSupported) {
                        connectedClient.startServices();
                    }
                    handler.removeMessages(1);
                    break;
                case 4:
                    connectState=4;
                    autoConnectDone = false;
                    setManualStop(false);
                    break;
                default:
                    break;

            }
            // Holds the manager lock so that addConnectListener and removeConnectListener cannot
            // change the list during this loop.
            synchronized (BluetoothConnectManager.this) {
                for (int i = 0; i < connectListeners.size(); i++) {
                    connectListeners.get(i).onStateChanged(device, newState);
                }
            }

            // Replaces any pending tick with an immediate one, so the loop restarts without a 15
            // second wait.
            if (connectState == 0 || connectState == 4) {
                handler.removeMessages(1);
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void onBleConnect(BluetoothDeviceClient device) {
            LogUtil.debug("EwManager onBleConnect:" + device);
            setManualStop(false);
            addBondedDevice(device.getBluetoothDevice());
            device.discoverServices();
            connectState=3;
        }

        @Override
        public void onBleDisconnect(BluetoothDeviceClient device) {
            LogUtil.debug("EwManager onBleDisconnect:" + device);
            removeBondedDevice(device.getBluetoothDevice());
            connectState=0;
        }
    };

    /**
     * Registered only on the classic path. It handles found devices, the end of discovery and bond
     * changes.
     */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.debug("receive action:" + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtil.debug("bluetooth device found:" + device.getName());
                if (device != null) {
                    if (bluetoothAdapter.isEnabled()) {
                        addDiscoveredDevice(device);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                listener.onDiscoveryFinished();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtil.debug("getBondState:" + device.getBondState());
                switch (device.getBondState()) {
                    // Once a device is bonded it is recorded and discovery is stopped. A
                    // connection is started only if nothing is connected yet.
                    case BluetoothDevice.BOND_BONDED:
                        addBondedDevice(device);
                        listener.onDeviceBonded(device.getAddress());
                        bluetoothAdapter.cancelDiscovery();
                        if (connectedClient == null) {
                            tryAutoConnect(device.getAddress());
                        }
                        break;
                    // An unbond moves the client back to the discovered list.
                    case BluetoothDevice.BOND_NONE:
                        removeBondedDevice(device);
                        break;
                    default:
                        break;
                }

            }
        }
    };

}
