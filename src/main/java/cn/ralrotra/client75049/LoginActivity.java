/*
 * Shows the login form and, when the button is pressed, sends the trimmed username and password
 * through User.login. On success the returned login string becomes shared state in
 * URLParam.LoginStr and is saved with the username in the "login" preferences. The activity then
 * finishes with RESULT_OK for a caller that started it for result. On failure the return code or
 * the exception message is shown as a toast.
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

public class LoginActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);

		setContentView(R.layout.login);

		final EditText username = (EditText) findViewById(R.id.username);
		final EditText password = (EditText) findViewById(R.id.password);
		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String usernamestr = username.getText().toString().trim();
				String passwordstr = password.getText().toString().trim();

				// If either field is empty after trimming, the click does nothing and shows no
				// message.
				if (usernamestr != null && passwordstr != null && !usernamestr.equals("")
						&& !passwordstr.equals("")) {

					try {
						Model.LoginStatusInfo loginStatusInfo = User.login(LoginActivity.this,
								usernamestr, passwordstr);
						// Status.Status carries success; on failure ReturnCode is shown as the
						// message.
						if (loginStatusInfo.Status.Status) {
							URLParam.LoginStr = loginStatusInfo.LoginStr;

							SharedPreferences settings = getSharedPreferences("login",
									Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("loginstr", loginStatusInfo.LoginStr);
							editor.putString("username", usernamestr);
							// The password is stored as an empty string, so only the login string
							// and the username are kept in preferences.
							editor.putString("password", "");
							editor.commit();

							// ManageAccountActivity forwards this RESULT_OK to its own caller
							// before closing.
							LoginActivity.this.setResult(RESULT_OK);
							LoginActivity.this.finish();
						} else {
							Toast.makeText(LoginActivity.this,
									loginStatusInfo.Status.ReturnCode, Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		});
	}
}
