/*
 * Builds Modbus RTU request frames for a storage inverter and turns its replies into display
 * strings. ReadValue and SetExpValue describe a request as a MsgQueue entry and queue it through
 * the synchronized PushMsg. A consumer takes entries with PopMsg, converts each to bytes with
 * TransReadMsg (function 0x03) or TransMsg (0x10 or 0x06), and checks the reply with
 * GetTransReadMsg or GetTransWriteMsg. Separately, TransInfo decodes block-read replies by their
 * byte count and fills the shared basicdata object with identity, live values, energy totals and
 * fault text. Only TransId1 creates basicdata, so a 0xe0 block must be decoded first unless the
 * field is assigned from outside.
 */
package app.syratra.ess.local;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class SyratraStorage {
	/**
	 * Created lazily by TransId1 and then updated field by field by every decoder. Values from one
	 * block stay until a later block overwrites them, so the object mixes data from several
	 * replies.
	 */
	public SyratraStorageData basicdata;
	/**
	 * Zero selects one register layout; any other value selects the alternative. ReadValue,
	 * SetExpValue and GetTransReadMsg all consult it, and TransId1 copies it into basicdata.
	 */
	public int stostyle;
	
	/**
	 * FIFO of pending requests. PushMsg and PopMsg lock on this object, but the field is public,
	 * so direct use of it bypasses that lock.
	 */
	public Queue<MsgQueue> que=new LinkedList<MsgQueue>();
	/**
	 * Slave address written into byte 0 of every frame that TransReadMsg and TransMsg build.
	 */
	public byte comaddr=1;
	public byte[] sea_module={-86, 85, 1, 0, 0, -2, 21, 0, 0, 2, 19};
	public byte[] re_id1={1, 3, 39, 16, 0, 112, 79, 95};
	public byte[] re_id2={1, 3, 39, -128, 0, 70, -49, 100};
	public byte[] re_data1={1, 3, 42, -8, 0, 76, -51, -42};
	public byte[] re_data2={1, 3, 54, -80, 0, 27, 11, -82};
	public byte[] re_data3={1, 3, 42, -8, 0, 114, 76, 6};
	
	public SyratraStorage() {
	}
	
	/**
	 * Decodes a read-function reply. The signed bytes are first copied into 0..255 ints so that
	 * offsets and arithmetic see unsigned values. It returns false only for null or short input, a
	 * wrong function code, or a byte count larger than the frame. An unrecognised byte count still
	 * returns true but changes nothing. The trailing CRC is neither required nor checked here.
	 */
	public boolean TransInfo(byte[] frame) {
		// At least address, function code and byte count must be present before index 2 is read.
		if(frame==null||frame.length<3) return false;
		int alen=frame.length;
		int[] aRxInfo=new int[alen];
		// Masking turns a negative byte into its unsigned value, e.g. -86 becomes 170.
		for (int i=0;i<alen;i++) aRxInfo[i]=frame[i] & 0xFF;
		// Any other function code is rejected, including a Modbus exception reply, which carries
		// the function code with its high bit set.
		if(aRxInfo[1]!=0x03) return false;
		// The payload starts at index 3 and must fit in the frame. For example, 0x98 (152 bytes)
		// needs at least 155 entries; the two CRC bytes after the payload are not required by this
		// check.
		if(alen<3+aRxInfo[2]) return false;
		// the byte count of the read response identifies which block was returned
		switch(aRxInfo[2]){
			// 0xe0 is 224 bytes, or 112 registers.
			case 0xe0:
				TransId1(aRxInfo);
				break;
			case 0x8c:
				TransId2(aRxInfo);
				break;
			// 0x98 is 152 bytes; TransRunValue1 and GetError read no further than index 142.
			case 0x98:
				TransRunValue1(aRxInfo);
				break;
			case 0x36:
				TransRunValue2(aRxInfo);
				break;
			// 0xe4 is 228 bytes. TransRunValue3 reads up to index 230, which is the last payload
			// byte.
			case 0xe4:
				TransRunValue3(aRxInfo);
				break;
		}
		return true;
	}
	/**
	 * Replaces every zero in the array with 32 (a space) so that trim removes the padding. For
	 * example, codes A,B,0,0 become "AB  " and then "AB". It then reads two 32-character fields at
	 * indexes 3 and 35. The array passed in is changed in place.
	 */
	void TransId1(int[] aRxInfo) {
		// Created only on the first identity reply; later calls reuse the same object, so values
		// from other blocks survive.
		if(basicdata==null) basicdata=new SyratraStorageData();
		basicdata.stostyle=stostyle;
		for (int j = 0; j<aRxInfo.length; j++) {
			if(aRxInfo[j]==0) aRxInfo[j]=32;
		}
		// This uses the String(int[] codePoints, offset, count) constructor, so each 0..255 value
		// becomes the character with that code point.
		String modulename=new String(aRxInfo, 3, 32);
		basicdata.modulename=modulename.trim();

		String sn=new String(aRxInfo, 35, 32);
		basicdata.sn=sn.trim();
	}
	/**
	 * Each version is a big-endian 16-bit word divided by 100. For example, bytes 0x01,0x2C give
	 * 300, formatted as "V3.00". The words sit at indexes 131..142, the last twelve bytes of the
	 * 140-byte payload. basicdata must already exist.
	 */
	void TransId2(int[] aRxInfo) {
		double ver=(aRxInfo[131]*0x100+aRxInfo[132])/100.0;
		basicdata.invm_ver=String.format("V%.2f",ver);
		ver=(aRxInfo[133]*0x100+aRxInfo[134])/100.0;
		basicdata.invs_ver=String.format("V%.2f",ver);
		ver=(aRxInfo[135]*0x100+aRxInfo[136])/100.0;
		basicdata.hmi_ver=String.format("V%.2f",ver);
		ver=(aRxInfo[137]*0x100+aRxInfo[138])/100.0;
		basicdata.bmsm_ver=String.format("V%.2f",ver);
		ver=(aRxInfo[139]*0x100+aRxInfo[140])/100.0;
		basicdata.bmss_ver=String.format("V%.2f",ver);
		ver=(aRxInfo[141]*0x100+aRxInfo[142])/100.0;
		basicdata.pro_ver=String.format("V%.2f",ver);
	}
	/**
	 * Reads consecutive two-byte fields at odd offsets from 3 to 58, then status words from 83.
	 * The true/false argument varies per field. The last argument always tracks the printed
	 * decimals: 10 goes with %.1f, 100 with %.2f and 1 with %.0f. The words between indexes 59 and
	 * 82 and between 87 and 114 are not decoded.
	 */
	private void TransRunValue1(int[] aRxInfo) {
		double value=PubCal.CalDouble(aRxInfo,3,2,true,10);
		basicdata.pv1vol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,5,2,true,10);
		basicdata.pv1cur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,7,2,true,1);
		basicdata.pv1power=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,9,2,true,10);
		basicdata.pv2vol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,11,2,true,10);
		basicdata.pv2cur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,13,2,true,1);
		basicdata.pv2power=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,15,2,false,10);
		basicdata.gridvol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,17,2,true,10);
		basicdata.invcur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,19,2,true,1);
		basicdata.invpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,21,2,false,100);
		basicdata.gridfre=String.format("%.2f",value);
		value=PubCal.CalDouble(aRxInfo,23,2,true,10);
		basicdata.epsvol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,25,2,true,10);
		basicdata.epscur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,27,2,false,1);
		basicdata.epspower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,29,2,false,100);
		basicdata.epsfre=String.format("%.2f",value);
		value=PubCal.CalDouble(aRxInfo,31,2,true,1);
		basicdata.meterpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,33,2,true,1);
		basicdata.loadpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,35,2,true,10);
		basicdata.inttemp=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,37,2,true,10);
		basicdata.chargertemp=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,39,2,true,10);
		basicdata.boosttemp=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,41,2,true,10);
		basicdata.invtemp=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,43,2,true,10);
		basicdata.batteryvol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,45,2,true,10);
		basicdata.batterycur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,47,2,true,1);
		basicdata.batterypower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,49,2,true,10);
		basicdata.bmsvol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,51,2,true,10);
		basicdata.bmscur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,53,2,true,10);
		basicdata.bmstemp=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,55,2, false,1);
		basicdata.soc=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,57,2, false,1);
		basicdata.soh=String.format("%.0f",value);
		
		// Status words are passed as raw integers to PubCal lookups that return text; cycletime
		// and ahnum are printed as plain integers.
		int value2=PubCal.CalInt(aRxInfo,83,2);
		basicdata.batterystatus=PubCal.GetSyratraStorageBatteryState(value2);
		value2=PubCal.CalInt(aRxInfo,85,2);
		basicdata.cycletime=String.format("%d",value2);
		value2=PubCal.CalInt(aRxInfo,115,2);
		basicdata.ahnum=String.format("%d",value2);
		value2=PubCal.CalInt(aRxInfo,117,2);
		basicdata.invstate=PubCal.GetSyratraStorageState(value2);
		value2=PubCal.CalInt(aRxInfo,119,2);
		basicdata.bmsstate=PubCal.GetSyratraStorageBmsState(value2);
		value2=PubCal.CalInt(aRxInfo,121,2);
		basicdata.meterstate=PubCal.GetSyratraStorageMeterState(value2);
		// The fault words start right after the state words at index 123; see GetError for the
		// exact word offsets.
		basicdata.alarm=GetError(aRxInfo,123);
	}
	/**
	 * Decodes nine total/today pairs: a four-byte total followed by a two-byte daily value. Each
	 * pair spans six bytes, so the pairs cover indexes 3..56, exactly the 54-byte payload. Every
	 * field uses false and 10, and is printed with one decimal.
	 */
	private void TransRunValue2(int[] aRxInfo) {
		double value=PubCal.CalDouble(aRxInfo,3,4,false,10);
		basicdata.pvtotalenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,7,2,false,10);
		basicdata.pvtodayenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,9,4,false,10);
		basicdata.chtotalenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,13,2,false,10);
		basicdata.chtodayenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,15,4,false,10);
		basicdata.dischtotalenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,19,2,false,10);
		basicdata.dischtodayenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,21,4,false,10);
		basicdata.feedintotalenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,25,2, false,10);
		basicdata.feedintodayenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,27,4, false,10);
		basicdata.consumtotalenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,31,2, false,10);
		basicdata.consumtodayenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,33,4, false,10);
		basicdata.outputtotalenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,37,2,false,10);
		basicdata.outputtodayenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,39,4, false,10);
		basicdata.inputtotalenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,43,2,false,10);
		basicdata.inputtodayenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,45,4, false,10);
		basicdata.loadtotalenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,49,2,false,10);
		basicdata.loadtodayenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,51,4, false,10);
		basicdata.epstotalenergy=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,55,2, false,10);
		basicdata.epstodayenergy=String.format("%.1f",value);
		// The timestamp comes from the local clock at decode time. It therefore marks when this
		// block arrived, not when the other blocks did.
		Date date=new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");            
		basicdata.updatetime=formatter.format(date);
	}
	/**
	 * Uses the same offsets as TransRunValue1 for indexes 3..14 and 35..124, but does not read
	 * 15..34. Instead, grid, inverter, EPS, meter and load values come from index 155 onward,
	 * grouped in consecutive words.
	 */
	private void TransRunValue3(int[] aRxInfo) {
		double value=PubCal.CalDouble(aRxInfo,3,2,true,10);
		basicdata.pv1vol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,5,2,true,10);
		basicdata.pv1cur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,7,2,true,1);
		basicdata.pv1power=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,9,2,true,10);
		basicdata.pv2vol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,11,2,true,10);
		basicdata.pv2cur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,13,2,true,1);
		basicdata.pv2power=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,35,2,true,10);
		basicdata.inttemp=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,37,2,true,10);
		basicdata.chargertemp=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,39,2,true,10);
		basicdata.boosttemp=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,41,2,true,10);
		basicdata.invtemp=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,43,2,true,10);
		basicdata.batteryvol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,45,2,true,10);
		basicdata.batterycur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,47,2,true,1);
		basicdata.batterypower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,49,2,true,10);
		basicdata.bmsvol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,51,2,true,10);
		basicdata.bmscur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,53,2,true,10);
		basicdata.bmstemp=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,55,2, false,1);
		basicdata.soc=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,57,2, false,1);
		basicdata.soh=String.format("%.0f",value);
		
		int value2=PubCal.CalInt(aRxInfo,83,2);
		basicdata.batterystatus=PubCal.GetSyratraStorageBatteryState(value2);
		value2=PubCal.CalInt(aRxInfo,85,2);
		basicdata.cycletime=String.format("%d",value2);
		value2=PubCal.CalInt(aRxInfo,115,2);
		basicdata.ahnum=String.format("%d",value2);
		value2=PubCal.CalInt(aRxInfo,117,2);
		basicdata.invstate=PubCal.GetSyratraStorageState(value2);
		value2=PubCal.CalInt(aRxInfo,119,2);
		basicdata.bmsstate=PubCal.GetSyratraStorageBmsState(value2);
		value2=PubCal.CalInt(aRxInfo,121,2);
		basicdata.meterstate=PubCal.GetSyratraStorageMeterState(value2);
		basicdata.alarm=GetError(aRxInfo,123);
		
		// Each quantity occupies three consecutive words. The first goes into the field that
		// TransRunValue1 also writes, so whichever block was decoded last wins.
		value=PubCal.CalDouble(aRxInfo,155,2,false,10);
		basicdata.gridvol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,157,2,false,10);
		basicdata.gridsvol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,159,2,false,10);
		basicdata.gridtvol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,161,2,true,10);
		basicdata.invcur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,163,2,true,10);
		basicdata.invscur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,165,2,true,10);
		basicdata.invtcur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,167,2,true,1);
		basicdata.invpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,169,2,true,1);
		basicdata.invspower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,171,2,true,1);
		basicdata.invtpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,173,2,false,100);
		basicdata.gridfre=String.format("%.2f",value);
		value=PubCal.CalDouble(aRxInfo,175,2,false,100);
		basicdata.gridsfre=String.format("%.2f",value);
		value=PubCal.CalDouble(aRxInfo,177,2,false,100);
		basicdata.gridtfre=String.format("%.2f",value);
		value=PubCal.CalDouble(aRxInfo,179,2,true,10);
		basicdata.epsvol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,181,2,true,10);
		basicdata.epssvol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,183,2,true,10);
		basicdata.epstvol=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,185,2,true,10);
		basicdata.epscur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,187,2,true,10);
		basicdata.epsscur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,189,2,true,10);
		basicdata.epstcur=String.format("%.1f",value);
		value=PubCal.CalDouble(aRxInfo,191,2, false,1);
		basicdata.epspower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,193,2, false,1);
		basicdata.epsspower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,195,2, false,1);
		basicdata.epstpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,197,2, false,100);
		basicdata.epsfre=String.format("%.2f",value);
		// Each meter or load group has four words: three single values, then the combined value.
		// For example, 199, 201 and 203 are followed by 205 for meterpower.
		value=PubCal.CalDouble(aRxInfo,199,2,true,1);
		basicdata.meterrpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,201,2, true,1);
		basicdata.meterspower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,203,2, true,1);
		basicdata.metertpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,205,2,true,1);
		basicdata.meterpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,207,2, true,1);
		basicdata.meter2rpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,209,2, true,1);
		basicdata.meter2spower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,211,2, true,1);
		basicdata.meter2tpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,213,2,true,1);
		basicdata.meter2power=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,215,2, true,1);
		basicdata.meter3rpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,217,2, true,1);
		basicdata.meter3spower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,219,2, true,1);
		basicdata.meter3tpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,221,2,true,1);
		basicdata.meter3power=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,223,2, true,1);
		basicdata.loadrpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,225,2, true,1);
		basicdata.loadspower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,227,2, true,1);
		basicdata.loadtpower=String.format("%.0f",value);
		value=PubCal.CalDouble(aRxInfo,229,2,true,1);
		basicdata.loadpower=String.format("%.0f",value);
	}
	// Joins the names of all set fault bits, separated by "-"
	private String GetError(int[] aRxInfo,int j) {
		String error="";
		String strval = Long.toBinaryString(PubCal.CalInt(aRxInfo,j,2));
		j+=2;
		// Long.toBinaryString drops leading zeros, so short strings are left-padded to keep the
		// k-to-bit mapping fixed.
		while(strval.length()<16) {
			strval="0"+strval;
		}
		for(int k=0;k<strval.length() ;k++) {
			if(strval.charAt(k)=='0') continue;
			// The separator is added only after the first name, so the result never starts with
			// "-".
			if(error.equals(""))
				error=PubCal.stofault1[15-k];
			else
				error+="-"+PubCal.stofault1[15-k];
		}
		strval = Long.toBinaryString(PubCal.CalInt(aRxInfo,j,2));
		j+=2;
		while(strval.length()<16) {
			strval="0"+strval;
		}
		for(int k=0;k<strval.length() ;k++) {
			if(strval.charAt(k)=='0') continue;
			if(error.equals(""))
				error=PubCal.stofault2[15-k];
			else
				error+="-"+PubCal.stofault2[15-k];
		}
		
		// Jumps over four words (8 bytes) between the second and third fault words; those words
		// are not decoded.
		j+=8;
		strval = Long.toBinaryString(PubCal.CalInt(aRxInfo,j,2));
		j+=2;
		while(strval.length()<16) {
			strval="0"+strval;
		}
		for(int k=0;k<strval.length() ;k++) {
			if(strval.charAt(k)=='0') continue;
			if(error.equals(""))
				error=PubCal.stofault7[15-k];
			else
				error+="-"+PubCal.stofault7[15-k];
		}
		
		strval = Long.toBinaryString(PubCal.CalInt(aRxInfo,j,2));
		j+=2;
		while(strval.length()<16) {
			strval="0"+strval;
		}
		for(int k=0;k<strval.length() ;k++) {
			if(strval.charAt(k)=='0') continue;
			if(error.equals(""))
				error=PubCal.stofault8[15-k];
			else
				error+="-"+PubCal.stofault8[15-k];
		}
		
		strval = Long.toBinaryString(PubCal.CalInt(aRxInfo,j,2));
		j+=2;
		while(strval.length()<16) {
			strval="0"+strval;
		}
		for(int k=0;k<strval.length() ;k++) {
			if(strval.charAt(k)=='0') continue;
			if(error.equals(""))
				error=PubCal.stofault9[15-k];
			else
				error+="-"+PubCal.stofault9[15-k];
		}
		
		strval = Long.toBinaryString(PubCal.CalInt(aRxInfo,j,2));
		j+=2;
		while(strval.length()<16) {
			strval="0"+strval;
		}
		for(int k=0;k<strval.length() ;k++) {
			if(strval.charAt(k)=='0') continue;
			if(error.equals(""))
				error=PubCal.stofault10[15-k];
			else
				error+="-"+PubCal.stofault10[15-k];
		}
		
		return error;
	}
	/**
	 * Queues a function 0x03 read starting at register iaddr. ilen is in bytes, twice the register
	 * count, and TransReadMsg halves it again. GetTransReadMsg rejects a reply whose byte count
	 * differs from ilen, so each value here must equal the device's reply size. An unlisted
	 * address gets ilen 0, which encodes a zero-register read.
	 */
	public void ReadValue(int iaddr) {
		MsgQueue msg=new MsgQueue();
		msg.iaddr=iaddr;
		msg.cmd=0x03;
		msg.bdata=null;
		msg.bread=true;
		switch(iaddr) {
			case 20000:
			case 21000:
				msg.ilen=2;
				break;
			case 21016:
				msg.ilen=12;
				break;
			case 20001:
				msg.ilen=6*2;
				break;
			case 21001:
				msg.ilen=10*2;
				break;
			case 21011:
				msg.ilen=5*2;
				break;
			case 22000:
				msg.ilen=9*2;
				break;
			case 22100:
				msg.ilen=11*2;
				break;
			case 22200:
				msg.ilen=10*2;
				break;
			case 23000:
				msg.ilen=11*2;
				break;
			case 23200:
				msg.ilen=24*2;
				break;
			case 23100:
				msg.ilen=9*2;
				break;
			case 23400:
				msg.ilen=2*2;
				break;
			case 23300:
				msg.ilen=16*2;
				break;
			// The length depends on stostyle. Zero reads 6 registers; otherwise 7 are read here
			// and 9 for 20100. GetTransReadMsg parses the same counts.
			case 20007:
				if(stostyle==0)
				msg.ilen=6*2;
				else
				msg.ilen=7*2;
				break;
			case 21022:
				msg.ilen=1*2;
				break;
			case 20100:
				if(stostyle==0)
				msg.ilen=6*2;
				else
				msg.ilen=9*2;
				break;
			default:
				msg.ilen=0;
				break;
		}
		PushMsg(msg);
	}
	/**
	 * Builds a write entry. Single registers use function 0x06 with one big-endian word. Blocks
	 * use 0x10 with a '_'-separated field list whose format matches what GetTransReadMsg returns
	 * for the same address, so a read value can be edited and written back. A wrong field count
	 * returns before PushMsg, so nothing is queued. A non-numeric field throws
	 * NumberFormatException.
	 */
	public void SetExpValue(int iaddr,String value) {
		MsgQueue msg=new MsgQueue();
		msg.iaddr=iaddr;		
		msg.bread=false;
		if(iaddr==20000||(iaddr>=20007&&iaddr<=20013)||(iaddr>=20100&&iaddr<=20108)||iaddr==21000||(iaddr>=21016&&iaddr<=21021)||iaddr==24000||iaddr==24001||iaddr==24002||iaddr==24003||iaddr==20106||iaddr==20107||iaddr==20108) {
			msg.cmd=0x06;
			msg.ilen=2;
			msg.bdata=new byte[2];
			int dvalue=0;
			// These two take a decimal and scale it by 10, truncating: "12.34" becomes 123.
			if(iaddr==21016||iaddr==21017) {
				dvalue=(int)(Double.parseDouble(value)*10);
			}else {
				dvalue=Integer.parseInt(value);
				// With stostyle 0, register 20009 is sent one higher than entered. GetTransReadMsg
				// subtracts 1 from the same word in the 20007 block, so the user sees the same
				// number both ways.
				if(iaddr==20009&&stostyle==0) {
					dvalue++;
				}else if(iaddr==21021) {
					// Masking gives a negative entry its 16-bit two's-complement form: -1 becomes
					// 0xFFFF and is sent as bytes 255, 255.
					dvalue=dvalue&0xFFFF;
				}
			}
			// High byte first. For example, 300 is split into 1 and 44.
			msg.bdata[0]=(byte) (dvalue/256);
			msg.bdata[1]=(byte) (dvalue%256);
		}else if(iaddr==20001) {
			msg.cmd=0x10;
			msg.ilen=6*2;
			msg.bdata=new byte[6*2];
			String[] values = value.split("_");
			if(values.length!=6) return;
			int i=0;
			int index=0;
			for(String str:values) {
				i=Integer.parseInt(str);
				if(index==0) i-=2000;
				msg.bdata[index++]=(byte) (i/256);
				msg.bdata[index++]=(byte) (i%256);
			}
		}else if(iaddr==21001) {
			msg.bdata=new byte[10*2];
			msg.ilen=10*2;
			msg.cmd=0x10;
			String[] values = value.split("_");
			if(values.length!=10) return;
			int i=0;
			int index=0;
			for(String str:values) {
				i=Integer.parseInt(str);
				msg.bdata[index++]=(byte) (i/256);
				msg.bdata[index++]=(byte) (i%256);
			}
		}else if(iaddr==21011) {
			msg.bdata=new byte[5*2];
			msg.ilen=5*2;
			msg.cmd=0x10;
			String[] values = value.split("_");
			if(values.length!=5) return;
			int i=0;
			int index=0;
			for(String str:values) {
				i=Integer.parseInt(str);
				msg.bdata[index++]=(byte) (i/256);
				msg.bdata[index++]=(byte) (i%256);
			}
		}else if(iaddr==22000) {
			msg.bdata=new byte[9*2];
			msg.iaddr=iaddr+1;
			msg.ilen=8*2;
			String[] values = value.split("_");
			if(values.length!=8+3) return;
			msg.cmd=0x10;
			int i=0;
			int index=0;
			int j=0;
			for(String str:values) {
				j++;
				if(j==1){
					if(Integer.parseInt(str)==1)
						i+=1;
					continue;
				}else if(j==2){
					if(Integer.parseInt(str)==1)
						i+=2;
					continue;
				}else if(j==3){
					if(Integer.parseInt(str)==1)
						i+=4;
					continue;
				}else if(j==4||j==6) {
					i=Integer.parseInt(str);
				}else if(j==5||j==7||j==8||j==9) {
					i=(int) (Double.parseDouble(str)*10);
				}else if(j==10||j==11) {
					// Rounding avoids floating-point truncation: 49.95*100 is slightly below 4995,
					// so a plain cast would give 4994.
					i=(int) Math.round(Double.parseDouble(str)*100);
				}else {
					continue;
				}
				msg.bdata[index++]=(byte) (i/256);
				msg.bdata[index++]=(byte) (i%256);
			}
		}else if(iaddr==22100) {
			msg.bdata=new byte[11*2];
			msg.iaddr=iaddr+1;
			msg.ilen=10*2;
			String[] values = value.split("_");
			if(values.length!=8+8+1) return;
			msg.cmd=0x10;
			int i=0;
			int index=0;
			int j=0;
			for(String str:values) {
				j++;
				if(j==1){
					if(Integer.parseInt(str)==1)
						i+=1;
					continue;
				}else if(j==2){
					if(Integer.parseInt(str)==1)
						i+=2;
					continue;
				}else if(j==3){
					if(Integer.parseInt(str)==1)
						i+=4;
					continue;
				}else if(j==4||j==6||j==8||j==10||j==12) {
					i=(int) (Double.parseDouble(str)*10);
				}else if(j==5||j==7||j==9||j==11) {
					i=(int) (Double.parseDouble(str)/10);
				}else if(j==13) {
					// Field 13 resets the accumulator, so the bit word starts from zero regardless
					// of earlier fields.
					i=0;
					if(Integer.parseInt(str)==1)
						i|=1<<0;
					continue;
				}else if(j==14) {
					if(Integer.parseInt(str)==1)
						i|=1<<1;
					continue;
				}else if(j==15) {
					if(Integer.parseInt(str)==1)
						i|=1<<2;
					continue;
				}else if(j==16) {
					if(Integer.parseInt(str)==1)
						i|=1<<3;
					continue;
				}else if(j==17) {
					if(Integer.parseInt(str)==1)
						i|=1<<4;
				}else {
					continue;
				}
				msg.bdata[index++]=(byte) (i/256);
				msg.bdata[index++]=(byte) (i%256);
			}
		}else if(iaddr==22200) {
			msg.bdata=new byte[10*2];
			msg.ilen=10*2;
			int i=0;
			int index=0;
			String[] values = value.split("_");
			if(values.length!=6+8) return;
			msg.cmd=0x10;
			int j=0;
			for(String str:values) {
				j++;
				if(j==1){
					if(Integer.parseInt(str)==1)
						i+=1;
					continue;
				}else if(j==2){
					if(Integer.parseInt(str)==1)
						i+=2;
				}else if(j==3||j==5||j==7||j==9) {
					i=(int) Math.round(Double.parseDouble(str)*100);
				}else if(j==4||j==6||j==8||j==10) {
					i=(int) (Double.parseDouble(str)/10);
				}else if(j==11){
					i=0;
					if(Integer.parseInt(str)==1)
						i|=1<<0;
					continue;
				}else if(j==12) {
					if(Integer.parseInt(str)==1)
						i|=1<<1;
					continue;
				}else if(j==13) {
					if(Integer.parseInt(str)==1)
						i|=1<<2;
					continue;
				}else if(j==14) {
					if(Integer.parseInt(str)==1)
						i|=1<<3;
				}else {
					continue;
				}
				msg.bdata[index++]=(byte) (i/256);
				msg.bdata[index++]=(byte) (i%256);
			}
		}else if(iaddr==23000) {
			msg.bdata=new byte[11*2];
			msg.ilen=11*2;
			int i=0;
			int index=0;
			String[] values = value.split("_");
			if(values.length!=11) return;
			msg.cmd=0x10;
			int j=0;
			for(String str:values) {
				j++;
				if(j==1||j==2||j==3||j==5||j==8||j==11) {
					i=Integer.parseInt(str);
				}else if(j==4||j==6||j==7||j==9) {
					i=(int) Math.round(Double.parseDouble(str)*100);
				}else{
					i=(int) (Double.parseDouble(str)*10);
				}
				msg.bdata[index++]=(byte) (i/256);
				msg.bdata[index++]=(byte) (i%256);
			}
		}else if(iaddr==23100) {
			msg.bdata=new byte[9*2];
			msg.ilen=9*2;
			int i=0;
			int index=0;
			String[] values = value.split("_");
			if(values.length!=9) return;
			msg.cmd=0x10;
			int j=0;
			for(String str:values) {
				j++;
				if(j==1||j==6||j==7||j==8||j==9) {
					i=Integer.parseInt(str);
				}else {
					i=(int) (Double.parseDouble(str)*10);
				}
				msg.bdata[index++]=(byte) (i/256);
				msg.bdata[index++]=(byte) (i%256);
			}
		}else if(iaddr==23200) {
			msg.bdata=new byte[24*2];
			msg.ilen=24*2;
			int i=0;
			int index=0;
			String[] values = value.split("_");
			if(values.length!=24) return;
			msg.cmd=0x10;
			int j=0;
			for(String str:values) {
				j++;
				if(j==1||j==7||j==9||j==11||j==13||j==14||j==15||j==16||j==17||j==19||j==21||j==23) {
					i=Integer.parseInt(str);
				}else if(j==2||j==6||j==8||j==10||j==12||j==18||j==20||j==22||j==24) {
					i=(int) Math.round(Double.parseDouble(str)*100)&0xFFFF;
				}else if(j==4||j==5){
					i=(int) (Double.parseDouble(str)*10);
				}else {
					i=(Integer.parseInt(str))&0xFFFF;
				}
				msg.bdata[index++]=(byte) (i/256);
				msg.bdata[index++]=(byte) (i%256);
			}
		}else if(iaddr==23300) {
			msg.bdata=new byte[16*2];
			msg.ilen=16*2;
			int i=0;
			int index=0;
			String[] values = value.split("_");
			if(values.length!=16) return;
			msg.cmd=0x10;
			int j=0;
			for(String str:values) {
				j++;
				if(j==1||j==2||j==3||j==5||j==7||j==9||j==11||j==13||j==15||j==16) {
					i=Integer.parseInt(str);
				}else {
					i=(int) (Double.parseDouble(str)/10);
				}
				msg.bdata[index++]=(byte) (i/256);
				msg.bdata[index++]=(byte) (i%256);
			}
		}else if(iaddr==23400) {
			msg.bdata=new byte[2*2];
			msg.ilen=2*2;
			int i=0;
			int index=0;
			String[] values = value.split("_");
			if(values.length!=2) return;
			msg.cmd=0x10;
			int j=0;
			for(String str:values) {
				j++;
				if(j==1) {
					i=Integer.parseInt(str);
				}else {
					i=(int) (Double.parseDouble(str)*10);
				}
				msg.bdata[index++]=(byte) (i/256);
				msg.bdata[index++]=(byte) (i%256);
			}
		}
		PushMsg(msg);
	}
	/**
	 * Both queue methods lock on this instance, so one thread can enqueue while another dequeues.
	 * PopMsg returns null when the queue is empty.
	 */
	public synchronized void PushMsg(MsgQueue msg) {
		que.add(msg);
	}
	public synchronized MsgQueue PopMsg() {
		return que.poll();
	}
	/**
	 * Builds the 8-byte read request: address, function, start register high and low, register
	 * count high and low, then the CRC low byte first. For example, iaddr 21001 with ilen 20 gives
	 * bytes 82, 9 (82*256+9=21001) and count 0, 10. Non-read entries yield null.
	 */
	public byte[] TransReadMsg(MsgQueue msg) {
		byte[] wTxInfo=null;
		if(msg.cmd==0x03) {
			byte wTxLen=0;
			wTxInfo=new byte[8+wTxLen];
			wTxInfo[0] = comaddr;
			wTxInfo[1] = (byte) msg.cmd;
			wTxInfo[2] = (byte) (msg.iaddr/256);
			wTxInfo[3] = (byte) (msg.iaddr%256);
			wTxInfo[4] = (byte) ((msg.ilen/2)/256);
			wTxInfo[5] = (byte) ((msg.ilen/2)%256);
			crc16(6+wTxLen, wTxInfo);
		}
		return wTxInfo;
	}
	/**
	 * A 0x10 frame has a 7-byte header (address, function, start, register count, byte count),
	 * then ilen data bytes and 2 CRC bytes, giving 9+ilen. A 0x06 frame holds address, function,
	 * register, the 2-byte value and the CRC, giving 8 bytes. Only ilen bytes of bdata are copied.
	 * Any other command, including 0x03, returns null.
	 */
	public byte[] TransMsg(MsgQueue msg) {
		byte[] wTxInfo=null;
		if(msg.cmd==0x10) {
			byte wTxLen=0;
			wTxInfo=new byte[9+msg.ilen+wTxLen];
			wTxInfo[0] = comaddr;
			wTxInfo[1] = (byte) msg.cmd;
			wTxInfo[2] = (byte) (msg.iaddr/256);
			wTxInfo[3] = (byte) (msg.iaddr%256);
			wTxInfo[4] = (byte) ((msg.ilen/2)/256);
			wTxInfo[5] = (byte) ((msg.ilen/2)%256);
			wTxInfo[6]=(byte) (msg.ilen);
			System.arraycopy(msg.bdata, 0,wTxInfo, 7, msg.ilen);
			crc16(7+msg.ilen+wTxLen, wTxInfo);
		}else if(msg.cmd==0x06) {
			byte wTxLen=0;
			wTxInfo=new byte[6+msg.ilen+wTxLen];
			wTxInfo[0] = comaddr;
			wTxInfo[1] = (byte) msg.cmd;
			wTxInfo[2] = (byte) (msg.iaddr/256);
			wTxInfo[3] = (byte) (msg.iaddr%256);
			System.arraycopy(msg.bdata, 0,wTxInfo, 4, msg.ilen);
			crc16(4+msg.ilen+wTxLen, wTxInfo);
		}
		return wTxInfo;
	}
	/**
	 * Validates a read reply and formats its words as '_'-joined text matching the field order
	 * SetExpValue expects. It returns "" for null or short input, an exception reply, a byte count
	 * that differs from msg.ilen, or a truncated frame. Every byte count ReadValue sets is at most
	 * 48, so comparing against the signed byte at index 2 matches.
	 */
	public String GetTransReadMsg(byte[] wCrxInfo,MsgQueue msg) {
		String value="";
		if(wCrxInfo==null||wCrxInfo.length<3) return value;
		// 0x83 is the read function 0x03 with the Modbus exception bit set.
		if(wCrxInfo[1]==(byte)0x83) return value;
		if(wCrxInfo[2]!=msg.ilen) return value;
		if(wCrxInfo.length<3+msg.ilen) return value;
		int alen=wCrxInfo.length;
		int[] aRxInfo=new int[alen];
		for (int i=0;i<alen;i++) aRxInfo[i]=wCrxInfo[i] & 0xFF;
		switch(msg.iaddr) {
			case 20007:
				if(stostyle==0) {
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,3,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,5,2));
				// This undoes the +1 that SetExpValue adds to register 20009 when stostyle is 0.
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,7,2)-1);
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,9,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,11,2));
				value+=String.format("%d" ,PubCal.CalInt(aRxInfo,13,2));
				}else {
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,3,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,5,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,7,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,9,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,11,2));
				value+=String.format("%d_" ,PubCal.CalInt(aRxInfo,13,2));
				value+=String.format("%d" ,PubCal.CalInt(aRxInfo,15,2));
				}
				break;
			case 20100:
				if(stostyle==0) {
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,3,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,5,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,7,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,9,2));
				value+=String.format("%d_" ,PubCal.CalInt(aRxInfo,11,2));
				value+=String.format("%d" ,PubCal.CalInt(aRxInfo,13,2));
				}else {
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,3,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,5,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,7,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,9,2));
				value+=String.format("%d_" ,PubCal.CalInt(aRxInfo,11,2));
				value+=String.format("%d_" ,PubCal.CalInt(aRxInfo,13,2));
				value+=String.format("%d_" ,PubCal.CalInt(aRxInfo,15,2));
				value+=String.format("%d_" ,PubCal.CalInt(aRxInfo,17,2));
				value+=String.format("%d" ,PubCal.CalInt(aRxInfo,19,2));
				}
				break;
			case 20000:
			case 21000:
			case 21022:
				value+=String.format("%d",PubCal.CalInt(aRxInfo,3,2));
				break;
			case 21001:
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,3,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,5,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,7,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,9,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,11,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,13,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,15,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,17,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,19,2));
				value+=String.format("%d",PubCal.CalInt(aRxInfo,21,2));
				break;
			case 21011:
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,3,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,5,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,7,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,9,2));
				value+=String.format("%d",PubCal.CalInt(aRxInfo,11,2));
				break;
			case 21016:
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,3,2,false,10));
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,5,2, false,10));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,7,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,9,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,11,2));
				value+=String.format("%.0f",PubCal.CalDouble(aRxInfo,13,2, true,1));
				break;
			case 22000: {
				// The three low bits become "1_" or "0_" from bit 0 upward: flags 5 gives
				// "1_0_1_".
				int flags=PubCal.CalInt(aRxInfo,3,2);
				value+=flags%2==1?"1_":"0_";
				value+=(flags>>1)%2==1?"1_":"0_";
				value+=((flags>>1)>>1)%2==1?"1_":"0_";
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,5,2));
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,7,2,false,10));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,9,2));
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,11,2, false,10));
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,13,2, false,10));
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,15,2, false,10));
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,17,2, false,100));
				value+=String.format("%.2f",PubCal.CalDouble(aRxInfo,19,2, false,100));
				break;
			}
			case 22100: {
				int flags=PubCal.CalInt(aRxInfo,3,2);
				value+=flags%2==1?"1_":"0_";
				value+=(flags>>1)%2==1?"1_":"0_";
				value+=((flags>>1)>>1)%2==1?"1_":"0_";
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,5,2,false,10));
				// The raw word is shown multiplied by 10, the inverse of the /10 that SetExpValue
				// applies, so raw 300 appears as "3000".
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,7,2, false,1)*10);
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,9,2, false,10));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,11,2, false,1)*10);
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,13,2, false,10));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,15,2, false,1)*10);
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,17,2, false,10));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,19,2, false,1)*10);
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,21,2, false,10));
				// The five low bits of the word at index 23 close the string, bit 0 first, with no
				// trailing separator.
				int bits=PubCal.CalInt(aRxInfo,23,2);
				value+=bits%2==1?"1_":"0_";
				value+=(bits>>1)%2==1?"1_":"0_";
				value+=((bits>>1)>>1)%2==1?"1_":"0_";
				value+=(((bits>>1)>>1)>>1)%2==1?"1_":"0_";
				value+=((((bits>>1)>>1)>>1)>>1)%2==1?"1":"0";
				break;
			}
			case 22200: {
				int flags=PubCal.CalInt(aRxInfo,3,2);
				value+=flags%2==1?"1_":"0_";
				value+=(flags>>1)%2==1?"1_":"0_";
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,5,2, false,100));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,7,2, false,1)*10);
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,9,2, false,100));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,11,2, false,1)*10);
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,13,2, false,100));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,15,2, false,1)*10);
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,17,2, false,100));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,19,2, false,1)*10);
				int bits=PubCal.CalInt(aRxInfo,21,2);
				value+=bits%2==1?"1_":"0_";
				value+=(bits>>1)%2==1?"1_":"0_";
				value+=((bits>>1)>>1)%2==1?"1_":"0_";
				value+=(((bits>>1)>>1)>>1)%2==1?"1":"0";
				break;
			}
			case 23000:
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,3,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,5,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,7,2));
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,9,2, false,100));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,11,2, false,1));
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,13,2, false,100));
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,15,2, false,100));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,17,2, false,1));
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,19,2, false,100));
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,21,2, false,10));
				value+=String.format("%d",PubCal.CalInt(aRxInfo,23,2));
				break;
			case 23100:
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,3,2));
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,5,2, false,10));
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,7,2, false,10));
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,9,2, false,10));
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,11,2, false,10));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,13,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,15,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,17,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,19,2));
				break;
			case 23200:
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,3,2));
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,5,2, true,100));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,7,2, true,1));
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,9,2, false,10));
				value+=String.format("%.1f_",PubCal.CalDouble(aRxInfo,11,2, false,10));
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,13,2, true,100));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,15,2, false,1));
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,17,2, true,100));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,19,2, false,1));
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,21,2, true,100));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,23,2, false,1));
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,25,2, true,100));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,27,2, false,1));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,29,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,31,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,33,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,35,2));
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,37,2, true,100));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,39,2));
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,41,2, true,100));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,43,2));
				value+=String.format("%.2f_",PubCal.CalDouble(aRxInfo,45,2, true,100));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,47,2));
				value+=String.format("%.2f",PubCal.CalDouble(aRxInfo,49,2, true,100));
				break;
			case 23300:
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,3,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,5,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,7,2));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,9,2, false,1)*10);
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,11,2));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,13,2, false,1)*10);
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,15,2));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,17,2, false,1)*10);
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,19,2));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,21,2, false,1)*10);
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,23,2));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,25,2, false,1)*10);
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,27,2));
				value+=String.format("%.0f_",PubCal.CalDouble(aRxInfo,29,2, false,1)*10);
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,31,2));
				value+=String.format("%d",PubCal.CalInt(aRxInfo,33,2));
				break;
			case 23400:
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,3,2));
				value+=String.format("%.1f",PubCal.CalDouble(aRxInfo,5,2, false,10));
				break;
			// Nineteen integer words; the fourteenth, at index 29, is printed one lower.
			case 30000:
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,3,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,5,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,7,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,9,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,11,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,13,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,15,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,17,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,19,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,21,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,23,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,25,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,27,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,29,2)-1);
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,31,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,33,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,35,2));
				value+=String.format("%d_",PubCal.CalInt(aRxInfo,37,2));
				value+=String.format("%d",PubCal.CalInt(aRxInfo,39,2));
				break;
			// The whole reply from index 3 is formatted by PubCal.GetSyratraStorageTime.
			case 20001:
				value=PubCal.GetSyratraStorageTime(aRxInfo,3);
				break;
			// An unlisted address returns "" and also sets ilen to 0 on the caller's entry.
			default:
				msg.ilen=0;
				break;
		}
		return value;
	}
	/**
	 * The write succeeds when the reply echoes the request's function code. An exception reply has
	 * the high bit set and fails. The reply must hold at least two bytes, and neither length nor
	 * CRC is checked. A command other than 0x10 or 0x06 returns false.
	 */
	public boolean GetTransWriteMsg(byte[] wCrxInfo,MsgQueue msg) {
		boolean bret=false;
		if(msg.cmd==0x10) {
			bret=wCrxInfo[1]==0x10;
		}else if(msg.cmd==0x06) {
			bret=wCrxInfo[1]==0x06;
		}
		return bret;
	}
	// Modbus CRC-16 over the first filelen bytes, stored low byte first after them
	public static void crc16(int filelen,byte[] pData)  {  
	    int Crc=0xFFFF;  
	    for(int i=0;i<filelen;i++)   
	    {  
	        Crc=(Crc^((int)pData[i]&0xFF)); 
	        for(int j=0;j<8;j++)   
	        {  
	        	if((Crc & 1)==1)
	        		Crc=(Crc>>1) ^ 0xA001;
	        	else
	        		Crc=Crc>>1;
	        }  
	    }  
	    pData[filelen]=(byte) (Crc&0xFF);
	    pData[filelen+1]=(byte)((Crc>>8)&0xFF);
	}  
	/**
	 * Computes the same CRC as crc16 without writing it, returning the 16-bit value with the CRC
	 * high byte on top. To compare it with a frame, combine the two trailing bytes as high byte
	 * frame[n+1] and low byte frame[n].
	 */
	public static short checkcrc16(int filelen,byte[] pData)  {  
	    int Crc=0xFFFF;  
	    for(int i=0;i<filelen;i++)   
	    {  
	        Crc=(Crc^((int)pData[i]&0xFF));  
	        for(int j=0;j<8;j++)   
	        {  
	        	if((Crc & 1)==1)
	        		Crc=(Crc>>1) ^ 0xA001;
	        	else
	        		Crc=Crc>>1;
	        }  
	    }  
		// The signed high byte times 256 plus the unsigned low byte reproduces the CRC's bit
		// pattern as a short: 0xA001 becomes -96*256+1 = -24575, which is (short)0xA001.
		short b1=(short) ((byte)(Crc >> 8)*256);
		short b2=(short) (Crc & 0xFF);
		short crcv=(short)(b1+b2);
	    return crcv;  
	}
}
