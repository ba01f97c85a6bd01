package app.syratra.ess.local;

import java.util.Properties;

import standin.ModbusDeviceStandIn;

/** Loads the device stand-in the way the start's input files do: "reg.N", "v v ...", and so on. */
class Registers {
    static void load(ModbusDeviceStandIn device, String... keysAndValues) {
        Properties input = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            input.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        device.load(input);
    }

    static int[] of(ModbusDeviceStandIn device, int start, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = device.register(start + i);
        }
        return values;
    }
}
