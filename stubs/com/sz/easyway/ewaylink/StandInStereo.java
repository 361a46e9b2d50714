/*
 * Bytes from the app pile up in pending until handleCommands can cut whole commands off the front:
 * a 'B' frame is its third byte plus three long, a text command must match one in TEXT_COMMANDS in
 * full, a partial match waits for more bytes, and any other byte is skipped alone. Replies are
 * held back in send until the app has read the previous one.
 */
package com.sz.easyway.ewaylink;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the car stereo, a device that cannot run here: it answers the app on Robolectric's
 * shared RFCOMM socket by shared/PROTOCOL.md, from its own state. "AT+LINKOK" answers the
 * handshake; the info request gets the mode and a status frame (one that comes before the
 * handshake, as the app sends it, is answered once the link is made); volume, volume up and down,
 * EQ and mode commands change the state, and the new status or mode is reported.
 */
public class StandInStereo extends Thread {
    private static final byte[][] TEXT_COMMANDS = {Protocol.connectCmd1, Protocol.connectCmd2, Protocol.requestInfoCmd,
            Protocol.volumeUpCmd, Protocol.volumeDownCmd, Protocol.CMD_POWER, Protocol.CMD_MODE, Protocol.CMD_BAND,
            Protocol.CMD_EQ, Protocol.CMD_MUTE, Protocol.CMD_LOUD, Protocol.CMD_ST, Protocol.CMD_AMS, Protocol.CMD_PLAY,
            Protocol.CMD_PREV, Protocol.CMD_NEXT, Protocol.CMD_NUM_1, Protocol.CMD_NUM_2, Protocol.CMD_NUM_3,
            Protocol.CMD_NUM_4, Protocol.CMD_NUM_5, Protocol.CMD_NUM_6};
    private static final int[] MODES = {1, 2, 4, 6};

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final InputStream appReads;
    private boolean linked = false;
    private boolean infoAsked = false;

    private int mode = 1;
    private int volume = 12;
    private final int volumeMax = 30;
    private final int balanceMax = 14;
    private final int toneMax = 14;
    private int bass = 7;
    private int treble = 7;
    private int balance = 7;
    private int fade = 7;

    public StandInStereo(BluetoothSocket socket) throws IOException {
        super("stand-in stereo");
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        fromApp = shadow.getOutputStreamSink();
        toApp = shadow.getInputStreamFeeder();
        appReads = socket.getInputStream();
        setDaemon(true);
    }

    @Override
    public void run() {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = fromApp.read(buffer)) > 0) {
                pending.write(buffer, 0, count);
                byte[] rest = handleCommands(pending.toByteArray());
                pending.reset();
                pending.write(rest);
            }
        } catch (IOException e) {
            System.out.println("stand-in stereo stopped: " + e);
        }
    }

    /** Handles every whole command at the front and returns what is left. */
    private byte[] handleCommands(byte[] data) throws IOException {
        int at = 0;
        while (at < data.length) {
            int length = commandLength(data, at);
            if (length == 0) {
                break;
            }
            if (length > 0) {
                handle(Arrays.copyOfRange(data, at, at + length));
                at += length;
            } else {
                at++;
            }
        }
        return Arrays.copyOfRange(data, at, data.length);
    }

    /** The length of the command at this place, 0 when it is not whole yet, -1 when unknown. */
    private static int commandLength(byte[] data, int at) {
        int left = data.length - at;
        if (data[at] == 'B') {
            return left < 3 || left < data[at + 2] + 3 ? 0 : data[at + 2] + 3;
        }
        for (byte[] command : TEXT_COMMANDS) {
            int compared = Math.min(left, command.length);
            if (Arrays.equals(data, at, at + compared, command, 0, compared)) {
                return compared == command.length ? command.length : 0;
            }
        }
        return -1;
    }

    private void handle(byte[] command) throws IOException {
        if (command[0] == 'B') {
            if (command[1] == Protocol.volumeCmd[1]) {
                volume = command[3];
            } else if (command[1] == Protocol.eqData[1]) {
                bass = command[3];
                treble = command[4];
                balance = command[5];
                fade = command[6];
            }
            sendStatus();
        } else if (Arrays.equals(command, Protocol.connectCmd1) || Arrays.equals(command, Protocol.connectCmd2)) {
            linked = true;
            send(Protocol.LINK_OK.getBytes(StandardCharsets.US_ASCII));
            if (infoAsked) {
                sendInfo();
            }
        } else if (Arrays.equals(command, Protocol.requestInfoCmd)) {
            infoAsked = true;
            if (linked) {
                sendInfo();
            }
        } else if (Arrays.equals(command, Protocol.volumeUpCmd)) {
            volume = Math.min(volumeMax, volume + 1);
            sendStatus();
        } else if (Arrays.equals(command, Protocol.volumeDownCmd)) {
            volume = Math.max(0, volume - 1);
            sendStatus();
        } else if (Arrays.equals(command, Protocol.CMD_MODE)) {
            int next = 0;
            while (MODES[next] != mode) {
                next++;
            }
            mode = MODES[(next + 1) % MODES.length];
            sendMode();
        }
    }

    private void sendInfo() throws IOException {
        sendMode();
        sendStatus();
    }

    private void sendMode() throws IOException {
        send((Protocol.MODE_PREFIX + mode).getBytes(StandardCharsets.US_ASCII));
    }

    /** Kind 1: fader mode 1, tone mode 0 (bars), and the values above. */
    private void sendStatus() throws IOException {
        byte[] values = {1, (byte) volumeMax, (byte) balanceMax, (byte) volume, 0, (byte) bass, (byte) treble,
                (byte) balance, (byte) fade, 0, (byte) toneMax};
        byte[] frame = new byte[values.length + 3];
        frame[0] = 'B';
        frame[1] = 1;
        frame[2] = (byte) values.length;
        System.arraycopy(values, 0, frame, 3, values.length);
        send(frame);
    }

    /** One reply a read: the next waits until the app has read the last. */
    private void send(byte[] reply) throws IOException {
        try {
            while (appReads.available() > 0) {
                Thread.sleep(2);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        toApp.write(reply);
        toApp.flush();
    }
}
