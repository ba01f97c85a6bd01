/*
 * Turns raw register data from inverters, storage units and chargers into display text, and turns
 * display times into byte payloads. Register buffers arrive as int arrays with one byte per entry,
 * high byte first. CalInt, CalLong and CalDouble build 16- and 32-bit values from those entries,
 * and the time readers call CalInt once per two-entry field. The bitmask decoders pad a value to a
 * fixed width and replace each set bit with the name at its position in a static table, joining
 * the names with "-". The state lookups map small codes to fixed words, and the two StrTimeto
 * methods work in reverse, turning a "yyyy-MM-dd HH:mm:ss" string into ASCII digit bytes.
 */
package app.syratra.ess.local;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PubCal {
	/**
	 * Alarm names for GetKstar120dspAlarm, read from the most significant bit of an 8-bit value
	 * down. Index 0 is bit 7 and index 7 is bit 0, so a value of 1 reads "FanA Lock". A set bit
	 * whose entry is empty adds no name.
	 */
	public static String[] kstar120dspalarm = new String[]{"","","","Array Warning","Zero Power","FanC Lock","FanB Lock","FanA Lock"};
    /**
     * Error names for GetKstar120dspError, with 32 entries read from bit 31 down. Index 0 is bit
     * 31 and index 31, "Grid Volt Low", is bit 0.
     */
    public static String[] kstar120dsperror = new String[]{"","","","","","IGBT Fault","Auxiliary power off","Abnormal Fluctuation of Grid Power","Frequency Consistent Fault","Voltage Consistent Fault","GFCI Device Fault","GFCI Over Fault",
            "SPI2 Communication Fail","SPI Communication Fail","","Remote Off","PV Loss Fault","AC Relay Fault","Sink Temperature Over","Ambient Temperature Over","Inverter Dc Currernt Over","Inverter Current Over",  
             "Hard Inverter Current Over", "PV Current High", "Isolation Fault", "Bus Volt Unbalance", "Bus Volt High", "Bus Volt Low", "Grid Freqency High", "Grid Freqecncy Low", "Grid Volt High", "Grid Volt Low", };
	/**
	 * State names that GetKstar120State looks up directly by the raw state code.
	 */
	public static  String[] kstar120state = new String[]{"System Initialization","Wait","Wait Check","Normal","Error","Permanent Error","Ageing","Inv DSP Update","ARM Update","BST DSP Update",};
    /**
     * Model names indexed by the raw model code in GetKstar120Style. Empty strings fill codes that
     * have no model, and the entries with a leading space are returned with that space.
     */
    public static String[] kstarstyle = new String[]{"KSG-1KSM3","KSG1.5KSM3","KSG2KSM3","KSG3KSM3","KSG3.2KDM3","KSG4KDM3","KSG5KDM3","KSG10K/KSG6KDM3","KSG12K","KSG15K",
            "KSG17K","KSG20K","KSG30K","KSG40K","KSG50K","KSG60K",
            "","","","","KSG25KHV","KSG36KHV","KSG50KHV","KSG60KHV",
            "","","","","","","KSG8KTL","KSG10KTL",
            "KSG12KTL","KSG25KTL","KSG30KTL","KSG33KTL","KSG36KTL","KSG40KTL","KSG50KHVC","KSG60KHVC",
            " KSG50K" , "KSG50KHV" , "KSG60K" , "KSG60KHV" ," KSG70KHV","","","",
            "","","KSG50KTL" ,"KSG60KTL" , "KSG70KTL" , "KSG80KTL" , " KSG60KHVC" , "KSG70KHVC" , "KSG80KHVC" , "KSG100KHVC" ,"","KSG110SL" , "KSG100CL" , "KSG136UM" , "KSG110CL" ,"", "","KSG100UH" , "KSG136UH" , "KSG175UH" , "KSG200UH" , "KSG225UH"};
    /**
     * ARM-side alarm names for GetKstar120armAlarm, bit 7 first, so a value of 0x01 reads "Clock
     * Warning" and 0x81 reads "Fuse Wire Warning-Clock Warning".
     */
    public static String[] kstar120armalarm = new String[]{"Fuse Wire Warning","DSP Version Warning","Lighting Warning","Fan8 Lock","Fan7 Lock","Fan5 Lock","Fan4 Lock","Clock Warning"};
    /**
     * Only index 7, which is bit 0 of the value, has a name for GetKstar120armError. A set bit at
     * any other position yields empty text.
     */
    public static String[] kstar120armerror = new String[]{"", "", "", "", "", "", "", "Error in communication with the DSP"};
    /**
     * Mode names for GetKstar120mode. Index 0 also serves as the fallback for codes outside the
     * table.
     */
    public static String kstar120mode[]=new String[]{"Independent","Parallel","Mixed"};

    /**
     * The two country getters below read only indexes 0 to 2 of these tables, and both tables hold
     * the same three names there.
     */
    public static String kstar120_136country[]=new String[]{"China","Germany","Australia","Italy","Spain","England","Hungary","Belgium","Western Australia","Greece","France","Bangkok","Thailand","Station","Location","60Hz"};
    public static String kstar120_110country[]=new String[]{"China","Germany","Australia","Italy","Spain","England","Hungary","Belgium","Western Australia","Greece","France","Bangkok"};

    /**
     * error1 to error8 list short fault names, and remark1 to remark8 hold longer wording at the
     * matching positions. Empty strings fill the positions that have no name.
     */
    public static String error1[] =new String[]{"","","","","","","","","","",
        "","","","","","","","","","CommLose_HMI_C","CommLose_M_S",
        "CommLose_HMI_S","","","","","","uRelayFail","GFDIFault","GroundIFault","PVConfigWrong","NoUtility"};
    public static String remark1[]=new String[]{"","","","","","","","","","",
        "","","","","","","","","","Communication between salve cpu and collect board is failing",
        "Communication between main cpu and slave is failing","Communication fails between HMI and Ctrl board","","","","","","Relay is Fail","GFDI fault","Ground current is too high","PV settings is wrong","Grid voltage is zero"};

    public static String error2[] =new String[]{"uSwAcOCP","SwAcOCP","SwAcOCP_T","SwAcOCP_S","SwAcOCP_R","uHwAcOCP","HwAcOCP","HwAcOCP_T","HwAcOCP_S","HwAcOCP_R",
        "VGridTRUnderRating","VGridSTUnderRating","VGridRSUnderRating","VGridTROverRating","VGridSTOverRating","VGridRSOverRating","GridUFR","GridOFR","FGridTUnderRating","FGridTOverRating",
        "FGridSUnderRating","FGridSOverRating","FGridRUnderRating","FGridROverRating","GridUVP","GridOVP","VGridTUnderRating","VGridTOverRating","VGridSUnderRating","VGridSOverRating",
        "VGridRUnderRating","VGridROverRating"};
    public static String remark2[]=new String[]{"RST phase Grid Current RMS value Over Rating","RST phase Grid Current RMS value Over Rating","T phase Grid Current RMS value Over Rating","S phase Grid Current RMS value Over Rating","R phase Grid "
        +"Current RMS value Over Rating","Output current over rating(unrecover)","RST phase Grid Current Over Rating trig the HW protect","T phase Grid Current Over Rating trig the HW protect","S phase Grid Current Over Rating trig the HW protect","R phase Grid Current Over Rating trig the HW protect","TR line voltage is under rating","ST line voltage is under rating","RS line voltage is under rating","TR line voltage is over rating","ST line voltage is over rating","RS line voltage is over rating","Grid frequency under rating","Grid frequency over rating","T phase Grid frequency Under Rating", "T phase Grid frequency Over Rating","S phase Grid frequency Under Rating","S phase Grid frequency Over Rating","R phase Grid frequency Under Rating","R phase Grid frequency Over Rating","Grid volt under rating","Grid volt over rating","T phase Grid Volt Under Rating","T phase Grid Volt Over Rating","S phase Grid Volt Under Rating","S phase Grid Volt Over Rating","R phase Grid Volt Under Rating","R phase Grid Volt Over Rating"};

    public static String error3[] =new String[]{"BusOverFault","BusLowFault","uHWBusOVP","HwBusOVP","","","uHwOCP_Boost","HwOCP_Boost","HwOCP_Boost4","HwOCP_Boost3","HwOCP_Boost2","HwOCP_Boost1","Pv4AveCurOvrFault","Pv3AveCurOvrFault",
        "Pv2AveCurOvrFault","Pv1AveCurOvrFault","","","","PvIsoFault","","","Pv4VoltLowFault","Pv3VoltLowFault","Pv2VoltLowFault","Pv1VoltLowFault","","","Pv4VoltOvrFault","Pv3VoltOvrFault","Pv2VoltOvrFault","Pv1VoltOvrFault"};
    public static String remark3[] =new String[]{"DC Bus volt is high","DC Bus volt is low","Hardware protection for Bus voltage over rating(unrecover)","Hardware protection for Bus voltage over rating","","","Hardware protection for Boost current over rating(unrecover)",
        "Hardware protection for Boost current over rating","Protection for boost4 current over rating(unrecover)","Protection for boost3 current over rating(unrecover)","Protection for boost2 current over rating(unrecover)","Protection for boost1 current over rating(unrecover)",
        "Pv4 input current is too high","Pv3 input current is too high","Pv2 input current is too high","Pv1 input current is too high", "","","","Isolation resistance of PVplant is abnormal","","","Pv4VoltLowFault","Pv3VoltLowFault","Pv2VoltLowFault","Pv1VoltLowFault","","","Pv4VoltOvrFault","Pv3VoltOvrFault","Pv2VoltOvrFault","Pv1VoltOvrFault"};

    public static String error4[] =new String[]{"VacRmsUnbalance","IacRmsUnbalance","BusUnbalance","","ConsistFaultForDCI","ConsistFaultForGFCI","ConsistFaultForFac","ConsistFaultForVac",
        "","","","","","","","","","",
        "","","","","","","","","","",
        "","LVRTFault","PhaseSequenceFault","PLLFault"};
    public static String remark4[] =new String[]{"The voltage of Tree phase are unbalance","The Current of Tree phase are unbalance","Bus voltage is unbalance","","Different value between Master and Slave for output DC injection current","Different value "
        +"between Master and Slave for GFCI","Different value between Master and Slave for grid frequency","Different value between Master and Slave for grid voltage",
        "","","","","","","","","","",
        "","","","","","","","","","",
        "","Low voltage ride through fails","Sequence of Phase is incorrect","PLL fails"};

    public static String error5[] =new String[]{"AMBModuleOverTempFault","","","","","BSTModule6OverTempFault","BSTModule5OverTempFault","BSTModule4OverTempFault","BSTModule3OverTempFault","BSTModule2OverTempFault","BSTModule1OverTempFault","BSTModuleOverTempFault","INVModule3OverTempFault",
        "INVModule2OverTempFault","INVModule1OverTempFault","INVModuleOverTempFault","","","uGFCIDeviceFault","uGFCIOver5TimesFault","GFCIJumpOverLimit4","GFCIJumpOverLimit3","GFCIJumpOverLimit2","GFCIJumpOverLimit1","","","","","DC_Inj_High","DCIGridTOverLimit","DCIGridSOverLimit","DCIGridROverLimit"};
    public static String remark5[] =new String[]{"Amb Over temperature too high","","","","","Boost Module 6 over temperature","Boost Module 5 over temperature","Boost Module 4 over temperature","Boost Module 3 over temperature","Boost Module 2 over temperature","Boost Module 1 over temperature","Boost Module over temperature","INV Module 3 over temperature",
        "INV Module 2 over temperature","INV Module 1 over temperature","INV Module over temperature","","","GFCI sense device is filed","Ground current is higher than 300mA more than N times","Ground current is higher than 300mA","Jump fault for Ground current over limit of 150mA","Jump fault for Ground current over limit of 60mA","Jump fault for Ground current over limit of 30mA","","","","","The DC injection check for grid Current is over rating","T phase DC injection check for grid Current is over rating","S phase DC injection check for grid Current is over rating","R phase DC injection check for grid Current is over rating"};

    public static String error6[] =new String[]{"AuxPower2Fault","AuxPower1Fault","","","","","RTCRWFault","Ref V Fault","","","HwS_ADFaultGFCI","HwS_ADFaultDCI","HwS_ADFaultIGrid","HwS_ADFaultVinv","HwS_ADFaultVGrid","","HwM_ADFaultGFCI","HwM_ADFaultDCI","HwM_ADFaultIGrid","HwM_ADFaultVinv","HwM_ADFaultVGrid","","","","EEPROM_Read_Failure_HMI","EEPROM_Write_Failure_HMI","EEPROM_Read_Failure_Ctl","EEPROM_Write_Failure_Ctl","","HMIChipFault","MChipFault","SChipFault"};
    public static String remark6[] =new String[]{"Auxiliary power 2 fails","Auxiliary power 1 fails","","","","","RTC on Commuication board can\u2019t read or write","The reference voltage inside are abnormal","","","S CPU AD channel for GFCI fault","S CPU AD channel for DCI fault","S CPU AD channel for Grid current fault","S CPU AD channel for INV voltage fault",
        "S CPU AD channel for Grid voltage fault","","M CPU AD channel for GFCI fault","M CPU AD channel for DCI fault","M CPU AD channel for Grid current fault","M CPU AD channel for INV voltage fault","M CPU AD channel for Grid voltage fault","","","","EEPROM can\u2019t write (unrecover) on HMI board","EEPROM can\u2019t write(unrecover) on HMI board","EEPROM can\u2019t write (unrecover) on control board","EEPROM can\u2019t write(unrecover)"
        +" on control board","","HMI CPU fails","Master CPU fails","Slave CPU fails"};

    public static String error7[] =new String[]{"","","","","","","","","","",
        "","","","","","","","","","",
        "","","","","","","","","","",
        "PVCurrentUnbalanceFault","uNoBusVoltFault"};
    public static String remark7[] =new String[]{"","","","","","","","","","",
        "","","","","","","","","","",
        "","","","","","","","","","",
        "Multi PV current is unbalance","Pv voltage is normal, but bus no voltage "};

    public static String error8[] =new String[]{"","","","","","","","","","",
        "","","","","","","","","","",
        "","","","LightingAlarm","","","","DcFan4Fault","DcFan3Fault","DcFan2Fault","DcFan1Fault","DcFanFault"};
    public static String remark8[] =new String[]{"","","","","","","","","","",
        "","","","","","","","","","",
        "","","","Lighting protection alarm","","","","Fan4 fails","Fan3 fails","Fan2 fails","Fan1 fails","Fan fails"};

    /**
     * Storage fault names by position. stofault8, stofault9 and stofault10 hold the
     * battery-management fault, protection and alarm names.
     */
    public static String stofault1[] =new String[]{"HardwareTrip","MainsLost","GridVoltFault","GridFreqFault","PvVoltFault","BusVoltFault","BatteryVoltFault","Ac10MinsVoltFault","Dci_OCP","Dcv_OVP","SW_OCP","RC_OCP","IsolationFault","TemperatureOverFault","BatteryConnDirFault","SampleConsistenceFault"};
    public static String stofault2[] =new String[]{"EpsOverLoad","POverLoad","InputConfigFault","BatLowFault","REV","REV","REV","BMS_Lost","InternalCommsFault","Fan_DeviceFault","HCT_DeviceFault","EepromFault","RCD_Dev_Fault","EpsRelayFault","GridRelayFault","Other_DeviceFault"};
    public static String stofault7[] =new String[]{"HmiEepromFault","SciCommsFault","Meter_Lost","","","","","","","","","","","","",""};
    public static String stofault8[] =new String[]{"BMS_Fault_VOLT","BMS_Fault_TEPR","BMS_Fault_IN_COM","BMS_Fault_DCOV","BMS_Fault_RV","BMS_Fault_RELAY","BMS_Fault_CELL","BMS_Fault_OTHER","","","","","","","",""};
    public static String stofault9[] =new String[]{"BMS_Protect_PRE_CHG","BMS_Protect_CHG_OV","BMS_Protect_DSG_UV","BMS_Protect_CHG_OT","BMS_Protect_CHG_UT","BMS_Protect_DSG_OT","BMS_Protect_DSG_UT","BMS_Protect_DSG_OC","BMS_Protect_CHG_OC","BMS_Protect_OCD","BMS_Protect_DSG_USOC","BMS_Protect_OFFLINE",
        "BMS_Protect_OVD","BMS_Protect_OTD","BMS_Protect_OSOP","BMS_Protect_NC_FAULT"};
    public static String stofault10[] =new String[]{"BMS_Alarm_PRE_CHG","BMS_Alarm_CHG_OV","BMS_Alarm_DSG_UV","BMS_Alarm_CHG_OT","BMS_Alarm_CHG_UT","BMS_Alarm_DSG_OT","BMS_Alarm_DSG_UT","BMS_Alarm_DSG_OC","BMS_Alarm_CHG_OC","BMS_Alarm_OCD",
        "BMS_Alarm_DSG_USOC","BMS_Alarm_OFFLINE","BMS_Alarm_OVD","BMS_Alarm_OTD","BMS_Alarm_OSOP","BMS_Alarm_NC_FAULT"};

    /**
     * Charger fault names by position, split across two tables. The second table ends in empty
     * entries.
     */
    public static String schargerfault1[] = new String[]{ "SysCheck_Fault", "FastStop_Fault", "Ground_Fault", "CP_Fault", "ShortCircuit_Fault",
            "Adhesion_Fault", "PELink_Fault", "InomeLink_Fault", "ChipA_Fault", "ChipB_Fault",
            "ChipC_Fault", "ChipCT1_Fault", "ChipCT2_Fault", "ChipCT3_Fault", "ReadCard_Fault",
            "CoverOpen_Fault"};
    public static String schargerfault2[] = new String[]{ "Relay_Fault", "PERelay_Fault", "OverTemp1_Fault", "OverTemp2_Fault", "OverTemp3_Fault",
            "OVolt_Fault", "UVolt_Fault", "OCur1_Fault", "OCur2_Fault", "Flash_Fault",
            "EEPROM_Fault", "MeterComm_Fault", "", "", "", "" };

    /**
     * newfault1, newfault2 and newfault3 keep the names of stofault1, stofault2 and stofault7 at
     * the same positions, but leave some of those positions blank.
     */
    public static String newfault1[] =new String[]{"","MainsLost","GridVoltFault","GridFreqFault","PvVoltFault","BusVoltFault","","Ac10MinsVoltFault","Dci_OCP","","","RC_OCP","IsolationFault","TemperatureOverFault","","SampleConsistenceFault"};
    public static String newfault2[] =new String[]{"","","","","","","","","InternalCommsFault","Fan_DeviceFault","","EepromFault","RCD_Dev_Fault","","GridRelayFault","Other_DeviceFault"};
    public static String newfault3[] =new String[]{"","","Meter_Lost","","","","","","","","","","","","",""};
    public static String newfault4[] =new String[]{"InvOCP_Fault","HwInvOcp_Fault","PvCurt_Fault","HwBusOvp_Fault","HwPvOcp_Fault","ItalySelftest_Fault","FvNegCurt_Fault","IsLand_Error","PLL_Error","Arc_Device_Fault","","CT Lost","","AFCI_Fault","",""};
    /**
     * Every entry here and in newfault6 is empty, so any position yields empty text.
     */
    public static String newfault5[] =new String[]{"","","","","","","","","","","","","","","",""};
    public static String newfault6[] =new String[]{"","","","","","","","","","","","","","","",""};
    public static String newfault7[] =new String[]{"HmiEeprom_Fault","Meter1 Lost","SciComms_Fault","Meter2 Lost","Meter3 Lost","AFCI Lost","","","","","","","","","",""};
    /**
     * Holds the same entries as schargerfault2, in the same order.
     */
    public static String newfault8[] =new String[]{"Relay_Fault","PERelay_Fault","OverTemp1_Fault","OverTemp2_Fault","OverTemp3_Fault","OVolt_Fault","UVolt_Fault","OCur1_Fault","OCur2_Fault","Flash_Fault","EEPROM_Fault","MeterComm_Fault","","","",""};
    /**
     * Reads six two-entry fields (year, month, day, hour, minute, second), twelve entries from
     * iStart, and prints each in hex so that packed decimal digits come out as written. For
     * example, entries 0x00, 0x23 give 0x23; adding 0x2000 makes 0x2023, which "%04x" prints as
     * "2023". Month entries 0x00, 0x12 print as "12".
     */
    public static String GetTime(int[] iData, int iStart) {
        int year = CalInt(iData, iStart, 2) + 0x2000;
        iStart += 2;
        int month = CalInt(iData, iStart, 2);
        iStart += 2;
        int day = CalInt(iData, iStart, 2);
        iStart += 2;
        int hour = CalInt(iData, iStart, 2);
        iStart += 2;
        int minute = CalInt(iData, iStart, 2);
        // iStart is not advanced after the minute field, so the offset of 2 here lands on the next
        // two entries, the same as the earlier fields.
        int second = CalInt(iData, iStart + 2, 2);

        return String.format("%04x-%02x-%02x %02x:%02x:%02x", year, month, day, hour,
                minute, second);
    }

    /**
     * Each int is taken as a Unicode code point, so the 14 entries from iStart must be ASCII
     * digits in yyyyMMddHHmmss order, the layout StrTimetoSyratraByte produces. A non-digit entry
     * makes Integer.valueOf throw NumberFormatException.
     */
    public static String GetSyratraTime(int[] iData, int iStart) {
        // new String(int[], offset, count) reads the entries as code points. Integer.valueOf then
        // parses in base 10, so a field of "08" gives 8 and is not read as octal.
        String timeString = new String(iData, iStart, 4);
        int year = Integer.valueOf(timeString);
        timeString = new String(iData, iStart + 4, 2);
        int month = Integer.valueOf(timeString);
        timeString = new String(iData, iStart + 6, 2);
        int day = Integer.valueOf(timeString);
        timeString = new String(iData, iStart + 8, 2);
        int hour = Integer.valueOf(timeString);
        timeString = new String(iData, iStart + 10, 2);
        int min = Integer.valueOf(timeString);
        timeString = new String(iData, iStart + 12, 2);
        int sec = Integer.valueOf(timeString);
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour,
                min, sec);
    }

    /**
     * Uses the same twelve-entry layout as GetTime, but the fields are plain binary and are
     * printed in decimal, separated by underscores. For example, entries 0x00, 0x17 give 23, and
     * adding 2000 gives the year 2023.
     */
    public static String GetSyratraStorageTime(int[] iData, int iStart) {
        int year = CalInt(iData, iStart, 2) + 2000;
        iStart += 2;
        int month = CalInt(iData, iStart, 2);
        iStart += 2;
        int day = CalInt(iData, iStart, 2);
        iStart += 2;
        int hour = CalInt(iData, iStart, 2);
        iStart += 2;
        int minute = CalInt(iData, iStart, 2);
        int second = CalInt(iData, iStart + 2, 2);

        return String.format("%04d_%02d_%02d_%02d_%02d_%02d", year, month, day, hour,
                minute, second);
    }

    /**
     * Same layout as GetSyratraStorageTime, except the year word already holds the full year, so
     * 2023 arrives as 0x07E7.
     */
    public static String GetSyratraNewTime(int[] iData, int iStart) {
        int year = CalInt(iData, iStart, 2);
        iStart += 2;
        int month = CalInt(iData, iStart, 2);
        iStart += 2;
        int day = CalInt(iData, iStart, 2);
        iStart += 2;
        int hour = CalInt(iData, iStart, 2);
        iStart += 2;
        int minute = CalInt(iData, iStart, 2);
        int second = CalInt(iData, iStart + 2, 2);

        return String.format("%04d_%02d_%02d_%02d_%02d_%02d", year, month, day, hour,
                minute, second);
    }

    //110,136country
    public static String GetKstar120KSG110CLCountry(int iCountry)
    {
        // Only codes 0, 1 and 2 are looked up. Any other code, negatives included, falls back to
        // index 0, "China".
        if( (iCountry < 3) && (iCountry >= 0))
        {
            return kstar120_110country[iCountry];
        }
        return kstar120_110country[0];
    }

    public static String GetKstar120KSG136UMCountry(int iCountry)
    {
        // Uses the same bounds as GetKstar120KSG110CLCountry. Both tables start with the same
        // three names, so the two methods return the same text for every input.
        if( (iCountry < 3) && (iCountry >= 0))
        {
            return kstar120_136country[iCountry];
        }
        return kstar120_136country[0];
    }

    //GetMode
    public static String GetKstar120mode(int iMode) {
        // Codes outside the table, negatives included, fall back to index 0, "Independent".
        if ((iMode < kstar120mode.length) && (iMode >= 0)) {
            return kstar120mode[iMode];
        }
        return kstar120mode[0];
    }

    /**
     * lValue must fit in 32 bits. A higher bit, or any negative value, makes the binary string
     * longer than the table and the lookup throws ArrayIndexOutOfBoundsException. A value of 0
     * returns empty text.
     */
    public static String GetKstar120dspError(long lValue) {
        String strError = "";
        String strValue = Long.toBinaryString(lValue);

        // Left-pads with zeros so that character position i always stands for bit 31 - i. Without
        // the padding, a small value such as 1 would give a one-character string and map to index
        // 0 instead of 31.
        while(strValue.length() < 32){
            strValue = "0" + strValue;
        }

        // Example: 3 pads to 30 zeros followed by "11", which sets positions 30 and 31 and gives
        // "Grid Volt High-Grid Volt Low".
        for (int iLoop = 0; iLoop < strValue.length(); iLoop++){
            if(strValue.charAt(iLoop) == '1'){
                if(strError.equals("")){
                    strError = kstar120dsperror[iLoop];
                }
                else{
                    strError = strError + "-" + kstar120dsperror[iLoop];
                }
            }
        }
        return strError;
    }

    /**
     * Works like GetKstar120dspError at a width of 8. iValue must lie in 0 to 255, because a wider
     * or negative value makes the string longer than the 8-entry table and the lookup throws.
     */
    public static String GetKstar120dspAlarm(int iValue){
        String strAlarm = "";
        String strValue = Integer.toBinaryString(iValue);

        while(strValue.length() < 8){
            strValue = "0" + strValue;
        }

        // Example: 0x18 pads to "00011000", which sets positions 3 and 4 and gives "Array
        // Warning-Zero Power".
        for (int iLoop = 0; iLoop < strValue.length(); iLoop++){
            if(strValue.charAt(iLoop) == '1'){
                if(strAlarm.equals("")){
                    strAlarm = kstar120dspalarm[iLoop];
                }
                else{
                    strAlarm = strAlarm + "-" + kstar120dspalarm[iLoop];
                }
            }
        }
        return strAlarm;
    }

    /**
     * Same 8-bit decoding as GetKstar120dspAlarm, using the ARM alarm table. iValue must lie in 0
     * to 255.
     */
    public static String GetKstar120armAlarm(int iValue){
        String strAlarm = "";
        String strValue = Integer.toBinaryString(iValue);

        while(strValue.length() < 8){
            strValue = "0" + strValue;
        }

        for (int iLoop = 0; iLoop < strValue.length(); iLoop++){
            if(strValue.charAt(iLoop) == '1'){
                if(strAlarm.equals("")){
                    strAlarm = kstar120armalarm[iLoop];
                }
                else{
                    strAlarm = strAlarm + "-" + kstar120armalarm[iLoop];
                }
            }
        }
        return strAlarm;
    }

    /**
     * Same 8-bit decoding, but only bit 0 has a name, so 0x01 gives "Error in communication with
     * the DSP".
     */
    public static String GetKstar120armError(int iValue) {
        String strError = "";
        String strValue = Integer.toBinaryString(iValue);

        while(strValue.length() < 8){
            strValue = "0" + strValue;
        }

        for (int iLoop = 0; iLoop < strValue.length(); iLoop++){
            if(strValue.charAt(iLoop) == '1'){
                if(strError.equals("")){
                    strError = kstar120armerror[iLoop];
                }
                else{
                    strError = strError + "-" + kstar120armerror[iLoop];
                }
            }
        }
        return strError;
    }

    public static String GetKstar120State(int iState) {

        // Values outside kstar120state give "".
        if ((iState < kstar120state.length) && (iState >= 0)) {
            return kstar120state[iState];
        }
        return "";
    }

    public static String GetKstar120Style(int iStyle){
        // Values outside kstarstyle give "". Empty entries inside the range also give "".
        if((iStyle < kstarstyle.length) && (iStyle >= 0)){
            return kstarstyle[iStyle];
        }
        return "";
    }

    /**
     * The low three bits pick Sleep, Charge, Discharge or Idle for the values 0 to 3, and bit 3 is
     * checked only when the low bits are 4 to 7. So 12 (0b1100) has low bits 4 and bit 3 set,
     * giving "Balance charge request", while 8 has low bits 0 and returns "Sleep" whatever bit 3
     * holds.
     */
    public static String GetSyratraStorageBatteryState(int state){
        //BatteryState
        int tmp = state % 8;
        //0-Sleep;1-Charge;2-Discharge;3-Idle
        switch(tmp){
            case 0:
                return "Sleep";
            case 1:
                return "Charge";
            case 2:
                return "Discharge";
            case 3:
                return "Idle";
            default:
                // A negative state lands here when its remainder is not 0. (state >> 3) % 2 is
                // then 0 or -1, so the result is empty text.
                tmp = (state >> 3) % 2;
                if(tmp == 1){
                    return "Balance charge request";
                }
                else{
                    return "";
                }
        }
    }

    /**
     * Joins big-endian byte entries into a value and divides it by iRate. iLen 2 reads two
     * entries; any other iLen reads four. Each entry is expected to hold 0 to 255, because a
     * larger value carries into the neighbouring byte. The division is in double, so an iRate of 0
     * yields Infinity, or NaN when the value is 0.
     */
    public static double CalDouble(int[] iData, int iStart, int iLen, boolean iSign, int iRate)
    {
        double fData = 1.0;
        if(iLen == 2)
        {
            if(iSign == false)
            {
                // Unsigned 16-bit read: 0xFF, 0x38 gives 65336.
                fData = ((iData[iStart] * 0x100 + iData[iStart + 1]));
            }
            else
            {
                // The short cast reinterprets the same bits as two's complement. For example,
                // 0xFF, 0x38 becomes -200, and with iRate 10 the result is -20.0.
                fData = (short)(iData[iStart] * 0x100 + iData[iStart + 1]);
            }
        }
        else
        {
            if(iSign == false)
            {
                // The long cast makes the multiplication by 0x10000 run in 64 bits, so a high word
                // of 0x8000 or more does not wrap negative. For example, 0x00, 0x01, 0x86, 0xA0
                // gives 100000, and with iRate 100 the result is 1000.0.
                fData = (long)(iData[iStart] * 0x100 + iData[iStart + 1]) * 0x10000 + (iData[iStart + 2] * 0x100 + iData[iStart + 3]);
            }
            else
            {
                // Here the arithmetic stays in int and wraps, which turns the four bytes into a
                // signed 32-bit value. For example, 0xFF, 0xFF, 0xFF, 0x9C gives 65535 * 65536,
                // which wraps to -65536, plus 65436, for -100 in all.
                fData = (iData[iStart] * 0x100 + iData[iStart + 1]) * 0x10000 + (iData[iStart + 2] * 0x100 + iData[iStart + 3]);
            }
        }
        return fData / iRate;
    }

    /**
     * Returns an unsigned 16-bit value from 0 to 65535 built from two byte entries. Any iLen other
     * than 2 returns 0 without reading the array.
     */
    public static int CalInt(int[] iData, int iStart, int iLen)
    {
        if(iLen == 2)
        {
            return iData[iStart] * 0x100 + iData[iStart + 1];
        }
        return 0;
    }

    /**
     * Only iLen 4 is decoded; any other length returns 0. The 0x10000L literal keeps the result
     * unsigned, so four 0xFF entries give 4294967295 and not -1.
     */
    public static long CalLong(int[] iData, int iStart, int iLen)
    {
        if(iLen == 4)
        {
            return (iData[iStart] * 0x100 + iData[iStart + 1]) * 0x10000L + (iData[iStart + 2] * 0x100 + iData[iStart + 3]);
        }
        return 0;
    }

    /**
     * Produces 14 ASCII digit bytes. The year is reduced by 2000 to two digits, so only years 2000
     * to 2099 fit the layout.
     */
    public static byte[] StrTimetoByte(String strTime){
        //Kstar120 time format: YY MM DD HH MM SS, then weekday digit and 0 (Sunday is 7)
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // parse with a ParsePosition returns null instead of throwing on text it cannot read, and
        // Calendar.setTime then throws NullPointerException. The default SimpleDateFormat is
        // lenient, so an out-of-range field such as month 13 rolls into the next year.
        Date time = sdf.parse(strTime, new ParsePosition(0));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        String digits = String.format("%02d%02d%02d%02d%02d%02d",
                calendar.get(Calendar.YEAR) - 2000,
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
        // Calendar numbers Sunday as 1 through Saturday as 7. Sunday is sent as 7 and every other
        // day as its number minus one, so Monday, numbered 2, appends "10".
        if(calendar.get(Calendar.DAY_OF_WEEK) == 1){
            digits = digits + "70";
        }
        else{
            digits = digits + String.format("%d0", calendar.get(Calendar.DAY_OF_WEEK) - 1);
        }

        // The digits are ASCII, so the default charset used by getBytes produces one byte per
        // digit in the common charsets.
        return digits.getBytes();
    }

    /**
     * Builds 14 ASCII digits in yyyyMMddHHmmss order with a four-digit year and no weekday;
     * GetSyratraTime reads this layout back.
     */
    public static byte[] StrTimetoSyratraByte(String strTime){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // As in StrTimetoByte, unparseable text yields a null Date here and setTime then throws
        // NullPointerException.
        Date time = sdf.parse(strTime, new ParsePosition(0));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        String digits = String.format("%04d%02d%02d%02d%02d%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
        return digits.getBytes();
    }

    //get ChargerState
    public static String GetSyratraChargerState(int iState){
        // Codes outside 0 to 5, negatives included, give empty text.
        switch(iState){
            case 0:
                return "Idle";
            case 1:
                return "Insert not charged";
            case 2:
                return "Insert not charging";
            case 3:
                return "Charging";
            case 4:
                return "Full";
            case 5:
                return "Fault";
            default:
                return "";
        }
    }

    //getNewState
    public static String GetSyratraNewState(int iState){
        String strState = "";
        // Starts from empty text, so any code outside 0 to 6 returns "".
        switch (iState) {
            case 0:
                strState = "Wait";
                break;
            case 1:
                strState = "Check";
                break;
            case 2:
                strState = "Normal";
                break;
            case 3:
                strState = "StandBy";
                break;
            case 4:
                strState = "Fault";
                break;
            case 5:
                strState = "Permanent";
                break;
            case 6:
                strState = "Update";
                break;
            default:
                break;
        }
        return strState;
    }

    public static String GetSyratraStorageBmsState(int iValue){
        // Only 0 reads as "NG". Every other value, including negatives, reads as "OK".
        if(iValue == 0){
            return "NG";
        }
        return "OK";
    }

    public static String GetSyratraStorageMeterState(int iValue){
        // Same rule as the BMS check: 0 gives "NG" and any other value gives "OK".
        if(iValue == 0){
            return "NG";
        }
        return "OK";
    }

    //localState
    public static String GetSyratraStorageState(int iState){
        // Unknown states return "Normal" here, while GetSyratraNewState returns "" in the same case.
        String strState = "Normal";
        // Codes 7 to 10 name the EPS, self-test and idle states, which GetSyratraNewState does not
        // have.
        switch (iState) {
            case 0:
                strState = "Wait";
                break;
            case 1:
                strState = "Check";
                break;
            case 2:
                strState = "Normal";
                break;
            case 3:
                strState = "StandBy";
                break;
            case 4:
                strState = "Fault";
                break;
            case 5:
                strState = "Permanent";
                break;
            case 6:
                strState = "Update";
                break;
            case 7:
                strState = "Eps check";
                break;
            case 8:
                strState = "Eps";
                break;
            case 9:
                strState = "Self test";
                break;
            case 10:
                strState = "Idle";
                break;
            default:
                break;
        }
        return strState;
    }
}
