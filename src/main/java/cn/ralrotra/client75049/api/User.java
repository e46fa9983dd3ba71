/*
 * Account calls for login, registration, automatic registration and edits to the password or user
 * name. Credentials are URL-encoded into a body passed to the two-argument WebIF.GetJSONObject,
 * and the shared URLParam.Param suffix is added after them. Results are wrapped in the Model
 * status types.
 */
package cn.ralrotra.client75049.api;

import android.content.Context;

import cn.ralrotra.client75049.R;

import java.net.URLEncoder;

public class User {
	public static Model.LoginStatusInfo login(Context context,String userName,String pwd)throws Exception{
		// The password goes in the POST body, never in the request address
		String szAPIURL = URLParam.APIURL(context)+"/passport/UserLogin."+URLParam.APIExt;
		String szPost = "u="+URLEncoder.encode(userName)+"&p="+URLEncoder.encode(pwd)+URLParam.Param(context);
		return new Model.LoginStatusInfo(WebIF.GetJSONObject(szAPIURL, szPost));
	}

	public static Model.LoginStatusInfo register(Context context,String userName,String pwd,String phone,String email) throws Exception{
		String szAPIURL = URLParam.APIURL(context)+"/passport/UserReg."+URLParam.APIExt;
		String szPost = "UserName="+URLEncoder.encode(userName)+"&PassWord="+URLEncoder.encode(pwd)+URLParam.Param(context);
		// Phone and email are optional; a null or empty value leaves the field out.
		if(phone!=null&&!phone.equals("")) szPost += "&UserPhone="+URLEncoder.encode(phone);
		if(email!=null&&!email.equals("")) szPost += "&UserEmail="+URLEncoder.encode(email);
		return new Model.LoginStatusInfo(WebIF.GetJSONObject(szAPIURL, szPost));
	}

	public static Model.AutoRegStatusInfo UserAutoReg(Context context) throws Exception{
		// Automatic registration needs no credentials, so it sends the DevName resource in the
		// query of a one-argument request, unencoded.
		String szAPIURL = URLParam.APIURL(context)+"/passport/UserRegAuto."+URLParam.APIExt+"?DevName="+context.getString(R.string.DevName)+URLParam.Param(context);
		return new Model.AutoRegStatusInfo(WebIF.GetJSONObject(szAPIURL));

	}
	public static Model.APIStatus UserPswEdit(Context context, String oldPwd, String newPwd)throws Exception{
		String szAPIURL = URLParam.APIURL(context)+"/passport/UserPswEdit."+URLParam.APIExt;
		// Both passwords are encoded separately, so characters such as "&" or "=" in them cannot
		// split the body.
		String szPost = "OldPassWord="+URLEncoder.encode(oldPwd)+"&NewPassWord="+URLEncoder.encode(newPwd)+URLParam.Param(context);
		return new Model.APIStatus(WebIF.GetJSONObject(szAPIURL, szPost));

	}
	public static Model.LoginStatusInfo UserNameEdit(Context context,String oldPwd,String newUserName)throws Exception{
		String szAPIURL = URLParam.APIURL(context)+"/passport/UserNameEdit."+URLParam.APIExt;
		String szPost = "PassWord="+URLEncoder.encode(oldPwd)+"&NewUserName="+URLEncoder.encode(newUserName)+URLParam.Param(context);
		return new Model.LoginStatusInfo(WebIF.GetJSONObject(szAPIURL, szPost));

	}
}
