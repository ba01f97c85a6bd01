/*
 * Holds one Kstar120 reading as public fields. MainActivity.fields prints every public field by
 * reflection, so any public field added here appears on screen, and the nested SerialInfo is
 * printed on one line. ConnectThread reads invstyle to choose the model frame.
 */
package app.syratra.ess.local;

/**
 * One Kstar120 reading, filled by Kstar120.TransSn, TransBasic, TransOther and TransOther2.
 * The arrays and sinfo1 are created here, since Kstar120 only writes into them.
 */
public class KstarData {
	public String sn;
	public String invstyle;
	public String dspver;
	public String armver;

	public int inputnumber;
	/**
	 * These three arrays have a fixed 12 entries; writers have to stay within that size.
	 */
	public double[] inputvol = new double[12];
	public double[] inputcur = new double[12];
	public double[] inputpower = new double[12];

	public double pbusvol;
	public double nbusvol;
	public double rvol;
	public double svol;
	public double tvol;
	public double rfre;
	public double sfre;
	public double tfre;
	public double rcur;
	public double scur;
	public double tcur;
	public double gridpower;
	public double heattemp;
	public double envtemp;

	public String s16dspalarm;
	public String s32dsperror;
	public String state;
	public String style;
	public double rate1;
	public double rate2;
	public double rate3;
	public double activepowerset;
	public String sarmalarm;
	public String sarmerror;
	public int mode;
	public int country;
	public double sumenergy;
	public double yearenergy;
	public double dayenergy;

	public double openvol;
	public double opentime;
	public double gridvollow;
	public double gridvolhigh;
	public double gridfrelow;
	public double gridfrehigh;
	public double powercosset;
	public double activeppercent;
	public int reactiveppercent;
	public int reactivestyle;
	public double viewpower;
	public double reactivepower;
	public double powercos;
	public double dcinsulation;
	public int boverfreder;
	public double doverfreder;
	public double doverfrederper;
	public double dovervolder;
	/**
	 * A fixed 24 entries, shown as one space-separated line.
	 */
	public double[] dccur = new double[24];
	public double runtime;
	public double gridtime;
	public double gridnum;
	public double maxpower;
	public double todaymaxpower;
	public double weekenergy;
	public double monthenergy;
	public double nenergy;
	public int nvalue;
	/**
	 * Clock text as shown on screen, for example "2024-05-06 07:08:09".
	 */
	public String stime;
	public int iweek;

	/**
	 * Printed as "iaddr1: 2 buad1: 19200 …" inside the one sinfo1 line.
	 */
	public SerialInfo sinfo1 = new SerialInfo();

	/**
	 * The inverter's two serial ports: address and baud rate of each, the protocol and the
	 * three-phase mode.
	 */
	public static class SerialInfo {
		public int iaddr1;
		public int buad1;
		public int iaddr2;
		public int buad2;
		public int iprotocal;
		public int threemode;
	}
}
