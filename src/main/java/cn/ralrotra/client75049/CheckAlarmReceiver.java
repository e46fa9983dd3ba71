/*
 * Handles the periodic check broadcast. It first gates on the background-notification preference,
 * the AppID extra, network state and an hour window, then starts a worker thread that asks
 * Content.NewCheck for items newer than the stored lastID. When new items arrive, it stores the
 * new lastID and posts or replaces one notification showing a running total kept in the static
 * ShowCount. If any ZhuiWidget instances exist, it also caches a fresh item list as XML for them.
 * CheckIsNetworkConnect reads the _context set at the start of onReceive, so it must run only
 * after that assignment.
 */
package cn.ralrotra.client75049;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;

import cn.ralrotra.client75049.api.Content;
import cn.ralrotra.client75049.api.Model;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class CheckAlarmReceiver extends BroadcastReceiver {
	Context _context;
	NotificationManager mNotificationManager;

	static final int NOTIFY_ID = 1;
	/**
	 * Running total for this process: each check that finds items adds to it, and the notification
	 * shows the sum. For example, checks finding 3 and then 2 items show 5.
	 */
	public static int ShowCount = 0;
	@Override
	public void onReceive(Context context, Intent intent) {
		_context = context;
		Log.d("CheckNewService", "CheckAlarmReceiver:onReceive");
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences pref = context.getSharedPreferences("cn.ralrotra.client75049_preferences", Context.MODE_PRIVATE);
		// The default comes from the BackgroundNotification string resource, where "1" means
		// enabled until the user sets the switch.
		if(!pref.getBoolean("bgnotification", context.getString(R.string.BackgroundNotification).equals("1")))
			return;
        try{
        	// A broadcast without extras throws here and is swallowed by the catch below.
        	// Broadcasts with no AppID or a different AppID also return, so none of them do
        	// anything.
        	String AppID = intent.getExtras().getString("AppID");
        	if(AppID==null)
        	{
        		Log.d("CheckNewService", "CheckAlarmReceiver:Extras:AppID:null");
        		return ;
        	}
        	if(AppID!=null && !AppID.equals("cn.ralrotra.client75049"))
        	{
        		Log.d("CheckNewService", "CheckAlarmReceiver:Extras:AppID:"+AppID);
        		return ;
        	}
        }
        catch(Exception ex)
        {
        	return;
        }
		// Start and end hours are stored as strings and default to 7 and 20.
		int starttime = Integer.parseInt(pref.getString("starttime", "7"));
        int endtime = Integer.parseInt(pref.getString("endtime", "20"));
        Log.d("CheckNewService", "starttime:"+starttime+",endtime"+endtime);
        SimpleDateFormat fmt = new SimpleDateFormat("HH");
        int hour = Integer.parseInt(fmt.format(new Date()));
        // The hour window is inclusive at both ends: with 7 and 20, checks run from 07:00 through
        // 20:59.
        if(CheckIsNetworkConnect()==false)
        	Log.d("CheckNewService", "Network not connect");
        else if(hour>=starttime && hour<=endtime)
		{
			// The network call runs off the main thread, where onReceive runs. The thread outlives
			// onReceive and uses the context and mNotificationManager captured from this call.
			new Thread(){
				@Override
				public void run() {
				try{
						Log.d("CheckNewService", "Checking new content...");
						SharedPreferences pref = context.getSharedPreferences("cn.ralrotra.client75049_preferences", Context.MODE_PRIVATE);
				        boolean vibration=pref.getBoolean("vibrate", true);
						String lastID = pref.getString("lastID", "0");
				        Model.NewCheck newinfo = Content.NewCheck(context, lastID);
				        if(newinfo.Status.Status)
				        {
				        	// lastID advances only when the server returns a real ID. With "0" or
				        	// an empty value the old one stays, so the next check asks from the
				        	// same point.
				        	if(!newinfo.NewLastID.equals("0") && !newinfo.NewLastID.equals(""))
				        	{
				        		lastID = newinfo.NewLastID;
				        		SharedPreferences.Editor editor = pref.edit();
				        		editor.putString("lastID", lastID);
				        		editor.commit();
				        	}
				        	int newCount = newinfo.NewCount;
				        	Log.d("CheckNewService", "OK,LastID:"+lastID+",newCount:"+newCount);
				        	if(newCount!=0)
				        	{
				        		ShowCount+=newCount;
				        		 CharSequence from = context.getString(R.string.app_name);
				                 CharSequence message = "有" + ShowCount + "条新内容";
				                 
				                 CharSequence dialog_title ="新"+context.getString(R.string.app_name)+"消息";
				                 long when = System.currentTimeMillis();
				                 // Tapping opens CListActivity with an ActionItem whose ZID and
				                 // ActionID are both 0.
				                 Intent newIntent = new Intent(context, CListActivity.class);
				                 Model.ActionItem item=new Model.ActionItem();
				                 item.ZID=0;
				                 item.ActionID=0;
				                 newIntent.putExtra("ActionItem", item);
								 PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newIntent, 0);
								 Notification notify1 = new Notification(R.drawable.icon32x32, from, when);
								 notify1.defaults |=Notification.DEFAULT_SOUND;
				                 if(vibration==true)
				                	 notify1.defaults |= Notification.DEFAULT_VIBRATE;
				                 // Auto-cancel removes the notification once the user taps it.
				                 notify1.flags |= Notification.FLAG_AUTO_CANCEL;
								 notify1.setLatestEventInfo(context, dialog_title,message, contentIntent); 
								 Log.d("CheckNewService", "Ready notify:"+newCount);
								 // A fixed NOTIFY_ID makes each new post replace the previous
								 // notification instead of stacking.
								 mNotificationManager.notify(NOTIFY_ID, notify1);
				        		 
				        		 AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);  
				                 int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,ZhuiWidget.class));  
				                 // The widget cache is refreshed only when at least one ZhuiWidget
				                 // is placed, and only after a check that found new items.
				                 if (appWidgetIds != null && appWidgetIds.length > 0) {  
				                     Log.d("CheckNewService", "Widget Exists");
				                     
				                     
				                     Model.ListInfo alist = Content.List(context, new Model.ActionItem(), 1, 0);
				                     if(alist.Status.Status && alist.CItems.size()>0)
				                     {
				                    	 String checklist = "";
				                         XmlSerializer serializer = Xml.newSerializer();  
				                         StringWriter writer = new StringWriter();  
				                       try{   
				                         serializer.setOutput(writer);  
				                         serializer.startDocument("UTF-8", true);  
				                         // Cache format: one Items root holding a TEXT element per
				                         // item, with the text "Title(AddDate)".
				                         serializer.startTag("", "Items");
				                         for (Model.CItem citem : alist.CItems) {
				                         	serializer.startTag("", "TEXT");
				                         	serializer.text(citem.Title+"("+citem.AddDate+")");
				                         	serializer.endTag("", "TEXT");
				                         }
				                         serializer.endTag("", "Items");
				                         serializer.endDocument();
				                         checklist = writer.toString();
				                       }
				                       catch(Exception ex)
				                       {
				                    	   Log.d("CheckNewService", "Read widget content list error:"+ex.getMessage());
				                       }
				                       // checklist stays empty if serialization threw, so a failed
				                       // build leaves the previous cache file untouched.
				                       if(!checklist.equals(""))
				                       {
				                    	   try {
				                   			// MODE_PRIVATE makes each write replace the whole
				                   			// file, so the cache holds just the latest list.
				                   			OutputStream output = context.openFileOutput("ZHUI_WIDGET_CACHE.xml", Context.MODE_PRIVATE);
				           					OutputStreamWriter osw = new OutputStreamWriter(output);
				           					osw.write(writer.toString());
				           					osw.close();
				           					output.close();
				                   			} catch (Exception e) {
				                   				Log.d("CheckNewService", "write widget content list error:"+e.getMessage());
				                   			}
				                       }
									}
				                 }
				        	}
				        }
			}catch(Exception e){
				Log.d("CheckNewService", "error2:"+e.getMessage());
			}
			}}.start();
		}
		else
		{
	        Log.d("CheckNewService", "Time error");
		}
	}
	
    /**
     * Returns true only when an active network exists, the system background-data setting allows
     * it, and that network is either connected Wi-Fi or a connected, non-roaming mobile network
     * with a subtype above 0. Any other network type, or no active network, gives false.
     */
    public boolean CheckIsNetworkConnect() {
    	NetworkInfo netInfo;
    	boolean isConn = false;
    	ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	TelephonyManager mTelephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
    	netInfo = connectivity.getActiveNetworkInfo();
    	if (netInfo != null) {
    	if (connectivity.getBackgroundDataSetting()) {
    	int netType = netInfo.getType();
    	int netSubtype = netInfo.getSubtype();
    	if (netType == ConnectivityManager.TYPE_WIFI) {
    	isConn = netInfo.isConnected();
    	} else if (netType == ConnectivityManager.TYPE_MOBILE && netSubtype > 0 && !mTelephonyManager.isNetworkRoaming()) {
    	isConn = netInfo.isConnected();
    	}
    	}
    	}
    	return isConn;
    	}    
}
