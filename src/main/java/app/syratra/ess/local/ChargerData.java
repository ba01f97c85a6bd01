/*
 * Plain holder for one charger's identity and readings, with every value kept as a String: sn and
 * model, state, power, three current and three voltage fields, meter, temperature, energy totals
 * and error text.
 */
package app.syratra.ess.local;

public class ChargerData {
	public String sn;
	public String model;
	
	public String updatetime;
	
	public String istate;

	public String chgpower;
	public String chgtcur;
	public String chgscur;
	public String chgrcur;
	
	public String chgtvol;
	public String chgsvol;
	public String chgrvol;
	
	public String chgtime;
	
	public String meterpower;
	public String meterenergy;
	
	public String temp;
	
	public String totalenergy;
	public String todayenergy;
	
	public String fac;
	
	public String error;
	public String ver;
	public String energy;

}
