/*
 * Helpers for HTML page rendering, image fetching or image address building, notifications and
 * update checks. Each joins URLParam.APIURL, an endpoint and the shared URLParam.Param suffix.
 * Values such as szU are inserted without encoding.
 */
package cn.ralrotra.client75049.api;

import android.content.Context;
import android.graphics.Bitmap;

public class Utility {
	public static Model.HtmlPageInfo HtmlShow(Context context,String szU,int lCurrentPage,int lNoOptimize,String szNav,String szRefresh)throws Exception{
		// Unlike Content.Show, Nav and Refresh are always appended, even when empty.
		String szAPIURL = URLParam.APIURL(context)+"/utility/HtmlShow."+URLParam.APIExt+"?PageSize=9999999&U="+szU+"&HtmlEncode=1&CurrentPage="+lCurrentPage+URLParam.Param(context) +"&NoOptimize="+lNoOptimize+"&Nav="+szNav+"&Refresh="+szRefresh;
		return new Model.HtmlPageInfo(WebIF.GetJSONObject(szAPIURL));
	}

	public static Bitmap ImageShow(Context context,String szU,int lPicWidth) throws Exception{
		// The image endpoint keeps its fixed .ashx extension instead of URLParam.APIExt.
		return WebIF.ImageShow(URLParam.APIURL(context)+"/utility/ImageShow.ashx?LimitWidth="+lPicWidth+"&U="+szU+URLParam.Param(context));
	}
	/**
	 * Builds the same address as ImageShow without fetching it, so another loader can request it.
	 */
	public static String GetImageShowURL(Context context,String szU,int lPicWidth){
		return URLParam.APIURL(context)+"/utility/ImageShow.ashx?LimitWidth="+lPicWidth+"&U="+szU+URLParam.Param(context);
	}
	public static String GetImageShowURL(Context context,String szU,int lPicWidth,int lHeight){
		return URLParam.APIURL(context)+"/utility/ImageShow.ashx?LimitWidth="+lPicWidth+"&LimitHeight="+lHeight+"&U="+szU+URLParam.Param(context);
	}

	public static Bitmap ImageShow(Context context,String szU) throws Exception{
		// ShowOrg=1 with no width limit asks for the image as stored.
		return WebIF.ImageShow(URLParam.APIURL(context)+"/utility/ImageShow.ashx?ShowOrg=1&U="+szU+URLParam.Param(context));
	}

	public static Model.NotifyInfo Notify(Context context,String szLastID) throws Exception{
		// PageSize=1 asks for a single notification after szLastID.
		String szAPIURL = URLParam.APIURL(context)+"/utility/Notify."+URLParam.APIExt+"?LastID="+szLastID+"&PageSize=1"+URLParam.Param(context);
		return new Model.NotifyInfo(WebIF.GetJSONObject(szAPIURL));
	}

	public static Model.UpdateInfo Update(Context context) throws Exception {
		// Param starts with "&", so the query begins "?&ability=…", leaving an empty first
		// parameter.
		String szAPIURL = URLParam.APIURL(context)+"/utility/Update."+URLParam.APIExt+"?"+URLParam.Param(context);
		return new Model.UpdateInfo(WebIF.GetJSONObject(szAPIURL));
	}
}
