package cn.ralrotra.client75049.api;

import android.content.Context;

/**
 * Calls to the /action endpoints. Each builds its request from the ids, the shared URLParam.Param
 * suffix and the optional parts.
 */
public class Action {
	/**
	 * 动作表单
	 * @param context 上下文
	 * @param lZID 当前操作的 [ZID]
	 * @param lActionID 当前需要执行的 [ActionID]
	 * @param szSourceID 当前操作的 ZID所在卡片[SourceID]
	 * @param szParam 附加参数
	 * @return ApiFormShowList
	 * @throws Exception
	 */
	public static Model.ApiFormShowList Show(Context context,int lZID,int lActionID,String szSourceID,String szParam)throws Exception{
		String szAPIURL = URLParam.APIURL(context)+"/action/Show."+URLParam.APIExt+"?ActionID="+lActionID+"&ZID="+lZID+URLParam.Param(context);
		// A null SourceID leaves the parameter out. Non-null values are inserted without encoding.
		if(szSourceID!=null){
			szAPIURL += "&SourceID="+szSourceID;
		}
		if(szParam!=null){
			// szParam is appended as is, so it must already start with "&" and be encoded by the
			// caller.
			szAPIURL += szParam;
		}
		return new Model.ApiFormShowList(WebIF.GetJSONObject(szAPIURL));
	}
	
	/**
	 * 执行动作
	 * @param context 上下文
	 * @param lZID 当前操作的 [ZID]
	 * @param lActionID 当前需要执行的 [ActionID]
	 * @param szSourceID 当前操作的 ZID所在卡片[SourceID]
	 * @param szParam 表单提交的字段
	 * @return ActionResult
	 * @throws Exception
	 */
	public static Model.ActionResult Result(Context context,int lZID,int lActionID,String szSourceID,String szParam)throws Exception{
		String szAPIURL = URLParam.APIURL(context)+"/action/Result."+URLParam.APIExt+"?ActionID="+lActionID+"&ZID="+lZID+URLParam.Param(context);
		if(szSourceID!=null){
			szAPIURL += "&SourceID="+szSourceID;
		}
		if(szParam!=null){
			szAPIURL += szParam;
		}
		return new Model.ActionResult(WebIF.GetJSONObject(szAPIURL));
	}
	
	/**
	 * 执行动作并上传文件
	 * @param context 上下文
	 * @param lZID 当前操作的 [ZID]
	 * @param lActionID 当前需要执行的 [ActionID]
	 * @param szSourceID 当前操作的 ZID所在卡片[SourceID]
	 * @param szParam 表单提交的字段
	 * @param files 上传的文件
	 * @return ActionResult
	 * @throws Exception
	 */
	public static Model.ActionResult Result(Context context,int lZID,int lActionID,String szSourceID,String szParam,FormFile[] files)throws Exception{
		// The file variant sends the same fields as the POST body, and the address carries no
		// query.
		String szAPIURL = URLParam.APIURL(context)+"/action/Result."+URLParam.APIExt;
		String szPost = "ActionID="+lActionID+"&ZID="+lZID+URLParam.Param(context);
		if(szSourceID!=null){
			szPost += "&SourceID="+szSourceID;
		}
		if(szParam!=null){
			szPost += szParam;
		}
		return new Model.ActionResult(WebIF.PostFile(szAPIURL,szPost, files));
	}
	
	/**
	 * 获取级联列表(目录)
	 * @param context 上下文
	 * @param lZID 当前操作的 [ZID]
	 * @param lActionID 当前需要获取目录的 [ActionID]
	 * @param szCataLogID 级联框编号[CataLogID]
	 * @param szCataValue 父级的值[CataValue]
	 * @param szSourceID 当前操作的 ZID所在卡片[SourceID]
	 * @param szParam 表单提交的字段
	 * @return ApiSelectLists
	 * @throws Exception
	 */
	public static Model.ApiSelectLists Catalog(Context context,int lZID,int lActionID,String szCataLogID,String  szCataValue,String szSourceID,String szParam)throws Exception{
		// CataLogID is always sent, so a null value goes out as the text "null". CataValue is left
		// out when null.
		String szAPIURL = URLParam.APIURL(context)+"/action/Catalog."+URLParam.APIExt+"?ActionID="+lActionID+"&ZID="+lZID+"&CataLogID="+szCataLogID+URLParam.Param(context);
		if(szSourceID!=null){
			szAPIURL += "&SourceID="+szSourceID;
		}
		if(szCataValue!=null){
			szAPIURL += "&CataValue="+szCataValue;
		}
		if(szParam!=null){
			szAPIURL += szParam;
		}
		return new  Model.ApiSelectLists(WebIF.GetJSONObject(szAPIURL));
	}
}
