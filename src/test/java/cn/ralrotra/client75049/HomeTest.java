package cn.ralrotra.client75049;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Before
	public void setUp() throws Exception {
		Support.server();
		Support.logout();
	}

	@Test
	public void startShowsChannelsWithIconsAndBottomBar() throws Exception {
		Support.login();
		ActivityController<main> c = Robolectric.buildActivity(main.class).setup();
		final main m = c.get();
		Support.waitFor(() -> m.findViewById(R.id.catall).getVisibility() == View.VISIBLE);
		Support.settle();
		GridView grid = (GridView) m.findViewById(R.id.gridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertTrue(Support.texts(m).toString(), Support.texts(m).contains("新闻"));
		assertTrue(Support.texts(m).contains("更多频道"));
		ImageView icon = (ImageView) grid.getChildAt(0).findViewById(R.id.ItemImage);
		assertNotNull(icon.getDrawable());
	}
}
