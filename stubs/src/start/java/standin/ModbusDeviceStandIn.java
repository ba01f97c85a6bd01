/*
 * Stand-in for the device behind the Bluetooth link (an inverter, storage system or charger):
 * 16-bit registers that answer Modbus RTU frames. Functions 3 and 4 read, 6 writes one register,
 * 16 writes several, and 101 reads several blocks: [addr][101][block count][start, count]... is
 * answered with [addr][101][block count], then per block [start hi][start lo][byte count][data],
 * then the CRC. A frame whose CRC is wrong gets no answer; an unknown function, or a frame that
 * does not fit the register map, gets a Modbus exception.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ModbusDeviceStandIn {

    private final int[] registers = new int[65536];

    /**
     * "reg.N = v v ..." sets registers N, N+1, ... (numbers, negative ones as 16-bit two's
     * complement); "text.N = abc" packs the text two characters a register from N on.
     */
    public void load(Properties input) {
        for (String key : input.stringPropertyNames()) {
            String value = input.getProperty(key).trim();
            if (key.startsWith("reg.")) {
                int address = Integer.parseInt(key.substring(4));
                for (String v : value.split("\\s+")) {
                    registers[address++] = Integer.decode(v) & 0xFFFF;
                }
            } else if (key.startsWith("text.")) {
                int address = Integer.parseInt(key.substring(5));
                byte[] b = value.getBytes(StandardCharsets.ISO_8859_1);
                for (int i = 0; i < b.length; i += 2) {
                    registers[address++] = (b[i] & 0xFF) << 8 | (i + 1 < b.length ? b[i + 1] & 0xFF : 0);
                }
            }
        }
    }

    public int register(int address) {
        return registers[address];
    }

    /** The answer to one request frame, or null for a frame with a wrong CRC. */
    public byte[] answer(byte[] frame) {
        int n = frame.length;
        if (n < 4 || crc(frame, n - 2) != ((frame[n - 1] & 0xFF) << 8 | (frame[n - 2] & 0xFF))) {
            return null;
        }
        int function = frame[1] & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(frame[0]);
        out.write(function);
        try {
            if (function == 3 || function == 4) {
                int count = word(frame, 4);
                if (count < 1 || count > 125) {
                    return exception(frame, 3);
                }
                out.write(count * 2);
                data(out, word(frame, 2), count);
            } else if (function == 6) {
                registers[word(frame, 2)] = word(frame, 4);
                out.write(frame, 2, 4);
            } else if (function == 16) {
                int start = word(frame, 2);
                int count = word(frame, 4);
                if ((frame[6] & 0xFF) != count * 2 || n != 9 + count * 2 || start + count > registers.length) {
                    return exception(frame, 3);
                }
                for (int i = 0; i < count; i++) {
                    registers[start + i] = word(frame, 7 + 2 * i);
                }
                out.write(frame, 2, 4);
            } else if (function == 101) {
                int blocks = frame[2] & 0xFF;
                out.write(blocks);
                for (int b = 0; b < blocks; b++) {
                    int start = word(frame, 3 + 4 * b);
                    int count = word(frame, 5 + 4 * b);
                    out.write(start >> 8);
                    out.write(start);
                    out.write(count * 2);
                    data(out, start, count);
                }
            } else {
                return exception(frame, 1);
            }
        } catch (IndexOutOfBoundsException e) {
            return exception(frame, 2);
        }
        return withCrc(out.toByteArray());
    }

    private void data(ByteArrayOutputStream out, int start, int count) {
        for (int i = 0; i < count; i++) {
            out.write(registers[start + i] >> 8);
            out.write(registers[start + i]);
        }
    }

    private static int word(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    private static byte[] exception(byte[] frame, int code) {
        return withCrc(new byte[]{frame[0], (byte) (frame[1] | 0x80), (byte) code});
    }

    private static byte[] withCrc(byte[] body) {
        byte[] all = java.util.Arrays.copyOf(body, body.length + 2);
        int crc = crc(body, body.length);
        all[body.length] = (byte) crc;
        all[body.length + 1] = (byte) (crc >> 8);
        return all;
    }

    /** Modbus CRC-16: start 0xFFFF, reflected polynomial 0xA001. */
    static int crc(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }
}
