/*
 * Holds one inverter snapshot as public string fields that callers fill in, and turns it into an
 * org.json object in one of two key layouts. getData writes the older layout, with keys such as
 * stime, totalhours and dayenergy. getNewData writes a layout with module and version keys,
 * per-phase meter power and load energy. Both return just {"sn":""} when the serial is empty. Both
 * also swallow JSONException, so the caller still gets an object back, which may be partial.
 */
package app.syratra.ess.local;

import org.json.JSONException;
import org.json.JSONObject;

public class SyratraData {

    /**
     * Serial number. The constructor sets it to "", and both serializers call isEmpty on it, so it
     * must not be set to null before serializing.
     */
    public String sn;
    public String modulename;
    public String invm_ver;
    public String invs_ver;
    public String hmi_ver;
    /**
     * Fields with no initializer stay null until set. org.json's put removes the key for a null
     * value, so an unset value like this one is absent from the output instead of being written as
     * null.
     */
    public String updatetime;
    /**
     * Readings with a string default are written as zero until a caller overwrites them. Note that
     * getData sends this field as stemp, while getNewData fills its stemp key from inv1temp
     * instead.
     */
    public String stemp = "0.00";
    public String inv1temp;
    public String inv2temp;
    public String boost1temp;
    public String fireware;
    public String pv1cur = "0.00";
    public String pv2cur = "0.00";
    public String pv3cur = "0.00";
    public String pv1vol = "0.00";
    public String pv2vol = "0.00";
    public String pv3vol = "0.00";
    public String pv1power = "0";
    public String pv2power = "0";
    public String pv3power = "0";
    public String rcur = "0.00";
    public String rvol = "0.00";
    public String rfre = "0.00";
    public String scur = "0.00";
    public String svol = "0.00";
    public String sfre = "0.00";
    public String tcur = "0.00";
    public String tvol = "0.00";
    public String tfre = "0.00";
    public String rpower = "0";
    public String spower = "0";
    public String tpower = "0";
    public String sumenergy = "0.0";
    public String sumhours = "0";
    public String acpower = "0.00";
    public String meterpower;
    public String rmeterpower;
    public String smeterpower;
    public String tmeterpower;
    public String status = "0";
    public String daypower = "0.0";
    public String inputpower = "0";
    /**
     * Defaults to "2" rather than zero, and only getData emits it.
     */
    public String pvnum = "2";
    public String pv4vol = "0.0";
    public String pv4cur = "0.0";
    public String pv4power = "0.0";
    public String error;
    public String errorremark;

    public String fac;
    public String istyle;

    public String devname;

    public String loadtodayenergy;
    public String loadtotalenergy;

    /**
     * Sets the serial to "" so the isEmpty checks cannot hit a null. It also sets these
     * descriptive fields to "" so getData writes them as empty strings instead of dropping them.
     */
    SyratraData(){
        devname = "";
        fac = "";
        istyle = "";
        error = "";
        errorremark = "";
        sn = "";
    }

    public JSONObject getData(){
        JSONObject jsonObject = new JSONObject();

        try{
            // An empty serial short-circuits the whole layout: with sn = "" the result is exactly
            // {"sn":""}, whatever the other fields hold.
            if(sn.isEmpty()){
                jsonObject.put("sn","");
                return jsonObject;
            }
            jsonObject.put("sn",sn);
            // Keys differ from field names in this layout: updatetime goes out as stime, sumhours
            // as totalhours and daypower as dayenergy.
            jsonObject.put("stime",updatetime);
            jsonObject.put("status",status);
            jsonObject.put("stemp",stemp);
            jsonObject.put("sumenergy",sumenergy);
            jsonObject.put("acpower",acpower);
            jsonObject.put("inputpower",inputpower);
            jsonObject.put("totalhours",sumhours);
            jsonObject.put("dayenergy",daypower);

            jsonObject.put("pv1cur",pv1cur);
            jsonObject.put("pv2cur",pv2cur);
            jsonObject.put("pv3cur",pv3cur);
            jsonObject.put("pv4cur",pv4cur);
            jsonObject.put("pv1vol",pv1vol);
            jsonObject.put("pv2vol",pv2vol);
            jsonObject.put("pv3vol",pv3vol);
            jsonObject.put("pv4vol",pv4vol);
            jsonObject.put("pv1power",pv1power);
            jsonObject.put("pv2power",pv2power);
            jsonObject.put("pv3power",pv3power);
            jsonObject.put("pv4power",pv4power);


            jsonObject.put("rcur",rcur);
            jsonObject.put("rvol",rvol);
            jsonObject.put("rfre",rfre);
            jsonObject.put("scur",scur);
            jsonObject.put("svol",svol);
            jsonObject.put("sfre",sfre);
            jsonObject.put("tcur",tcur);
            jsonObject.put("tvol",tvol);
            jsonObject.put("tfre",tfre);

            jsonObject.put("pvnum",pvnum);
            jsonObject.put("error",error);
            jsonObject.put("errorremark",errorremark);

            jsonObject.put("fac",fac);
            jsonObject.put("devname",devname);

            jsonObject.put("fireware",fireware);


        }catch (JSONException e){

        }

        // Also reached after a JSONException, returning whatever keys were put before it.
        return jsonObject;
    }

    public JSONObject getNewData(){
        JSONObject jsonObject = new JSONObject();

        try{
            // Same empty-serial rule as getData, so both layouts agree on what an unidentified
            // device looks like.
            if(sn.isEmpty()){
                jsonObject.put("sn","");
                return jsonObject;
            }
            jsonObject.put("sn",sn);
            // Version fields are renamed here: invm_ver becomes mainver, invs_ver becomes slavever
            // and hmi_ver becomes hmiver. All are null by default, so unset ones are omitted.
            jsonObject.put("module",modulename);
            jsonObject.put("mainver",invm_ver);
            jsonObject.put("slavever",invs_ver);
            jsonObject.put("hmiver",hmi_ver);
            jsonObject.put("updatetime",updatetime);

            jsonObject.put("status",status);
            // In this layout stemp carries inv1temp, not the stemp field that getData sends.
            jsonObject.put("stemp",inv1temp);
            jsonObject.put("todayenergy",daypower);
            jsonObject.put("sumenergy",sumenergy);
            // Load energies and per-phase meter powers have no defaults, so these keys appear only
            // once a caller has set them.
            jsonObject.put("loadtoday",loadtodayenergy);
            jsonObject.put("loadtotal",loadtotalenergy);

            jsonObject.put("acpower",acpower);
            jsonObject.put("rmeterpower",rmeterpower);
            jsonObject.put("smeterpower",smeterpower);
            jsonObject.put("tmeterpower",tmeterpower);

            jsonObject.put("pv1cur",pv1cur);
            jsonObject.put("pv2cur",pv2cur);
            jsonObject.put("pv3cur",pv3cur);
            jsonObject.put("pv4cur",pv4cur);
            jsonObject.put("pv1vol",pv1vol);
            jsonObject.put("pv2vol",pv2vol);
            jsonObject.put("pv3vol",pv3vol);
            jsonObject.put("pv4vol",pv4vol);
            jsonObject.put("pv1power",pv1power);
            jsonObject.put("pv2power",pv2power);
            jsonObject.put("pv3power",pv3power);
            jsonObject.put("pv4power",pv4power);

            jsonObject.put("rcur",rcur);
            jsonObject.put("rvol",rvol);
            jsonObject.put("rfre",rfre);
            jsonObject.put("scur",scur);
            jsonObject.put("svol",svol);
            jsonObject.put("sfre",sfre);
            jsonObject.put("tcur",tcur);
            jsonObject.put("tvol",tvol);
            jsonObject.put("tfre",tfre);

            // Unlike getData, this layout sends neither errorremark, pvnum, fac, devname nor
            // fireware.
            jsonObject.put("error",error);

        }catch (JSONException e){

        }

        // Returned on both the normal and the exception path. After a failure it holds only the
        // keys written before it.
        return jsonObject;
    }
}
