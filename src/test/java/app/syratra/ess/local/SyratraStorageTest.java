/*
 * Unit tests of SyratraStorage against ModbusDeviceStandIn. They check how many registers a read
 * takes, how single-register writes apply scale and sign, that whole blocks survive a read
 * followed by a write-back, and that the info frames yield a battery status text. The field
 * stostyle changes how the registers from 20007 onward are read and written.
 */
package app.syratra.ess.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.ModbusDeviceStandIn;

public class SyratraStorageTest {

    private final SyratraStorage storage = new SyratraStorage();
    private final ModbusDeviceStandIn device = new ModbusDeviceStandIn();

    private String read(int register) {
        storage.ReadValue(register);
        MsgQueue mq = storage.PopMsg();
        return storage.GetTransReadMsg(device.answer(storage.TransReadMsg(mq)), mq);
    }

    private boolean write(int register, String value) {
        storage.SetExpValue(register, value);
        MsgQueue mq = storage.PopMsg();
        return storage.GetTransWriteMsg(device.answer(storage.TransMsg(mq)), mq);
    }

    @Test
    public void readsTakeAllTheRegistersTheirTextShows() {
        Registers.load(device, "reg.21016", "125 130 1 2 3 -5", "reg.20000", "7", "reg.21022", "9",
                "reg.20007", "1 2 6 4 5 6 7");
        // The first two fields carry one decimal (125 reads as 12.5), the next three are plain,
        // and -5 comes from the register loaded as 0xFFFB.
        assertEquals("12.5_13.0_1_2_3_-5", read(21016));
        assertEquals("7", read(20000));
        assertEquals("9", read(21022));
        // With stostyle at its starting value, the read stops after six fields, and the third
        // field, stored as 6, shows as 5. With stostyle 1, all seven come back as stored.
        assertEquals("1_2_5_4_5_6", read(20007));
        storage.stostyle = 1;
        assertEquals("1_2_6_4_5_6_7", read(20007));
    }

    @Test
    public void singleRegistersAreWrittenAsTheyRead() {
        assertTrue(write(21016, "12.5"));
        assertEquals(125, device.register(21016));
        assertTrue(write(21021, "-5"));
        // -5 is stored as 0xFFFB, its 16-bit two's complement.
        assertEquals(0xFFFB, device.register(21021));
        assertTrue(write(20009, "6"));
        // At the starting stostyle, 6 is stored as 7, the inverse of the read that showed 6 as 5.
        // With stostyle 1, the value is stored unchanged.
        assertEquals(7, device.register(20009));
        storage.stostyle = 1;
        assertTrue(write(20009, "6"));
        assertEquals(6, device.register(20009));
    }

    @Test
    public void blocksReadAndWrittenBackKeepTheirRegisters() {
        Registers.load(device, "reg.22100", "7 250 200 260 210 270 220 280 230 140 0x10",
                "reg.22200", "3 5000 200 5100 210 5200 220 5300 230 0",
                "reg.23300", "1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16",
                "reg.22000", "5 100 250 30 240 230 220 29 115", "reg.23000", "1 2 3 29 5 115 57 8 201 250 11");
        for (int block : new int[]{22100, 22200, 23300, 22000, 23000}) {
            // Comparing 16 registers from each start also catches stray writes just past a shorter
            // block.
            int[] before = Registers.of(device, block, 16);
            assertTrue(write(block, read(block)));
            assertArrayEquals("block " + block, before, Registers.of(device, block, 16));
        }
    }

    @Test
    public void batteryStateTwelveAsksForABalanceCharge() {
        Registers.load(device, "text.10016", "SN1", "reg.11040", "12");
        // The id frame and then the data frame are answered, both before the status is checked.
        storage.TransInfo(device.answer(storage.re_id1));
        storage.TransInfo(device.answer(storage.re_data1));
        // The state value 12 in register 11040 must map to this text.
        assertEquals("Balance charge request", storage.basicdata.batterystatus);
    }
}
