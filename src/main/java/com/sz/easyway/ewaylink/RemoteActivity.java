/*
 * Drives a remote-control screen for a connected Bluetooth device. A RemoterView renders the
 * controls and sends commands, while one Handler, built in initHandler and given to both the view
 * and the connected client, runs every timed step and incoming data frame on one thread. A
 * listener registered with the shared BluetoothConnectManager reacts to connect, failure and loss
 * by swapping the active client, restarting a repeated support handshake or reopening the device
 * list. Incoming chunks pass through unpackData; until a handshake reply marks the device
 * supported, only reply checks run, and afterwards text frames switch modes while binary frames
 * update status, radio, media and track displays. The support flag and handshake counter are
 * static, so they outlive one instance until onDestroy or the next connect resets them.
 */
package com.sz.easyway.ewaylink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import bluetooth.connect.BluetoothConnectManager;
import bluetooth.connect.BluetoothDeviceClient;
import bluetooth.connect.ConnectStateListener;

import com.sz.easyway.blutoothlibrary.util.LogUtil;
import com.sz.easyway.ewaylink.view.RemoteControlView;
import com.sz.easyway.ewaylink.view.RemoterView;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Remote control screen. Its handler receives device data, paces volume steps, repeats the support
 * handshake and repeats held volume buttons.
 */
public class RemoteActivity extends Activity
{
    private RemoterView remoteView;
    private TextView hintView;
    private RemoteController controller;
    /**
     * Counts consecutive volume rounds that end on the target volume; reset to zero whenever a
     * round still has to move.
     */
    private int volumeStableCount = 0;
    /**
     * True from onCreate or onResume until onPause. Connection failure and loss toast or open the
     * device list only while it is true.
     */
    private boolean isOnTop = false;

    private BluetoothDeviceClient connectedDevice = null;
    /**
     * Static, so every instance shares it and it survives until onDestroy or a new connection sets
     * it back to false. While false, incoming frames are checked only as handshake replies.
     */
    private static boolean deviceSupported = false;

    /**
     * Reassembly state for a binary frame split over several chunks: packBuffer holds packLength
     * bytes, packPosition is the next slot to fill, and isPacking stays true until the buffer is
     * full.
     */
    boolean isPacking = false;
    private byte[] packBuffer;
    private int packPosition = 0;
    private int packLength = 0;
    /**
     * Counts handshake writes since the last connection. Even counts send one command and odd
     * counts the other, and writes stop once it reaches 10.
     */
    private static int writeCount = 0;
    /**
     * Set while the device-list screen is open, so losing the connection in the background does
     * not finish this activity.
     */
    private boolean startingBluetooth = false;





    private void stepEqualizer(){
        remoteView.animateEqualizer(handler);
    }


    /**
     * Pushes the mode the view currently shows to the controller. Called after a text-frame mode
     * change, after media info arrives, and when the device becomes supported.
     */
    private void updateMode(){
        controller.setMode(remoteView.getMode());
    }

    private void initHandler(){
        // Created without a looper argument in onCreate, so it runs on the main thread and the
        // timed loops below never overlap with each other or with view updates.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what) {
                    case MESSAGE_CONNECT_DEVICE_NAME:
                        // Requests device info, shows the name carried under "device_name" and
                        // turns the spectrum on.
                        remoteView.sendCommand(Protocol.requestInfoCmd);
                        remoteView.onFileChanged(msg.getData().getString("device_name"));
                        remoteView.setSpectrumOn(true);

                        break;

                    case MESSAGE_TOAST:
                        // Clears the folder display, turns the spectrum off and shows the text
                        // carried under "toast".
                        remoteView.onFolderChanged(null);
                        remoteView.setSpectrumOn(false);
                        String msgstr  = msg.getData().getString("toast");
                        Toast.makeText(getApplicationContext(),msgstr,
                                Toast.LENGTH_SHORT).show();
                        break;

                    case MESSAGE_WRITE_VOLUME:
                        // step the current volume towards the selected one; stop after five unchanged rounds
                        int delta = 1;
                        if(remoteView.getVolume()!= remoteView.getTargetVolume()){
                            remoteView.setLastVolumeTime(SystemClock.elapsedRealtime());
                            // The step is a fifth of the remaining gap, but at least 1. From 30
                            // towards 10 the volume goes 26, 23, 21, 19, then 1 per round down to
                            // 10, since any gap under 10 gives a step of 1.
                            delta = Math.abs( remoteView.getVolume()- remoteView.getTargetVolume())/5;
                            if(delta==0)
                                delta = 1;
                            if(remoteView.getVolume() > remoteView.getTargetVolume()){
                                remoteView.setVolume(remoteView.getVolume()-delta);
                            }else{
                                remoteView.setVolume(remoteView.getVolume()+delta);
                            }
                        }else{
                            delta = 0;
                        }

                        // volCmd is the Protocol.volumeCmd array itself, not a copy, so this write
                        // leaves the last sent volume in that shared array.
                        byte[] volCmd = Protocol.volumeCmd;
                        volCmd[3] = (byte)remoteView.getVolume();

                        remoteView.setSpectrumVolume( remoteView.getVolume());
                        remoteView.sendCommand(volCmd);
                        LogUtil.debug("no changeTime:"+volumeStableCount+" currentVol:"+remoteView.getVolume()+" targetVol:"+ remoteView.getTargetVolume()+"VOL ABS:"+delta);

                        // The command is resent even when nothing changed. With volume 11 and
                        // target 10, the first round lands on 10 and counts 1; four more unchanged
                        // rounds bring the count to 5 and end the loop without rescheduling.
                        if(remoteView.getVolume() != remoteView.getTargetVolume()){
                            volumeStableCount = 0;
                        }else {
                            volumeStableCount++;
                            if(volumeStableCount>=5) {
                                break;
                            }
                        }

                        // After the loop ends, only a newly posted MESSAGE_WRITE_VOLUME restarts
                        // it.
                        handler.sendEmptyMessageDelayed(MESSAGE_WRITE_VOLUME, remoteView.getDelayMs());
                        break;

                    case MESSAGE_WRITE_SUPPORT_REQUEST:

                        // Alternates the two handshake commands. The first message after a connect
                        // has writeCount 0 and sends connectCmd2, the next sends connectCmd1, and
                        // so on.
                        if(writeCount%2==1) {
                            final byte[] buffer = Protocol.connectCmd1;
                            LogUtil.debug("write connect..."+ LogUtil.toHexString(buffer));
                            remoteView.sendCommand(buffer);
                        }else{
                            final byte[] buffer = Protocol.connectCmd2;
                            LogUtil.debug("write connect..."+ LogUtil.toHexString(buffer));
                            remoteView.sendCommand(buffer);
                        }

                        writeCount++;
                        // Reschedules every 1500 ms until ten writes have gone out (counts 0 to
                        // 9), unless a supported-device or support reply removes the pending
                        // message first.
                        if(writeCount<10) {
                            handler.sendEmptyMessageDelayed(MESSAGE_WRITE_SUPPORT_REQUEST, 1500);
                        }
                        break;

                    case MESSAGE_SHOW_BLUETOOTH_LIST:
                        openDeviceList();
                        break;

                    case MESSAGE_VOLUME_UP_REPEAT:
                        // Reschedules itself before stepping, with a gap that shrinks by 50 ms per
                        // repeat down to 200. A timeout of 300 gives gaps of 300, then 250, then
                        // 200 from then on. Nothing in this case ends the repeat; it runs until
                        // the pending message is removed.
                        handler.sendEmptyMessageDelayed(MESSAGE_VOLUME_UP_REPEAT,  remoteView.getTimeoutMs());
                        if(remoteView.getTimeoutMs()>200)
                        remoteView.setTimeoutMs( remoteView.getTimeoutMs()-50);
                        remoteView.volumeUp();
                        break;


                    // Same pacing as the volume-up repeat, stepping with volumeDown.
                    case MESSAGE_VOLUME_DOWN_REPEAT:
                        handler.sendEmptyMessageDelayed(MESSAGE_VOLUME_DOWN_REPEAT, remoteView.getTimeoutMs());
                        if(remoteView.getTimeoutMs()>200)
                        remoteView.setTimeoutMs( remoteView.getTimeoutMs()-50);
                        remoteView.volumeDown();
                        break;

                    case MESSAGE_STEP_EQUALIZER:
                        stepEqualizer();
                        break;

                    case MESSAGE_DATA_READY:
                        // A message with arg1 of -1 is ignored before its payload is touched.
                        if(msg.arg1  == -1){
                            return;
                        }
                        byte[] buffer = (byte[]) msg.obj;
                        // unpackData returns null while a split binary frame is still incomplete,
                        // or when the chunk matches no known frame form. In that case the raw
                        // chunk is decoded only for logging and handshake checks.
                        byte[] buf = unpackData(buffer);

                        String dataString = null;
                        if(buf!=null){
                            dataString = new String(buf,0,buf.length);
                        }else{
                            dataString = new String(buffer);
                        }
                        LogUtil.debug("MESSAGE_DATA_READY PACK:" + dataString +" HEX:"+ LogUtil.toHexString(buf));
                        // Once the device is supported, incomplete or unrecognised chunks are
                        // dropped. Before that, handshake replies are matched against the raw
                        // chunk.
                        if (buf==null && deviceSupported) {
                            return;
                        }

                        if (deviceSupported) {
                            // A first byte of 0x41 is the 'A' that unpackData passes through
                            // whole, marking a text frame. Such a frame may announce location
                            // support and turns the spectrum on for any mode other than 1. It
                            // switches mode unless the mode is below 0x10 and already current;
                            // modes of 0x10 and above are applied even when equal.
                            if ( buf[0] == 0x41) {
                                int mode = Protocol.parseMode(dataString);
                                if ( dataString.equals("AT+LOC")) {
                                    LogUtil.error("surpport loc:");
                                    AppContext.getSettings().setLocationSupported(true);
                                    remoteView.connect();
                                }
                                if (mode != 1) {
                                    remoteView.setSpectrumOn(true);
                                }
                                if (mode < 0x10 && mode == remoteView.getMode()) {
                                    return;
                                }
                                remoteView.onModeChanged(mode);
                                updateMode();

                            } else {

                                // A binary frame needs arg1 of at least 3 and a positive byte at
                                // index 2. Index 1 then picks the handler, and several kinds apply
                                // only while the view is in one specific mode.
                                if(msg.arg1<3){
                                    return;
                                }

                                LogUtil.debug("on dataB buff2:" + buf[2]+" buf[1]"+buf[1]+" currentMod:"+remoteView.getMode());
                                if(buf[2]<1){
                                    return ;
                                }

                                if(buf[1] == 0x01){
                                    LogUtil.error("vol data:"+ LogUtil.toHexString(buf));
                                    remoteView.onStatusReceived(buf);

                                }else if(buf[1] == 0x02){
                                    if(remoteView.getMode() == 4){
                                        handleRadioInfo(buf);
                                    }
                                }
                                else if(buf[1] == 0x03){
                                    handleMediaInfo(buf);
                                }
                                else if(buf[1] == 0x04){
                                    if(remoteView.getMode() == 2){
                                        handleBluetoothSetting(buf);
                                    }
                                }
                                else if(buf[1] == 0x05){
                                    if(remoteView.getMode() == 2){
                                        handleId3Info(buf);
                                    }
                                }
                                else if(buf[1] == 0x06){
                                    remoteView.getMode();
                                }
                                else if(buf[1] == 0x07){
                                    if(remoteView.getMode() == 2){
                                        handleBluetoothTime(buf);
                                    }
                                }

                            }
                        } else {
                            // Before support is known, a supported-device reply marks the device
                            // supported with location off and stops the handshake. A support
                            // response instead stops the handshake and hands over to the other
                            // app, which ends this activity.
                            if (Protocol.isSupportedDeviceReply(dataString)) {
                                AppContext.getSettings().setLocationSupported(false);
                                setDeviceSupported(true);
                                LogUtil.debug("is surpport device..");
                                removeMessages(MESSAGE_WRITE_SUPPORT_REQUEST);
                            }else if(Protocol.isSupportResponse(buffer)){
                                removeMessages(MESSAGE_WRITE_SUPPORT_REQUEST);
                                launchRotateApp();
                            }
                        }
                        break;

                }
            }
        };
        remoteView.setHandler(handler);
    }

    /**
     * Turns one incoming chunk into a complete frame, or returns null. A chunk starting with 'A'
     * is returned as is. A chunk starting with 'B', longer than 3 bytes and with 5 at index 1,
     * starts a split frame of buffer[2] + 3 bytes; later chunks are copied in until that many
     * bytes arrive, and extra bytes in the last chunk are dropped. Other 'B' chunks longer than 3
     * bytes are returned as is, and anything else gives null. Example: B,5,4 plus two payload
     * bytes fills 5 of 7 slots and returns null, and a next chunk of at least two bytes completes
     * it.
     */
    private byte[] unpackData(byte[] buffer) {
        byte[] buf = null;
        LogUtil.debug("packbuf ispacking:"+isPacking+" buff:"+ LogUtil.toHexString(buffer));
        try {
            if(!isPacking){
                if(buffer[0]=='A'){
                    buf = buffer;
                }else if( buffer[0]=='B' && buffer.length>3){
                    if(buffer[1]==5){
                        // buffer[2] is a signed byte, so only values 0 to 127 give a positive
                        // size. A negative size throws and, like an empty chunk, ends in the catch
                        // with null while isPacking stays false.
                        byte length = buffer[2];
                        packLength = length+3;
                        packBuffer = new byte[packLength];
                        packPosition = 0;
                        isPacking = true;

                         for(int i=0;i<buffer.length;i++){
                            packBuffer[packPosition]=buffer[i];
                            packPosition++;
                            if(packPosition==packLength){
                                //unpack finished
                                isPacking = false;
                                 buf = packBuffer;
                                 break;
                            }
                        }
                    }else{
                        buf = buffer;
                    }
                }
            }else{
                // While packing, chunks are appended whatever their first byte, so any chunk
                // arriving mid-frame becomes part of that frame.
                for(int i=0;i<buffer.length;i++){
                    packBuffer[packPosition]=buffer[i];
                    packPosition++;
                    if(packPosition==packLength){
                        //unpack finished
                        isPacking = false;
                        buf = packBuffer;
                        break;
                    }
                }
            }
        }catch (Exception e){

        }
        return buf;
    }

    private void handleBluetoothSetting(byte[] buffer) {
        remoteView.getStateText(buffer);
        LogUtil.debug("setBluetootch:");

    }

    /**
     * Writes the static flag and mirrors it in the spectrum display. Becoming supported pushes the
     * current mode to the controller, and losing support stops the controller.
     */
    private void setDeviceSupported(boolean supported){
        deviceSupported = supported;

        remoteView.setSpectrumOn(supported);

        if(supported){
            updateMode();
        }else{
            controller.stop();
        }
    }


    private void handleRadioInfo(byte[] buffer) {
        remoteView.onRadioInfo(buffer);
    }
    private void handleMediaInfo(byte[] buffer) {
        remoteView.onUsbInfoReceived(buffer);
        updateMode();
    }


    /**
     * Hides the hint in landscape and shows it otherwise. Runs on resume, and on configuration
     * changes the activity handles itself instead of being recreated.
     */
    private void updateHintVisibility(){
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            hintView.setVisibility(View.GONE);
        }else{
            hintView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateHintVisibility();
    }

    /**
     * Writes go only to the client set by the last connect event; with no connection the bytes are
     * dropped silently.
     */
    public void sendData(byte[] buffer){
        if(connectedDevice!=null){
            connectedDevice.write(buffer);
        }

    }

    private void showToastRes(int res){
        Toast.makeText(this,res,Toast.LENGTH_SHORT).show();
    }

    /**
     * Hands the connection over to a separate app opened by a fixed package and class name. The
     * connected address is passed as the "extramac" extra, or an empty string if there is none. If
     * the package is not installed, a dialog offers its store page instead; either dialog button,
     * like a successful launch, finishes this activity.
     */
    private void launchRotateApp() {
        String packName = "com.easyway.rotate.rotate";
        String className = "com.easyway.rotate.rotate.MainActivity";
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(packName, className);
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("extramac",connectedDevice!=null?connectedDevice.getAddress():"");
        PackageInfo packageInfo = null;
        LogUtil.debug("packageInfo cname:"+null);
        try {
            packageInfo = getPackageManager().getPackageInfo(packName,0);
            LogUtil.debug("pkginfo:"+packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            new AlertDialog.Builder(this).setMessage(R.string.toast_install_carmedia).setPositiveButton(R.string.button_positive_text,new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.easyway.rotate.rotate"));
                    Toast.makeText(RemoteActivity.this,R.string.toast_install_carmedia,Toast.LENGTH_LONG).show();
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                }
            }).setNegativeButton(R.string.button_negative_text, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            }).show();
            // Returns here so the dialog, not an immediate finish, decides when this activity
            // ends.
            return;
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }



    /**
     * Marks the list as opening so a background disconnect does not finish this activity. It also
     * drops any pending delayed request so the list is not opened twice; onActivityResult clears
     * the mark.
     */
    private void openDeviceList(){
        startingBluetooth = true;
        handler.removeMessages(MESSAGE_SHOW_BLUETOOTH_LIST);
        Intent serverIntent = new Intent(this, BTClientActivity.class);
        startActivityForResult(serverIntent,1);
    }

    private ConnectStateListener connectListener = new ConnectStateListener() {
        @Override
        public void onBleDisconnect(BluetoothDeviceClient client) {
            LogUtil.debug("onBleDisconnect:"+client);
        }

        @Override
        public void onBleConnect(BluetoothDeviceClient client) {
            LogUtil.debug("onBleConnect:"+client);
        }

        @Override
        public void onStateChanged(BluetoothDeviceClient device, int state) {
            LogUtil.debug("Remote onConnectStateChange:"+device.toString());
            // Uses the same state numbers as the device list. State 3 starts a fresh session,
            // while 4 and 5 show feedback only while this screen is on top, although 5 always
            // clears the session.
            switch (state){
                case 3:
                    // connected
                    setDeviceSupported(false);
                    remoteView.getDeviceState().reset();
                    connectedDevice = device;
                    // Routes this client's data and notifications to the handler above.
                    connectedDevice.setHandler(handler);
                    remoteView.setPlayer(connectedDevice);
                    writeCount = 0;
                    handler.removeMessages(MESSAGE_WRITE_SUPPORT_REQUEST);
                    handler.sendEmptyMessageDelayed(MESSAGE_WRITE_SUPPORT_REQUEST,500);
                    String name = device.getName();
                    // An empty device name falls back to the address in the toast.
                    if(name.equals(""))
                        name = device.getAddress();
                    Toast.makeText(getApplicationContext(), getString(R.string.Connected_to)  + name, Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    // connection failed
                    if(!isOnTop) break;
                    // Failure is ignored while the screen is in the background; in front, it
                    // toasts and reopens the device list.
                    showToastRes(R.string.Unable_to_connect_device);
                    openDeviceList();
                    break;
                case 5:
                    // connection lost
                    device.disconnect();
                    // The session is cleared whether or not the screen is on top.
                    connectedDevice = null;
                    setDeviceSupported(false);
                    remoteView.setPlayer(null);
                    LogUtil.debug("isOnTop "+isOnTop+" startBt:"+startingBluetooth);
                    // In the background the activity finishes unless the device list is being
                    // opened. In front, the view's own connection state decides between the main
                    // page and the device list.
                    if(!isOnTop){
                        if(!startingBluetooth)
                            finish();
                        break;
                    }
                    showToastRes(R.string.Device_connection_was_lost);
                    if(remoteView.isDeviceConnected()){
                        remoteView.setMainPageShown( true);
                    }else{
                        openDeviceList();
                    }
                    break;
            }
        }
    };

    /**
     * Needs more than 5 bytes. A buffer[3] of 1, 2 or 3 sends the UTF-8 text from index 4 onward
     * to the status, folder or file display; other values are ignored.
     */
    private void handleId3Info(byte[] buffer) {
        if(buffer.length > 5){
            if(buffer[3] == 0x01 || buffer[3] == 0x02 || buffer[3] == 0x03){
                byte[] idcbuff =  Arrays.copyOfRange(buffer,4,buffer.length);
                try {
                    String id3String = new String(idcbuff,"UTF-8");
                    LogUtil.debug(buffer[3]+"get id3 info:"+id3String);
                    if(buffer[3] == 0x01)
                        remoteView.showStatusText(id3String);
                    else if(buffer[3] == 0x02){
                        remoteView.showFolderName(id3String);
                    }else{
                        remoteView.showFileName(id3String);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handleBluetoothTime(byte[] buffer) {
        remoteView.onDataReceived(buffer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.error("onActivityResult :"+requestCode+" resultCode:"+resultCode+" data:"+data);
        startingBluetooth = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        remoteView = new RemoteControlView(this);
        setContentView(remoteView.getRootView());

        // Without an adapter the screen still opens, with the spectrum off and a toast.
        if (BluetoothConnectManager.getInstance().getAdapter() == null) {
            remoteView.setSpectrumOn(false);
            Toast.makeText(this, getString(R.string.Bluetooth_is_not_available),Toast.LENGTH_LONG).show();
        }
        BluetoothConnectManager.getInstance().addConnectListener(connectListener);
        ((MApplication)getApplication()).addAliveActivity(this);
        isOnTop = true;

        // initHandler must run before the delayed device-list request below, which posts to the
        // handler.
        initHandler();
        // Opens the device list after 1500 ms when neither the manager nor the view reports a
        // connection.
        if(BluetoothConnectManager.getInstance().getConnectedClient()==null && !remoteView.isConnected())  {
            Toast.makeText(this, R.string.select_device,Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessageDelayed(MESSAGE_SHOW_BLUETOOTH_LIST,1500);
        }

        controller = new RemoteController(this);
        hintView = findViewById(R.id.textView2);
        LogUtil.error("onCreate");
    }

    @Override
    protected void onDestroy()
    {
        LogUtil.error("remote onDestroy");
        super.onDestroy();
        // Dropping every pending message ends the volume, handshake and repeat loops, so none of
        // them runs after destroy.
        handler.removeCallbacksAndMessages(null);

        if(connectedDevice!=null){
            // The client is detached from the handler before it is closed.
            connectedDevice.setHandler(null);
            connectedDevice.close();
            connectedDevice = null;
        }

        controller.release();
        controller = null;
        // Reset here because the flag is static and would otherwise carry into the next instance.
        deviceSupported = false;
        // Unregisters from the manager, then from the application, which destroys the shared
        // manager if this was the last registered activity.
        BluetoothConnectManager.getInstance().removeConnectListener(connectListener);
        ((MApplication)getApplication()).removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.error("==onKey down:"+event);
        // Back on a sub-page returns to the main page; on the main page while playing, it sends
        // the user home instead. Both paths skip super.onKeyDown, which starts the default back
        // handling, so the activity stays alive. In every other case the key is handled normally.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(!remoteView.isMainPage()){
                remoteView.setMainPageShown( true);
                return false;
            }else{
                if(remoteView.isPlaying()) {
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    home.addCategory(Intent.CATEGORY_HOME);
                    startActivity(home);

                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
         // Cleared so connection callbacks treat the screen as being in the background.
         isOnTop = false;
        LogUtil.error("rem onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnTop = true;
        LogUtil.error("rem onResume");
        updateHintVisibility();
        remoteView.onResume();
    }


    /**
     * What-codes for handler messages, all distinct so each selects one case in handleMessage;
     * MESSAGE_DATA_READY carries a byte chunk in obj.
     */
    private static final int MESSAGE_CONNECT_DEVICE_NAME = 4;
    private static final int MESSAGE_TOAST = 5;
    private static final int MESSAGE_DATA_READY = 100;
    private static final int MESSAGE_WRITE_VOLUME = 13;
    private static final int MESSAGE_STEP_EQUALIZER = 14;
    private static final int MESSAGE_WRITE_SUPPORT_REQUEST = 9;
    private static final int MESSAGE_VOLUME_UP_REPEAT = 11;
    private static final int MESSAGE_VOLUME_DOWN_REPEAT = 12;
    private static final int MESSAGE_SHOW_BLUETOOTH_LIST = 10;

    /**
     * Created in initHandler during onCreate and null before that.
     */
    private Handler handler;

}
