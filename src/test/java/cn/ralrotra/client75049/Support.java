package cn.ralrotra.client75049;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ralrotra.client75049.api.Model;
import cn.ralrotra.client75049.api.URLParam;
import cn.ralrotra.client75049.api.User;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Starts the stub server when none answers, and waits for the app's threads. */
final class Support {
	/**
	 * The stub server's port, which also appears in the URLs the tests expect.
	 */
	static final int PORT = 18475;

	private static Object started;

	/**
	 * Starts StubServer only when nothing accepts on the port. started stays null when the port
	 * already answered.
	 */
	static void server() throws Exception {
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			return;
		} catch (Exception notRunning) {
			// StubServer is in the default package, which a named package cannot import, so it is
			// reached by name.
			started = Class.forName("StubServer").getMethod("start", int.class).invoke(null, PORT);
		}
	}

	/** Stops the server these tests started, so that calls are refused. */
	static void stopServer() throws Exception {
		server();
		started.getClass().getMethod("stop").invoke(started);
	}

	/** Runs the main looper until cond holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// 500 rounds with 20 ms sleeps gives about ten seconds. The condition is tested after each
		// idle.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Ten rounds of idle with 20 ms sleeps, about 200 ms, for posted work with no condition to
	 * wait on.
	 */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Clicks a dialog button and runs what the click posts. */
	static void click(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets whether the ActivityManager lists CheckNewService as running. */
	static void serviceRunning(boolean running) {
		android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
		info.service = new android.content.ComponentName(context(), CheckNewService.class);
		shadowOf((android.app.ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running ? List.of(info) : new ArrayList<android.app.ActivityManager.RunningServiceInfo>());
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers a new user through the app's own call and saves its login as LoginActivity does. */
	static String login() throws Exception {
		URLParam.LoginStr = "";
		// "u" plus eight characters of a random UUID, so that each call registers a new user on
		// the shared server.
		String name = "u" + UUID.randomUUID().toString().substring(0, 8);
		Model.LoginStatusInfo info = User.register(context(), name, "pw1", "", "");
		context().getSharedPreferences("login", 0).edit().putString("loginstr", info.LoginStr)
				.putString("username", name).commit();
		URLParam.LoginStr = info.LoginStr;
		return name;
	}

	static void logout() {
		// These statics outlive a test, so they are reset along with the saved login.
		main.loggedin = false;
		URLParam.LoginStr = "";
		URLParam.ZIDInfos = null;
		context().getSharedPreferences("login", 0).edit().clear().commit();
	}

	/** Every text shown under view. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	static List<String> texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}
}
