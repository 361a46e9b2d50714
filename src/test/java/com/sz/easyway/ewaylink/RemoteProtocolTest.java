/*
 * Checks how the remote screen speaks the stereo's protocol over the linked socket: the handshake
 * it sends and how each reply changes the screen. Text replies are AT+ commands such as the mode
 * reply AT+Mn; binary replies are frames of 'B', a kind, a count and that many bytes. Kind 1 is
 * the status that sets the volume and tone bars, 2 the radio band and frequency, 5 song text, and
 * 6 the answer of another stereo. Most tests start from supportedRemote, so the handshake has been
 * answered and the written sink drained.
 */
package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

public class RemoteProtocolTest extends AppTestBase {

    static SeekBar bar(Activity a, int id) {
        return (SeekBar) a.findViewById(id);
    }

    static int image(Activity a, int id) {
        // getCreatedFromResId gives the resource the drawable came from, so images compare by
        // R.drawable id.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** fader mode, volume max, balance max, volume, bass, treble, balance, fade, tone mode, tone max */
    static byte[] status(int fader, int volumeMax, int balanceMax, int volume, int bass, int treble, int balance, int fade, int toneMode, int toneMax) {
        // The frame carries eleven values, with a 0 that the helper never varies in the fifth
        // place, between volume and bass.
        return frame(1, fader, volumeMax, balanceMax, volume, 0, bass, treble, balance, fade, toneMode, toneMax);
    }

    @Test
    public void handshakeAlternatesUntilTheStereoAnswers() throws Exception {
        startRemote();
        link();
        // AT+INFO goes out on linking, then AT+LINK2 after 500 ms, then AT+LINK1 and AT+LINK2
        // alternate every 1.5 s; each written() returns only what was sent since the previous
        // call.
        assertEquals("AT+INFO", written());
        idleFor(500);
        assertEquals("AT+LINK2", written());
        idleFor(1500);
        assertEquals("AT+LINK1", written());
        idleFor(1500);
        assertEquals("AT+LINK2", written());
        feed("AT+LINKOK");
        idleFor(6000);
        // Six seconds with nothing written show that the alternation stopped after AT+LINKOK.
        assertEquals("", written());
    }

    @Test
    public void statusFrameSetsTheVolumeAndToneBars() throws Exception {
        RemoteActivity remote = supportedRemote();
        // Volume max 30 sets the volume bar, volume 0 shows the mute image, bass 5 and treble 9
        // use tone max 12, and balance 7 and fade 6 use balance max 14.
        feed(status(1, 30, 14, 0, 5, 9, 7, 6, 0, 12));
        assertEquals(30, bar(remote, R.id.main_time_seekbar).getMax());
        assertEquals(0, bar(remote, R.id.main_time_seekbar).getProgress());
        assertEquals(R.drawable.mute_btm_source, image(remote, R.id.btn_mute));
        int[] bars = {R.id.bas_progressbar, R.id.tre_progressbar, R.id.bal_progressbar, R.id.fad_progressbar};
        int[] values = {5, 9, 7, 6};
        int[] maxima = {12, 12, 14, 14};
        for (int i = 0; i < bars.length; i++) {
            assertEquals(values[i], bar(remote, bars[i]).getProgress());
            assertEquals(maxima[i], bar(remote, bars[i]).getMax());
            assertEquals(View.VISIBLE, shown(remote, bars[i]));
        }
        assertEquals(R.drawable.loud_image_source, image(remote, R.id.image_loud));
        assertEquals(View.GONE, shown(remote, R.id.bas_graduation_image));

        // With tone mode 1 and fader 0, the bass, treble and fade bars hide and the graduation
        // images show; volume 12 shows the unmute image and the loud image is cleared.
        feed(status(0, 30, 14, 12, 5, 9, 7, 6, 1, 12));
        assertEquals(12, bar(remote, R.id.main_time_seekbar).getProgress());
        assertEquals(R.drawable.unmute_btm_source, image(remote, R.id.btn_mute));
        assertEquals(R.drawable.loud_null, image(remote, R.id.image_loud));
        for (int id : new int[] {R.id.bas_progressbar, R.id.tre_progressbar, R.id.fad_progressbar}) {
            assertEquals(View.GONE, shown(remote, id));
        }
        assertEquals(View.VISIBLE, shown(remote, R.id.bas_graduation_image));
        assertEquals(View.VISIBLE, shown(remote, R.id.fad_graduation_image));
    }

    @Test
    public void modeReplySetsTheTitleAndTheAudioFocus() throws Exception {
        RemoteActivity remote = supportedRemote();
        ShadowAudioManager audio = shadowOf((AudioManager) remote.getSystemService(Context.AUDIO_SERVICE));
        // The remote asks for lasting music focus once linked; the M2 reply abandons it with the
        // same listener, while M6 does not.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);

        feed("AT+M6");
        assertEquals(R.drawable.title_usb, image(remote, R.id.btn_title));
        assertEquals(null, audio.getLastAbandonedAudioFocusListener());
        feed("AT+M2");
        assertEquals(R.drawable.title_bt, image(remote, R.id.btn_title));
        assertEquals(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
        feed("AT+M1");
        assertEquals("AUX", text(remote, R.id.text_title_show_1));
    }

    @Test
    public void locationLinkShowsTheCarPageUntilNavi() throws Exception {
        ActivityController<RemoteActivity> controller = Robolectric.buildActivity(RemoteActivity.class).setup();
        RemoteActivity remote = controller.get();
        link();
        answerHandshake();
        feed("AT+LOC", "AT+M12");
        assertEquals(View.VISIBLE, shown(remote, R.id.lay_mycar));
        assertEquals(View.GONE, shown(remote, R.id.layout_main));

        remote.findViewById(R.id.bt_navi).performClick();
        // Pausing and resuming after the navi click brings the main layout back.
        controller.pause().resume();
        assertEquals(View.VISIBLE, shown(remote, R.id.layout_main));
        assertEquals(View.GONE, shown(remote, R.id.lay_mycar));
    }

    @Test
    public void lostLinkWithLocationShowsTheCarPage() throws Exception {
        RemoteActivity remote = supportedRemote();
        feed("AT+LOC");
        // Pops the next started activity from the shadow's queue, if any.
        shadowOf(remote).getNextStartedActivity();
        socket().getInputStreamFeeder().close();
        waitFor(() -> ShadowToast.showedToast(remote.getString(R.string.Device_connection_was_lost)));
        assertEquals(View.VISIBLE, shown(remote, R.id.lay_mycar));
        assertEquals(View.GONE, shown(remote, R.id.layout_main));
    }

    @Test
    public void answerOfAnotherStereoOffersTheOtherApp() throws Exception {
        RemoteActivity remote = startRemote();
        link();
        // A kind 6 frame in place of LINKOK brings up the install dialog, and 3 s later the app
        // sends AT+INFO again.
        feed(frame(6, 1));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(remote.getString(R.string.toast_install_carmedia), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        idleFor(3000);
        assertEquals("AT+INFO", written());
    }

    @Test
    public void songTextSplitOverTwoReadsIsJoined() throws Exception {
        RemoteActivity remote = supportedRemote();
        feed("AT+M2");
        byte[] song = frame(5, 1, 'H', 'e', 'l', 'l', 'o');
        // The 9-byte frame 'B', 5, 6, 1, H, e, l, l, o is split after six bytes; feed waits until
        // each part is handled, so the app sees two separate reads and must join them.
        feed(java.util.Arrays.copyOfRange(song, 0, 6), java.util.Arrays.copyOfRange(song, 6, song.length));
        assertEquals("Hello", text(remote, R.id.tvsong));
        assertEquals(View.VISIBLE, shown(remote, R.id.layout_id3));
    }

    @Test
    public void shortFramesAndFramesWithNoCountAreDropped() throws Exception {
        RemoteActivity remote = supportedRemote();
        feed(status(1, 30, 14, 10, 5, 9, 7, 6, 0, 12));
        byte[] noCount = status(1, 40, 14, 20, 5, 9, 7, 6, 0, 12);
        // A count of 0, and 0x8B, which is -117 as a signed byte; neither of these nor the
        // two-byte frame changes the bar set by the first status.
        noCount[2] = 0;
        byte[] negativeCount = noCount.clone();
        negativeCount[2] = (byte) 0x8B;
        feed(new byte[] {'B', 1}, noCount, negativeCount);
        assertEquals(30, bar(remote, R.id.main_time_seekbar).getMax());
        assertEquals(10, bar(remote, R.id.main_time_seekbar).getProgress());
    }

    @Test
    public void radioFrameShowsBandAndFrequencyAndARepeatedModeKeepsIt() throws Exception {
        RemoteActivity remote = supportedRemote();
        feed(frame(2, 0, 0x27, 0x10));
        // A radio frame before any mode reply leaves the title empty.
        assertEquals("", text(remote, R.id.text_title_show_1));
        feed("AT+M4", frame(2, 0, 0x27, 0x10));
        // Band 0 shows as FM1, and 0x2710 = 10000 shows as 100.0.
        assertEquals("FM1  100.0", text(remote, R.id.text_title_show_1));
        assertEquals(View.GONE, shown(remote, R.id.text_title_show_2));
        feed("AT+M4");
        // A repeated AT+M4 in the same mode keeps the title instead of clearing it.
        assertEquals("FM1  100.0", text(remote, R.id.text_title_show_1));
        feed(frame(2, 3, 0x03, 0xE7));
        // Band 3 shows as AM1, and 0x03E7 = 999 shows whole, with no decimal point.
        assertEquals("AM1  999", text(remote, R.id.text_title_show_1));
    }
}
