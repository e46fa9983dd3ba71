/*
 * Builds a vertical, horizontally centred cell in code: a square image of side imageWidth pixels,
 * then a title and a comment line. Both text lines are fixed to the image's width, so long text
 * wraps within that width.
 */
package cn.ralrotra.client75049.component;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralrotra.client75049.R;

/**
 * A grid cell: an image imageWidth square, a title and a comment below it.
 */
public class MyGridImageTextItem extends LinearLayout {
	public ImageView mImage;
	public TextView mText;
	public TextView mComment;

	public MyGridImageTextItem(Context context, int imageWidth) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		mImage = new ImageView(context);
		// Both layout dimensions are imageWidth, so the image takes that square whatever the
		// drawable's own size.
		addView(mImage, new LayoutParams(imageWidth, imageWidth));
		mText = new TextView(context);
		// The two text colours come from colour resources, so a title and a comment differ only in
		// colour.
		mText.setTextColor(getResources().getColor(R.color.listtitlecolor));
		addView(mText, new LayoutParams(imageWidth, LayoutParams.WRAP_CONTENT));
		mComment = new TextView(context);
		mComment.setTextColor(getResources().getColor(R.color.listsummarycolor));
		addView(mComment, new LayoutParams(imageWidth, LayoutParams.WRAP_CONTENT));
	}
}
