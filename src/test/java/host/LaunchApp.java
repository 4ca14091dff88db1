/*
 * Saves the RootDir preference before anything starts, so the launcher activity reads it on
 * creation, then finds that activity through the manifest's launch intent and builds it visible.
 * It drains the main looper so posted loading and layout finish, draws the decor view into an ARGB
 * bitmap and saves it as PNG.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README command 2: the host's part of starting the app, as a launcher does. Robolectric is the
 * host: the root folder (-Droot, its Documents/ holds the documents) is the one setting it
 * gives, the manifest's launcher intent starts the app, and the window is written as a PNG
 * (-Dshot). Its name keeps it out of command 1's test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-hdpi")
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The default "demo" is taken relative to the working directory.
		String root = new File(System.getProperty("root", "demo")).getAbsolutePath();
		// commit writes synchronously, so the value is stored before the activity starts.
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("RootDir", root).commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// visible() attaches the window so that the decor view gets a real size to draw.
		Activity activity = Robolectric.buildActivity(start, launch).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File shot = new File(System.getProperty("shot", "target/shelf.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(shot)) {
			// PNG is lossless, so the quality argument has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + start.getName() + " on " + root + "; window written to " + shot);
	}
}
