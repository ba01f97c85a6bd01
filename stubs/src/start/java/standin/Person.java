/*
 * What a person does with the app under Robolectric: allows what it asks for, is on a Wi-Fi
 * network, types, taps, waits for the screen to change, and reads each screen's texts.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.Predicate;

public class Person {

    public static void allowAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits up to 15 s for the view's text to pass the check, and returns the text then. */
    public static String waitFor(Activity screen, int id, Predicate<String> check) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        String now = text(screen, id);
        while (!check.test(now) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            now = text(screen, id);
        }
        return now;
    }

    public static String waitFor(Activity screen, int id, String part) throws InterruptedException {
        return waitFor(screen, id, t -> t.contains(part));
    }

    /** Every text on the screen, one "view: text" line each. */
    public static String screen(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sb = new StringBuilder();
        texts(screen.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (view.getId() != View.NO_ID && text != null && view.getVisibility() == View.VISIBLE) {
            String name = view.getResources().getResourceEntryName(view.getId());
            sb.append(name).append(": ").append(text.toString().trim().replace("\n", "\n    ")).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
