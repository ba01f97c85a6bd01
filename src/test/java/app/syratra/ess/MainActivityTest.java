/*
 * Robolectric tests of MainActivity. One waits until the device-id text no longer says
 * "registering" and checks that it shows the 32-character id held on the application. The other
 * checks that the Wi-Fi button starts WifiSettingActivity for a result.
 */
package app.syratra.ess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.Person;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenShowsTheIdThatRegistrationHandedOut() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication app = (MainApplication) main.getApplication();
        String shown = Person.waitFor(main, R.id.textDeviceId, t -> !t.contains("registering"));
        // The application must hold this very activity in act, not another instance.
        assertSame(main, app.act);
        // PushServiceFactory.init makes a random UUID with its four dashes removed, which leaves
        // 36 - 4 = 32 characters.
        assertEquals(32, app.devid.length());
        assertEquals("Device id: " + app.devid, shown);
    }

    @Test
    public void wifiButtonOpensWifiSetupForAResult() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Person.tap(main, R.id.btnWifi);
        // This gives null when nothing was started for a result, so a plain startActivity would
        // make the next line throw instead of failing the assertion.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(new ComponentName(main, WifiSettingActivity.class), started.intent.getComponent());
    }
}
