/*
 * Converts between string settings and readings and the byte frames of a register-based serial
 * link, keeping parsed device data in one shared SyratraData object. Callers queue requests with
 * ReadValue or SetExpValue and take them out with PopMsg. They build the bytes with TransReadMsg
 * for reads (cmd 3) or TransMsg for writes (cmd 6 or 16), then pass the reply, with the same
 * MsgQueue entry, to GetTransReadMsg or GetTransWriteMsg. Frames the device sends on its own go
 * through TransInfo. An identity frame creates and fills basicdata, and run-data frames are
 * dropped until basicdata exists. Multi-register settings travel as underscore-separated fields,
 * with the same order and scaling when read and when written.
 */
package app.syratra.ess.local;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class Syratra10 {
    /**
     * Shared parsed-data record. TransBasicValue creates it on the first identity frame;
     * TransRunValue returns at once while it is null.
     */
    public  SyratraData           basicdata;
    /**
     * FIFO of pending requests. It is filled by ReadValue and SetExpValue through PushMsg and
     * drained by PopMsg, so requests go out in the order they were queued.
     */
    public Queue<MsgQueue> que = new LinkedList<MsgQueue>(); //队列
    /**
     * Device address written as byte 0 of every frame that TransReadMsg and TransMsg build.
     */
    public   byte              comaddr = 1;  //通讯地址,默认

    public byte[] sea_module = {(byte) 0xAA,(byte) 0x55,0x01,(byte) 0x00,0x00,(byte) 0xFE,(byte) 0x15,0x00,0x00,(byte) 0x02,0x13};
    public byte[] re_1 = {1,0x03,(byte) 0x27,0x10,0x00,0x3E,(byte) 0xCF,0x6B};
    public byte[] re_2 = {1,101,(byte) 0x04,(byte) 0x29,(byte) 0x04,0x00,0x1B,(byte) 0x29,(byte) 0xCC,0x00,0x10,(byte) 0x2A,0x30,0x00,0x11,
            (byte) 0x2E,(byte) 0xE0,0x00,0x06,(byte) 0xFF,(byte) 0xD7};

    /**
     * Sorts an incoming frame by its function byte and checks its length before handing it to a
     * parser. It returns true once a parser has been called, even when TransRunValue returns early
     * because basicdata is null. Null input, fewer than 3 bytes, an unknown function or a wrong
     * length all give false.
     */
    public  boolean TransInfo(byte[] cdata)
    {
        if(cdata == null || cdata.length < 3) return false;

        // Works on unsigned copies so that bytes such as 0xC8 read as 200, not -56, in the later
        // *256 arithmetic. TransBasicValue also edits this copy and not the caller's array.
        int[] rdata = new int[cdata.length];
        for (int i = 0; i < cdata.length; i++) {
            rdata[i] = cdata[i] & 0xff;
        }

        int cmd = rdata[1];
        // A cmd 3 frame whose byte-count field is 0x7C (124) carries the identity block.
        if(cmd == 3 && rdata[2] == 0x7c)
        {
            // 3 header bytes plus 124 data bytes gives 127, and TransBasicValue reads up to index
            // 126.
            if(rdata.length < 127) {
                return false;
            }
            TransBasicValue(rdata);
        } else if (cmd == 101) {
            // Two run-frame sizes are accepted. Tracing TransRunValue, a 0x36 frame's last
            // optional field ends at index 136 and a 0x46 frame's at index 152, so both fit inside
            // 149 and 165 bytes.
            if(rdata.length != 149 && rdata.length != 165) {
                return false;
            }
            TransRunValue(rdata);
        }else{
            return false;
        }
        return true;
    }

    /**
     * Cuts fixed-width text fields out of the identity frame into basicdata, creating basicdata
     * first if needed, so this frame is what lets run frames be used.
     */
    private boolean TransBasicValue(int[] rdata)
    {
        if(basicdata == null) basicdata  = new SyratraData();
        // Every zero byte becomes a space, so NUL padding inside fixed-width fields is removed by
        // the trim() calls that follow.
        for(int i=0; i<rdata.length; i++) {
            if(rdata[i] == 0) rdata[i] =32; //0字符修改为空格
        }
        // String(int[], offset, count) treats each value 0..255 as one character. Fields are model
        // at 3 (2 chars), name at 11, maker at 43 and serial at 75 (32 chars each); bytes 5..10
        // and 107..108 are not read.
        basicdata.istyle = new String(rdata,3,2);
        basicdata.istyle = basicdata.istyle.trim();
        basicdata.devname = new String(rdata,11,32);
        basicdata.devname = basicdata.devname.trim();
        basicdata.fac = new String(rdata,43,32);
        basicdata.fac = basicdata.fac.trim();
        basicdata.sn = new String(rdata,75,32);
        basicdata.sn = basicdata.sn.trim();
        // Three 6-character pieces at 109, 115 and 121 are joined with "/".
        basicdata.fireware = new String(rdata,109,6);
        basicdata.fireware += "/";
        basicdata.fireware += new String(rdata,115,6);
        basicdata.fireware += "/";
        basicdata.fireware += new String(rdata,121,6);
        // trim() here only strips the two ends of the joined text, so spaces that padded the
        // middle pieces stay next to the slashes.
        basicdata.fireware = basicdata.fireware.trim();
        return true;
    }
    /**
     * Walks a cmd 101 run frame with a moving offset rstart and fills basicdata's status, energy,
     * grid-phase, alarm, PV and temperature fields. Each value is a big-endian word read as
     * high*256+low and then scaled. On every call with basicdata set, it also overwrites
     * inputpower and updatetime.
     */
    private void TransRunValue(int[] rdata)
    {
        // Nothing is written until an identity frame has created basicdata.
        if(basicdata == null) return;
        // Holds the four PV powers, which are summed into inputpower. An entry stays 0 when the PV
        // block is missing.
        double[] dcharge = {0,0,0,0};
        // Only frames whose byte 2 is 4 are parsed. For any other value, only inputpower ("0") and
        // updatetime change.
        if (4 == rdata[2]) { //100层数据
            int rstart = 5;
            // Only frame types 0x36 and 0x46 carry status and AC data at bytes 6..59. Other types
            // skip this and continue from offset 5.
            switch(rdata[5]){ //只有这两种帧带状态和交流数据
                case 0x36:
                case 0x46:
                    // The status code is the word at bytes 6..7, so 0x00,0x03 gives "fault".
                    switch(rdata[6]*256 + rdata[7]) {
                        case 0x00:
                            basicdata.status = "waiting";
                            break;
                        case 0x01:
                            basicdata.status = "checking";
                            break;
                        case 0x02:
                            basicdata.status = "normal";
                            break;
                        case 0x03:
                            basicdata.status = "fault";
                            break;
                        case 0x04:
                            basicdata.status = "reconnecting";
                            break;
                        case 0x05:
                            basicdata.status = "flash";
                            break;
                        // Any code above 5 is shown as "normal", the same text as code 2.
                        default:
                            basicdata.status = "normal";
                    }

                    // Word / 10 with one decimal. Bytes 0x01,0xF4 give 500 and "50.0".
                    double daypower = (rdata[20]*256 + rdata[21])/10.0;
                    basicdata.daypower   = String.format("%.1f",daypower);
                    // 32-bit values are high word*65536 plus low word. Bytes 0x00,0x01,0x00,0x10
                    // give 65552, shown as "6555.2" after /10. The 65536.0 literal keeps the
                    // arithmetic in double.
                    daypower = ((rdata[24]*256 + rdata[25])*65536.0+(rdata[26]*256 + rdata[27]))/10.0;
                    basicdata.sumenergy   = String.format("%.1f",daypower);
                    daypower = ((rdata[28]*256 + rdata[29])*65536.0+(rdata[30]*256 + rdata[31]))/10.0;
                    basicdata.sumhours   = String.format("%.1f",daypower);

                    // AC power has the same 32-bit layout but is not scaled, and is shown as a
                    // whole number.
                    daypower = (rdata[32]*256 + rdata[33])*65536.0+(rdata[34]*256 + rdata[35]);
                    basicdata.acpower   = String.format("%.0f",daypower);

                    // Three phases follow in turn (r at 42, t at 48, s at 54), each as voltage
                    // /10, current /10 and frequency /100. Bytes 0x13,0x88 for frequency give 5000
                    // and "50.00".
                    daypower = (rdata[42]*256 + rdata[43])/10.0;
                    basicdata.rvol   = String.format("%.1f",daypower);
                    daypower = (rdata[44]*256 + rdata[45])/10.0;
                    basicdata.rcur   = String.format("%.1f",daypower);
                    daypower = (rdata[46]*256 + rdata[47])/100.0;
                    basicdata.rfre   = String.format("%.2f",daypower);

                    daypower = (rdata[48]*256 + rdata[49])/10.0;
                    basicdata.tvol   = String.format("%.1f",daypower);
                    daypower = (rdata[50]*256 + rdata[51])/10.0;
                    basicdata.tcur   = String.format("%.1f",daypower);
                    daypower = (rdata[52]*256 + rdata[53])/100.0;
                    basicdata.tfre   = String.format("%.2f",daypower);

                    daypower = (rdata[54]*256 + rdata[55])/10.0;
                    basicdata.svol   = String.format("%.1f",daypower);
                    daypower = (rdata[56]*256 + rdata[57])/10.0;
                    basicdata.scur   = String.format("%.1f",daypower);
                    daypower = (rdata[58]*256 + rdata[59])/100.0;
                    basicdata.sfre   = String.format("%.2f",daypower);
                    // Leaves the offset at the end of the AC block, so the step below starts from
                    // 62.
                    rstart = 60;
                    break;
            }

            // Each optional block is a marker byte two bytes past the previous position. For a
            // 0x36 frame the alarm marker is checked at 62.
            rstart += 2;
            // A 0x46 frame has 16 more bytes before the alarm marker, which moves its check to 78.
            if(rdata[5] == 0x46){ rstart += 16; }
            // Marker 32 opens an alarm block of eight 32-bit words (32 bytes), decoded by
            // GetError. For 0x36 that is bytes 63..94, leaving rstart at 95.
            if (32 == rdata[rstart]) { //报警状态
                rstart++;
                GetError(rdata,rstart);
                rstart+=32;
            }
            // Skips two more bytes to the PV marker: 97 for a 0x36 frame with alarms, 113 for
            // 0x46.
            rstart += 2;
            // Marker 34 opens the PV block. It holds a count word and then four strings, each
            // voltage /10 (2 bytes), current /10 (2 bytes) and power (4 bytes), so the block is 34
            // data bytes.
            if (34 == rdata[rstart]) { //PV数据
                rstart++;
                // The PV count is shown as a plain integer.
                double daypower = rdata[rstart]*256 + rdata[rstart+1];
                basicdata.pvnum   = String.format("%.0f",daypower);
                rstart += 2;
                daypower = (rdata[rstart]*256 + rdata[rstart+1])/10.0;
                basicdata.pv1vol   = String.format("%.1f",daypower);
                rstart += 2;
                daypower = (rdata[rstart]*256 + rdata[rstart+1])/10.0;
                basicdata.pv1cur   = String.format("%.1f",daypower);
                rstart += 2;
                // PV power is a 32-bit value with no scaling, so "%.1f" always ends in ".0".
                daypower = (rdata[rstart]*256 + rdata[rstart+1])*65536.0+(rdata[rstart+2]*256 + rdata[rstart+3]);
                dcharge[0] = daypower;
                basicdata.pv1power   = String.format("%.1f",daypower);
                rstart += 4;
                daypower = (rdata[rstart]*256 + rdata[rstart+1])/10.0;
                basicdata.pv2vol   = String.format("%.1f",daypower);
                rstart += 2;
                daypower = (rdata[rstart]*256 + rdata[rstart+1])/10.0;
                basicdata.pv2cur   = String.format("%.1f",daypower);
                rstart += 2;
                daypower = (rdata[rstart]*256 + rdata[rstart+1])*65536.0+(rdata[rstart+2]*256 + rdata[rstart+3]);
                dcharge[1] = daypower ;
                basicdata.pv2power   = String.format("%.1f",daypower);
                rstart += 4;
                daypower = (rdata[rstart]*256 + rdata[rstart+1])/10.0;
                basicdata.pv3vol   = String.format("%.1f",daypower);
                rstart += 2;
                daypower = (rdata[rstart]*256 + rdata[rstart+1])/10.0;
                basicdata.pv3cur   = String.format("%.1f",daypower);
                rstart += 2;
                daypower = (rdata[rstart]*256 + rdata[rstart+1])*65536.0+(rdata[rstart+2]*256 + rdata[rstart+3]);
                dcharge[2] = daypower;
                basicdata.pv3power   = String.format("%.1f",daypower);
                rstart += 4;
                daypower = (rdata[rstart]*256 + rdata[rstart+1])/10.0;
                basicdata.pv4vol   = String.format("%.1f",daypower);
                rstart += 2;
                daypower = (rdata[rstart]*256 + rdata[rstart+1])/10.0;
                basicdata.pv4cur   = String.format("%.1f",daypower);
                rstart += 2;
                daypower = (rdata[rstart]*256 + rdata[rstart+1])*65536.0+(rdata[rstart+2]*256 + rdata[rstart+3]);
                dcharge[3] = daypower;
                basicdata.pv4power   = String.format("%.1f",daypower);
                rstart += 4;
            }
            // After the PV block the temperature marker sits two bytes on: 134 for 0x36 and 150
            // for 0x46.
            rstart +=2;
            // This is the only bounds test in the walk. In a 149-byte 0x46 frame the check at 150
            // fails, so stemp keeps its previous value.
            if(rstart + 2 < rdata.length && 12 == rdata[rstart]){ //温度数据
                rstart++;
                // The (short) cast makes the word signed, so 0xFF,0x38 gives -200 and "-20.0"
                // degrees.
                double daypower = (short)(rdata[rstart]*256 + rdata[rstart+1])/10.0;
                basicdata.stemp   = String.format("%.1f",daypower);
            }
        }
        // The sum of the four PV powers, shown without decimals. It is "0" when the frame had no
        // PV block or was not a byte-2 = 4 frame.
        basicdata.inputpower   = String.format("%.0f",(dcharge[0]+dcharge[1]+dcharge[2]+dcharge[3]));
        Date nowdate = new Date();
        // Local time stamp of the last run frame, as text such as "yyyy-MM-dd HH:mm:ss".
        SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        basicdata.updatetime = fmt.format(nowdate);
    }


    /**
     * Reads eight consecutive 32-bit words starting at rstart. Each is padded to 32 binary digits,
     * so character i stands for bit 31-i, and each set bit of word n adds an entry from
     * PubCal.errorN and PubCal.remarkN, each prefixed with "-".
     */
    private  void GetError(int rdata[],int rstart)
    {
        // When the high word is 0x8000 or more, the int product wraps to a negative number.
        // Integer.toBinaryString then prints all 32 two's-complement bits, which is still the raw
        // bit pattern, so the "%32s" padding with zeros only matters for smaller words.
        String sout = String.format("%32s", Integer.toBinaryString((rdata[rstart] * 256 + rdata[rstart + 1]) * 65536 + (rdata[rstart + 2] * 256 + rdata[rstart + 3]))).replace(' ', '0');
        String error = "";
        String remark = "";
        // Character i is bit 31-i. A word of 0x00000001 sets only index 31, and 0x80000000 sets
        // only index 0 of the lookup arrays.
        for (int i = 0; i < sout.length(); i++) {
            if (sout.charAt(i) == '1') {
                error += ("-" + PubCal.error1[i]);
                remark += ("-" +PubCal.remark1[i]);
            }
        }

        // Each following word is the next 4 bytes, so the eight words cover rstart..rstart+31.
        rstart += 4;
        sout = String.format("%32s", Integer.toBinaryString((rdata[rstart] * 256 + rdata[rstart + 1]) * 65536 + (rdata[rstart + 2] * 256 + rdata[rstart + 3]))).replace(' ', '0');
        for (int i = 0; i < sout.length(); i++) {
            if (sout.charAt(i) == '1') {
                error += ("-" + PubCal.error2[i]);
                remark += ("-" +PubCal.remark2[i]);
            }
        }

        rstart += 4;
        sout = String.format("%32s", Integer.toBinaryString((rdata[rstart] * 256 + rdata[rstart + 1]) * 65536 + (rdata[rstart + 2] * 256 + rdata[rstart + 3]))).replace(' ', '0');
        for (int i = 0; i < sout.length(); i++) {
            if (sout.charAt(i) == '1') {
                error += ("-" + PubCal.error3[i]);
                remark += ("-" +PubCal.remark3[i]);
            }
        }

        rstart += 4;
        sout = String.format("%32s", Integer.toBinaryString((rdata[rstart] * 256 + rdata[rstart + 1]) * 65536 + (rdata[rstart + 2] * 256 + rdata[rstart + 3]))).replace(' ', '0');
        for (int i = 0; i < sout.length(); i++) {
            if (sout.charAt(i) == '1') {
                error += ("-" + PubCal.error4[i]);
                remark += ("-" +PubCal.remark4[i]);
            }
        }

        rstart += 4;
        sout = String.format("%32s", Integer.toBinaryString((rdata[rstart] * 256 + rdata[rstart + 1]) * 65536 + (rdata[rstart + 2] * 256 + rdata[rstart + 3]))).replace(' ', '0');
        for (int i = 0; i < sout.length(); i++) {
            if (sout.charAt(i) == '1') {
                error += ("-" + PubCal.error5[i]);
                remark += ("-" +PubCal.remark5[i]);
            }
        }

        rstart += 4;
        sout = String.format("%32s", Integer.toBinaryString((rdata[rstart] * 256 + rdata[rstart + 1]) * 65536 + (rdata[rstart + 2] * 256 + rdata[rstart + 3]))).replace(' ', '0');
        for (int i = 0; i < sout.length(); i++) {
            if (sout.charAt(i) == '1') {
                error += ("-" + PubCal.error6[i]);
                remark += ("-" +PubCal.remark6[i]);
            }
        }

        rstart += 4;
        sout = String.format("%32s", Integer.toBinaryString((rdata[rstart] * 256 + rdata[rstart + 1]) * 65536 + (rdata[rstart + 2] * 256 + rdata[rstart + 3]))).replace(' ', '0');
        for (int i = 0; i < sout.length(); i++) {
            if (sout.charAt(i) == '1') {
                error += ("-" + PubCal.error7[i]);
                remark += ("-" +PubCal.remark7[i]);
            }
        }

        rstart += 4;
        sout = String.format("%32s", Integer.toBinaryString((rdata[rstart] * 256 + rdata[rstart + 1]) * 65536 + (rdata[rstart + 2] * 256 + rdata[rstart + 3]))).replace(' ', '0');
        for (int i = 0; i < sout.length(); i++) {
            if (sout.charAt(i) == '1') {
                error += ("-" + PubCal.error8[i]);
                remark += ("-" +PubCal.remark8[i]);
            }
        }
        // Every entry was appended as "-" plus text, so substring(1) drops only the leading dash.
        // If no bit is set, both fields become empty.
        if (error.length() > 0) {
            basicdata.error = error.substring(1);
        } else {
            basicdata.error = "";
        }
        if (error.length() > 0) {
            basicdata.errorremark = remark.substring(1);
        } else {
            basicdata.errorremark = "";
        }
    }

    /**
     * Queues a read of the register block at iaddr. ilen is the expected data length in bytes, and
     * TransReadMsg halves it into a register count.
     */
    public void ReadValue(int iaddr) {
        MsgQueue nquesue = new MsgQueue();
        nquesue.iaddr = iaddr;
        nquesue.cmd = 3;
        nquesue.bdata = null;
        nquesue.bread = true;

        // Lengths are in bytes, for example 16 for 40000, which is 8 registers. GetTransReadMsg
        // checks that the reply carries exactly this many.
        switch (iaddr) {
            case 40000: //逆变器参数
                nquesue.ilen = 16;
                break;
            case 40200: //电池 参数设置
                nquesue.ilen = 20;
                break;
            case 40400: //逆变器开关机
                nquesue.ilen = 18;
                break;
            case 40500: //时间设置
                nquesue.ilen = 12;
                break;
            case 40600: //并网开关
                nquesue.ilen = 8;
                break;
            case 40700: //并网模式
                nquesue.ilen = 22;
                break;
            case 40800: //离网模式
                nquesue.ilen = 42;
                break;

            case 50000: //继电器可调值
                nquesue.ilen = 2;
                break;
            case 50049:
            case 50051: //放电功率设置
                nquesue.ilen = 4;
                break;
            case 50053: //手动AC充电
            case 50054: //AC放电充电切换
            case 50057://上网功率限制
            case 50065://交流频率发现
            case 50066://Soc手动校准
                nquesue.ilen = 2;
                break;
            case 50058:
                nquesue.ilen = 14;
                break;
            // An unknown address is still queued, with length 0. Its reply later fails the
            // byte-count check unless the device returns no data.
            default:
                nquesue.ilen = 0;
                break;
        }
        PushMsg(nquesue);
    }

    //设置参数
    public void SetExpValue(int iaddr,String svalue)
    {
        // Turns a setting given as text into a write request and queues it. A multi-register block
        // takes "_"-separated fields in the same order and scaling that GetTransReadMsg produces
        // for that address. If the field count is wrong, the method returns without queuing
        // anything, and a field that fails to parse throws NumberFormatException.
        MsgQueue nquesue = new MsgQueue();
        nquesue.iaddr = iaddr;
        nquesue.bread = false;

        // The 30000..30006 addresses are written as one register (function 6) with the fixed value
        // 0x0001; svalue is not read.
        if(iaddr >= 30000 && iaddr <=30006){
            nquesue.cmd = 6;
            nquesue.ilen = 2;
            nquesue.bdata = new byte[2];
            nquesue.bdata[0] = 0;
            nquesue.bdata[1] = 1;
        }else if(iaddr >= 50000 && iaddr <=50066){
            nquesue.cmd = 0x10;
            if(iaddr == 50000){
                int imode = Integer.parseInt(svalue);
                nquesue.ilen = 2;
                nquesue.bdata = new byte[2];
                nquesue.bdata[0] = 0;
                nquesue.bdata[1] = (byte)imode;
            }else if(iaddr == 50049 || iaddr == 50051){
                // Sent as value*10, truncated, in two registers, high word first. "1234.5" gives
                // 12345 and the bytes 00 00 30 39.
                double ut = (Double.parseDouble(svalue))*10;
                int itemp = (int)ut;
                nquesue.ilen = 4;
                nquesue.bdata = new byte[4];
                int ivalue = itemp/65536;
                nquesue.bdata[0] = (byte)(ivalue/256);
                nquesue.bdata[1] = (byte)(ivalue%256);

                itemp = itemp%65536;
                nquesue.bdata[2] = (byte)(itemp/256);
                nquesue.bdata[3] = (byte)(itemp%256);
            }else if(iaddr == 50058){ //保存当前时间
                nquesue.ilen = 14;
                nquesue.bdata = PubCal.StrTimetoSyratraByte(svalue);
            }else if(iaddr == 50053 || iaddr == 50054){
                nquesue.ilen = 2;
                nquesue.bdata = new byte[2];
                // value*10 in one register. "50.0" gives 500, sent as 0x01,0xF4.
                double dvalue = Double.parseDouble(svalue)*10;
                nquesue.bdata[0] = (byte)(int)(dvalue/256);
                nquesue.bdata[1] = (byte)(int)(dvalue%256);
            }else if(iaddr == 50057 || iaddr == 50065 || iaddr == 50066){
                nquesue.ilen = 2;
                nquesue.bdata = new byte[2];
                // A plain integer in one register. Values up to 65535 fit.
                int ivalue = Integer.parseInt(svalue);
                nquesue.bdata[0] = (byte)(ivalue/256);
                nquesue.bdata[1] = (byte)(ivalue%256);
            }

        }else if(iaddr == 40000){ //逆变器参数

            // Eight fields: 1..4 are integers, 5..6 are scaled *10 and truncated, 7..8 are scaled
            // *100 and rounded. Each is one 2-byte register, 16 bytes in all.
            nquesue.bdata = new byte[16];
            nquesue.ilen = 16;
            String[] sValue =  svalue.split("_");
            if(sValue.length != 8) return;
            nquesue.cmd = 0x10;
            int ipt = 0;
            int ivalue = 0;
            int i = 0;
            for (String value : sValue) {
                i++;
                if(i >=1 && i<=4){
                    ivalue = Integer.parseInt(value);
                    nquesue.bdata[ipt++] = (byte)(ivalue/256);
                    nquesue.bdata[ipt++] = (byte)(ivalue%256);
                }else if (i == 5 || i ==6){
                    ivalue = (int)((Double.parseDouble(value))*10);
                    nquesue.bdata[ipt++] = (byte)(ivalue/256);
                    nquesue.bdata[ipt++] = (byte)(ivalue%256);
                }else if (i == 7 || i == 8){
                    // Rounding instead of truncating keeps a product that lands just below a whole
                    // number in binary floating point from losing one.
                    ivalue = (int)Math.round((Double.parseDouble(value))*100);
                    nquesue.bdata[ipt++] = (byte)(ivalue/256);
                    nquesue.bdata[ipt++] = (byte)(ivalue%256);
                }
            }
        }else if(iaddr == 40200){
            // Fourteen fields. Fields 1..5 are 0/1 flags packed into one register, then five *10
            // values alternate with four /10 values: 2 + 9*2 = 20 bytes.
            nquesue.bdata = new byte[20];
            nquesue.ilen = 20;
            String[] sValue =  svalue.split("_");
            if(sValue.length != 14) return;
            nquesue.cmd = 0x10;
            int ipt = 0;
            int ivalue = 0;
            int i = 0;
            int isw = 0;
            for (String value : sValue) {
                i++;
                // A field equal to 1 sets bit 0..4 in field order; any other number leaves the bit
                // clear. "1_0_1_0_0" gives 1+4 = 5.
                if(i == 1){
                    ivalue = Integer.parseInt(value);
                    if(ivalue == 1) isw = 1;
                }else if(i == 2){
                    ivalue = Integer.parseInt(value);
                    if(ivalue == 1) isw += 2;
                }else if(i == 3){
                    ivalue = Integer.parseInt(value);
                    if(ivalue == 1) isw += 4;
                }else if(i == 4){
                    ivalue = Integer.parseInt(value);
                    if(ivalue == 1) isw += 8;
                }else if(i == 5){
                    ivalue = Integer.parseInt(value);
                    if(ivalue == 1) isw += 16;
                    // The flag register is written only when field 5 is reached, so it is always
                    // the first two bytes of the payload.
                    nquesue.bdata[ipt++] = 0;
                    nquesue.bdata[ipt++] = (byte)isw;
                }else if (i == 6 || i == 8 || i ==10 || i == 12 || i ==14){
                    ivalue = (int)((Double.parseDouble(value))*10);
                    nquesue.bdata[ipt++] = (byte)(ivalue/256);
                    nquesue.bdata[ipt++] = (byte)(ivalue%256);
                }else if (i == 7 || i == 9 || i ==11 || i == 13){
                    // Division truncates, so "1205" is sent as 120 and reads back as "1200".
                    ivalue = (int)((Double.parseDouble(value))/10);
                    nquesue.bdata[ipt++] = (byte)(ivalue/256);
                    nquesue.bdata[ipt++] = (byte)(ivalue%256);
                }
            }
        }else if(iaddr == 40400){


            // Twelve fields. Four flags go into bits 0..3 of the first register, then *100 rounded
            // values alternate with /10 values: 2 + 8*2 = 18 bytes.
            nquesue.bdata = new byte[18];
            nquesue.ilen = 18;
            String[] sValue =  svalue.split("_");
            if(sValue.length != 12) return;
            nquesue.cmd = 0x10;
            int ipt = 0;
            int ivalue = 0;
            int i = 0;
            int isw = 0;
            for (String value : sValue) {
                i++;
                if(i == 1){
                    ivalue = Integer.parseInt(value);
                    if(ivalue == 1) isw = 1;
                }else if(i == 2){
                    ivalue = Integer.parseInt(value);
                    if(ivalue == 1) isw += 2;
                }else if(i == 3){
                    ivalue = Integer.parseInt(value);
                    if(ivalue == 1) isw += 4;
                }else if(i == 4){
                    ivalue = Integer.parseInt(value);
                    if(ivalue == 1) isw += 8;
                    nquesue.bdata[ipt++] = 0;
                    nquesue.bdata[ipt++] = (byte)isw;
                }else if (i == 5 || i == 7 || i ==9 || i == 11){
                    ivalue = (int)Math.round((Double.parseDouble(value))*100);
                    nquesue.bdata[ipt++] = (byte)(ivalue/256);
                    nquesue.bdata[ipt++] = (byte)(ivalue%256);
                }else if (i == 6 || i == 8 || i ==10 || i == 12){
                    ivalue = (int)((Double.parseDouble(value))/10);
                    nquesue.bdata[ipt++] = (byte)(ivalue/256);
                    nquesue.bdata[ipt++] = (byte)(ivalue%256);
                }
            }
        }else if(iaddr == 40500){
            // Seven fields. Two flags go into bits 0..1, then five integers follow: 2 + 5*2 = 12
            // bytes.
            nquesue.bdata = new byte[12];
            nquesue.ilen = 12;
            String[] sValue =  svalue.split("_");
            if(sValue.length != 7) return;
            nquesue.cmd = 0x10;
            int ipt = 0;
            int ivalue = 0;
            int isw = 0;
            int i = 0;
            for (String value : sValue) {
                i++;
                if(i == 1){
                    ivalue = Integer.parseInt(value);
                    if(ivalue == 1) isw = 1;
                }else if(i == 2){
                    ivalue = Integer.parseInt(value);
                    if(ivalue == 1) isw += 2;
                    nquesue.bdata[ipt++] = 0;
                    nquesue.bdata[ipt++] = (byte)isw;
                }else{
                    ivalue = Integer.parseInt(value);
                    nquesue.bdata[ipt++] = (byte)(ivalue/256);
                    nquesue.bdata[ipt++] = (byte)(ivalue%256);
                }
            }
        }else if(iaddr == 40600){
            // Four integers, one register each, 8 bytes.
            nquesue.bdata = new byte[8];
            nquesue.ilen = 8;
            String[] sValue =  svalue.split("_");
            if(sValue.length != 4) return;
            nquesue.cmd = 0x10;
            int ipt = 0;
            int ivalue = 0;
            for (String value : sValue) {
                ivalue = Integer.parseInt(value);
                nquesue.bdata[ipt++] = (byte)(ivalue/256);
                nquesue.bdata[ipt++] = (byte)(ivalue%256);
            }
        }else if(iaddr == 40700){
            // Eleven fields. Fields 2, 4 and 5 are *100 rounded and the rest are integers, 22
            // bytes in all.
            nquesue.bdata = new byte[22];
            nquesue.ilen = 22;
            String[] sValue =  svalue.split("_");
            if(sValue.length != 11) return;
            nquesue.cmd = 0x10;
            int ipt = 0;
            int ivalue = 0;
            int i = 0;
            for (String value : sValue) {
                i++;
                if(i == 2 || i == 4 || i == 5){
                    ivalue = (int)Math.round((Double.parseDouble(value))*100);
                    nquesue.bdata[ipt++] = (byte)(ivalue/256);
                    nquesue.bdata[ipt++] = (byte)(ivalue%256);
                }else {
                    ivalue = Integer.parseInt(value);
                    nquesue.bdata[ipt++] = (byte)(ivalue/256);
                    nquesue.bdata[ipt++] = (byte)(ivalue%256);
                }
            }
        }else if(iaddr == 40800){ //修改离网模式
            // Twenty-one fields. Fields 2, 3, 4, 6, 8, 10 and 20 are *100 rounded and the rest are
            // integers, 42 bytes in all.
            nquesue.bdata = new byte[42];
            nquesue.ilen = 42;
            String[] sValue =  svalue.split("_");
            if(sValue.length != 21) return;
            nquesue.cmd = 0x10;
            int ipt = 0;
            int ivalue = 0;
            int i = 0;
            for (String value : sValue) {
                i++;
                if(i == 2 || i == 3 || i == 4 || i == 3 || i==4 ||i==6||i==8||i==10||i==20){
                    ivalue = (int)Math.round((Double.parseDouble(value))*100);
                    nquesue.bdata[ipt++] = (byte)(ivalue/256);
                    nquesue.bdata[ipt++] = (byte)(ivalue%256);
                }else {
                    ivalue = Integer.parseInt(value);
                    nquesue.bdata[ipt++] = (byte)(ivalue/256);
                    nquesue.bdata[ipt++] = (byte)(ivalue%256);
                }
            }
        }

        // Reached for every address, including those that matched no branch above; only a wrong
        // field count returns early.
        PushMsg(nquesue);
    }

    /**
     * Both queue methods lock on this instance, so producers and the sending loop can run on
     * different threads when they go through these methods.
     */
    public synchronized void PushMsg(MsgQueue entmp) {
        que.add(entmp);
    };

    //删除内容
    public synchronized  MsgQueue PopMsg() {
        // Returns the oldest request, or null when the queue is empty.
        return que.poll();
    };

    /**
     * Builds the 8-byte read request: address, function 3, start register high/low, register count
     * high/low, then the CRC low byte and high byte. ReadValue(40000) gives 01 03 9C 40 00 08
     * followed by the CRC. Any other function returns null.
     */
    public byte[] TransReadMsg(MsgQueue entmp) {
        byte[] bytes;
        if (entmp.cmd == 3) { //读层功能
            bytes = new byte[8];
            bytes[0] = comaddr; //域地址
            bytes[1] = (byte) entmp.cmd;
            bytes[2] = (byte) (entmp.iaddr / 256);
            bytes[3] = (byte) (entmp.iaddr % 256);
            // ilen is in bytes and registers are 2 bytes each, so 16 bytes becomes a count of 8.
            int wlen = entmp.ilen/2;
            bytes[4] = (byte) (wlen / 256);
            bytes[5] = (byte) (wlen % 256);
            // The CRC covers bytes 0..5 and is stored at 6 and 7.
            crc16(6, bytes);
        } else {
            return null;
        }
        return bytes;
    }

    /**
     * Builds a write frame from a queued request: function 16 for a multi-register block, function
     * 6 for a single register. Any other function returns null.
     */
    public byte[] TransMsg(MsgQueue entmp)
    {
        byte[] my_bytes;
        if (entmp.cmd == 16) { //写字符串功能
            // Seven header bytes (address, function, register, register count, byte count), then
            // ilen data bytes, then 2 CRC bytes. The 42-byte 40800 block gives a 51-byte frame.
            my_bytes = new byte[entmp.ilen + 9];
            my_bytes[0] = comaddr; //域地址
            my_bytes[1] = (byte) entmp.cmd;
            my_bytes[2] = (byte) (entmp.iaddr / 256);
            my_bytes[3] = (byte) (entmp.iaddr % 256);
            int wlen = entmp.ilen/2;
            my_bytes[4] = (byte) (wlen / 256);
            my_bytes[5] = (byte) (wlen % 256);
            // The byte count equals ilen, at most 42 here, so it fits in one byte.
            my_bytes[6] = (byte)entmp.ilen;
            System.arraycopy(entmp.bdata, 0, my_bytes, 7,entmp.ilen);
            crc16(7+ entmp.ilen, my_bytes);
        }else if (entmp.cmd == 6) { //写单个寄存器
            // Address, function, register, the 2 data bytes, then the CRC: 8 bytes when ilen is 2.
            // SetExpValue(30003, …) gives 01 06 75 33 00 01 followed by the CRC.
            my_bytes = new byte[entmp.ilen + 6];
            my_bytes[0] = comaddr; //域地址
            my_bytes[1] = (byte) entmp.cmd;
            my_bytes[2] = (byte) (entmp.iaddr / 256);
            my_bytes[3] = (byte) (entmp.iaddr % 256);
            System.arraycopy(entmp.bdata, 0, my_bytes, 4,entmp.ilen);
            crc16(4+ entmp.ilen, my_bytes);
        } else {
            return null;
        }
        return my_bytes;
    }

    /**
     * Decodes a read reply for the request that produced it. The result is an underscore-joined
     * string in the field order and scaling that SetExpValue accepts for the same address, so a
     * read value can be edited and written back. An empty string means the reply was rejected or
     * the address is unknown.
     */
    public String GetTransReadMsg(byte[] bytes, MsgQueue entmp)
    {
        if(bytes == null || bytes.length < 3) return "";
        // A function byte of 0x83 is the device's exception reply to a read.
        if(bytes[1] == ((byte)0x83) )
        {
            return "";
        }
        // The byte count must equal the requested length in bytes. Every ilen used here is at most
        // 42, so comparing it with the signed byte is sound.
        if(bytes[2] != entmp.ilen) return "";
        if(bytes.length < 3 + entmp.ilen) return "";

        // Data starts at index 3, and each register is read as rdata[k]*256 + rdata[k+1].
        int[] rdata = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            rdata[i] = bytes[i] & 0xff;
        }
        int itemp;
        switch(entmp.iaddr){
            case 40000: //逆变器参数
                itemp = rdata[3]*256+rdata[4];
                String return_string = String.format("%d_",itemp);
                itemp = rdata[5]*256+rdata[6];
                return_string +=  String.format("%d_",itemp);
                itemp = rdata[7]*256+rdata[8];
                return_string +=  String.format("%d_",itemp);
                itemp = rdata[9]*256+rdata[10];
                return_string +=  String.format("%d_",itemp);

                itemp =rdata[11]*256+rdata[12];
                return_string +=  String.format("%.1f_",itemp/10.0);
                itemp =rdata[13]*256+rdata[14];
                return_string +=  String.format("%.1f_",itemp/10.0);
                itemp =rdata[15]*256+rdata[16];
                return_string +=  String.format("%.2f_",itemp/100.0);
                itemp =rdata[17]*256+rdata[18];
                return_string +=  String.format("%.2f",itemp/100.0);
                return return_string;

            case 40200: //电池 参数设置
                // Bits 0..4 of the first register are turned back into five "1"/"0" fields, lowest
                // bit first, the reverse of SetExpValue's packing.
                int iswitch = rdata[3]*256+rdata[4];
                String return_string2 = "";
                if (iswitch % 2 == 1) return_string2 += "1_"; else return_string2 += "0_";
                iswitch>>=1;
                if (iswitch % 2 == 1) return_string2 += "1_"; else return_string2 += "0_";
                iswitch>>=1;
                if (iswitch % 2 == 1) return_string2 += "1_"; else return_string2 += "0_";
                iswitch>>=1;
                if (iswitch % 2 == 1) return_string2 += "1_"; else return_string2 += "0_";
                iswitch>>=1;
                if (iswitch % 2 == 1) return_string2 += "1_"; else return_string2 +="0_";

                itemp = rdata[5]*256+rdata[6];
                return_string2 +=  String.format("%.1f_",itemp/10.0);
                itemp = rdata[7]*256+rdata[8];
                // These registers hold value/10, so they are multiplied back. A stored 120 is
                // shown as "1200".
                return_string2 +=  String.format("%.0f_",itemp*10.0);
                itemp = rdata[9]*256+rdata[10];
                return_string2 +=  String.format("%.1f_",itemp/10.0);
                itemp = rdata[11]*256+rdata[12];
                return_string2 +=  String.format("%.0f_",itemp*10.0);
                itemp = rdata[13]*256+rdata[14];
                return_string2 +=  String.format("%.1f_",itemp/10.0);
                itemp = rdata[15]*256+rdata[16];
                return_string2 +=  String.format("%.0f_",itemp*10.0);
                itemp = rdata[17]*256+rdata[18];
                return_string2 +=  String.format("%.1f_",itemp/10.0);
                itemp = rdata[19]*256+rdata[20];
                return_string2 +=  String.format("%.0f_",itemp*10.0);
                itemp = rdata[21]*256+rdata[22];
                return_string2 +=  String.format("%.1f",itemp/10.0);
                return return_string2;

            case 40400: //逆变器开关机/
                int iswitch2 = rdata[3]*256+rdata[4];
                String return_string3 = "";
                if (iswitch2 % 2 == 1) return_string3 += "1_"; else return_string3 += "0_";
                iswitch2>>=1;
                if (iswitch2 % 2 == 1) return_string3 += "1_"; else return_string3 += "0_";
                iswitch2>>=1;
                if (iswitch2 % 2 == 1) return_string3 += "1_"; else return_string3 += "0_";
                iswitch2>>=1;
                if (iswitch2 % 2 == 1) return_string3 += "1_"; else return_string3 +="0_";

                itemp = rdata[5]*256+rdata[6];
                // Fields scaled *100 on write are shown with two decimals. A stored 5000 becomes
                // "50.00".
                return_string3 +=  String.format("%.2f_",itemp/100.0);
                itemp = rdata[7]*256+rdata[8];
                return_string3 +=  String.format("%.0f_",itemp*10.0);
                itemp = rdata[9]*256+rdata[10];
                return_string3 +=  String.format("%.2f_",itemp/100.0);
                itemp = rdata[11]*256+rdata[12];
                return_string3 +=  String.format("%.0f_",itemp*10.0);
                itemp = rdata[13]*256+rdata[14];
                return_string3 +=  String.format("%.2f_",itemp/100.0);
                itemp = rdata[15]*256+rdata[16];
                return_string3 +=  String.format("%.0f_",itemp*10.0);
                itemp = rdata[17]*256+rdata[18];
                return_string3 +=  String.format("%.2f_",itemp/100.0);
                itemp = rdata[19]*256+rdata[20];
                return_string3 +=  String.format("%.0f",itemp*10.0);
                return return_string3;
            case 40500: //时间设置
                int iswitch3 = rdata[3]*256+rdata[4];
                String return_string4 = "";
                if (iswitch3 % 2 == 1) return_string4 += "1_"; else return_string4 += "0_";
                iswitch3>>=1;
                if (iswitch3 % 2 == 1) return_string4 += "1_"; else return_string4 += "0_";

                itemp = rdata[5]*256+rdata[6];
                return_string4 +=  String.format("%d_",itemp);
                itemp = rdata[7]*256+rdata[8];
                return_string4 +=  String.format("%d_",itemp);
                itemp = rdata[9]*256+rdata[10];
                return_string4 +=  String.format("%d_",itemp);
                itemp = rdata[11]*256+rdata[12];
                return_string4 +=  String.format("%d_",itemp);
                itemp = rdata[13]*256+rdata[14];
                return_string4 +=  String.format("%d",itemp);
                return return_string4;
            case 40600: //并网开关
                String return_string5 = "";
                // The first and third registers are shown only as their lowest bit, "1" or "0".
                if ((rdata[3]*256+rdata[4]) % 2 == 1)  return_string5 += "1_"; else return_string5 += "0_";
                int m_temp = rdata[5]*256+rdata[6];
                return_string5 +=  String.format("%d_",m_temp);
                if ((rdata[7]*256+rdata[8]) % 2 == 1)  return_string5 += "1_"; else return_string5 += "0_";
                m_temp = rdata[9]*256+rdata[10];
                return_string5 +=  String.format("%d",m_temp);
                return return_string5;
            case 40700: //并网模式参数
                String return_string6 = "";
                itemp = rdata[3]*256+rdata[4];
                return_string6 +=  String.format("%d_",itemp);
                itemp = rdata[5]*256+rdata[6];
                return_string6 +=  String.format("%.2f_",itemp/100.0);
                itemp = rdata[7]*256+rdata[8];
                return_string6 +=  String.format("%d_",itemp);
                itemp = rdata[9]*256+rdata[10];
                return_string6 +=  String.format("%.2f_",itemp/100.0);
                itemp = rdata[11]*256+rdata[12];
                return_string6 +=  String.format("%.2f_",itemp/100.0);
                itemp = rdata[13]*256+rdata[14];
                return_string6 +=  String.format("%d_",itemp);
                itemp = rdata[15]*256+rdata[16];
                return_string6 +=  String.format("%d_",itemp);
                itemp = rdata[17]*256+rdata[18];
                return_string6 +=  String.format("%d_",itemp);
                itemp = rdata[19]*256+rdata[20];
                return_string6 +=  String.format("%d_",itemp);
                itemp = rdata[21]*256+rdata[22];
                return_string6 +=  String.format("%d_",itemp);
                itemp = rdata[23]*256+rdata[24];
                return_string6 +=  String.format("%d",itemp);

                return return_string6;
            case  40800: //离网模式参数
                String return_string7 = "";
                itemp = rdata[3]*256+rdata[4];
                return_string7 +=  String.format("%d_",itemp);
                itemp = rdata[5]*256+rdata[6];
                return_string7 +=  String.format("%.2f_",itemp/100.0);
                itemp = rdata[7]*256+rdata[8];
                return_string7 +=  String.format("%.2f_",itemp/100.0);
                itemp = rdata[9]*256+rdata[10];
                return_string7 +=  String.format("%.2f_",itemp/100.0);
                itemp = rdata[11]*256+rdata[12];
                return_string7 +=  String.format("%d_",itemp);
                itemp = rdata[13]*256+rdata[14];
                return_string7 +=  String.format("%.2f_",itemp/100.0);
                itemp = rdata[15]*256+rdata[16];
                return_string7 +=  String.format("%d_",itemp);
                itemp = rdata[17]*256+rdata[18];
                return_string7 +=  String.format("%.2f_",itemp/100.0);
                itemp = rdata[19]*256+rdata[20];
                return_string7 +=  String.format("%d_",itemp);
                itemp = rdata[21]*256+rdata[22];
                return_string7 +=  String.format("%.2f_",itemp/100.0);
                itemp = rdata[23]*256+rdata[24];
                return_string7 +=  String.format("%d_",itemp);
                itemp = rdata[25]*256+rdata[26];
                return_string7 +=  String.format("%d_",itemp);
                itemp = rdata[27]*256+rdata[28];
                return_string7 +=  String.format("%d_",itemp);
                itemp = rdata[29]*256+rdata[30];
                return_string7 +=  String.format("%d_",itemp);
                itemp = rdata[31]*256+rdata[32];
                return_string7 +=  String.format("%d_",itemp);
                itemp = rdata[33]*256+rdata[34];
                return_string7 +=  String.format("%d_",itemp);
                itemp = rdata[35]*256+rdata[36];
                return_string7 +=  String.format("%d_",itemp);
                itemp = rdata[37]*256+rdata[38];
                return_string7 +=  String.format("%d_",itemp);
                itemp = rdata[39]*256+rdata[40];
                return_string7 +=  String.format("%d_",itemp);
                itemp = rdata[41]*256+rdata[42];
                return_string7 +=  String.format("%.2f_",itemp/100.0);
                itemp = rdata[43]*256+rdata[44];
                return_string7 +=  String.format("%d",itemp);
                entmp.ilen = 42;
                return return_string7;

            case 50000: //可调继电器值
                itemp = rdata[3]*256+rdata[4];
                return String.format("%d",itemp);
            case 50049:
            case 50051:   //放电功率设置
                itemp = rdata[3]*256+rdata[4];
                // Two registers form a 32-bit value /10, the reverse of the 50049/50051 write. 00
                // 00 30 39 gives "1234.5".
                String sd = String.format("%.1f",((itemp*65536.0+rdata[5]*256+rdata[6])/10.0));
                return sd;
            case 50053://手动充电
            case 50054://充电放电切换
                itemp = rdata[3]*256+rdata[4];
                return String.format("%.1f",itemp/10.0);
            case 50057://上网功率限制
            case 50065://频率发现
            case 50066://SOC校准
                itemp = rdata[3]*256+rdata[4];
                return String.format("%d",itemp);
            case 50058:
                // The time block starting at data offset 3 is turned into text by PubCal.
                return (PubCal.GetSyratraTime(rdata,3));
            default:
                // An unmatched address clears the request length and falls through to the empty
                // result.
                entmp.ilen = 0;
                break;
        }
        return "";
    }

    //返回操作结果
    public boolean GetTransWriteMsg(byte[] bytes, MsgQueue entmp)
    {
        // A write succeeds only when byte 1 of the reply repeats the request's function. An
        // exception reply such as 0x90 or 0x86 gives false. The reply must be at least 2 bytes
        // long.
        if(entmp.cmd == 16) {
            return ((bytes[1] == 0x10)? true:false);
        }else if(entmp.cmd == 6) {
                return ((bytes[1] == 6)? true:false);
        }else{
            return false;
        }
    }


    /**
     * Computes the CRC-16 over bytes[0..result-1], starting from 0xFFFF and using the reflected
     * 0xA001 polynomial, as in Modbus RTU. It stores the low byte at bytes[result] and the high
     * byte at bytes[result+1], so the array needs result+2 slots.
     */
    public   static void crc16(int result, byte[] bytes) { //低字节在前，高字节在后
        int crc = 0xffff;// CRC寄存器
        int length = result;
        for(int i = 0; i < length; i++) {
            crc ^= (bytes[i]&0xff);
            for(int j = 0; j < 8; j++) {
                // Each of the 8 steps shifts right one bit and XORs in 0xA001 when the bit shifted
                // out was 1.
                if((crc & 0x01)==1) {
                    crc = (crc >> 1) ^ 0xA001;
                }else {
                    crc = crc >> 1;
                }
            }
        }
        // The low byte goes first, the order the device expects at the end of each frame.
        bytes[result] = (byte) (crc & 0xff);
        bytes[result+ 1] = (byte) (crc >> 8);
    };

    /**
     * Runs the same CRC over the first result bytes but writes nothing. The high byte is taken as
     * signed and the low byte as unsigned, so high*256+low is the CRC as a short.
     */
    public static short checkcrc16(int result, byte[] bytes) {
        int crc = 0xffff;// CRC寄存器
        int length = result;
        for(int i = 0; i < length; i++) {
            crc ^= (bytes[i]&0xff);
            for(int j = 0; j < 8; j++) {
                if((crc & 0x01)==1) {
                    crc = (crc >> 1) ^ 0xA001;
                }else {
                    crc = crc >> 1;
                }
            }
        }
        // The (byte) cast sign-extends the high byte. For a CRC of 0xC5CD, temp is -59 and temp2
        // is 205, and -59*256 + 205 = -14899, which is 0xC5CD as a short.
        short temp = (byte) (crc >> 8);
        short temp2 = (short)(crc & 0xff);
        short sReturn = (short) (temp*256+temp2);
        return sReturn;
    };
}
