/*
 * Lets the user send Wi-Fi credentials to a device over EasyLink and shows the progress. onCreate
 * prefills the SSID field from EasyLink, then wires two buttons. The main button's label, "Start"
 * or "Stop", doubles as the run state, and each press flips the label, shows or hides the status
 * text, and starts or stops EasyLink. EasyLink callbacks go through send2handler to LHandler,
 * which turns a message code into status text. The exit button stops a running session before
 * returning RESULT_OK and closing.
 */
package app.syratra.ess;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.fogcloud.easylink.api.EasyLink;
import io.fogcloud.easylink.helper.EasyLinkCallBack;
import io.fogcloud.easylink.helper.EasyLinkParams;

public class WifiSettingActivity extends AppCompatActivity {

    private EditText ssid, pwd;
    private Button  sbtn;
    private ImageButton sexitbtn;
    private TextView  ssearch;
    /**
     * Codes carried in Message.what from send2handler to LHandler; each one selects one status
     * string.
     */
    private static final int MESSAGE_DEVICE_SUCCESS = 1;
    private static final int MESSAGE_DEVICE_START = 2;
    private static final int MESSAGE_DEVICE_FAIL = 3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wifi_setting);
        setTransparentStatusBar();
        final EasyLink el = new EasyLink(this);
        ssid = findViewById(R.id.editssid);
        el.getSSID();
        getWIFISSID();
        ssid.setText(el.getSSID());
        pwd = findViewById(R.id.editpasword);
        sbtn = findViewById(R.id.btnwifi);
        sexitbtn = findViewById(R.id.btnexit);
        ssearch = findViewById(R.id.textSearch);
        // The status text stays hidden until a run starts.
        ssearch.setVisibility(View.INVISIBLE);
        sexitbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A "Stop" label means a run is active, so it is stopped before leaving; the exit
                // itself does not wait for the stop callback.
                if (sbtn.getText().toString().equalsIgnoreCase("Stop")) {
                    el.stopEasyLink(new EasyLinkCallBack() {
                        @Override
                        public void onSuccess(int code, String msg) {
                            send2handler(MESSAGE_DEVICE_START, msg);
                        }

                        @Override
                        public void onFailure(int code, String msg) {

                        }
                    });
                }
                // RESULT_OK with an empty intent is returned whether or not configuration
                // succeeded.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Listeners are attached only if all three views were found in the layout.
        if (sbtn != null & ssid != null & pwd != null) {
            sbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sbtn.getText().toString().equalsIgnoreCase("Start")) {
                        sbtn.setText("Stop");
                        ssearch.setVisibility(View.VISIBLE);
                        EasyLinkParams easyLinkParams = new EasyLinkParams();// 参数表
                        // Both values are trimmed, so leading or trailing spaces in an SSID or
                        // password are never sent.
                        easyLinkParams.ssid = ssid.getText().toString().trim();
                        easyLinkParams.password = pwd.getText().toString().trim();
                        easyLinkParams.sleeptime = 50;
                        easyLinkParams.runSecond = 60000;
                        el.startEasyLink(easyLinkParams, new EasyLinkCallBack() {
                            @Override
                            public void onSuccess(int code, String msg) {
                                send2handler(MESSAGE_DEVICE_SUCCESS, msg);

                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                send2handler(MESSAGE_DEVICE_FAIL, msg);

                            }
                        });

                    } else {
                        // The label is reset before the stop completes, so a second press starts a
                        // new run even if the stop callback has not yet arrived.
                        sbtn.setText("Start");
                        ssearch.setVisibility(View.INVISIBLE);
                        el.stopEasyLink(new EasyLinkCallBack() {
                            @Override
                            public void onSuccess(int code, String msg) {
                                send2handler(MESSAGE_DEVICE_START, msg);

                            }


                            @Override
                            public void onFailure(int code, String msg) {

                            }
                        });
                    }
                }
            });


        }
    }

    /**
     * Reads the current Wi-Fi name by API level. Up to 8.0 and on 9 it uses WifiManager connection
     * info, on 8.1 it uses the active network's extra info, and on 10 and later it keeps "unknown
     * id". One surrounding quote is stripped from each end, so "\"Home\"" becomes "Home" while an
     * unquoted name is unchanged.
     */
    public String getWIFISSID() {
        String ssid = "unknown id";
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {

            WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

            WifiInfo info = mWifiManager.getConnectionInfo();

            ssid=info.getSSID();
            if (ssid.startsWith("\"")) {
                ssid= ssid.substring(1,ssid.length());
            }
            if (ssid.endsWith("\"")) {
                ssid= ssid.substring(0,ssid.length()-1);
            }
            return ssid;

        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // With no connected network or no extra info, the method falls back to "unknown id".
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getExtraInfo() != null) {
                    ssid= networkInfo.getExtraInfo();
                    if (ssid.startsWith("\"")) {
                        ssid= ssid.substring(1,ssid.length());
                    }
                    if (ssid.endsWith("\"")) {
                        ssid= ssid.substring(0,ssid.length()-1);
                    }
                }
            }
         }
        return  ssid;
    }

    public void setTransparentStatusBar() {
        // The two layout flags let the layout extend behind the status bar while keeping its
        // insets steady, and the bar is then tinted with the title color.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // 获取Decor区域的View类
        View decorView = getWindow().getDecorView();
        // 更新View类
        decorView.setSystemUiVisibility(option);
        // 传递颜色值
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.viewtitle));
    }

   /**
    * Created while the activity is built on the main thread, so EasyLink callbacks reach the views
    * through it.
    */
   Handler LHandler = new Handler(){
       // Each code is tested separately, so a code other than the three leaves the text as it is.
       @Override
       public void handleMessage(Message msg) {
           if(msg.what==MESSAGE_DEVICE_SUCCESS){
               ssearch.setText("Success config!");
           }
           if(msg.what==MESSAGE_DEVICE_START){
               ssearch.setText("Searching device......");
           }
           if(msg.what==MESSAGE_DEVICE_FAIL){
               ssearch.setText("Config failed!");
           }

       }
   };
    private void send2handler(int w,String o)
    {
        // The EasyLink message text rides in obj. sendMessage queues the message, so the view
        // update runs on the handler's thread instead of inside the callback.
        Message msg = new Message();
        msg.what = w;
        msg.obj=o;
        LHandler.sendMessage(msg);
    }
}
