/*
 * Turns a server-described action item into navigation. GetIntent maps ActionType and UIControl to
 * an Intent, either for a screen in this app or for another app. GetOpenIntent then launches that
 * Intent with ACTIVITY_RETURNCODE as the request code. ActionType 4 works differently: it submits
 * to the server on a worker thread and, through updateHandler, either lists the returned actions
 * with GetActionDialog, opens the single returned action, or shows the status message and applies
 * an ActionResultType step. The two share tasks fetch a link or an action item in the background,
 * then start a share chooser or call GetOpenIntent.
 */
package cn.ralrotra.client75049;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import cn.ralrotra.client75049.api.Action;
import cn.ralrotra.client75049.api.Content;
import cn.ralrotra.client75049.api.FormFile;
import cn.ralrotra.client75049.api.Model;

import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

public class ActionHandle { 
	/**
	 * Request code passed to startActivityForResult for every screen that GetOpenIntent opens.
	 */
	public static final int ACTIVITY_RETURNCODE = 60234;//返回代码
	/**
	 * Put as the "IS_OUT_INTENT" extra on intents that open other apps, so that
	 * ContentActivityGroup starts them on their own instead of embedding them.
	 */
	public static final int IS_OUT_INTENT = 10239;//外部Intent标记
	/**
	 * Created when the class is first loaded, so it posts to that thread's looper; worker code
	 * uses it to build dialogs and start screens off the worker thread.
	 */
	static Handler updateHandler = new Handler();
	/**
	 * Codes compared against the submitted action's UIControl once its result dialog is closed;
	 * RELOAD is also handed back through setResult so the previous screen can reload.
	 */
	static class ActionResultType{//用于识别操作行为返回
		public static final int NONE = 0;//无返回操作
		public static final int BACK = 1;//返回上一页
		public static final int RELOAD = 2;//重新加载当前页
		public static final int RELOADALL = 3;
		public static final int DELCURRENT = 4;
		public static final int HIDEBUTTON = 5;
		public static final int BACKRELOAD = 6;//返回上一页并重新加载
		public static final int BACKMAIN = 7;//返回主页
		public static final int BACKMAINRELOAD = 8;//返回主页并重新加载
		public static final int BACKMAINRELOADALL = 9;
	}
	
	/**
	 * Returns null for any ActionType not handled below, and also for type 4, which GetOpenIntent
	 * never passes here. result marks intents for this app's own screens; those carry the action
	 * extras, while intents left with result false get the outside marker.
	 */
	public static Intent GetIntent(Activity a,Model.ActionItem action,String plusParams){
		Intent intent = null;
		boolean result=false;
		// Type 1 chooses a list screen by UIControl: UIControl 3 gives the grid with images and
		// text, 5 the plain list with big icons, and any unlisted value the plain list.
		if(action.ActionType == 1){//列表
			switch(action.UIControl){
				case 1://表格
					intent = new Intent(a, CListGridActivity.class);
				break;
				case 2://查看器
					intent = new Intent(a, CListGalleryActivity.class);
					break;
				case 3://表格带图文
					intent = new Intent(a, CListGridImgTxtActivity.class);
					break;
				case 4://全屏
					intent = new Intent(a, CListFullActivity.class);
					break;
				case 5://列表
					intent = new Intent(a, CListActivity.class);
					intent.putExtra("BIGICON", true);
					break;
				default://列表
					intent = new Intent(a, CListActivity.class);
					result = true;
			}
			result = true;
		}else if(action.ActionType == 2){//显示内容
			switch(action.UIControl){
			case 0:
				intent = new Intent(a, ContentShowActivity.class);
				result = true;
			break;
			default://文章
				intent = new Intent(a, ContentShowActivity.class);
				result = true;
			}
			result=true;
		}else if(action.ActionType == 3){//表单显示
			intent = new Intent(a, ActionActivity.class);
			result=true;
		}else if (action.ActionType == 10){//网页
			intent = new Intent(a, WebActivity.class);
			// The substitution is written back into the caller's item, so the later extras carry
			// the substituted URL and the item keeps it afterwards; with no saved login the
			// placeholder becomes an empty string.
			if (action.SourceID.indexOf("{0}")>=0){
				SharedPreferences sInfo =a.getSharedPreferences("login", Activity.MODE_PRIVATE);
	    		String username =sInfo.getString("username", "");
				action.SourceID = action.SourceID.replace("{0}", username);
			}
			result =true;
		}else if (action.ActionType == 14){//切换应用平台
			// ActionParam is expected as "&PackageID=" followed by a package name, so
			// "&PackageID=x.y" gives "x.y".
			String pid = action.ActionParam.replace("&PackageID=", "");
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);  
	        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
	        Log.d("CheckNewService", pid);
	        String apath="";
	        // Scans the launcher activities for the first whose package equals pid and keeps its
	        // class name.
	        List<ResolveInfo> resolveInfoList = a.getPackageManager().queryIntentActivities(mainIntent, 0); 
	        for(int i=0;i<resolveInfoList.size();i++){
	        	Log.d("CheckNewService", resolveInfoList.get(i).activityInfo.packageName);
	        	if (resolveInfoList.get(i).activityInfo.packageName.equals(pid)){
	        		apath = resolveInfoList.get(i).activityInfo.name;
	        		break;
	        	}
	        }  
	        // If no matching app is installed, the item opens in ContentShowActivity. Otherwise an
	        // explicit intent targets the other app's launcher activity, and since result stays
	        // false it is marked as an outside intent.
	        if(apath.equals("")){
	        	intent = new Intent(a, ContentShowActivity.class);
	        	result = true;
	        	}
	        else{intent = new Intent();
	        intent.setClassName(pid,apath);}
			
		}else if (action.ActionType == 11){
			intent = new Intent(a, ImageViewerActivity.class);
			result=true;
		}else if(action.ActionType == 100){//拨打电话
			// Dial and view intents hand off to other apps, so they get no action extras.
			Uri uri = Uri.parse("tel:"+action.SourceID);
			intent = new Intent(Intent.ACTION_DIAL, uri);
		}else if(action.ActionType == 101||action.ActionType == 102){
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(action.SourceID));
		}else if(action.ActionType == 103){
			intent = new Intent(a, CaptureActivity.class);
			result=true;
		}
		// An intent with result still false points outside the app, so it is marked with the
		// IS_OUT_INTENT extra in place of the others.
		if(intent!=null && result){
			// The clone carries ActionParam with plusParams appended, while the separate
			// ActionParam extra keeps the value without them; the caller's item is left unchanged.
			Model.ActionItem bakItem = action.clone();
			bakItem.ActionParam = action.ActionParam + plusParams;
			intent.putExtra ("ActionItem",bakItem);
			intent.putExtra ("ZID",action.ZID);
			intent.putExtra ("ActionID",action.ActionID);
			intent.putExtra ("SourceID",action.SourceID);
			intent.putExtra ("ActionParam",action.ActionParam);
			
			// A screen opened without UIBack is kept out of history, so leaving it does not return
			// to it.
			if (!action.UIBack){
			    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
			if (action.UIWindows){
			}
		}else if(intent!=null){
			intent.putExtra("IS_OUT_INTENT", IS_OUT_INTENT);
		}
		
		return intent;
	}
	
	public static int GetOpenIntent(Activity a,Model.ActionItem action){
		return GetOpenIntent(a,action,"",null);
	}
	
	/**
	 * Submit actions (type 4) return before any server reply, and every path returns 0, so callers
	 * learn the outcome only through the screens or dialogs that follow. When files is not null,
	 * the upload form of Action.Result is used.
	 */
	public static int GetOpenIntent(final Activity a,final Model.ActionItem action,final String PlusParams,final FormFile files[]){
		Intent acIntent = null;
		if (action.ActionType != 4){
			acIntent = GetIntent(a,action,PlusParams);
		}
		else if(action.ActionType == 4){
			// The progress dialog is shown on the calling thread and dismissed from the worker
			// once the request ends.
			final ProgressDialog progressDialog = ProgressDialog.show(a, "", "正在提交服务器，请稍后……", true);
			Thread thread = new Thread(){  
	            public void run() {  
	            try {
	            	Model.ActionResult ac =null;
	            	if (files ==null){
	            		ac = Action.Result(a, action.ZID, action.ActionID, action.SourceID, action.ActionParam+PlusParams);
	            	}else{
	            		ac = Action.Result(a, action.ZID, action.ActionID, action.SourceID, action.ActionParam+PlusParams,files);
	            	}
	            	progressDialog.dismiss();
	            	// More than one returned action is offered as a choice. Exactly one is opened
	            	// at once, and that one can itself be another submit. None leaves only the
	            	// status message.
	            	if(ac.ActionItems.size()>1){
	            		final Model.ActionResult result = ac;
	            		updateHandler.post(new Runnable() {
			    		public void run() {
	            			GetActionDialog(a,result.ActionItems);
		    				}
	            		});
	            	}else if (ac.ActionItems.size()==1){//如果只有一个回复操作，则直接执行
	            		final Model.ActionItem DefaultAction = ac.ActionItems.get(0);
	            		updateHandler.post(new Runnable() {
			    		public void run() {
	            			GetOpenIntent(a,DefaultAction);
		    				}
	            		});
	            	}else {
	            		final Model.ActionResult result = ac;
	            		updateHandler.post(new Runnable() {
			    		public void run() {
	            			new AlertDialog.Builder(a) 
	            			.setIcon(R.drawable.icon32x32) 
	            			.setTitle("提示") 
	            			.setMessage(result.Status.ReturnCode) 
	            			.setNegativeButton("关闭",  
	            					
	            		          new DialogInterface.OnClickListener() { 
	            					public void onClick(DialogInterface dialog, int which) {
	            						// The UIControl step runs only when the server reports
	            						// success; on failure, closing the dialog does nothing
	            						// else. UIControl values without a case here also do
	            						// nothing.
	            						if(result.Status.Status){
	            						switch (action.UIControl)
	            						{
	            			             case ActionResultType.BACK://退出当前Activity
	            			            	 a.finish();  
	            			            	 break;
	            			             case ActionResultType.BACKMAIN://后退到主页
	            			            	 Intent i = new Intent(a, main.class);
	            				            	// REORDER_TO_FRONT brings an existing main screen
	            				            	// forward, whereas the reload case below uses
	            				            	// CLEAR_TOP and the RELOAD extra.
	            				            	i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
	            				            	a.startActivity(i);
	            			            	 break;
	            			             case ActionResultType.BACKMAINRELOAD://后退到主页并刷新
	            			            	 Intent ii = new Intent(a, main.class);
	            				            	ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	            				            	ii.putExtra("RELOAD", true);
	            				            	a.startActivity(ii);
	            				            	break;
	            			             case ActionResultType.BACKRELOAD://退出当前Activity并刷新上级界面
	            			            	 // Hands RELOAD back as the result code, so the screen
	            			            	 // that started this one can reload when it sees it.
	            			            	 a.setResult(ActionResultType.RELOAD);//退出并刷新
	            						     a.finish(); 
	            			            	 break;
	            						}
	            						}
	            					}	
	            		          }) 
	            			.show(); 
		    				}
	            		});
	            		
	            	}
	            }catch(final Exception e){
	            	// Any exception, including a failed request, shows its message in a dialog
	            	// that has only a close button.
	            	progressDialog.dismiss();
        		updateHandler.post(new Runnable() {
		    		public void run() {
            			new AlertDialog.Builder(a) 
            			.setIcon(R.drawable.icon32x32) 
            			.setTitle("提示") 
            			.setMessage(e.getMessage()) 
            			.setNegativeButton("关闭",  
            		          new DialogInterface.OnClickListener() { 
            					public void onClick(DialogInterface dialog, int which) {
            					}
            		          }) 
            			.show(); 
	    				}
        		});
            	}
	            progressDialog.dismiss();
	            } 
	        };
	        thread.start();
		}
		if (acIntent!=null){
			a.startActivityForResult(acIntent, ACTIVITY_RETURNCODE);
		}
		return 0;
	}
	
	/**
	 * Lists each item's ActionName plus a final cancel entry. For example, three items give four
	 * entries; tapping index 3 does nothing, while 0 to 2 open that item through GetOpenIntent.
	 */
	public static void GetActionDialog(final Activity a,final ArrayList<Model.ActionItem> items){
		final CharSequence[] mItems = new CharSequence[items.size() + 1];
        for (int i = 0; i < items.size(); i++) {
            mItems[i] = items.get(i).ActionName;
        }
        mItems[mItems.length - 1] = "取消";

        final AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setTitle("选择操作");
        builder.setItems(mItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which < mItems.length - 1) {
                	ActionHandle.GetOpenIntent(a,items.get(which));
                }
            }
        });        
        // An exception while showing the dialog is ignored, and then no list appears.
        try {
        	builder.create().show();
        } catch (Exception e) {
        }
	}
	
	/**
	 * Encodes the item and asks the server for a share link; the rest happens in ShareAIIDGetTask.
	 */
	public static void GetShareDialog(final Activity a,String title,Model.ActionItem action){
		ShareAIIDGetTask shareAIIDGetTask=new ShareAIIDGetTask(a);
		shareAIIDGetTask.execute(action.Encode(),title);
	}
	
	public static void GetShareActionItemDialog(final Activity a,long AIID){
		ShareActionGetTask shareActionGetTask=new ShareActionGetTask(a);
		shareActionGetTask.execute(AIID);
	}
	
	//分析分享后加载新线程
	private static class ShareActionGetTask extends AsyncTask<Object, Object, Model.ActionItem> {
        ProgressDialog progressDialog=null;
        Activity activity = null;
        /**
         * The progress dialog appears as soon as the task is constructed, before execute is
         * called.
         */
        public ShareActionGetTask(Activity a){
        	activity = a;
        	progressDialog =ProgressDialog.show(a, "", "正在请求服务器，请稍后……", true);
        }
        /**
         * Turns a shared item ID into an action item. Any failure yields null, which onPostExecute
         * skips without telling the user.
         */
        @Override
        protected Model.ActionItem doInBackground(Object... params) {
        	Model.ActionItem aItem=null;
        	try{
        		aItem = Content.Share2ActionItem(activity,params[0].toString()).ActionItem;
        	}catch(Exception ex){}
        	return aItem;
        }
        
        @Override
        protected void onPostExecute(Model.ActionItem result) {
            progressDialog.dismiss();
            if(result != null){
            	ActionHandle.GetOpenIntent(activity, result);
            }
        }
	}
	
	//分析分享后加载新线程
	private static class ShareAIIDGetTask extends AsyncTask<Object, Object, String> {
        ProgressDialog progressDialog=null;
        Activity activity = null;
        String title ="" ;
        public ShareAIIDGetTask(Activity a){
        	activity = a;
        	progressDialog =ProgressDialog.show(a, "", "正在请求服务器，请稍后……", true);
        }
        /**
         * Stores the title for onPostExecute and returns the share URL, or an empty string on any
         * failure, in which case nothing is shared.
         */
        @Override
        protected String doInBackground(Object... params) {
        	String Url = "";
        	try{
        		this.title = params[1].toString();
        		Url = Content.Share2AIID(activity,params[0].toString(),params[1].toString()).URL;
        	}catch(Exception ex){}
        	return Url;
        }
        
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if(!result.equals("")){
            	Intent intent = new Intent(Intent.ACTION_SEND);
            	intent.setType("text/plain");  
            	intent.putExtra(Intent.EXTRA_SUBJECT, "与您分享"+this.title);  
        		String Url = "与您分享：";
            	// Cuts the title so that prefix, title, space and URL fit in 140 characters. With
            	// the 5-character prefix and a 30-character URL, rem is 140 - 36 = 104, so a
            	// longer title is cut to 104 characters.
            	int rem = 140 - (Url + " " + result).length();
            	String t=(rem<title.length())?title.substring(0,rem):title;
            	intent.putExtra(Intent.EXTRA_TEXT,Url+t+" "+result);
                activity.startActivity(Intent.createChooser(intent, "选择程序发送邮件"));

            }
        }
	}
}
