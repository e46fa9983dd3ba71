/*
 * Shows a paged catalogue, fetched through Content.List, as a two-column grid of image tiles, with
 * a five-slot bottom bar and a QuickAction popup built from the server's action items. onCreate
 * reads the ActionItem from the intent and starts the loadContent runnable on a worker thread.
 * That runnable fetches one page, then posts UI work through updateHandler to fill citems or
 * litems, choose CItemAdapter or LItemAdapter, and rebuild the title, comment and quick actions.
 * Tile clicks, the back slot and the hardware back key change the shared CurrentPage, _ClearLB,
 * _HasBack and ai.ActionParam fields before starting another load. A trailing "more" tile requests
 * the next page, and failures open dialogs that can rerun the same runnable.
 */
package cn.ralrotra.client75049;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.OnHierarchyChangeListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import cn.ralrotra.client75049.ActionHandle.ActionResultType;
import cn.ralrotra.client75049.api.Content;
import cn.ralrotra.client75049.api.Func;
import cn.ralrotra.client75049.api.Model;
import cn.ralrotra.client75049.api.URLParam;
import cn.ralrotra.client75049.api.Utility;
import cn.ralrotra.client75049.component.MyGridImageTextItem;
import cn.ralrotra.client75049.component.MyGridImageView;
import cn.ralrotra.client75049.component.quickaction.QuickAction;
import cn.ralrotra.client75049.component.quickaction.QuickAction.OnActionItemClickListener;
import cn.ralrotra.client75049.component.quickaction.QuickActionItem;

import java.util.ArrayList;
import java.util.HashMap;

public class CListGridImgTxtActivity extends Activity {
	/**
	 * Content grid of catalogue tiles; the separate gridview field below is the bottom bar.
	 */
	GridView listgridView;
	TextView titleText;
	/**
	 * Request descriptor passed to every Content.List call; navigation rewrites its ActionParam in
	 * place, so all later loads reuse this one object.
	 */
	Model.ActionItem ai;
	Context context;
	GridView gridview;
	QuickAction quickAction;
	/**
	 * Latest response, replaced on the worker thread and read by the posted UI runnables and by
	 * back navigation through BackParam and HasBack.
	 */
	Model.ListInfo listInfo=new Model.ListInfo();
	ProgressDialog progressDialog;
	/**
	 * Set true while loadContent runs and reset on success or exception; ReloadAll starts a load
	 * only while it is false.
	 */
	boolean loading=false;
	/**
	 * Page to request next: "more" tiles increment it, navigation resets it to 1, and each
	 * successful load overwrites it with the server's CurrentPage.
	 */
	int CurrentPage=1;
	int TotalPage=1;
	/**
	 * Tiles accumulated across pages; the adapters' mData fields start out pointing at these same
	 * lists.
	 */
	private ArrayList<Model.CItem> citems = new ArrayList<Model.CItem>();
	private ArrayList<Model.LItem> litems = new ArrayList<Model.LItem>();
	
	/**
	 * Becomes true after drilling into a tile; it makes the back slot visible and lets the
	 * hardware back key step up a level instead of closing.
	 */
	private boolean _HasBack=false;
	/**
	 * When true, the next successful load empties both lists; when false (a "more" tile), it
	 * appends and only strips a trailing placeholder.
	 */
	private boolean _ClearLB=false;
	boolean innerGroup=false;
	String innerBasicTitle="";
	/**
	 * Title of the last loaded response, reused for sharing and when onResume re-applies the
	 * parent title.
	 */
	String OrgTitle="";
	boolean innerMode=false;
	/**
	 * Grid column width in pixels, recomputed in onCreate as (screen width - 40) / 2; a 720 px
	 * wide screen gives 340.
	 */
	int LimitWidth=140;
	/**
	 * Mirrors listInfo.ActionItems after each load; index 0 backs bottom-bar slot 2, and
	 * QuickAction positions below its size map straight to these items.
	 */
	ArrayList<Model.ActionItem> WActionItems=new ArrayList<Model.ActionItem>();
	/**
	 * 事件处理
	 * 
     * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        try
        {
            // Rebuilds the static ZID list and restores the saved login string only when ZIDInfos
            // is still null; any failure is ignored so the screen still loads.
            if (URLParam.ZIDInfos==null)
            {
                URLParam.ZIDInfos=Content.ZIDList(this, 0, Func.GetScreenWidth(this)).ZIDInfos;
                SharedPreferences shared = getSharedPreferences("login", MODE_PRIVATE);
                URLParam.LoginStr=shared.getString("loginstr", "");
            }
        }
        catch (Exception e)
        {
        }
        setContentView(R.layout.uigridtxt);
        // Resets CheckAlarmReceiver's static counter each time this screen is created.
        CheckAlarmReceiver.ShowCount=0;
        listgridView=(GridView) findViewById(R.id.gridcatalist);
        titleText=(TextView) findViewById(R.id.catatitle);
        ai=(Model.ActionItem) this.getIntent().getSerializableExtra("ActionItem");
        
        // getExtras() must be non-null here; innerMode hides the footerList view.
        innerMode=this.getIntent().getExtras().getBoolean("innerMode");
        if (innerMode){findViewById(R.id.footerList).setVisibility(View.GONE);}
        
        innerGroup=this.getIntent().getExtras().getBoolean("innerGroup");
        innerBasicTitle=this.getIntent().getExtras().getString("innerBasicTitle");
       
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Two columns share the width after a 40 px margin; only a computed width of exactly 0
        // falls back to 280, which gives 140 px columns, the same as LimitWidth's initial value.
        int WScreen=metrics.widthPixels-40;
        if (WScreen==0){WScreen=280;}
        
        listgridView.setColumnWidth(WScreen/2);
        LimitWidth=WScreen/2;
        
        
        this.gridview = (GridView) findViewById(R.id.BottomBar);
        quickAction = new QuickAction(this);
        //抽取资源
        
        this.gridview.setNumColumns(5);
        this.gridview.setColumnWidth(40);
        // Five bottom-bar slots in fixed order: close, back, default action, forward icon,
        // more/home. The click listener and loadContent address them by these indexes.
        btnImageItem.clear();
        HashMap<String, Object> map = new HashMap<String, Object>();  
        btnImageItem.add(map);
        map.put("ItemImage", ((BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_back)).getBitmap());
        map.put("ItemText", "");

        map = new HashMap<String, Object>();  
        btnImageItem.add(map);
        map.put("ItemImage", ((BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_browserback)).getBitmap());
        map.put("ItemText", "");
        
        
        map = new HashMap<String, Object>();  
        btnImageItem.add(map);
        map.put("ItemImage", ((BitmapDrawable)getResources().getDrawable(R.drawable.icon32x32)).getBitmap());
        map.put("ItemText", "");
        
        map = new HashMap<String, Object>();  
        btnImageItem.add(map);
        map.put("ItemImage", ((BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_browserforward)).getBitmap());
        map.put("ItemText", "");
        
        
        map = new HashMap<String, Object>();  
        btnImageItem.add(map);
        map.put("ItemImage", ((BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_more)).getBitmap());
        map.put("ItemText", "");  
        
        
        // Binds each map's ItemImage bitmap and ItemText string to the ItemImage and ItemText
        // views of the bottom_griditem_img layout.
        SimpleAdapter saImageItems = new SimpleAdapter(this,  
        	btnImageItem,// 数据来源    
            R.layout.bottom_griditem_img,
            //动态数组与ImageItem对应的子项          
            new String[] {"ItemImage","ItemText"},   
            //ImageView和TextView的ID
            new int[] {R.id.ItemImage,R.id.ItemText});  
        //添加并且显示  
        gridview.setAdapter(saImageItems); 
        
        // Once the fifth child is attached, slots 1 to 4 are hidden so that only the close slot
        // shows until loadContent reveals the others; loadContent reaches the slots with
        // getChildAt, which needs all five children present.
        this.gridview.setOnHierarchyChangeListener(new OnHierarchyChangeListener(){

			@Override
			public void onChildViewAdded(View parent, View child) {
				if (gridview.getChildCount()==5)
				{
		            gridview.getChildAt(1).setVisibility(View.GONE);
		            gridview.getChildAt(2).setVisibility(View.GONE);
		            gridview.getChildAt(3).setVisibility(View.GONE);
		            gridview.getChildAt(4).setVisibility(View.GONE);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
        	
        });
        this.gridview.setOnItemClickListener(new OnItemClickListener() {
			   public void onItemClick(final AdapterView<?> parent,        View view, final int position,final long id) {
				   
					if(position == 0){finish();
					} else if(position == 1){
						
						// Back slot: restores BackParam into ai and reloads page 1 with cleared
						// lists. If the current response has no further back level, the slot hides
						// itself and _HasBack resets.
						_ClearLB=true;
                		CurrentPage=1;
                		ai.ActionParam=listInfo.BackParam;
                		if (listInfo.HasBack==false){
                			_HasBack=false;
                    		view.setVisibility(View.GONE);
                		}
                		loading=false;
                		progressDialog = ProgressDialog.show(CListGridImgTxtActivity.this, "", "正在请求服务器，请稍后……", true);
                		new Thread(loadContent).start();
					}else if(position == 2){
						//获取默认项，如果有的话，执行。
			            if (WActionItems.size()>0){
		        		Model.ActionItem ai = WActionItems.get(0);
		        		ActionHandle.GetOpenIntent(CListGridImgTxtActivity.this,ai);

		        		}

					}else if(position == 4){
						// More slot opens the popup when QuickAction holds more than one item;
						// otherwise it brings main to the front.
						if (quickAction.ItemCount>1)
						{
							quickAction.show (view);
						}
						else
						{
					           Intent intent = new Intent(CListGridImgTxtActivity.this, main.class);
					           intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					          startActivity(intent);
						}
					}
			   }
			  });
        quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {
			public void onItemClick(int pos) {
				// Server actions are added to the popup before the fixed entries, so positions
				// below WActionItems.size() are server actions and later ones are told apart by
				// their tags.
				if (WActionItems.size()>pos){
					Model.ActionItem ai = WActionItems.get(pos);
					ActionHandle.GetOpenIntent(CListGridImgTxtActivity.this,ai);
				}else{
					String TAG=quickAction.getActionItem(pos).getTag();
	                if(TAG.equals("backhome")){
	                 Intent intent = new Intent(CListGridImgTxtActivity.this, main.class);                 
	                 intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	                 startActivity(intent);  		                	
	                }else if(TAG.equals("option")){
	               	 openOptionsMenu();
	                }else if(TAG.equals("share")){
	                	ActionHandle.GetShareDialog(CListGridImgTxtActivity.this,OrgTitle,ai);
	                }else if(TAG.equals("refresh")){
	                	// Refresh goes through ReloadAll, so it is ignored while a load is still
	                	// running.
	                	ReloadAll(CListGridImgTxtActivity.this);
	                }
				}
			}
		});
        //调用异步显示内容
		progressDialog = ProgressDialog.show(this, "", "正在请求服务器，请稍后……", true);
        new Thread(loadContent).start();
    }
	ArrayList<HashMap<String, Object>> btnImageItem = new ArrayList<HashMap<String, Object>>(); 
	/**
	 * Builds a list dialog for a failed status: server action names first, then "重试" (retry)
	 * unless NoRetry is set, then "关闭" (close) last.
	 */
	public void GetActionDialog(final Context context,final Model.StatusInfo status) {	

		// Length is the actions plus close, plus one for retry; for example, 2 actions with retry
		// allowed give 4 entries: 0 and 1 actions, 2 retry, 3 close.
		int l=status.ActionItems.size()+1;
		if (status.NoRetry==false)l++;
		CharSequence[] items=new CharSequence[l];
		for(int n = 0; n < status.ActionItems.size(); n ++){
			items[n] = status.ActionItems.get(n).ActionName;  
		}
		if (status.NoRetry==false)items[items.length-2] ="重试";
		items[items.length-1] ="关闭";
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle("提示:" + status.ReturnCode);
    	builder.setIcon(R.drawable.icon32x32);
       	builder.setItems(items, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
             	// Tapping an index equal to the action count means retry only when NoRetry is
             	// false; close does nothing beyond dismissing the dialog.
             	if (which<status.ActionItems.size()){		 
             		ActionHandle.GetOpenIntent(CListGridImgTxtActivity.this,status.ActionItems.get(which));
             	}else if(which==status.ActionItems.size() && status.NoRetry==false){
             		// Retry reruns loadContent with the unchanged ai and CurrentPage.
             		new Thread(loadContent).start();
                }else if(which==items.length-1){}
            }
        });
        // Any exception from creating or showing the dialog is ignored.
        try {
            		final AlertDialog alert = builder.create();
            		alert.show();
        }catch (Exception e) {
  			}
    }
	
	/**
	 * 重新载入数据
	 */
	private boolean ReloadAll(Context context){
		if (((CListGridImgTxtActivity)context).loading==false){
     		((CListGridImgTxtActivity)context)._ClearLB=true;
     		((CListGridImgTxtActivity)context).CurrentPage=1;
     		progressDialog = ProgressDialog.show(CListGridImgTxtActivity.this, "", "正在请求服务器，请稍后……", true);
     		new Thread(((CListGridImgTxtActivity)context).loadContent).start();
         }
		return false;
	}
	
	/**
     * 响应键盘事件
     * @see android.app.Activity#onKeyDown(int, KeyEvent)
     */
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	//按下键盘上返回按钮   
		if (keyCode == KeyEvent.KEYCODE_BACK&& _HasBack==true) {
			
			_ClearLB=true;
    		CurrentPage=1;
			ai.ActionParam=listInfo.BackParam;
			if (listInfo.HasBack==false){
				_HasBack=false;
    			gridview.getChildAt(1).setVisibility(View.GONE);
			}
			loading=false;
    		progressDialog = ProgressDialog.show(CListGridImgTxtActivity.this, "", "正在请求服务器，请稍后……", true);
    		new Thread(loadContent).start();
    		
			return true;   
		}else{  
			return super.onKeyDown(keyCode, event);   
		}   
    }   
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Results from screens opened with ACTIVITY_RETURNCODE are handled here. BACK closes,
		// RELOAD reloads, BACKMAINRELOAD restarts home with RELOAD, BACKMAIN brings home to front,
		// and BACKRELOAD passes RELOAD up and closes.
		switch(requestCode)
		{
		case ActionHandle.ACTIVITY_RETURNCODE:
			switch(resultCode)
			{
			case ActionResultType.BACK:
				//关闭
				finish();
				break;
			case ActionResultType.RELOAD:
				//重新载入
				ReloadAll(CListGridImgTxtActivity.this);
				break;
			case ActionResultType.BACKMAINRELOAD:
				//返回到主页重新加载
				Intent mainintent8 = new Intent(this,main.class);
				// CLEAR_TOP closes the activities stacked above main, and RELOAD tells main to
				// refresh.
				mainintent8.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainintent8.putExtra("RELOAD", true);
				startActivity(mainintent8);
				break;
			case ActionResultType.BACKMAIN:
				//返回到主页
		        Intent mainintent7 = new Intent(this,main.class);
		        mainintent7.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        startActivity(mainintent7);
				break;
			case ActionResultType.BACKRELOAD:
				// Passes RELOAD up to the screen that opened this one before closing.
				setResult(ActionResultType.RELOAD);
				finish();
				break;
			}
			break;
		}
	}
	
	/**
	 * Runs on a worker thread, because Content.List blocks; every view change goes through
	 * updateHandler.post, since that Handler was created on the main thread.
	 */
	private Runnable loadContent = new Runnable()
	{	
		public void run() {
			loading=true;
			try {
				listInfo=Content.List(CListGridImgTxtActivity.this, ai,CurrentPage,0);
				//异步显示在列表中
				progressDialog.dismiss();
				// A failed status posts the action/retry dialog instead of touching the lists.
				if (listInfo.Status.Status==false){
					//非正常状态时，返回异常结果页面
					Model.StatusInfo status=listInfo.Status;
					final String returnCode=listInfo.Status.ReturnCode;
					updateHandler.post(new Runnable() {
						@Override
						public void run() {
                   			GetActionDialog(CListGridImgTxtActivity.this, status);
							ArrayList listItems = new ArrayList();
					        HashMap<String, String> map = new HashMap<String, String>();
					        map.put("text", returnCode);
					        listItems.add(map);
					        SimpleAdapter notice = new SimpleAdapter(CListGridImgTxtActivity.this, listItems, R.layout.listresultitem,
					                new String[] { "text" },
					                new int[] { R.id.loadingtext});
						}
                    });
				}else{
					updateHandler.post(new Runnable() {
						@Override
						public void run() {
							setTitle(getString(R.string.app_name));
						}
                    });
				//翻页参数
				TotalPage=listInfo.CurrentPageInfo.TotalPages;
				CurrentPage=listInfo.CurrentPageInfo.CurrentPage;
					//异步显示在列表中
				updateHandler.post(new Runnable() {
			        public void run() {	
			        	// A cleared load empties both lists; an appending load first drops a
			        	// trailing placeholder so it is not left in the middle of the list.
			        	if (_ClearLB){
			        		citems.clear();
			        		litems.clear();
			        	}else{
			        		//清楚上次查看更多断点
			        		if (citems.size()>0&&citems.get(citems.size()-1) instanceof MoreCItem)citems.remove(citems.size()-1);
			        		if (litems.size()>0&&litems.get(litems.size()-1) instanceof MoreLItem)litems.remove(litems.size()-1);
			        	}
			        // CItems take priority over LItems; when both are empty, the existing adapter
			        // and lists stay as they are.
			        if (listInfo.CItems.size()>0){
					for (Model.CItem ci:listInfo.CItems){
						citems.add(ci);
					}
					// A placeholder is added while pages remain; with TotalPages 3, pages 1 and 2
					// get one, and page 3 does not.
					if (listInfo.CurrentPageInfo.TotalPages>CurrentPage)citems.add(new MoreCItem("查看更多"));
					//列表视图适配器	        		
	                if(CurrentPage>1) {
	                	try{
	                		CItemAdapter adapter = (CItemAdapter)listgridView.getAdapter();
	                		adapter.mData=citems;
	                		adapter.notifyDataSetChanged();
	                	}catch(Exception error){
	                		
	                	}
	                } else {
	                    CItemAdapter adapter = new CItemAdapter(CListGridImgTxtActivity.this);
	                    listgridView.setAdapter(adapter);
	                }
					}else if(listInfo.LItems.size()>0){
					for (Model.LItem li:listInfo.LItems){
						litems.add(li);
					}
					if (listInfo.CurrentPageInfo.TotalPages>CurrentPage)litems.add(new MoreLItem("查看更多"));
					//列表视图适配器	        		
	                if(CurrentPage>1) {
	                	try{
	                		LItemAdapter adapter = (LItemAdapter)listgridView.getAdapter();
	                		adapter.mData=litems;
	                		adapter.notifyDataSetChanged();
	                	}catch(Exception error){
	                		
	                	}
	                } else {
	                    LItemAdapter adapter = new LItemAdapter(CListGridImgTxtActivity.this);
	                    listgridView.setAdapter(adapter);
	                }
					}
	                //导航
	                if (_HasBack==false) {
		                gridview.getChildAt(1).setVisibility(View.GONE);
	                }
	                else{
		                gridview.getChildAt(1).setVisibility(View.VISIBLE);
	                }
	                //简介或标题
	                OrgTitle=listInfo.Title;
	                // When embedded, the title "innerBasicTitle-Title" goes on the parent
	                // activity; if that throws (getParent() is null outside an activity group), it
	                // falls back to the in-layout titleText.
	                if (innerGroup==true){
	                	try{
	                		getParent().setTitle(Html.fromHtml(innerBasicTitle + "-"+listInfo.Title));
	                		titleText.setVisibility(View.GONE);
	                	}catch(Exception e){
	                		titleText.setText(Html.fromHtml(innerBasicTitle + "-"+listInfo.Title));
	                		titleText.setVisibility(View.VISIBLE);
	                	}
	    	        }else{
	    	        	setTitle(Html.fromHtml(listInfo.Title));
	    	        	titleText.setVisibility(View.GONE);
	    	        }
	    	        //显示注释，隐藏标题
	    	        if (listInfo.Comment.equals("")){
	    	        	findViewById(R.id.catalogtitlelayer).setVisibility(View.GONE);
	    	        }else{
	    	        	findViewById(R.id.catalogtitlelayer).setVisibility(View.VISIBLE);
	    	        }
				if (listInfo.Comment.equals("")){
					findViewById(R.id.catacomment).setVisibility(View.GONE); 
				}else{
					findViewById(R.id.catacomment).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.catacomment)).setText(Html.fromHtml(listInfo.Comment));
				}
				// Quick actions are rebuilt on every load: server actions first, then refresh,
				// share and back-home, which keeps the index mapping in the popup listener valid.
				quickAction.clearActionItem();
				
				WActionItems=listInfo.ActionItems;
				if (listInfo.ActionItems!=null && listInfo.ActionItems.size()>0){
					for (int i=0;i<listInfo.ActionItems.size();i++){
					Drawable drawable = getResources().getDrawable(ActionICON.GetICONRes(listInfo.ActionItems.get(i).ZID,listInfo.ActionItems.get(i).ActionID,listInfo.ActionItems.get(i).ActionName));
					QuickActionItem countAction = new QuickActionItem();
					countAction.setTitle(listInfo.ActionItems.get(i).ActionName);
					countAction.setIcon(drawable);
					countAction.setIconURL(listInfo.ActionItems.get(i).IMG);
					quickAction.addActionItem(countAction);
					
					// The first server action also becomes the slot-2 icon; a non-empty IMG URL
					// replaces the local icon once it loads.
					if (i==0){
						((ImageView)gridview.getChildAt(2).findViewById(R.id.ItemImage)).setImageDrawable(drawable);

						gridview.getChildAt(2).setVisibility(View.VISIBLE);
			            
			            
			            if (!"".equals(listInfo.ActionItems.get(i).IMG)){
							Func.setViewImage(CListGridImgTxtActivity.this,
									((ImageView)gridview.getChildAt(2).findViewById(R.id.ItemImage)),
									listInfo.ActionItems.get(i).IMG
							);
						}
						
					}
				}
				}else{
					gridview.getChildAt(2).setVisibility(View.GONE);
				}
				QuickActionItem countAction = new QuickActionItem();
				countAction.setTitle("刷新");countAction.setTag("refresh");
				countAction.setIcon(getResources().getDrawable(R.drawable.button_icon_refresh));
		        quickAction.addActionItem(countAction);
		        	                
		        countAction = new QuickActionItem();
				countAction.setTitle("分享");countAction.setTag("share");
				countAction.setIcon(getResources().getDrawable(R.drawable.button_icon_fenxiang));
		        quickAction.addActionItem(countAction);
		        
				countAction = new QuickActionItem();
				countAction.setTitle("返回首页");countAction.setTag("backhome");
				countAction.setIcon(getResources().getDrawable(R.drawable.button_icon_home));
		        quickAction.addActionItem(countAction);
		        
		        // Slot 4 shows the home icon when the popup holds a single item, and the more icon
		        // otherwise.
		        if (quickAction.ItemCount==1){
		        	((ImageView)gridview.getChildAt(4).findViewById(R.id.ItemImage)).setImageDrawable(
		        			getResources().getDrawable(R.drawable.button_icon_home));
		        }else{
		        	((ImageView)gridview.getChildAt(4).findViewById(R.id.ItemImage)).setImageDrawable(
		        			getResources().getDrawable(R.drawable.button_icon_more));
		        }
		        
		        gridview.getChildAt(4).setVisibility(View.VISIBLE);
		        }
			});
			// Cleared as soon as the UI work is posted, so that work may still be pending when
			// another load is allowed.
			loading=false;
			}
		}
		catch(Exception error)
		{
			// Any exception shows its message with "重试" (retry), which reruns loadContent, and
			// "关闭" (close), which finishes the screen.
			progressDialog.dismiss();
			loading=false;
			//异步显示在列表中
			updateHandler.post(new Runnable() {
		        public void run() {                   
		            try {
		    			new AlertDialog.Builder(CListGridImgTxtActivity.this)
		    					.setIcon(R.drawable.icon32x32)//设置标题的图片
		    					.setTitle("提示")//设置对话框的标题
		    					.setMessage(error.getMessage())//设置对话框的内容
		    					//设置对话框的按钮
		    					.setPositiveButton("重试", new DialogInterface.OnClickListener() {
		    						@Override
		    						public void onClick(DialogInterface dialog, int which) {
		    	        				new Thread(loadContent).start();
		    						}
		    					}).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
		    						@Override
		    						public void onClick(DialogInterface dialog, int which) {
		    	        				finish();
		    						}
		    					}).show();
		    			
		            } catch (Exception e) {}
		        }
		      });
		}
	}
    };
	
	/**
	 * Used only as a post queue to the main thread; handleMessage adds nothing to the default.
	 */
	Handler updateHandler = new Handler()
	{
		public void handleMessage(final Message msg)
		{
		super.handleMessage(msg);
		}
	};
	
	 /**
	  * Image-only tiles for LItems; mData starts as the litems reference, and loadContent
	  * reassigns it on later pages.
	  */
	 class LItemAdapter extends BaseAdapter{
		 private Context context;
		 private LayoutInflater mInflater;
		 private ArrayList<Model.LItem> mData=litems;
		 private int mResource=R.layout.listitem;
		 LItemAdapter(Context context){
			  this.context=context;
			  mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 }
		 
		 public int getCount() {
		 return mData.size();
		 }
		
		 public Object getItem(int position) {
		 return mData.get(position);
		 }
		 
		 public long getItemId(int position) {
		 return position;
		 }
		
		 public View getView(final int position, View convertView, ViewGroup parent) {
			 
			 MyGridImageView child;
			 // New tiles are LimitWidth wide and LimitWidth + 30 tall, for example 340 × 370; a
			 // null item with no recycled view returns null.
			 if (convertView == null){
				 if (null == mData.get(position)){
					 return null;
				 }
				 child = new MyGridImageView(context);
				 AbsListView.LayoutParams param = new AbsListView.LayoutParams(
				            LimitWidth,LimitWidth+30);
				 child.setLayoutParams(param);
				 child.setAdjustViewBounds(false);
				 child.setScaleType(ScaleType.CENTER);
			 } else {
				 child = (MyGridImageView) convertView;
			 }
			 final Model.LItem item = mData.get(position);

				 // The "more" tile removes itself, advances the page and keeps the existing lists,
				 // so the next page is appended after the current tiles.
				 if (item instanceof MoreLItem){
					 child.setImageDrawable(context.getResources().getDrawable(R.drawable.icon90_more));
					 child.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							_ClearLB=false;
							mData.remove(position);
							CurrentPage++;
							progressDialog = ProgressDialog.show(context, "", "正在请求服务器，请稍后……", true);
							new Thread(loadContent).start();
						}
					});
				 }else{
					 // A grayscale app icon is shown until Func.setViewImage loads the item image
					 // sized to LimitWidth.
					 final Bitmap blankIcon = Func.toGrayscale(Func.drawableToBitmap(context.getResources().getDrawable(R.drawable.icon)));
					 child.setImageBitmap(blankIcon);
					 Func.setViewImage(context, child, Utility.GetImageShowURL(context,item.ImgUrl,LimitWidth));
					 child.setClickable(true);
		
					 // Tapping a tile drills into it: it loads the item's ActionParam from page 1
					 // with cleared lists and enables back navigation.
					 child.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							CurrentPage=1;
							ai.ActionParam=item.ActionParam;
							_HasBack=true;
							_ClearLB=true;
			        		progressDialog = ProgressDialog.show(v.getContext(), "", "正在请求服务器，请稍后……", true);
			        		new Thread(loadContent).start();
						}
					});
			        }
				    return child;
		 }
	}
	
	/**
	 * Tiles with image, title and summary for CItems; views are recycled through a ViewHolder
	 * stored in each tile's tag.
	 */
	class CItemAdapter extends BaseAdapter{
		 private Context context;
		 private LayoutInflater mInflater;
		 private ArrayList<Model.CItem> mData=citems;
		 CItemAdapter(Context context){
			  this.context=context;
			  mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 }

		 public int getCount() {
		 return mData.size();
		 }
		
		 public Object getItem(int position) {
		 return mData.get(position);
		 }
		 
		 public long getItemId(int position) {
		 return position;
		 }
		
		 int zid;
		 public View getView(final int position, View convertView, ViewGroup parent) {
		
			 // The image area is 30 px narrower than the column and the requested image is 90% of
			 // that; a 340 column gives 310 and a 279 × 279 request.
			 int LimitImgWidth=LimitWidth-30;
			 
			 View child = null;
			 final Model.CItem item = mData.get(position);
			 if (null == item){
				 return null;
			 }else{
				 ViewHolder holder;
				 // A fresh tile caches its image, title and summary views in a holder; a recycled
				 // tile reads them back from its tag.
				 if (convertView == null){
					 holder = new ViewHolder();
					 child=new MyGridImageTextItem(context,LimitImgWidth);
					 AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					            LimitWidth,LayoutParams.WRAP_CONTENT);
					 child.setLayoutParams(param);
					 child.setClickable(true);
					 holder.pic=((MyGridImageTextItem)child).mImage;holder.pic.setAdjustViewBounds(false);holder.pic.setScaleType(ScaleType.CENTER);
					 holder.text=((MyGridImageTextItem)child).mText;
					 holder.comment=((MyGridImageTextItem)child).mComment;
					 child.setTag(holder);
				 }
				 else{
					 holder = (ViewHolder) convertView.getTag();
					 child=convertView;
				 }
				 holder.text.setText(Html.fromHtml(item.Title));
				 holder.comment.setText(Html.fromHtml(item.Summary));
				 // On the placeholder, only the image responds to taps; it appends the next page
				 // the same way as in LItemAdapter.
				 if (item instanceof MoreCItem){
					 holder.pic.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon90_more)); 
					 holder.pic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						_ClearLB=false;
						mData.remove(position);
						CurrentPage++;
						progressDialog = ProgressDialog.show(context, "", "正在请求服务器，请稍后……", true);
						new Thread(loadContent).start();
					}
				});
				 }
				 else{
					 Func.setViewImageWithInitImg(context,holder.pic,Utility.GetImageShowURL(context,item.ImgUrl,(int)(LimitImgWidth*0.9),(int)(LimitImgWidth*0.9)),R.drawable.icon);
				 holder.pic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the first ActionItem flagged DefaultAction; nothing happens when
						// the list is null, empty or has no flagged item.
						if (item.ActionItems!=null && item.ActionItems.size()>0){
							Model.ActionItem ai2=null;
							for (int i=0;i<item.ActionItems.size();i++){
								if (item.ActionItems.get(i).DefaultAction==true){
									ai2=item.ActionItems.get(i);
									break;
								}
							}
							if (ai2!=null){
		            			ActionHandle.GetOpenIntent(CListGridImgTxtActivity.this,ai2);
							}
							
						}
					}
				});
			 }
		 }
			 return child;
		 }
	}
	/**
	 * Holds the three child views of MyGridImageTextItem so that recycled tiles skip the lookups.
	 */
	static class ViewHolder {
		ImageView pic;
		TextView text;
		TextView comment;
	}
	/**
	 * Placeholder for the "more" tile, found by instanceof checks; Title carries its label.
	 */
	static class MoreCItem extends Model.CItem{
		MoreCItem(String title){
			Title=title;
		}
	}
	/**
	 * LItem counterpart of the placeholder; its label goes in CataName.
	 */
	static class MoreLItem extends Model.LItem{
		MoreLItem(String title){
			CataName=title;
		}
	}
	/**
	 * When embedded, re-applies the parent title from the last loaded OrgTitle on each resume; a
	 * failure there is ignored.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	    if (innerGroup==true){
	    	try{
	    		getParent().setTitle(Html.fromHtml(innerBasicTitle + "-"+OrgTitle));
	    	}catch(Exception e){
	    	}
	    }		
	}
}
