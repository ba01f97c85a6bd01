/*
 * Unit tests of Syratra10 against ModbusDeviceStandIn. Each request frame the inverter builds is
 * answered from the register map and then decoded by the inverter. The tests cover the alarm words
 * and a written discharge power that is read back.
 */
package app.syratra.ess.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.ModbusDeviceStandIn;

public class Syratra10Test {

    private final Syratra10 inverter = new Syratra10();
    private final ModbusDeviceStandIn device = new ModbusDeviceStandIn();

    /**
     * ReadValue followed by PopMsg gives the pending MsgQueue entry. The same mq is used both to
     * build the frame and to decode its answer.
     */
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
    public void alarmWordsNameEachSetBitWithItsRemark() {
        // word 1 bit 0; word 2 bits 25 (HwAcOCP) and 0 (VGridROverRating); word 3 bit 0
        Registers.load(device, "reg.10700", "0 1 0x0200 1 0 1");
        // Both fixed frames are answered before the check.
        inverter.TransInfo(device.answer(inverter.re_1));
        inverter.TransInfo(device.answer(inverter.re_2));
        assertEquals("NoUtility-HwAcOCP-VGridROverRating-Pv1VoltOvrFault", inverter.basicdata.error);
        assertEquals("Grid voltage is zero-RST phase Grid Current Over Rating trig the HW protect"
                + "-R phase Grid Volt Over Rating-Pv1VoltOvrFault", inverter.basicdata.errorremark);
    }

    @Test
    public void dischargePowerReadsBackWhatWasWritten() {
        assertTrue(write(50051, "100"));
        // The value lands one register past the one named, with a scale of ten: 100 × 10 = 1000.
        assertEquals(1000, device.register(50052));
        assertEquals("100.0", read(50051));
        // The read-back text, with its decimal, is also accepted as input.
        assertTrue(write(50051, "100.0"));
    }
}
