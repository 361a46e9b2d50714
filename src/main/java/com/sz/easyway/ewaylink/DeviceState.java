package com.sz.easyway.ewaylink;

/**
 * The last status frame the stereo sent (kind 1). Every value is -1 after reset(), so the first
 * report after a new link is applied whole.
 */
public class DeviceState {
    private static DeviceState instance;

    private int powerState;
    private int volumeMax;
    private int balance;
    private int volume;
    private int extraState;
    private int eq3;
    private int eq4;
    private int eq5;
    private int eq6;
    private int loop;
    private int bass;

    private DeviceState() {
        reset();
    }

    public static synchronized DeviceState getInstance() {
        if (instance == null) {
            instance = new DeviceState();
        }
        return instance;
    }

    public void reset() {
        powerState = -1;
        volumeMax = -1;
        balance = -1;
        volume = -1;
        extraState = -1;
        eq3 = -1;
        eq4 = -1;
        eq5 = -1;
        eq6 = -1;
        loop = -1;
        bass = -1;
    }

    /** Byte 3: 0 no fader, 1 fader. */
    public int getFaderMode() {
        return powerState;
    }

    /** Byte 12: 0 tone bars, anything else fixed tone. */
    public int getToneMode() {
        return loop;
    }

    /** Byte 13: the bass and treble bars' max. */
    public int getToneMax() {
        return bass;
    }

    /** Byte 5: the balance and fade bars' max. */
    public int getBalanceMax() {
        return balance;
    }

    public void setPowerState(int powerState) {
        this.powerState = powerState;
    }

    public int getVolumeMax() {
        return volumeMax;
    }

    public void setVolumeMax(int volumeMax) {
        this.volumeMax = volumeMax;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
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

    public int getEq3() {
        return eq3;
    }

    public void setEq3(int eq3) {
        this.eq3 = eq3;
    }

    public int getEq4() {
        return eq4;
    }

    public void setEq4(int eq4) {
        this.eq4 = eq4;
    }

    public int getEq5() {
        return eq5;
    }

    public void setEq5(int eq5) {
        this.eq5 = eq5;
    }

    public int getEq6() {
        return eq6;
    }

    public void setEq6(int eq6) {
        this.eq6 = eq6;
    }

    public int getLoop() {
        return loop;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public int getBass() {
        return bass;
    }

    public void setBass(int bass) {
        this.bass = bass;
    }
}
