package com.sz.easyway.ewaylink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import bluetooth.connect.BluetoothConnectManager;
import bluetooth.connect.BluetoothUuids;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone does, under Robolectric, with the stand-in stereo (StandInStereo)
 * paired and Bluetooth on: the device list opens, Connect is tapped on the stereo's row, and the
 * remote screen's state is printed once the stereo has answered. Screenshots go to target/.
 * Not a test: run it with mvn test -Dtest=StartWithStereo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class StartWithStereo {
    private static final String STEREO_MAC = "00:11:22:33:44:55";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothConnectManager.getInstance().getAdapter();
        BluetoothDevice stereo = adapter.getRemoteDevice(STEREO_MAC);
        shadowOf(stereo).setName("Car Stereo");
        shadowOf(stereo).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(stereo));
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        new StandInStereo(stereo.createRfcommSocketToServiceRecord(BluetoothUuids.sppUuid)).start();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity remote = Robolectric.buildActivity(launcher, launch).setup().get();
        run(1500);
        Intent listIntent = shadowOf(remote).getNextStartedActivityForResult().intent;
        ActivityController<BTClientActivity> list = Robolectric.buildActivity(BTClientActivity.class, listIntent).setup();
        run(100);
        screenshot(list.get(), "device-list.png");

        View row = ((ListView) list.get().findViewById(R.id.list_bonded)).getChildAt(0);
        System.out.println("Device list: " + text(row, R.id.txt_name) + " " + text(row, R.id.txt_mac) + " [" + text(row, R.id.btn_disconnect) + "]");
        row.findViewById(R.id.btn_disconnect).performClick();
        SeekBar volume = (SeekBar) remote.findViewById(R.id.main_time_seekbar);
        long end = System.currentTimeMillis() + 20000;
        while (volume.getMax() != 30 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            run(50);
        }
        shadowOf(remote).receiveResult(listIntent, shadowOf(list.get()).getResultCode(), null);
        list.pause().stop().destroy();
        run(500);

        System.out.println("Remote screen:");
        System.out.println("  title: '" + text(remote, R.id.text_title_show_1) + "' '" + text(remote, R.id.text_title_show_2) + "'");
        System.out.println("  volume bar: " + volume.getProgress() + " of " + volume.getMax());
        String[] names = {"bass", "treble", "balance", "fade"};
        int[] bars = {R.id.bas_progressbar, R.id.tre_progressbar, R.id.bal_progressbar, R.id.fad_progressbar};
        for (int i = 0; i < bars.length; i++) {
            SeekBar bar = (SeekBar) remote.findViewById(bars[i]);
            System.out.println("  " + names[i] + " bar: " + bar.getProgress() + " of " + bar.getMax()
                    + (bar.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        screenshot(remote, "remote.png");
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
