/*
 * Shows a content page for the intent's action in a WebView and exposes the page's actions. load
 * fetches either the action's page for the current Nav or a given link, on a worker thread, and
 * show applies the result on the UI thread. show refills WActionItems, the quick-action popup and
 * the bottom bar together, so these three always describe the same page. Link taps inside the page
 * go through WebActionHandle.WebLinkAction, which can change Nav, load another link or run one of
 * the page's actions by index. The listHeader view is made visible when loading starts and hidden
 * when a page finishes loading or a load fails.
 */
package cn.ralrotra.client75049;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.ralrotra.client75049.WebActionHandle.WebActionInfo;
import cn.ralrotra.client75049.WebActionHandle.WebActionType;
import cn.ralrotra.client75049.api.Content;
import cn.ralrotra.client75049.api.Func;
import cn.ralrotra.client75049.api.Model;
import cn.ralrotra.client75049.api.URLParam;
import cn.ralrotra.client75049.api.Utility;
import cn.ralrotra.client75049.component.quickaction.QuickAction;
import cn.ralrotra.client75049.component.quickaction.QuickActionItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the content page of its action: title, HTML and the page's actions on the bottom bar
 * (back, more, default action) and in the quick actions.
 */
public class ContentShowActivity extends Activity {
	/**
	 * Read from the intent extra "ActionItem"; its IDs and parameters drive every call to
	 * Content.Show.
	 */
	Model.ActionItem ai;
	/**
	 * The last page shown successfully; it stays null until then, and share falls back to an empty
	 * title.
	 */
	Model.HtmlPageInfo page;
	/**
	 * Navigation ID from the last navigation link; it is sent with each Content.Show call, and
	 * load with a link leaves it unchanged.
	 */
	String Nav = "";
	WebView webView;
	GridView gridview;
	QuickAction quickAction;
	/**
	 * When true, the title goes to the parent activity as innerBasicTitle, a dash and the page
	 * title.
	 */
	boolean innerGroup = false;
	String innerBasicTitle = "";
	Handler mHandler = new Handler();
	/**
	 * Replaced by every successful show; web links, the bottom bar and the popup all index into
	 * this list.
	 */
	ArrayList<Model.ActionItem> WActionItems = new ArrayList<Model.ActionItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.htmlshow);
		setTitle("载入内容");
		ai = (Model.ActionItem) getIntent().getSerializableExtra("ActionItem");
		innerGroup = getIntent().getBooleanExtra("innerGroup", false);
		innerBasicTitle = getIntent().getStringExtra("innerBasicTitle");
		webView = (WebView) findViewById(R.id.contentwebview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Checks run in order: a NavID reloads the page, a new URL loads that link, an
				// action runs one of the page's actions, and an original URL is left to the
				// WebView.
				WebActionInfo info = WebActionHandle.WebLinkAction(ContentShowActivity.this, url);
				if (!info.NavID.equals("")) {
					Nav = info.NavID;
					load(null);
				} else if (!info.NewURL.equals("")) {
					load(info.NewURL);
				} else if (info.webActionType == WebActionType.ACTION) {
					// PlusParam holds an index into WActionItems; an index past the end runs
					// nothing.
					int index = Integer.parseInt(info.PlusParam);
					if (index < WActionItems.size()) {
						ActionHandle.GetOpenIntent(ContentShowActivity.this, WActionItems.get(index));
					}
				} else if (info.IsOrgURL) {
					// Only here does the WebView load the URL itself; every other link is treated
					// as handled.
					return false;
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				findViewById(R.id.listHeader).setVisibility(View.GONE);
			}
		});
		gridview = (GridView) findViewById(R.id.BottomBar);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Cell 0 is back and cell 1 opens the popup; a third cell, present only when the
				// page has actions, opens the first action.
				if (position == 0) {
					finish();
				} else if (position == 1) {
					quickAction.show(view);
				} else if (WActionItems.size() > 0) {
					ActionHandle.GetOpenIntent(ContentShowActivity.this, WActionItems.get(0));
				}
			}
		});
		quickAction = new QuickAction(this);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(int pos) {
				// The popup lists the page's actions first, so a position below their count is an
				// index into WActionItems; later positions are the fixed items, told apart by
				// their tags.
				if (pos < WActionItems.size()) {
					ActionHandle.GetOpenIntent(ContentShowActivity.this, WActionItems.get(pos));
					return;
				}
				String tag = quickAction.getActionItem(pos).getTag();
				if (tag.equals("refresh")) {
					load(null);
				} else if (tag.equals("share")) {
					ActionHandle.GetShareDialog(ContentShowActivity.this, page == null ? "" : page.Title, ai);
				} else if (tag.equals("backhome")) {
					Intent intent = new Intent(ContentShowActivity.this, main.class);
					// Brings an existing main activity to the front instead of starting another
					// one above this screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			}
		});
		load(null);
	}

	/** Loads the action's page with the current Nav, or the page at link when it is given. */
	void load(final String link) {
		// Made visible before the thread starts, and hidden again by onPageFinished or by a failed
		// status.
		findViewById(R.id.listHeader).setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				try {
					// A null link means the action's own page, loaded with the current Nav and the
					// screen width; otherwise the given link is loaded as HTML.
					final Model.HtmlPageInfo info = link == null
							? Content.Show(ContentShowActivity.this, ai.ZID, ai.ActionID, ai.SourceID,
									ai.ActionParam, 1, 0, Nav, "", Func.GetScreenWidth(ContentShowActivity.this))
							: Utility.HtmlShow(ContentShowActivity.this, link, 1, 0, "", "");
					mHandler.post(new Runnable() {
						public void run() {
							show(info);
						}
					});
				} catch (final Exception e) {
					mHandler.post(new Runnable() {
						public void run() {
							new AlertDialog.Builder(ContentShowActivity.this).setIcon(R.drawable.icon32x32)
									.setTitle("提示").setMessage(e.getMessage())
									.setPositiveButton("重试", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Retry repeats the same request, link included; close
											// ends this screen.
											load(link);
										}
									}).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									}).show();
						}
					});
				}
			}
		}.start();
	}

	void show(Model.HtmlPageInfo info) {
		if (!info.Status.Status) {
			// A failed status keeps the previous page, its actions and its buttons on screen.
			findViewById(R.id.listHeader).setVisibility(View.GONE);
			new AlertDialog.Builder(this).setIcon(R.drawable.icon32x32).setTitle("提示")
					.setMessage(info.Status.ReturnCode).setNegativeButton("关闭", null).show();
			return;
		}
		page = info;
		if (innerGroup) {
			getParent().setTitle(Html.fromHtml(innerBasicTitle + "-" + info.Title));
		} else {
			setTitle(Html.fromHtml(info.Title));
		}
		// The API URL is the base, so relative links and images in the HTML resolve against it.
		webView.loadDataWithBaseURL(URLParam.APIURL(this), info.HTML, "text/html", "utf-8", null);
		WActionItems = info.ActionItems;
		ArrayList<HashMap<String, Object>> buttons = new ArrayList<HashMap<String, Object>>();
		buttons.add(button(R.drawable.button_icon_back));
		buttons.add(button(R.drawable.button_icon_more));
		// show runs again on every reload, so without this clear the popup would gather duplicate
		// entries.
		quickAction.clearActionItem();
		for (Model.ActionItem item : WActionItems) {
			QuickActionItem qa = new QuickActionItem();
			qa.setTitle(item.ActionName);
			qa.setIcon(getResources().getDrawable(ActionICON.GetICONRes(item.ZID, item.ActionID, item.ActionName)));
			qa.setIconURL(item.IMG);
			quickAction.addActionItem(qa);
		}
		// Example: with two page actions the bar has three cells; with none it has two.
		if (WActionItems.size() > 0) {
			buttons.add(button(ActionICON.GetICONRes(WActionItems.get(0).ZID, WActionItems.get(0).ActionID,
					WActionItems.get(0).ActionName)));
		}
		// The fixed items go after the page actions so that positions below the action count stay
		// valid indexes.
		String[][] fixed = { { "刷新", "refresh" }, { "分享", "share" }, { "返回首页", "backhome" } };
		int[] icons = { R.drawable.button_icon_refresh, R.drawable.button_icon_fenxiang, R.drawable.button_icon_home };
		for (int i = 0; i < fixed.length; i++) {
			QuickActionItem qa = new QuickActionItem();
			qa.setTitle(fixed[i][0]);
			qa.setTag(fixed[i][1]);
			qa.setIcon(getResources().getDrawable(icons[i]));
			quickAction.addActionItem(qa);
		}
		// One column per button keeps the bar to a single row.
		gridview.setNumColumns(buttons.size());
		gridview.setAdapter(new SimpleAdapter(this, buttons, R.layout.bottom_griditem_img,
				new String[] { "ItemImage", "ItemText" }, new int[] { R.id.ItemImage, R.id.ItemText }));
	}

	/**
	 * The drawable is stored as a Bitmap, which the custom SimpleAdapter binds to the ImageView;
	 * the text stays empty.
	 */
	HashMap<String, Object> button(int res) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ItemImage", Func.drawableToBitmap(getResources().getDrawable(res)));
		map.put("ItemText", "");
		return map;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only when a screen opened through ActionHandle returns RELOAD.
		if (requestCode == ActionHandle.ACTIVITY_RETURNCODE
				&& resultCode == ActionHandle.ActionResultType.RELOAD) {
			load(null);
		}
	}
}
