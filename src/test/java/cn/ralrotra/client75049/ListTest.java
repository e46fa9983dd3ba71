/*
 * Robolectric tests of channel and list screens: ContentActivityGroup tabs,
 * CListGridImgTxtActivity and its subclasses with paging, item clicks, bottom-bar child results,
 * quick actions and sharing, category levels, failed-status dialogs, and the Content channel
 * calls. Every test starts logged in as a fresh user. open builds a list activity from an
 * ActionItem extra and waits until the adapter is set or an alert dialog appears. reloaded,
 * clickBottom and clickQuickAction then drive and observe that activity.
 */
package cn.ralrotra.client75049;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;

import cn.ralrotra.client75049.api.Content;
import cn.ralrotra.client75049.api.Model;
import cn.ralrotra.client75049.component.MyGridImageTextItem;
import cn.ralrotra.client75049.component.quickaction.QuickAction;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
	@Before
	public void setUp() throws Exception {
		Support.server();
		Support.logout();
		Support.login();
	}

	/**
	 * Builds an ActionItem of type 1 with UIBack set. The ui argument is UIControl, and GetIntent
	 * turns UIControl 5 into a big-icon list.
	 */
	static Model.ActionItem action(int zid, int actionId, int ui) {
		Model.ActionItem a = new Model.ActionItem();
		a.ZID = zid;
		a.ActionID = actionId;
		a.ActionType = 1;
		a.UIControl = ui;
		a.ActionName = "列表";
		a.UIBack = true;
		return a;
	}

	static <T extends CListGridImgTxtActivity> T open(Class<T> type, Model.ActionItem action) throws Exception {
		final T a = Robolectric.buildActivity(type, new Intent(Support.context(), type).putExtra("ActionItem", action))
				.setup().get();
		// Waiting for either condition lets the same helper serve a load that fails with a dialog.
		Support.waitFor(() -> a.listgridView.getAdapter() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		Support.settle();
		return a;
	}

	static void reloaded(final CListGridImgTxtActivity a, final int count) throws Exception {
		// Polls until the adapter has exactly count items, e.g. 9 after "查看更多" loads the next page
		// onto the first 5.
		Support.waitFor(() -> a.listgridView.getAdapter() != null && a.listgridView.getAdapter().getCount() == count);
	}

	static void clickBottom(CListGridImgTxtActivity a, int position) {
		GridView bar = (GridView) a.findViewById(R.id.BottomBar);
		// The clicked view, position and id are all taken from position.
		bar.performItemClick(bar.getChildAt(position), position, position);
	}

	static void clickQuickAction(QuickAction q, int pos) throws Exception {
		// QuickAction keeps its item views in the private field "tracks", so reflection reaches
		// the child at pos. In the tests, 0 opens content, 2 is tagged "refresh", 3 shares and 4
		// goes home.
		Field f = QuickAction.class.getDeclaredField("tracks");
		f.setAccessible(true);
		((ViewGroup) f.get(q)).getChildAt(pos).performClick();
	}

	@Test
	public void channelWithSeveralActionsOpensTabsAndOneActionOpensDirectly() throws Exception {
		main m = HomeTest.start();
		GridView grid = (GridView) m.findViewById(R.id.gridview);
		// The channel at position 1 opens its single list directly; position 0 has three actions
		// and opens a tab group with three top-bar items.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(CListGridActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent tabs = shadowOf(m).getNextStartedActivity();
		ContentActivityGroup group = Robolectric.buildActivity(ContentActivityGroup.class, tabs).setup().get();
		assertEquals(3, ((GridView) group.findViewById(R.id.TopBar)).getAdapter().getCount());
		final Activity first = group.getLocalActivityManager().getCurrentActivity();
		assertEquals(CListGridImgTxtActivity.class, first.getClass());
		Support.waitFor(() -> ((CListGridImgTxtActivity) first).listgridView.getAdapter() != null);
		assertTrue(Support.texts(first).contains("新闻-新闻"));

		// A tab whose action leaves the app (the dialer) is started on its own, not embedded
		Model.ZIDInfo outside = new Model.ZIDInfo();
		outside.ActionItems.add(action(1, 100, 3));
		// The second tab is the dialer action with number "10086".
		outside.ActionItems.add(ActionTest.action(100, 0, 1, 1, "10086", ""));
		ContentActivityGroup withDialer = Robolectric.buildActivity(ContentActivityGroup.class,
				new Intent(Support.context(), ContentActivityGroup.class).putExtra("zidinfo", outside)).setup().get();
		withDialer.SwitchActivity(1);
		assertEquals(Intent.ACTION_DIAL, shadowOf(withDialer).getNextStartedActivity().getAction());
		// After the dialer starts, the embedded activity is still the first tab's list.
		assertEquals(CListGridImgTxtActivity.class, withDialer.getLocalActivityManager().getCurrentActivity().getClass());
		group.SwitchActivity(1);
		// In the normal group, tab 1 embeds a content page.
		assertEquals(ContentShowActivity.class, group.getLocalActivityManager().getCurrentActivity().getClass());
	}

	@Test
	public void listPagesRunsActionsAndHandlesChildResults() throws Exception {
		CListGridImgTxtActivity a = open(CListGridImgTxtActivity.class, action(1, 100, 3));
		assertEquals("新闻", a.getTitle().toString());
		// The first page has 5 cells, and the last is the "查看更多" item.
		assertEquals(5, a.listgridView.getAdapter().getCount());
		View recycled = a.listgridView.getAdapter().getView(0, null, a.listgridView);
		// Passing the first cell as convertView checks that a reused cell is refilled with the
		// more item's title.
		MyGridImageTextItem more = (MyGridImageTextItem) a.listgridView.getAdapter().getView(4, recycled, a.listgridView);
		assertEquals("a recycled cell shows the more item's own title", "查看更多", more.mText.getText().toString());
		more.mImage.performClick();
		reloaded(a, 9);
		MyGridImageTextItem first = (MyGridImageTextItem) a.listgridView.getAdapter().getView(0, null, a.listgridView);
		assertEquals("夜市延长营业", first.mText.getText().toString());
		first.mImage.performClick();
		// An item opens its content for a result, carrying SourceID "10".
		Intent content = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ContentShowActivity.class.getName(), content.getComponent().getClassName());
		assertEquals("10", content.getStringExtra("SourceID"));

		// Bottom item 2 starts action 200 for a result. Result code 2 reloads from page one (5
		// cells), 8 starts an activity with RELOAD set, and 6 sets result 2 and finishes the list.
		clickBottom(a, 2);
		Intent byDefault = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(200, ((Model.ActionItem) byDefault.getSerializableExtra("ActionItem")).ActionID);
		shadowOf(a).receiveResult(byDefault, 2, null);
		reloaded(a, 5);
		first = (MyGridImageTextItem) a.listgridView.getAdapter().getView(0, null, a.listgridView);
		assertEquals("a reload starts again from the first page", "夜市延长营业", first.mText.getText().toString());
		clickBottom(a, 2);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 8, null);
		Intent home = shadowOf(a).getNextStartedActivity();
		assertTrue(home.getBooleanExtra("RELOAD", false));
		clickBottom(a, 2);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 6, null);
		assertEquals(2, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void quickActionsRefreshShareAndGoHome() throws Exception {
		CListGridImgTxtActivity a = open(CListGridImgTxtActivity.class, action(1, 100, 3));
		// Five quick actions exist, and the third carries the "refresh" tag.
		assertEquals(5, a.quickAction.ItemCount);
		assertEquals("refresh", a.quickAction.getActionItem(2).getTag());
		clickQuickAction(a.quickAction, 0);
		assertEquals(ContentShowActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		clickQuickAction(a.quickAction, 4);
		assertEquals(main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		clickQuickAction(a.quickAction, 3);
		Support.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The chooser wraps the share intent in EXTRA_INTENT, and its text ends with the share
		// AIID as the last path segment.
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("与您分享：新闻 http://127.0.0.1:18475/share/"));
		long aiid = Long.parseLong(text.substring(text.lastIndexOf('/') + 1));
		// Resolving that AIID must open the same list action, ActionID 100.
		ActionHandle.GetShareActionItemDialog(a, aiid);
		Support.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(CListGridImgTxtActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(100, ((Model.ActionItem) opened.getSerializableExtra("ActionItem")).ActionID);
		// Sharing the same encoded action again must give the same AIID.
		assertEquals("a share made once resolves to the same AIID", text.substring(text.lastIndexOf('/') + 1),
				Content.Share2AIID(a, action(1, 100, 3).Encode(), "新闻").URL.replaceAll(".*/", ""));
	}

	@Test
	public void categoriesGoALevelDownAndBack() throws Exception {
		// Channel 6 with action 110 holds categories: item 0 goes to "分类1", then item 1 to
		// "分类1-2".
		final CListActivity a = open(CListActivity.class, action(6, 110, 0));
		a.listgridView.getAdapter().getView(0, null, a.listgridView).performClick();
		Support.waitFor(() -> "分类1".equals(a.getTitle().toString()));
		a.listgridView.getAdapter().getView(1, null, a.listgridView).performClick();
		Support.waitFor(() -> "分类1-2".equals(a.getTitle().toString()));
		// Below the top level, bottom item 1 is visible; back goes up one level, and bottom item 1
		// returns to the top "分类" and hides itself.
		assertEquals(View.VISIBLE, ((GridView) a.findViewById(R.id.BottomBar)).getChildAt(1).getVisibility());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		Support.waitFor(() -> "分类1".equals(a.getTitle().toString()));
		clickBottom(a, 1);
		Support.waitFor(() -> "分类".equals(a.getTitle().toString()));
		assertEquals(View.GONE, ((GridView) a.findViewById(R.id.BottomBar)).getChildAt(1).getVisibility());
		// At the top level, a full back press, down then up, finishes the list.
		a.dispatchKeyEvent(back);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void failedStatusOffersItsActionsAndCloseWithoutRetry() throws Exception {
		// Action 700 answers with a failed status. The dialog lists the status's actions plus
		// "关闭", two items in all and no retry, and choosing item 0 runs that action, which shows
		// "通知已绑定".
		final CListGridImgTxtActivity a = open(CListActivity.class, action(0, 700, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示:尚未绑定通知", shadowOf(dialog).getTitle().toString());
		assertEquals(2, shadowOf(dialog).getItems().length);
		assertEquals("关闭", shadowOf(dialog).getItems()[1].toString());
		shadowOf(dialog).clickOnItem(0);
		Support.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals("通知已绑定", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void eachListVariantLoadsWithItsOwnColumns() throws Exception {
		// Grid lists use 3 columns and gallery lists use 1.
		assertEquals(3, open(CListGridActivity.class, action(2, 100, 1)).listgridView.getNumColumns());
		assertEquals(1, open(CListGalleryActivity.class, action(5, 100, 2)).listgridView.getNumColumns());
		CListFullActivity full = open(CListFullActivity.class, action(4, 100, 4));
		// The full variant hides the window title.
		assertTrue(full.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(5, full.listgridView.getAdapter().getCount());
		Model.ActionItem list = action(3, 100, 5);
		// For UIControl 5, GetIntent sets BIGICON. The list built from that intent must allow a
		// wider LimitWidth than one opened without it.
		Intent big = ActionHandle.GetIntent(full, list, "");
		assertTrue(big.getBooleanExtra("BIGICON", false));
		CListActivity bigIcons = Robolectric.buildActivity(CListActivity.class, big).setup().get();
		CListActivity small = open(CListActivity.class, list);
		assertEquals(1, small.listgridView.getNumColumns());
		assertTrue(bigIcons.LimitWidth > small.LimitWidth);
	}

	@Test
	public void channelCallsReturnWhatTheServerHoldsForTheUser() throws Exception {
		// The stub holds 6 channels in all. Deleting channel 2 removes it from the user's list,
		// adding 5 puts it there, adding 99 fails, and channel 1 has three actions.
		assertEquals(6, Content.ZIDAllList(Support.context(), 0, 320).ZIDInfos.size());
		assertTrue(Content.ZIDDel(Support.context(), 2).Status.Status);
		assertFalse(Content.ZIDList(Support.context(), 0, 320).ZIDInfos.stream().anyMatch(z -> z.ZID == 2));
		assertTrue(Content.ZIDAdd(Support.context(), 5, 0, 0).Status.Status);
		assertTrue(Content.ZIDList(Support.context(), 0, 320).ZIDInfos.stream().anyMatch(z -> z.ZID == 5));
		assertFalse(Content.ZIDAdd(Support.context(), 99, 0, 0).Status.Status);
		Model.ZIDInfo news = Content.ZIDActionItems(Support.context(), 1);
		assertEquals("新闻", news.ZName);
		assertEquals(3, news.ActionItems.size());
	}
}
