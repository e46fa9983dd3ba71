/*
 * On each broadcast it receives, decides whether to run the new-content check service. The service
 * starts only when the bgnotification preference is on and a login string was saved; in every
 * other case the receiver kills the app's own process.
 */
package cn.ralrotra.client75049;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import cn.ralrotra.client75049.api.URLParam;

public class BootReceiver extends BroadcastReceiver {//开机启动
	   @Override
	public void onReceive(Context context, Intent intent) {
			Log.d("CheckNewService", "program start");
			SharedPreferences settings = context.getSharedPreferences(
	    			"cn.ralrotra.client75049_preferences", Context.MODE_PRIVATE);
	    	SharedPreferences sInfo =context.getSharedPreferences("login", Context.MODE_PRIVATE);
	    	// If the user never set bgnotification, the default is on only when the
	    	// BackgroundNotification string resource equals "1".
	    	Boolean bgnotification=settings.getBoolean("bgnotification"
	    			, Boolean.valueOf(context.getString(R.string.BackgroundNotification)
	    					.equals("1")));
	    	if (bgnotification){
	    		String loginstr =sInfo.getString("loginstr", "");
		        	if (!"".equals(loginstr)){
		        		Log.d("CheckNewService", "user has login");
		        		// Restores the saved login string into URLParam before the service starts;
		        		// the service is started by its action name.
		        		URLParam.LoginStr= loginstr;
		        		Intent intent_s = new Intent("cn.ralrotra.client75049.CheckNewService");
		        		context.startService(intent_s);
		        		Toast.makeText(context, context.getString(R.string.app_name)+"已启动新内容通知检测", Toast.LENGTH_LONG).show();
		        	}else{
		            	Log.d("CheckNewService", "user has no login");
		            	android.os.Process.killProcess(android.os.Process.myPid());
		        	}
	    	}else{
	    	Log.d("CheckNewService", "bgnotification is false");
	    	android.os.Process.killProcess(android.os.Process.myPid());
	    	}
	   }
	 }
