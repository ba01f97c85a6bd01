/*
 * Checks the notification channel with id "1" that the application creates as it starts: high
 * importance, red lights, and a nine-value vibration pattern.
 */
package app.syratra.ess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startCreatesNotificationChannelOneWithLightsAndVibration() {
        // No activity is built, because Robolectric creates the application before the test. If no
        // channel "1" existed, channel would be null and the next line would throw.
        NotificationChannel channel = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).getNotificationChannel("1");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldShowLights());
        assertEquals(Color.RED, channel.getLightColor());
        assertTrue(channel.shouldVibrate());
        // In an Android vibration pattern the first value is a wait, and then on and off durations
        // alternate, all in milliseconds.
        assertArrayEquals(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400}, channel.getVibrationPattern());
    }
}
