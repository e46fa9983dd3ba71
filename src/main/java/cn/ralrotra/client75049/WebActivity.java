/*
 * Shows a web page in a WebView with a five-button bottom bar and a pop-up menu. The page address
 * and titles come from the starting Intent's extras. onCreate reads those extras, builds the bar
 * and the menu, sets up the WebView with its chrome and page clients, and then loads the URL.
 * Later callbacks update the progress bar, the title and the historyback stack. Pages under the
 * API base URL may call a JavaScript object named zhuievent, which can finish this screen, reload
 * the page or return to the main activity; the bridge is added or removed at each page start by
 * that URL prefix. When innerGroup is set, progress and title go to the parent activity instead.
 */
package cn.ralrotra.client75049;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import cn.ralrotra.client75049.ActionHandle.ActionResultType;
import cn.ralrotra.client75049.api.Model;
import cn.ralrotra.client75049.api.URLParam;
import cn.ralrotra.client75049.component.quickaction.QuickAction;
import cn.ralrotra.client75049.component.quickaction.QuickActionItem;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class WebActivity extends Activity {
	String NavID="";
	String Refresh="";
	String SourceID="";
	int ZID=0;
	int ActionID=0;
	String ActionParam="";
	String OrgTitle="";
	WebView webView;
	GridView gridview;
	Handler mHandler = new Handler();
    int CurrentPage = 1;
    boolean loading = false;		
	QuickAction quickAction;
	AlertDialog dialog;
	boolean innerGroup=false;
	String innerBasicTitle="";
	/**
	 * doUpdateVisitedHistory pushes each visited URL here, except Jump.aspx redirect pages on the
	 * API host.
	 */
	Stack<BrowserHistoryItem> historyback=new Stack<BrowserHistoryItem>();
	Stack<BrowserHistoryItem> historyforward=new Stack<BrowserHistoryItem>();
	/**
	 * The middle bottom button opens only the first entry, and only when the list is not empty.
	 */
	ArrayList<Model.ActionItem> WActionItems = new ArrayList<Model.ActionItem>();
	/**
	 * Holds one map per bottom-bar cell, with keys ItemImage (a Bitmap) and ItemText. The list
	 * order is the position that the click listener switches on.
	 */
	ArrayList<HashMap<String, Object>> btnImageItem = new ArrayList<HashMap<String, Object>>();
	String url;
	String webUrl;
	StringBuilder webcontent=new StringBuilder();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		NavID="";
        // Must come before setContentView, or Android throws. It enables the title-bar progress
        // that setProgress drives.
        requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.htmlshow);	
		setTitle("载入内容");
		// The starting Intent must carry extras, since getExtras() returns null otherwise and
		// these calls would throw.
		ZID=getIntent().getExtras().getInt("ZID");
		ActionID=getIntent().getExtras().getInt("ActionID");
		SourceID=getIntent().getExtras().getString("SourceID");
		ActionParam=getIntent().getExtras().getString("ActionParam");
		innerGroup=getIntent().getExtras().getBoolean("innerGroup");
		innerBasicTitle=getIntent().getExtras().getString("innerBasicTitle");
		
		// SourceID is the first page loaded and the address checked for the bridge.
		url=SourceID;
        quickAction = new QuickAction(this);
		gridview = (GridView) findViewById(R.id.BottomBar);
		gridview.setNumColumns(5);
		gridview.setColumnWidth(40);
		// The five cells, in order, are: close, browser back, app icon (action), browser forward
		// and more.
		btnImageItem.clear();
		HashMap<String, Object> hmap1 = new HashMap<String, Object>();  
        btnImageItem.add(hmap1);
        // The resource must be a bitmap drawable, or this cast throws ClassCastException.
        hmap1.put("ItemImage", ((BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_back)).getBitmap());
        hmap1.put("ItemText", "");   
        HashMap<String, Object> hmap2 = new HashMap<String, Object>();  
        btnImageItem.add(hmap2);
        hmap2.put("ItemImage", ((BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_browserback)).getBitmap());
        hmap2.put("ItemText", "");   
        HashMap<String, Object> hmap3 = new HashMap<String, Object>();  
        btnImageItem.add(hmap3);
        hmap3.put("ItemImage", ((BitmapDrawable)getResources().getDrawable(R.drawable.icon32x32)).getBitmap());
        hmap3.put("ItemText", "");   
        HashMap<String, Object> hmap4 = new HashMap<String, Object>();  
        btnImageItem.add(hmap4);
        hmap4.put("ItemImage", ((BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_browserforward)).getBitmap());
        hmap4.put("ItemText", "");
        HashMap<String, Object> hmap5 = new HashMap<String, Object>();  
        btnImageItem.add(hmap5);
        hmap5.put("ItemImage", ((BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_more)).getBitmap());
        hmap5.put("ItemText", "");
		// Binds each key's value into the view with the id at the same array position, for example
		// ItemImage into R.id.ItemImage.
		SimpleAdapter saImageItems = new SimpleAdapter(  
                this,  
                btnImageItem,//数据来源   
                R.layout.bottom_griditem_img,
                new String[] {"ItemImage","ItemText"},  
                new int[] {R.id.ItemImage,R.id.ItemText});
		gridview.setAdapter(saImageItems);
		gridview.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
			@Override
			public void onChildViewAdded(View parent, View child) {
				// The count check waits until all five cells exist, then hides the third one, the
				// action button.
				if (gridview.getChildCount() == 5) {
					gridview.getChildAt(2).setVisibility(View.GONE);
				}
			}
		});
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the btnImageItem order: 0 closes the activity, 1 and 3 step
				// through WebView history, 2 opens the first action, and 4 pops up the menu
				// anchored to the tapped cell.
				if (position == 0) {
					finish();
				} else if (position == 1) {
					webView.goBack();
				} else if (position == 2) {
					if (WActionItems.size() > 0) {
						Model.ActionItem ai = WActionItems.get(0);
			    		ActionHandle.GetOpenIntent(WebActivity.this, ai);
					}
				} else if (position == 3) {
					webView.goForward();
				} else if (position == 4) {
					quickAction.show(view);
				}
			}
		});
		
		
		// Menu entries are told apart by their tags, which the listener below compares; the titles
		// are display text only.
		QuickActionItem nextItem = new QuickActionItem();
		nextItem.setTitle("刷新");
		nextItem.setTag("refresh");
		nextItem.setIcon(getResources().getDrawable(R.drawable.button_icon_refresh));
		quickAction.addActionItem(nextItem);
		QuickActionItem nextItem2 = new QuickActionItem();
		nextItem2.setTitle("用浏览器打开");
		nextItem2.setTag("openbrowser");
		nextItem2.setIcon(getResources().getDrawable(R.drawable.button_icon_view));
		quickAction.addActionItem(nextItem2);
		QuickActionItem nextItem3 = new QuickActionItem();
		nextItem3.setTitle("返回首页");
		nextItem3.setTag("backhome");
		nextItem3.setIcon(getResources().getDrawable(R.drawable.button_icon_home));
		quickAction.addActionItem(nextItem3);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				// A tag that matches none of the three strings does nothing.
				String tag=quickAction.getActionItem(pos).getTag();
				if (tag.equals("backhome")) {
	    			Intent intenthome=new Intent(WebActivity.this, main.class);
	    			// REORDER_TO_FRONT brings an existing main activity in the task forward rather
	    			// than stacking a new one.
	    			intenthome.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    			startActivity(intenthome); 
	    		} else if (tag.equals("openbrowser")) {
	    			Intent it = new Intent(Intent.ACTION_VIEW);  
	    		    it.setData(Uri.parse(webView.getUrl()));  
	    		    startActivity(it);   
	    		} else if (tag.equals("refresh")) {
	    			webView.reload();
	    		}
			}
		});
		
		webView=(WebView)findViewById(R.id.contentwebview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSupportZoom(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.requestFocus(View.FOCUS_DOWN);
		// Requests focus on press and release when the view lacks it. Returning false still lets
		// the WebView handle the touch itself.
		webView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		
		// A download asks first; on confirm, its URL goes to an external ACTION_VIEW activity, and
		// cancel does nothing.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				new AlertDialog.Builder(WebActivity.this)
				.setIcon(R.drawable.icon32x32)
				.setTitle("提示")
				.setMessage("即将打开手机浏览器下载目标文件？")
				.setPositiveButton("确认",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent(Intent.ACTION_VIEW);  
						it.setData(Uri.parse(url));  
						startActivity(it);  
					}
				}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {                      
					}
				}).show();
			}
		});
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // The codes come from ActionResultType; any other eventId does nothing.
        final Object jsEvent = new Object()
        {
            public void webevent(int eventId)
            {
            	switch(eventId) {
                case ActionResultType.BACK:
            		finish();
                    break;
                case ActionResultType.RELOAD:
            		webView.reload();
                    break;
                case ActionResultType.BACKRELOAD:
                	// Setting RELOAD as the result code before finish lets the calling activity
                	// see it in onActivityResult.
                	setResult(ActionResultType.RELOAD);
                	finish();
                    break;
                case ActionResultType.BACKMAIN:
                {
	    			Intent intenthome=new Intent(WebActivity.this, main.class);
	    			intenthome.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    			startActivity(intenthome);
                    break;
                }
                case ActionResultType.BACKMAINRELOAD:
                {
	    			Intent intenthome=new Intent(WebActivity.this, main.class);
	    	        // CLEAR_TOP removes the activities above main, and the RELOAD extra is passed
	    	        // along to it.
	    	        intenthome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
	    	        intenthome.putExtra("RELOAD", true);
	    			startActivity(intenthome);
                    break;
                }
            	}
            }
        };
        // Only pages of the app's own server get the zhuievent bridge
        if (url.startsWith(URLParam.APIURL(this) + "/")) webView.addJavascriptInterface(jsEvent, "zhuievent");
        final Activity activity = this;
        WebChromeClient webchromeclient=new WebChromeClient() {
			 // WebView reports progress from 0 to 100, while window progress runs from 0 to 10000,
			 // so 45 becomes 4500. Any exception from the parent call, such as having no parent,
			 // is swallowed.
			 public void onProgressChanged(WebView view, int progress) {
				 if (innerGroup==true) {
						try
						{
							getParent().setProgress(progress * 100);
						}catch(Exception ex)
						{
							
						}
				 } else {
					activity.setProgress(progress * 100);
				 }
			   }
		};
		webView.setWebChromeClient(webchromeclient);
		
		WebViewClient webViewClient =new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode,
					final String description, final String failingUrl) {
				// Handler was created with the activity on the main thread, so the toast runs
				// there.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(WebActivity.this, "出错了: " + description, Toast.LENGTH_LONG).show();
					}
				});
			}
			
			@Override
			public void doUpdateVisitedHistory(WebView arg0, String url,
					boolean arg2) {
				// Redirect pages on the API host are not recorded
				if (url.indexOf("Jump.aspx?")>-1&&url.startsWith(URLParam.APIURL(arg0.getContext()))) {
				} else {
					// The reload flag (arg2) is ignored, so a reload is pushed again like any
					// other visit.
					historyback.push(new BrowserHistoryItem(url, false,true));
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The trailing slash means only paths under the base URL match. A URL that merely
				// begins with the same characters gets the bridge removed.
				if (url.startsWith(URLParam.APIURL(view.getContext()) + "/")) {
					view.addJavascriptInterface(jsEvent, "zhuievent");
				} else {
					view.removeJavascriptInterface("zhuievent");
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
					// Images are blocked before the first load and unblocked here, so they are
					// fetched only after a page's document has finished.
					view.getSettings().setBlockNetworkImage(false);				
					findViewById(R.id.listHeader).setVisibility(View.GONE);
					if (historyback.size()>1) {
						
					} else {
						if (historyback.size()==1) {
							
						}	
					}
					if (historyforward.size()>0) {
						
					}	
					if (innerGroup==true) {
						try
						{
							// The title is parsed as HTML, as innerBasicTitle, then "-", then the
							// page title. If setting the parent's title fails, this activity's own
							// title is used instead.
							getParent().setTitle(Html.fromHtml(innerBasicTitle+"-"+view.getTitle()));
						}catch(Exception ex)
						{
							
							setTitle(Html.fromHtml(innerBasicTitle+"-"+view.getTitle()));
						}
					} else {
						setTitle(view.getTitle());
					}
					// Kept for onResume, which rebuilds the parent's title from it.
					OrgTitle=view.getTitle();
					super.onPageFinished(view, url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isurload=false;
				// WebLinkAction decides the outcome. When IsOrgURL is set, the method returns
				// false and the WebView loads url itself. When NeedWebViewLoad is set with a
				// non-empty NewURL, the resolved address is loaded instead. In every other case it
				// returns true and nothing is loaded here.
				WebActionHandle.WebActionInfo rst=WebActionHandle.WebLinkAction(WebActivity.this,url);
				if (rst.IsOrgURL) {
					isurload=true;
				} else if (rst.NeedWebViewLoad && !rst.NewURL.equals("")) {
					// link: opens the page it names, relative to this one, in this view
					view.loadUrl(URI.create(view.getUrl()).resolve(rst.NewURL).toString());
				}
				if (isurload) {
					super.shouldOverrideUrlLoading(view, url);
					return false;
				} else {
					return true;
				}
			}
		};
		// Set before the first load so the first page also gets its images only after finishing.
		webView.getSettings().setBlockNetworkImage(true);
		webView.setWebViewClient(webViewClient);	
		// Loading starts only after both clients are attached, so the first page gets the bridge
		// check, history recording and URL interception.
		webView.loadUrl(url);
		Log.d("CheckNewService", url);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if ( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){

		} else if ( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try
		{
			// Before any page finishes, OrgTitle is empty, giving just the app name and a dash.
			// Without a parent, getParent() returns null, and the exception is swallowed, leaving
			// the title unchanged.
			getParent().setTitle(Html.fromHtml(getString(R.string.app_name)+"-"+OrgTitle));
		}catch(Exception ex)
		{
		}
	}
}
