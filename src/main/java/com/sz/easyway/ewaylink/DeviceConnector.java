/*
 * Tracks the location link only as the status in AppContext. connect raises it when the stored
 * setting allows; disconnect lowers it and clears the setting, so later connect calls do nothing
 * until the setting is stored as true again.
 */
package com.sz.easyway.ewaylink;

import android.app.Activity;

/**
 * The location link to the stereo. It comes up when the settings say that the stereo supports
 * location, and its state lives in AppContext.
 */
public class DeviceConnector {

    public DeviceConnector(Activity activity) {
    }

    public void connect() {
        // With location unsupported the status is left as it was.
        if (AppContext.getSettings().isLocationSupported()) {
            AppContext.getInstance().setStatus(AppContext.STATUS_CONNECTED);
        }
    }

    public boolean isConnected() {
        return AppContext.getInstance().getStatus() == AppContext.STATUS_CONNECTED;
    }

    /**
     * Drops the link; it stays down until the stereo reports location again ("AT+LOC").
     */
    public void disconnect() {
        AppContext.getInstance().setStatus(AppContext.STATUS_DISCONNECTED);
        AppContext.getSettings().setLocationSupported(false);
    }

    /**
     * The link is kept while the screen is paused.
     */
    public void onPause() {
    }
}
