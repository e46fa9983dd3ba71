/*
 * Builds a settings screen in code for background notifications, vibration, the check interval and
 * the daily hour window, reading the current values from a named preferences file and showing each
 * choice in its summary. Each change listener updates its summary, and most write the new value
 * back to that same file with a synchronous commit. The interval and notification switches also
 * stop and/or start CheckNewService so the service runs with the new setting. The screen is built
 * once in onCreate, after the activity registers itself with MyApplication.
 */
package cn.ralrotra.client75049;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class LocalSettingsActivity extends PreferenceActivity {

	/**
	 * Labels shown to the user, paired by index with entryValues; 300000 pairs with the
	 * five-minute label, so the values are milliseconds (1800000 is 30 minutes, 7200000 is two
	 * hours).
	 */
	final String[] entries = { "每5分钟", "每30分钟", "每小时", "每2小时" };
	final String[] entryValues = { "300000", "1800000", "3600000", "7200000" };

	/**
	 * Hours offered for the start of the check window, 0 to 12, used both as labels and as stored
	 * values; endtime continues from 13 to 24, so the two choices never overlap.
	 */
	final String[] starttime = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" };
	final String[] endtime = { "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setPreferenceScreen(createPreferenceHierarchy());
		// A transparent cache colour hint keeps the list from drawing an opaque background while
		// scrolling; the background is then set to the app's content colour.
		getListView().setBackgroundColor(Color.TRANSPARENT);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setBackgroundColor(getResources().getColor(R.color.contentbg));
	}

	private PreferenceScreen createPreferenceHierarchy() {

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		// Current values are read from the same named file the listeners below write to, so the
		// screen opens showing what was last saved. Defaults are a 7200000 ms (two hour) interval
		// and a window from 7 to 20.
		SharedPreferences preferences = getSharedPreferences("cn.ralrotra.client75049_preferences",
				MODE_PRIVATE);

		final boolean isVibrator = preferences.getBoolean("vibrate", false);
		String lastID = preferences.getString("lastID", "0");
		String interval = preferences.getString("interval", "7200000");
		String startTimeValue = preferences.getString("starttime", "7");
		String endTimeValue = preferences.getString("endtime", "20");

		// 后台消息通知
		Boolean BackgroundNotification = getString(R.string.BackgroundNotification).equals("1");

		// The switch defaults to on only when the BackgroundNotification string resource reads
		// "1"; its stored state is read from the PreferenceManager's own preferences, not from the
		// named file.
		final CheckBoxPreference bgNotificationCK = new CheckBoxPreference(this);
		bgNotificationCK.setTitle("启用后台通知");
		bgNotificationCK.setKey("bgnotification");
		bgNotificationCK.setDefaultValue(BackgroundNotification);
		boolean bgNotification = getPreferenceManager().getSharedPreferences().getBoolean(
				"bgnotification", BackgroundNotification);
		bgNotificationCK.setSummary(bgNotification ? "已开启" : "已关闭");
		bgNotificationCK.setChecked(bgNotification);

		final CheckBoxPreference VibrateCK = new CheckBoxPreference(this);
		VibrateCK.setTitle("通知时振动");
		VibrateCK.setKey("vibrate");
		VibrateCK.setDefaultValue(true);
		// Unlike the notification switch, vibration falls back to on when nothing is stored under
		// "vibrate".
		boolean checked = getPreferenceManager().getSharedPreferences().getBoolean("vibrate", true);
		VibrateCK.setSummary(checked ? "已开启" : "已关闭");
		VibrateCK.setChecked(checked);

		final ListPreference checkNewList = new ListPreference(this);
		checkNewList.setTitle("检查新内容");
		checkNewList.setKey("checknewcontent");
		checkNewList.setEntries(entries);
		checkNewList.setEntryValues(entryValues);
		// The selected row comes from the stored "interval" value rather than from this
		// preference's own "checknewcontent" key.
		checkNewList.setValue(String.valueOf(interval));
		// getEntry is null if the stored interval matches none of entryValues, leaving the
		// summary empty.
		checkNewList.setSummary(checkNewList.getEntry());

		checkNewList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int index = 0;
				// Looks up the label for the chosen value by index; a value that matches none of
				// the first three leaves index at 3, which shows the two-hour label.
				for (index = 0; index < 3; index++) {
					if (entryValues[index].equals(newValue))
						break;
				}
				checkNewList.setSummary(entries[index]);
				SharedPreferences settings = getSharedPreferences("cn.ralrotra.client75049_preferences",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Saved under "interval" so the next build of this screen reads it back; commit is
				// synchronous, so the value is stored before the service is restarted below.
				editor.putString("interval", (String) newValue);
				editor.commit();

				// Stopping and then starting gives CheckNewService a fresh start after the new
				// interval has been saved.
				stopService(new Intent(LocalSettingsActivity.this, CheckNewService.class));
				startService(new Intent(LocalSettingsActivity.this, CheckNewService.class));
				// Returning true accepts the change, so the ListPreference also keeps the value
				// under its own key.
				return true;
			}
		});

		final ListPreference startTimeList = new ListPreference(this);
		startTimeList.setTitle("检测开始时间");
		startTimeList.setKey("starttime");
		startTimeList.setEntries(starttime);
		startTimeList.setEntryValues(starttime);
		startTimeList.setValue(String.valueOf(startTimeValue));
		// The summary appends the hour suffix to the stored value, e.g. "7" is shown as "7点".
		startTimeList.setSummary(startTimeValue + "点");
		startTimeList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				startTimeList.setSummary(((String) newValue) + "点");
				SharedPreferences settings = getSharedPreferences("cn.ralrotra.client75049_preferences",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Written under the same key that is read when the screen is built.
				editor.putString("starttime", (String) newValue);
				editor.commit();
				return true;
			}
		});

		final ListPreference endTimeList = new ListPreference(this);
		endTimeList.setTitle("检测结束时间");
		endTimeList.setKey("endtime");
		endTimeList.setEntries(endtime);
		endTimeList.setEntryValues(endtime);
		endTimeList.setValue(String.valueOf(endTimeValue));
		endTimeList.setSummary(endTimeValue + "点");
		endTimeList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				endTimeList.setSummary(((String) newValue) + "点");
				SharedPreferences settings = getSharedPreferences("cn.ralrotra.client75049_preferences",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("endtime", (String) newValue);
				editor.commit();
				return true;
			}
		});

		bgNotificationCK.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// This switch alone starts or stops CheckNewService here; returning true lets the
				// checkbox keep its new state under "bgnotification".
				boolean checked = (Boolean) newValue;
				if (checked) {
					startService(new Intent(LocalSettingsActivity.this, CheckNewService.class));
					bgNotificationCK.setSummary("已启用");
				} else {
					stopService(new Intent(LocalSettingsActivity.this, CheckNewService.class));
					bgNotificationCK.setSummary("已关闭");
				}
				return true;
			}
		});

		VibrateCK.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				VibrateCK.setSummary((Boolean) newValue ? "已开启" : "已关闭");
				SharedPreferences settings = getSharedPreferences("cn.ralrotra.client75049_preferences",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("vibrate", (Boolean) newValue);
				return true;
			}
		});

		// The order of these calls is the order the preferences appear on screen.
		root.addPreference(bgNotificationCK);
		root.addPreference(VibrateCK);
		root.addPreference(checkNewList);
		root.addPreference(startTimeList);
		root.addPreference(endTimeList);

		return root;
	}

}
