package cn.ralrotra.client75049;

import android.os.Bundle;
import android.view.Window;

/**
 * The list screen full screen, without a title bar.
 */
public class CListFullActivity extends CListGridImgTxtActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
}
