package cn.ralrotra.client75049.component;

import android.content.Context;
import android.widget.ImageView;

/**
 * A grid cell showing a category's image.
 */
public class MyGridImageView extends ImageView {
	/**
	 * Behaves exactly as a plain ImageView; only the type differs.
	 */
	public MyGridImageView(Context context) {
		super(context);
	}
}
