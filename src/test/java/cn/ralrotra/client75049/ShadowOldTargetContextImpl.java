package cn.ralrotra.client75049;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android refuses an implicit service intent only from apps that target Lollipop or later;
 * Robolectric refuses it always. This keeps Android's rule for the app's old target SDK.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowOldTargetContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// Below Lollipop the intent passes without Robolectric's check.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
