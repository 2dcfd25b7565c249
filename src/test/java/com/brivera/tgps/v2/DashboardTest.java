/*
 * Exercises the main screen's coordinate panel and the drawing helpers. It checks the panel text
 * after a fix and after a tap, the canvas state that Arrow.Paint leaves behind, and the
 * translation that MyView.TransformCanvas applies.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.views.Arrow;
import com.brivera.tgps.v2.views.MyView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** J1: the dashboard shows the fix; tapping the coordinate panel changes its format. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {

	/**
	 * Sends down and up at (5, 5), 50 ms apart, straight to the view, which reads them as a tap.
	 */
	static void Tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void dashboardShowsTheFix() {
		Act_Main m = App.Main();
		App.Fix(37.5, 23.75, 100);
		View xyz = m.findViewById(Settings.XYZ_ID);
		List<String> t = App.Texts(xyz);
		assertTrue(t.toString(), t.contains("X: 23.750000") && t.contains("Y: 37.500000"));
		Tap(xyz);
		t = App.Texts(xyz);
		// 23.75 is 23 degrees 45 minutes, and 37.5 is 37 degrees 30 minutes.
		assertTrue(t.toString(), t.contains("23 45' 0.000'' E") && t.contains("37 30' 0.000'' N"));
	}

	@Test
	public void degreesAndMinutesKeepTheSignBelowOneDegree() {
		Act_Main m = App.Main();
		App.Fix(51.5, -0.5, 100);
		View xyz = m.findViewById(Settings.XYZ_ID);
		Settings.XYZMode = 3;
		Tap(xyz); // Maidenhead -> D+M
		List<String> t = App.Texts(xyz);
		// Longitude -0.5 has a whole-degree part of 0, which carries no sign, yet the text must
		// still read minus 0 degrees 30 minutes, shown as -0.30.000000.
		assertTrue(t.toString(), t.contains("X: -0.30.000000"));
	}

	/** An arrow leaves the canvas as it found it; a turned panel is centred on its own middle. */
	@Test
	public void arrowsAndPanelCentre() {
		Canvas c = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		Arrow.Paint(c, 30, 80, true, false, false);
		// The canvas matrix must be back to identity after each arrow, or later drawing would be
		// shifted.
		assertTrue(c.getMatrix().isIdentity());
		Arrow.Paint(c, new RectF(0, 0, 70, 70), 30, 70, true, true, false);
		assertTrue(c.getMatrix().isIdentity());
		MyView v = new MyView(RuntimeEnvironment.getApplication(), 1);
		v.x = 10; v.y = 20; v.w = 100; v.h = 60;
		v.SetTheLayout(800, 600);
		v.TransformCanvas(c, true);
		float[] m = new float[9];
		c.getMatrix().getValues(m);
		// The translation is the panel's middle: x + w/2 = 10 + 50 = 60, and y + h/2 = 20 + 30 =
		// 50.
		assertEquals(60, m[Matrix.MTRANS_X], 0);
		assertEquals(50, m[Matrix.MTRANS_Y], 0);
	}
}
