/*
 * Holds static request settings and builds the query suffix that every API call appends. APIURL
 * picks the base address from a string resource, with a fixed fallback. Param adds
 * resource-defined identifiers, the cached login string and device identifiers. GetIMSIIMEI also
 * sets WebIF.proxyip as a side effect.
 */
package cn.ralrotra.client75049.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import cn.ralrotra.client75049.R;

import java.util.ArrayList;

public final class URLParam {
	/**
	 * Loaded lazily by Param from the "login" preferences while it is empty; after that it keeps
	 * its value until code assigns it again.
	 */
	public static String LoginStr="";
	public static String APIExt="json";
	public static ArrayList<Model.ZIDInfo> ZIDInfos = null;
	public static int GZIP=1;
	
	public static String APIURL(Context context){
		String szAPIURL = context.getString(R.string.ApiURL);
		// An empty ApiURL resource falls back to the built-in default address.
		if(szAPIURL.equals("")) szAPIURL = "http://api.client-service.example";
		return szAPIURL;
	}
	
	public static String Param(Context context){
		String szSoftID = context.getString(R.string.SoftID);
		String szCorpID = context.getString(R.string.CorpID);
		String szBZID = context.getString(R.string.BZID);
		String szMID = context.getString(R.string.MID);
		String szSoftVersion=context.getString(R.string.softversion);
		String szUID = context.getString(R.string.UID);
		String szSCID = context.getString(R.string.SCID);
		String szPlusStr= context.getString(R.string.PlusStr);
		// If the stored value is also empty, the preferences are read again on each call.
		if(LoginStr.equals("")){
			SharedPreferences localnewidpref = context.getSharedPreferences("login",Context.MODE_PRIVATE);
			LoginStr= localnewidpref.getString("loginstr", "");
		}
		// Starts with "&" so callers can append it after their own parameters, e.g. "...?ZID=5"
		// plus this suffix.
		String szParam = "&ability=1111111111&gzip="+GZIP+"&Version=2.1&SoftVersion="+szSoftVersion+"&MID="+szMID+"&UID="+szUID+"&SoftID="+szSoftID+"&EncryptUserInfo="+LoginStr+szPlusStr+GetIMSIIMEI(context);
		// Only the first non-empty of CorpID, BZID and SCID is sent, checked in that order.
		if(!szCorpID.equals("")) szParam+="&corpid="+szCorpID;
		else if(!szBZID.equals("")) szParam+="&BZID="+szBZID;
		else if(!szSCID.equals("")) szParam+="&SCID="+szSCID;
		return szParam;
	}
	/**
	 * Returns "&imsi=…&imei=…", with each part only when its value is non-null. Any failure, such
	 * as a missing permission, yields "".
	 */
	public static String GetIMSIIMEI(Context context){
		try{
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		String imei = manager.getDeviceId();
		String imsi = manager.getSubscriberId();
		String szImsiImei = "";
		if (imsi != null) szImsiImei="&imsi="+imsi; 
		if (imei != null) szImsiImei+="&imei="+imei; 
		try{
		// 按网络类型选择代理地址
		int lNetWorkType=manager.getNetworkType();
		if (lNetWorkType==TelephonyManager.NETWORK_TYPE_UMTS){
			WebIF.proxyip="10.0.0.172";
		}
		else if (lNetWorkType==TelephonyManager.NETWORK_TYPE_GPRS){
			WebIF.proxyip="10.0.0.172";
		}
		else if (lNetWorkType==TelephonyManager.NETWORK_TYPE_EDGE){
			WebIF.proxyip="10.0.0.172";
		}
		else WebIF.proxyip="10.0.0.200";
		}
		catch(Exception e){}
		return szImsiImei;
		}
		catch(Exception e){
			return "";
		}
	}
}
