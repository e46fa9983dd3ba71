/*
 * Static helpers used across the screens. setViewImage downloads an image once into a private file
 * named by the MD5 of its URL, decodes it on a worker thread and posts the bitmap to the UI thread
 * through uiHandler. The other helpers work synchronously on the calling thread.
 */
package cn.ralrotra.client75049.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.security.MessageDigest;

/**
 * Helpers shared by the screens: screen width, MD5, images loaded into views and grayscale.
 */
public class Func {
	/**
	 * Bound to the main looper, so posts from worker threads run on the UI thread.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	public static int GetScreenWidth(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static String EncodeMD5Hex(String text) {
		try {
			// MD5 of the text's UTF-8 bytes; the 16-byte digest becomes 32 lowercase hex
			// characters.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking keeps a negative byte from being sign-extended: byte -1 gives "ff", not
				// "ffffffff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Shows the image at url in view. It is downloaded off the UI thread into a cache file once,
	 * and read from that file afterwards.
	 */
	public static void setViewImage(final Context context, final ImageView view, final String url) {
		new Thread() {
			public void run() {
				try {
					// The same URL always maps to the same cache file, so once it is downloaded no
					// further request is made for it.
					File cache = context.getFileStreamPath("ZHUI_IMGCACHE_" + EncodeMD5Hex(url));
					if (!cache.exists()) {
						// The download is written to a ".part" file and renamed only afterwards,
						// so a broken download is never taken for a cached image.
						File part = context.getFileStreamPath(cache.getName() + ".part");
						WebIF.DownloadImageToCacheFile(url, context.openFileOutput(part.getName(), Context.MODE_PRIVATE));
						part.renameTo(cache);
					}
					// decodeFile returns null for data it cannot decode; the view then keeps
					// whatever it showed before.
					final Bitmap bitmap = BitmapFactory.decodeFile(cache.getAbsolutePath());
					if (bitmap != null) {
						uiHandler.post(new Runnable() {
							public void run() {
								view.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					// Failures are only logged; the view keeps its current image.
					Log.d("ZhuiDebug", "setViewImage:" + url + ":" + e.getMessage());
				}
			}
		}.start();
	}

	/** Shows the resource initImg until the image at url has been loaded. */
	public static void setViewImageWithInitImg(Context context, ImageView view, String url, int initImg) {
		view.setImageResource(initImg);
		setViewImage(context, view, url);
	}

	public static Bitmap toGrayscale(Bitmap bmp) {
		Bitmap gray = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns every pixel gray, and drawing through this filter copies the image in
		// gray into a new bitmap.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(gray).drawBitmap(bmp, 0, 0, paint);
		return gray;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable already holds a bitmap, which is returned directly rather than copied.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1, and createBitmap needs sizes of at least
		// 1, so each side is clamped to 1.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
