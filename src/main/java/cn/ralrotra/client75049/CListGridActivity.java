package cn.ralrotra.client75049;

import android.os.Bundle;

import cn.ralrotra.client75049.api.Func;

/**
 * The list screen as a grid of three narrower columns.
 */
public class CListGridActivity extends CListGridImgTxtActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A third of the width after a 40 px margin; for example, 720 gives 226.
		LimitWidth = (Func.GetScreenWidth(this) - 40) / 3;
		listgridView.setNumColumns(3);
		listgridView.setColumnWidth(LimitWidth);
	}
}
