package cn.ralrotra.client75049;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a person would (README): main under Robolectric against the stub server,
 * prints what the home screen shows and saves it as target/home.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Support.server();
		final main m = Robolectric.buildActivity(main.class).setup().get();
		// The home screen is ready once the splash view is gone. settle then lets pending work
		// finish before the texts are read and the screen is drawn.
		Support.waitFor(() -> m.findViewById(R.id.splash).getVisibility() == View.GONE);
		Support.settle();
		System.out.println("Home screen shows: " + Support.texts(m));
		View root = m.getWindow().getDecorView();
		// NATIVE graphics mode makes draw render real pixels into this bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// target/home.png is resolved against the working directory, and target must already
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/home.png");
	}
}
