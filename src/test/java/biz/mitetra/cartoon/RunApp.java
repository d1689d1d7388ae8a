/*
 * Launches the app against the local content server and reports the main screen after the splash.
 * It prints the texts of the visible TextViews and renders the decor view to a PNG file. The
 * sequence is the same as the launcher test: start the server, build the main activity, wait for
 * the sync flag, then advance virtual time past the splash. Native graphics mode makes drawing on
 * a Canvas produce real pixels, so the file shows the actual layout.
 */
package biz.mitetra.cartoon;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.mitetra.cartoon.db.PreferencesSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users do (README "Run the app"), against the content-server stand-in:
 * NeomultApplication, then the launcher through its splash to the main screen. Prints the
 * screen's texts and writes it to BUILD_DIR/main-screen.png. Not a test: run it with -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class RunApp {
	@Test
	public void run() throws Exception {
		StubContent.startServer();
		System.out.println("content server stand-in at " + System.getProperty("neomult.server"));
		NeomultMainActivity main = Robolectric.buildActivity(NeomultMainActivity.class).setup().get();
		StubContent.waitFor(() -> PreferencesSingleton.getInstance().getBoolean("serverContentUpdated", false));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // the splash
		View screen = main.getWindow().getDecorView();
		System.out.println("main screen:");
		print(screen);
		// The bitmap takes the decor view's laid-out size. createBitmap throws
		// IllegalArgumentException if either size is zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Without a build.dir property, the image goes to target/main-screen.png relative to the
		// working directory.
		File png = new File(System.getProperty("build.dir", "target"), "main-screen.png");
		// The result of mkdirs is not checked. If the directory cannot be created, the
		// FileOutputStream below throws instead.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	private static void print(View v) {
		// isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
		// are skipped.
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).length() > 0) {
			System.out.println("  " + v.getClass().getSimpleName() + " " + v.getResources().getResourceEntryName(v.getId())
					+ ": " + ((TextView) v).getText());
		}
		// instanceof is tested on every pass, so a leaf view ends the loop before any cast.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			print(((ViewGroup) v).getChildAt(i));
		}
	}
}
