/*
 * The start: runs the app under Robolectric with the stand-ins and does what a person would,
 * printing each screen's texts. Its input file, named by -Dinput, gives the device's address,
 * name, typed style and registers, the phone's Wi-Fi SSID and the password to send, and a
 * register to read and the value to write to it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.syratra.ess.MainActivity;
import app.syratra.ess.R;
import app.syratra.ess.WifiSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Properties input = new Properties();
        try (Reader reader = new FileReader(System.getProperty("input"))) {
            input.load(reader);
        }
        Person.allowAll();
        Person.joinWifi(input.getProperty("ssid"));
        try (WifiModuleStandIn module = new WifiModuleStandIn()) {
            new BleDeviceStandIn(input);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Person.waitFor(main, R.id.textDeviceId, t -> !t.contains("registering"));
            print("Main screen", Person.screen(main));

            Person.tap(main, R.id.btnWifi);
            Intent wifiIntent = shadowOf(main).getNextStartedActivity();
            WifiSettingActivity wifi = Robolectric.buildActivity(WifiSettingActivity.class, wifiIntent).setup().get();
            print("Wi-Fi setup", Person.screen(wifi));
            Person.type(wifi, R.id.editpasword, input.getProperty("password"));
            Person.tap(wifi, R.id.btnwifi);
            Person.waitFor(wifi, R.id.textSearch, "Success config!");
            print("Wi-Fi setup, after Start (the module received \""
                    + module.received().replace("\n", "\" and \"") + "\")", Person.screen(wifi));
            Person.tap(wifi, R.id.btnexit);
            System.out.println("Wi-Fi setup closed: " + (wifi.isFinishing() ? "finished" : "still open")
                    + ", result " + shadowOf(wifi).getResultCode());

            Person.tap(main, R.id.btnScan);
            print("Main screen, after Scan", Person.screen(main));
            Person.type(main, R.id.editAddress, input.getProperty("address"));
            Person.type(main, R.id.editStyle, input.getProperty("style"));
            Person.tap(main, R.id.btnConnect);
            Person.waitFor(main, R.id.textReading, t -> !t.isEmpty());
            Thread.sleep(1000);
            print("Main screen, connected", Person.screen(main));

            Person.type(main, R.id.editRegister, input.getProperty("register"));
            setting(main, R.id.btnRead, "Read " + input.getProperty("register"));
            Person.type(main, R.id.editValue, input.getProperty("value"));
            setting(main, R.id.btnWrite, "Write " + input.getProperty("value"));
            setting(main, R.id.btnRead, "Read again");
        }
    }

    private static void setting(MainActivity main, int button, String step) throws InterruptedException {
        Person.tap(main, button);
        Person.waitFor(main, R.id.textResult, t -> !t.contains("sending"));
        print("Main screen, " + step, Person.screen(main));
    }

    private static void print(String title, String screen) {
        System.out.println("==== " + title + " ====");
        System.out.print(screen);
    }
}
