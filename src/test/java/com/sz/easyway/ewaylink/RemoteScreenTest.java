/*
 * Checks RemoteActivity end to end under Robolectric: each test starts the screen, feeds it stereo
 * frames built by RemoteProtocolTest's helpers, taps or drags its views, and compares what the
 * screen sent, read through written(), with Protocol's command bytes. The tests rely on written()
 * returning only what was sent since its previous call, so a bare written() call drains output
 * before the next check. idleFor lets time pass so that delayed and repeated sends run.
 */
package com.sz.easyway.ewaylink;

import static com.sz.easyway.ewaylink.RemoteProtocolTest.bar;
import static com.sz.easyway.ewaylink.RemoteProtocolTest.image;
import static com.sz.easyway.ewaylink.RemoteProtocolTest.shown;
import static com.sz.easyway.ewaylink.RemoteProtocolTest.status;
import static com.sz.easyway.ewaylink.RemoteProtocolTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;

public class RemoteScreenTest extends AppTestBase {

    /**
     * Clicks each view in the order given, so a list of ids replays a sequence of taps.
     */
    private static void click(RemoteActivity remote, int... ids) {
        for (int id : ids) {
            remote.findViewById(id).performClick();
        }
    }

    /**
     * Builds a touch at x, halfway down the view, with zero times and no meta state, and
     * dispatches it as if the user touched there.
     */
    private static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
    }

    /**
     * Expected EQ frame, kind 2, as a string: ISO-8859-1 maps every byte to exactly one char, so
     * values above 127 survive and the string compares exactly with written().
     */
    private static String eq(int bass, int treble, int balance, int fade) {
        return new String(frame(2, bass, treble, balance, fade), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void buttonsSendTheirCommandsOnlyToALinkedStereo() throws Exception {
        // ids and commands pair up by index, so both arrays must keep the same order and length.
        int[] ids = {R.id.btn_power, R.id.btn_mode, R.id.btn_band, R.id.btn_eq, R.id.btn_mute, R.id.iv_play, R.id.iv_pre,
                R.id.iv_next, R.id.btn_st, R.id.btn_ams, R.id.num_1_btn, R.id.num_2_btn, R.id.num_3_btn, R.id.num_4_btn,
                R.id.num_5_btn, R.id.num_6_btn};
        byte[][] commands = {Protocol.CMD_POWER, Protocol.CMD_MODE, Protocol.CMD_BAND, Protocol.CMD_EQ, Protocol.CMD_MUTE,
                Protocol.CMD_PLAY, Protocol.CMD_PREV, Protocol.CMD_NEXT, Protocol.CMD_ST, Protocol.CMD_AMS, Protocol.CMD_NUM_1,
                Protocol.CMD_NUM_2, Protocol.CMD_NUM_3, Protocol.CMD_NUM_4, Protocol.CMD_NUM_5, Protocol.CMD_NUM_6};
        RemoteActivity remote = startRemote();
        click(remote, ids);
        // Before link() and the handshake answer, none of the sixteen clicks may put a byte on the
        // socket.
        assertEquals("", written());

        link();
        answerHandshake();
        for (int i = 0; i < ids.length; i++) {
            click(remote, ids[i]);
            assertEquals(new String(commands[i]), written());
        }
    }

    @Test
    public void plusAndMinusStepTheVolumeAndRepeatWhileHeld() throws Exception {
        RemoteActivity remote = supportedRemote();
        feed(status(1, 30, 14, 10, 5, 9, 7, 6, 0, 12));
        click(remote, R.id.iv_add);
        // One plus click moves the bar one step at once, to 11, and two minus clicks bring it to
        // 9, each click sending exactly one command.
        assertEquals(11, bar(remote, R.id.main_time_seekbar).getProgress());
        assertEquals("AT+VOLUP", written());
        click(remote, R.id.iv_subtract, R.id.iv_subtract);
        assertEquals(9, bar(remote, R.id.main_time_seekbar).getProgress());
        assertEquals("AT+VOLDNAT+VOLDN", written());

        View plus = remote.findViewById(R.id.iv_add);
        // Holding plus repeats the command: after 1100 ms three AT+VOLUP are expected, while the
        // bar stands only one step higher, at 12.
        touch(plus, MotionEvent.ACTION_DOWN, 1);
        idleFor(1100);
        assertEquals("AT+VOLUPAT+VOLUPAT+VOLUP", written());
        assertEquals(12, bar(remote, R.id.main_time_seekbar).getProgress());
        touch(plus, MotionEvent.ACTION_UP, 1);
        // Whatever is sent in the second after release is discarded; the two seconds after that
        // must be silent, which shows the repeat stopped.
        idleFor(1000);
        written();
        idleFor(2000);
        assertEquals("", written());
    }

    @Test
    public void draggingTheVolumeBarStepsTheStereoToThatVolume() throws Exception {
        RemoteActivity remote = supportedRemote();
        feed(status(1, 30, 14, 10, 5, 9, 7, 6, 0, 12));
        SeekBar volume = bar(remote, R.id.main_time_seekbar);
        // Puts x 20/30 of the way across the track between the paddings, so the bar lands on
        // progress 20 of its 30; with no padding and a width of 300 px, x would be 200.
        float x = volume.getPaddingLeft() + (volume.getWidth() - volume.getPaddingLeft() - volume.getPaddingRight()) * 20 / 30f;
        touch(volume, MotionEvent.ACTION_DOWN, x);
        touch(volume, MotionEvent.ACTION_UP, x);
        assertEquals(20, volume.getProgress());
        idleFor(3000);

        // The output must split into 4-byte volume commands whose last byte climbs, never falling,
        // from the start value 10 to 20.
        byte[] sent = written().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        int last = 10;
        for (int i = 0; i < sent.length; i += 4) {
            assertEquals(new String(Protocol.volumeCmd, 0, 3), new String(sent, i, 3));
            assertTrue(sent[i + 3] >= last);
            last = sent[i + 3];
        }
        assertEquals(20, last);
        // More than six commands means the app walked toward 20 in steps rather than jumping there
        // in one.
        assertTrue(sent.length > 4 * 6);
    }

    @Test
    public void tonePageStepsDragsResetsAndReturns() throws Exception {
        RemoteActivity remote = supportedRemote();
        feed(status(1, 30, 14, 10, 5, 9, 7, 6, 0, 12));
        // The tone button swaps the main layout for the tone page.
        click(remote, R.id.btn_sel);
        assertEquals(View.VISIBLE, shown(remote, R.id.sel_layout));
        assertEquals(View.GONE, shown(remote, R.id.layout_main));

        // One bass step lifts the bar to 6, and within a second the test expects that same EQ
        // frame, carrying all four current values, four times.
        click(remote, R.id.bas_next);
        assertEquals(6, bar(remote, R.id.bas_progressbar).getProgress());
        idleFor(1000);
        String step = eq(6, 9, 7, 6);
        assertEquals(step + step + step + step, written());

        // Reset sets treble to 6 and fade to 7, and the last frame sent must carry the reset
        // values.
        click(remote, R.id.sel_reset);
        assertEquals(6, bar(remote, R.id.tre_progressbar).getProgress());
        assertEquals(7, bar(remote, R.id.fad_progressbar).getProgress());
        idleFor(1000);
        assertTrue(written().endsWith(eq(6, 6, 7, 7)));

        View bass = remote.findViewById(R.id.bas_progressbar);
        // A tap at x 1, y 0 on the bass bar is expected to set it to 12, and the next frame
        // carries that bass with the other reset values.
        bass.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 0, 0));
        bass.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 0, 0));
        assertEquals(12, bar(remote, R.id.bas_progressbar).getProgress());
        idleFor(1000);
        assertTrue(written().endsWith(eq(12, 6, 7, 7)));

        // The page is left three ways, OK, exit after reopening, and the back key, and each must
        // bring the main layout back.
        click(remote, R.id.sel_ok);
        assertEquals(View.VISIBLE, shown(remote, R.id.layout_main));
        click(remote, R.id.btn_sel, R.id.sel_exit);
        assertEquals(View.VISIBLE, shown(remote, R.id.layout_main));
        click(remote, R.id.btn_sel);
        remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, shown(remote, R.id.layout_main));
        assertEquals(View.GONE, shown(remote, R.id.sel_layout));
    }

    @Test
    public void mediaFrameShowsTrackAndTime() throws Exception {
        RemoteActivity remote = supportedRemote();
        // The assertions expect 65 and 250 seconds to show as 01:05 and 04:10, and the values 3
        // and 12 as 3/12.
        feed(frame(3, 2, 0, 0, 0, 12, 0, 0, 0, 3, 0, 0, 0, 250, 0, 0, 0, 65, 1));
        assertEquals(R.drawable.title_usb, image(remote, R.id.btn_title));
        assertEquals("usb Audio", text(remote, R.id.text_title_show_1));
        assertEquals("3/12   01:05/04:10", text(remote, R.id.text_title_show_2));
    }

    @Test
    public void settingsOpensTheDeviceListAndQuitTheHomeScreen() {
        RemoteActivity remote = startRemote();
        click(remote, R.id.btn_setting);
        // Lets the click's work finish before the started activity is looked up.
        idle();
        // Settings must open the device list for a result, and quit must start an intent with the
        // home category.
        assertEquals(BTClientActivity.class.getName(), shadowOf(remote).getNextStartedActivityForResult().intent.getComponent().getClassName());
        click(remote, R.id.btn_quit);
        assertTrue(shadowOf(remote).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void fadeAndLoudKeysActOnlyInFaderMode() throws Exception {
        RemoteActivity remote = supportedRemote();
        // The two status frames in this test differ only in their first value, 0 here and 1 below;
        // with 0, loud sends nothing and fade stays at the fed 6 even after a second.
        feed(status(0, 30, 14, 10, 5, 9, 7, 6, 0, 12));
        click(remote, R.id.image_loud, R.id.fad_next);
        assertEquals(6, bar(remote, R.id.fad_progressbar).getProgress());
        idleFor(1000);
        assertEquals("", written());

        // With the first value 1, loud sends AT+LOUD at once and the same fade step moves the bar
        // from 6 to 7.
        feed(status(1, 30, 14, 10, 5, 9, 7, 6, 0, 12));
        click(remote, R.id.image_loud);
        assertEquals("AT+LOUD", written());
        click(remote, R.id.fad_next);
        assertEquals(7, bar(remote, R.id.fad_progressbar).getProgress());
    }

    @Test
    public void toneStepsKeepToToneModeZeroAndTheBarsLimits() throws Exception {
        RemoteActivity remote = supportedRemote();
        // The second-to-last status value is 1 here instead of the usual 0, and with it no tone
        // step moves a bar: each keeps its fed value.
        feed(status(1, 30, 14, 10, 5, 9, 14, 0, 1, 12));
        click(remote, R.id.bas_next, R.id.tre_pre, R.id.bal_next, R.id.fad_pre);
        assertEquals(5, bar(remote, R.id.bas_progressbar).getProgress());
        assertEquals(9, bar(remote, R.id.tre_progressbar).getProgress());
        assertEquals(14, bar(remote, R.id.bal_progressbar).getProgress());
        assertEquals(0, bar(remote, R.id.fad_progressbar).getProgress());

        idleFor(2100);
        // With that value back to 0 and each bar fed at a limit, a step toward the limit leaves it
        // in place, while the opposite step still moves by one, 12 to 11 and 0 to 1.
        feed(status(1, 30, 14, 10, 12, 0, 0, 14, 0, 12));
        click(remote, R.id.bas_next, R.id.tre_pre, R.id.bal_pre, R.id.fad_next);
        assertEquals(12, bar(remote, R.id.bas_progressbar).getProgress());
        assertEquals(0, bar(remote, R.id.tre_progressbar).getProgress());
        assertEquals(0, bar(remote, R.id.bal_progressbar).getProgress());
        assertEquals(14, bar(remote, R.id.fad_progressbar).getProgress());
        click(remote, R.id.bas_pre, R.id.tre_next);
        assertEquals(11, bar(remote, R.id.bas_progressbar).getProgress());
        assertEquals(1, bar(remote, R.id.tre_progressbar).getProgress());
    }
}
