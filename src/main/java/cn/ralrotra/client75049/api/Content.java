/*
 * Static wrappers for the content endpoints, each building a GET address from URLParam.APIURL, the
 * endpoint path with URLParam.APIExt, its own query values and the shared URLParam.Param suffix.
 * The address goes to WebIF.GetJSONObject, and the JSON result is wrapped in the matching Model
 * type. Only Share2AIID URL-encodes what it inserts; the other methods concatenate values as
 * given.
 */
package cn.ralrotra.client75049.api;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;

public class Content {
	public static Model.ZIDInfo ZIDActionItems(Context context,int lZID)throws Exception{
		String szAPIURL = URLParam.APIURL(context)+"/content/ZIDItems."+URLParam.APIExt+"?ZID="+lZID+URLParam.Param(context);
		return new Model.ZIDInfo(WebIF.GetJSONObject(szAPIURL));
	}
	
	public static Model.ZIDList ZIDList(Context context,int lZID,int lPicWidth)throws Exception{
		String szAPIURL = URLParam.APIURL(context)+"/content/ZIDList."+URLParam.APIExt+"?ZID="+lZID+"&TEXTHTML=1&PicWidth="+lPicWidth+URLParam.Param(context);
		return new Model.ZIDList(WebIF.GetJSONObject(szAPIURL));
	}
	
	/**
	 * Requests every entry with GetAll=1 in place of a ZID; lPic is not used in the address.
	 */
	public static Model.ZIDList ZIDAllList(Context context,int lPic,int lPicWidth)throws Exception{
		String szAPIURL = URLParam.APIURL(context)+"/content/ZIDList."+URLParam.APIExt+"?GetAll=1&TEXTHTML=1&PicWidth="+lPicWidth+URLParam.Param(context);
		return new Model.ZIDList(WebIF.GetJSONObject(szAPIURL));
	}
	
	public static Model.APIStatus ZIDAdd(Context context,int lZID,int lBeforeZID,int lAfterZID)throws Exception{
		String szAPIURL = URLParam.APIURL(context)+"/content/ZIDAdd."+URLParam.APIExt+"?ZID="+lZID+"&BeforeZID="+lBeforeZID+"&AfterZID="+lAfterZID+URLParam.Param(context);
		return new Model.APIStatus(WebIF.GetJSONObject(szAPIURL));
	}
	
	public static Model.APIStatus ZIDDel(Context context,int lZID)throws Exception{
		String szAPIURL = URLParam.APIURL(context)+"/content/ZIDDEL."+URLParam.APIExt+"?ZID="+lZID+URLParam.Param(context);
		return new Model.APIStatus(WebIF.GetJSONObject(szAPIURL));
	}
	
	
	
	public static Model.HtmlPageInfo Show(Context context,int lZID,int lActionID,String szServiceType,String szParam,int lCurrentPage,int lNoOptimize,String szNav,String szRefresh,int lPicWidth)throws Exception{
		// The very large PageSize asks for the whole content as one page.
		String szAPIURL = URLParam.APIURL(context)+"/content/Show."+URLParam.APIExt+"?ZID="+lZID+"&ActionID="+lActionID+"&PageSize=9999999";
		// szParam is appended raw after the common parameters, so it must be empty or start with
		// "&".
		szAPIURL += "&HtmlEncode=1&PicWidth="+lPicWidth+"&CurrentPage="+lCurrentPage+URLParam.Param(context)+szParam+"&NoOptimize="+lNoOptimize;
		// szServiceType, szNav and szRefresh must be non-null. An empty value leaves its parameter
		// out, and szServiceType is sent as SourceID.
		if(!szServiceType.equals("")) szAPIURL+="&SourceID="+szServiceType;
		if(!szNav.equals("")) szAPIURL+="&Nav="+szNav;
		if(!szRefresh.equals("")) szAPIURL+="&Refresh="+szRefresh;
		return new Model.HtmlPageInfo(WebIF.GetJSONObject(szAPIURL));
	}
	
	public static Model.ListInfo List(Context context,Model.ActionItem szActionItem,int lCurrentPage,int lPicWidth)throws Exception{
		String szAPIURL = URLParam.APIURL(context)+"/content/List."+URLParam.APIExt;
		// ActionParam is inserted raw between ZID and TEXTHTML, so like szParam it must be empty
		// or begin with "&". SourceID and UIControl are sent as stored in the item.
		szAPIURL = szAPIURL+"?ActionID="+szActionItem.ActionID+"&SourceID="+szActionItem.SourceID+"&ZID="+szActionItem.ZID
				+szActionItem.ActionParam+"&TEXTHTML=1&CurrentPage="+lCurrentPage
				+"&PicWidth="+lPicWidth
				+"&UIControl="+szActionItem.UIControl+URLParam.Param(context);
		return new Model.ListInfo(WebIF.GetJSONObject(szAPIURL));
	}
	
	public static Model.NewCheck NewCheck(Context context,String LastID)throws Exception{
		// The check is always sent with ZID=0; only LastID varies.
		String szAPIURL = URLParam.APIURL(context)+"/content/NewCheck."+URLParam.APIExt+"?ZID=0&LastID="+LastID+URLParam.Param(context);
		Log.d("CheckNewService", "NewCheck:LastID="+LastID);
		return new Model.NewCheck(WebIF.GetJSONObject(szAPIURL));
	}
	
	public static Model.Share2AIID Share2AIID(Context context,String szActionItem,String szTitle)throws Exception{
		// Only this method encodes its values, because the serialized action item and the title
		// can hold characters that would break the query.
		String szAPIURL = URLParam.APIURL(context)+"/content/Share2AIID."+URLParam.APIExt+"?ActionItem="+URLEncoder.encode(szActionItem)+"&Title="+URLEncoder.encode(szTitle)+URLParam.Param(context);
		return new Model.Share2AIID(WebIF.GetJSONObject(szAPIURL));
	}
	
	public static Model.Share2ActionItem Share2ActionItem(Context context,String szAIID)throws Exception{
		String szAPIURL = URLParam.APIURL(context)+"/content/Share2ActionItem."+URLParam.APIExt+"?AIID="+szAIID+URLParam.Param(context);
		return new Model.Share2ActionItem(WebIF.GetJSONObject(szAPIURL));
	}
}
