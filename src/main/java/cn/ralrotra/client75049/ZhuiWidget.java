/*
 * A home-screen widget provider that, on an update broadcast carrying this app's AppID extra,
 * fills every widget instance with text and click targets. onEnabled starts a repeating alarm that
 * sends that tagged broadcast every 10 seconds, and onDisabled cancels it with an equal
 * PendingIntent. Widget text comes from the private file ZHUI_WIDGET_CACHE.xml. When the file
 * exists, its TEXT entries are read and one is shown at random. When it is missing and a login
 * string is stored, a background thread fetches the first content page and writes the file, so
 * that text only shows on a later broadcast. The update pass also starts CheckNewService when
 * main.isServiceRunning reports it stopped.
 */
package cn.ralrotra.client75049;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;
import android.widget.RemoteViews;

import cn.ralrotra.client75049.api.Content;
import cn.ralrotra.client75049.api.Model;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ZhuiWidget extends AppWidgetProvider {
	private static final String LOG_TAG = "WidgetProvider";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Drawing is not done here; the widgets are filled in onReceive's update branch, which is
		// driven by the alarm intent.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * 根据intent携带的action处理删除、定时刷新和点击事件。
	 * 刷新广播的Extras中AppID为空或不是本应用时不做任何更新。
	 * 
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = intent.getAction();
		Log.d(LOG_TAG, "OnReceive:Action: " + action);

		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// The extra falls back to INVALID_APPWIDGET_ID when absent, and that sentinel skips
			// the onDeleted call.
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			// Update broadcasts without an AppID extra, or with another value, return before
			// anything is drawn. That includes the system's own update broadcasts. A null extras
			// bundle throws inside the try, and that also returns.
			try {
				final String szAppID = intent.getExtras().getString("AppID");
				if (szAppID == null) {
					Log.d(LOG_TAG, "OnReceive:Extras:AppID:null");
					return;
				} else if (szAppID != null
						&& !szAppID.equals("cn.ralrotra.client75049")) {
					Log.d(LOG_TAG, "OnReceive:Extras:AppID:" + szAppID);
					return;
				}
			} catch (Exception e) {
				return;
			}
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			int[] appWidgetIds = appWidgetManager
					.getAppWidgetIds(new ComponentName(context,
							ZhuiWidget.class));
			int lCount = appWidgetIds.length;
			int lHour = Integer.parseInt(new SimpleDateFormat("HH")
					.format(new Date()));
			SharedPreferences preferences = context.getSharedPreferences(
					"cn.ralrotra.client75049_preferences", Context.MODE_PRIVATE);
			int lSeg1Start = Integer.parseInt(preferences.getString(
					"starttime", "5"));
			int lSeg1End = Integer.parseInt(preferences.getString("endtime",
					"20"));
			SharedPreferences userinfo = context.getSharedPreferences("login",
					Context.MODE_PRIVATE);
			// An empty stored login string is treated as logged out; it picks the login prompt
			// below and stops the background fetch.
			String LoginStr = userinfo.getString("loginstr", "");
			boolean HaveLogin = true;
			if (LoginStr.equals(""))
				HaveLogin = false;

			ArrayList<String> szTextList = new ArrayList<String>();
			if (context.getFileStreamPath("ZHUI_WIDGET_CACHE.xml").exists()) {
				FileInputStream tmpxmlfile = null;
				try {
					tmpxmlfile = context.openFileInput("ZHUI_WIDGET_CACHE.xml");
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.parse(tmpxmlfile);
					NodeList titlelist = document.getElementsByTagName("TEXT");
					Log.d(LOG_TAG, "NodeList" + titlelist.getLength());
					// Each TEXT element contributes its first child's text. An empty element has
					// no child, so the NullPointerException is caught below and only the entries
					// read before it are kept.
					for (int i = 0; i < titlelist.getLength(); i++) {
						szTextList.add(titlelist.item(i).getFirstChild()
								.getNodeValue());
					}
				} catch (Exception e) {
					Log.d(LOG_TAG,
							"read widget cache error:" + e.getMessage());
				} finally {
					try {
						if (tmpxmlfile != null)
							tmpxmlfile.close();
					} catch (IOException e) {
					}
				}
			} else {
				Log.d(LOG_TAG, "No Cache,ready for read");
				if (HaveLogin) {
					// 后台读取内容列表并写入缓存文件
					new Thread() {
						public void run() {
							Log.d(LOG_TAG, "Read Cache Start");
							try {
								// Uses a default ActionItem, page 1 and picture width 0.
								Model.ListInfo results = Content
										.List(context,
												new Model.ActionItem(), 1, 0);
								String szxmlText = "";
								// The file is written only when the API status is true and at
								// least one item came back, so an empty or failed result leaves no
								// cache and the next broadcast tries again.
								if (results.Status.Status
										&& results.CItems.size() > 0) {
									XmlSerializer serializer = Xml
											.newSerializer();
									StringWriter writer = new StringWriter();
									try {
										serializer.setOutput(writer);
										serializer.startDocument("UTF-8", true);
										serializer.startTag("", "Items");
										for (Model.CItem clistitem : results.CItems) {
											serializer.startTag("", "TEXT");
											// Each entry reads as title then date in parentheses,
											// e.g. title "A" with AddDate "B" gives "A(B)".
											serializer
													.text(clistitem.Title
															+ "("
															+ clistitem.AddDate
															+ ")");
											serializer.endTag("", "TEXT");
										}
										serializer.endTag("", "Items");
										serializer.endDocument();
										szxmlText = writer.toString();
									} catch (Exception e) {
										Log.d(LOG_TAG,
												"Read widget content list error:"
														+ e.getMessage());
									}
									// An empty string means serialization failed part way, and
									// then nothing is written.
									if (!szxmlText.equals("")) {
										OutputStream localxmlfile = null;
										try {
											localxmlfile = context
													.openFileOutput(
															"ZHUI_WIDGET_CACHE.xml",
															Context.MODE_PRIVATE);
											OutputStreamWriter osw = new OutputStreamWriter(
													localxmlfile);
											osw.write(writer.toString());
											osw.close();
										} catch (Exception e) {
											Log.d(LOG_TAG,
													"write widget content list error:"
															+ e.getMessage());
										} finally {
											try {
												if (localxmlfile != null)
													localxmlfile.close();
											} catch (IOException e) {
											}
										}
									}
								}
							} catch (Exception e) {
								Log.d(LOG_TAG, "Load widget content list error:"
										+ e.getMessage());
							}
						}
					}.start();
				}
			}

			// Every instance gets the same click targets, but each draws its own random line.
			for (int i = 0; i < lCount; i++) {
				int widgetId = appWidgetIds[i];
				RemoteViews remoteView = new RemoteViews(
						context.getPackageName(), R.layout.widgetlayout);

				// The image always opens main, both logged in and logged out.
				Intent intent1 = new Intent(context, main.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, intent1, 0);
				remoteView.setOnClickPendingIntent(R.id.widgetimg,
						pendingIntent);

				if (!LoginStr.equals("")) {
					// Picks uniformly from the cached lines, e.g. with 3 lines nextInt(3) yields
					// index 0, 1 or 2.
					if (szTextList.size() > 0)
						remoteView
								.setTextViewText(
										R.id.widgettext,
										szTextList.get(new Random()
												.nextInt(szTextList.size())));
					else
						remoteView
								.setTextViewText(R.id.widgettext,
										"暂无内容更新，请稍候等待更新或定制要追的内容");
					// This first push carries only the text; the right-side click target is
					// attached afterwards and reaches the widget through the second
					// updateAppWidget at the end of the loop.
					appWidgetManager.updateAppWidget(widgetId, remoteView);
					Intent intent2 = new Intent(context, CListActivity.class);
					Model.ActionItem actionItem = new Model.ActionItem();
					actionItem.ZID = 0;
					actionItem.ActionID = 0;
					intent2.putExtra("ActionItem", actionItem);
					PendingIntent pendingIntent2 = PendingIntent.getActivity(
							context, 0, intent2, 0);
					remoteView.setOnClickPendingIntent(R.id.widgetright,
							pendingIntent2);
				} else {
					// Logged out, the right side reuses the intent that opens main, so both click
					// areas lead there.
					remoteView.setTextViewText(R.id.widgettext, "您尚未登录，请点击登录");
					remoteView.setOnClickPendingIntent(R.id.widgetright,
							pendingIntent);
				}
				// Checked once per widget instance inside the loop.
				if (!main.isServiceRunning(context)) {
					context.startService(new Intent(context,
							CheckNewService.class));
				}

				appWidgetManager.updateAppWidget(widgetId, remoteView);
			}
		} else if (action.equals("ContentClick")) {
			Intent intent2 = new Intent(context, CListActivity.class);
			intent2.putExtra("ZID", 0);
			intent2.putExtra("ActionID", 0);
			context.startActivity(intent2);
		}
	}

	/**
	 * 第一个实例启用时开启定时刷新
	 */
	@Override
	public void onEnabled(Context context) {
		Log.d(LOG_TAG, "第一个实例启用 ");
		// 开启定时
		Intent intent = new Intent();
		// The intent names no component; onReceive recognises it only by the AppID extra added
		// next.
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra("AppID", "cn.ralrotra.client75049");
		// Request code 0 with the same action matches the intent built in onDisabled.
		// PendingIntent matching ignores extras, so cancel finds this alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// ELAPSED_REALTIME does not wake the device. The first alarm is due immediately, then
		// every 10 000 ms.
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// 每10秒更新一次
		alarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime(), 10 * 1000, pi);
		super.onEnabled(context);
	}

	/**
	 * 最后一个实例移除时结束定时刷新
	 */
	@Override
	public void onDisabled(Context context) {
		Intent intent = new Intent();
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra("AppID", "cn.ralrotra.client75049");
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Cancels any alarm whose PendingIntent matches the one from onEnabled, which stops the
		// repeating refresh.
		alarm.cancel(pi);
		super.onDisabled(context);
	}
}
