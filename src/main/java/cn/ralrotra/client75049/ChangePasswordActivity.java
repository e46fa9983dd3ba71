/*
 * Lets a user change the password. The confirm button sends the old and new passwords through
 * User.UserPswEdit and toasts the server's ReturnCode. On success it blanks the saved password in
 * the "login" preferences and closes the screen. On failure the screen stays open, and if an
 * exception occurs its message is toasted instead.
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
import cn.ralrotra.client75049.api.User;

public class ChangePasswordActivity extends Activity{
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.cpwd);
		final EditText oldpwd = (EditText)findViewById(R.id.oldpwd);
		final EditText newpwd = (EditText)findViewById(R.id.newpwd);
		Button mpwdconfirm = (Button)findViewById(R.id.mpwdconfirm); //确认按钮
		mpwdconfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				try{
					String oldpwdstr = oldpwd.getText().toString();
					String newpwdstr = newpwd.getText().toString();
					// The request runs inside the click handler, so the screen waits for the
					// reply.
					Model.APIStatus status =User.UserPswEdit(ChangePasswordActivity.this, oldpwdstr, newpwdstr);
					String d =status.Status.ReturnCode;
	            	Toast.makeText(ChangePasswordActivity.this, d, Toast.LENGTH_LONG).show();
	            	if(status.Status.Status){
	            		SharedPreferences sInfo =ChangePasswordActivity.this.getSharedPreferences("login", MODE_PRIVATE);
	            		SharedPreferences.Editor sInfoEditor = sInfo.edit();
		            	// Only the stored password is cleared; the saved login string and username
		            	// stay as they were.
		            	sInfoEditor.putString("password", "");
		            	sInfoEditor.commit();
		            	
		            	ChangePasswordActivity.this.finish();
	            	}
				}catch(Exception ex){
					 Toast.makeText(ChangePasswordActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
				} 
			}
		});
	}
}
