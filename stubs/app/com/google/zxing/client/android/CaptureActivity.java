/*
 * Stand-in for the barcode scanner of another project (ZXing's CaptureActivity), which needs a
 * camera. It opens in its place and says that no scanner is here; it scans nothing.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("条码扫描");
		TextView text = new TextView(this);
		text.setText("条码扫描需要摄像头，此处只是替身。");
		setContentView(text);
	}
}
