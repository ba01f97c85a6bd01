/*
 * Checks Read and Write end to end for each device kind. After connecting, Connection.setting
 * types the register and value, taps the button and waits until the result no longer says sending.
 * Read results come back as one text with values joined by underscores. Writes are then checked in
 * the device's register values, either one by one or as text through text().
 */
package app.syratra.ess;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingTest {

    private Connection connection;

    @After
    public void close() {
        connection.close();
    }

    private void connect(String file, String part) throws Exception {
        connection = new Connection(file);
        connection.connect(part);
    }

    private int register(int address) {
        // The value that connection.device currently holds in that register.
        return connection.device.modbus.register(address);
    }

    /** The registers from address on, as the text they hold. */
    private String text(int address, int registers) {
        // Two bytes per register, high byte first. ISO-8859-1 maps each byte to one character, so
        // a register 0x3230 reads as "20".
        byte[] b = new byte[registers * 2];
        for (int i = 0; i < registers; i++) {
            b[2 * i] = (byte) (register(address + i) >> 8);
            b[2 * i + 1] = (byte) register(address + i);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void syratra10ReadsASettingAndWritesItsTime() throws Exception {
        connect("syratra10", "acpower");
        assertEquals("40000: 1_2_3000_5_253.0_198.0_50.50_49.50", connection.setting(R.id.btnRead, "40000", ""));
        assertEquals("50058: write accepted", connection.setting(R.id.btnWrite, "50058", "2024-05-06 07:08:09"));
        // The time goes in as 14 digit characters spread over 7 registers, two per register.
        assertEquals("20240506070809", text(50058, 7));
        // Reading the same register back gives the time in the same form it was written.
        assertEquals("50058: 2024-05-06 07:08:09", connection.setting(R.id.btnRead, "50058", ""));
    }

    @Test
    public void syratra50ReadsAndWritesASetting() throws Exception {
        connect("syratra50", "pv1vol");
        assertEquals("30200: 1_253.0_3_276.0_195.0_515.0_47.50_51.50_253.0_264.5_49.80_50.20",
                connection.setting(R.id.btnRead, "30200", ""));
        assertEquals("30200: write accepted", connection.setting(R.id.btnWrite, "30200", connection.input.getProperty("value")));
        assertEquals(2500, register(30201));
        // The value written comes from the stubs file. Only the registers at 30201 and 30204 are
        // checked.
        assertEquals(1900, register(30204));
    }

    @Test
    public void storageReadsAndWritesItsTime() throws Exception {
        connect("storage0", "soc");
        assertEquals("20001: 2024_05_06_07_08_09", connection.setting(R.id.btnRead, "20001", ""));
        assertEquals("20001: write accepted", connection.setting(R.id.btnWrite, "20001", "2024_12_17_10_30_0"));
        // The underscore-separated parts land one per register: 20001 holds 24, 20002 holds 12,
        // and 20005 holds 30.
        assertEquals(24, register(20001));
        assertEquals(12, register(20002));
        assertEquals(30, register(20005));
    }

    @Test
    public void chargerReadsAndWritesASetting() throws Exception {
        connect("charger", "chgpower");
        assertEquals("10200: 1_32.0_-5.0_7400_8_0_23_0_32_6_1_8_0_22_0_15.50_22_0_23_59_12.50_0_0_0_0_0.00_0_0_0_0_0.00",
                connection.setting(R.id.btnRead, "10200", ""));
        assertEquals("10200: write accepted", connection.setting(R.id.btnWrite, "10200", connection.input.getProperty("value")));
        assertEquals(160, register(10201));
        // 0xFFCE is -50 as a 16-bit two's complement value.
        assertEquals(0xFFCE, register(10202));
    }

    @Test
    public void kstar120WritesItsTimeAndASettingButHasNoRead() throws Exception {
        connect("kstar120", "threemode");
        // Refused in setting before anything is queued.
        assertEquals("Kstar120 has no read", connection.setting(R.id.btnRead, "3300", ""));
        // Register 3300 goes through SetInvTime and is stored as 14 characters in 7 registers.
        assertEquals("3300: write accepted", connection.setting(R.id.btnWrite, "3300", "2024-05-06 07:08:09"));
        assertEquals("24050607080910", text(3300, 7));
        assertEquals("4005: write accepted", connection.setting(R.id.btnWrite, "4005", "-5"));
        // -5 is stored as 0xFFFB in 16-bit two's complement.
        assertEquals(0xFFFB, register(4005));
    }

    @Test
    public void aValueThatDoesNotParseIsToldAndNothingIsSent() throws Exception {
        connect("syratra50", "pv1vol");
        // "five" fails to parse in the setter, and the exception's message is shown.
        String told = connection.setting(R.id.btnWrite, "30001", "five");
        assertEquals("Not a valid register or value: For input string: \"five\"", told);
        // Waits longer than one poll round. The result text is still unchanged and register 30001
        // is still 0, so nothing was queued or sent.
        Thread.sleep(2500);
        assertEquals(told, connection.text(R.id.textResult));
        assertEquals(0, register(30001));
    }
}
