/*
 * An Otto event bus with a lazily created shared instance. postQueue hands each event to a Handler
 * bound to the main looper, so events queued from any thread are posted on the main thread.
 */
package com.jalreto.bgbarcode.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class RequestPermissionsBus extends Bus {
    private static RequestPermissionsBus instance;
    private Handler mHandler;

    public RequestPermissionsBus() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static RequestPermissionsBus getInstance() {
        if (instance == null) {
            instance = new RequestPermissionsBus();
        }
        return instance;
    }

    public void postQueue(final Object event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posts to getInstance() rather than to this, so events queued through any other
                // instance still reach the shared bus's subscribers.
                getInstance().post(event);
            }
        });

    }
}
