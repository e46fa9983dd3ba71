/*
 * Runs a registration screen: a button click reads the name, password, phone and email, sends them
 * through User.register, and on a successful status keeps the returned login string both in
 * URLParam and in the private "login" preferences before closing with RESULT_OK.
 */
package cn.ralrotra.client75049;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.ralrotra.client75049.api.Model;
import cn.ralrotra.client75049.api.URLParam;
import cn.ralrotra.client75049.api.User;

public class RegActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userreg);
		final EditText username=(EditText)findViewById(R.id.regname);
		final EditText password=(EditText)findViewById(R.id.regpassword);
		final EditText phone=(EditText)findViewById(R.id.regphone);
		final EditText email=(EditText)findViewById(R.id.regmail);
		final Button reg=(Button)findViewById(R.id.reg);
		reg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String susername=username.getText().toString().trim();
				String spassword=password.getText().toString().trim();
				String sphone=phone.getText().toString().trim();
				String semail=email.getText().toString().trim();
				// An empty name or password, after trimming, silently does nothing, while phone
				// and email may be empty.
				if (susername==null||spassword==null||susername.equals("")||spassword.equals("")){
				}
				else{
					try{
						Model.LoginStatusInfo loginStatusInfo=User.register(RegActivity.this, susername, spassword, sphone, semail);
						if (loginStatusInfo.Status.Status){
							URLParam.LoginStr=loginStatusInfo.LoginStr;
							SharedPreferences sharedPreference=getSharedPreferences("login",Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor=sharedPreference.edit();
							editor.putString("loginstr", loginStatusInfo.LoginStr);
							editor.putString("username", susername);
							// The password itself is not kept, so only the username and login
							// string persist.
							editor.putString("password", "");
							editor.commit();
							// A failed status or a thrown exception leaves the screen open, so the
							// caller gets RESULT_OK only after success.
							setResult(Activity.RESULT_OK);
							finish();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			
		});
	}
}
