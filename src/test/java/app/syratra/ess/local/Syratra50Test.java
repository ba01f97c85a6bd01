package app.syratra.ess.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.ModbusDeviceStandIn;

public class Syratra50Test {

    private final Syratra50 inverter = new Syratra50();
    private final ModbusDeviceStandIn device = new ModbusDeviceStandIn();

    @Test
    public void aNegative32BitFieldReadsBackAsWritten() {
        inverter.SetExpValue(30600, "1_-5_3.5");
        MsgQueue mq = inverter.PopMsg();
        assertTrue(inverter.GetTransWriteMsg(device.answer(inverter.TransMsg(mq)), mq));
        inverter.ReadValue(30600);
        mq = inverter.PopMsg();
        assertEquals("1_-5_3.5", inverter.GetTransReadMsg(device.answer(inverter.TransReadMsg(mq)), mq));
    }

    @Test
    public void versionBytesOfZeroReadAsZero() {
        Registers.load(device, "text.10016", "SN1", "reg.10036", "205");
        inverter.TransInfo(device.answer(inverter.re_1));
        assertEquals("SN1", inverter.basicdata.sn);
        assertEquals("V0.00", inverter.basicdata.hmi_ver);
        assertEquals("V2.05", inverter.basicdata.invm_ver);
    }
}
