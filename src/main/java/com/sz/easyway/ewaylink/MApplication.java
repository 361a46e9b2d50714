/*
 * Ties the shared Bluetooth connection manager to the set of live activities. It starts when the
 * application is created, is destroyed when the last registered activity is removed, and starts
 * again when an activity registers while it is destroyed.
 */
package com.sz.easyway.ewaylink;

import android.app.Activity;
import android.app.Application;

import bluetooth.connect.BluetoothConnectManager;

import com.sz.easyway.blutoothlibrary.util.LogUtil;

import java.util.HashMap;

public class MApplication extends Application {

    /**
     * Keys are the registered activities; the value is the map size when the key was added, and
     * adding the same activity again keeps its first entry.
     */
    private HashMap<Activity,Integer> activityIds = new HashMap<Activity, Integer>();

    public void addAliveActivity(Activity activity){
        if(!activityIds.containsKey(activity)){
            activityIds.put(activity,activityIds.size());
        }
        if(activityIds.size()>0 && BluetoothConnectManager.getInstance().isDestroyed()){
            LogUtil.error("addAliveAct .registerBtReceiver.");
            BluetoothConnectManager.getInstance().start();
        }
    }

    public void removeActivity(Activity activity){
        if(activityIds.containsKey(activity)){
            activityIds.remove(activity);
            LogUtil.debug("activity removed.."+activity.getLocalClassName()+" current size:"+activityIds.size());
            // Only removing a registered activity can trigger destroy.
            if(activityIds.size()==0){
                BluetoothConnectManager.getInstance().destroy();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.error("onCreate..");
        AppContext.init(getApplicationContext());
        BluetoothConnectManager.init(getApplicationContext());
        BluetoothConnectManager.getInstance().start();
    }
}
