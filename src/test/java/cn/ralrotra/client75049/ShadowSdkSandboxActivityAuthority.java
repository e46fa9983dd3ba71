/*
 * Answers false for every intent the platform checks, so no intent is treated as an SDK sandbox
 * activity when a group starts its embedded children.
 */
package cn.ralrotra.client75049;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Lets ContentActivityGroup embed its child activities under SDK 35. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
