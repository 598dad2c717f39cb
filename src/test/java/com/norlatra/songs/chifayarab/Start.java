/*
 * Launches an activity under Robolectric from a plain main method and reports what it shows. main
 * stores the activity's simple name in the start.activity system property and runs the show test
 * through JUnitCore. show reads that property back, resolves the class inside this package, builds
 * and sets up the activity, then lays out its decor view at its current size. The print method
 * walks the view tree to list visible texts and list row counts, and the same tree is drawn into a
 * PNG under target.
 */
package com.norlatra.songs.chifayarab;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric: launches an activity (MainActivity, or the one named as the
 * first argument), runs the services it starts, prints the screen and writes it to
 * target/&lt;activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// The property carries the name from main into the test, because JUnitCore passes the test
		// no arguments; with no argument the name is MainActivity.
		System.setProperty("start.activity", args.length > 0 ? args[0] : "MainActivity");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit status is 0 only when no test failed, so a shell caller can check the result.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void show() throws Exception {
		String name = System.getProperty("start.activity", "MainActivity");
		// asSubclass throws ClassCastException when the named class is not an Activity, which
		// fails the test.
		Class<? extends Activity> type = Class.forName(Start.class.getPackage().getName() + "." + name)
				.asSubclass(Activity.class);
		Host.bind(AudioCacheService.class); // the one service that the app binds
		Activity activity = Robolectric.buildActivity(type).setup().get();
		Host.await(() -> false);
		View root = activity.getWindow().getDecorView();
		// Measuring with EXACTLY at the view's current width and height keeps its size and
		// refreshes child positions before drawing.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());

		System.out.println("Screen: " + activity.getTitle());
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", name + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// A view that is invisible or gone hides its whole subtree, so the walk stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof AdapterView || view instanceof RecyclerView) {
			int rows = view instanceof AdapterView ? ((AdapterView<?>) view).getCount()
					: ((RecyclerView) view).getAdapter().getItemCount();
			// Only the count is printed here; row texts appear only for rows present as child
			// views in the walk below.
			System.out.println("  list, " + rows + " rows:");
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("    " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
