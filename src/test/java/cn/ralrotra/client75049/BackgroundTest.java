/*
 * Robolectric tests of background checking: the settings screen stopping and restarting
 * CheckNewService, the service scheduling its repeating alarm, CheckAlarmReceiver asking the stub
 * server and posting a notification, BootReceiver, and the ZhuiWidget provider. setUp resets the
 * stub server, login, default preferences, the widget cache file, the static ShowCount and
 * connectivity, so each test starts from the same state. The helpers online, hours, check and
 * update drive the receivers and the provider by calling onReceive directly, and cache reads back
 * what the widget path wrote.
 */
package cn.ralrotra.client75049;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import cn.ralrotra.client75049.api.Action;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	Context context;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Support.server();
		Support.logout();
		context = Support.context();
		// This is the default preferences file name for the package, the one the settings screen
		// writes.
		prefs = context.getSharedPreferences("cn.ralrotra.client75049_preferences", 0);
		// Clearing makes every setting fall back to its default, such as bgnotification being
		// checked.
		prefs.edit().clear().commit();
		// Deleting the cache lets tests wait for the file to exist as proof that a fetch finished.
		context.deleteFile("ZHUI_WIDGET_CACHE.xml");
		// ShowCount is static, so a count left by an earlier test would shift the notification
		// text checks.
		CheckAlarmReceiver.ShowCount = 0;
		online(true);
	}

	void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// When on is true, a connected Wi-Fi network is reported; otherwise there is no active
		// network, which the receiver test expects to stop any request.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		shadowOf(cm).setBackgroundDataSetting(true);
	}

	ShadowApplication app() {
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
	}

	/**
	 * Each call takes one intent off the started-service queue. With a component it gives the
	 * short class name, such as ".CheckNewService"; without one it gives the action string, which
	 * is how the boot receiver's start shows up as the full name. It gives null when nothing was
	 * started.
	 */
	static String startedService(ShadowApplication app) {
		Intent i = app.getNextStartedService();
		return i == null ? null : i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction();
	}

	/**
	 * Calls the preference's change listener as a user change would, returning whether the
	 * listener accepts the value. The stored checkbox state is not changed by this, so tests call
	 * setChecked afterwards themselves.
	 */
	static boolean change(android.preference.Preference p, Object value) {
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	@Test
	public void settingsKeepEachValueAndStartStopOrRestartTheService() {
		LocalSettingsActivity a = Robolectric.buildActivity(LocalSettingsActivity.class).setup().get();
		CheckBoxPreference bg = (CheckBoxPreference) a.getPreferenceScreen().findPreference("bgnotification");
		assertTrue(bg.isChecked());
		assertTrue(change(bg, false));
		bg.setChecked(false);
		assertEquals(".CheckNewService", shadowOf(a).getNextStoppedService().getComponent().getShortClassName());
		assertFalse(prefs.getBoolean("bgnotification", true));
		change(bg, true);
		assertEquals(".CheckNewService", startedService(shadowOf(a.getApplication())));
		CheckBoxPreference vibrate = (CheckBoxPreference) a.getPreferenceScreen().findPreference("vibrate");
		change(vibrate, false);
		vibrate.setChecked(false);
		assertEquals("已关闭", vibrate.getSummary());
		assertFalse(prefs.getBoolean("vibrate", true));
		ListPreference interval = (ListPreference) a.getPreferenceScreen().findPreference("checknewcontent");
		// The listener writes the value under the key "interval", not under the preference's own
		// key. 300000 ms is five minutes, hence the summary "每5分钟", and the service is stopped
		// once and then started once.
		change(interval, "300000");
		assertEquals("300000", prefs.getString("interval", ""));
		assertEquals("每5分钟", interval.getSummary());
		assertEquals(".CheckNewService", shadowOf(a).getNextStoppedService().getComponent().getShortClassName());
		assertEquals(".CheckNewService", startedService(shadowOf(a.getApplication())));
		change(((ListPreference) a.getPreferenceScreen().findPreference("starttime")), "9");
		change(((ListPreference) a.getPreferenceScreen().findPreference("endtime")), "22");
		assertEquals("9", prefs.getString("starttime", ""));
		assertEquals("22", prefs.getString("endtime", ""));
	}

	@Test
	public void serviceSchedulesTheRepeatingCheck() {
		// The service is expected to use this value as the repeat interval of its alarm.
		prefs.edit().putString("interval", "300000").commit();
		Robolectric.setupService(CheckNewService.class);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		assertEquals(300000, shadowOf(am).getNextScheduledAlarm().interval);
		prefs.edit().putBoolean("bgnotification", false).commit();
		// Clearing the list lets the peek below see only what the second setup schedules, which
		// with notices off is nothing.
		shadowOf(am).getScheduledAlarms().clear();
		Robolectric.setupService(CheckNewService.class);
		assertNull(shadowOf(am).peekNextScheduledAlarm());
	}

	/**
	 * Reads the widget cache file as UTF-8 text and gives "" when it cannot be read, so conditions
	 * passed to waitFor keep polling instead of throwing.
	 */
	String cache() {
		try {
			return new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath("ZHUI_WIDGET_CACHE.xml").toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			return "";
		}
	}

	void check() {
		// Calls the alarm receiver directly with the AppID extra, in place of a real alarm
		// broadcast.
		new CheckAlarmReceiver().onReceive(context, new Intent().putExtra("AppID", "cn.ralrotra.client75049"));
	}

	void hours(int start, int end) {
		// Hours are stored as strings, the form the ListPreference values take.
		prefs.edit().putString("starttime", "" + start).putString("endtime", "" + end).commit();
	}

	@Test
	public void receiverAsksWithinHoursPostsOneRunningCountAndFillsTheWidgetCache() throws Exception {
		Support.login();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both start and end are set to the next hour, e.g. at 14 both become 15 and at 23 both
		// become 0, a window the test expects to leave out the current hour.
		int hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
		hours((hour + 1) % 24, (hour + 1) % 24);
		check();
		Support.settle();
		assertEquals("outside the hours nothing is asked", "0", prefs.getString("lastID", "0"));
		// A window from 0 to 24 holds every hour, so only connectivity decides the next attempt.
		hours(0, 24);
		online(false);
		check();
		Support.settle();
		assertEquals("offline nothing is asked", "0", prefs.getString("lastID", "0"));
		online(true);
		// A widget exists before this check, and the check is then expected to write the widget
		// cache.
		int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(ZhuiWidget.class, R.layout.widgetlayout);
		check();
		Support.waitFor(() -> context.getFileStreamPath("ZHUI_WIDGET_CACHE.xml").exists());
		String last = prefs.getString("lastID", "0");
		assertTrue(Integer.parseInt(last) > 0);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// The count from the first check must appear in the text, e.g. 4 gives "有4条新内容".
		int first = CheckAlarmReceiver.ShowCount;
		Notification n = shadowOf(nm).getNotification(CheckAlarmReceiver.NOTIFY_ID);
		assertEquals("有" + first + "条新内容", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue("vibrates as the settings show by default", (n.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals(".CListActivity", shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());

		// A server call whose parameters make the stub hold new content titled "new". The next
		// check must then move lastID, raise ShowCount by exactly one, keep a single notification
		// under the same NOTIFY_ID, and put the title into the cache.
		Action.Result(context, 3, 300, null, "&Title=new");
		check();
		Support.waitFor(() -> !prefs.getString("lastID", "0").equals(last));
		Support.waitFor(() -> CheckAlarmReceiver.ShowCount == first + 1);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Support.waitFor(() -> cache().contains("<TEXT>new("));
	}

	@Test
	public void bootStartsTheServiceOnlyWithNoticeOnAndALogin() throws Exception {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// With no login, the receiver kills the app's own process and starts nothing.
		new BootReceiver().onReceive(context, boot);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertNull(startedService(app()));
		// Killed processes are cleared so that the final check sees only what the last boot does.
		ShadowProcess.clearKilledProcesses();
		Support.login();
		// A login alone is not enough while background notices are off.
		prefs.edit().putBoolean("bgnotification", false).commit();
		new BootReceiver().onReceive(context, boot);
		assertNull(startedService(app()));
		prefs.edit().putBoolean("bgnotification", true).commit();
		ShadowProcess.clearKilledProcesses();
		new BootReceiver().onReceive(context, boot);
		// The boot receiver starts the service by action string, not by component.
		assertEquals("cn.ralrotra.client75049.CheckNewService", startedService(app()));
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	String widgetText(int id) {
		// Reads the widget's text view from the view Robolectric built for that widget id.
		return ((TextView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.widgettext))
				.getText().toString();
	}

	void update() {
		// Sends the update broadcast straight to the provider with the AppID extra.
		new ZhuiWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra("AppID", "cn.ralrotra.client75049"));
	}

	@Test
	public void widgetAsksToLogInOrFillsItsCacheAndShowsAnItem() throws Exception {
		int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(ZhuiWidget.class, R.layout.widgetlayout);
		update();
		assertEquals("您尚未登录，请点击登录", widgetText(id));
		Support.login();
		update();
		// Once logged in but with no cache yet, this placeholder is shown while the cache is
		// fetched.
		assertEquals("暂无内容更新，请稍候等待更新或定制要追的内容", widgetText(id));
		final File cache = context.getFileStreamPath("ZHUI_WIDGET_CACHE.xml");
		Support.waitFor(cache::exists);
		update();
		// After the cache exists, the text ends with the item's date in brackets from the stub
		// data, for example "(2012-05-17)".
		assertTrue(widgetText(id), widgetText(id).matches(".*\\(2012-05-\\d\\d\\)"));
		// The update also starts CheckNewService.
		assertEquals(".CheckNewService", startedService(app()));
		shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.widgetright).performClick();
		assertEquals(".CListActivity", app().getNextStartedActivity().getComponent().getShortClassName());
	}
}
