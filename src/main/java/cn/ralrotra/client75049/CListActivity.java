package cn.ralrotra.client75049;

import android.os.Bundle;

import cn.ralrotra.client75049.api.Func;

/**
 * The list screen as a list: one item a row, with a bigger icon when started with BIGICON.
 */
public class CListActivity extends CListGridImgTxtActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 40 px margin. LimitWidth is a third of the rest, or two thirds with BIGICON. For
		// example, 720 gives 680, then 226 or 453.
		int width = Func.GetScreenWidth(this) - 40;
		LimitWidth = getIntent().getBooleanExtra("BIGICON", false) ? width * 2 / 3 : width / 3;
		listgridView.setNumColumns(1);
		listgridView.setColumnWidth(width);
	}
}
