/*
 * Shows the image named by the intent's SourceID. Utility.ImageShow fetches it on a worker thread,
 * and the bitmap or the error is posted back through mHandler. The title shows the progress:
 * loading, then viewing or failed.
 */
package cn.ralrotra.client75049;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import cn.ralrotra.client75049.api.Utility;

/**
 * Shows the original image of its SourceID, loaded off the UI thread.
 */
public class ImageViewerActivity extends Activity {
	/**
	 * Created on the UI thread in field initialization, so posted runnables run there.
	 */
	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.imageview);
		setTitle("载入图片");
		final ImageView image = (ImageView) findViewById(R.id.webimagecontent);
		final String source = getIntent().getStringExtra("SourceID");
		new Thread() {
			public void run() {
				try {
					final Bitmap bitmap = Utility.ImageShow(ImageViewerActivity.this, source);
					// A null bitmap is treated as a format error, so it ends in the same failure
					// path as a network error.
					if (bitmap == null) {
						throw new Exception("图片格式无法识别");
					}
					mHandler.post(new Runnable() {
						public void run() {
							image.setImageBitmap(bitmap);
							setTitle("查看图片");
						}
					});
				} catch (final Exception e) {
					mHandler.post(new Runnable() {
						public void run() {
							setTitle("图片无法载入");
							Toast.makeText(ImageViewerActivity.this, "图片无法载入：" + e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
	}
}
