/*
 * Exercises the device list the remote opens. It is reached the way the app reaches it: the
 * remote's 1.5 s timer starts it for a result, and the test builds the activity from that intent.
 * Rows are read by asking each list's adapter for its first row view, so only row 0 is ever
 * checked. The tests cover the bonded and found lists, connecting from each, disconnecting, and
 * the scan button.
 */
package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import bluetooth.connect.BluetoothDeviceClient;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DeviceListTest extends AppTestBase {

    /** The remote opens the list by itself 1.5 s after it starts with no stereo linked. */
    private static BTClientActivity openList() {
        RemoteActivity remote = startRemote();
        idleFor(1500);
        Intent intent = shadowOf(remote).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BTClientActivity.class, intent).setup().get();
    }

    private static String rowText(Activity list, int listId, int viewId) {
        ListView rows = (ListView) list.findViewById(listId);
        // getView with no convertView builds a fresh row from the adapter's current data, so it
        // shows the state at the moment of the call.
        return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(viewId)).getText().toString();
    }

    private static void clickRow(Activity list, int listId) {
        ListView rows = (ListView) list.findViewById(listId);
        // The row's one button connects or disconnects, depending on the link; other tests read
        // its label as Connect or Disconnect.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_disconnect).performClick();
    }

    @Test
    public void listShowsBondedAndFoundDevices() {
        pairStereo();
        BTClientActivity list = openList();
        // The phone arrives after the list opened, as a discovery broadcast would.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:55:44:33:22:11", "Phone")));
        idle();
        assertEquals("Stereo", rowText(list, R.id.list_bonded, R.id.txt_name));
        assertEquals(MAC, rowText(list, R.id.list_bonded, R.id.txt_mac));
        assertEquals("Connect", rowText(list, R.id.list_bonded, R.id.btn_disconnect));
        assertEquals("Phone", rowText(list, R.id.list_discovered, R.id.txt_name));
        assertEquals("66:55:44:33:22:11", rowText(list, R.id.list_discovered, R.id.txt_mac));
    }

    @Test
    public void connectOnABondedRowLinksAndCloses() {
        pairStereo();
        BTClientActivity list = openList();
        clickRow(list, R.id.list_bonded);
        // The row reads connecting right after the click, before the link thread is done; the list
        // then finishes itself with RESULT_OK.
        assertEquals(list.getString(R.string.title_connecting), rowText(list, R.id.list_bonded, R.id.tv_state));
        waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void connectOnAFoundBleRowLinksAndCloses() {
        bleMode();
        switchAdapter(true);
        BTClientActivity list = openList();
        BluetoothDevice stereo = device(MAC, "Stereo");
        // Hearing the stereo through the registered LE callback puts it in the found list.
        shadowOf(manager().getAdapter()).getSingleLeScanCallback().onLeScan(stereo, -50, new byte[0]);
        idle();
        clickRow(list, R.id.list_discovered);
        assertEquals(list.getString(R.string.title_connecting), rowText(list, R.id.list_discovered, R.id.tv_state));
        gattConnected(stereo);
        // Once GATT connects, the stereo shows as connected in the bonded list and the list is
        // already finishing, with no wait needed.
        assertEquals(list.getString(R.string.bt_disp_connected), rowText(list, R.id.list_bonded, R.id.tv_state));
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void disconnectOnALinkedRowDropsTheLinkForGood() {
        BTClientActivity list = openList();
        // The link is made after the list opened, so the list has to pick up the change itself to
        // show Disconnect.
        link();
        BluetoothDeviceClient stereo = manager().getConnectedClient();
        List<Integer> states = states();
        assertEquals("Disconnect", rowText(list, R.id.list_bonded, R.id.btn_disconnect));
        clickRow(list, R.id.list_bonded);
        // 20 s of looper time pass and only state 0 is heard, so no reconnect is tried after this
        // disconnect.
        idleFor(20000);
        assertEquals(Arrays.asList(0), states);
        assertEquals(0, stereo.getState());
        assertEquals(null, manager().getConnectedClient());
    }

    @Test
    public void scanButtonStartsAndStopsDiscovery() {
        switchAdapter(true);
        BTClientActivity list = openList();
        Button scan = (Button) list.findViewById(R.id.btn_scan);
        // Discovery is already running when the list opens, so the button first offers to stop it.
        assertTrue(manager().isDiscovering());
        assertEquals(list.getString(R.string.scan_stop), scan.getText().toString());
        scan.performClick();
        assertFalse(manager().isDiscovering());
        scan.performClick();
        assertTrue(manager().isDiscovering());
    }
}
