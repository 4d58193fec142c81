/*
 * Forwards the system's screen-on, screen-off and user-present broadcasts to a
 * ScreenStateListener. begin registers one receiver for all three actions on the given context,
 * and end unregisters it, so end must only follow a begin.
 */
package org.egret.launcher.hycq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听屏幕亮、灭和解锁的系统广播
 */
public class ScreenListener {

    private Context mContext;
    private BroadcastReceiver mReceiver;

    public ScreenListener(Context context) {
        mContext = context;
    }

    public void begin(final ScreenStateListener listener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    listener.onScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    listener.onScreenOff();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    // USER_PRESENT arrives once the user is past the lock screen, after the
                    // screen-on broadcast.
                    listener.onUserPresent();
                }
            }
        };
        // The receiver stays registered on this context until end runs, and end must use the same
        // context.
        mContext.registerReceiver(mReceiver, filter);
    }

    public void end() {
        // Android throws IllegalArgumentException when the receiver is not registered, for example
        // when end runs twice.
        mContext.unregisterReceiver(mReceiver);
    }

    public interface ScreenStateListener {

        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }
}
