/*
 * Hosts one section's actions as a tab bar above an embedded activity area. onCreate reads the
 * ZIDInfo passed as "zidinfo", builds an ImageTextAdapter over its ActionItems for the GridView
 * bar, and opens the default tab. Clicking a tab calls SwitchActivity, which either launches an
 * outside intent or embeds the target activity's window in the container and moves the highlight
 * through SetFocus. The extra must be present with at least one action item, since that count sets
 * the column number and divides the screen width.
 */
package cn.ralrotra.client75049;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import cn.ralrotra.client75049.api.Func;
import cn.ralrotra.client75049.api.Model;
import cn.ralrotra.client75049.api.URLParam;
import cn.ralrotra.client75049.component.MyTabImageTextItem;

import java.util.ArrayList;

public class ContentActivityGroup extends ActivityGroup {
	int CurrentTabIndex = 0;
	int ZID = 0;
	int itemwidth = 60;
	Model.ZIDInfo item = new Model.ZIDInfo();
	public LinearLayout container;
	private GridView gvTopBar;
	private ImageTextAdapter topImgAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		// Loads the login string saved under "login" into the shared URLParam when none is loaded
		// yet.
		if(URLParam.LoginStr.equals(""))
		{
			SharedPreferences pref = getSharedPreferences("login", Context.MODE_PRIVATE);
			URLParam.LoginStr = pref.getString("loginstr", "");
		}
		item = (Model.ZIDInfo)getIntent().getSerializableExtra("zidinfo");
		setContentView(R.layout.contenttab);
		gvTopBar = (GridView)findViewById(R.id.TopBar);
		gvTopBar.setNumColumns(item.ActionItems.size());
		gvTopBar.setGravity(Gravity.CENTER);
		itemwidth = this.getWindowManager().getDefaultDisplay().getWidth() / item.ActionItems.size();
		// 获得当前窗体对象
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int temp = dm.widthPixels - 40;
		// 获得窗体宽度
		if (dm.widthPixels<=320) {
			itemwidth = 60;
		} else if (dm.widthPixels<=480) {
			itemwidth = temp / 4;
		} else {
			itemwidth =120;
		}
		if (itemwidth<60) itemwidth=60;
		gvTopBar.setColumnWidth(itemwidth);
		container = (LinearLayout)findViewById(R.id.Container);
		int i=0;
		for(i=0;i<item.ActionItems.size();i++)
		{
			if(item.ActionItems.get(i).DefaultAction)
				break;
		}
		// no default action: fall back to the first tab
		if(i>=item.ActionItems.size())
			i=0;
		topImgAdapter = new ImageTextAdapter(this, item.ActionItems, itemwidth, 55, 0);
		gvTopBar.setAdapter(topImgAdapter);
		SwitchActivity(i);
	}
	void SwitchActivity(final int position)
	{
		Intent intent = ActionHandle.GetIntent(ContentActivityGroup.this, item.ActionItems.get(position), "");
		// Intents marked with the IS_OUT_INTENT extra point outside the app: they are launched as
		// standalone activities instead of being embedded, so the tab highlight is left unchanged.
		if(intent.getIntExtra("IS_OUT_INTENT", 0)==ActionHandle.IS_OUT_INTENT)
		{
			startActivity(intent);
		}
		else
		{
			// Only one embedded window is shown at a time, and each tab position uses its own
			// activity id, "subActivity" plus the position.
			container.removeAllViews();
			// These extras tell the embedded activity that it runs inside the group and give it
			// the section name as its title.
			intent.putExtra("innerGroup", true);
			intent.putExtra("innerBasicTitle", item.ZName);
			Window subActivity = getLocalActivityManager().startActivity("subActivity"+position, intent);
			container.addView(subActivity.getDecorView(),
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			topImgAdapter.SetFocus(position);
		}
	}
	/**
	 * Builds every tab view up front and keeps it in imgItems, so SetFocus changes the same views
	 * the grid displays.
	 */
	class ImageTextAdapter extends BaseAdapter {
		private Context mContext;

		private MyTabImageTextItem imgItems[];

		private int selResId;

		public ImageTextAdapter(Context context, ArrayList<Model.ActionItem> items, int width, int height, int resId) {
			mContext = context;
			selResId = resId;
			imgItems = new MyTabImageTextItem[items.size()];
			for (int i = 0; i < items.size(); i++) {
				imgItems[i] = new MyTabImageTextItem(mContext);
				imgItems[i].setPadding(0,0,0,0);
				imgItems[i].setGravity(Gravity.CENTER);
				imgItems[i].mText.setTextColor(getResources().getColor(R.color.TabFontColor));
				// The icon is the drawable named toolbar_ plus the ActionID. If no such resource
				// exists, getIdentifier returns 0 and toolbar_0 is used; a non-empty IMG then
				// replaces it through Func.setViewImage.
				int resid=getResources().getIdentifier("toolbar_"+item.ActionItems.get(i).ActionID, "drawable",ContentActivityGroup.this.getPackageName());
				if(resid==0)
					resid=R.drawable.toolbar_0;
				imgItems[i].mImage.setImageResource(resid);
				if(!items.get(i).IMG.equals(""))
				{
					Func.setViewImage(context, imgItems[i].mImage, items.get(i).IMG);
				}
				
				imgItems[i].mText.setText(items.get(i).ActionName);
			}
		}

		public int getCount() {
			return imgItems.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Clears the background and resets the text color on every other tab, then gives position
		 * the navitem_shape background and the current-tab color. position must be a valid index
		 * into imgItems.
		 */
		public void SetFocus(int position)
		{
			for (int i = 0; i < imgItems.length; i++) {
				if(i!=position)
				{
					imgItems[i].setBackgroundResource(0);
					imgItems[i].mText.setTextColor(getResources().getColor(R.color.TabFontColor));
				}
			}
			imgItems[position].setBackgroundDrawable(getResources().getDrawable(R.drawable.navitem_shape));
			imgItems[position].mText.setTextColor(getResources().getColor(R.color.TabFontColor_Current));
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			MyTabImageTextItem itemView;
			// Each position shows its own tab, whatever view the grid hands back
			if (convertView != imgItems[position]) {
				itemView = imgItems[position];
				itemView.setClickable(true);
				// The listener is attached only when the grid hands back a different view. When
				// the cached view comes back, it keeps the listener set earlier.
				itemView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						SwitchActivity(position);
					}});
			} else {
				itemView = (MyTabImageTextItem) convertView;
			}
			return itemView;
		}
	}
}
