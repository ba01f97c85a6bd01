/*
 * Stand-in for the push SDK's PushServiceFactory (the SDK is served by no registry here; no push
 * server is reached). init keeps the application and gives this installation a device id, kept in
 * its preferences; register answers on the main thread: success with that id once init has run,
 * a failure before.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {

    private static Context appContext;
    private static String deviceId;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("push", Context.MODE_PRIVATE);
        deviceId = prefs.getString("deviceid", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("deviceid", deviceId).apply();
        }
    }

    public static CloudPushService getCloudPushService() {
        return new CloudPushService() {
            @Override
            public void setLogLevel(int level) {
            }

            @Override
            public void register(Context context, final CommonCallback callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (appContext == null) {
                            callback.onFailed("NOT_INIT", "PushServiceFactory.init was not called");
                        } else {
                            callback.onSuccess("success");
                        }
                    }
                });
            }

            @Override
            public String getDeviceId() {
                return deviceId;
            }
        };
    }
}
