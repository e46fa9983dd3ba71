/*
 * Interprets URLs raised by web pages as "verb:argument" commands and turns each one into a native
 * action or a routing decision. WebLinkAction may start an activity, show a confirm dialog or
 * start a background fetch. It returns a WebActionInfo that tells the caller whether to load a new
 * URL, navigate by ID, or let the WebView treat the URL as an ordinary link. The actionitems verb
 * is finished asynchronously by ActionItemsGetTask, which fetches the items and opens either one
 * item or a group of them.
 */
package cn.ralrotra.client75049;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import cn.ralrotra.client75049.api.Content;
import cn.ralrotra.client75049.api.Model.ActionItem;
import cn.ralrotra.client75049.api.Model.ZIDInfo;
import cn.ralrotra.client75049.json.JSONObject;

import java.net.URLDecoder;

public class WebActionHandle {
	/**
	 * Only the action, actiongroup, actionitem and actionitems verbs set a kind other than OTHER;
	 * every other result keeps the default.
	 */
	public enum WebActionType{				
		ACTIONGROUP,
		ACTIONID,
		ACTION,
		ACTIONITEM,
		ACTIONITEMS,
		OTHER}
	/**
	 * IsOrgURL marks a URL that is not a command. NewURL (link) or NavID (nav) carries the target
	 * when NeedWebViewLoad is true, and PlusParam holds the raw argument for action and
	 * actiongroup.
	 */
	public static class WebActionInfo{
		public Boolean IsOrgURL=false;
		public String NewURL="";
		public String NavID="";
		public WebActionType webActionType=WebActionType.OTHER;
		public String PlusParam="";
		public Boolean NeedWebViewLoad=false;
	}
	/**
	 * 处理ZhuiWeb的网页JS对原生应用的指令
	 * @param activity
	 * @param url
	 * @return 描述该链接如何处理的WebActionInfo
	 */
	public static WebActionInfo WebLinkAction(final Activity activity,String url){
		WebActionInfo webAction=new WebActionInfo();
		Log.d("ZhuiDebug", "shouldOverrideUrlLoading:"+url);
		// rtsp streams are matched case-insensitively before any parsing and are handed straight
		// to the system viewer.
		if(url.toLowerCase().startsWith("rtsp://")){
			Uri videoUri=Uri.parse(url);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, videoUri));
			webAction.NeedWebViewLoad=false;
    		return webAction;
		}
		
		String[] cs=url.split(":");
		System.out.println(url);
		if(cs.length>=2){
			String act=cs[0];
			final String argu=url.substring(act.length()+1);			
			
			if(act.equals("link")){
				webAction.NewURL=argu;
				webAction.NavID="";
				webAction.NeedWebViewLoad=true;				
			}
			else if(act.equals("down")){
				// The dialog is shown and the method returns at once; the browser opens later,
				// only if the user confirms, using argu captured as a final variable.
				new AlertDialog.Builder(activity)
				.setIcon(R.drawable.icon32x32)
				.setTitle("提示")
				.setMessage("即将打开手机浏览器下载目标文件？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(argu));
						activity.startActivity(intent);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				})
				.show();
				webAction.NewURL="";
				webAction.NavID="";
				webAction.NeedWebViewLoad=false;	
			}
			else if(act.equals("img")){
				new AlertDialog.Builder(activity)
				.setIcon(R.drawable.icon32x32)
				.setTitle("提示")
				.setMessage("即将打开原始图片，可能较大，请确认")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity, ImageViewerActivity.class);
	    				intent.putExtra("SourceID",argu);
	    				activity.startActivity(intent);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				})
				.show();
				webAction.NewURL="";
				webAction.NavID="";
				webAction.NeedWebViewLoad=false;				
			}
			else if(act.equals("playaudio")){
				Uri audioUri=Uri.parse(argu);
				activity.startActivity(
						new Intent(Intent.ACTION_VIEW,audioUri));
				webAction.NewURL="";
				webAction.NavID="";
				webAction.NeedWebViewLoad=false;				
			}
			else if(act.equals("video")){
				Uri videoUri=Uri.parse(argu);
				Intent videoIntent =new Intent(Intent.ACTION_VIEW,videoUri);
				//如果是Http的视频则强制用视频播放器播放
				if(argu.startsWith("http://"))
					videoIntent.setDataAndType(videoUri,"video/*");
				
				activity.startActivity(videoIntent);
				
				webAction.NewURL="";
				webAction.NavID="";
				webAction.NeedWebViewLoad=false;
			}
			else if(act.equals("nav")){				
				webAction.NewURL="";
				webAction.NavID=argu;
				webAction.NeedWebViewLoad=true;
			}
			else if(act.equals("action")){
				webAction.NewURL="";
				webAction.NavID="";
				webAction.PlusParam=argu;
				webAction.NeedWebViewLoad=false;		
				webAction.webActionType=WebActionType.ACTION;
			}
			else if(act.equals("actiongroup")){
				webAction.NewURL="";
				webAction.NavID="";
				webAction.PlusParam=argu;
				webAction.NeedWebViewLoad=false;		
				webAction.webActionType=WebActionType.ACTIONGROUP;
			}
			else if(act.equals("actionitem")){
				webAction.NewURL="";
				webAction.NavID="";
				// The argument arrives as URL-encoded JSON. If parsing it or opening the item
				// throws, the decoded text is shown in a toast instead of the error being
				// propagated.
				String json= URLDecoder.decode(argu);
				try{
					JSONObject jo=new JSONObject(json);
					ActionItem actionItem=new ActionItem(jo);
					ActionHandle.GetOpenIntent(activity, actionItem);		
				}catch(Exception e){
					Toast.makeText(activity,json, Toast.LENGTH_LONG).show();
				}
				webAction.NewURL="";
				webAction.NavID="";
				webAction.NeedWebViewLoad=false;		
				webAction.webActionType=WebActionType.ACTIONITEM;
			}
			else if(act.equals("actionitems")){
				webAction.NewURL="";
				webAction.NavID="";
				webAction.NeedWebViewLoad=false;		
				webAction.webActionType=WebActionType.ACTIONITEMS;
				
				// argu should be a decimal ZID. The task parses it in the background, and a
				// non-numeric value ends in a toast showing the exception's message.
				new ActionItemsGetTask(activity).execute(argu);
			}
			else{
				webAction.IsOrgURL=true;
			}	
		}
		else{
			//如果不是链接
			webAction.IsOrgURL=true;
		}
		return webAction;
	}
	/**
	 * Fetches the action items for a ZID off the UI thread and shows a modal progress dialog from
	 * construction until onPostExecute.
	 */
	private static class ActionItemsGetTask extends AsyncTask<Object, Object, ZIDInfo> {
		ProgressDialog progressDialog = null;
		Activity activity = null;	
		String error = "";
		public ActionItemsGetTask(Activity activity) {
			super();
			this.activity=activity;
			progressDialog = ProgressDialog.show(activity, "",
					"正在请求服务器，请稍后……", true);
		}

		@Override
		protected ZIDInfo doInBackground(Object... params) {
			ZIDInfo zidInfo=null;				
			try{
				// Any exception, including a bad number, is caught and its message is kept in
				// error; null is then returned so that onPostExecute reports it.
				zidInfo = Content.ZIDActionItems(activity,Integer.parseInt(params[0].toString()));
			}
			catch(Exception ex){
				error = ex.getMessage();
			}
			return zidInfo;
		}
    	protected void onPostExecute(ZIDInfo result) {
			progressDialog.dismiss();
			// With several items, a new ZIDInfo carrying only the items and the name goes to
			// ContentActivityGroup. A single item is opened directly. An empty list does nothing
			// beyond dismissing the dialog.
			if(result==null)
				Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
			else if(result.ActionItems.size()>0)
				if(result.ActionItems.size()>1){
					Intent intent = new Intent(activity, ContentActivityGroup.class);
					ZIDInfo zidInfo=new ZIDInfo();
					zidInfo.ActionItems=result.ActionItems;
					zidInfo.ZName=result.ZName;
					intent.putExtra("zidinfo", zidInfo);
					activity.startActivity(intent);
				}
				else if(result.ActionItems.size()==1){
					ActionItem actionItem=result.ActionItems.get(0);
					ActionHandle.GetOpenIntent(activity, actionItem);
				}
    	}
	}
}
