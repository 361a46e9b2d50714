/*
 * Abstract base for a remote-control screen of a Bluetooth audio unit. It parses incoming byte
 * frames for status, radio and USB/track data, and forwards changed values to abstract UI setters
 * that subclasses implement. Those values are also stored in the shared DeviceState singleton and
 * the static Protocol.eqData array. It switches between a main, a car and a selection layout from
 * the page flag, play state, mode and connection. setLayoutId must come before getRootView, which
 * inflates and binds the views every other UI call relies on, and setHandler must come before any
 * method that posts messages.
 */
package com.sz.easyway.ewaylink.view;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import bluetooth.connect.BluetoothDeviceClient;
import com.sz.easyway.blutoothlibrary.util.LogUtil;
import com.sz.easyway.ewaylink.AppContext;
import com.sz.easyway.ewaylink.DeviceConnector;
import com.sz.easyway.ewaylink.DeviceState;
import com.sz.easyway.ewaylink.Protocol;
import com.sz.easyway.ewaylink.R;

/**
 * 主界面显示视图，包括一个主的视图(主界面),可以切换的选择界面视图(控制按钮),
 * 可以切换的音乐播放车视图(播放界面)
 */
public abstract class RemoterView {

    /**
     * Target of every outgoing command; while null, sendCommand drops commands and isPlaying
     * returns false.
     */
    protected BluetoothDeviceClient player = null;
    /**
     * 当前主界面布局显示区域
     */
    protected boolean mainPageShown = true;
    /**
     * Shared singleton holding the last values reported by the device; onStatusReceived compares
     * against it to detect changes.
     */
    protected DeviceState deviceState = null;
    protected Activity activity;
    protected Handler handler;
    /**
     * 当前音量
     */
    protected int volume = -1;
    /**
     * -1 means no mode has been chosen yet; onUsbInfoReceived picks a mode only in that case.
     */
    protected int mode = -1;
    protected int targetVolume = -1;
    protected LinearLayout songInfoLayout;
    protected TextView albumText; // 专辑名
    protected TextView songText;
    protected TextView artistText;
    /**
     * Counts consecutive animateEqualizer calls in which no value moved; reset to 0 whenever one
     * moves.
     */
    protected int retryCount = 0;
    /**
     * Delay between equalizer animation steps, used when message 14 is re-posted.
     */
    protected int delayMs = 50;
    protected int timeoutMs = 300;
    private int layoutId;
    private View rootView;
    private LinearLayout mainLayout = null; // 主界面布局
    private LinearLayout selLayout = null;// 选择界面布局
    private LinearLayout carLayout = null; // 车布局
    /**
     * Written by getBandName.
     */
    private String band = null;
    /**
     * Time of the last volume step; onStatusReceived ignores the device volume for 150 ms after
     * it.
     */
    protected long lastActionTime;
    /**
     * Time of the last local volume change, set from outside; blocks device volume updates for 2 s
     * after it.
     */
    protected long lastVolumeTime;
    /**
     * Set by animateEqualizer while values move; device EQ values are ignored for 2 s after it.
     */
    protected long lastEqTime;
    private DeviceConnector connector;

    /**
     * Only the connector is created here; no views exist until getRootView inflates them.
     */
    public RemoterView(Activity ctx) {
        activity = ctx;
        deviceState = DeviceState.getInstance();
        connector = new DeviceConnector(activity);
    }

    private String getLocalString(int id) {
        return activity.getString(id);
    }

    /**
     * Relies on bindSongViews having run, so getRootView must have been called first.
     */
    private void clearSongInfo() {
        songText.setText("");
        albumText.setText("");
        artistText.setText("");
        songInfoLayout.setVisibility(View.INVISIBLE);
    }

    private void bindSongViews() {
        songInfoLayout = (LinearLayout) findView(R.id.layout_id3);
        albumText = (TextView) findView(R.id.tvalbum);
        songText = (TextView) findView(R.id.tvsong);
        artistText = (TextView) findView(R.id.tvartist);
        songText.setSelected(true);
        songInfoLayout.setVisibility(View.INVISIBLE);// 视图隐藏
    }

    /**
     * 当前是否处于播放状态
     */
    public boolean isPlaying() {
        // False whenever no player has been set through setPlayer.
        return player != null && player.getState() == 3;
    }

    public boolean isMainPage() {
        return mainPageShown;
    }

    public void onResume() {
        LogUtil.debug("==onResume.." + AppContext.getInstance().getStatus());
        connector.connect();
        updateLayoutVisibility();
    }

    public abstract void showFolderName(String folderName);

    public abstract void showFileName(String filename);

    public abstract void showStatusText(String statusText);

    /**
     * Resets to the main page so the next onResume shows the main or car layout, not the selection
     * one.
     */
    public void onPause() {
        connector.onPause();
        setMainPageShown(true);
    }

    public abstract void setBalance(int progress);

    public abstract void setBass(int progress);

    /**
     * Reads the state code at index 3: 0, 1 and 2 map to localized strings, while any other code
     * or a frame shorter than 4 bytes yields null.
     */
    public String getStateText(byte[] data) {
        if (data.length < 4) {
            return null;
        }
        String text = null;
        int id = -1;
        if (data[3] == 0) {
            id = R.string.bt_disp_state_connect;
        } else if (data[3] == 1) {
            id = R.string.bt_disp_state_pause;
        } else if (data[3] == 2) {
            id = R.string.bt_disp_state_play;
        } else {
            return text;
        }
        text = getLocalString(id);
        return text;
    }

    public void setVolume(int vol) {
        volume = vol;
    }

    public abstract void setBalanceMax(int max);

    public abstract void setFaderFixed(boolean fixed);

    public abstract void setFade(int progress);

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public abstract void setMuted(boolean muted);

    public abstract void showRadioInfo(String bandName, String freq, String unit);

    /**
     * Needs at least 6 bytes: index 3 is the band code and indexes 4 and 5 the frequency.
     */
    public void onRadioInfo(byte[] data) {
        if (data.length < 6) {
            return;
        }
        String bandName = null;
        if (data[3] == 0) {
            bandName = "FM1";
        } else if (data[3] == 1) {
            bandName = "FM2";
        } else if (data[3] == 2) {
            bandName = "FM3";
        } else if (data[3] == 3) {
            bandName = "AM1";
        } else if (data[3] == 4) {
            bandName = "AM2";
        }
        // Combines bytes 4 and 5 as an unsigned big-endian 16-bit value, adding 256 to negative
        // bytes; for example 0x27, 0x10 gives 39*256+16 = 10000.
        float freq = ((float) (data[4] < 0 ? data[4] + 256 : data[4])) * 256 + (float) (data[5] < 0 ? data[5] + 256 : data[5]);
        getBandName((int) freq);
        LogUtil.error("setRadioInfo:" + data[3] + " rasio:" + bandName + " freq:" + freq);
        // An unknown band code is only logged and nothing is shown.
        if (bandName == null) {
            return;
        }
        // FM values are shown divided by 100 as a float, so 10000 becomes "100.0" MHz, while AM
        // values are shown whole, so 999 becomes "999" KHz.
        if (bandName.startsWith("FM")) {
            showRadioInfo(bandName, freq / 100 + "", "MHz");
        } else {
            showRadioInfo(bandName, (int) freq + "", "KHz");
        }
    }

    /**
     * Posts message 14 only when none is already queued, so repeated calls do not stack messages.
     */
    public void requestSelection() {
        if (!handler.hasMessages(14)) {
            handler.removeMessages(14);
            handler.sendEmptyMessage(14);
            LogUtil.error("set sel send msg");
        }
    }

    public void setLastActionTime(long elapsedRealtime) {
        lastActionTime = elapsedRealtime;
    }

    public abstract void setSpectrumOn(boolean on);

    public abstract void setSpectrumVolume(int volume);

    /**
     * Frames need at least 14 bytes, indexes 3 to 13. Each field is compared with DeviceState
     * before the UI is touched, so setters fire only on change.
     */
    public void onStatusReceived(byte[] data) {
        if (data.length < 14) {
            return;
        }
        if (deviceState == null) {
            deviceState = DeviceState.getInstance();
        }
        // A fader byte of 0 means no fader, so the fade bar is fixed.
        setFaderFixed(data[3] == 0);
        if (deviceState.getVolumeMax() != data[4]) {
            setVolumeMax(data[4]);
        }
        if (deviceState.getVolume() != data[6]) {
            // The device's volume is applied only if no volume step came in the last 150 ms and
            // no local volume change in the last 2 s, so a recent local change is not overwritten
            // by an older report.
            if (SystemClock.elapsedRealtime() - lastActionTime > 150L && SystemClock.elapsedRealtime() - lastVolumeTime > 2 * 1000L) {
                volume = data[6];
                LogUtil.debug("currentVol:" + volume);
                setMuted(volume == 0);
                setVolumeLevel(data[6]);
            }
        }
        if (deviceState.getBalanceMax() != data[5]) {
            LogUtil.error("set bal fad max:" + data[5]);
            setBalanceMax(data[5]);
        }
        if (deviceState.getToneMax() != data[13]) {
            LogUtil.error("set Maud_BAS max:" + data[13]);
            setToneMax(data[13]);
        }
        // Device EQ values are applied only if no local equalizer step happened in the last 2 s.
        // They also reseed Protocol.eqData so the next animation starts from the device's values.
        if (SystemClock.elapsedRealtime() - lastEqTime > 2 * 1000L) {
            if (deviceState.getTreble() != data[9]) {
                setTreble(data[9]);
                Protocol.eqData[4] = data[9];
            }
            if (deviceState.getBass() != data[8]) {
                setBass(data[8]);
                Protocol.eqData[3] = data[8];
            }
            if (deviceState.getFade() != data[11]) {
                setFade(data[11]);
                Protocol.eqData[6] = data[11];
            }
            if (deviceState.getBalance() != data[10]) {
                setBalance(data[10]);
                Protocol.eqData[5] = data[10];
            }
        }
        if (deviceState.getToneMode() != data[12]) {
            // A positive tone mode byte marks the tone controls as fixed.
            setToneFixed(data[12] > 0);
        }
        // The stores come after all comparisons, since storing first would hide every change. They
        // run even when the time guards above skipped the UI update.
        deviceState.setFaderMode(data[3]);
        deviceState.setVolumeMax(data[4]);
        deviceState.setBalanceMax(data[5]);
        deviceState.setVolume(data[6]);
        deviceState.setExtraState(data[7]);
        deviceState.setBass(data[8]);
        deviceState.setTreble(data[9]);
        deviceState.setBalance(data[10]);
        deviceState.setFade(data[11]);
        deviceState.setToneMode(data[12]);
        deviceState.setToneMax(data[13]);
    }

    public abstract void setTreble(int progress);

    /**
     * Source codes 1, 2 and 3 give the label "sd", "usb" or "disc" and map to modes 5, 6 and 7.
     */
    public void onUsbInfoReceived(byte[] data) {
        String mod = "";
        if (data[3] == 0x01) {
            mod = "sd";
        } else if (data[3] == 0x02) {
            mod = "usb";
        } else if (data[3] == 0x03) {
            mod = "disc";
        }
        // A mode is derived from the frame only while none is set, so a later frame never switches
        // an already chosen mode.
        if (mode == -1) {
            if (data[3] == 0x01) {
                changeMode(5);
            } else if (data[3] == 0x02) {
                changeMode(6);
            } else if (data[3] == 0x03) {
                changeMode(7);
            }
            if (mode != -1) {
                onModeChanged(mode);
            }
        }
        // Track data is shown only for modes 5, 6 and 7.
        if (mode != 6 && mode != 5 && mode != 7) {
            return;
        }
        if (data.length < 20) {
            return;
        }
        // Each field is four bytes, big-endian and unsigned; for example bytes 0, 0, 1, 2 give
        // 258.
        int trackTotal = bytesToInt(data[4], data[5], data[6], data[7]);
        int trackNum = bytesToInt(data[8], data[9], data[10], data[11]);
        int totalTime = bytesToInt(data[12], data[13], data[14], data[15]);
        int presentTime = bytesToInt(data[16], data[17], data[18], data[19]);
        LogUtil.debugWithTag("RemoterView", "setUSBshow: Master_repertoire:" + trackTotal + " Current_repertoire:" + trackNum + " total_time:"
                + totalTime + " present_time:" + presentTime);
        // An optional byte 20 appends the media type to the label; other values leave the label
        // unchanged.
        if (data.length > 20) {
            if (data[20] == 1) {
                mod += " Audio";
            } else if (data[20] == 2) {
                mod += " Vedio";
            } else if (data[20] == 3) {
                mod += " Pic";
            }
        }
        showTrackInfo(mod, trackNum, trackTotal, presentTime, totalTime);
    }

    /**
     * Raises the local progress and spectrum only while below the stored maximum, but sends the
     * command anyway. The action time set afterwards starts the 150 ms guard in onStatusReceived.
     */
    public void volumeUp() {
        if (getVolumeProgress() < deviceState.getVolumeMax()) {
            setSpectrumVolume(getVolumeProgress() + 1);
            setVolumeProgress(getVolumeProgress() + 1);
        }
        sendCommand(Protocol.volumeUpCmd);
        setLastActionTime(SystemClock.elapsedRealtime());
    }

    public abstract void showTrackInfo(String mode, int trackNum, int trackTotal, int currentSecond, int totalSecond);

    /**
     * 切换到特定功能模式
     */
    public boolean changeMode(int nextmode) {
        LogUtil.debug(mode + " changeCurrentMod:" + nextmode);
        // Clearing the song info stops the previous source's text from showing. The layout is
        // refreshed only on the main page, because otherwise the selection page stays visible.
        // Returns true only when the mode actually changed.
        if (mode != nextmode) {
            mode = nextmode;
            clearSongInfo();
            if (mainPageShown) {
                updateLayoutVisibility();
            }
            return true;
        }
        return false;
    }

    public void setLastVolumeTime(long elapsedRealtime) {
        lastVolumeTime = elapsedRealtime;
    }

    /**
     * Each call moves eqData[3..6] a third of the way toward getBass()..getFade(), at least 1 per
     * step; from 0 to 10 the values go 3, 5, 6, 7, 8, 9, 10. The whole eqData array is sent on
     * every call, even when nothing moved.
     */
    public void animateEqualizer(Handler handler) {
        boolean changed = false;
        if (Protocol.eqData[3] != getBass()) {
            int abs = Math.abs(Protocol.eqData[3] - getBass()) / 3;
            if (abs == 0) {
                abs = 1;
            }
            if (Protocol.eqData[3] > getBass()) {
                Protocol.eqData[3] -= abs;
            } else {
                Protocol.eqData[3] += abs;
            }
            changed = true;
        }
        if (Protocol.eqData[4] != getTreble()) {
            int abs = Math.abs(Protocol.eqData[4] - getTreble()) / 3;
            if (abs == 0) {
                abs = 1;
            }
            if (Protocol.eqData[4] > getTreble()) {
                Protocol.eqData[4] -= abs;
            } else {
                Protocol.eqData[4] += abs;
            }
            changed = true;
        }
        if (Protocol.eqData[5] != getBalance()) {
            int abs = Math.abs(Protocol.eqData[5] - getBalance()) / 3;
            if (abs == 0) {
                abs = 1;
            }
            if (Protocol.eqData[5] > getBalance()) {
                Protocol.eqData[5] -= abs;
            } else {
                Protocol.eqData[5] += abs;
            }
            changed = true;
        }
        if (Protocol.eqData[6] != getFade()) {
            int abs = Math.abs(Protocol.eqData[6] - getFade()) / 3;
            if (abs == 0) {
                abs = 1;
            }
            if (Protocol.eqData[6] > getFade()) {
                Protocol.eqData[6] -= abs;
            } else {
                Protocol.eqData[6] += abs;
            }
            changed = true;
        }
        LogUtil.error("change eq:" + changed+"_"+Protocol.eqData[3]+"_"+Protocol.eqData[4]+"_"+Protocol.eqData[5]+"_"+Protocol.eqData[6]);
        // The full array goes out on every call, even when nothing moved.
        sendCommand(Protocol.eqData);
        // While values move, the step repeats every delayMs and the 2 s EQ guard is renewed. Once
        // all values match, retryCount goes 1, 2, 3, so two more sends are scheduled before the
        // loop stops. It stays at 3 until a later call moves a value.
        if (changed) {
            lastEqTime = SystemClock.elapsedRealtime();
            // The message is posted on the handler passed in, not the field.
            handler.sendEmptyMessageDelayed(14, delayMs);
            retryCount = 0;
        } else {
            retryCount++;
            if (retryCount < 3) {
                handler.sendEmptyMessageDelayed(14, delayMs);
            }
        }
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public abstract void onModeChanged(int mode);

    public abstract void setVolumeProgress(int progress);

    public abstract void setToneFixed(boolean fixed);

    /**
     * Refreshes the layout because the choice between main and car layout depends on play state.
     */
    public void setPlayer(BluetoothDeviceClient btPlayer) {
        player = btPlayer;
        updateLayoutVisibility();
    }

    protected View findView(int id) {
        return getRootView().findViewById(id);
    }

    public void onFolderChanged(String folderName) {
    }

    public int getMode() {
        return mode;
    }

    public void onFileChanged(String filename) {
    }

    public int getVolume() {
        return volume;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public int getDelayMs() {
        return delayMs;
    }

    public boolean isConnected() {
        return connector.isConnected();
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    /**
     * Requires the layouts bound by getRootView. Because && binds tighter than ||, the main layout
     * shows when the device is disconnected, or when playing in any mode other than 12. Every
     * other case shows the car layout, and the selection layout stays hidden on the main page.
     */
    public void updateLayoutVisibility() {
        if (mainPageShown) {
            LogUtil.error("show main:" + isPlaying()+" "+(!connector.isConnected())+ " currentMode:"+getMode());
            if (isPlaying() && getMode() != 12 || !connector.isConnected()) {
                mainLayout.setVisibility(LinearLayout.VISIBLE);
                carLayout.setVisibility(LinearLayout.GONE);
            } else {
                mainLayout.setVisibility(LinearLayout.GONE);
                carLayout.setVisibility(LinearLayout.VISIBLE);
            }
            selLayout.setVisibility(LinearLayout.GONE);
        } else {
            mainLayout.setVisibility(LinearLayout.GONE);
            carLayout.setVisibility(LinearLayout.GONE);
            selLayout.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Uses the raw frequency value: 10000 is above 7000 and gives FM1, while 999 gives AM1. The
     * result is also stored in band.
     */
    public String getBandName(int freq) {
        if (freq > 7000) {
            return band = "FM1";
        } else {
            return band = "AM1";
        }
    }

    public void setMainPageShown(boolean mainPageShown) {
        this.mainPageShown = mainPageShown;
        updateLayoutVisibility();
    }

    public abstract int getBalance();

    public boolean isDeviceConnected() {
        return connector.isConnected();
    }

    public abstract int getBass();

    public void disconnect() {
        connector.disconnect();
    }

    public abstract int getFade();

    /**
     * Removing message 10 first leaves at most one pending request.
     */
    protected void requestStartActivity() {
        LogUtil.error("==start act for result==");
        handler.removeMessages(10);
        handler.sendEmptyMessage(10);
    }

    public abstract int getTreble();

    /**
     * Unlike volumeUp, lowering stops at 0 and leaves the spectrum volume alone.
     */
    public void volumeDown() {
        if (getVolumeProgress() > 0) {
            setVolumeProgress(getVolumeProgress() - 1);
        }
        sendCommand(Protocol.volumeDownCmd);
        // Same 150 ms volume guard as in volumeUp.
        setLastActionTime(SystemClock.elapsedRealtime());
    }

    public abstract void onDataReceived(byte[] data);

    /**
     * Minutes are not folded into hours: 125 gives "02:05" and 3725 gives "62:05".
     */
    protected String formatTime(int seconds) {
        int minutes = seconds / 60;
        String text = (minutes < 10 ? "0" : "") + minutes + ":";
        seconds -= minutes * 60;
        text += (seconds < 10 ? "0" : "") + seconds;
        return text;
    }

    public abstract void setVolumeLevel(int vol);

    public int getTargetVolume() {
        return targetVolume;
    }

    public abstract void setVolumeMax(int max);

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void sendCommand(byte[] command) {
        if (player != null) {
            player.write(command);
        }
    }

    /**
     * Inflates layoutId once, with no parent, and binds the layouts. Later calls return the same
     * view, so layoutId changes after the first call have no effect.
     */
    public View getRootView() {
        if (rootView == null) {
            rootView = LayoutInflater.from(activity).inflate(layoutId, null);
            bindMainViews();
        }
        return rootView;
    }

    public abstract int getVolumeProgress();

    /**
     * Combines four bytes, most significant first, into an int, treating each byte as unsigned.
     */
    protected int bytesToInt(int o1, int o2, int o3, int o4) {
        // Each negative byte has 256 added; for example 0, 0, 1, -1 becomes 0, 0, 1, 255, which
        // gives 1*256 + 255 = 511.
        if (o2 < 0) {
            o2 = (o2 + 256);
        }
        if (o1 < 0) {
            o1 = (o1 + 256);
        }
        if (o4 < 0) {
            o4 = (o4 + 256);
        }
        if (o3 < 0) {
            o3 = (o3 + 256);
        }
        return o4 + o3 * (int) Math.pow(2, 8) + o2 * (int) Math.pow(2, 16) + o1 * (int) Math.pow(2, 24);
    }

    public void connect() {
        connector.connect();
    }

    protected void bindMainViews() {
        mainLayout = (LinearLayout) findView(R.id.layout_main);
        selLayout = (LinearLayout) findView(R.id.sel_layout);
        carLayout = (LinearLayout) findView(R.id.lay_mycar);
        bindSongViews();
    }

    public abstract void setToneMax(int max);

}
