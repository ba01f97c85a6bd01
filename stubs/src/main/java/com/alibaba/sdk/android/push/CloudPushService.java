/*
 * Stand-in for the push SDK's CloudPushService (the SDK is served by no registry here): only the
 * members MainApplication calls. See PushServiceFactory for what it does.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void setLogLevel(int level);

    void register(Context context, CommonCallback callback);

    String getDeviceId();
}
