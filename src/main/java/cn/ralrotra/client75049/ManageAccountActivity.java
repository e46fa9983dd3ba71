/*
 * Lists four account actions and opens the matching activity for the tapped row. Switching account
 * and user info are started for result under REQUEST_LOGOUT. When either returns, this activity
 * passes RESULT_OK or a result of 1 on to its own caller and then closes itself.
 */
package cn.ralrotra.client75049;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 
 * 管理用户界面中账户管理界面
 * 思路：有一个Listview显示 更改用户名、更改密码、切换账户、用户信息四条信息
 * 功能：根据点击的条目执行相应的操作
 */
public class ManageAccountActivity extends ListActivity {

	/**
	 * Request code shared by both activities started for result; its value 1 is also compared
	 * against the result code when they return.
	 */
	static final int REQUEST_LOGOUT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		getListView().setBackgroundColor(Color.TRANSPARENT);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setBackgroundColor(getResources().getColor(R.color.contentbg));
		setTitle("追信账户管理-http://client.example");
		String[] menus = new String[] { "更改用户名", "更改密码", "切换账户", "用户信息" };
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menus));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent intent = new Intent();

		// Positions follow the order of the menus array in onCreate, so any change to that array
		// must be matched here.
		switch (position) {
		case 0:
			intent.setClass(this, ChangeUsernameActivity.class);
			startActivity(intent);
			break;
		case 1:
			intent.setClass(this, ChangePasswordActivity.class);
			startActivity(intent);
			break;
		case 2:
			intent.setClass(this, LoginActivity.class);
			startActivityForResult(intent, REQUEST_LOGOUT);
			break;
		case 3:
			intent.setClass(this, UserInfoActivity.class);
			startActivityForResult(intent, REQUEST_LOGOUT);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The activity finishes for any result of these requests, including a cancelled one; then
		// no result is set and its caller receives the default RESULT_CANCELED.
		if (requestCode == REQUEST_LOGOUT) {
			if (RESULT_OK == resultCode) {
				this.setResult(RESULT_OK);
			} else if (resultCode == REQUEST_LOGOUT) {
				this.setResult(REQUEST_LOGOUT);
			}
			ManageAccountActivity.this.finish();
		}
	}
}
