/*
 * Runs one Robolectric test that can also be started as a program. main stores the PNG path in a
 * system property, runs the test class through JUnit and exits with 0 on success or 1 on failure.
 * The test finds the launcher activity through the package manager, starts it with setup and
 * drains the main looper. It then prints the title and every visible non-empty text, draws the
 * decor view into a bitmap and saves it.
 */
package io.bau.regiebericht.android;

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
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric: launches the manifest's launcher activity, prints the texts
 * shown on its screen and writes a PNG of the screen (the first argument, or target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	public static void main(String[] args) {
		// Passed as a system property because JUnit creates the test instance itself; run as a
		// plain test, the default path applies.
		System.setProperty("appstart.png", args.length > 0 ? args[0] : "target/screen.png");
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("io.bau.regiebericht.android");
		String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0).activityInfo.name;
		@SuppressWarnings("unchecked")
		ActivityController<Activity> controller = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(launcher), launch).setup();
		// Lets work posted during startup run before the screen is read.
		ShadowLooper.idleMainLooper();
		Activity activity = controller.get();
		View screen = activity.getWindow().getDecorView();
		System.out.println(activity.getTitle());
		printTexts(screen);
		// Sized from the decor view after setup's layout; a width or height of zero would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("appstart.png", "target/screen.png"));
		// Creates missing folders; the absolute form gives a parent even for a bare file name.
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
		// Takes the activity through the rest of its lifecycle.
		controller.pause().stop().destroy();
	}

	private static void printTexts(View view) {
		// A hidden or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
