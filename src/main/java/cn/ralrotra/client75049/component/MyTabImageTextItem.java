/*
 * Stacks an image above a text label in a vertical layout, each sized to its own content; callers
 * fill the public fields after construction.
 */
package cn.ralrotra.client75049.component;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab: its icon above its name.
 */
public class MyTabImageTextItem extends LinearLayout {
	public ImageView mImage;
	public TextView mText;

	public MyTabImageTextItem(Context context) {
		super(context);
		// No gravity is set, so both children keep the layout's default alignment.
		setOrientation(VERTICAL);
		mImage = new ImageView(context);
		addView(mImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mText = new TextView(context);
		addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
}
