/*
 * Process-wide singleton that forwards an action string and string extras to at most one
 * registered receiver, synchronously on the caller's thread. Registering replaces the previous
 * receiver, and sends made while none is registered are dropped.
 */
package com.taptap.sdk.moment.legacy.utils;

import java.util.HashMap;
import java.util.Map;

public class SimpleLocalBroadcastManager {

    private BroadcastReceiver receiver;

    private SimpleLocalBroadcastManager() {
    }

    public void registerReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public void unRegisterReceiver() {
        receiver = null;
    }

    public static SimpleLocalBroadcastManager getInstance() {
        return SimpleLocalBroadcastManager.Holder.INSTANCE;
    }

    public void sendBroadcast(String action) {
        if (receiver != null) {
            // Passes an empty map rather than null, so receivers can read extras without a null
            // check.
            receiver.onReceive(action, new HashMap<String, String>());
        }
    }

    public void sendBroadcast(String action, Map<String,String> extras) {
        if (receiver != null) {
            receiver.onReceive(action,extras);
        }
    }

    private static class Holder {
        static SimpleLocalBroadcastManager INSTANCE = new SimpleLocalBroadcastManager();
    }


    public interface BroadcastReceiver{

        void onReceive(String action, Map<String,String> extras);
    }
}
