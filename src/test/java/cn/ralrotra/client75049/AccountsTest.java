/*
 * Robolectric tests that drive the account flows through their real activities. They cover
 * first-run login or automatic registration, login, registering a taken name, renaming, changing
 * the password, logging out through the account screens, and the options menu. Helpers build an
 * activity, type into its EditTexts and click one button; register returns the loginstr token
 * saved in the "login" preferences. setUp starts the server through Support.server and logs out
 * before every test. Names carry a System.nanoTime suffix so registrations never reuse a name
 * already taken on that server.
 */
package cn.ralrotra.client75049;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import cn.ralrotra.client75049.api.URLParam;
import cn.ralrotra.client75049.api.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	@Before
	public void setUp() throws Exception {
		Support.server();
		Support.logout();
	}

	@After
	public void tearDown() {
		// Removes the newest-version override that the menu test sets, so later tests see the
		// default answer.
		System.clearProperty("stub.newestVersion");
	}

	/**
	 * Collects item titles in menu order so a whole menu can be compared with one list.
	 */
	static List<String> titles(Menu menu) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			out.add(menu.getItem(i).getTitle().toString());
		}
		return out;
	}

	/**
	 * idsAndTexts alternates view id and text. For example, (R.id.username, "n", R.id.password,
	 * "p") types "n" and "p" into those two fields, then the button is clicked once. An odd count
	 * throws on the last id.
	 */
	static <T extends Activity> T fill(Class<T> type, int button, Object... idsAndTexts) {
		T a = Robolectric.buildActivity(type).setup().get();
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
		a.findViewById(button).performClick();
		return a;
	}

	static String register(String name, String password) {
		// Phone and email are filled with fixed or derived values; the form must close with
		// RESULT_OK before the stored token is read.
		RegActivity reg = fill(RegActivity.class, R.id.reg, R.id.regname, name, R.id.regpassword, password,
				R.id.regphone, "13800000000", R.id.regmail, name + "@mail.example");
		assertTrue(reg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		return Support.context().getSharedPreferences("login", 0).getString("loginstr", "");
	}

	/** The request addresses that WebIF logged, without their POST bodies. */
	static List<String> requestAddresses() {
		List<String> out = new ArrayList<String>();
		// For each ZhuiDebug entry that contains ":GetJSONObject:", it keeps the text from that
		// marker up to the following ":param:". An entry without ":param:" after the marker makes
		// indexOf return -1 and substring throw.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZhuiDebug")) {
			int at = item.msg.indexOf(":GetJSONObject:");
			if (at >= 0) {
				out.add(item.msg.substring(at, item.msg.indexOf(":param:", at)));
			}
		}
		return out;
	}

	static LoginActivity login(String name, String password) {
		return fill(LoginActivity.class, R.id.login, R.id.username, name, R.id.password, password);
	}

	@Test
	public void firstRunOffersLoginOrRegisterAndAutoRegisters() throws Exception {
		final main m = Robolectric.buildActivity(main.class).setup().get();
		// The first-run dialog appears asynchronously, so the test waits for it before reading its
		// buttons.
		Support.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("登录", choice.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("手动注册", choice.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		// The positive button must start LoginActivity. The same dialog's negative button then
		// triggers automatic registration, whose dialog must show the name and password saved in
		// preferences.
		Support.click(choice, DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		Support.click(choice, DialogInterface.BUTTON_NEGATIVE);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(shown).getMessage().toString();
		String name = m.getSharedPreferences("login", 0).getString("username", "");
		String password = m.getSharedPreferences("login", 0).getString("password", "");
		assertTrue(message, message.contains("用户名：" + name + " 密码：" + password));
		assertTrue(main.loggedin);
		// Logging in with those saved credentials proves the server accepted the generated
		// account.
		assertTrue(User.login(m, name, password).Status.Status);
	}

	@Test
	public void loginSavesLoginAndRefusesWrongOrBlank() throws Exception {
		String token = register("alice" + System.nanoTime(), "secret");
		String name = Support.context().getSharedPreferences("login", 0).getString("username", "");
		Support.logout();
		// A blank password keeps the form open with no toast at all, and registering earlier
		// showed none either.
		LoginActivity blank = login(name, "");
		assertFalse(blank.isFinishing());
		assertNull(ShadowToast.getLatestToast());
		// A wrong password keeps the form open and shows the error toast.
		LoginActivity wrong = login(name, "nope");
		assertFalse(wrong.isFinishing());
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// The right password closes the form with RESULT_OK and stores the same token that
		// registration produced, both in preferences and in URLParam.LoginStr.
		LoginActivity right = login(name, "secret");
		assertTrue(right.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
		assertEquals(token, right.getSharedPreferences("login", 0).getString("loginstr", ""));
		assertEquals(token, URLParam.LoginStr);
	}

	@Test
	public void registeringATakenNameKeepsTheFormOpen() throws Exception {
		String name = "bob" + System.nanoTime();
		register(name, "pw");
		// Only name and password are filled here; a name already registered must leave the form
		// open.
		RegActivity again = fill(RegActivity.class, R.id.reg, R.id.regname, name, R.id.regpassword, "other");
		assertFalse(again.isFinishing());
	}

	@Test
	public void accountManagementRenamesChangesPasswordAndLogsOut() throws Exception {
		String name = "carol" + System.nanoTime();
		register(name, "pw1");
		// Renaming with a wrong password is refused with a toast. With the right password the
		// screen closes and the new name is saved locally.
		ChangeUsernameActivity refused = fill(ChangeUsernameActivity.class, R.id.mnameconfirm, R.id.cpwd, "bad",
				R.id.newname, name + "x");
		assertFalse(refused.isFinishing());
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		ChangeUsernameActivity renamed = fill(ChangeUsernameActivity.class, R.id.mnameconfirm, R.id.cpwd, "pw1",
				R.id.newname, name + "x");
		assertTrue(renamed.isFinishing());
		assertEquals(name + "x", renamed.getSharedPreferences("login", 0).getString("username", ""));

		// Changing the password with a wrong old password shows a toast and stays open; the right
		// one closes the screen.
		ChangePasswordActivity wrongOld = fill(ChangePasswordActivity.class, R.id.mpwdconfirm, R.id.oldpwd, "bad",
				R.id.newpwd, "pw2");
		assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(wrongOld.isFinishing());
		assertTrue(fill(ChangePasswordActivity.class, R.id.mpwdconfirm, R.id.oldpwd, "pw1", R.id.newpwd, "pw2")
				.isFinishing());
		// The old password no longer works, and the renamed account logs in with the new one, so
		// both changes reached the server.
		assertFalse(User.login(Support.context(), name, "pw1").Status.Status);
		assertTrue(User.login(Support.context(), name + "x", "pw2").Status.Status);
		// More than six requests were logged, and no address holds either password, so passwords
		// travel only in POST bodies.
		assertTrue(requestAddresses().size() > 6);
		for (String address : requestAddresses()) {
			assertFalse(address, address.contains("pw1") || address.contains("pw2"));
		}

		main m = HomeTest.start();
		RoboMenu menu = new RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findItem(5)).click();
		Intent account = shadowOf(m).getNextStartedActivityForResult().intent;
		// Marks the service as running, so the logout below can be checked to stop
		// CheckNewService.
		Support.serviceRunning(true);
		ManageAccountActivity manage = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
		// In the account list, position 2 starts LoginActivity and position 3 starts the user info
		// screen for a result.
		shadowOf(manage.getListView()).performItemClick(2);
		assertEquals(LoginActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
		shadowOf(manage.getListView()).performItemClick(3);
		Intent info = shadowOf(manage).getNextStartedActivityForResult().intent;
		UserInfoActivity user = Robolectric.buildActivity(UserInfoActivity.class, info).setup().get();
		user.findViewById(R.id.userlogout).performClick();
		// Confirming logout must set result code 1 and leave loginstr stored as an empty string;
		// the default "x" fails the check if the key is missing.
		Support.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, shadowOf(user).getResultCode());
		assertEquals("", user.getSharedPreferences("login", 0).getString("loginstr", "x"));
		// Results are passed back by hand: the account screen finishes with 1, and main, on result
		// 1, clears loggedin and stops CheckNewService.
		shadowOf(manage).receiveResult(info, 1, null);
		assertTrue(manage.isFinishing());
		assertEquals(1, shadowOf(manage).getResultCode());
		shadowOf(m).receiveResult(account, 1, null);
		assertFalse(main.loggedin);
		assertEquals(CheckNewService.class.getName(),
				shadowOf(m.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void optionsMenuDependsOnLoginAndShowsVersionAndUpdate() throws Exception {
		Support.login();
		main m = HomeTest.start();
		// main.loggedin is a static flag that onCreateOptionsMenu reads, so the test flips it
		// directly and rebuilds the menu each time: three entries logged out, eight logged in.
		main.loggedin = false;
		RoboMenu menu = new RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		assertEquals(List.of("登录", "注册", "自动注册"), titles(menu));
		main.loggedin = true;
		menu = new RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		assertEquals(List.of("最新内容", "订阅管理", "条码扫描", "绑定通知", "通知设置", "追信账户", "软件信息", "软件更新"),
				titles(menu));
		((RoboMenuItem) menu.findItem(2)).click();
		Intent manage = shadowOf(m).getNextStartedActivity();
		assertEquals(400, ((cn.ralrotra.client75049.api.Model.ActionItem) manage.getSerializableExtra("ActionItem")).ActionID);
		((RoboMenuItem) menu.findItem(6)).click();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("当前版本：2.0"));
		((RoboMenuItem) menu.findItem(8)).click();
		Support.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals("软件更新"));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(update).getMessage().toString().contains("最新版本：2.1"));
		Support.click(update, DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(m).getNextStartedActivity().getDataString().endsWith("/img/client21.png"));
		// With the stub.newestVersion property at 20, the next check must end in the up-to-date
		// toast.
		System.setProperty("stub.newestVersion", "20");
		((RoboMenuItem) menu.findItem(8)).click();
		Support.waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
	}
}
