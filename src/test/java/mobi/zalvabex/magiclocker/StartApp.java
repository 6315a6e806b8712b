/*
 * Runs the app's launcher activity under Robolectric with native graphics, in a single test. It
 * asks the package manager for the launch intent, loads the activity class that intent names,
 * drives the activity through setup until it is visible, then walks the window's view tree
 * printing its texts, prints the latest toast and draws the decor view into a PNG.
 */
package mobi.zalvabex.magiclocker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the launcher activity as a launcher does, prints the texts on
 * its screen and writes a screenshot of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		// The launch intent names the activity only as a class name string, so the class is loaded
		// by reflection, and the cast is unchecked.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent()
				.getClassName());
		// setup runs the lifecycle from create to resume, and visible attaches the window so the
		// decor view has a size for the screenshot.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + launcher.getName() + " shows:");
		printTexts(screen);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		Bitmap screenshot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(screenshot));
		// The path is relative to the working directory, and FileOutputStream does not create
		// folders, so target must already exist there.
		File file = new File("target/start-screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file);
	}

	private static void printTexts(View view) {
		// Only shown TextViews with text are printed, disabled ones marked; buttons and edit
		// fields count too, since they extend TextView.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText() + (view.isEnabled() ? "" : "  (disabled)"));
		}
		// Recursion goes depth first in child order, so the texts print in the order of the view
		// tree.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
