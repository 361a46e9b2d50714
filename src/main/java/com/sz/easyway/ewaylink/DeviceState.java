/*
 * Process-wide singleton holding the values of the stereo's status frame; a parser fills it
 * through the setters and views read it through the getters. -1 is the not-received marker for
 * every field, set by the constructor and by each reset().
 */
package com.sz.easyway.ewaylink;

/**
 * The last status frame the stereo sent (kind 1). Every value is -1 after reset(), so the first
 * report after a new link is applied whole.
 */
public class DeviceState {
    private static DeviceState instance;

    private int faderMode;
    private int volumeMax;
    private int balanceMax;
    private int volume;
    private int extraState;
    private int bass;
    private int treble;
    private int balance;
    private int fade;
    private int toneMode;
    private int toneMax;

    private DeviceState() {
        // A new instance starts exactly as after reset().
        reset();
    }

    /**
     * synchronized so two threads asking first cannot make two instances; the fields themselves
     * are not locked, so setters and getters are meant to stay on one thread.
     */
    public static synchronized DeviceState getInstance() {
        if (instance == null) {
            instance = new DeviceState();
        }
        return instance;
    }

    /**
     * Call on a new link, before its first frame is stored.
     */
    public void reset() {
        faderMode = -1;
        volumeMax = -1;
        balanceMax = -1;
        volume = -1;
        extraState = -1;
        bass = -1;
        treble = -1;
        balance = -1;
        fade = -1;
        toneMode = -1;
        toneMax = -1;
    }

    /** Byte 3: 0 no fader, 1 fader. */
    public int getFaderMode() {
        return faderMode;
    }

    /** Byte 12: 0 tone bars, anything else fixed tone. */
    public int getToneMode() {
        return toneMode;
    }

    /** Byte 13: the bass and treble bars' max. */
    public int getToneMax() {
        return toneMax;
    }

    /** Byte 5: the balance and fade bars' max. */
    public int getBalanceMax() {
        return balanceMax;
    }

    public void setFaderMode(int faderMode) {
        this.faderMode = faderMode;
    }

    public int getVolumeMax() {
        return volumeMax;
    }

    public void setVolumeMax(int volumeMax) {
        this.volumeMax = volumeMax;
    }

    public void setBalanceMax(int balanceMax) {
        this.balanceMax = balanceMax;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setExtraState(int extraState) {
        this.extraState = extraState;
    }

    public int getBass() {
        return bass;
    }

    public void setBass(int bass) {
        this.bass = bass;
    }

    public int getTreble() {
        return treble;
    }

    public void setTreble(int treble) {
        this.treble = treble;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getFade() {
        return fade;
    }

    public void setFade(int fade) {
        this.fade = fade;
    }

    public void setToneMode(int toneMode) {
        this.toneMode = toneMode;
    }

    public void setToneMax(int toneMax) {
        this.toneMax = toneMax;
    }
}
