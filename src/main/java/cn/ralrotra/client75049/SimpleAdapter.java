/*
 * Adds Bitmap support to the platform adapter's view binding; rows are otherwise bound by the
 * platform's rules for each from/to pair.
 */
package cn.ralrotra.client75049;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

/**
 * The platform's SimpleAdapter that also binds a Bitmap to an ImageView.
 */
public class SimpleAdapter extends android.widget.SimpleAdapter {
	public SimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(new ViewBinder() {
			public boolean setViewValue(View view, Object value, String text) {
				// Returning false hands text, resource IDs and other values back to the platform's
				// default binding.
				if (view instanceof ImageView && value instanceof Bitmap) {
					((ImageView) view).setImageBitmap((Bitmap) value);
					return true;
				}
				return false;
			}
		});
	}
}
