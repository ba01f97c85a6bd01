/*
 * Builds and parses Modbus RTU frames for one device at address comaddr. ReadValue and SetExpValue
 * turn a register block address into a MsgQueue entry on a synchronized FIFO queue; for writes,
 * SetExpValue also takes an underscore-separated value string. The caller takes entries with
 * PopMsg and serializes them with TransReadMsg (function 3) or TransMsg (functions 16 and 6), both
 * of which append a CRC through crc16. It then checks the reply with GetTransReadMsg, which
 * rebuilds the same underscore format, or with GetTransWriteMsg. Separately, TransInfo decodes
 * polled function-3 replies into the shared basicdata object: a 76-byte payload fills identity and
 * version fields and a 140-byte payload fills live readings. The live-data decoder writes into
 * basicdata without creating it, so basicdata must be set first, either by the caller or by an
 * earlier 76-byte reply.
 */
package app.syratra.ess.local;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class Syratra50
{
    /**
     * FIFO of pending requests. PushMsg and PopMsg lock on this object, but the field is public,
     * so code that touches it directly does not take that lock.
     */
    public Queue<MsgQueue> que=new LinkedList<MsgQueue>();
    /**
     * Slave address written as byte 0 of every frame that TransReadMsg and TransMsg build;
     * changing it affects only frames serialized afterwards.
     */
    public byte comaddr=1;
    public byte[] sea_module= new byte[]{ (byte) 0xAA, 0x55, 0x01, 0x00, 0x00, (byte) 0xFE, 0x15, 0x00, 0x00, 0x02,0x13};
    public byte[] re_1= new byte[]{1,3,0x27,0x10,0,0x26,(byte)0xCF,0x61};
    public byte[] re_data1= new byte[]{1,3,0x4E,0x20,0,0x46,(byte)0xD2,(byte)0xDA};

    /**
     * Filled by TransInfo. TransBasicValue creates it if it is null, while TransRunValue1 assumes
     * it already exists.
     */
    public SyratraData basicdata;

    /**
     * Expects a whole reply frame: byte 0 is the address, byte 1 the function code, byte 2 the
     * payload byte count, and the payload starts at byte 3. The CRC is not checked here, and
     * indexes 1 and 2 are read without a length check, so the frame must have at least three
     * bytes.
     */
    public boolean TransInfo(byte[] bytes)
    {
        if (bytes==null)
            return false;

        // Java bytes are signed; masking with 255 gives 0 to 255, so a count byte of 0x8C compares
        // as 140 rather than -116.
        int[] readbuf= new int[bytes.length];
        for(int i=0; i<bytes.length; ++i) {
            readbuf[i] = bytes[i] & 255;
        }

        // Only function code 3 replies are decoded. Byte 2 picks the decoder by payload length:
        // 0x4C (76) for identity data and 0x8C (140) for live data.
        if(readbuf[1]==3)
        {
            if(readbuf[2]==0x4C)
            {
                TransBasicValue(readbuf);
            }
            else if(readbuf[2]==0x8c)
            {
               TransRunValue1(readbuf);
            }
        }
        else
            return false;

        // A function-3 frame with any other byte count still returns true although nothing is
        // decoded, so true means only that the function code matched.
        return true;
    }

    /**
     * Layout read: bytes 3 to 34 hold the module name, 35 to 66 the serial number, and single
     * bytes at 70, 76 and 78 the versions. The highest index read is 78, which the 3-byte header
     * plus a 76-byte payload covers.
     */
    private boolean TransBasicValue(int[] readbuf)
    {
        if(basicdata==null)
            basicdata=new SyratraData();

        int i;
        // Every zero in the text fields (bytes 3 to 66) becomes a space (32) so that
        // trim() strips the zero padding. The caller's array is changed in place.
        for(i=3;i < 67;i++){
            if( readbuf[i]==0 ) readbuf[i]=' ';
        }
        // String(int[], offset, count) treats each int as a Unicode code point, so each byte
        // becomes the character with the same value (0 to 255).
        basicdata.modulename = new String(readbuf,3,32);
        basicdata.modulename=basicdata.modulename.trim();
        basicdata.sn= new String(readbuf,35,32);
        basicdata.sn=basicdata.sn.trim();

        // Only one byte is used, the low byte of the register that starts at 69, divided by 100: a
        // value of 123 gives "V1.23". String.format uses the default locale, so the decimal
        // separator may be a comma.
        double hv=(double) readbuf[70] / 100;
        basicdata.hmi_ver= String.format("V%.2f",hv);
        double iv=(double) readbuf[76] / 100;
        basicdata.invm_ver= String.format("V%.2f",iv);
        double iv2=(double) readbuf[78] / 100;
        basicdata.invs_ver= String.format("V%.2f",iv2);
        return true;
    }
    /**
     * Register n of the block sits at offset 3 + 2n. The 2-byte reads step by 2, and each 4-byte
     * read covers two registers. The read at 141 takes the last two payload bytes, 141 and 142, of
     * the 140 that follow the header.
     */
    private void TransRunValue1(int[] readbuf)
    {
        // Offset 15 is register 6 of the block; PubCal turns its raw value into the status text.
        int value = PubCal.CalInt(readbuf,15,2);
        basicdata.status = PubCal.GetSyratraNewState(value);
        // GetError reads its fault words from offset 17 through offset 32.
        basicdata.error=GetError(readbuf,17);

        // Throughout this method, the last CalDouble argument tracks the decimals printed: 10 goes
        // with %.1f, 100 with %.2f and 1 with %.0f.
        double day = PubCal.CalDouble(readbuf,49,2,false,10);
        basicdata.daypower=String.format("%.1f",day);

        // Length 4 spans two registers, bytes 51 to 54, which is why the next field starts at 55.
        double sumv = PubCal.CalDouble(readbuf,51,4,false,10);
        basicdata.sumenergy=String.format("%.1f",sumv);

        double lday = PubCal.CalDouble(readbuf,55,2,false,10);
        basicdata.loadtodayenergy=String.format("%.1f",lday);

        double load=PubCal.CalDouble(readbuf,57,4,false,10);
        basicdata.loadtotalenergy=String.format("%.1f",load);

        double gv = PubCal.CalDouble(readbuf,61,4,false,1);
        basicdata.acpower=String.format("%.0f",gv);

        double temp=PubCal.CalDouble(readbuf,65,2,true,10);
        basicdata.stemp= String.format("%.1f", temp);
        temp=PubCal.CalDouble(readbuf,67,2,true,10);
        basicdata.inv1temp= String.format("%.1f", temp);
        temp=PubCal.CalDouble(readbuf,69,2,true,10);
        basicdata.inv2temp= String.format("%.1f", temp);
        temp=PubCal.CalDouble(readbuf,71,2,true,10);
        basicdata.boost1temp= String.format("%.1f", temp);

        // Four 4-byte values sit back to back in bytes 85 to 100, each printed as a whole number.
        double pow=PubCal.CalDouble(readbuf,85,4,true,1);
        basicdata.rmeterpower = String.format("%.0f",pow);
        pow=PubCal.CalDouble(readbuf,89,4,true,1);
        basicdata.smeterpower= String.format("%.0f",pow);
        pow=PubCal.CalDouble(readbuf,93,4,true,1);
        basicdata.tmeterpower= String.format("%.0f",pow);
        pow=PubCal.CalDouble(readbuf,97,4,true,1);
        basicdata.meterpower= String.format("%.0f",pow);

        // The r, s and t fields follow in that order: voltages at 101 to 106, currents at 107 to
        // 112, frequencies at 113 to 118.
        double vol=PubCal.CalDouble(readbuf,101,2,false,10);
        basicdata.rvol= String.format("%.1f", vol);
        vol=PubCal.CalDouble(readbuf,103,2,false,10);
        basicdata.svol= String.format("%.1f", vol);
        vol=PubCal.CalDouble(readbuf,105,2,false,10);
        basicdata.tvol= String.format("%.1f", vol);
        double cur=PubCal.CalDouble(readbuf,107,2,true,10);
        basicdata.rcur= String.format("%.1f", cur);
        cur=PubCal.CalDouble(readbuf,109,2,true,10);
        basicdata.scur= String.format("%.1f", cur);
        cur=PubCal.CalDouble(readbuf,111,2,true,10);
        basicdata.tcur= String.format("%.1f", cur);
        double fre=PubCal.CalDouble(readbuf,113,2,false,100);
        basicdata.rfre= String.format("%.2f", fre);
        fre=PubCal.CalDouble(readbuf,115,2,false,100);
        basicdata.sfre= String.format("%.2f", fre);
        fre=PubCal.CalDouble(readbuf,117,2,false,100);
        basicdata.tfre= String.format("%.2f", fre);

        // Four PV inputs, each a 6-byte group of voltage, current and power. Input k starts at 119
        // + 6(k-1), so pv4 starts at 137.
        vol=PubCal.CalDouble(readbuf,119,2,false,10);
        basicdata.pv1vol= String.format("%.1f", vol);
       cur=PubCal.CalDouble(readbuf,121,2,true,10);
        basicdata.pv1cur= String.format("%.1f", cur);
        pow=PubCal.CalDouble(readbuf,123,2,true,1);
        basicdata.pv1power= String.format("%.0f", pow);
        vol=PubCal.CalDouble(readbuf,125,2,false,10);
        basicdata.pv2vol= String.format("%.1f", vol);
        cur=PubCal.CalDouble(readbuf,127,2,true,10);
        basicdata.pv2cur= String.format("%.1f", cur);
        pow=PubCal.CalDouble(readbuf,129,2,true,1);
        basicdata.pv2power= String.format("%.0f", pow);
        vol=PubCal.CalDouble(readbuf,131,2,false,10);
        basicdata.pv3vol= String.format("%.1f", vol);
        cur=PubCal.CalDouble(readbuf,133,2,true,10);
        basicdata.pv3cur= String.format("%.1f", cur);
        pow=PubCal.CalDouble(readbuf,135,2,true,1);
        basicdata.pv3power= String.format("%.0f", pow);
        vol=PubCal.CalDouble(readbuf,137,2,false,10);
        basicdata.pv4vol= String.format("%.1f", vol);
        cur=PubCal.CalDouble(readbuf,139,2,true,10);
        basicdata.pv4cur= String.format("%.1f", cur);
        pow=PubCal.CalDouble(readbuf,141,2,true,1);
        basicdata.pv4power= String.format("%.0f", pow);

        // The timestamp is the local clock at the moment the reply is decoded, not a time carried
        // in the frame.
        Date now=new Date();
        SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        basicdata.updatetime = df.format(now);
    }
    /**
     * Each 16-bit word is padded to a 16-character binary string. Character i stands for bit
     * 15-i, so each table is indexed by bit number. For example, 0x0005 sets bits 2 and 0 and
     * gives "newfault1[2]-newfault1[0]": higher bits come first and names are joined with "-". If
     * no bit is set, the result is "".
     */
    private String GetError(int[] readbuf,int seek)
    {
        String  comtxt;
        String errstr;
        errstr="";
        int i;
        // With seek 17 from TransRunValue1, words are read at 17, 19, 21 and 23; the skip below
        // jumps over 25 and 27, and the last two words come from 29 and 31. Each table is tied to
        // its word by position, so inserting a word shifts every later table.
        long val=PubCal.CalInt(readbuf,seek,2);
        seek+=2;
        comtxt= Long.toBinaryString(val);
        for(i=comtxt.length();i<16;i++)
            comtxt="0"+comtxt;
        for(i=0;i<comtxt.length();i++)
        {
            if(comtxt.charAt(i)=='1')
            {
                if(errstr.equals(""))
                    errstr=PubCal.newfault1[15-i];
                else
                    errstr+="-"+PubCal.newfault1[15-i];
            }
        }

        // Names from this word are appended after all names from the first word, into the same
        // string: a first word of 0x0001 and a second of 0x8000 give "newfault1[0]-newfault2[15]".
        val=PubCal.CalInt(readbuf,seek,2);
        seek+=2;
        comtxt= Long.toBinaryString(val);
        for(i=comtxt.length();i<16;i++)
            comtxt="0"+comtxt;
        for(i=0;i<comtxt.length();i++)
        {
            if(comtxt.charAt(i)=='1')
            {
                if(errstr.equals(""))
                    errstr=PubCal.newfault2[15-i];
                else
                    errstr+="-"+PubCal.newfault2[15-i];
            }
        }

        val=PubCal.CalInt(readbuf,seek,2);
        seek+=2;
        comtxt= Long.toBinaryString(val);
        for(i=comtxt.length();i<16;i++)
            comtxt="0"+comtxt;
        for(i=0;i<comtxt.length();i++)
        {
            if(comtxt.charAt(i)=='1')
            {
                if(errstr.equals(""))
                    errstr=PubCal.newfault3[15-i];
                else
                    errstr+="-"+PubCal.newfault3[15-i];
            }
        }

        val=PubCal.CalInt(readbuf,seek,2);
        seek+=2;
        comtxt= Long.toBinaryString(val);
        for(i=comtxt.length();i<16;i++)
            comtxt="0"+comtxt;
        for(i=0;i<comtxt.length();i++)
        {
            if(comtxt.charAt(i)=='1')
            {
                if(errstr.equals(""))
                    errstr=PubCal.newfault4[15-i];
                else
                    errstr+="-"+PubCal.newfault4[15-i];
            }
        }

        seek+=4;  // skip two registers
        val=PubCal.CalInt(readbuf,seek,2);
        seek+=2;
        comtxt= Long.toBinaryString(val);
        for(i=comtxt.length();i<16;i++)
            comtxt="0"+comtxt;
        for(i=0;i<comtxt.length();i++)
        {
            if(comtxt.charAt(i)=='1')
            {
                if(errstr.equals(""))
                    errstr=PubCal.newfault7[15-i];
                else
                    errstr+="-"+PubCal.newfault7[15-i];
            }
        }

        val=PubCal.CalInt(readbuf,seek,2);
        comtxt= Long.toBinaryString(val);
        for(i=comtxt.length();i<16;i++)
            comtxt="0"+comtxt;
        for(i=0;i<comtxt.length();i++)
        {
            if(comtxt.charAt(i)=='1')
            {
                if(errstr.equals(""))
                    errstr=PubCal.newfault8[15-i];
                else
                    errstr+="-"+PubCal.newfault8[15-i];
            }
        }
        return errstr;
    }

    /**
     * Queues a function-3 read of a fixed-size block that starts at register type. ilen is the
     * expected payload in bytes, twice the register count that TransReadMsg sends. Nothing is
     * transmitted here.
     */
    public void ReadValue(int type)
    {
        MsgQueue msg=new MsgQueue();
        msg.iaddr=type;
        msg.cmd=3;
        msg.bdata=null;
        msg.bread=true;
        // Each case fixes the byte count that GetTransReadMsg later requires in reply byte 2. For
        // example, 30450 expects 50 bytes, which is requested as 25 registers.
        switch(type)
        {
            case 20000:
                msg.ilen=12;
                break;
            case 30200:
                msg.ilen=24;
                break;
            case 30000:
                msg.ilen=32;
                break;
            case 30250:
                msg.ilen=20;
                break;
            case 30300:
                msg.ilen=20;
                break;
            case 30450:
                msg.ilen=50;
                break;

            case 30400:
                msg.ilen=22;
                break;
            case 30550:
                msg.ilen=14;
                break;
            case 30600:
                msg.ilen=8;
                break;
            default:
                // An unknown address still queues a request, for zero registers.
                msg.ilen=0;
                break;
        }
        PushMsg(msg);
    }
    /**
     * For blocks 30200 to 30600, value holds the fields joined with "_", in the same order and
     * scaling that GetTransReadMsg produces for that address. Each field becomes one big-endian
     * 16-bit word, high byte first, except the 32-bit fields of 30450 and 30600. Integer.parseInt
     * and Double.parseDouble throw NumberFormatException on a bad field, which happens before
     * anything is queued.
     */
    public void SetExpValue(int type,String value)
    {
        MsgQueue msg=new MsgQueue();
        msg.iaddr=type;
        msg.bread=false;
        // Six integer fields, written as six registers with function 16.
        if(type==20000)
        {
            msg.cmd=16;
            msg.ilen=12;
            msg.bdata=new byte[12];

            int index=0;
            String[] vals=value.split("_");
            if(vals.length==6)
            {
                int temp;
                for(String val:vals)
                {
                    temp=Integer.parseInt(val);
                    // temp/256 and temp%256 give the high and low byte: 1234 becomes 0x04 and
                    // 0xD2.
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }
            }
        }
        else if(type>=30000&&type<=30017)
        {
            // Addresses 30000 to 30017 take one value each and use function 6, which writes a
            // single register: 2 data bytes and no byte count.
            msg.cmd=6;
            msg.ilen=2;
            msg.bdata=new byte[2];
            int temp= Integer.parseInt(value);
            msg.bdata[0]=(byte)(temp/256);
            msg.bdata[1]=(byte)(temp%256);
        }
        else if(type==30200)
        {
            // Twelve fields, one word each. Fields 1 and 3 are integers; fields 2, 4 to 6, 9 and
            // 10 are scaled by 10; fields 7, 8, 11 and 12 are scaled by 100. This matches the %d,
            // %.1f and %.2f pattern of the 30200 read.
            msg.bdata=new byte[24];
            msg.cmd=16;
            msg.ilen=24;
            int index=0;
            int temp;
            int num=0;
            String[] vals=value.split("_");
            for(String val:vals)
            {
                num++;
                if(num==1||num==3)
                {
                    temp=Integer.parseInt(val);
                }
                else if(num==2||num==4||num==5||num==6||num==9||num==10)
                {
                    temp=(int)(Double.parseDouble(val)*10);
                }
                else
                {
                    // Math.round keeps a typed 0.29 as 29. 0.29*100 is 28.999999999999996 in
                    // double, so truncating it would give 28.
                    temp=(int)Math.round(Double.parseDouble(val)*100);
                }
                msg.bdata[index++]=(byte)(temp/256);
                msg.bdata[index++]=(byte)(temp%256);
            }
        }
        else if(type==30250)
        {
            msg.bdata=new byte[20];
            msg.ilen=20;
            int temp;
            String vals[]=value.split("_");
            // A wrong field count returns before PushMsg, so nothing is queued.
            if(vals.length!=14)
                return;
            msg.cmd=16;
            int num=0;
            int status=0;
            int index=0;
            for(String val:vals)
            {
                num++;
                if(num==1)
                {
                    // Fields 1 to 5 are 0/1 flags packed into one word as bits 0 to 4, field 1
                    // lowest. Only the value 1 sets a bit, so "1_0_1_0_0" gives 1 + 4 = 5.
                    status=Integer.parseInt(val);
                    if(status==1) status=1;
                    else status=0;
                }
                else if(num==2)
                {
                    if(Integer.parseInt(val)==1) status+=2;
                }
                else if(num==3)
                {
                    if(Integer.parseInt(val)==1) status+=4;
                }
                else if(num==4)
                {
                    if(Integer.parseInt(val)==1) status+=8;
                }
                else if(num==5)
                {
                    if(Integer.parseInt(val)==1) status+=16;
                    // The packed flags are written once field 5 is reached and take bytes 0 and 1.
                    // The high byte is always 0 because only bits 0 to 4 can be set.
                    msg.bdata[index++]=0;
                    msg.bdata[index++]=(byte)status;
                    continue;
                }
                else if(num==6||num==8||num==10||num==12||num==14)
                {
                    // The nine remaining fields alternate. Even-numbered fields are scaled by 10;
                    // odd-numbered fields are divided by 10 and truncated, so both 3500 and 3505
                    // are sent as 350. The 30250 read multiplies those words by 10 again.
                    temp=(int)(Double.parseDouble(val)*10);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }
                else if(num==7||num==9||num==11||num==13)
                {
                    temp=(int)(Double.parseDouble(val)/10);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }

            }
        }
        else if(type==30300)
        {
            // Same flag packing and 14-field shape as 30250, but fields 6, 8, 10 and 12 are scaled
            // by 100 with rounding and field 14 by 10. This matches the %.2f and %.1f fields of
            // the 30300 read.
            msg.bdata=new byte[20];
            msg.ilen=20;
            int temp;
            String vals[]=value.split("_");
            if(vals.length!=14)
                return;
            msg.cmd=16;
            int num=0;
            int status=0;
            int index=0;
            for(String val:vals)
            {
                num++;
                if(num==1)
                {
                    status=Integer.parseInt(val);
                    if(status==1) status=1;
                    else status=0;
                }
                else if(num==2)
                {
                    if(Integer.parseInt(val)==1) status+=2;
                }
                else if(num==3)
                {
                    if(Integer.parseInt(val)==1) status+=4;
                }
                else if(num==4)
                {
                    if(Integer.parseInt(val)==1) status+=8;
                }
                else if(num==5)
                {
                    if(Integer.parseInt(val)==1) status+=16;
                    msg.bdata[index++]=0;
                    msg.bdata[index++]=(byte)status;
                    continue;
                }
                else if(num==6||num==8||num==10||num==12)
                {
                    temp=(int)Math.round(Double.parseDouble(val)*100);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }
                else if(num==7||num==9||num==11||num==13)
                {
                    temp=(int)(Double.parseDouble(val)/10);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }
                else if(num==14)
                {
                    temp=(int)(Double.parseDouble(val)*10);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }


            }
        }
        else if(type==30400)
        {
            // Eleven fields, one word each, 22 bytes in all.
            msg.bdata=new byte[22];
            msg.ilen=22;
            int temp;
            String vals[]=value.split("_");
            if(vals.length!=11)
                return;
            msg.cmd=16;
            int num=0;
            int index=0;
            for(String val:vals)
            {
                num++;
                if(num==1||num==2||num==11)
                {
                    temp=Integer.parseInt(val);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }
                else if(num==3)
                {
                    // Field 3 is divided by 10 here and multiplied by 10 when read, so a value
                    // read back is always a multiple of 10.
                    temp=(int)(Double.parseDouble(val)/10);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }
                else if(num==4||num==6||num==7||num==9)
                {
                    temp=(int)Math.round(Double.parseDouble(val)*100);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }
                else if(num==5||num==8||num==10)
                {
                    temp=(int)(Double.parseDouble(val)*10);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }
            }
        }
        else if(type==30450)
        {
            // Twenty-four fields fill 25 words because field 3 takes two.
            msg.bdata=new byte[50];
            msg.ilen=50;
            String vals[]=value.split("_");
            if(vals.length!=24)
                return;
            msg.cmd=16;

            int num=0;
            int temp;
            int index=0;
            for(String val:vals)
            {
                num++;
                if(num==1||num==14||num==15||num==16)
                {
                    temp=Integer.parseInt(val);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }
                else if(num==2||num==6||num==8||num==10||num==12||num==18||num==20||num==22||num==24)
                {
                    // The 0xFFFF mask turns a negative scaled value into its 16-bit two's
                    // complement: -2.5 becomes -25, then 65511, sent as 0xFF 0xE7. The masked
                    // fields are exactly those that the 30450 read decodes with true as
                    // CalDouble's fourth argument.
                    temp=(int)(Double.parseDouble(val)*10)&0xFFFF;
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }
                else if(num==3)
                {
                    // Field 3 is a 32-bit integer sent as two words, high word first: 70000 splits
                    // into 1 and 4464, giving bytes 0x00 0x01 0x11 0x70. The masks also carry
                    // negatives: -100 becomes 0xFFFF and 0xFF9C.
                    temp=Integer.parseInt(val);
                    int t1=(temp>>16)&0xFFFF;
                    int t2=temp&0xFFFF;
                    msg.bdata[index++]=(byte)(t1/256);
                    msg.bdata[index++]=(byte)(t1%256);
                    msg.bdata[index++]=(byte)(t2/256);
                    msg.bdata[index++]=(byte)(t2%256);
                }
                else
                {
                    temp=(int)(Double.parseDouble(val)*10);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }

            }
        }
        else if(type==30550)
        {
            // Seven fields: 1 and 6 are integers, and the rest are scaled by 10.
            msg.bdata=new byte[14];
            msg.ilen=14;
            String vals[]=value.split("_");
            if(vals.length!=7)
                return;
            msg.cmd=16;

            int num=0;
            int temp;
            int index=0;
            for(String val:vals)
            {
                num++;
                if(num==1||num==6)
                {
                    temp=Integer.parseInt(val);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }
                else
                {
                    temp=(int)(Double.parseDouble(val)*10);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }
            }
        }
        else if(type==30600)
        {
            // Three fields over four words: an integer, a 32-bit value and a value scaled by 10.
            msg.bdata=new byte[8];
            msg.ilen=8;
            String vals[]=value.split("_");
            if(vals.length!=3)
                return;
            msg.cmd=16;

            int num=0;
            int temp;
            int index=0;
            for(String val:vals)
            {
                num++;
                if(num==1)
                {
                    temp=Integer.parseInt(val);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }
                else  if(num==2)
                {
                    // The 32-bit field is parsed as a double and truncated to int, so "1500.9" is
                    // sent as 1500. It is then split into words the same way as field 3 of 30450.
                    temp=(int)(Double.parseDouble(val));
                    int t1=(temp>>16)&0xFFFF;
                    int t2=temp&0xFFFF;
                    msg.bdata[index++]=(byte)(t1/256);
                    msg.bdata[index++]=(byte)(t1%256);
                    msg.bdata[index++]=(byte)(t2/256);
                    msg.bdata[index++]=(byte)(t2%256);
                }
                else
                {
                    temp=(int)(Double.parseDouble(val)*10);
                    msg.bdata[index++]=(byte)(temp/256);
                    msg.bdata[index++]=(byte)(temp%256);
                }

            }
        }

        // Every branch that does not return early queues its message here.
        PushMsg(msg);
    }


    /**
     * Both methods synchronize on this instance, so one thread can queue while another drains
     * entries in FIFO order.
     */
    public synchronized void PushMsg(MsgQueue msg)
    {
        que.add(msg);
    }
    public synchronized MsgQueue PopMsg()
    {
        // LinkedList.poll returns null when the queue is empty.
        return que.poll();
    }

    /**
     * Serializes a function-3 read into 8 bytes: address, function, start register high and low,
     * register count high and low, then the CRC. For ReadValue(30450) the first six bytes are
     * comaddr, 0x03, 0x76, 0xF2, 0x00, 0x19. Other function codes return null.
     */
    public byte[] TransReadMsg(MsgQueue msg) {
        if(msg.cmd==3)
        {
            byte[] sendbuf=new byte[8];

            sendbuf[0]=comaddr;
            sendbuf[1]=(byte)msg.cmd;
            sendbuf[2]= (byte)(msg.iaddr/256);
            sendbuf[3]= (byte)(msg.iaddr%256);
            int temp=msg.ilen/2;
            sendbuf[4]= (byte)(temp/256);
            sendbuf[5]= (byte)(temp%256);

            crc16(6,sendbuf);
            return sendbuf;
        }

        return null;
    }
    /**
     * Serializes a write. Functions 16 and 6 each get their own layout, and other codes return
     * null. msg.bdata must hold at least ilen bytes, or arraycopy throws.
     */
    public byte[] TransMsg(MsgQueue msg)
    {
        if(msg.cmd==16)
        {
            // A function-16 frame has a 7-byte header (address, function, start register, register
            // count, byte count), then ilen data bytes, then 2 CRC bytes. The 8-byte 30600 write
            // gives a 17-byte frame.
            byte[] sendbuf=new byte[msg.ilen+9];

            sendbuf[0]=comaddr;
            sendbuf[1]=(byte)msg.cmd;
            sendbuf[2]= (byte)(msg.iaddr/256);
            sendbuf[3]= (byte)(msg.iaddr%256);
            int temp=msg.ilen/2;
            sendbuf[4]= (byte)(temp/256);
            sendbuf[5]= (byte)(temp%256);
            // The byte count must fit in one byte; the largest block built here is 50.
            sendbuf[6]= (byte) msg.ilen;
            System.arraycopy(msg.bdata,0,sendbuf,7,msg.ilen);

            crc16(7+msg.ilen,sendbuf);
            return sendbuf;
        }
        else if(msg.cmd==6)
        {
            // A function-6 frame holds the address, function, register, the 2 value bytes and the
            // CRC, 8 bytes for ilen 2; no count fields are sent.
            byte[] sendbuf=new byte[msg.ilen+6];

            sendbuf[0]=comaddr;
            sendbuf[1]=(byte)msg.cmd;
            sendbuf[2]= (byte)(msg.iaddr/256);
            sendbuf[3]= (byte)(msg.iaddr%256);
            System.arraycopy(msg.bdata,0,sendbuf,4,msg.ilen);

            crc16(4+msg.ilen,sendbuf);
            return sendbuf;
        }
        return null;
    }
    /**
     * Decodes the reply to a queued read into the "_"-joined field string that SetExpValue accepts
     * for the same address. It returns "" for an exception reply, for a byte count that differs
     * from msg.ilen, or for an address with no case.
     */
    public String GetTransReadMsg(byte[] readbuf,MsgQueue msg)
    {
        // (byte)131 is 0x83, function 3 with the high bit set, which Modbus uses to mark an
        // exception reply.
        if(readbuf[1]==(byte)131) return "";
        // readbuf[2] is a signed byte compared with an int. It matches for counts up to 127, which
        // covers every ilen that ReadValue sets.
        if(readbuf[2]!=msg.ilen) return "";
        int[] databuf=new int[readbuf.length];
        for(int i=0;i<readbuf.length;i++) {
            databuf[i] = readbuf[i] & 255;
        }

        String errstr="";
        long val;
        switch(msg.iaddr)
        {
            // Block 20000 is formatted entirely by PubCal.GetSyratraNewTime.
            case 20000:
                errstr=PubCal.GetSyratraNewTime(databuf,3);
                break;
            case 30200:
                errstr+= String.format("%d_", PubCal.CalInt(databuf,3,2));
                errstr+=String.format("%.1f_", PubCal.CalDouble(databuf,5,2,false,10));
                errstr+=String.format("%d_", PubCal.CalInt(databuf,7,2));
                errstr+=String.format("%.1f_", PubCal.CalDouble(databuf,9,2,false,10));
                errstr+=String.format("%.1f_", PubCal.CalDouble(databuf,11,2,false,10));
                errstr+=String.format("%.1f_", PubCal.CalDouble(databuf,13,2,false,10));
                errstr+=String.format("%.2f_", PubCal.CalDouble(databuf,15,2,false,100));
                errstr+=String.format("%.2f_", PubCal.CalDouble(databuf,17,2,false,100));
                errstr+=String.format("%.1f_", PubCal.CalDouble(databuf,19,2,false,10));
                errstr+=String.format("%.1f_", PubCal.CalDouble(databuf,21,2,false,10));
                errstr+=String.format("%.2f_", PubCal.CalDouble(databuf,23,2,false,100));
                errstr+=String.format("%.2f", PubCal.CalDouble(databuf,25,2,false,100));
                break;
            case 30000:
                // Sixteen registers: the loop reads offsets 3 to 31 for 15 values, offset 33 gives
                // the 16th, and two literal zeros end the string, 18 fields in all.
                int seek=3;
                for(int i=0;i<15;i++)
                {
                    val= PubCal.CalInt(databuf,seek,2);
                    seek+=2;
                    errstr+=String.format("%d_", val);
                }
                val= PubCal.CalInt(databuf,33,2);
                errstr+=String.format("%d_0_0", val);
                break;
            case 30250:
                // The flag word is unpacked lowest bit first into five 0/1 fields, the reverse of
                // SetExpValue's packing: a word of 5 gives "1_0_1_0_0_".
                val= PubCal.CalInt(databuf,3,2);
                if(val%2==1) errstr+="1_";
                else errstr+="0_";
                val= val>>1;
                if(val%2==1) errstr+="1_";
                else errstr+="0_";
                val= val>>1;
                if(val%2==1) errstr+="1_";
                else errstr+="0_";
                val= val>>1;
                if(val%2==1) errstr+="1_";
                else errstr+="0_";
                val= val>>1;
                if(val%2==1) errstr+="1_";
                else errstr+="0_";
                // The words at 7, 11, 15 and 19 are stored divided by 10 and shown multiplied
                // back, so a stored 350 reads as "3500".
                val=PubCal.CalInt(databuf,7,2);
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,5,2,false,10));
                errstr+=String.format("%d_",val*10);
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,9,2,false,10));
                val=PubCal.CalInt(databuf,11,2);
                errstr+=String.format("%d_",val*10);
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,13,2,false,10));
                val=PubCal.CalInt(databuf,15,2);
                errstr+=String.format("%d_",val*10);
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,17,2,false,10));
                val=PubCal.CalInt(databuf,19,2);
                errstr+=String.format("%d_",val*10);
                errstr+=String.format("%.1f",PubCal.CalDouble(databuf,21,2,false,10));
                break;
            case 30300:
                val= PubCal.CalInt(databuf,3,2);
                if(val%2==1) errstr+="1_";
                else errstr+="0_";
                val= val>>1;
                if(val%2==1) errstr+="1_";
                else errstr+="0_";
                val= val>>1;
                if(val%2==1) errstr+="1_";
                else errstr+="0_";
                val= val>>1;
                if(val%2==1) errstr+="1_";
                else errstr+="0_";
                val= val>>1;
                if(val%2==1) errstr+="1_";
                else errstr+="0_";
                // Same as 30250, except that the words at 5, 9, 13 and 17 use two decimals and the
                // last word uses one.
                errstr+=String.format("%.2f_",PubCal.CalDouble(databuf,5,2,false,100));
                val=PubCal.CalInt(databuf,7,2);
                errstr+=String.format("%d_",val*10);
                errstr+=String.format("%.2f_",PubCal.CalDouble(databuf,9,2,false,100));
                val=PubCal.CalInt(databuf,11,2);
                errstr+=String.format("%d_",val*10);
                errstr+=String.format("%.2f_",PubCal.CalDouble(databuf,13,2,false,100));
                val=PubCal.CalInt(databuf,15,2);
                errstr+=String.format("%d_",val*10);
                errstr+=String.format("%.2f_",PubCal.CalDouble(databuf,17,2,false,100));
                val=PubCal.CalInt(databuf,19,2);
                errstr+=String.format("%d_",val*10);
                errstr+=String.format("%.1f",PubCal.CalDouble(databuf,21,2,false,10));
                break;
            case 30450:
                // Each field here is the inverse of the matching SetExpValue 30450 step. Offset 7
                // is the 4-byte field 3, so every later offset is one register further on.
                errstr+=String.format("%d_",PubCal.CalInt(databuf,3,2));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,5,2,true,10));
                errstr+=String.format("%.0f_",PubCal.CalDouble(databuf,7,4,true,1));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,11,2,false,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,13,2,false,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,15,2,true,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,17,2,false,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,19,2,true,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,21,2,false,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,23,2,true,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,25,2,false,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,27,2,true,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,29,2,false,10));
                errstr+=String.format("%d_",PubCal.CalInt(databuf,31,2));
                errstr+=String.format("%.0f_",PubCal.CalDouble(databuf,33,2,false,1));
                errstr+=String.format("%.0f_",PubCal.CalDouble(databuf,35,2,false,1));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,37,2,false,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,39,2,true,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,41,2,false,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,43,2,true,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,45,2,false,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,47,2,true,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,49,2,false,10));
                errstr+=String.format("%.1f",PubCal.CalDouble(databuf,51,2,true,10));
                break;

            case 30400:

                errstr+=String.format("%d_",PubCal.CalInt(databuf,3,2));
                errstr+=String.format("%d_",PubCal.CalInt(databuf,5,2));
                errstr+=String.format("%d_",PubCal.CalInt(databuf,7,2)*10);
                errstr+=String.format("%.2f_",PubCal.CalDouble(databuf,9,2,false,100));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,11,2,false,10));
                errstr+=String.format("%.2f_",PubCal.CalDouble(databuf,13,2,false,100));
                errstr+=String.format("%.2f_",PubCal.CalDouble(databuf,15,2,false,100));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,17,2,false,10));
                errstr+=String.format("%.2f_",PubCal.CalDouble(databuf,19,2,false,100));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,21,2,false,10));
                errstr+=String.format("%d",PubCal.CalInt(databuf,23,2));
                break;
            case 30550:
                // The fields at 3 and 13 are raw integers and the rest are one-decimal values,
                // matching the 30550 write.
                errstr+=String.format("%d_",PubCal.CalInt(databuf,3,2));

                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,5,2,false,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,7,2,false,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,9,2,false,10));
                errstr+=String.format("%.1f_",PubCal.CalDouble(databuf,11,2,false,10));
                errstr+=String.format("%d_",PubCal.CalInt(databuf,13,2));
                errstr+=String.format("%.1f",PubCal.CalDouble(databuf,15,2,false,10));
                break;
            case 30600:
                // Offset 5 spans 4 bytes, so the last field starts at 9.
                errstr+=String.format("%d_",PubCal.CalInt(databuf,3,2));
                errstr+=String.format("%.0f_",PubCal.CalDouble(databuf,5,4,true,1));
                errstr+=String.format("%.1f",PubCal.CalDouble(databuf,9,2,false,10));
                break;
            default:
                // An address with no case clears msg.ilen and returns "".
                msg.ilen=0;
                break;
        }

        return errstr;
    }
    /**
     * Accepts a write reply by its function code only; the echoed register, the count and the CRC
     * are not compared. A Modbus exception reply carries the function code plus 0x80 (144 or 134),
     * so it gives false, as does a message that is neither 16 nor 6.
     */
    public boolean GetTransWriteMsg(byte[] readbuf,MsgQueue msg)
    {
        if(msg.cmd==16)
        {
            if(readbuf[1]==16)
                return true;
            else
                return false;
        }
        else if(msg.cmd==6)
        {
            if(readbuf[1]==6)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Computes CRC-16/MODBUS: start at 0xFFFF, XOR in each byte, then shift right 8 times, XORing
     * 0xA001 (the reflected form of 0x8005) whenever the bit shifted out is 1. It covers buf[0] to
     * buf[count-1] and writes into buf[count] and buf[count+1], so the buffer needs two spare
     * bytes after the data.
     */
    public static void crc16(int count, byte[] buf)
    {
        int crc16 = 0xFFFF;
        int cc = 0xA001;
        for(int i = 0; i < count; i++)
        {
            crc16 ^= buf[i]&0xFF;
            for(int m = 0; m < 8; m++)
            {
                if( (crc16&1) == 1 )
                {
                    crc16 >>= 1;
                    crc16 ^= cc;
                }
                else
                    crc16 >>= 1;
            }
        }
        // The low byte goes first, which is the order Modbus RTU uses for the CRC.
        buf[count]=(byte)(crc16&0xFF);
        buf[count+1]=(byte)(crc16>>8);
    }

    /**
     * Same CRC as crc16, but returned instead of written. The short holds the high byte in its
     * upper 8 bits. To compare it with a received frame, rebuild the frame's CRC as
     * buf[count+1]*256 + buf[count] from unsigned bytes.
     */
    public static short checkcrc16(int count,byte[] buf)
    {
        int crc16 = 0xFFFF;
        int cc = 0xA001;

        for(int i = 0; i<count; i++)
        {
            crc16 ^= buf[i]&0xFF;
            for(int m = 0; m < 8; m++)
            {
                if( (crc16&1) == 1 )
                {
                    crc16 >>= 1;
                    crc16 ^= cc;
                }
                else
                    crc16 >>= 1;
            }
        }
        short tmpcrc,crc1,crc2;
        crc2=(short)(crc16&0xFF);
        // The byte cast sign-extends the high byte, but crc1*256 + crc2 cast to short still has
        // the bit pattern high<<8 | low. For example, high 0xC5 gives -59*256 + low, which is
        // 0xC5xx as a short.
        crc1=(byte)(crc16>>8);
        tmpcrc=(short)(crc1*256+crc2);
        return tmpcrc;
    }

}
