/*
 * Decodes inverter replies in Modbus RTU style framing into the shared basicdata record, and
 * builds write frames for settings and the inverter clock. TransInfo is the entry point for
 * received bytes. It dispatches on the function code and byte count to TransSn, TransBasic,
 * TransOther or TransOther2, and each of these reads fixed offsets into basicdata. Writes go the
 * other way: SetExpValue and SetInvTime encode a value into a MsgQueue and push it, a sender pops
 * it, TransMsg turns it into a frame ending in a crc16 checksum, and GetTransMsg checks the echoed
 * function code. A serial-number reply should be decoded first, because the model string it sets
 * steers the swaps in TransOther2 and SetExpValue.
 */
package app.syratra.ess.local;

import java.util.LinkedList;
import java.util.Queue;

public class Kstar120 {
    /**
     * Record that every Trans method fills. TransSn and TransBasic create it when it is null,
     * while TransOther and TransOther2 do nothing until it exists.
     */
    public KstarData basicdata;

    /**
     * Pending write requests from SetExpValue and SetInvTime, taken out in arrival order. Use
     * PushMsg and PopMsg so that both sides take the same lock.
     */
    public Queue<MsgQueue> que = new LinkedList<MsgQueue>();
    /**
     * Device address written as the first byte of each frame TransMsg builds.
     */
    public byte comaddr = 1;
    public byte[] sea_module = {(byte) 0xaa, (byte) 0x55, (byte) 0x1, (byte) 0x0, (byte) 0x0, (byte) 0xfe, (byte) 0x15, (byte) 0x0, (byte) 0x0, (byte) 0x02, (byte) 0x13};
    public byte[] sea_inv150 = {1, 4, 11, (byte) 148, 0, 79, (byte) 242, 54};//{ 01 04 0B 94 00 4F F2 36 }
    public byte[] sea_other = {1, 4, 11, (byte) 227, 0, 71, (byte) 67, (byte) 234};//{ 01 04 0B E3 0 47 43 EA }
    public byte[] sea_other2 = {1, 4, 12, (byte) 45, 0, 6, (byte) 227, (byte) 81};//{ 01 04 0C 2D 0 06 E3 51 }
    public byte[] sea_inv120 = {1, 4, 11, (byte) 156, 0, 71, (byte) 114, 50};
    public byte[] sea_inv40 = {1, 4, 11, (byte) 184, 0, 43, (byte) 50, 20};
    public byte[] sea_sn = {1, 3, 12, (byte) 128, 0, 17, (byte) 135, 126};//{ 01 03 0C 80 0 11 87 7E }

    /**
     * When this is 1, the next reply with byte count 0x9E, 0x8E or 0x56 goes to TransOther instead
     * of TransBasic. TransInfo reads it and resets it to 0 after one such reply, so a setting of 1
     * covers a single reply.
     */
    public int cmdid = 0;

    /**
     * Returns false only for null input. Any other frame returns true whether or not it was
     * recognised, so the result does not say whether anything was decoded. Index 1 holds the
     * function code and index 2 the byte count.
     */
    public boolean TransInfo(byte[] bdata) {
        if (bdata == null)
            return false;
        // Without widening, a byte such as 0x9E reads as -98 and would never equal the 0x9E tested
        // below.
        int[] tmpVal = new int[bdata.length];
        //将收到的数据转换成unsigned
        for (int i = 0; i < bdata.length; i++)
            tmpVal[i] = bdata[i] & 0x00FF;
        if (tmpVal[1] == 0x04)
        {
            //返回的型号信息
            if (tmpVal[2] == 0x9E || tmpVal[2] == 0x8E || tmpVal[2] == 0x56) {
                // The same three byte counts carry both the live readings and the extended block,
                // so only cmdid decides which decoder receives them.
                if (cmdid == 1)
                    TransOther(tmpVal);
                else
                    TransBasic(tmpVal);
                cmdid = 0;
            } else if (tmpVal[2] == 0x92)
                TransOther(tmpVal);
            else if (tmpVal[2] == 0x0C)
                TransOther2(tmpVal);
        } else if ((tmpVal[1] == 0x03) && (tmpVal[2] == 0x22))//序列号
            TransSn(tmpVal);

        return true;
    }

    /**
     * String(int[], offset, count) treats each int as a code point. Ten characters from index 3
     * give the model string and twenty-two from index 15 give the serial, and trim strips leading
     * and trailing spaces and control characters. Bytes 13 and 14 are versions in tenths, so a
     * byte of 30 becomes "V3.0".
     */
    public boolean TransSn(int[] tmpVal) {
        if (basicdata == null)
            basicdata = new KstarData();
        basicdata.invstyle = new String(tmpVal, 3, 10);
        basicdata.invstyle = basicdata.invstyle.trim();
        System.out.println(basicdata.invstyle);
        double ver1 = tmpVal[13];
        basicdata.dspver = String.format("V%.1f", ver1 / 10);
        ver1 = tmpVal[14];
        basicdata.armver = String.format("V%.1f", ver1 / 10);
        basicdata.sn = new String(tmpVal, 15, 22);
        basicdata.sn = basicdata.sn.trim();
        return true;
    }

    /**
     * Decodes the extended block at fixed offsets. If basicdata has not been created yet the whole
     * reply is ignored, so a TransSn or TransBasic reply must come first. Offsets 41 to 44 are
     * never read.
     */
    public void TransOther(int[] tmpVal) {
        double value = 0;
        int offset;

        if (basicdata != null) {
            basicdata.openvol = PubCal.CalDouble(tmpVal, 3, 2, false, 10);
            basicdata.opentime = PubCal.CalDouble(tmpVal, 5, 2, false, 1);
            basicdata.gridvollow = PubCal.CalDouble(tmpVal, 7, 2, false, 10);
            basicdata.gridvolhigh = PubCal.CalDouble(tmpVal, 9, 2, false, 10);
            basicdata.gridfrelow = PubCal.CalDouble(tmpVal, 11, 2, false, 100);
            basicdata.gridfrehigh = PubCal.CalDouble(tmpVal, 13, 2, false, 100);
            // Power factor arrives as a single code. A value of 800..1000 means a negative factor
            // (900 gives -0.9), and 10800..11000 means a positive one after subtracting 10000
            // (10900 gives 0.9). 0xFFFF means 1 and anything else is stored as 0. value is a
            // double, so the divisions keep the fraction. SetExpValue at 4003 produces the same
            // coding.
            value = PubCal.CalInt(tmpVal, 15, 2);
            if ((value >= 800) && (value <= 1000))
                basicdata.powercosset = -value / 1000;
            else if ((value >= 10800) && (value <= 11000))
                basicdata.powercosset = (value - 10000) / 1000;
            else if (value == 0xFFFF)
                basicdata.powercosset = 1;
            else
                basicdata.powercosset = 0;

            basicdata.activeppercent = PubCal.CalDouble(tmpVal, 17, 2, false, 1);
            // The byte cast turns values above 127 negative, so 0xF6 becomes -10.
            basicdata.reactiveppercent = (byte) tmpVal[19];
            basicdata.reactivestyle = tmpVal[20];
            basicdata.viewpower = PubCal.CalDouble(tmpVal, 21, 4, true, 1);
            basicdata.reactivepower = PubCal.CalDouble(tmpVal, 25, 4, true, 1);
            // Same power-factor coding as above, this time for the live value.
            value = PubCal.CalInt(tmpVal, 29, 2);
            if ((value >= 800) && (value <= 1000))
                basicdata.powercos = -value / 1000;
            else if ((value >= 10800) && (value <= 11000))
                basicdata.powercos = (value - 10000) / 1000;
            else if (value == 0xFFFF)
                basicdata.powercos = 1;
            else
                basicdata.powercos = 0;
            basicdata.dcinsulation = PubCal.CalDouble(tmpVal, 31, 2, false, 1);
            basicdata.boverfreder = PubCal.CalInt(tmpVal, 33, 2);
            basicdata.doverfreder = PubCal.CalDouble(tmpVal, 35, 2, false, 100);
            basicdata.doverfrederper = PubCal.CalDouble(tmpVal, 37, 2, false, 10);
            basicdata.dovervolder = PubCal.CalDouble(tmpVal, 39, 2, false, 10);
            // Twenty-four two-byte currents from offset 45 end at 93. The offset then skips four
            // more bytes and reads counters in four-byte steps, so runtime sits at 97 and nvalue
            // at 129.
            offset = 45;
            for (int i = 0; i < 24; i++) {
                basicdata.dccur[i] = PubCal.CalDouble(tmpVal, offset, 2, true, 100);
                offset += 2;
            }
            offset += 4;
            basicdata.runtime = PubCal.CalDouble(tmpVal, offset, 4, false, 1);
            offset += 4;
            basicdata.gridtime = PubCal.CalDouble(tmpVal, offset, 4, false, 1);
            offset += 4;
            basicdata.gridnum = PubCal.CalDouble(tmpVal, offset, 4, false, 1);
            offset += 4;
            basicdata.maxpower = PubCal.CalDouble(tmpVal, offset, 4, false, 1);
            offset += 4;
            basicdata.todaymaxpower = PubCal.CalDouble(tmpVal, offset, 4, false, 1);
            offset += 4;
            basicdata.weekenergy = PubCal.CalDouble(tmpVal, offset, 4, false, 1);
            offset += 4;
            basicdata.monthenergy = PubCal.CalDouble(tmpVal, offset, 4, false, 1);
            offset += 4;
            basicdata.nenergy = PubCal.CalDouble(tmpVal, offset, 4, false, 1);
            offset += 4;
            basicdata.nvalue = PubCal.CalInt(tmpVal, offset, 2);
            offset += 2;
            // The step of 12 that follows assumes the time occupies twelve bytes, which puts iweek
            // at 143.
            basicdata.stime = PubCal.GetTime(tmpVal, offset);
            offset += 12;
            basicdata.iweek = PubCal.CalInt(tmpVal, offset, 2);
        }
    }

    /**
     * Decodes live readings. The byte count sets the number of inputs: 0x9E gives 12, 0x8E gives
     * 10, and the only other count TransInfo passes, 0x56, gives 3. Each extra input takes 8
     * bytes, matching 158 - 86 = 72 = 9 x 8.
     */
    public void TransBasic(int[] tmpVal) {
        if (basicdata == null)
            basicdata = new KstarData();
        int maxMPPT = 2;
        // order starts at 3, just past the address, function code and byte count. After each read
        // it advances by the width passed to PubCal, 2 or 4, or by 1 for single bytes.
        int order = 3;
        if (tmpVal[2] == 0x9E)
            maxMPPT = 11;
        else if (tmpVal[2] == 0x8E)
            maxMPPT = 9;
        basicdata.inputnumber = maxMPPT + 1;
        //MPPT3
        for (int i = maxMPPT; i >= 3; i--) {
            basicdata.inputvol[i] = PubCal.CalDouble(tmpVal, order, 2, false, 10);
            //PV实时电压
            order += 2;
            basicdata.inputcur[i] = PubCal.CalDouble(tmpVal, order, 2, true, 100);
            order += 2;
            basicdata.inputpower[i] = PubCal.CalDouble(tmpVal, order, 4, true, 1);
            order += 4;
        }
        // Inputs 0 to 2 are grouped by quantity (all voltages, then all currents, then all
        // powers), unlike the interleaved layout above.
        basicdata.inputvol[0] = PubCal.CalDouble(tmpVal, order, 2, false, 10);
        order += 2;
        basicdata.inputvol[1] = PubCal.CalDouble(tmpVal, order, 2, false, 10);
        order += 2;
        basicdata.inputvol[2] = PubCal.CalDouble(tmpVal, order, 2, false, 10);
        order += 2;
        basicdata.inputcur[0] = PubCal.CalDouble(tmpVal, order, 2, true, 100);
        order += 2;
        basicdata.inputcur[1] = PubCal.CalDouble(tmpVal, order, 2, true, 100);
        order += 2;
        basicdata.inputcur[2] = PubCal.CalDouble(tmpVal, order, 2, true, 100);
        order += 2;
        basicdata.inputpower[0] = PubCal.CalDouble(tmpVal, order, 4, true, 1);
        order += 4;
        basicdata.inputpower[1] = PubCal.CalDouble(tmpVal, order, 4, true, 1);
        order += 4;
        basicdata.inputpower[2] = PubCal.CalDouble(tmpVal, order, 4, true, 1);
        order += 4;
        basicdata.pbusvol = PubCal.CalDouble(tmpVal, order, 2, false, 10);
        order += 2;
        basicdata.nbusvol = PubCal.CalDouble(tmpVal, order, 2, false, 10);
        order += 2;
        basicdata.rvol = PubCal.CalDouble(tmpVal, order, 2, false, 10);
        order += 2;
        basicdata.svol = PubCal.CalDouble(tmpVal, order, 2, false, 10);
        order += 2;
        basicdata.tvol = PubCal.CalDouble(tmpVal, order, 2, false, 10);
        order += 2;
        basicdata.rfre = PubCal.CalDouble(tmpVal, order, 2, false, 100);
        order += 2;
        basicdata.sfre = PubCal.CalDouble(tmpVal, order, 2, false, 100);
        order += 2;
        basicdata.tfre = PubCal.CalDouble(tmpVal, order, 2, false, 100);
        order += 2;
        basicdata.rcur = PubCal.CalDouble(tmpVal, order, 2, true, 100);
        order += 2;
        basicdata.scur = PubCal.CalDouble(tmpVal, order, 2, true, 100);
        order += 2;
        basicdata.tcur = PubCal.CalDouble(tmpVal, order, 2, true, 100);
        order += 2;
        basicdata.gridpower = PubCal.CalDouble(tmpVal, order, 4, true, 1);
        order += 4;
        basicdata.heattemp = PubCal.CalDouble(tmpVal, order, 2, true, 10);
        order += 2;
        basicdata.envtemp = PubCal.CalDouble(tmpVal, order, 2, true, 10);
        order += 2;
        // Alarm and error words pass through PubCal lookups instead of being stored raw. The alarm
        // word is two bytes wide and the error word four.
        basicdata.s16dspalarm = PubCal.GetKstar120dspAlarm(PubCal.CalInt(tmpVal, order, 2));
        order += 2;
        basicdata.s32dsperror = PubCal.GetKstar120dspError(PubCal.CalLong(tmpVal, order, 4));
        order += 4;
        basicdata.state = PubCal.GetKstar120State(tmpVal[order]);
        order++;
        basicdata.style = PubCal.GetKstar120Style(tmpVal[order]);
        order++;
        basicdata.rate1 = PubCal.CalDouble(tmpVal, order, 2, false, 1);
        order += 2;
        basicdata.rate2 = PubCal.CalDouble(tmpVal, order, 2, false, 1);
        order += 2;
        basicdata.rate3 = PubCal.CalDouble(tmpVal, order, 2, false, 1);
        order += 2;
        //跳过两个字节
        order += 2;
        basicdata.activepowerset = PubCal.CalDouble(tmpVal, order, 2, false, 1);
        order += 2;
        basicdata.sarmalarm = PubCal.GetKstar120armAlarm(tmpVal[order]);
        order++;
        basicdata.sarmerror = PubCal.GetKstar120armError(tmpVal[order]);
        order++;
        basicdata.mode = tmpVal[order];
        order++;
        basicdata.country = tmpVal[order];
        order++;
        basicdata.sumenergy = PubCal.CalDouble(tmpVal, order, 4, false, 10);
        order += 4;
        basicdata.yearenergy = PubCal.CalDouble(tmpVal, order, 4, false, 1);
        order += 4;
        basicdata.dayenergy = PubCal.CalDouble(tmpVal, order, 2, false, 1);
    }

    /**
     * Decodes six two-byte communication settings at offsets 3 to 13. It needs both basicdata and
     * sinfo1 to exist, and it reads invstyle, which TransSn fills, so a serial-number reply must
     * have been decoded before this one.
     */
    public void TransOther2(int[] tmpVal) {
        if (basicdata != null && basicdata.sinfo1 != null) {
            basicdata.sinfo1.iaddr2 = PubCal.CalInt(tmpVal, 3, 2);
            basicdata.sinfo1.buad2 = PubCal.CalInt(tmpVal, 5, 2);
            basicdata.sinfo1.iprotocal = PubCal.CalInt(tmpVal, 7, 2);
            basicdata.sinfo1.iaddr1 = PubCal.CalInt(tmpVal, 9, 2);
            basicdata.sinfo1.buad1 = PubCal.CalInt(tmpVal, 11, 2);
            basicdata.sinfo1.threemode = PubCal.CalInt(tmpVal, 13, 2);
            int itmp = 0;
            //波特率的顺序不一样，需要调整
            if (!((basicdata.invstyle.contains("120")) || (basicdata.invstyle.contains("150")))) {
                itmp = basicdata.sinfo1.iaddr2;
                basicdata.sinfo1.iaddr2 = basicdata.sinfo1.iaddr1;
                basicdata.sinfo1.iaddr1 = itmp;
                itmp = basicdata.sinfo1.buad2;
                basicdata.sinfo1.buad2 = basicdata.sinfo1.buad1;
                basicdata.sinfo1.buad1 = itmp;
            }
        }
    }

    /**
     * Builds a single-register write (function 0x06) of two data bytes, high byte first, from the
     * text val, then queues it. An address with no branch, such as 4011 or 4022, sends two zero
     * bytes because a new array starts zeroed. In branches that parse val, non-numeric text throws
     * NumberFormatException before anything is queued.
     */
    public void SetExpValue(int addr, String val) {
        MsgQueue msg = new MsgQueue();
        msg.cmd = 0x06;
        msg.ilen = 2;
        msg.iaddr = addr;
        msg.bdata = new byte[2];
        double value;
        // 判断地址
        if ((addr == 4000) || (addr == 4001) || (addr == 4002)) {
            msg.bdata[0] = (byte) (0 & 0xFF);
            msg.bdata[1] = (byte) (0 & 0xFF);
        } else if (addr == 4003)//pf 设置
        {
            // Inverse of the TransOther coding. -0.9 gives 900, sent as 0x03 0x84, and 0.9 gives
            // 10900, sent as 0x2A 0x94. A value of 0, 1 or more falls through to 0xFFFF, which
            // TransOther reads back as 1. Casting a double to byte truncates to int first and then
            // keeps the low eight bits, so 148.0 becomes 0x94.
            value = Double.parseDouble(val);
            if (value < 0) {
                value = -value * 1000;
                msg.bdata[0] = (byte) (value / 256);
                msg.bdata[1] = (byte) (value % 256);
            } else if (value > 0 && value < 1) {
                value = value * 1000 + 10000;
                msg.bdata[0] = (byte) (value / 256);
                msg.bdata[1] = (byte) (value % 256);
            } else {
                msg.bdata[0] = (byte) (0xFF & 0xFF);//对于低位来说会自动盘和成补码去8位 不够会补0 超出8位，丢弃高位
                msg.bdata[1] = (byte) (0xFF & 0xFF);
            }
        } else if (addr == 4004) {
            // Only the low byte of the integer is sent, with a zero high byte, so 300 goes out as
            // 0x00 0x2C. Addresses 4006, 4007, 4010, 4012, 4013 and 4023 to 4028 work the same
            // way.
            int intval = Integer.parseInt(val);
            msg.bdata[0] = 0;
            msg.bdata[1] = (byte) (intval & 0xFF);
        } else if (addr == 4005) {   //存在负数
            // Masking with 0xFFFF sends negative numbers in two's complement, so -5 becomes 0xFFFB
            // and goes out as 0xFF 0xFB.
            msg.bdata[0] = (byte) ((Integer.parseInt(val) & 0xFFFF) / 256);
            msg.bdata[1] = (byte) ((Integer.parseInt(val) & 0xFFFF) % 256);
        } else if (addr == 4006) {
            int intval = Integer.parseInt(val);

            msg.bdata[0] = 0;
            msg.bdata[1] = (byte) (intval & 0xFF);
        } else if (addr == 4007) {
            int intval = Integer.parseInt(val);

            msg.bdata[0] = 0;
            msg.bdata[1] = (byte) (intval & 0xFF);
        } else if (addr == 4008) {
            // Scaled by 100 and rounded: 49.5 becomes 4950, sent as 0x13 0x56.
            value = Double.parseDouble(val);
            value = Math.round(value * 100);
            msg.bdata[0] = (byte) (value / 256);
            msg.bdata[1] = (byte) (value % 256);
        } else if (addr == 4009) {
            // Tenths go into the low byte only, so 5.5 becomes 55, sent as 0x00 0x37.
            value = Double.parseDouble(val);
            value = value * 10;
            msg.bdata[0] = 0;
            msg.bdata[1] = (byte) (value % 256);
        } else if (addr == 4010) {
            int intval = Integer.parseInt(val);

            msg.bdata[0] = 0;
            msg.bdata[1] = (byte) (intval & 0xFF);
        } else if (addr == 4012) {
            int intval = Integer.parseInt(val);

            msg.bdata[0] = 0;
            msg.bdata[1] = (byte) (intval & 0xFF);
        } else if (addr == 4013) {
            int intval = Integer.parseInt(val);

            msg.bdata[0] = 0;
            msg.bdata[1] = (byte) (intval & 0xFF);
        } else if (addr == 4014) {
            // Scaled by 10 and truncated rather than rounded, then split into high and low byte,
            // so 23.5 becomes 235, sent as 0x00 0xEB. Addresses 4016, 4017 and 4021 work the same
            // way.
            value = Double.parseDouble(val);
            value = value * 10;
            msg.bdata[0] = (byte) (value / 256);
            msg.bdata[1] = (byte) (value % 256);
        } else if (addr == 4015)
        {
            // The integer is split into high and low byte, so 1000 becomes 0x03 0xE8. Address 4020
            // does the same.
            int intval = Integer.parseInt(val);
            msg.bdata[0] = (byte) (intval / 256);
            msg.bdata[1] = (byte) (intval % 256);
        } else if (addr == 4016) {
            value = Double.parseDouble(val);
            value = value * 10;
            msg.bdata[0] = (byte) (value / 256);
            msg.bdata[1] = (byte) (value % 256);
        } else if (addr == 4017) {
            value = Double.parseDouble(val);
            value = value * 10;
            msg.bdata[0] = (byte) (value / 256);
            msg.bdata[1] = (byte) (value % 256);
        } else if (addr == 4018) {
            value = Double.parseDouble(val);
            // Same rounding by 100 as 4008; 4019 below repeats it.
            value = Math.round(value * 100);
            msg.bdata[0] = (byte) (value / 256);
            msg.bdata[1] = (byte) (value % 256);
        } else if (addr == 4019) {
            value = Double.parseDouble(val);
            value = Math.round(value * 100);
            msg.bdata[0] = (byte) (value / 256);
            msg.bdata[1] = (byte) (value % 256);
        } else if (addr == 4020) {
            int intval = Integer.parseInt(val);

            msg.bdata[0] = (byte) (intval / 256);
            msg.bdata[1] = (byte) (intval % 256);
        } else if (addr == 4021) {
            value = Double.parseDouble(val);
            value = value * 10;
            msg.bdata[0] = (byte) (value / 256);
            msg.bdata[1] = (byte) (value % 256);
        } else if (addr == 4023)
        {
            int intval = Integer.parseInt(val);

            msg.bdata[0] = 0;
            msg.bdata[1] = (byte) (intval & 0xFF);
        } else if (addr == 4024) {
            int intval = Integer.parseInt(val);

            msg.bdata[0] = 0;
            msg.bdata[1] = (byte) (intval & 0xFF);
        } else if (addr == 4026) {
            int intval = Integer.parseInt(val);

            msg.bdata[0] = 0;
            msg.bdata[1] = (byte) (intval & 0xFF);
        } else if (addr == 4027) {
            int intval = Integer.parseInt(val);

            msg.bdata[0] = 0;
            msg.bdata[1] = (byte) (intval & 0xFF);
        } else if (addr == 4028) {
            int intval = Integer.parseInt(val);

            msg.bdata[0] = 0;
            msg.bdata[1] = (byte) (intval & 0xFF);
        } else if (addr == 4033) {
            // The parsed number is discarded. Parsing only makes a non-integer val throw, and the
            // register always receives 0.
            Integer.parseInt(val);

            msg.bdata[0] = 0;
            msg.bdata[1] = 0;
        } else if (addr == 4034) {
            Integer.parseInt(val);

            msg.bdata[0] = 0;
            msg.bdata[1] = 0;
        }
        // For models whose string lacks both "120" and "150", registers 4023 and 4026 trade
        // places, as do 4024 and 4027, in line with the port swap in TransOther2. This reads
        // invstyle, so basicdata and its model string must already be set.
        if (!((basicdata.invstyle.contains("120")) || (basicdata.invstyle.contains("150")))) {
            int itmp = msg.iaddr;
            if (msg.iaddr == 4023)
                itmp = 4026;
            else if (msg.iaddr == 4024)
                itmp = 4027;
            else if (msg.iaddr == 4026)
                itmp = 4023;
            else if (msg.iaddr == 4027)
                itmp = 4024;
            msg.iaddr = itmp;
        }
        PushMsg(msg);

    }

    /**
     * Queues a 14-byte, seven-register write (function 0x10) at register 3300. TransMsg copies
     * ilen bytes from bdata, so StrTimetoByte has to return at least 14.
     */
    public void SetInvTime(String val) {
        MsgQueue msg = new MsgQueue();
        msg.cmd = 0x10;
        msg.ilen = 14;
        msg.iaddr = 3300;
        msg.bdata = PubCal.StrTimetoByte(val);
        PushMsg(msg);
    }

    /**
     * PushMsg and PopMsg both lock this instance, so adding and removing never interleave. PopMsg
     * returns null when the queue is empty.
     */
    public synchronized void PushMsg(MsgQueue msg) {
        que.add(msg);
    }

    public synchronized MsgQueue PopMsg() {
        return que.poll();
    }

    /**
     * Turns a queued message into a frame with its CRC appended. It returns null for any cmd other
     * than 0x10 or 0x06.
     */
    public byte[] TransMsg(MsgQueue msg)
    {
        if (msg.cmd == 0x10) {
            // The frame is address, function, start register, register count ilen/2, byte count
            // ilen, data and two CRC bytes, which is why its length is ilen + 9. For SetInvTime,
            // register 3300 goes out as 0x0C 0xE4 with a count of 7, making 23 bytes in all.
            byte[] sendHex = new byte[msg.ilen + 9];
            sendHex[0] = comaddr;
            sendHex[1] = (byte) (msg.cmd);
            sendHex[2] = (byte) (msg.iaddr / 256);
            sendHex[3] = (byte) (msg.iaddr % 256);
            sendHex[4] = (byte) ((msg.ilen / 2) / 256);
            sendHex[5] = (byte) ((msg.ilen / 2) % 256);
            sendHex[6] = (byte) ((msg.ilen));
            System.arraycopy(msg.bdata, 0, sendHex, 7, msg.ilen);
            crc16(7 + msg.ilen, sendHex);
            return sendHex;
        } else if (msg.cmd == 0x06) {
            // The frame is address, function, register, two data bytes and the CRC, 8 bytes for
            // ilen 2. Register 4003 goes out as 0x0F 0xA3.
            byte[] sendHex = new byte[msg.ilen + 6];
            sendHex[0] = comaddr;
            sendHex[1] = (byte) (msg.cmd);
            sendHex[2] = (byte) (msg.iaddr / 256);
            sendHex[3] = (byte) (msg.iaddr % 256);
            System.arraycopy(msg.bdata, 0, sendHex, 4, msg.ilen);
            crc16(4 + msg.ilen, sendHex);
            return sendHex;
        }
        return null;
    }

    /**
     * Treats a reply as acknowledged when its second byte echoes the function code of the sent
     * message. Any other byte, or a message with another cmd, gives false.
     */
    public boolean GetTransMsg(byte[] bdata, MsgQueue msg) {
        boolean bok = false;
        if (msg.cmd == 0x10) {
            if (bdata[1] == 0x10)
                bok = true;
        } else if (msg.cmd == 0x06) {
            if (bdata[1] == 0x06)
                bok = true;
        }
        return bok;
    }


    /**
     * Modbus CRC-16 over the first len bytes, starting at 0xFFFF with reflected polynomial 0xA001.
     * The result is written low byte first into pt[len] and pt[len+1], so pt needs two spare bytes
     * after len, as TransMsg allocates.
     */
    public static void crc16(int len, byte[] pt) {
        int index;
        int crc = 0xFFFF;
        for (index = 0; index < len; index++) {
            int data = pt[index];
            data = data & 0x00FF;
            crc = crc ^ data;
            for (int count = 0; count < 8; count++) {
                if ((crc & 1) == 1)
                    crc = (crc >> 1) ^ 0xA001;
                else
                    crc = crc >> 1;
            }
        }
        pt[index] = (byte) (crc & 0x00FF);
        pt[index + 1] = (byte) (crc >> 8);
    }

    /**
     * Same CRC as crc16, but returned instead of stored. The sign-extended high byte times 256
     * plus the low byte gives the same 16 bits once cast to short, so 0xA1B2 comes back as -24142.
     * The low byte of the result is the one crc16 writes first.
     */
    public static short checkcrc16(int len, byte[] pt) {
        int index;
        int crc = 0xFFFF;
        for (index = 0; index < len; index++) {
            int data = pt[index];
            data = data & 0x00FF;
            crc = crc ^ data;
            for (int count = 0; count < 8; count++) {
                if ((crc & 1) == 1)
                    crc = (crc >> 1) ^ 0xA001;
                else
                    crc = crc >> 1;
            }
        }
        crc = (byte) (crc >> 8) * 256 + (crc & 0x00FF);
        return (short) crc;
    }
}
