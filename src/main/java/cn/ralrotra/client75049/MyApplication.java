package cn.ralrotra.client75049;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds every activity the screens add, so that exit can close them all.
 */
public class MyApplication extends Application {
	private static MyApplication instance;
	/**
	 * Every screen adds itself in onCreate; the list is emptied only by exit.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set when the platform creates the application.
		instance = this;
	}

	public static synchronized MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Finishes every screen added so far, then forgets them.
	 */
	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
