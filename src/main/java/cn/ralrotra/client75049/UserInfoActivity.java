/*
 * Shows the account saved in the "login" preferences and lets the user log out. Logging out needs
 * a confirmation dialog. On confirm it clears the in-memory login string and the stored
 * credentials, returns REQUEST_LOGOUT to the caller and closes the screen.
 */
package cn.ralrotra.client75049;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.ralrotra.client75049.api.URLParam;

public class UserInfoActivity extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        MyApplication.getInstance().addActivity(this);
        
        setContentView(R.layout.cuser);
        
        SharedPreferences sharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        String username =sharedPreferences.getString("username", "");
        // Both values default to "", so with no saved login the user line shows an empty name and
        // the password line shows the "secret" placeholder text instead of a blank.
        String password= sharedPreferences.getString("password", "");
        
        ((TextView)findViewById(R.id.cusertxt)).setText("当前用户："+username);
        ((TextView)findViewById(R.id.cpswtxt)).setText("当前密码："+("".equals(password)? "保密（仅自动注册会显示）":password));
        
        ((Button)findViewById(R.id.userlogout)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(UserInfoActivity.this)
				.setIcon(R.drawable.icon32x32)
				.setTitle("提示")
				.setMessage("您试图退出登录，如果您遗忘您的账号将无法再次使用，确认退出吗？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The static login string and the saved "loginstr" are both cleared, so
						// neither this process nor a later launch keeps the session; commit writes
						// synchronously before the activity finishes.
						URLParam.LoginStr="";
						SharedPreferences sharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor =sharedPreferences.edit();
						editor.putString("loginstr", "");
						editor.putString("username", "");
						editor.putString("password", "");
						editor.commit();
						
						// REQUEST_LOGOUT is sent as the result code, which an activity that
						// started this one for a result receives in onActivityResult and can use
						// to react to the logout.
						UserInfoActivity.this.setResult(ManageAccountActivity.REQUEST_LOGOUT);
						UserInfoActivity.this.finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			}
		});
	}
}
