/*
 * Unit tests of SyratraCharger against ModbusDeviceStandIn. They cover the six-register clock, a
 * long block of mixed fields read in one request, and blocks with IP addresses that are written
 * whole. The last test checks that five device classes compute the same CRC as the one already
 * stored in a fixed frame.
 */
package app.syratra.ess.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.ModbusDeviceStandIn;

public class SyratraChargerTest {

    private final SyratraCharger charger = new SyratraCharger();
    private final ModbusDeviceStandIn device = new ModbusDeviceStandIn();

    private String read(int register) {
        charger.ReadValue(register);
        MsgQueue mq = charger.PopMsg();
        return charger.GetTransReadMsg(device.answer(charger.TransReadMsg(mq)), mq);
    }

    private boolean write(int register, String value) {
        charger.SetExpValue(register, value);
        MsgQueue mq = charger.PopMsg();
        return charger.GetTransWriteMsg(device.answer(charger.TransMsg(mq)), mq);
    }

    @Test
    public void timeIsWrittenAndReadAsSixRegisters() {
        assertTrue(write(10164, "2024_5_6_7_8_9"));
        // The year is stored as its last two digits: 2024 becomes 24.
        assertArrayEquals(new int[]{24, 5, 6, 7, 8, 9}, Registers.of(device, 10164, 6));
        // The read pads month through second to two digits, so 5 becomes 05.
        assertEquals("2024_05_06_07_08_09", read(10164));
    }

    @Test
    public void block10300ReadsAllItsFields() {
        Registers.load(device, "reg.10300", "1 2 3 4 5 6 2305 0x0102 7 1550 0x0304 8 9 10 11 2250 0x0506 0x0708"
                + " 0x090A 480 12 0xC0A8 0x0114 0x0D0E 1000 13 14");
        // A word either is one field or is split into several. 2305 reads as 230.5, 1550 as 15.50,
        // 1000 as 100.0, 0x0102 as two byte fields 1_2, and 0xC0A8 0x0114 as one address field
        // 192,168,1,20 with commas. So 27 words give 32 fields.
        assertEquals("1_2_3_4_5_6_230.5_1_2_7_15.50_3_4_8_9_10_11_225.0_5_6_7_8_9_10_48.0_12_192,168,1,20_13_14_100.0_13_14",
                read(10300));
    }

    @Test
    public void blocksWithIpAddressesAreWrittenWhole() {
        String fields2To31 = "2_3_4_5_6_230.5_1_2_7_15.50_3_4_8_9_10_11_225.0_5_6_7_8_9_10_48.0_12_192,168,1,20_13_14_100.0_13";
        assertTrue(write(10301, fields2To31));
        // Writing from 10301 sets fields 2 to 31 only, so the read from 10300 shows the untouched
        // first and last fields as 0.
        assertEquals("0_" + fields2To31 + "_0", read(10300));
        assertTrue(write(10325, "1_192.168.1.1_255.255.255.0_192.168.1.254_8.8.8.8"));
        assertArrayEquals(new int[]{1, 0xC0A8, 0x0101, 0xFFFF, 0xFF00, 0xC0A8, 0x01FE, 0x0808, 0x0808},
                Registers.of(device, 10325, 9));
    }

    @Test
    public void checkcrc16ReturnsTheCrcThatCrc16Writes() {
        byte[] frame = charger.re_id1;
        // The frame carries its CRC low byte first, at index 6, with the high byte at index 7, so
        // the two are swapped to rebuild the value computed over the first six bytes.
        short crc = (short) ((frame[7] & 0xff) << 8 | (frame[6] & 0xff));
        assertEquals(crc, SyratraCharger.checkcrc16(6, frame));
        // The charger's frame is used for every class, so all five must compute the same CRC over
        // the same bytes.
        assertEquals(crc, Syratra10.checkcrc16(6, frame));
        assertEquals(crc, Syratra50.checkcrc16(6, frame));
        assertEquals(crc, Kstar120.checkcrc16(6, frame));
        assertEquals(crc, SyratraStorage.checkcrc16(6, frame));
    }
}
