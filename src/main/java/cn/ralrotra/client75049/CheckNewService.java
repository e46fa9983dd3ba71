/*
 * Schedules the background content check. When the background-notification preference is on,
 * onCreate sets a repeating wakeup alarm that broadcasts to CheckAlarmReceiver with the AppID
 * extra that receiver requires. If widgets are placed, it also sets a 10-second alarm that sends
 * widget update broadcasts. onDestroy cancels the check alarm held in pii.
 */
package cn.ralrotra.client75049;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class CheckNewService extends Service {

	/**
	 * Alarm period in milliseconds; the default, 1000*60*60*2, is two hours.
	 */
	static long interval = 1000 * 60 * 60 * 2; 
	AlarmManager am = null;
	PendingIntent pii = null;
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("CheckNewService", "service onBind");
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.d("CheckNewService", "service create");
		SharedPreferences pref = getSharedPreferences("cn.ralrotra.client75049_preferences", Context.MODE_PRIVATE);
		// When disabled, no alarm is set and am and pii stay null, which onDestroy checks before
		// cancelling.
		if(!pref.getBoolean("bgnotification", getString(R.string.BackgroundNotification).equals("1")))
		{
			Log.d("CheckNewService", "service:bgnotification false");
			return;
		}
        Log.d("CheckNewService", "startING" );
        // The preference holds milliseconds as a string and overrides the static default;
        // "7200000" is the same two hours.
        interval=Long.parseLong(pref.getString("interval", "7200000"));
        Log.d("CheckNewService", "interval:" + interval);
        Intent intent = new Intent(this,
                CheckAlarmReceiver.class);
        intent.putExtra("AppID", "cn.ralrotra.client75049");
        am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so a later onCreate replaces the
        // scheduled alarm rather than adding a second one.
        pii = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
       
        // start immediately, repeat every interval
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                .elapsedRealtime(), interval, pii);
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);  
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this,ZhuiWidget.class));  
        if (appWidgetIds != null && appWidgetIds.length > 0) {  
            //请求"action"为"android.appwidget.action.APPWIDGET_UPDATE"  
        	Log.d("CheckNewService", "Has Widget");
            Intent update = new Intent();  
            update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);  
            update.putExtra("AppID", "cn.ralrotra.client75049");
            PendingIntent updateIntent = PendingIntent.getBroadcast(this, 0, update,  
                    PendingIntent.FLAG_UPDATE_CURRENT); 
            
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            //      每10秒刷新Widget
            am.setRepeating(AlarmManager.ELAPSED_REALTIME
                    , SystemClock.elapsedRealtime()
                    , 10*1000, updateIntent);
        }
	}

	@Override
	public void onDestroy() {
		Log.d("CheckNewService", "onDestroy");
		if(am!=null&&pii!=null)
		{
			am.cancel(pii);
		}
		super.onDestroy();
	}
	
	private final IBinder mBinder = new LocalBinder(); 
	
	/**
	 * Lets in-process clients that bind through onBind reach this service instance directly.
	 */
	public class LocalBinder extends Binder {
		CheckNewService getService() { 
           return CheckNewService.this; 
       } 
     } 
}
