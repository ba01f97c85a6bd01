/*
 * Holds one device snapshot as public string fields: versions, PV, grid, EPS, battery and BMS
 * readings, and energy counters, plus an int stostyle. getData serializes these to an org.json
 * object whose keys match the field names. When stostyle is 1, the S- and T-phase and extra meter
 * values are added on top of the base set. Nothing gives the strings a default, so every field
 * starts null, and null ones are left out of the JSON. For that reason, sn must be assigned before
 * getData is called.
 */
package app.syratra.ess.local;

import org.json.JSONException;
import org.json.JSONObject;

public class SyratraStorageData {

    /**
     * Has no initializer, so it starts null. getData calls isEmpty on it first, which throws
     * NullPointerException unless a caller has set sn beforehand.
     */
    public String sn;
    public String modulename;
    public String invs_ver;
    public String invm_ver;
    public String hmi_ver;
    public String bmsm_ver;
    public String bmss_ver;
    public String pro_ver;

    /**
     * Like every string field here, it stays null until set, and org.json's put then removes the
     * key. A partly filled snapshot therefore yields a JSON object that lacks the unset keys.
     */
    public String updatetime;

    public String invstate;

    public String pv1vol;
    public String pv1cur;
    public String pv1power;
    public String pv2vol;
    public String pv2cur;
    public String pv2power;

    public String gridvol;
    public String invcur;
    public String invpower;
    public String gridfre;

    public String epsvol;
    public String epscur;
    public String epspower;
    public String epsfre;

    public String meterpower;
    public String loadpower;

    public String inttemp;
    public String chargertemp;
    public String boosttemp;
    public String invtemp;

    public String batteryvol;
    public String batterycur;
    public String batterypower;

    public String bmsvol;
    public String bmscur;
    public String bmstemp;

    public String soc;
    public String soh;

    public String batterystatus;
    public String cycletime;

    public String ahnum;
    public String bmsstate;

    public String meterstate;
    public String alarm;

    public String pvtotalenergy;
    public String pvtodayenergy;
    public String chtotalenergy;
    public String chtodayenergy;
    public String dischtotalenergy;
    public String dischtodayenergy;
    public String feedintotalenergy;
    public String feedintodayenergy;
    public String consumtotalenergy;
    public String consumtodayenergy;
    public String outputtotalenergy;
    public String outputtodayenergy;
    public String inputtotalenergy;
    public String inputtodayenergy;

    public String loadtotalenergy;
    public String loadtodayenergy;

    public String epstotalenergy;
    public String epstodayenergy;


    /**
     * An int that defaults to 0, so the per-phase block is skipped unless it is set to exactly 1.
     * Any other value, for example 2, produces the same output as 0.
     */
    public int stostyle;

    /**
     * The S- and T-phase values and the second and third meter fields below are serialized only in
     * the stostyle == 1 branch.
     */
    public String gridsvol;
    public String gridtvol;

    public String invscur;
    public String invtcur;

    public String invspower;
    public String invtpower;

    public String gridsfre;
    public String gridtfre;

    public String epssvol;
    public String epstvol;

    public String epsscur;
    public String epstcur;

    public String epsspower;
    public String epstpower;

    public String meterrpower;
    public String meterspower;
    public String metertpower;

    public String meter2rpower;
    public String meter2spower;
    public String meter2tpower;
    public String meter2power;

    public String meter3rpower;
    public String meter3spower;
    public String meter3tpower;
    public String meter3power;

    public String loadrpower;
    public String loadspower;
    public String loadtpower;


    /**
     * Writes keys identical to the field names in a fixed order: serial, versions, state, live
     * readings, battery and BMS data, energy counters, and then the optional per-phase block.
     */
    public JSONObject getData(){
        JSONObject jsonObject = new JSONObject();

        try{
            // With sn = "" the result is exactly {"sn":""}, even if other readings are set.
            if(sn.isEmpty()){
                jsonObject.put("sn","");
                return jsonObject;
            }
            jsonObject.put("sn",sn);


            // Each version is written only when non-null. With just modulename set, the only
            // version key is modulename.
            jsonObject.put("modulename",modulename);
            jsonObject.put("invs_ver",invs_ver);
            jsonObject.put("invm_ver",invm_ver);
            jsonObject.put("hmi_ver",hmi_ver);
            jsonObject.put("bmsm_ver",bmsm_ver);
            jsonObject.put("bmss_ver",bmss_ver);
            jsonObject.put("pro_ver",pro_ver);




            // The update time goes out under its own name, with no renaming.
            jsonObject.put("updatetime",updatetime);
            jsonObject.put("invstate",invstate);

            jsonObject.put("pv1vol",pv1vol);
            jsonObject.put("pv1cur",pv1cur);
            jsonObject.put("pv1power",pv1power);
            jsonObject.put("pv2vol",pv2vol);
            jsonObject.put("pv2cur",pv2cur);
            jsonObject.put("pv2power",pv2power);

            jsonObject.put("gridvol",gridvol);
            jsonObject.put("invcur",invcur);
            jsonObject.put("invpower",invpower);
            jsonObject.put("gridfre",gridfre);

            jsonObject.put("epsvol",epsvol);
            jsonObject.put("epscur",epscur);
            jsonObject.put("epspower",epspower);
            jsonObject.put("epsfre",epsfre);

            // Single-phase or summed values, written whatever stostyle is.
            jsonObject.put("meterpower",meterpower);
            jsonObject.put("loadpower",loadpower);

            jsonObject.put("inttemp",inttemp);
            jsonObject.put("chargertemp",chargertemp);
            jsonObject.put("boosttemp",boosttemp);
            jsonObject.put("invtemp",invtemp);

            // Battery and BMS readings are plain strings, passed through with no unit conversion
            // or range check.
            jsonObject.put("batteryvol",batteryvol);
            jsonObject.put("batterycur",batterycur);
            jsonObject.put("batterypower",batterypower);

            jsonObject.put("bmsvol",bmsvol);
            jsonObject.put("bmscur",bmscur);
            jsonObject.put("bmstemp",bmstemp);

            jsonObject.put("soc",soc);
            jsonObject.put("soh",soh);

            jsonObject.put("batterystatus",batterystatus);
            jsonObject.put("cycletime",cycletime);
            jsonObject.put("ahnum",ahnum);
            jsonObject.put("bmsstate",bmsstate);
            jsonObject.put("meterstate",meterstate);
            jsonObject.put("alarm",alarm);

            // Energy counters come in total/today pairs. Each key is present only if its field was
            // set.
            jsonObject.put("pvtotalenergy",pvtotalenergy);
            jsonObject.put("pvtodayenergy",pvtodayenergy);
            jsonObject.put("chtotalenergy",chtotalenergy);
            jsonObject.put("chtodayenergy",chtodayenergy);
            jsonObject.put("dischtotalenergy",dischtotalenergy);
            jsonObject.put("dischtodayenergy",dischtodayenergy);
            jsonObject.put("feedintotalenergy",feedintotalenergy);
            jsonObject.put("feedintodayenergy",feedintodayenergy);
            jsonObject.put("consumtotalenergy",consumtotalenergy);
            jsonObject.put("consumtodayenergy",consumtodayenergy);
            jsonObject.put("outputtotalenergy",outputtotalenergy);
            jsonObject.put("outputtodayenergy",outputtodayenergy);
            jsonObject.put("inputtotalenergy",inputtotalenergy);
            jsonObject.put("inputtodayenergy",inputtodayenergy);
            jsonObject.put("loadtotalenergy",loadtotalenergy);
            jsonObject.put("loadtodayenergy",loadtodayenergy);
            jsonObject.put("epstotalenergy",epstotalenergy);
            jsonObject.put("epstodayenergy",epstodayenergy);



            // three-phase models carry per-phase values
            if(stostyle == 1)
            {
                // Worked example: with stostyle = 1 and gridsvol = "230.1", the output gains
                // "gridsvol":"230.1". With stostyle = 0 the key is absent even though the field is
                // set.
                jsonObject.put("gridsvol",gridsvol);
                jsonObject.put("gridtvol",gridtvol);
                jsonObject.put("invscur",invscur);
                jsonObject.put("invtcur",invtcur);
                jsonObject.put("invspower",invspower);
                jsonObject.put("invtpower",invtpower);
                jsonObject.put("gridsfre",gridsfre);
                jsonObject.put("gridtfre",gridtfre);
                jsonObject.put("epssvol",epssvol);
                jsonObject.put("epstvol",epstvol);
                jsonObject.put("epsscur",epsscur);
                jsonObject.put("epstcur",epstcur);
                jsonObject.put("epsspower",epsspower);
                jsonObject.put("epstpower",epstpower);
                // epsfre was already put above. Putting it again replaces the value under the same
                // key, so it still appears once.
                jsonObject.put("epsfre",epsfre);

                jsonObject.put("meterrpower",meterrpower);
                jsonObject.put("meterspower",meterspower);
                jsonObject.put("metertpower",metertpower);
                jsonObject.put("meter2rpower",meter2rpower);
                jsonObject.put("meter2spower",meter2spower);
                jsonObject.put("meter2tpower",meter2tpower);
                // Combined power of the second meter, alongside its per-phase values.
                jsonObject.put("meter2power",meter2power);

                jsonObject.put("meter3rpower",meter3rpower);
                jsonObject.put("meter3spower",meter3spower);
                jsonObject.put("meter3tpower",meter3tpower);
                jsonObject.put("meter3power",meter3power);

                jsonObject.put("loadrpower",loadrpower);
                jsonObject.put("loadspower",loadspower);
                jsonObject.put("loadtpower",loadtpower);
                // loadpower is likewise re-put with the same field, so it also appears once in the
                // output.
                jsonObject.put("loadpower",loadpower);

            }

        }catch (JSONException e){

        }

        // Also reached after a swallowed JSONException, in which case only the keys put before the
        // failure are present.
        return jsonObject;
    }
}
