/*
 * Robolectric tests of the main activity: the channel grid with icons, the bottom bar, the list
 * and HTML home styles, the retry dialog when the server is down, the once-a-day notice, and
 * exiting with the back key. Each test logs in a fresh user after setUp resets the server and the
 * login. It may change the home style on the stub server through homeStyle, then builds main
 * through start, which waits until the splash view is gone and the looper has settled.
 */
package cn.ralrotra.client75049;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.ralrotra.client75049.api.Action;
import cn.ralrotra.client75049.api.Model;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Before
	public void setUp() throws Exception {
		Support.server();
		Support.logout();
	}

	/**
	 * The splash must be hidden before the home views are filled; settle then runs more looper
	 * passes so that posted work, such as icon loading, can finish.
	 */
	static main start() throws Exception {
		final main m = Robolectric.buildActivity(main.class).setup().get();
		Support.waitFor(() -> m.findViewById(R.id.splash).getVisibility() == View.GONE);
		Support.settle();
		return m;
	}

	/**
	 * Sets the home style on the server through action 901 and requires success. The tests use 1
	 * for the list home and 2 for the HTML home.
	 */
	static void homeStyle(int style) throws Exception {
		Model.ActionResult r = Action.Result(Support.context(), 0, 901, null, "&Style=" + style);
		assertTrue(r.Status.Status);
	}

	@Test
	public void startShowsChannelsWithIconsAndBottomBar() throws Exception {
		Support.login();
		main m = start();
		GridView grid = (GridView) m.findViewById(R.id.gridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertTrue(Support.texts(m).toString(), Support.texts(m).contains("新闻"));
		ImageView icon = (ImageView) grid.getChildAt(0).findViewById(R.id.ItemImage);
		// A drawable on the first cell shows that the channel icon was loaded.
		assertNotNull(icon.getDrawable());
		GridView bottom = (GridView) m.findViewById(R.id.BottomBar);
		assertEquals(3, bottom.getAdapter().getCount());
		assertTrue(Support.texts(bottom).contains("更多频道"));
		assertNotNull(((ImageView) bottom.getChildAt(0).findViewById(R.id.ItemImage)).getDrawable());
		// Icons are cached on disk under "ZHUI_ICONCACHE_1_", then the MD5 hex of the icon URL,
		// then ".png".
		assertTrue(m.getFileStreamPath("ZHUI_ICONCACHE_1_" + cn.ralrotra.client75049.api.Func
				.EncodeMD5Hex("http://127.0.0.1:18475/icon/ch1_64x64.png") + ".png").exists());
	}

	@Test
	public void bottomBarShowsWithFewerChannelsThanMenuItems() throws Exception {
		Support.login();
		// Deleting channels 1 to 4 leaves one channel in the grid, fewer than the bottom bar's
		// three items, and the bar must still show all three.
		for (int zid : new int[] { 1, 2, 3, 4 }) {
			assertTrue(cn.ralrotra.client75049.api.Content.ZIDDel(Support.context(), zid).Status.Status);
		}
		main m = start();
		assertEquals(3, ((GridView) m.findViewById(R.id.BottomBar)).getAdapter().getCount());
		assertEquals(1, ((GridView) m.findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void listStyleShowsComments() throws Exception {
		Support.login();
		homeStyle(1);
		main m = start();
		ListView list = (ListView) m.findViewById(R.id.catalist);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.gridview).getVisibility());
		assertTrue(Support.texts(list).contains("每日要闻"));
	}

	@Test
	public void orgHtmlIsShownAsHomePageAndItsLinksOpenChannels() throws Exception {
		Support.login();
		homeStyle(2);
		// The HTML home is waited for through the WebView's loaded data rather than through start.
		final main m = Robolectric.buildActivity(main.class).setup().get();
		final WebView web = (WebView) m.findViewById(R.id.contentwebview);
		Support.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("动态首页"));
		// Links are fed straight to the WebView client. "actiongroup:1" opens a tab group for
		// channel 1, "actiongroup:2" opens a grid list directly, and "action:0" opens a plain
		// list.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "actiongroup:1");
		Intent group = shadowOf(m).getNextStartedActivity();
		assertEquals(ContentActivityGroup.class.getName(), group.getComponent().getClassName());
		assertEquals(1, ((Model.ZIDInfo) group.getSerializableExtra("zidinfo")).ZID);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "actiongroup:2");
		assertEquals(CListGridActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "action:0");
		assertEquals(CListActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serverDownOffersRetryThatThenLoads() throws Exception {
		Support.login();
		// The server is stopped before main is built so the first load fails. The finally block
		// starts it again, so the retry can succeed and later tests have a server.
		Support.stopServer();
		final main m;
		try {
			m = Robolectric.buildActivity(main.class).setup().get();
			Support.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			Support.server();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("网络连接错误"));
		assertEquals("关闭程序", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// Retry must reload and show the channel area.
		Support.click(dialog, DialogInterface.BUTTON_POSITIVE);
		Support.waitFor(() -> m.findViewById(R.id.catall).getVisibility() == View.VISIBLE);
	}

	@Test
	public void dailyNoticeShowsOnceAndOffersDownload() throws Exception {
		Support.login();
		// An old check date makes the notice check due on this start.
		Support.context().getSharedPreferences("login", 0).edit().putString("NotifyLastCheckDate", "2000-01-01").commit();
		main m = start();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("欢迎使用追信客户端", shadowOf(notice).getMessage().toString());
		Support.click(notice, DialogInterface.BUTTON_POSITIVE);
		// Accepting the notice stores its ID, here "1".
		assertEquals("1", m.getSharedPreferences("login", 0).getString("NotifyLastID", ""));

		// Dialogs are reset so that a second start on the same day must show none.
		ShadowAlertDialog.reset();
		start();
		assertEquals("a notice shows once a day", null, ShadowAlertDialog.getLatestAlertDialog());

		// Forcing the date again makes the next notice, an update offer, appear. Its positive
		// button opens the download URL with ACTION_VIEW.
		m.getSharedPreferences("login", 0).edit().putString("NotifyLastCheckDate", "2000-01-01").commit();
		main again = start();
		notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新软件", notice.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		Support.click(notice, DialogInterface.BUTTON_POSITIVE);
		Intent download = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().endsWith("/img/client.png"));
	}

	@Test
	public void backKeyConfirmsThenClosesEveryActivity() throws Exception {
		Support.login();
		main m = start();
		// A second live activity shows that confirming the exit closes every activity, not only
		// main.
		Activity other = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确认要退出程序？", shadowOf(confirm).getMessage().toString());
		SecurityManager before = System.getSecurityManager();
		// Any System.exit reached by the confirm click becomes a SecurityException here, so the
		// test JVM keeps running. All other permissions are allowed so the old manager can be put
		// back.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Support.click(confirm, DialogInterface.BUTTON_POSITIVE);
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(m.isFinishing());
		assertTrue(other.isFinishing());
	}
}
