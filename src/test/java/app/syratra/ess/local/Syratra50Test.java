/*
 * Unit tests of Syratra50 against ModbusDeviceStandIn. Values made of fields joined by "_" are
 * written and read back. Whole setting blocks must survive a read followed by a write-back. The
 * serial number and version texts are decoded from the info frame.
 */
package app.syratra.ess.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.ModbusDeviceStandIn;

public class Syratra50Test {

    private final Syratra50 inverter = new Syratra50();
    private final ModbusDeviceStandIn device = new ModbusDeviceStandIn();

    private String read(int register) {
        inverter.ReadValue(register);
        MsgQueue mq = inverter.PopMsg();
        return inverter.GetTransReadMsg(device.answer(inverter.TransReadMsg(mq)), mq);
    }

    private boolean write(int register, String value) {
        inverter.SetExpValue(register, value);
        MsgQueue mq = inverter.PopMsg();
        return inverter.GetTransWriteMsg(device.answer(inverter.TransMsg(mq)), mq);
    }

    @Test
    public void aNegative32BitFieldReadsBackAsWritten() {
        // The middle field is the 32-bit one named by the test, and -5 must come back signed, not
        // as a large positive number.
        assertTrue(write(30600, "1_-5_3.5"));
        assertEquals("1_-5_3.5", read(30600));
    }

    @Test
    public void settingBlocksReadAndWrittenBackKeepTheirRegisters() {
        // Words such as 0xFFCE are negative in 16-bit two's complement: 0xFFCE is -50, 0xFFFB is
        // -5, 0xFFF6 is -10, 0xFF9C is -100 and 0xFF38 is -200.
        Registers.load(device, "reg.30200", "1 230 3 240 250 260 4995 29 270 280 115 57",
                "reg.30300", "21 29 20 115 21 57 22 201 23 240",
                "reg.30400", "1 2 30 29 250 115 57 260 201 270 11",
                "reg.30450", "1 0xFFCE 0xFFFF 0xFFFB 230 240 0xFFF6 100 20 30 40 50 60 70 8 9 10 110 0xFF9C"
                        + " 120 130 140 150 160 0xFF38");
        for (int block : new int[]{30200, 30300, 30400, 30450}) {
            // Comparing 25 registers from each start catches both changed fields and stray writes
            // past a shorter block.
            int[] before = Registers.of(device, block, 25);
            // The text that was read becomes the value written, so any field that does not
            // round-trip changes a register.
            assertTrue(write(block, read(block)));
            assertArrayEquals("block " + block, before, Registers.of(device, block, 25));
        }
    }

    @Test
    public void versionBytesOfZeroReadAsZero() {
        // Only the serial number and one version register are set. All other registers stay zero,
        // which gives the zero case the test names.
        Registers.load(device, "text.10016", "SN1", "reg.10036", "205");
        inverter.TransInfo(device.answer(inverter.re_1));
        assertEquals("SN1", inverter.basicdata.sn);
        assertEquals("V0.00", inverter.basicdata.hmi_ver);
        assertEquals("V2.05", inverter.basicdata.invm_ver);
    }
}
