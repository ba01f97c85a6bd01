/*
 * Robolectric tests of WifiSettingActivity. Each test first puts the phone on "HomeNet" and then
 * opens the screen. The tests cover the SSID shown, a Start run that ends in success and a second
 * tap that stops it, a run that fails, and Exit with RESULT_OK.
 */
package app.syratra.ess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Person;
import standin.WifiModuleStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiSettingActivityTest {

    private WifiSettingActivity wifi;

    @Before
    public void open() {
        // The network must be joined before the activity is built, since the first test expects
        // the SSID already filled in when the screen opens.
        Person.joinWifi("HomeNet");
        wifi = Robolectric.buildActivity(WifiSettingActivity.class).setup().get();
    }

    @Test
    public void showsThePhonesSsid() {
        assertEquals("HomeNet", Person.text(wifi, R.id.editssid));
        assertEquals(View.INVISIBLE, wifi.findViewById(R.id.textSearch).getVisibility());
    }

    @Test
    public void startSendsSsidAndPasswordUntilTheModuleAnswersAndStopTurnsBack() throws Exception {
        try (WifiModuleStandIn module = new WifiModuleStandIn()) {
            Person.type(wifi, R.id.editpasword, "solar-2024");
            Person.tap(wifi, R.id.btnwifi);
            // While a run is going, the same button reads "Stop", and a second tap on it ends the
            // run.
            assertEquals("Stop", Person.text(wifi, R.id.btnwifi));
            assertEquals(View.VISIBLE, wifi.findViewById(R.id.textSearch).getVisibility());
            assertEquals("Success config!", Person.waitFor(wifi, R.id.textSearch, "Success"));
            // The module must have received the SSID and the typed password, separated by a
            // newline.
            assertEquals("HomeNet\nsolar-2024", module.received());

            Person.tap(wifi, R.id.btnwifi);
            assertEquals("Start", Person.text(wifi, R.id.btnwifi));
            // Stopping resets the search text and hides it again.
            assertEquals("Searching device......", Person.text(wifi, R.id.textSearch));
            assertEquals(View.INVISIBLE, wifi.findViewById(R.id.textSearch).getVisibility());
        }
    }

    @Test
    public void aRunThatFailsIsNotShownAsSuccess() throws Exception {
        // No module answers on port 0. The run therefore ends in a failure callback, either when
        // the send errs or when the run times out.
        System.setProperty("easylink.port", "0");
        try {
            Person.tap(wifi, R.id.btnwifi);
            assertEquals("Config failed!", Person.waitFor(wifi, R.id.textSearch, "failed"));
        } finally {
            // The property is cleared in finally, so a failed assertion does not leave port 0 set
            // for later tests in the same JVM.
            System.clearProperty("easylink.port");
        }
    }

    @Test
    public void exitFinishesWithResultOk() {
        Person.tap(wifi, R.id.btnexit);
        assertTrue(wifi.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wifi).getResultCode());
    }
}
