/*
 * Lets the user rename the account after confirming with the current password through
 * User.UserNameEdit, and toasts the server's ReturnCode. On success, the login string the server
 * returns replaces the old one in memory and in the "login" preferences, the new username is saved
 * as well, and the screen closes. Any exception's message is toasted, and the screen stays open.
 */
package cn.ralrotra.client75049;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.ralrotra.client75049.api.Model;
import cn.ralrotra.client75049.api.URLParam;
import cn.ralrotra.client75049.api.User;

public class ChangeUsernameActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.cname);
		
		final EditText cpwd = (EditText)findViewById(R.id.cpwd);
		final EditText newname = (EditText)findViewById(R.id.newname);
		Button mnameconfirm = (Button)findViewById(R.id.mnameconfirm); //确认按钮
		mnameconfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				try{
					String cpwdstr = cpwd.getText().toString();
					String newnamestr = newname.getText().toString();
					Model.LoginStatusInfo status =User.UserNameEdit(ChangeUsernameActivity.this, cpwdstr, newnamestr);
					String d =status.Status.ReturnCode;
	            	Toast.makeText(ChangeUsernameActivity.this, d, Toast.LENGTH_LONG).show();
	            	if(status.Status.Status){
	            	// Updated in memory as well as in the saved "loginstr", which BootReceiver
	            	// copies back into URLParam at startup.
	            	URLParam.LoginStr =status.LoginStr;
	            	SharedPreferences sInfo =ChangeUsernameActivity.this.getSharedPreferences("login", MODE_PRIVATE);
	            	SharedPreferences.Editor sInfoEditor = sInfo.edit();
	            	sInfoEditor.putString("loginstr", status.LoginStr );
	            	// This saved username is what GetIntent substitutes for "{0}" in web action
	            	// URLs.
	            	sInfoEditor.putString("username",newnamestr);
	            	sInfoEditor.commit();
		            	
	            	ChangeUsernameActivity.this.finish();
	            	}
				}catch(Exception ex){
					 Toast.makeText(ChangeUsernameActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
				} 
			}
		});
	}
}
