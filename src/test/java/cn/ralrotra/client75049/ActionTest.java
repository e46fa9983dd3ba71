/*
 * Robolectric tests of how action items become intents and screens. They cover
 * ActionHandle.GetIntent's mapping of action type and UI control, submit actions and their
 * follow-up dialogs, the content page's link handling, a form with cascading selects and a file
 * attachment, and WebActionHandle's link schemes. Each test logs in, uses a UserInfoActivity as
 * the host that starts everything, and works against the server that Support.server starts.
 * Results are checked through started intents, dialogs, and content listed back from the server.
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
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Spinner;

import cn.ralrotra.client75049.WebActionHandle.WebActionInfo;
import cn.ralrotra.client75049.WebActionHandle.WebActionType;
import cn.ralrotra.client75049.api.Content;
import cn.ralrotra.client75049.api.Model;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {
	/**
	 * host starts every intent under test; user is the logged-in name that web addresses
	 * substitute for {0}.
	 */
	Activity host;
	String user;

	@Before
	public void setUp() throws Exception {
		Support.server();
		Support.logout();
		user = Support.login();
		host = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
	}

	/**
	 * UIBack defaults to true here; a test sets it to false where it needs the no-history path.
	 */
	static Model.ActionItem action(int type, int ui, int zid, int actionId, String source, String param) {
		Model.ActionItem a = new Model.ActionItem();
		a.ActionType = type;
		a.UIControl = ui;
		a.ZID = zid;
		a.ActionID = actionId;
		a.SourceID = source;
		a.ActionParam = param;
		a.UIBack = true;
		return a;
	}

	/**
	 * Gives the short class name of the target component, or for an intent without one, its action
	 * and data joined by a space: type 100 with "10086" yields ACTION_DIAL plus " tel:10086".
	 */
	String target(int type, int ui, String source) {
		Intent i = ActionHandle.GetIntent(host, action(type, ui, 1, 1, source, ""), "");
		return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getDataString();
	}

	@Test
	public void eachActionTypeOpensItsScreen() {
		// For type 1, UIControl picks the list screen: 1 grid, 2 gallery, 3 grid with image and
		// text, 4 full, and 0 the plain list.
		assertEquals(".CListGridActivity", target(1, 1, ""));
		assertEquals(".CListGalleryActivity", target(1, 2, ""));
		assertEquals(".CListGridImgTxtActivity", target(1, 3, ""));
		assertEquals(".CListFullActivity", target(1, 4, ""));
		assertEquals(".CListActivity", target(1, 0, ""));
		assertEquals(".ContentShowActivity", target(2, 0, "5"));
		assertEquals(".ActionActivity", target(3, 0, ""));
		// For type 10, the {0} in SourceID becomes the logged-in user name before it reaches
		// WebActivity.
		assertEquals(".WebActivity", target(10, 0, "http://127.0.0.1:18475/web/a.html?u={0}"));
		Intent web = ActionHandle.GetIntent(host, action(10, 0, 1, 1, "http://127.0.0.1:18475/web/a.html?u={0}", ""), "");
		assertEquals("http://127.0.0.1:18475/web/a.html?u=" + user, web.getStringExtra("SourceID"));
		assertEquals(".ImageViewerActivity", target(11, 0, "/img/a.png"));
		assertEquals(".ContentShowActivity", target(14, 0, ""));
		// Types 100, 101 and 103 map to dial, view, and the scanner capture component.
		assertEquals(Intent.ACTION_DIAL + " tel:10086", target(100, 0, "10086"));
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:18475/web/a.html", target(101, 0, "http://127.0.0.1:18475/web/a.html"));
		assertEquals("com.google.zxing.client.android.CaptureActivity", target(103, 0, ""));
		// A type 4 (submit) action yields no intent from GetIntent; the submit helper runs it
		// through GetOpenIntent instead.
		assertNull(ActionHandle.GetIntent(host, action(4, 0, 1, 1, "", ""), ""));
		Model.ActionItem once = action(2, 0, 1, 1, "5", "&A=1");
		once.UIBack = false;
		// With UIBack false, FLAG_ACTIVITY_NO_HISTORY is set. The extra "&B=2" is appended to the
		// serialized item's ActionParam ("&A=1&B=2"), while the ActionParam string extra keeps the
		// original "&A=1".
		Intent noHistory = ActionHandle.GetIntent(host, once, "&B=2");
		assertTrue((noHistory.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		assertEquals("&A=1&B=2", ((Model.ActionItem) noHistory.getSerializableExtra("ActionItem")).ActionParam);
		assertEquals("&A=1", noHistory.getStringExtra("ActionParam"));
	}

	AlertDialog submit(String params, int ui) throws Exception {
		// The previous dialog is remembered so the wait can tell a new one from it. Because &&
		// binds tighter than ||, the wait ends on a new non-progress dialog or on any queued
		// activity start.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ActionHandle.GetOpenIntent(host, action(4, ui, 3, 300, "", ""), params, null);
		Support.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
				|| shadowOf(host).peekNextStartedActivity() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void submitGivesAChoiceRunsOneFollowUpOrShowsTheMessage() throws Exception {
		// Next=2 yields a three-entry choice whose last entry is cancel, and picking the first
		// starts CListActivity. Next=1 starts that activity directly with no dialog.
		AlertDialog choice = submit("&Title=one&Next=2", 0);
		assertEquals(3, shadowOf(choice).getItems().length);
		assertEquals("取消", shadowOf(choice).getItems()[2].toString());
		shadowOf(choice).clickOnItem(0);
		assertEquals(".CListActivity", shadowOf(host).getNextStartedActivity().getComponent().getShortClassName());

		submit("&Title=two&Next=1", 0);
		assertEquals(".CListActivity", shadowOf(host).getNextStartedActivity().getComponent().getShortClassName());

		// An empty title with UI control 1 shows the error, and dismissing it leaves the host
		// open. A valid title closes the host after dismissal, and the title then heads the list
		// fetched for ZID 3.
		AlertDialog failed = submit("&Title=", 1);
		assertEquals("标题不能为空", shadowOf(failed).getMessage().toString());
		Support.click(failed, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(host.isFinishing());

		AlertDialog done = submit("&Title=three", 1);
		assertEquals("留言已发表", shadowOf(done).getMessage().toString());
		Support.click(done, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.isFinishing());
		assertEquals("three", Content.List(host, action(1, 5, 3, 100, "", ""), 1, 0).CItems.get(0).Title);
	}

	@Test
	public void contentPageFollowsNavLinkAndAction() throws Exception {
		Model.ActionItem item = action(2, 0, 1, 200, "1", "");
		// The content screen gets its intent from GetIntent, so the extras match what ActionHandle
		// really builds.
		final ContentShowActivity a = Robolectric.buildActivity(ContentShowActivity.class,
				ActionHandle.GetIntent(host, item, "")).setup().get();
		Support.waitFor(() -> "城市新建图书馆开放".equals(a.getTitle().toString()));
		WebView web = (WebView) a.findViewById(R.id.contentwebview);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("新闻摘要：城市新建图书馆开放"));
		// nav: links are consumed in the app and load page 2, seen as a title suffix. action:
		// starts ActionActivity, and link: loads a page into the same screen.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nav:2"));
		Support.waitFor(() -> a.getTitle().toString().endsWith("（第2页）"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "action:0");
		assertEquals(".ActionActivity", shadowOf(a).getNextStartedActivity().getComponent().getShortClassName());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "link:/web/page.html");
		Support.waitFor(() -> "page页面".equals(a.getTitle().toString()));
		// A plain http address returns false, so the WebView loads it itself.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18475/web/x.html"));
	}

	@Test
	public void formFillsCascadingSelectsAttachesAFileAndPosts() throws Exception {
		final ActionActivity a = Robolectric.buildActivity(ActionActivity.class,
				ActionHandle.GetIntent(host, action(3, 1, 3, 300, "", ""), "")).setup().get();
		// The form is built asynchronously; fields maps each field name to its view, and the wait
		// ends once City exists and Province has its choices.
		Support.waitFor(() -> a.fields.containsKey("City") && ((Spinner) a.fields.get("Province")).getAdapter() != null);
		assertEquals("发表留言", a.getTitle().toString());
		final Spinner province = (Spinner) a.fields.get("Province");
		final Spinner city = (Spinner) a.fields.get("City");
		// Choosing province 1 reloads City's choices, so the test waits for City's new first
		// entry.
		province.setSelection(1);
		Support.waitFor(() -> city.getAdapter() != null && city.getAdapter().getItem(0).toString().equals("杭州"));
		// The Photo field starts a GET_CONTENT picker; the returned URI is backed by a 1234-byte
		// stream, so the posted size can be checked.
		a.fields.get("Photo").performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri uri = Uri.parse("content://files/photo.png");
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[1234]));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		((android.widget.EditText) a.fields.get("Title")).setText("带图片的留言");
		a.findViewById(R.id.actionbtn).performClick();
		Support.waitFor(() -> "留言已发表".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		Model.CItem kept = Content.List(a, action(1, 5, 3, 100, "", ""), 1, 0).CItems.get(0);
		assertEquals("带图片的留言", kept.Title);
		// The stored summary must end with the selected province and city codes and the
		// attachment's name and byte size.
		assertTrue(kept.Summary, kept.Summary.endsWith("zj hz 附件 photo.png (1234 字节)"));
	}

	@Test
	public void webLinksOpenWhatTheyName() throws Exception {
		// Each scheme is checked by the intent it starts. rtsp and playaudio open a view, video
		// sets a video type, and down and img ask for confirmation before opening the file or the
		// image viewer.
		WebActionHandle.WebLinkAction(host, "rtsp://127.0.0.1/live");
		assertEquals("rtsp://127.0.0.1/live", shadowOf(host).getNextStartedActivity().getDataString());
		WebActionHandle.WebLinkAction(host, "playaudio:http://127.0.0.1:18475/a.mp3");
		assertEquals(Intent.ACTION_VIEW, shadowOf(host).getNextStartedActivity().getAction());
		WebActionHandle.WebLinkAction(host, "video:http://127.0.0.1:18475/v.mp4");
		assertEquals("video/*", shadowOf(host).getNextStartedActivity().getType());
		WebActionHandle.WebLinkAction(host, "down:http://127.0.0.1:18475/a.apk");
		Support.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://127.0.0.1:18475/a.apk", shadowOf(host).getNextStartedActivity().getDataString());
		WebActionHandle.WebLinkAction(host, "img:/img/item2.png");
		Support.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent image = shadowOf(host).getNextStartedActivity();
		assertEquals(".ImageViewerActivity", image.getComponent().getShortClassName());
		assertEquals("/img/item2.png", image.getStringExtra("SourceID"));
		// nav, actiongroup and plain http links start nothing here; they return info that the
		// calling screen acts on.
		WebActionInfo nav = WebActionHandle.WebLinkAction(host, "nav:3");
		assertEquals("3", nav.NavID);
		assertEquals(WebActionType.ACTIONGROUP, WebActionHandle.WebLinkAction(host, "actiongroup:2").webActionType);
		assertTrue(WebActionHandle.WebLinkAction(host, "http://127.0.0.1:18475/web/a.html").IsOrgURL);
	}

	@Test
	public void actionItemLinksOpenTheirActions() throws Exception {
		// An actionitem link carries a URL-encoded, encoded ActionItem and opens it at once, here
		// a content page with SourceID 3.
		String json = action(2, 0, 1, 200, "3", "").Encode();
		WebActionHandle.WebLinkAction(host, "actionitem:" + URLEncoder.encode(json, "UTF-8"));
		Intent content = shadowOf(host).getNextStartedActivity();
		assertEquals("3", content.getStringExtra("SourceID"));
		// actionitems links fetch a ZID's actions asynchronously. ZID 1 starts a screen carrying
		// its three action items, and ZID 2 opens a grid list.
		WebActionHandle.WebLinkAction(host, "actionitems:1");
		Support.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		assertEquals(3, ((Model.ZIDInfo) shadowOf(host).getNextStartedActivity().getSerializableExtra("zidinfo")).ActionItems.size());
		WebActionHandle.WebLinkAction(host, "actionitems:2");
		Support.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		assertEquals(".CListGridActivity", shadowOf(host).getNextStartedActivity().getComponent().getShortClassName());
	}
}
