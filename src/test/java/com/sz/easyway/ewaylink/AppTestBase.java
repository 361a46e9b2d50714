/*
 * Shared Robolectric harness: every test runs on the shadowed Bluetooth adapter and main looper,
 * with one paired stereo at MAC whose RFCOMM socket the tests feed bytes into and read bytes from.
 * The helpers build on each other: pairStereo bonds the device and turns the adapter on, link
 * connects through the manager and waits, answerHandshake feeds the stereo's reply and runs past
 * the app's timers, and supportedRemote puts all this after starting the remote. The app's link
 * threads post to the main looper, so the waiting helpers poll in real time and then idle the
 * paused looper.
 */
package com.sz.easyway.ewaylink;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;

import bluetooth.connect.BleScanner;
import bluetooth.connect.BluetoothConnectManager;
import bluetooth.connect.BluetoothDeviceClient;
import bluetooth.connect.BluetoothUuids;
import bluetooth.connect.ConnectStateListener;

import com.sz.easyway.blutoothlibrary.util.LastMacStore;

import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric set-up shared by the tests: the paired stereo, its socket and the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The stereo's address; the socket helpers always look up the device at this address.
     */
    protected static final String MAC = "00:11:22:33:44:55";

    /**
     * Statics outlive a test; the next test's MApplication starts from scratch. The old manager
     * is destroyed, so that no link thread of this test connects to the next test's socket.
     */
    @After
    public void resetSingletons() {
        // No manager exists when a test never started the app.
        if (manager() != null) {
            manager().destroy();
        }
        // The field names here must match the classes' private statics, since they are set by
        // name.
        ReflectionHelpers.setStaticField(BluetoothConnectManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BluetoothConnectManager.class, "bleScanner", null);
        ReflectionHelpers.setStaticField(BluetoothConnectManager.class, "connectState", 0);
        ReflectionHelpers.setStaticField(BleScanner.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceState.class, "instance", null);
        ReflectionHelpers.setStaticField(RemoteActivity.class, "deviceSupported", false);
    }

    protected static BluetoothConnectManager manager() {
        return BluetoothConnectManager.getInstance();
    }

    /** The manager as MApplication starts it on a phone with Bluetooth LE. */
    protected static void bleMode() {
        // The feature is set before init so the rebuilt manager sees a phone with Bluetooth LE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The running manager is destroyed before its static is cleared, so it does not keep
        // running beside the new one.
        manager().destroy();
        // destroy() stores an empty MAC; a first start has none.
        new LastMacStore(RuntimeEnvironment.getApplication()).setMacAddress(null);
        ReflectionHelpers.setStaticField(BluetoothConnectManager.class, "instance", null);
        BluetoothConnectManager.init(RuntimeEnvironment.getApplication());
        manager().start();
    }

    /** The stereo's GATT service: a characteristic that notifies and one that is written. */
    protected static BluetoothGattService stereoService() {
        // The characteristic UUIDs are random, so only the service UUID and each characteristic's
        // property tell them apart.
        BluetoothGattService service = new BluetoothGattService(BluetoothUuids.getCurrentUuid(), 0);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, the one written
        // with ENABLE_NOTIFICATION_VALUE to turn notifications on.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        return service;
    }

    /** The stereo's GATT link comes up and offers its service. */
    protected static BluetoothGatt gattConnected(BluetoothDevice stereo) {
        // Takes the first GATT the app opened on this device; if the app has not called
        // connectGatt yet, the list is empty and get(0) fails.
        BluetoothGatt gatt = shadowOf(stereo).getBluetoothGatts().get(0);
        // The service is added before the connection change, so a discovery run after the
        // connection finds it.
        shadowOf(gatt).addDiscoverableService(stereoService());
        shadowOf(stereo).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /** The states that the manager's listeners hear from now on. */
    protected static List<Integer> states() {
        // The listener fills this list as states arrive, so callers read it after later steps; it
        // stays registered until the manager is reset.
        final List<Integer> states = new ArrayList<>();
        manager().addConnectListener(new ConnectStateListener() {
            @Override
            public void onStateChanged(BluetoothDeviceClient device, int state) {
                states.add(state);
            }

            @Override
            public void onBleConnect(BluetoothDeviceClient device) {
            }

            @Override
            public void onBleDisconnect(BluetoothDeviceClient device) {
            }
        });
        return states;
    }

    protected static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = manager().getAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** A stereo paired with the phone, and Bluetooth turned on. */
    protected static BluetoothDevice pairStereo() {
        BluetoothDevice stereo = device(MAC, "Stereo");
        shadowOf(stereo).setBondState(BluetoothDevice.BOND_BONDED);
        // The bonded set holds only the stereo, so it is the one bonded row.
        shadowOf(manager().getAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(stereo)));
        switchAdapter(true);
        return stereo;
    }

    protected static void switchAdapter(boolean on) {
        shadowOf(manager().getAdapter()).setEnabled(on);
        // The broadcast lets the app's receivers react to the adapter change; idle() then runs
        // them.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
    }

    protected static void idle() {
        // idle() runs everything due now; idleFor also moves the looper clock forward, firing
        // delayed posts up to that time.
        shadowOf(getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the check holds; the link threads post to it. */
    protected static void waitFor(BooleanSupplier check) {
        // A 5 s real-time limit; the sleep between checks gives the link threads time to run
        // before the looper is idled.
        long end = System.currentTimeMillis() + 5000;
        while (!check.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(2);
            idle();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test rather than being swallowed.
            throw new AssertionError(e);
        }
    }

    /** The one socket that every device's RFCOMM connect gets here. */
    protected static ShadowBluetoothSocket socket() throws IOException {
        // Called anew each time; each call reaches the same input feeder and output sink as the
        // app's link.
        return Shadow.extract(device(MAC, "Stereo").createRfcommSocketToServiceRecord(BluetoothUuids.sppUuid));
    }

    /** Sends each frame as the stereo would and waits until the app has handled it. */
    protected static void feed(Object... frames) throws IOException {
        for (Object frame : frames) {
            // Strings go out as US-ASCII; anything else must be a byte[], or the cast throws
            // ClassCastException.
            byte[] bytes = frame instanceof String ? ((String) frame).getBytes(StandardCharsets.US_ASCII) : (byte[]) frame;
            socket().getInputStreamFeeder().write(bytes);
            socket().getInputStreamFeeder().flush();
            // The reading thread posts what it read, then waits for more.
            long end = System.currentTimeMillis() + 5000;
            // Waits until the bytes have left the stream and no spp- thread is running; only then
            // has the read been posted, so idle() delivers it. Fails after 5 s.
            while (available() > 0 || readerBusy()) {
                assertTrue("not read", System.currentTimeMillis() < end);
                sleep(1);
            }
            idle();
        }
    }

    private static boolean readerBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only TIMED_WAITING counts as idle, the state the reader is in while it waits for
            // more; a thread that is RUNNABLE, BLOCKED or in plain WAITING counts as busy.
            if (thread.getName().startsWith("spp-") && thread.getState() != Thread.State.TIMED_WAITING && thread.getState() != Thread.State.TERMINATED) {
                return true;
            }
        }
        return false;
    }

    private static int available() {
        try {
            // The count of bytes still unread in the socket's input.
            return device(MAC, "Stereo").createRfcommSocketToServiceRecord(BluetoothUuids.sppUuid).getInputStream().available();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** What the app has written to the stereo since the last call, as text. */
    protected static String written() throws IOException {
        PipedInputStream sink = socket().getOutputStreamSink();
        // Reads exactly what is buffered now, so the next call returns only later writes; when
        // read returns -1 at end of stream, Math.max turns it into an empty string.
        byte[] bytes = new byte[sink.available()];
        int count = sink.read(bytes);
        // ISO-8859-1 maps each byte to one char, so every byte value survives the conversion.
        return new String(bytes, 0, Math.max(count, 0), StandardCharsets.ISO_8859_1);
    }

    protected static byte[] frame(int kind, int... values) {
        // Layout is 'B', kind, count, then the values, each cut to its low 8 bits; for example
        // frame(2, 0, 0x27, 0x10) gives 'B', 2, 3, 0, 0x27, 0x10.
        byte[] bytes = new byte[values.length + 3];
        bytes[0] = 'B';
        bytes[1] = (byte) kind;
        bytes[2] = (byte) values.length;
        for (int i = 0; i < values.length; i++) {
            bytes[i + 3] = (byte) values[i];
        }
        return bytes;
    }

    protected static RemoteActivity startRemote() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(RemoteActivity.class).setup().get();
    }

    /** The paired stereo, linked through the call that the device list makes. */
    protected static void link() {
        pairStereo();
        manager().connectTo(MAC);
        // connectTo returns before the link is up, so waitFor polls until the link thread has
        // connected.
        waitFor(() -> manager().getConnectedClient() != null);
    }

    /** The stereo answers the handshake; the clock then passes the app's 2 s guards. */
    protected static void answerHandshake() throws IOException {
        feed(Protocol.LINK_OK);
        // 2100 ms passes the 2 s guards; written() then drains what the app sent during the
        // handshake, so tests start with an empty sink.
        idleFor(2100);
        written();
    }

    protected static RemoteActivity supportedRemote() throws IOException {
        RemoteActivity remote = startRemote();
        link();
        answerHandshake();
        return remote;
    }
}
