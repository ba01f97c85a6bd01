/*
 * Checks that each device kind's replies end up in the reading view. Each test builds a Connection
 * from a stubs file, which starts the activity and taps Scan; it then connects with the file's
 * address and style and waits for a given part of the reading before checking the other fields in
 * that same text. Other tests check that bad connect input opens no GATT and that a disconnect
 * stops the polling.
 */
package app.syratra.ess;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Person;

@RunWith(RobolectricTestRunner.class)
public class DeviceReadingTest {

    private Connection connection;

    @After
    public void close() {
        connection.close();
    }

    private String read(String file, String part) throws Exception {
        connection = new Connection(file);
        // The scan has to have listed the device, or connect would answer "That address is not in
        // the list".
        assertThat(connection.text(R.id.textDevices), containsString(connection.input.getProperty("address")));
        return connection.connect(part);
    }

    @Test
    public void syratra10ShowsItsIdentityAndTheFunction101Reply() throws Exception {
        // Waits until acpower shows. The other fields are checked in that same snapshot, so they
        // have to be parsed by then.
        String reading = read("syratra10", "acpower: 5000");
        assertThat(reading, containsString("sn: SY10K2024000789"));
        assertThat(reading, containsString("acpower: 5000"));
        assertThat(reading, containsString("pv1vol: 365.0"));
        assertThat(reading, containsString("error: LightingAlarm"));
        assertThat(reading, containsString("stemp: 38.5"));
    }

    @Test
    public void syratra50ShowsItsReading() throws Exception {
        String reading = read("syratra50", "pv1vol: 385.6");
        assertThat(reading, containsString("sn: SY50K2024000123"));
        assertThat(reading, containsString("status: Normal"));
        assertThat(reading, containsString("pv1vol: 385.6"));
        assertThat(reading, containsString("tmeterpower: -120"));
    }

    @Test
    public void storageWithStostyle0ShowsItsReading() throws Exception {
        // Waits for the field name alone, since its value is not checked.
        String reading = read("storage0", "epstodayenergy");
        assertThat(reading, containsString("soc: 76"));
        assertThat(reading, containsString("gridvol: 230.1"));
        assertThat(reading, containsString("pvtotalenergy: 4567.8"));
        // With stostyle 0, pollFrames asks for re_data1 instead of re_data3, and the per-phase
        // field gridsvol must not appear.
        assertThat(reading, not(containsString("gridsvol")));
    }

    @Test
    public void storageWithStostyle1ShowsPerPhaseValues() throws Exception {
        String reading = read("storage1", "loadtpower: 580");
        assertThat(reading, containsString("gridsvol: 230.5"));
        assertThat(reading, containsString("meter2power: 180"));
        assertThat(reading, containsString("loadpower: 1800"));
        assertThat(reading, containsString("soc: 76"));
    }

    @Test
    public void kstar120ShowsItsSerialNumberVoltagesAndPorts() throws Exception {
        String reading = read("kstar120", "threemode: 1");
        assertThat(reading, containsString("sn: KS120K2024000321"));
        assertThat(reading, containsString("rvol: 230.1"));
        assertThat(reading, containsString("stime: 2024-05-06 07:08:09"));
        // SerialInfo is printed on one line by MainActivity.fields.
        assertThat(reading, containsString("iaddr1: 2 buad1: 19200 iaddr2: 1 buad2: 9600"));
    }

    @Test
    public void chargerShowsItsStateAndPower() throws Exception {
        String reading = read("charger", "chgpower");
        assertThat(reading, containsString("istate: Charging"));
        assertThat(reading, containsString("chgpower: 11040"));
        assertThat(reading, containsString("error: MeterComm_Fault"));
    }

    @Test
    public void anAddressNotInTheListOrAStyleNotANumberConnectsNothing() throws Exception {
        connection = new Connection("syratra50");
        // The unknown address fails in SetDevice, and the style "x" fails to parse; neither
        // reaches connectGatt.
        connection.connect("00:11:22:33:44:55", "1");
        assertEquals("That address is not in the list", connection.text(R.id.textStatus));
        connection.connect(connection.input.getProperty("address"), "x");
        assertEquals("The style is not a number", connection.text(R.id.textStatus));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(connection.input.getProperty("address"));
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void disconnectionEndsThePollingAndIsShown() throws Exception {
        read("syratra50", "pv1vol: 385.6");
        // The disconnect sets bend and stops ConnectThread.
        connection.device.disconnect();
        assertEquals("Disconnected", Person.waitFor(connection.main, R.id.textStatus, "Disconnected"));
        Properties changed = new Properties();
        changed.setProperty("reg.20058", "4000");
        // The register is changed after the disconnect. If polling went on, the new value would
        // reach the reading within 2.5 s, which is longer than one 2 s round.
        connection.device.modbus.load(changed);
        Thread.sleep(2500);
        assertThat(connection.text(R.id.textReading), containsString("pv1vol: 385.6"));
    }
}
