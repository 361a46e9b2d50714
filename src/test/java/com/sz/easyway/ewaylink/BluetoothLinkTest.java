/*
 * Drives the Bluetooth connect manager directly over both transports: classic bonding with RFCOMM
 * through the shared socket, and LE scanning with GATT through the shadowed adapter. Each test
 * checks the states the manager's listeners hear, whether the stored last MAC is kept or cleared,
 * and that bytes travel both ways. In the states lists, a link gives 2 then 3, a lost link gives 5
 * then 2, and a disconnect from the list gives 0.
 */
package com.sz.easyway.ewaylink;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import bluetooth.connect.BluetoothDeviceClient;
import bluetooth.connect.BluetoothUuids;

import com.sz.easyway.blutoothlibrary.util.LastMacStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class BluetoothLinkTest extends AppTestBase {

    private static String storedMac() {
        // The MAC the manager keeps for the stereo; disableBluetooth leaves it empty.
        return new LastMacStore(RuntimeEnvironment.getApplication()).getMacAddress();
    }

    private static List<byte[]> received(BluetoothDeviceClient client) {
        final List<byte[]> got = new ArrayList<>();
        // Replaces the client's handler with one on the main looper, so frames reach the list only
        // when the test idles. Each message must have what 100, arg1 equal to the byte count, and
        // the bytes in obj.
        client.setHandler(new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                assertEquals(100, msg.what);
                assertEquals(msg.arg1, ((byte[]) msg.obj).length);
                got.add((byte[]) msg.obj);
            }
        });
        return got;
    }

    private static void broadcast(String action, BluetoothDevice device) {
        // ACTION_FOUND and ACTION_BOND_STATE_CHANGED reach the manager's receivers only when the
        // looper runs, hence idle().
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    @Test
    public void bondedStereoLinksOverSppAndCarriesBytesBothWays() throws Exception {
        List<Integer> states = states();
        link();
        // states() is registered before link(), so both the connecting and the connected state are
        // caught.
        assertEquals(Arrays.asList(2, 3), states);
        assertEquals(MAC, storedMac());

        BluetoothDeviceClient client = manager().getConnectedClient();
        List<byte[]> got = received(client);
        feed("AT+M4");
        // feed waits until the reader has posted the bytes, and its idle() delivers them to the
        // handler.
        assertArrayEquals("AT+M4".getBytes(), got.get(0));
        client.write(Protocol.CMD_MUTE);
        assertEquals("AT+MUTE", written());
    }

    @Test
    public void foundStereoIsBondedThenLinked() throws Exception {
        switchAdapter(true);
        BluetoothDevice stereo = device(MAC, "Stereo");
        broadcast(BluetoothDevice.ACTION_FOUND, stereo);
        assertEquals(MAC, manager().getDiscoveredDevices().get(0).getAddress());

        // setCreatedBond(true) makes createBond succeed, so connect starts bonding; the link
        // follows only once the bond broadcast reports BOND_BONDED.
        shadowOf(stereo).setCreatedBond(true);
        assertTrue(manager().connect(MAC));
        shadowOf(stereo).setBondState(BluetoothDevice.BOND_BONDED);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, stereo);
        // Once bonded, the stereo leaves the discovered list.
        assertTrue(manager().getDiscoveredDevices().isEmpty());
        waitFor(() -> manager().getConnectedClient() != null);
        assertEquals(MAC, storedMac());
    }

    @Test
    public void lostLinkReportsFiveAndTheManagerConnectsAgain() throws Exception {
        link();
        List<Integer> states = states();
        // Closing the feeder ends the reader's stream, which the manager reports as a lost link.
        socket().getInputStreamFeeder().close();
        waitFor(() -> states.size() >= 2);
        // Only the first two states are checked, since the reconnect may report more; the stored
        // MAC is kept for it.
        assertEquals(Arrays.asList(5, 2), states.subList(0, 2));
        assertEquals(null, manager().getConnectedClient());
        assertEquals(MAC, storedMac());
    }

    @Test
    public void bleScanListsByRssiAndLinksThroughGatt() throws Exception {
        bleMode();
        switchAdapter(true);
        BluetoothAdapter.LeScanCallback scan = shadowOf(manager().getAdapter()).getSingleLeScanCallback();
        BluetoothDevice stereo = device(MAC, "Stereo");
        scan.onLeScan(device("66:55:44:33:22:11", "Far"), -80, new byte[0]);
        // The stereo at -40 is heard second but listed first, ahead of the one at -80.
        scan.onLeScan(stereo, -40, new byte[0]);
        assertEquals(MAC, manager().getDiscoveredDevices().get(0).getAddress());
        assertEquals(2, manager().getDiscoveredDevices().size());

        List<Integer> states = states();
        assertTrue(manager().connect(MAC));
        BluetoothGatt gatt = gattConnected(stereo);
        assertEquals(Arrays.asList(2, 3), states);
        BluetoothDeviceClient client = manager().getConnectedClient();
        // After a GATT link, the connected client is the same object that is listed first among
        // the bonded devices.
        assertSame(client, manager().getBondedDevices().get(0));
        // The latest GATT write is the notification-enable value, so the app subscribed to the
        // notifying characteristic.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(MAC, storedMac());

        List<byte[]> got = received(client);
        BluetoothGattCharacteristic notify = gatt.getService(BluetoothUuids.getCurrentUuid()).getCharacteristics().get(0);
        notify.setValue("AT+M2".getBytes());
        // Calls the app's GATT callback as the stack would on a notification; idle() then delivers
        // the posted bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle();
        assertArrayEquals("AT+M2".getBytes(), got.get(0));
        client.write(Protocol.CMD_PLAY);
        assertArrayEquals(Protocol.CMD_PLAY, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void bleScanThatSeesTheStoredMacConnectsByItself() {
        bleMode();
        // The MAC is stored after bleMode cleared it, so the scan that starts when the adapter is
        // switched on knows this address.
        new LastMacStore(RuntimeEnvironment.getApplication()).setMacAddress(MAC);
        switchAdapter(true);
        BluetoothDevice stereo = device(MAC, "Stereo");
        shadowOf(manager().getAdapter()).getSingleLeScanCallback().onLeScan(stereo, -50, new byte[0]);
        // One GATT connect, the listed device in state 2 and scanning stopped show that the scan
        // connected on its own.
        assertEquals(1, shadowOf(stereo).getBluetoothGatts().size());
        assertEquals(2, manager().getDiscoveredDevices().get(0).getState());
        assertFalse(manager().isDiscovering());
    }

    @Test
    public void adapterCallsDoWhatTheySay() {
        link();
        manager().disableBluetooth();
        assertTrue(manager().isManualStop());
        assertEquals("", storedMac());
        assertFalse(manager().getAdapter().isEnabled());

        manager().enableBluetooth();
        assertFalse(manager().isManualStop());
        assertTrue(manager().getAdapter().isEnabled());

        BluetoothDevice stereo = device(MAC, "Stereo");
        shadowOf(stereo).setCreatedBond(true);
        manager().removeBond(MAC);
        assertFalse(stereo.createBond());
    }

    @Test
    public void managerStopsWithTheLastActivityAndStartsWithTheNext() {
        ActivityController<RemoteActivity> first = Robolectric.buildActivity(RemoteActivity.class).setup();
        assertFalse(manager().isDestroyed());
        // The manager follows the activities: destroying the only one destroys it, and starting
        // another brings it back.
        first.destroy();
        assertTrue(manager().isDestroyed());
        startRemote();
        assertFalse(manager().isDestroyed());
    }
}
