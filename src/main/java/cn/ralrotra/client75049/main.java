/*
 * Drives the app's start screen and main navigation. The loadContent Runnable runs on a worker
 * thread and fetches zidlist. It fills lstImageItem and actionItems with icon maps, then posts one
 * UI runnable that binds a grid or list and the bottom bar, or loads server-supplied HTML into the
 * WebView. zidlist and the two item lists are shared by the loader, ItemClickListener, the WebView
 * link handler and the options menu, and those only work once a load has filled them. Static
 * loggedin and loaded keep login and load state across instances. Login, registration and account
 * screens report back through onActivityResult, which rebuilds the menu and starts or stops
 * CheckNewService.
 */
package cn.ralrotra.client75049;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralrotra.client75049.WebActionHandle.WebActionInfo;
import cn.ralrotra.client75049.WebActionHandle.WebActionType;
import cn.ralrotra.client75049.api.Content;
import cn.ralrotra.client75049.api.Func;
import cn.ralrotra.client75049.api.Model;
import cn.ralrotra.client75049.api.Model.AutoRegStatusInfo;
import cn.ralrotra.client75049.api.URLParam;
import cn.ralrotra.client75049.api.User;
import cn.ralrotra.client75049.api.Utility;
import cn.ralrotra.client75049.api.WebIF;

import com.google.zxing.client.android.CaptureActivity;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Activity for startup, main navigation and the options menu. It registers with MyApplication in
 * onCreate so the exit path in onKeyDown can close it together with the app's other activities.
 */
public class main extends Activity {

	GridView gridview;
	ListView listview; 
	WebView webView;
	/**
	 * Backing data for the main grid or list: one map per ZIDInfos entry, in the same order. Its
	 * keys ItemImage (a Bitmap), ItemText and ItemComment match the from-keys of the
	 * SimpleAdapters, so a click position indexes ZIDInfos directly.
	 */
	ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Backing data for the bottom bar: one map per MenuActionItems entry, plus a trailing "more"
	 * map unless HideMore is set. A position equal to MenuActionItems.size() therefore means that
	 * extra cell.
	 */
	ArrayList<HashMap<String, Object>> actionItems = new ArrayList<HashMap<String, Object>>();
	/**
	 * Menu received by onCreateOptionsMenu, kept so later login-state changes can rebuild its
	 * items; it stays null until the menu is first created while loaded is true.
	 */
	private Menu mMenu;
	/**
	 * Result of the last successful fetch. The worker thread writes it, and UI-thread listeners
	 * and menu builders read it without null checks once loading is done.
	 */
	Model.ZIDList zidlist;

	/**
	 * Request codes for startActivityForResult. The login, registration and account screens all
	 * report under REQUEST_LOGIN.
	 */
	static final int REQUEST_LOGIN = 1;
	static final int REQUEST_ZIDMANAGE = 2;
	/**
	 * Static so the login state outlives a recreated activity; the loader, the menus and the
	 * service start logic all read it.
	 */
	public static boolean loggedin = false;

	GridView bottomgrid;
	// 启动引导页面判断,是否加载完成
	private static boolean loaded = false;

	/**
	 * A no-argument Handler binds to the looper of the thread that creates it; this field is
	 * initialised while the activity is constructed on the UI thread, so posted dialogs run there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Runs on a worker thread, started from onCreate, from the retry button and from
	 * onActivityResult. It restores login, fetches zidlist, builds the action and icon maps and
	 * checks for a notice at most once a day. It then posts one runnable that binds the views.
	 * Each view change is posted because views may only be touched on the UI thread.
	 */
	private Runnable loadContent = new Runnable() {
		public void run() {

			try {

				Log.d("ZhuiDebug", "StartUpMonitor:ReadyLoadContent_First");

				loadHandler.post(new Runnable() {
					public void run() {
						TextView txt = (TextView) findViewById(R.id.launchtxt);
						txt.setText("正在连接服务器...");
					}
				});

				String loginstr;
				// The "login" prefs file holds the login string that autoReg saves; an empty value
				// means no stored login. It is copied into URLParam first so every later request
				// carries it.
				SharedPreferences settings = getSharedPreferences("login", Context.MODE_PRIVATE);
				loginstr = settings.getString("loginstr", "");
				URLParam.LoginStr = loginstr;

				// There are three cases. A stored login marks the session logged in. No login with
				// an empty AutoReg resource asks the user to log in, register or auto-register. No
				// login with a non-empty AutoReg registers without asking. In the asking case
				// loading continues underneath the dialog.
				if (!loginstr.equals("") && !main.loggedin) {
					main.loggedin = true;
					URLParam.LoginStr = loginstr;
				} else if (loginstr.equals("")
						&& getString(R.string.AutoReg).equals("")) {
					// Login and manual registration both come back under REQUEST_LOGIN, so a
					// successful result switches the menu to the logged-in items in
					// onActivityResult.
					loadHandler.post(new Runnable() {
						public void run() {
							new AlertDialog.Builder(main.this)
									.setIcon(R.drawable.icon32x32).setTitle("提示")
									.setMessage(getString(R.string.FirstStr))
									.setPositiveButton("登录",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// 跳转到登录界面
													Intent intent = new Intent();
													intent.setClass(main.this,
															LoginActivity.class);
													startActivityForResult(
															intent, REQUEST_LOGIN);
												}
											})
									.setNeutralButton(
											"手动注册",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// 跳转到注册界面
													Intent intent = new Intent();
													intent.setClass(main.this,
															RegActivity.class);
													startActivityForResult(
															intent, REQUEST_LOGIN);
												}
											})
									.setNegativeButton(
											"自动注册",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													autoReg();
												}
											}).show();
						}
					});
				} else if (loginstr.equals("")
						&& !getString(R.string.AutoReg).equals("")) {
					// 直接自动注册
					loadHandler.post(new Runnable() {
						public void run() {
							autoReg();
						}
					});
				} else {
					URLParam.LoginStr = loginstr;
				}

				try {
					Log.d("ZhuiDebug",
							"StartUpMonitor:ReadyLoadContent_ZIDListStart");
					// Blocking fetch sized to the screen width. Any exception here abandons the
					// load and shows a dialog with the error text instead.
					zidlist = Content.ZIDList(main.this, 0, Func
							.GetScreenWidth(main.this));
					Log.d("ZhuiDebug",
							"StartUpMonitor:ReadyLoadContent_ZIDListEnd");
				} catch (final Exception ex) {
					loadHandler.post(new Runnable() {
						public void run() {
							new AlertDialog.Builder(main.this)
									.setIcon(R.drawable.icon32x32).setTitle("提示")
									.setMessage(ex.getMessage())
									.setPositiveButton("重试",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// Retry starts a fresh worker that reruns
													// loadContent from the beginning, including the
													// login step.
													Thread thread = new Thread(
															loadContent);
													thread.start();
												}
											})
									.setNegativeButton("关闭程序",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													main.this.finish();
												}
											}).show();
						}
					});
					// Ends this run so the steps below never dereference a zidlist that did not
					// load.
					return;
				}

				// Published through URLParam so other screens use the same channel list.
				URLParam.ZIDInfos = zidlist.ZIDInfos;

				// Builds the bottom-bar entries on this worker thread, downloading and caching any
				// icons that have no cache file yet.
				addActionItems(zidlist);

				int size = zidlist.ZIDInfos.size();

				// Icon maps are built only for native grid or list mode. When OrgHTML has content,
				// the page is shown in the WebView and lstImageItem is left untouched.
				if (zidlist.OrgHTML.equals("")) {
					// Cleared so a reload does not append a second copy of every channel.
					lstImageItem.clear();
					// 下载所有图片
					DisplayMetrics displayMetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(
							displayMetrics);
					Log.d("ZhuiDebug", "displaymetrics.density:"
							+ displayMetrics.density);
					for (int i = 0; i < size; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						lstImageItem.add(map);

						String title = zidlist.ZIDInfos.get(i).ZName;

						String summary = zidlist.ZIDInfos.get(i).ZComment;

						// A bundled drawable named icon<ZID>_64x64 takes precedence; for ZID 12
						// that is icon12_64x64. getIdentifier returns 0 when no such drawable
						// exists, and only then is the remote image used.
						int zresourceid = getResources().getIdentifier(
								"icon" + zidlist.ZIDInfos.get(i).ZID
										+ "_64x64", "drawable",
								getPackageName());

						if (zresourceid == 0) {

							String imgurl = zidlist.ZIDInfos.get(i).ZIMG;

							// Fills the {0} placeholder in ZIMG according to screen density: 0.75
							// gives 48x48, 1.0 gives 64x64, 1.5 gives 96x96 and 2.0 gives 128x128.
							// Any other density, such as 3.0, falls back to 64x64. The comparisons
							// are exact float equality.
							if (displayMetrics.density == 3f / 4f) {
								imgurl = imgurl.replace("{0}", "48x48");
							} else if (displayMetrics.density == 1f)
								imgurl = imgurl.replace("{0}", "64x64");
							else if (displayMetrics.density == 1.5f) {
								imgurl = imgurl.replace("{0}", "96x96");
							} else if (displayMetrics.density == 2f) {
								imgurl = imgurl.replace("{0}", "128x128");
							} else
								imgurl = imgurl.replace("{0}", "64x64");

							// The cache name is made from ImgVer and the MD5 hex of the final URL,
							// for example ZHUI_ICONCACHE_3_<hash>.png for ImgVer 3. A new image
							// version or a different density size gives a new file name, so an
							// older cached copy is never picked up.
							String iconfilename = "ZHUI_ICONCACHE_"
									+ zidlist.ZIDInfos.get(i).ImgVer + "_"
									+ Func.EncodeMD5Hex(imgurl) + ".png";
							if (getFileStreamPath(iconfilename).exists()) {
								map.put("ItemImage", BitmapFactory.decodeFile(
										getFileStreamPath(iconfilename).getAbsolutePath()));
								map.put("ItemText", title);
								map.put("ItemComment", summary);
							} else {
								// Names the channel whose icon is downloading while the blocking
								// fetch below runs.
								loadHandler.post(new Runnable() {
									public void run() {
										TextView txt = (TextView) findViewById(R.id.launchtxt);
										txt.setText("加载图标\"" + title + "\"...");
									}
								});

								// The map gets its text even if the image comes back null, so the
								// channel still appears in the grid or list.
								Bitmap m = WebIF.ImageShow(imgurl);
								map.put("ItemImage", m);
								map.put("ItemText", title);
								map.put("ItemComment", summary);
								// An icon that did not decode is neither cached nor a reason to stop
								if (m != null) {
									FileOutputStream bos = openFileOutput(
											iconfilename, Context.MODE_PRIVATE);
									// 缓存图标到本地文件
									try {
										// Quality is ignored for lossless PNG. The finally block
										// closes the stream even when compress throws. An
										// IOException from openFileOutput or close reaches the
										// outer catch and ends the load with its message on the
										// splash text.
										m.compress(Bitmap.CompressFormat.PNG, 90, bos);
									} finally {
										bos.close();
									}
								}
							}
						} else {
							map.put("ItemImage", BitmapFactory.decodeResource(
									getResources(), zresourceid));
							map.put("ItemText", title);
							map.put("ItemComment", summary);
						}
					}
				}

				// Day-granularity string; the notice check below compares these strings to limit
				// itself to one check per calendar day.
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
				String currdate = s.format(new Date());

				// 推送消息检测
				String lastcheckdate = settings.getString(
						"NotifyLastCheckDate", "");
				// Skipped when today was already checked, and also when no date was ever stored,
				// so the very first launch only records today and shows no notice.
				if (!lastcheckdate.equals(currdate)
						&& !lastcheckdate.equals("")) {
					String lastnotifyid = settings.getString("NotifyLastID",
							"");
					// Asks for notices after the stored NotifyLastID and shows only the first one
					// returned. Its id and today's date are saved only when the user confirms, so
					// "next time" leaves it free to appear again on a later day.
					Model.NotifyInfo notifyinfo = Utility.Notify(main.this,
							lastnotifyid);
					if (notifyinfo.NotifyItems.size() > 0) {
						final String msg = notifyinfo.NotifyItems.get(0).NotifyTxt;
						final String DownURL = notifyinfo.NotifyItems.get(0).DownURL;
						final String LastID = String
								.valueOf(notifyinfo.NotifyItems.get(0).NotifyID);

						mHandler.post(new Runnable() {
							public void run() {

								String strconfirm = "";
								String strcancel = "";

								// An empty DownURL makes a plain notice with "don't remind again"
								// and "remind next time" buttons. Otherwise the buttons offer an
								// update, and confirming opens DownURL through an ACTION_VIEW
								// intent.
								if (DownURL.equals("")) {
									strconfirm = "不再提醒";
									strcancel = "下次提醒";
								} else {
									strconfirm = "更新软件";
									strcancel = "下次通知";
								}

								new AlertDialog.Builder(main.this).setIcon(
										R.drawable.icon32x32).setTitle("通知")
										.setMessage(msg).setPositiveButton(
												strconfirm,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {

														SharedPreferences settings = getSharedPreferences(
																"login", Context.MODE_PRIVATE);
														SharedPreferences.Editor editor = settings
																.edit();

														editor.putString(
																"NotifyLastID",
																LastID);
														editor.putString(
																"NotifyLastCheckDate",
																currdate);
														editor.commit();

														if (!DownURL
																.equals("")) {

															Intent intent = new Intent(
																	"android.intent.action.VIEW",
																	Uri
																			.parse(DownURL));
															startActivity(intent);
														}

													}
												}).setNegativeButton(strcancel,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {

													}
												}).show();
							}
						});

					}
				}
				// Written whether or not a notice was found, which is what keeps the check to once
				// a day.
				settings.edit()
						.putString("NotifyLastCheckDate", currdate).commit();

				// All binding happens in this one UI runnable, so the main view, the bottom bar,
				// the service start and the splash switch apply together.
				loadHandler.post(new Runnable() {
					public void run() {

						Boolean bwebload = false;

						// Web mode: relative links in OrgHTML resolve against the API URL given as
						// base. The splash stays until onPageFinished hides it, which is why
						// bwebload skips the layout switch below.
						if (!zidlist.OrgHTML.equals("")) {

							// Queued behind the current runnable, so this text shows after the
							// load call has been issued.
							loadHandler.post(new Runnable() {
								public void run() {
									TextView txt = (TextView) findViewById(R.id.launchtxt);
									txt.setText("正在载入动态首页...");
								}
							});

							webView.loadDataWithBaseURL(URLParam
									.APIURL(main.this), zidlist.OrgHTML,
									"text/html", "utf-8", "");

							bwebload = true;
						} else if (zidlist.UIControl == 0) {
							// 网格图标样式
							SimpleAdapter saImageItems = new SimpleAdapter(
									main.this, lstImageItem,
									R.layout.griditem, new String[] {
											"ItemImage", "ItemText" },
									new int[] { R.id.ItemImage,
											R.id.ItemText });
							// UIControl 0 selects the icon grid (griditem layout). Any other value
							// selects the list (mainlistitem), which also shows ItemComment. The
							// unused view is hidden so only one is visible.
							listview.setVisibility(View.GONE);
							gridview.setVisibility(View.VISIBLE);
							gridview.setAdapter(saImageItems);
							gridview.setOnItemClickListener(new ItemClickListener());
						} else {
							// 列表菜单,带说明文字
							SimpleAdapter list_adapter = new SimpleAdapter(
									main.this, lstImageItem,
									R.layout.mainlistitem, new String[] {
											"ItemImage", "ItemText",
											"ItemComment" }, new int[] {
											R.id.listicon, R.id.title,
											R.id.summary });
							gridview.setVisibility(View.GONE);
							listview.setVisibility(View.VISIBLE);
							listview.setAdapter(list_adapter);
							listview.setOnItemClickListener(new ItemClickListener());
						}

						if (actionItems.size() > 0) {
							// One column per bottom entry, including the "more" cell. With no
							// entries the bar is hidden instead.
							bottomgrid.setNumColumns(actionItems.size());

							int cellWidth = getWindowManager()
									.getDefaultDisplay().getWidth()
									/ actionItems.size();

							DisplayMetrics displayMetrics = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(
									displayMetrics);

							// Column width is 60 px on screens up to 320 px wide, (width − 40) / 4
							// up to 480 px (480 gives 110), and 120 px otherwise.
							int griditemwidth = 120;
							if (displayMetrics.widthPixels <= 320)
								griditemwidth = 60;
							else if (displayMetrics.widthPixels <= 480)
								griditemwidth = (displayMetrics.widthPixels - 40) / 4;

							bottomgrid.setColumnWidth(griditemwidth);

							SimpleAdapter saImageItems = new SimpleAdapter(
									main.this, actionItems,

									R.layout.bottom_griditem_img, new String[] {
											"ItemImage", "ItemText" },
									new int[] { R.id.ItemImage,
											R.id.ItemText });
							bottomgrid.setAdapter(saImageItems);
							bottomgrid.setOnItemClickListener(new ItemClickListener());
						} else {
							bottomgrid.setVisibility(View.GONE);
						}

						// The default-preferences file stores the background-notification switch;
						// its default is on only when the BackgroundNotification resource is "1".
						// The service starts only when logged in, switched on and not already
						// running.
						SharedPreferences usettings = getSharedPreferences(
								"cn.ralrotra.client75049_preferences", Context.MODE_PRIVATE);
						Boolean bgdefault = false;
						if (getString(R.string.BackgroundNotification).equals(
								"1")) {
							bgdefault = true;
						}
						Boolean bgnotification = usettings.getBoolean(
								"bgnotification", bgdefault);
						if (loggedin && bgnotification) {
							if (!isServiceRunning(main.this)) {

								Intent intent = new Intent(main.this,
										CheckNewService.class);
								startService(intent);
							}
						}

						// 切换背景,显示主界面
						if (!bwebload) {
							findViewById(R.id.mainlayout).setBackgroundResource(
									R.drawable.mainbg);
							findViewById(R.id.splash).setVisibility(View.GONE);
							findViewById(R.id.footerList).setVisibility(
									View.VISIBLE);
							findViewById(R.id.catall).setVisibility(
									View.VISIBLE);
						}

						// Set last, once views are bound, so onCreateOptionsMenu and onCreate's
						// rebinding path see complete data; in web mode onPageFinished sets it as
						// well.
						loaded = true;

					}
				});

			} catch (final Exception e1) {
				// Any other failure leaves its message on the splash text; unlike the fetch
				// failure, no retry is offered here.
				loadHandler.post(new Runnable() {
					public void run() {
						TextView txt = (TextView) findViewById(R.id.launchtxt);
						txt.setText(e1.getMessage());
					}
				});
			}

			Log.d("ZhuiDebug", "StartUpMonitor:ContentLoad_End");

		}
	};

	/**
	 * Rebuilds actionItems from MenuActionItems, using the same cache naming as the channel icons
	 * but without a density placeholder. A cached file is decoded if present; otherwise the icon
	 * is downloaded and cached. Each entry has its own try, so one failing icon does not stop the
	 * rest.
	 */
	void addActionItems(Model.ZIDList zidlist) {

		int size = zidlist.MenuActionItems.size();

		// Cleared so a reload does not duplicate bottom entries.
		actionItems.clear();
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			actionItems.add(map);

			String title = zidlist.MenuActionItems.get(i).ActionName;
			String summary = zidlist.MenuActionItems.get(i).Description;

			String imgurl = zidlist.MenuActionItems.get(i).IMG;
			String iconfilename = "ZHUI_ICONCACHE_"
					+ zidlist.MenuActionItems.get(i).ImgVer + "_"
					+ Func.EncodeMD5Hex(imgurl) + ".png";
			if (getFileStreamPath(iconfilename).exists()) {
				try {
					map.put("ItemImage", BitmapFactory.decodeFile(
							getFileStreamPath(iconfilename).getAbsolutePath()));

					map.put("ItemText", title);
					map.put("ItemComment", summary);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					// The downloaded icon goes into the map before the cache file is opened, so a
					// failure while writing the cache still leaves the entry with its image and
					// text.
					Bitmap m = WebIF.ImageShow(imgurl);

					map.put("ItemImage", m);
					map.put("ItemText", title);
					map.put("ItemComment", summary);

					FileOutputStream bos = openFileOutput(iconfilename,
							Context.MODE_PRIVATE);

					// 缓存图标到本地文件
					try {
						m.compress(Bitmap.CompressFormat.PNG, 90, bos);
					} finally {
						bos.close();
					}
				} catch (Exception e) {
					// The entry keeps its title when its icon can't be had
					map.put("ItemText", title);
					e.printStackTrace();
				}
			}
		}

		// The "more" cell is added only when not hidden and there is at least one real entry. With
		// no entries the whole footer is hidden, and setLoggedMenu then offers "more" as a menu
		// item instead.
		if (!zidlist.HideMore && zidlist.MenuActionItems.size() > 0) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			actionItems.add(map);

			BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(
					R.drawable.main_icon_more);
			Bitmap bitmap = bd.getBitmap();
			map.put("ItemImage", bitmap);
			map.put("ItemText", "更多频道");
			map.put("ItemComment", "");
		} else if (zidlist.MenuActionItems.size() == 0) {
			findViewById(R.id.footerList).setVisibility(View.GONE);
		}
	}

	/**
	 * Sets up the WebView and the grid sizes, then picks one of three paths: rebind from data
	 * already loaded, reload on request, or start a fresh load on a worker thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d("ZhuiDebug", "StartUpMonitor:Ready");

		super.onCreate(savedInstanceState);

		MyApplication.getInstance().addActivity(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		setContentView(R.layout.main);

		Boolean reload = false;

		if (getIntent().getExtras() != null) {
			// RELOAD forces loadContent even when data is present; GOHOME is only logged.
			reload = getIntent().getExtras().getBoolean("RELOAD", false);
			Log.d("ZhuiDebug", "Main:RELOAD:"
					+ reload
					+ ":GOHOME:"
					+ getIntent().getExtras().getBoolean("GOHOME", false));
		}

		listview = (ListView) findViewById(R.id.catalist);
		gridview = (GridView) findViewById(R.id.gridview);

		webView = (WebView) findViewById(R.id.contentwebview);

		webView.setBackgroundColor(getResources().getColor(R.color.contentbg));
		// JavaScript is enabled for the dynamic home page, and form and password saving are off.
		// LOAD_CACHE_ELSE_NETWORK serves a cached copy whenever one exists, even an expired one.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		webView.setInitialScale(100);

		webView.getSettings().setSupportZoom(false);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

		webView.getSettings().setSupportMultipleWindows(false);

		webView.getSettings().setUseWideViewPort(false);

		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NORMAL);

		// Network images are held back during the first load so text renders first; onPageFinished
		// lifts the block.
		webView.getSettings().setBlockNetworkImage(true);

		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		// 触屏获取焦点
		webView.requestFocusFromTouch();

		// The WebView does not download files itself. After confirmation the URL goes to an
		// ACTION_VIEW intent, so an outside app such as the browser fetches it.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				new AlertDialog.Builder(main.this).setIcon(R.drawable.icon32x32).setTitle("提示")
						.setMessage("即将打开手机浏览器下载目标文件？").setPositiveButton("确认",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(url));
										startActivity(intent);
									}
								})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).show();

			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				Log.d("ZhuiDebug", "onPageStarted:" + url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				Log.d("ZhuiDebug", "onPageFinished");

				// Releasing the image block here loads the images skipped earlier. The visibility
				// changes that follow are web mode's counterpart to the layout switch in
				// loadContent.
				view.getSettings().setBlockNetworkImage(false);
				view.getSettings().setLoadsImagesAutomatically(true);

				findViewById(R.id.splash).setVisibility(View.GONE);

				findViewById(R.id.logoview).setVisibility(View.GONE);

				findViewById(R.id.footerList).setVisibility(View.VISIBLE);

				findViewById(R.id.catall).setVisibility(View.VISIBLE);

				view.setVisibility(View.VISIBLE);

				loaded = true;

				super.onPageFinished(view, url);

			}

			// WebActionHandle.WebLinkAction classifies every navigation. Returning true stops the
			// WebView loading the URL itself; only a link that is neither ACTION nor ACTIONGROUP
			// and has IsOrgURL set falls through to the default handling.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Log.d("ZhuiDebug", "shouldOverrideUrlLoading:" + url);

				WebActionInfo webactioninfo = WebActionHandle.WebLinkAction(
						main.this, url);

				if (webactioninfo.webActionType == WebActionType.ACTION) {

					// PlusParam is an index into MenuActionItems. An index past the end is
					// ignored, and a non-numeric value makes parseInt throw NumberFormatException.
					if (zidlist.MenuActionItems.size() > Integer
							.parseInt(webactioninfo.PlusParam)) {

						Model.ActionItem actionItem = zidlist.MenuActionItems
								.get(Integer.parseInt(webactioninfo.PlusParam));

						ActionHandle.GetOpenIntent(main.this, actionItem);
					}
				} else if (webactioninfo.webActionType == WebActionType.ACTIONGROUP) {

					// 跳转到对应的群组
					int zid = Integer.parseInt(webactioninfo.PlusParam);
					// Here PlusParam is a ZID, and every channel with that ZID is opened. More
					// than one action opens ContentActivityGroup with the ZIDInfo as an extra,
					// exactly one opens that action directly, and none does nothing.
					int size = zidlist.ZIDInfos.size();

					for (int i = 0; i < size; i++) {
						if (zidlist.ZIDInfos.get(i).ZID == zid) {
							if (zidlist.ZIDInfos.get(i).ActionItems.size() > 1) {

								Intent intent = new Intent(main.this,
										ContentActivityGroup.class);
								intent.putExtra("zidinfo",
										zidlist.ZIDInfos.get(i));
								startActivity(intent);
							} else if (zidlist.ZIDInfos.get(i).ActionItems
									.size() == 1) {

								int mSize = zidlist.ZIDInfos.get(i).ActionItems
										.size();
								// mSize is 1 in this branch, so the single action is opened once.
								for (int j = 0; j < mSize; j++) {
									ActionHandle.GetOpenIntent(main.this,
											zidlist.ZIDInfos.get(i).ActionItems
													.get(0));
								}
							}
						}
					}

				} else {

					if (webactioninfo.IsOrgURL) {
						return super.shouldOverrideUrlLoading(view, url);
					}
				}

				return true;

			}

		});

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Width minus 40 px of margin; the 280 fallback applies only when the width is exactly 40.
		int cellWidth = displayMetrics.widthPixels - 40;

		if (cellWidth == 0)
			cellWidth = 280;

		Log.d("ZhuiDebug", "displayMetrics.widthPixels:"
				+ displayMetrics.widthPixels);

		// Main grid column width: under 320 px gives 50, exactly 320 gives 70, up to 480 gives
		// cellWidth / 4 (400 gives 90), and wider screens get 120.
		if (displayMetrics.widthPixels < 320) {
			gridview.setColumnWidth(50);
		} else if (displayMetrics.widthPixels <= 320)
			gridview.setColumnWidth(70);
		else if (displayMetrics.widthPixels <= 480)
			gridview.setColumnWidth(cellWidth / 4);
		else
			gridview.setColumnWidth(120);

		// 底部浮动表格
		bottomgrid = (GridView) findViewById(R.id.BottomBar);

		// Rebinding path: a load has completed and this instance still holds zidlist, so the
		// adapters are rebuilt from the existing lists without any fetch.
		if (!reload && loaded && zidlist != null) {

			// 处理底部浮标菜单
			bottomgrid.setNumColumns(actionItems.size());

			int blockwidth = getWindowManager().getDefaultDisplay().getWidth()
					/ actionItems.size();

			int griditemwidth = 120;
			if (displayMetrics.widthPixels <= 320)
				griditemwidth = 60;
			else if (displayMetrics.widthPixels <= 480)
				griditemwidth = cellWidth / 4;

			bottomgrid.setColumnWidth(griditemwidth);

			SimpleAdapter saImageItems = new SimpleAdapter(this, actionItems,
					R.layout.bottom_griditem_img, new String[] { "ItemImage",
							"ItemText" }, new int[] { R.id.ItemImage,
							R.id.ItemText });
			bottomgrid.setAdapter(saImageItems);

			bottomgrid.setOnItemClickListener(new ItemClickListener());

			// 开始加载内容
			Boolean bwebload = false;

			// Same mode choice as in loadContent: non-empty OrgHTML goes to the WebView and leaves
			// the splash for onPageFinished to hide.
			if (!zidlist.OrgHTML.equals("")) {

				TextView txt = (TextView) findViewById(R.id.launchtxt);
				txt.setText("正在载入动态首页...");

				webView.loadDataWithBaseURL(URLParam.APIURL(this),
						zidlist.OrgHTML, "text/html", "utf-8", "");

				bwebload = true;

			} else {
				if (zidlist.UIControl == 0) {
					// 网格图标样式
					SimpleAdapter gridAdapter = new SimpleAdapter(this,
							lstImageItem, R.layout.griditem, new String[] {
									"ItemImage", "ItemText" }, new int[] {
									R.id.ItemImage, R.id.ItemText });
					listview.setVisibility(View.GONE);
					gridview.setVisibility(View.VISIBLE);
					gridview.setAdapter(gridAdapter);
					gridview.setOnItemClickListener(new ItemClickListener());
				} else {
					// 列表菜单,带说明文字
					SimpleAdapter list_adapter = new SimpleAdapter(this,
							lstImageItem, R.layout.mainlistitem, new String[] {
									"ItemImage", "ItemText", "ItemComment" },

							new int[] { R.id.listicon, R.id.title,
									R.id.summary });
					gridview.setVisibility(View.GONE);
					listview.setVisibility(View.VISIBLE);
					listview.setAdapter(list_adapter);
					listview.setOnItemClickListener(new ItemClickListener());
				}
			}

			// 切换背景,显示主界面
			if (!bwebload) {
				findViewById(R.id.mainlayout).setBackgroundResource(
						R.drawable.mainbg);
				findViewById(R.id.splash).setVisibility(View.GONE);
				findViewById(R.id.footerList).setVisibility(View.VISIBLE);
				findViewById(R.id.catall).setVisibility(View.VISIBLE);
			}

		} else if (reload) {
			// 重新加载
			Thread thread = new Thread(loadContent);
			thread.start();
		} else {
			// Cleared so the options menu stays empty until this load finishes. The loader starts
			// when there is no saved state or no usable list.
			loaded = false;
			if ((savedInstanceState == null) || (zidlist == null)
					|| (zidlist.ZIDInfos.size() == 0)) {
				Thread thread = new Thread(loadContent);
				thread.start();
			}
		}

	}

	/**
	 * Shared by the main grid, the list and the bottom bar; the bottom bar is told apart by
	 * identity. Main positions index ZIDInfos directly because lstImageItem follows the same
	 * order.
	 */
	class ItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			if (parent == bottomgrid) {

				// The position just past the real entries is the "more" cell. It opens MoreURL as
				// an ActionItem with ZID 0, ActionType 10 and UIBack set, matching the menu's own
				// "more" item.
				if (position == zidlist.MenuActionItems.size()) {

					Model.ActionItem actionItem = new Model.ActionItem();
					actionItem.ZID = 0;
					actionItem.ActionType = 10;
					actionItem.UIBack = true;
					actionItem.SourceID = zidlist.MoreURL;

					ActionHandle.GetOpenIntent(main.this, actionItem);

				} else {

					ActionHandle.GetOpenIntent(main.this,
							zidlist.MenuActionItems.get(position));
				}

			} else {

				// Positions beyond ZIDInfos are ignored. A channel with more than one action opens
				// the group screen, one action opens directly, and zero does nothing.
				if (zidlist.ZIDInfos.size() > position) {

					if (zidlist.ZIDInfos.get(position).ActionItems.size() > 1) {

						Intent intent = new Intent(main.this,
								ContentActivityGroup.class);

						intent.putExtra("zidinfo", zidlist.ZIDInfos
								.get(position));
						startActivity(intent);
					} else if (zidlist.ZIDInfos.get(position).ActionItems
							.size() == 1) {
						ActionHandle
								.GetOpenIntent(main.this, zidlist.ZIDInfos
										.get(position).ActionItems.get(0));
					}
				}
			}
		}
	}

	/**
	 * Items are added only after loading completes, because the builders read zidlist. Until then
	 * the menu has no items.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		if (loaded) {
			super.onCreateOptionsMenu(menu);
			mMenu = menu;
			if (loggedin) {
				setLoggedMenu();
			} else
				setUnLoggedMenu();
		}
		return true;
	}

	/**
	 * Removing group 0 first lets this run again after login or auto-registration without
	 * duplicating items. Scan, notification settings, software info and update are always added;
	 * the other items depend on zidlist's Hide flags.
	 */
	void setLoggedMenu() {

		if (mMenu != null) {

			mMenu.removeGroup(0);

			// 增加更多的功能
			if (!zidlist.HideMore && zidlist.MenuActionItems.size() == 0
					&& !zidlist.MoreURL.equals("")) {

				mMenu.add(0, 7, 0, "更多").setIcon(R.drawable.main_icon_more)
						.setOnMenuItemClickListener(
								new OnMenuItemClickListener() {
									public boolean onMenuItemClick(
											MenuItem item) {

										Model.ActionItem actionitem = new Model.ActionItem();
										actionitem.ZID = 0;
										actionitem.ActionType = 10;
										actionitem.SourceID = zidlist.MoreURL;

										actionitem.UIBack = true;

										ActionHandle.GetOpenIntent(main.this,
												actionitem);
										return true;
									}
								});

			}

			// 生成菜单

			if (!zidlist.HideNew) {
				mMenu.add(
						0,
						1,
						0,
						getString(R.string.dznewlistname))
						.setIcon(android.R.drawable.ic_menu_more)
						.setOnMenuItemClickListener(
								new OnMenuItemClickListener() {
									public boolean onMenuItemClick(
											MenuItem item) {
										Intent intent = new Intent(
												main.this,
												CListActivity.class);

										// The list screens are told apart by the ActionID of a
										// ZID-0 ActionItem: 0 here, 400 for management and 700 for
										// notification binding.
										Model.ActionItem actionitem = new Model.ActionItem();
										actionitem.ZID = 0;
										actionitem.ActionID = 0;

										intent.putExtra("ActionItem", actionitem);

										startActivity(intent);

										return true;
									}
								});
			}

			if (!zidlist.HideDZ) {

				mMenu.add(
						0,
						2,
						0,
						getString(R.string.dzmanagename))
						.setIcon(android.R.drawable.ic_menu_manage)
						.setOnMenuItemClickListener(
								new OnMenuItemClickListener() {
									public boolean onMenuItemClick(
											MenuItem item) {
										Intent intent = new Intent(
												main.this,
												CListActivity.class);

										Model.ActionItem actionitem = new Model.ActionItem();
										actionitem.ZID = 0;
										actionitem.ActionID = 400;

										intent.putExtra("ActionItem", actionitem);

										startActivity(intent);
										return false;
									}
								});

			}
			
			mMenu.add(0, 9, 0, "条码扫描")
					.setIcon(android.R.drawable.ic_menu_camera)
					.setOnMenuItemClickListener(
							new OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									Intent intent = new Intent(
											main.this,
											CaptureActivity.class);

									startActivity(intent);
									return true;
								}
							});

			if (!zidlist.HideOption) {
				mMenu.add(0, 3, 0, "绑定通知")
						.setIcon(android.R.drawable.ic_menu_preferences)
						.setOnMenuItemClickListener(
								new OnMenuItemClickListener() {
									public boolean onMenuItemClick(
											MenuItem item) {
										Intent intent = new Intent(
												main.this,
												CListActivity.class);

										Model.ActionItem actionitem = new Model.ActionItem();
										actionitem.ZID = 0;
										actionitem.ActionID = 700;

										intent.putExtra("ActionItem", actionitem);

										startActivity(intent);
										return false;
									}
								});

			}

			mMenu.add(0, 4, 0, "通知设置").setIcon(
					android.R.drawable.ic_menu_agenda)
					.setOnMenuItemClickListener(
							new OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									Intent intent = new Intent(
											main.this,
											LocalSettingsActivity.class);
									startActivity(intent);
									return false;
								}
							});

			if (!zidlist.HideAccount) {
				mMenu.add(0, 5, 0, "追信账户").setIcon(
						android.R.drawable.ic_menu_info_details)
						.setOnMenuItemClickListener(
								new OnMenuItemClickListener() {
									public boolean onMenuItemClick(
											MenuItem item) {
										Intent intent = new Intent(
												main.this,
												ManageAccountActivity.class);
										// The account screen reports under REQUEST_LOGIN, so its
										// logout result (REQUEST_LOGOUT) reaches onActivityResult.
										startActivityForResult(intent,
												REQUEST_LOGIN);
										return true;
									}
								});

			}

			mMenu.add(0, 6, 0, "软件信息").setIcon(
					android.R.drawable.ic_menu_info_details)
					.setOnMenuItemClickListener(
							new OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									new AlertDialog.Builder(main.this).setIcon(
											R.drawable.icon32x32).setTitle(
											"版本信息").setMessage(
											"当前版本："
													+ getString(R.string.softversionshow)
													+ "\n发布时间："
													+ getString(R.string.softupdatetime)
													+ "\n网站地址："
													+ getString(R.string.WebSite)
													+ "\n软件开发："
													+ getString(R.string.DevelopName)
													+ "\n版权所有："
													+ getString(R.string.CopyRight))
											.setPositiveButton(
													"确认",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {

														}
													}).show();
									return true;
								}
							});

			mMenu.add(0, 8, 0, "软件更新").setIcon(
					android.R.drawable.ic_menu_manage)
					.setOnMenuItemClickListener(
							new OnMenuItemClickListener() {
								// Utility.Update blocks, so it runs on its own thread; each
								// outcome is posted through mHandler. Success shows version info
								// with a button that opens DownURL, a false status toasts
								// ReturnCode, and an exception toasts its message.
								public boolean onMenuItemClick(MenuItem item) {
									// 检测更新

									Runnable updateTask = new Runnable() {

										public void run() {
											try {
												final Model.UpdateInfo updateinfo = Utility
														.Update(main.this);

												if (updateinfo.Status.Status) {

													String msg = "当前版本："
															+ getString(R.string.softversionshow)
															+ "\n最新版本："
															+ updateinfo.VersionName
															+ "\n更新信息："
															+ updateinfo.Comment;

													final String DownURL = updateinfo.DownURL;

													mHandler
															.post(new Runnable() {
																public void run() {
																	new AlertDialog.Builder(
																			main.this)
																			.setIcon(
																					R.drawable.icon32x32)
																			.setTitle(
																					"软件更新")
																			.setMessage(
																					msg)
																			.setPositiveButton(
																					"确认更新",
																					new DialogInterface.OnClickListener() {
																						public void onClick(
																								DialogInterface dialog,
																								int whichButton) {
																							Intent intent = new Intent(
																									"android.intent.action.VIEW",
																									Uri
																											.parse(DownURL));
																							startActivity(intent);
																						}
																					})
																			.setNegativeButton(
																					"暂不更新",
																					new DialogInterface.OnClickListener() {
																						public void onClick(
																								DialogInterface dialog,
																								int whichButton) {

																						}
																					})
																			.show();
																}
															});

												} else {
													mHandler
															.post(new Runnable() {
																public void run() {
																	Toast
																			.makeText(
																					main.this,
																					updateinfo.Status.ReturnCode,
																					Toast.LENGTH_LONG)
																			.show();
																}
															});
												}
											} catch (final Exception ex) {
												mHandler.post(new Runnable() {
													public void run() {
														Toast
																.makeText(
																		main.this,
																		ex
																				.getMessage(),
																		Toast.LENGTH_LONG)
																.show();
													}
												});
											}
										}
									};
									Thread thread = new Thread(updateTask);
									thread.start();

									return true;
								}
							});

		}

	}

	/**
	 * Same replace-the-group pattern for the logged-out items; login and registration both return
	 * under REQUEST_LOGIN.
	 */
	void setUnLoggedMenu() {

		if (mMenu != null) {
			mMenu.removeGroup(0);
			// 增加登录
			mMenu.add(0, 1, 0, "登录").setIcon(
					android.R.drawable.ic_menu_upload)
					.setOnMenuItemClickListener(
							new OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									Intent intent = new Intent();
									intent.setClass(main.this,
											LoginActivity.class);
									startActivityForResult(intent,
											REQUEST_LOGIN);
									return true;
								}
							});
			mMenu
					.add(0, 2, 0, "注册")
					.setIcon(android.R.drawable.ic_menu_edit)
					.setOnMenuItemClickListener(
							new OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									Intent intent = new Intent();
									intent.setClass(main.this,
											RegActivity.class);
									startActivityForResult(intent,
											REQUEST_LOGIN);
									return true;
								}
							});
			mMenu.add(0, 3, 0, "自动注册").setIcon(
					android.R.drawable.ic_menu_agenda)
					.setOnMenuItemClickListener(
							new OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									autoReg();
									return true;
								}
							});
		}

	}

	/**
	 * Runs on the UI thread, whether called from a dialog, the menu or a post from the loader. On
	 * success it stores the login string, user name and password in the "login" prefs that
	 * loadContent reads on the next start. It then sets loggedin and switches the menu. The
	 * generated credentials are shown only when the AutoReg resource is empty; failures toast
	 * ReturnCode or the exception message.
	 */
	private void autoReg() {

		try {
			AutoRegStatusInfo autoreginfo = User.UserAutoReg(this);
			final String ReturnCode = autoreginfo.Status.ReturnCode;
			if (autoreginfo.Status.Status) {

				URLParam.LoginStr = autoreginfo.LoginStr;
				final String fpw = autoreginfo.PassWord;
				SharedPreferences settings = main.this.getSharedPreferences(
						"login", Context.MODE_PRIVATE);
				if (getString(R.string.AutoReg).equals("")) {
					new AlertDialog.Builder(this).setIcon(R.drawable.icon32x32)
							.setTitle(ReturnCode).setMessage(
									"自动注册：\n\n用户名："
											+ autoreginfo.UserName + " 密码："
											+ fpw + "\n\n您可在菜单-账户管理中修改或切换")
							.show();

				}

				SharedPreferences.Editor editor = settings.edit();
				editor.putString("loginstr", autoreginfo.LoginStr);

				editor.putString("username", autoreginfo.UserName);
				editor.putString("password", fpw);

				editor.commit();
				loggedin = true;
				setLoggedMenu();
			} else {
				Toast.makeText(this, ReturnCode, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clears both the in-memory and the stored login string; the stored user name and password
	 * entries are left as they are.
	 */
	public void logout() {
		loggedin = false;
		URLParam.LoginStr = "";
		setUnLoggedMenu();
		SharedPreferences userInfo = getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putString("loginstr", "");
		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_ZIDMANAGE:
			if (resultCode == RESULT_OK) {

				// The splash is shown and the main parts hidden first, so the worker's final
				// layout switch can reveal them again once the reload finishes.
				loaded = false;
				findViewById(R.id.splash)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.footerList)
						.setVisibility(View.GONE);
				findViewById(R.id.catall).setVisibility(
						View.GONE);

				Thread thread = new Thread(loadContent);
				thread.start();

			}
			break;
		case REQUEST_LOGIN:

			if (resultCode == RESULT_OK) {
				// After a successful login the logged-in menu is built and the background service
				// is started under the same preference rule as in loadContent, but without the
				// loggedin check, since loggedin was just set.
				loggedin = true;
				setLoggedMenu();
				Boolean bgdefault = false;
				if (getString(R.string.BackgroundNotification).equals("1")) {
					bgdefault = true;
				}
				SharedPreferences usettings = getSharedPreferences(
						"cn.ralrotra.client75049_preferences", Context.MODE_PRIVATE);

				Boolean bgnotification = usettings.getBoolean(
						"bgnotification", bgdefault);

				if (bgnotification) {

					if (!isServiceRunning(main.this)) {
						Intent intent = new Intent(main.this,
								CheckNewService.class);
						startService(intent);
					}
				}

			} else if (resultCode == ManageAccountActivity.REQUEST_LOGOUT) {
				// ManageAccountActivity reported a logout. The menu reverts, and if the
				// notification preference is on, a running CheckNewService is stopped.
				loggedin = false;
				setUnLoggedMenu();
				Boolean bgdefault = false;

				if (getString(R.string.BackgroundNotification).equals("1")) {
					bgdefault = true;
				}
				SharedPreferences usettings = getSharedPreferences(
						"cn.ralrotra.client75049_preferences", Context.MODE_PRIVATE);

				Boolean bgnotification = usettings.getBoolean(
						"bgnotification", bgdefault);
				// 未登录情况—停止服务

				if (bgnotification) {
					// 注销服务了
					if (isServiceRunning(main.this)) {
						stopService(new Intent(main.this,
								CheckNewService.class));
					}
				}
			}
			break;
		}
	}

	/**
	 * Looks through at most 15 running services, the limit passed to getRunningServices, for
	 * CheckNewService by its full class name. It returns false when the list is empty or has no
	 * match.
	 */
	public static boolean isServiceRunning(Context mContext) {
		boolean IsRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(15);
		if (!(serviceList.size() > 0)) {
			return false;
		}

		for (int i = 0; i < serviceList.size(); i++) {

			ComponentName cp = serviceList.get(i).service;
			String className = cp.getClassName();
			if (className.equals("cn.ralrotra.client75049.CheckNewService")) {
				IsRunning = true;
				break;
			}
		}

		return IsRunning;
	}

	// 捕获返回按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 确认是否要退出程序
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always asks first. Confirming calls MyApplication's exit and then
			// System.exit(0). Returning false keeps the key from reaching super, so Back alone
			// does not finish the activity.
			new AlertDialog.Builder(this).setIcon(R.drawable.icon32x32)
					.setTitle("提示").setMessage("您确认要退出程序？")
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									main.this.setResult(RESULT_OK);

									MyApplication.getInstance().exit();
									System.exit(0);
								}
							}).setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									main.this.setResult(RESULT_CANCELED);
								}
							}).show();

			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handler used by the loader; like mHandler, it is created while the activity is constructed
	 * on the UI thread, before loadContent can run.
	 */
	private Handler loadHandler = new Handler();

}
