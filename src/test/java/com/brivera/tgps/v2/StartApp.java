package com.brivera.tgps.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivera.tgps.v2.acts.Act_Main;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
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

	/** The host's part before the app starts: an SD card is present. */
	public static void Host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Feeds one GPS fix to the location manager, as the device would. */
	public static Location Fix(double lat, double lon, double alt) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		ShadowLooper.idleMainLooper();
		return l;
	}

	@Test
	public void start() throws Exception {
		Host();
		Activity a = Robolectric.buildActivity(Act_Main.class).setup().get();
		Fix(Double.parseDouble(System.getProperty("lat", "37.9838")), Double.parseDouble(System.getProperty("lon", "23.7275")), 100);
		String name = System.getProperty("activity", "");
		if (name.length() > 0 && !name.equals("Act_Main")) {
			Class<?> c = Class.forName(name.contains(".") ? name : "com.brivera.tgps.v2.acts." + name);
			a = Robolectric.buildActivity(c.asSubclass(Activity.class)).setup().get();
			ShadowLooper.idleMainLooper();
		}
		View root = a.getWindow().getDecorView();
		PrintTexts(root, "");
		Screen(root, new File("target/screen-" + a.getClass().getSimpleName() + ".png"));
	}

	static void PrintTexts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String s = v.getClass().getSimpleName();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) s += ": " + ((TextView) v).getText();
		System.out.println(indent + s);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) PrintTexts(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	/** Draws the view, as the screen shows it, into a PNG file. */
	public static void Screen(View v, File f) throws Exception {
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("screen: " + f.getAbsolutePath());
	}
}
