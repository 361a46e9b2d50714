/*
 * Wraps one remote device and carries it through either a classic RFCOMM link (connectSpp, with
 * its own connect-and-read thread) or a GATT link (connect, then discoverServices and
 * startServices, driven by gattCallback). Every state change goes through report, which sets state
 * and calls the listener on the main thread. Incoming bytes are copied and posted through deliver
 * to the handler given by setHandler. The socket field also marks ownership: a connect thread or
 * read loop acts on failure only while socket still holds its own socket, so a disconnect() in
 * between keeps it silent.
 */
package bluetooth.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sz.easyway.blutoothlibrary.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * One remote device and its link: an RFCOMM socket (classic) or a GATT connection (BLE). Every
 * state change is reported to the listener on the main thread; see ConnectStateListener for the
 * states. Data read from the link goes to the handler as message 100.
 */
public class BluetoothDeviceClient {
    private static final int MESSAGE_DATA_READY = 100;
    private static final int MESSAGE_CONNECT_DEVICE_NAME = 4;
    private static final int MESSAGE_TOAST = 5;
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final ConnectStateListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int rssi;
    /**
     * Starts at 0 and is written only inside report's main-thread task; volatile because callers
     * and the connect thread read it from other threads.
     */
    private volatile int state = 0;
    /**
     * While null, incoming data, the device-name message and write-failure messages are dropped.
     */
    private Handler handler;

    /**
     * Compared by identity in the connect thread and read loop to learn whether their socket is
     * still the current one.
     */
    private volatile BluetoothSocket socket;
    private OutputStream outputStream;
    private BluetoothGatt gatt;
    /**
     * Chosen by startServices; while it and gatt are both set, write goes over GATT and not the
     * socket stream.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    public BluetoothDeviceClient(BluetoothDevice device, ConnectStateListener listener) {
        this.device = device;
        this.listener = listener;
    }

    /**
     * A BLE scan result.
     */
    public BluetoothDeviceClient(BluetoothDevice device, ConnectStateListener listener, byte[] scanRecord, int rssi, long time) {
        this(device, listener);
        this.rssi = rssi;
    }

    public String getName() {
        String name = device.getName();
        // getName can return null; callers get "" instead.
        return name == null ? "" : name;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public boolean matchesDevice(BluetoothDevice other) {
        // Devices match by MAC address alone, so two BluetoothDevice objects for one address count
        // as the same; null never matches.
        return other != null && device.getAddress().equals(other.getAddress());
    }

    public int getRssi() {
        return rssi;
    }

    public int getState() {
        return state;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void runOnMain(Runnable task) {
        // Runs inline when already on the main thread, keeping its order with the caller's own
        // work; otherwise it is queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * After 3 is reported, the handler (which a listener may just have set) gets message 4 with
     * the device name.
     */
    private void report(final int newState) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Because state is set inside the task, getState() on another thread can still
                // show the old value until the main thread runs it.
                state = newState;
                listener.onStateChanged(BluetoothDeviceClient.this, newState);
                // handler is read when the task runs, so a listener that calls setHandler from
                // onStateChanged for 3 still gets the name message.
                if (newState == 3 && handler != null) {
                    sendText(MESSAGE_CONNECT_DEVICE_NAME, "device_name", getName());
                }
            }
        });
    }

    private void sendText(int what, String key, String text) {
        // Expects a non-null handler; both callers check it first.
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void deliver(final byte[] data) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    // arg1 carries the byte count and obj the copied bytes; arg2 is -1.
                    handler.obtainMessage(MESSAGE_DATA_READY, data.length, -1, data).sendToTarget();
                }
            }
        });
    }

    /**
     * Classic link: reports 2, connects off the main thread, then reports 3 and reads until the
     * link fails (5), or reports 4 when the connect fails.
     */
    public void connectSpp(final UUID uuid) {
        // Reported before the thread starts, so listeners always see 2 before 3 or 4.
        report(2);
        new Thread("spp-" + getAddress()) {
            @Override
            public void run() {
                BluetoothSocket s = null;
                OutputStream out;
                try {
                    s = device.createRfcommSocketToServiceRecord(uuid);
                    // Published before the blocking connect(), so a disconnect() meanwhile can
                    // close this socket and make connect() throw.
                    socket = s;
                    s.connect();
                    out = s.getOutputStream();
                } catch (IOException e) {
                    LogUtil.error("connect failed:" + e);
                    closeSocket(s);
                    // A link that disconnect() dropped while connecting has reported 0 already.
                    if (socket == s) {
                        socket = null;
                        report(4);
                    }
                    return;
                }
                // disconnect() ran while the connect succeeded: the link is already closed, so
                // stop without reporting 3.
                if (socket != s) {
                    return;
                }
                // Stored before report(3), so a listener that writes on reaching 3 finds the
                // stream.
                outputStream = out;
                report(3);
                readLoop(s);
            }
        }.start();
    }

    private void readLoop(BluetoothSocket s) {
        // Each read delivers at most 1024 bytes, so one longer message from the device can arrive
        // split across several data messages; the copy lets the buffer be reused.
        byte[] buffer = new byte[1024];
        try {
            InputStream in = s.getInputStream();
            while (true) {
                int count = in.read(buffer);
                // read returns -1 at end of stream; throwing sends that case down the same
                // lost-link path as a read error.
                if (count < 0) {
                    throw new IOException("end of stream");
                }
                deliver(Arrays.copyOf(buffer, count));
            }
        } catch (IOException e) {
            // Only a link that is still ours is lost; disconnect() has already dropped the others.
            if (socket == s) {
                LogUtil.error("connection lost:" + e);
                socket = null;
                outputStream = null;
                closeSocket(s);
                report(5);
            }
        }
    }

    private static void closeSocket(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                LogUtil.error("close failed:" + e);
            }
        }
    }

    /**
     * BLE link: reports 2 and connects the GATT; see gattCallback for what follows.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void connect() {
        report(2);
        // autoConnect false makes a single direct attempt; results arrive on gattCallback off the
        // main thread, hence the runOnMain calls there.
        gatt = device.connectGatt(BluetoothConnectManager.getInstance().getContext(), false, gattCallback);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void discoverServices() {
        // Does nothing before connect(); onServicesDiscovered later reports 3 only if the expected
        // service exists.
        if (gatt != null) {
            gatt.discoverServices();
        }
    }

    /**
     * Turns on notification for the service's notifying characteristic and picks the writable one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startServices() {
        // Needs connect() to have set gatt and discovery to have finished, since getService sees
        // only discovered services; a missing service leaves writeCharacteristic null, so write
        // falls back to the socket path.
        BluetoothGattService service = gatt.getService(BluetoothUuids.getCurrentUuid());
        if (service == null) {
            return;
        }
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            int properties = characteristic.getProperties();
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                gatt.setCharacteristicNotification(characteristic, true);
                // Enabling notification locally only routes changes to onCharacteristicChanged;
                // writing the client configuration descriptor is what tells the device to send
                // them.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
            // With several writable characteristics, the last one in the service's list wins.
            if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                writeCharacteristic = characteristic;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, final int newState) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // A GATT connect only calls onBleConnect; state stays 2 until
                    // onServicesDiscovered reports 3.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        listener.onBleConnect(BluetoothDeviceClient.this);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Read before the listener runs, because a report the listener makes runs
                        // inline on the main thread and would change which state this drop
                        // follows.
                        int oldState = state;
                        writeCharacteristic = null;
                        listener.onBleDisconnect(BluetoothDeviceClient.this);
                        // A drop from 3 is a lost link (5), from 2 a failed connect (4); after
                        // disconnect() the state is 0 and nothing more is reported.
                        if (oldState == 3) {
                            report(5);
                        } else if (oldState == 2) {
                            report(4);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Reaching 3 depends only on the expected service being present; without it the state
            // stays at 2.
            if (g.getService(BluetoothUuids.getCurrentUuid()) != null) {
                report(3);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value != null) {
                // The characteristic's value can be replaced by the next notification before the
                // main thread runs, so a copy is handed over.
                deliver(Arrays.copyOf(value, value.length));
            }
        }
    };

    /**
     * Sends on whichever link is up; a failure goes to the handler as message 5.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void write(byte[] data) {
        try {
            // GATT wins when both links are set; a false return means the stack refused to queue
            // the write, for example while another GATT operation is pending.
            if (gatt != null && writeCharacteristic != null) {
                writeCharacteristic.setValue(data);
                if (!gatt.writeCharacteristic(writeCharacteristic)) {
                    throw new IOException("characteristic write refused");
                }
            } else if (outputStream != null) {
                outputStream.write(data);
                outputStream.flush();
            } else {
                // With no link at all the failure path runs, so the handler still hears of the
                // failed write.
                throw new IOException("not connected");
            }
        } catch (IOException e) {
            LogUtil.error("write failed:" + e);
            // The text goes to the handler under the key "toast" as message 5.
            if (handler != null) {
                sendText(MESSAGE_TOAST, "toast", "Write failed: " + e.getMessage());
            }
        }
    }

    /**
     * Drops the link and reports 0 if it was connecting or connected.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void disconnect() {
        // socket is cleared before closing, so the connect thread and read loop see they no longer
        // own it and stay silent when the close makes them fail.
        BluetoothSocket s = socket;
        socket = null;
        outputStream = null;
        closeSocket(s);
        writeCharacteristic = null;
        if (gatt != null) {
            gatt.disconnect();
        }
        // Only a pending or live link reports 0; a second call, or one after 4 or 5, reports
        // nothing.
        if (state == 2 || state == 3) {
            report(0);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void close() {
        // Ends with gatt null, so a later connect() opens a new GATT connection and write cannot
        // use the old one.
        disconnect();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    @Override
    public String toString() {
        return getName() + " " + getAddress();
    }
}
