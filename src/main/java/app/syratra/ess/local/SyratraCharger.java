/*
 * Builds and parses Modbus-RTU frames for a charger at slave address comaddr, using read (0x03),
 * single-write (0x06) and multi-write (0x10) function codes with the standard Modbus CRC-16.
 * Callers queue requests with ReadValue or SetExpValue, take them back in FIFO order with PopMsg,
 * and turn each into bytes with TransReadMsg or TransMsg. The reply then goes to GetTransReadMsg
 * or GetTransWriteMsg with the same MsgQueue, because the request's address, length and command
 * decide how the reply is checked and decoded. Separately, TransInfo decodes a 138-byte status
 * reply into the shared basicdata object.
 */
package app.syratra.ess.local;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class SyratraCharger {
    /**
     * Pending requests, appended only through PushMsg and drained by PopMsg, both of which
     * synchronize on this instance.
     */
    public Queue<MsgQueue> que = new LinkedList<MsgQueue>();

    /**
     * Created lazily by the first status frame TransId1 decodes, so it stays null until such a
     * frame arrives; later frames overwrite its fields in place.
     */
    public ChargerData basicdata;

    /**
     * First byte of every frame built here, and the slave address CRC-16 covers.
     */
    public byte comaddr = 0x01;

    public byte[] sea_module = {(byte)0xaa,0x55,0x01,0x00,0x00,(byte)0xfe,0x15,0x00,0x00,0x02,0x13};
    public byte[] re_id1 = {0x01,0x03,0x27,0x10,0x00,0x45,(byte)0x8f,(byte)0x48};
    public byte[] re_para = {0x01,0x03,0x27,(byte)0xd8,0x00,0x15,0x0e,(byte)0x8a};

    public SyratraCharger(){
    }

    /**
     * 转换消息体。是否为归属于本协议的信息
     */
    public boolean TransInfo(byte[] bs) {
        // A non-null array needs at least two bytes, and three when the function byte is 0x03, or
        // the index reads below throw.
        if (bs == null)
            return false;

        // Bytes are widened to 0..255 so that comparisons with 0x8a and the string decoding in
        // TransId1 see unsigned values.
        int[] iv = new int[bs.length];
        for (int i = 0; i < bs.length; i++) {
            iv[i] = bs[i] & 0xff;
        }

        switch (iv[1]) {
            case 0x03:
                // 0x8a is the byte count 138, which is exactly what TransId1 consumes from offsets
                // 3 to 140; any other 0x03 reply is still claimed as true but leaves basicdata
                // untouched.
                if (iv[2] == 0x8a) {
                    TransId1(iv);
                }
                return true;
            default:break;
        }

        return false;
    }

    /**
     * Walks the payload with a running offset: three 32-byte text fields at 3, 35 and 67, then
     * scaled numeric fields from 99, with the two fault words at 137 and 139.
     */
    void TransId1(int[] iv) {
        if (basicdata == null) {
            basicdata = new ChargerData();
        }

        int iPos = 3;
        // The String(int[], int, int) constructor treats each unsigned byte as a code point, and
        // trim then drops the space or zero padding at either end.
        basicdata.model = new String(iv, iPos, 32);
        basicdata.model =basicdata.model.trim();
        iPos += 32;
        basicdata.sn = new String(iv, iPos, 32);
        basicdata.sn =basicdata.sn.trim();
        iPos += 32;
        basicdata.fac = new String(iv, iPos, 32);
        basicdata.fac =basicdata.fac.trim();
        iPos += 32;

        double d = PubCal.CalDouble(iv, iPos, 2, false, 100);    //0.01
        basicdata.ver = String.format("V%.2f", d);
        iPos += 2;

        int act = PubCal.CalInt(iv, iPos, 2);
        basicdata.istate = PubCal.GetSyratraChargerState(act);
        iPos += 2;

        d = PubCal.CalDouble(iv, iPos, 2, false, 10);   //0.1V
        basicdata.chgrvol = String.format("%.1f", d);
        iPos += 2;

        d = PubCal.CalDouble(iv, iPos, 2, false, 10);   //0.1A
        basicdata.chgrcur = String.format("%.1f", d);
        iPos += 2;

        d = PubCal.CalDouble(iv, iPos, 2, false, 10);   //0.1V
        basicdata.chgsvol = String.format("%.1f", d);
        iPos += 2;

        d = PubCal.CalDouble(iv, iPos, 2, false, 10);   //0.1A
        basicdata.chgscur = String.format("%.1f", d);
        iPos += 2;

        d = PubCal.CalDouble(iv, iPos, 2, false, 10);   //0.1V
        basicdata.chgtvol = String.format("%.1f", d);
        iPos += 2;

        d = PubCal.CalDouble(iv, iPos, 2, false, 10);   //0.1A
        basicdata.chgtcur = String.format("%.1f", d);
        iPos += 2;

        d = PubCal.CalDouble(iv, iPos, 2, false, 1);   //1W
        basicdata.chgpower = String.format("%.0f", d);
        iPos += 2;

        // Temperature is the only field in this frame decoded with the signed flag set, so it can
        // go below zero.
        d = PubCal.CalDouble(iv, iPos, 2, true, 10);   //0.1度
        basicdata.temp = String.format("%.1f", d);
        iPos += 2;

        d = PubCal.CalDouble(iv, iPos, 2, false, 10);   //0.1度
        basicdata.energy = String.format("%.1f", d);
        iPos += 2;

        d = PubCal.CalDouble(iv, iPos, 2, false, 1);     //1分钟
        basicdata.chgtime = String.format("%.0f", d);
        iPos += 2;

        // Today's energy, total energy and meter energy use 4-byte fields, so the offset advances
        // by 4 after each of them instead of 2.
        d = PubCal.CalDouble(iv, iPos, 4, false, 10);
        basicdata.todayenergy = String.format("%.1f", d);
        iPos += 4;

        d = PubCal.CalDouble(iv, iPos, 4, false, 10);
        basicdata.totalenergy = String.format("%.1f", d);
        iPos += 4;

        d = PubCal.CalDouble(iv, iPos, 2, false, 1);     //1W
        basicdata.meterpower = String.format("%.0f", d);
        iPos += 2;

        d = PubCal.CalDouble(iv, iPos, 4, false, 10);
        basicdata.meterenergy = String.format("%.1f", d);
        iPos += 4;

        // iPos is 137 here; GetError reads 4 bytes, so the frame must reach index 140, which the
        // 0x8a length check guarantees.
        basicdata.error = GetError(iv, iPos);

        Date curDate = new Date();
        basicdata.updatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(curDate);
    }

    /**
     * Joins with "-" the names of all set bits across two 16-bit fault words, the first looked up
     * in schargerfault1 and the second in schargerfault2; it returns an empty string when no bit
     * is set.
     */
    private String GetError(int[] iv, int iPos){
        long error = PubCal.CalInt(iv, iPos, 2);
        String sRet = "";
        String bError = Long.toBinaryString(error);
        iPos+=2;
        // Left-padding to 16 characters makes character i stand for bit 15-i, so 15-i indexes the
        // table by bit number; for example, a word of 5 pads to ...0101, which sets i=13 and i=15
        // and adds the names at indexes 2 and then 0.
        while(bError.length()<16){
            bError = "0"+bError;
        }

        for(int i = 0;i < bError.length();i++){
            if(bError.charAt(i) == '1'){
                if (sRet.equals("")){
                    sRet = PubCal.schargerfault1[15-i];
                }
                else{
                    sRet += "-"+PubCal.schargerfault1[15-i];
                }
            }
        }

        // The second word is appended to the same string, so its names follow those of the first
        // word, highest bit first.
        error = PubCal.CalInt(iv, iPos, 2);
        bError = Long.toBinaryString(error);
        while(bError.length()<16){
            bError = "0"+bError;
        }

        for(int i = 0;i < bError.length();i++){
            if(bError.charAt(i) == '1'){
                if (sRet.equals("")){
                    sRet = PubCal.schargerfault2[15-i];
                }
                else{
                    sRet += "-"+PubCal.schargerfault2[15-i];
                }
            }
        }
        return sRet;
    }

    /**
     * 查询信息
     */
    public void ReadValue(int addr) {
        // ilen holds a byte count; TransReadMsg halves it into the register count, so 10200
        // requests 21 registers.
        MsgQueue mq = new MsgQueue();
        mq.iaddr = addr;
        mq.cmd = 0x03;
        mq.bdata = null;
        mq.bread = true;

        switch (addr) {
            case 10164:
                mq.ilen = 12;
                break;
            case 10200:
                mq.ilen = 42;
                break;
            case 10300:
                mq.ilen = 54;
                break;
            case 10421:
                mq.ilen = 18;
                break;
            // An unknown address is still queued with length 0, and GetTransReadMsg's default
            // branch later returns an empty string for it.
            default:mq.ilen = 0;break;
        }

        PushMsg(mq);
    }

    /**
     * 下发信息
     */
    public void SetExpValue(int addr, String svalue) {
        MsgQueue mq = new MsgQueue();
        mq.iaddr = addr;
        mq.bread = false;

        // Every branch fills bdata big-endian, high byte first; a format mismatch or an unknown
        // address returns before PushMsg, so nothing is queued.
        switch (addr) {
            case 10300:
            case 10417:
            case 10418:
            case 10419:
                // A single-register write: for example, "300" gives bytes 1 and 44.
                mq.cmd = 0x06;
                mq.ilen = 2;
                mq.bdata = new byte[mq.ilen];
                int iv = Integer.parseInt(svalue);
                mq.bdata[0] = (byte) (iv / 256);
                mq.bdata[1] = (byte) (iv % 256);
                break;
            // Six "_"-separated integers become six big-endian 16-bit values, 12 bytes in all.
            case 10164:
                mq.cmd = 0x10;
                mq.ilen = 12;
                mq.bdata = new byte[mq.ilen];
                int iPos = 0;
                String[] s = svalue.split("_");
                if (s.length != 6)
                    return;

                for (String s1 : s) {
                    int ivi = Integer.parseInt(s1);
                    // the year is sent as an offset from 2000
                    if (iPos == 0)
                        ivi -= 2000;
                    mq.bdata[iPos++] = (byte) (ivi / 256);
                    mq.bdata[iPos++] = (byte) (ivi % 256);
                }
                break;

            // Takes the same 31 "_"-separated fields, in the same order, that GetTransReadMsg
            // produces for 10200; 20 single-byte fields, 9 plain 16-bit fields and 2 scaled 16-bit
            // fields fill the 42 bytes exactly.
            case 10200:
                mq.bdata = new byte[42];
                mq.ilen = 42;
                mq.cmd = 0x10;

                int write = 0;
                iPos = 0;
                int iv_charger = 0;
                int iCom = 0;

                String[] ss = svalue.split("_");
                if (ss.length != 31)
                    return;


                for (String s1 : ss) {
                    iCom++;
                    write = 0;
                    if (iCom == 2) {
                        double d = Double.parseDouble(s1);
                        d *= 10;
                        iv_charger = (int) d;
                        write = 1;
                    } else if (iCom == 3) {
                        // Field 3 may be negative: the cast to short and the mask give its
                        // two's-complement register value, so "-1.5" becomes -15, then 0xFFF1,
                        // sent as 0xFF, 0xF1.
                        int i = (int) (Double.parseDouble(s1) * 10);
                        iv_charger = (short) i;
                        iv_charger &= 0xffff;
                        write = 1;
                    } else if ((iCom >= 5 && iCom <= 8) || (iCom >= 12 && iCom <= 15) || (iCom >= 17 && iCom <= 20)
                            || (iCom >= 22 && iCom <= 25) || (iCom >= 27 && iCom <= 30)) {
                        mq.bdata[iPos++] = (byte) Integer.parseInt(s1);
                    } else {
                        // These four fields carry two decimals and are scaled by 100, matching the
                        // %.2f fields of the 10200 read string.
                        if (iCom == 16 || iCom == 21 || iCom == 26 || iCom == 31) {
                            double d = Double.parseDouble(s1);
                            d *= 100;
                            iv_charger = (int) d;
                        }
                        else
                            iv_charger = Integer.parseInt(s1);
                        write = 1;
                    }

                    if (write == 1) {
                        mq.bdata[iPos++] = (byte) (iv_charger / 256);
                        mq.bdata[iPos++] = (byte) (iv_charger % 256);
                    }
                }
                break;
            // Expects the 10421 read string's layout: one integer followed by four dotted IPv4
            // addresses, 2 + 4×4 = 18 bytes.
            case 10325:
                mq.bdata = new byte[18];
                mq.ilen = 18;

                String[] sii = svalue.split("_");
                if (sii.length != 5)
                    return;

                mq.cmd = 0x10;
                iCom = 0;
                iPos = 0;
                iv_charger = 0;

                for (String s1 : sii){
                    iCom++;
                    write = 0;

                    if ((iCom >= 2 && iCom <= 5)){
                        // Each dotted field must have four parts, and each part is stored as a
                        // single byte.
                        String[] s_ip = s1.split("\\.");
                        mq.bdata[iPos++] = (byte) Integer.parseInt(s_ip[0]);
                        mq.bdata[iPos++] = (byte) Integer.parseInt(s_ip[1]);
                        mq.bdata[iPos++] = (byte) Integer.parseInt(s_ip[2]);
                        mq.bdata[iPos++] = (byte) Integer.parseInt(s_ip[3]);
                    }
                    else{
                        iv_charger = Integer.parseInt(s1);
                        write = 1;
                    }

                    if (write == 1){
                        mq.bdata[iPos++] = (byte) (iv_charger / 256);
                        mq.bdata[iPos++] = (byte) (iv_charger % 256);
                    }
                }
                break;

            // Follows the field order of the 10300 read string with its first and last fields
            // dropped, one register higher; the 30 fields pack into 50 bytes.
            case 10301:

                mq.bdata = new byte[50];
                mq.ilen = 50;
                mq.cmd = 0x10;

                write = 0;
                iPos = 0;
                iv_charger = 0;
                iCom = 0;

                String[] sis = svalue.split("_");
                if (sis.length != 30)
                    return;


                for (String s1 : sis) {
                    iCom++;
                    write = 0;
                    if (iCom == 6 || iCom == 17 || iCom == 24 || iCom == 29) {
                        double d = Double.parseDouble(s1);
                        d *= 10;
                        iv_charger = (int) d;
                        write = 1;
                    } else if ((iCom >= 7 && iCom <= 8) || (iCom >= 11 && iCom <= 12) || (iCom >= 18 && iCom <= 23)
                            || (iCom >= 27 && iCom <= 28)) {
                        mq.bdata[iPos++] = (byte) Integer.parseInt(s1);
                    } else if (iCom == 10){
                        // Rounding keeps an input such as 0.29, whose product with 100 is
                        // 28.999999999999996 in double arithmetic, at 29 instead of 28.
                        int i = (int) Math.round(Double.parseDouble(s1) * 100);
                        iv_charger = i;
                        write = 1;
                    }
                    else if (iCom == 26){
                        // This field uses commas, not dots, matching the "%d,%d,%d,%d" format
                        // GetTransReadMsg uses at offset 45 of the 10300 reply.
                        String[] s_ip = s1.split(",");
                        mq.bdata[iPos++] = (byte) Integer.parseInt(s_ip[0]);
                        mq.bdata[iPos++] = (byte) Integer.parseInt(s_ip[1]);
                        mq.bdata[iPos++] = (byte) Integer.parseInt(s_ip[2]);
                        mq.bdata[iPos++] = (byte) Integer.parseInt(s_ip[3]);
                    }
                    else {
                        iv_charger = Integer.parseInt(s1);
                        write = 1;
                    }
                    if (write == 1) {
                        mq.bdata[iPos++] = (byte) (iv_charger / 256);
                        mq.bdata[iPos++] = (byte) (iv_charger % 256);
                    }
                }
                break;
            default:return;
        }

        PushMsg(mq);
    }

    /**
     * 下发消息入队
     */
    public synchronized void PushMsg(MsgQueue mq){
        que.add(mq);
    }

    /**
     * 推出一个下发指令
     */
    public synchronized MsgQueue PopMsg(){
        // Returns null once the queue is empty, so callers must check before passing the result to
        // TransReadMsg or TransMsg.
        return que.poll();
    }

    /**
     * 生成char需要的查询串
     */
    public byte[] TransReadMsg(MsgQueue mq) {
        // The frame is address, function, start register (2 bytes), register count (2 bytes), then
        // the 2 CRC bytes at 6 and 7; for example, 10200 is 0x27D8 with count 21, which is 0x0015.
        if (mq.cmd == 0x03) {
            byte[] data = new byte[8];
            data[0] = comaddr;
            data[1] = (byte) mq.cmd;
            data[2] = (byte) (mq.iaddr / 256);
            data[3] = (byte) (mq.iaddr % 256);
            int iPos = mq.ilen / 2;
            data[4] = (byte) (iPos / 256);
            data[5] = (byte) (iPos % 256);
            crc16(6, data);
            return data;
        }
        // Write requests get null here and must go through TransMsg.
        return null;
    }

    /**
     * 生成需要下发的串
     */
    public byte[] TransMsg(MsgQueue mq) {
        if (mq.cmd == 0x10) {
            // Seven header bytes, then the payload, then CRC: a 42-byte payload makes a 51-byte
            // frame.
            byte[] data = new byte[mq.ilen + 9];
            data[0] = comaddr;
            data[1] = (byte) mq.cmd;
            data[2] = (byte) (mq.iaddr / 256);
            data[3] = (byte) (mq.iaddr % 256);

            int iPos = mq.ilen / 2;
            data[4] = (byte) (iPos / 256);
            data[5] = (byte) (iPos % 256);
            // The byte count fits in one byte because every payload SetExpValue builds is 50 bytes
            // or fewer.
            data[6] = (byte) mq.ilen;

            System.arraycopy(mq.bdata, 0, data, 7, mq.ilen);
            crc16(7 + mq.ilen, data);
            return data;

        } else if (mq.cmd == 0x06) {
            // A single-register write carries no count fields: the 2 value bytes follow the
            // register address directly at offset 4.
            byte[] data = new byte[mq.ilen + 6];
            data[0] = comaddr;
            data[1] = (byte) mq.cmd;
            data[2] = (byte) (mq.iaddr / 256);
            data[3] = (byte) (mq.iaddr % 256);
            System.arraycopy(mq.bdata, 0, data, 4, mq.ilen);
            crc16(4 + mq.ilen, data);
            return data;
        }
        return null;
    }

    /**
     * 读取到的数据解读
     *
     * @return 不为空表示解码成功，否则是失败的
     */
    public String GetTransReadMsg(byte[] data, MsgQueue mq) {
        // An empty result signals failure to the caller, and every path that does not decode also
        // returns it.
        String sRet = "";
        // 0x83 is the read function code with its high bit set, which is how a device reports an
        // exception for a 0x03 request.
        if (data[1] == (byte) 0x83)
            return sRet;

        // The reply's byte count must equal the requested byte count, so a reply to a different
        // request is rejected before any offsets are read.
        if (data[2] != mq.ilen)
            return sRet;

        int[] iValue = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            iValue[i] = data[i] & 0xff;
        }

        // Each branch produces a "_"-joined string whose offsets start at 3, the first payload
        // byte, and end exactly at 3 + ilen - 1, that is 20, 44 and 56 for 10421, 10200 and 10300.
        switch (mq.iaddr) {
            case 10164:
                sRet = PubCal.GetSyratraStorageTime(iValue, 3);
                break;
            case 10421:
                sRet += String.format("%d_", PubCal.CalInt(iValue, 3, 2));
                sRet += String.format("%d.%d.%d.%d_", iValue[5], iValue[6], iValue[7], iValue[8]);
                sRet += String.format("%d.%d.%d.%d_", iValue[9], iValue[10], iValue[11], iValue[12]);
                sRet += String.format("%d.%d.%d.%d_", iValue[13], iValue[14], iValue[15], iValue[16]);
                sRet += String.format("%d.%d.%d.%d", iValue[17], iValue[18], iValue[19], iValue[20]);
                break;

            case 10200:
                sRet += String.format("%d_", PubCal.CalInt(iValue, 3, 2));
                sRet += String.format("%.1f_", PubCal.CalDouble(iValue, 5, 2, false, 10));
                // This field is decoded as signed, which is the counterpart of the short cast
                // SetExpValue applies to field 3 of 10200.
                sRet += String.format("%.1f_", PubCal.CalDouble(iValue, 7, 2, true, 10));
                sRet += String.format("%.0f_", PubCal.CalDouble(iValue, 9, 2, false, 1));
                sRet += String.format("%d_", iValue[11]);
                sRet += String.format("%d_", iValue[12]);
                sRet += String.format("%d_", iValue[13]);
                sRet += String.format("%d_", iValue[14]);
                sRet += String.format("%d_", PubCal.CalInt(iValue, 15, 2));
                sRet += String.format("%d_", PubCal.CalInt(iValue, 17, 2));
                sRet += String.format("%d_", PubCal.CalInt(iValue, 19, 2));

                sRet += String.format("%d_", iValue[21]);
                sRet += String.format("%d_", iValue[22]);
                sRet += String.format("%d_", iValue[23]);
                sRet += String.format("%d_", iValue[24]);
                sRet += String.format("%.2f_", PubCal.CalDouble(iValue, 25, 2, false, 100));

                sRet += String.format("%d_", iValue[27]);
                sRet += String.format("%d_", iValue[28]);
                sRet += String.format("%d_", iValue[29]);
                sRet += String.format("%d_", iValue[30]);
                sRet += String.format("%.2f_", PubCal.CalDouble(iValue, 31, 2, false, 100));

                sRet += String.format("%d_", iValue[33]);
                sRet += String.format("%d_", iValue[34]);
                sRet += String.format("%d_", iValue[35]);
                sRet += String.format("%d_", iValue[36]);
                sRet += String.format("%.2f_", PubCal.CalDouble(iValue, 37, 2, false, 100));

                sRet += String.format("%d_", iValue[39]);
                sRet += String.format("%d_", iValue[40]);
                sRet += String.format("%d_", iValue[41]);
                sRet += String.format("%d_", iValue[42]);
                sRet += String.format("%.2f", PubCal.CalDouble(iValue, 43, 2, false, 100));
                break;

            case 10300:
                sRet += String.format("%d_", PubCal.CalInt(iValue, 3, 2));
                sRet += String.format("%d_", PubCal.CalInt(iValue, 5, 2));
                sRet += String.format("%d_", PubCal.CalInt(iValue, 7, 2));
                sRet += String.format("%d_", PubCal.CalInt(iValue, 9, 2));
                sRet += String.format("%d_", PubCal.CalInt(iValue, 11, 2));
                sRet += String.format("%d_", PubCal.CalInt(iValue, 13, 2));

                sRet += String.format("%.1f_", PubCal.CalDouble(iValue, 15, 2, false, 10));

                sRet += String.format("%d_", iValue[17]);
                sRet += String.format("%d_", iValue[18]);
                sRet += String.format("%d_", PubCal.CalInt(iValue, 19, 2));
                sRet += String.format("%.2f_", PubCal.CalDouble(iValue, 21, 2, false, 100));

                sRet += String.format("%d_", iValue[23]);
                sRet += String.format("%d_", iValue[24]);

                sRet += String.format("%d_", PubCal.CalInt(iValue, 25, 2));
                sRet += String.format("%d_", PubCal.CalInt(iValue, 27, 2));
                sRet += String.format("%d_", PubCal.CalInt(iValue, 29, 2));
                sRet += String.format("%d_", PubCal.CalInt(iValue, 31, 2));

                sRet += String.format("%.1f_", PubCal.CalDouble(iValue, 33, 2, false, 10));

                sRet += String.format("%d_", iValue[35]);
                sRet += String.format("%d_", iValue[36]);
                sRet += String.format("%d_", iValue[37]);
                sRet += String.format("%d_", iValue[38]);
                sRet += String.format("%d_", iValue[39]);
                sRet += String.format("%d_", iValue[40]);
                sRet += String.format("%.1f_", PubCal.CalDouble(iValue, 41, 2, false, 10));

                sRet += String.format("%d_", PubCal.CalInt(iValue, 43, 2));
                sRet += String.format("%d,%d,%d,%d_", iValue[45],iValue[46],iValue[47],iValue[48]);
                sRet += String.format("%d_", iValue[49]);
                sRet += String.format("%d_", iValue[50]);
                sRet += String.format("%.1f_", PubCal.CalDouble(iValue, 51, 2, false, 10));
                sRet += String.format("%d_", PubCal.CalInt(iValue, 53, 2));
                sRet += String.format("%d", PubCal.CalInt(iValue, 55, 2));
                break;

            default:
                // Clearing ilen marks the request as undecodable; the method still returns the
                // empty string.
                mq.ilen = 0;
                break;
        }
        return sRet;
    }

    /**
     * 读取到的写入回复值
     */
    public boolean GetTransWriteMsg(byte[] data, MsgQueue mq) {
        // Success is judged only by the echoed function byte, so an exception reply (0x90 or 0x86)
        // yields false.
        if (mq.cmd == 0x10) {
            return data[1] == (byte) 0x10;
        } else if (mq.cmd == 0x06) {
            return data[1] == (byte) 0x06;
        }
        return false;
    }

    /**
     * crc校验
     */
    public static void crc16(int len, byte[] bs) {

        int crc = 0xFFFF;
        int polynomial = 0xA001;

        for (int i = 0; i < len; i++) {
            crc ^= (int) bs[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) == 1) {
                    crc = (crc >> 1) ^ polynomial;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        bs[len] = (byte) (crc & 0xff);
        bs[len + 1] = (byte) (crc >> 8);

    }

    /**
     * Runs the same CRC over len bytes but returns it instead of storing it; the high byte is
     * sign-extended before being scaled by 0x100, so the result is the 16-bit CRC read as a signed
     * short, and 0x9C12 comes back as -25582.
     */
    public static short checkcrc16(int len, byte[] bs) {
        int crc = 0xFFFF;
        int polynomial = 0xA001;
        int i, j;

        for (i = 0; i < len; i++) {
            crc ^= ((int) bs[i] & 0xff);
            for (j = 0; j < 8; j++) {
                if ((crc & 0x01) == 1) {
                    crc = (crc >> 1) ^ polynomial;
                } else {
                    crc = crc >> 1;
                }
            }
        }

        return (short) (((short) (byte) (crc >> 8)) * 0x100 + (short) (crc & 0xff));
    }

}
