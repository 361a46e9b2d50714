/*
 * Constants and small parsers for the stereo link: fixed ASCII commands sent as raw bytes, the two
 * binary frame templates, and checks on the stereo's text and binary replies. Everything is
 * static. volumeCmd and eqData are single shared buffers, so each must be filled and sent before
 * it is filled again.
 */
package com.sz.easyway.ewaylink;

import java.nio.charset.StandardCharsets;

/**
 * The link to the car stereo. Text is ASCII with no line ending. Binary frames are 'B', a kind
 * byte, a count n, then n bytes. volumeCmd and eqData are written into in place before sending.
 */
public class Protocol {
    /**
     * Each command is encoded once at class load and sent as is.
     */
    public static final byte[] connectCmd1 = ascii("AT+LINK1");
    public static final byte[] connectCmd2 = ascii("AT+LINK2");
    public static final byte[] requestInfoCmd = ascii("AT+INFO");

    public static final byte[] CMD_POWER = ascii("AT+POWER");
    public static final byte[] CMD_MODE = ascii("AT+MODE");
    public static final byte[] CMD_BAND = ascii("AT+BAND");
    public static final byte[] CMD_EQ = ascii("AT+EQ");
    public static final byte[] CMD_MUTE = ascii("AT+MUTE");
    public static final byte[] CMD_LOUD = ascii("AT+LOUD");
    public static final byte[] CMD_ST = ascii("AT+ST");
    public static final byte[] CMD_AMS = ascii("AT+AMS");
    public static final byte[] CMD_PLAY = ascii("AT+PLAY");
    public static final byte[] CMD_PREV = ascii("AT+PREV");
    public static final byte[] CMD_NEXT = ascii("AT+NEXT");
    public static final byte[] CMD_NUM_1 = ascii("AT+NUM1");
    public static final byte[] CMD_NUM_2 = ascii("AT+NUM2");
    public static final byte[] CMD_NUM_3 = ascii("AT+NUM3");
    public static final byte[] CMD_NUM_4 = ascii("AT+NUM4");
    public static final byte[] CMD_NUM_5 = ascii("AT+NUM5");
    public static final byte[] CMD_NUM_6 = ascii("AT+NUM6");

    /** Volume up and down, one step each. */
    public static final byte[] volumeUpCmd = ascii("AT+VOLUP");
    public static final byte[] volumeDownCmd = ascii("AT+VOLDN");

    /** 'B' 1 1 volume: the volume goes into index 3. */
    public static final byte[] volumeCmd = {'B', 0x01, 0x01, 0};
    /** 'B' 2 4 bass treble balance fade: the values go into indexes 3 to 6. */
    public static final byte[] eqData = {'B', 0x02, 0x04, 0, 0, 0, 0};

    public static final String LINK_OK = "AT+LINKOK";
    public static final String MODE_PREFIX = "AT+M";
    public static final int KIND_OTHER_STEREO = 6;

    private static byte[] ascii(String text) {
        // Every string here is plain ASCII, so each character is one byte: "AT+INFO" gives 7
        // bytes.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * "AT+M" and a decimal number gives that number; any other text gives 0.
     */
    public static int parseMode(String reply) {
        // "AT+M2" gives 2 and "AT+M-1" gives -1, while "AT+M", "AT+MX" and "AT+MUTE" fail to parse
        // and give 0.
        if (reply.startsWith(MODE_PREFIX)) {
            try {
                return Integer.parseInt(reply.substring(MODE_PREFIX.length()));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public static boolean isSupportedDeviceReply(String reply) {
        // A prefix match, so extra text after "AT+LINKOK" is still accepted.
        return reply.startsWith(LINK_OK);
    }

    /**
     * The answer of a stereo made for the other app: a kind-6 frame.
     */
    public static boolean isSupportResponse(byte[] data) {
        // Needs only the 3-byte header; the count and payload are not checked.
        return data.length >= 3 && data[0] == 'B' && data[1] == KIND_OTHER_STEREO;
    }
}
