/*
 * Sets up Alibaba cloud push when the process starts. onCreate initializes the push factory and,
 * on Android 8.0 and later, creates a high-importance notification channel with id "1".
 * registerPush is a separate step that registers this device. Its callback stores the outcome in
 * devid and, on success, hands the device id to the MainActivity held in act, so act must be
 * assigned before registration succeeds.
 */
package app.syratra.ess;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public class MainApplication extends Application {

    private static final String TAG = "Init";
    public MainActivity act;
    /**
     * Stays empty until registration answers, then holds the push device id on success or "error"
     * on failure.
     */
    public String devid="";

    @Override
    public void onCreate() {
        super.onCreate();
        initCloudChannel(this);
    }

    /**
     * 初始化云推送通道
     */
    private void initCloudChannel(MainApplication applicationContext) {
        PushServiceFactory.init(applicationContext);
        // Notification channels exist only from API 26, so older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("1","notification channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("notification description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // Alternating off and on durations in milliseconds, starting with the delay before the
            // first buzz.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    public void registerPush(){
        final CloudPushService  pushService = PushServiceFactory.getCloudPushService();
        pushService.setLogLevel(2);
        pushService.register(this, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                devid=pushService.getDeviceId();
                act.senddeviceid(devid);
                Log.i("push", s);
            }

            @Override
            public void onFailed(String s, String s1) {
                Log.i(s, s1);
                devid="error";
            }
        });
    }
}
