/*
 * A manual harness rather than a check. It starts two local replacement servers and points the
 * app's directions base URL at one of them, then launches the main activity and feeds it one fix.
 * It can open another activity, then prints the visible view tree as indented text and saves a
 * screenshot. System properties choose the activity and the position, with defaults when they are
 * absent.
 */
package com.brivera.tgps.v2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start on its host: mounts the storage, launches Act_Main (then the activity named by
 * -Dactivity=, a class in acts/ or a full name), feeds a GPS fix from -Dlat= -Dlon=, prints the
 * texts on screen and writes target/screen-<Activity>.png.
 * Run: mvn -q test -Dtest=StartApp [-Dactivity=Act_Satellites] [-Dlat=37.97 -Dlon=23.72]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Start returns the server's base address, printed so it can be entered in the app's
		// tracking and pursuit settings.
		String t = replacement.TrackingServer.Start();
		System.out.println("tracking URL: " + t + "/track  pursuit URL: " + t + "/pursuit?id=<id>");
		com.brivera.tgps.v2.util.GoogleDirections.BaseURL = replacement.GoogleWebServer.Start();
		Activity a = App.Main();
		// Missing lat or lon properties fall back to the defaults; a value that is not a number
		// throws NumberFormatException.
		App.Fix(Double.parseDouble(System.getProperty("lat", "37.9838")), Double.parseDouble(System.getProperty("lon", "23.7275")), 100);
		String name = System.getProperty("activity", "");
		if (name.length() > 0 && !name.equals("Act_Main")) {
			// A name without a dot is taken as a class in the acts package.
			Class<?> c = Class.forName(name.contains(".") ? name : "com.brivera.tgps.v2.acts." + name);
			a = Robolectric.buildActivity(c.asSubclass(Activity.class)).setup().get();
			ShadowLooper.idleMainLooper();
		}
		View root = a.getWindow().getDecorView();
		PrintTexts(root, "");
		App.Screen(root, new File("target/screen-" + a.getClass().getSimpleName() + ".png"));
	}

	static void PrintTexts(View v, String indent) {
		// Invisible and gone views are skipped together with their whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		String s = v.getClass().getSimpleName();
		// Only a TextView with non-empty text gets its text appended; any other view prints just
		// its class name.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) s += ": " + ((TextView) v).getText();
		System.out.println(indent + s);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) PrintTexts(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

}
