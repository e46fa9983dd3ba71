package cn.ralrotra.client75049;

import android.os.Bundle;

import cn.ralrotra.client75049.api.Func;

/**
 * The list screen as a viewer: one item a row, as wide as the screen.
 */
public class CListGalleryActivity extends CListGridImgTxtActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screen width less a 40 px margin; for example, 720 gives 680.
		LimitWidth = Func.GetScreenWidth(this) - 40;
		listgridView.setNumColumns(1);
		listgridView.setColumnWidth(LimitWidth);
	}
}
