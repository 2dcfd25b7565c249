/*
 * Draws the track-following panel with three rows: time and distance to the next track point, time
 * and distance to the end of the track, and the clock with the point position. A separate
 * recording layout shows elapsed time, track length and point count. The formatters turn distances
 * into time remaining at the current speed. They cache the along-track distance from the current
 * point to the end in FromCposToLastKM, keyed by SaveCPOS, and recompute it only when cpos changes
 * or the cached sum is zero. Both formatters set Running.PlayTerm to -3 when two seconds or less
 * remain.
 */
package com.brivera.tgps.v2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

import java.util.Date;
import java.util.GregorianCalendar;

public class TTT extends MyView {
	/**
	 * Sum of DistToNextKM from cpos to the last point, kept between draws; 0 forces a
	 * recalculation.
	 */
	public static double FromCposToLastKM = 0;

	public TTT(Context context, int id) {
		super(context, id);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		DrawTTT(canvas, this, null);
	}

	/**
	 * Formats the fix's Stamp as HH:MM:SS in the device's default time zone.
	 */
	public static String GetTimeString() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(GpsInformation.Current.p.Stamp);

		Date du = gc.getTime();

		String xx = String.format("%02d:%02d:%02d", du.getHours(), du.getMinutes(), du.getSeconds());
		return xx;
	}

	/**
	 * Returns "" if either point is null. The distance is in km, and 3D when Running3D is set.
	 */
	public static String GetStringForNext(WAYPOINT w, WAYPOINT wn) {
		String x = new String();
		if (w == null || wn == null) return x;

		// / 3D
		double d2;
		if (Running.Running3D) d2 = Func.Len3D(w, wn, 0, 0);
		else {
			d2 = Func.kmLen2D(w, wn);
		}

		// km/h divided by 3600 gives km per second. For example, 1.5 km at 36 km/h is 0.01 km/s,
		// which gives 150 s and "00:02:30 ".
		float CurrentKMS = GpsInformation.Current.p.speed.SpKmH / 3600; // KILOMETERS IN SECOND
		if (CurrentKMS == 0) {
			x = String.format("??:??:?? ");
		} else {
			int Secs = (int) (d2 / CurrentKMS);
			int Mins = Secs / 60;
			Secs = Secs % 60;
			int Hours = Mins / 60;
			Mins = Mins % 60;

			// / left
			x = String.format("%02d:%02d:%02d ", Hours, Mins, Secs);

			// At two seconds or less remaining, this marks the playback term with -3.
			if (Hours == 0 && Mins == 0 && Secs <= 2) Running.PlayTerm = -3;
		}

		// / right
		x = x + String.format("- %s", Func.GetDistanceInString(d2));

		return x;
	}

	/**
	 * The cpos for which FromCposToLastKM was last computed; -1 until the first computation.
	 */
	public static int SaveCPOS = -1;

	public static void CalculateCposToLastKM() {
		TRACK T = Running.RunningTrack;
		if (T == null) return;
		// The sum is reset only when a track exists, and an exception partway through leaves a
		// partial sum.
		FromCposToLastKM = 0;
		try {
			for (int i = T.cpos; i < T.w.size(); i++) {
				FromCposToLastKM = FromCposToLastKM + T.w.get(i).DistToNextKM;
			}
		} catch (Throwable E) {
		}
	}

	public static String GetStringForTotal(WAYPOINT w) {
		String x = new String();
		if (w == null) return x;
		try {
			TRACK T = Running.RunningTrack;
			if (T == null) return x;
			if (T.cpos >= T.w.size()) return x;

			// A two-point track always targets point 1 and never refreshes the cache. Longer
			// tracks recompute when cpos has moved or the sum is still 0.
			if (T.w.size() == 2) SaveCPOS = 1;
			else {
				if (SaveCPOS != T.cpos || FromCposToLastKM == 0) {
					CalculateCposToLastKM();
				}
				SaveCPOS = T.cpos;
			}

			WAYPOINT wy = null;
			if (T.w.size() == 2) wy = T.w.get(1);
			else {
				wy = T.w.get(T.cpos);
			}

			// / 3D
			double d2 = FromCposToLastKM;
			if (Running.Running3D) d2 += Func.Len3D(w, wy, 0, 0);
			else {
				d2 += Func.Len2D(w, wy, 0, 0);
			}

			float CurrentKMS = GpsInformation.Current.p.speed.SpKmH / 3600; // KILOMETERS IN SECOND
			if (CurrentKMS == 0) {
				x = String.format("??:??:?? ");
			} else {
				int Secs = (int) (d2 / CurrentKMS);
				int Mins = Secs / 60;
				Secs = Secs % 60;
				int Hours = Mins / 60;
				Mins = Mins % 60;

				// / left
				x = String.format("%02d:%02d:%02d ", Hours, Mins, Secs);

				if (Hours == 0 && Mins == 0 && Secs <= 2) Running.PlayTerm = -3;
			}

			// / right
			x = x + String.format("- %s", Func.GetDistanceInString(d2));
		} catch (Throwable E) {
		}

		return x;
	}

	/**
	 * Rows are aligned to the top of each third: top + k·third + 5 + text height.
	 */
	public static void DrawTTTForRecord(Canvas c, MyView v, RectF ru2) {
		GpsInformation gps = GpsInformation.Current;
		WAYPOINT w = gps.p;
		TRACK track = null;
		try {
			track = Running.RunningTrack;
		} catch (Throwable E) {
			return;
		}

		if (track == null || w == null) return;

		RectF ru = ru2;
		if (v != null) ru = v.GetRectF(true);
		if (ru == null) return;

		if (Func.IsWear(Act_Main.ThisAct)) {
			ru.right = c.getWidth();
			ru.bottom = c.getHeight();
		}

		if (ru.right == 0 || ru.bottom == 0) return;

		Paint p = new Paint();
		p.setAntiAlias(true);
		int BGC = Settings.ColorCyan;
		int FGC = Settings.FGColor;

		if (v == null) {
			if (Settings.Maps_Source_Type != 2) {
				BGC = Color.BLUE;
				FGC = Color.BLUE;
			}
		}

		// / background
		p.setStyle(Paint.Style.FILL);
		p.setColor(BGC);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(BGC);
		c.drawRoundRect(ru, 12f, 12f, p);

		p.setColor(FGC);
		p.setStyle(Paint.Style.FILL);

		// / get thirds
		float Ru3 = (ru.bottom - ru.top) / 3;

		// / TIME FROM START
		String xx = new String("");
		if (Running.RunningTrack.w.size() > 0) {
			WAYPOINT f = Running.RunningTrack.w.get(0);
			long st = f.LocalStamp;
			// The LocalStamp difference is treated as seconds, so 3725 gives 01:02:05. An empty
			// track leaves the row blank.
			long di = gps.p.LocalStamp - st;
			long h = di / 3600;
			di = di % 3600;
			long m = di / 60;
			di = di % 60;
			long s = di;
			xx = String.format("%02d:%02d:%02d", h, m, s);
		}
		// / TIME
		Func.TSTF tt = Func.TextSizeToFit(c, xx, p, new RectF(0f, 0f, ru.right - 10f, ru.bottom / 3));
		p.setTextSize(tt.nsz);
		int RequiredHeight = (int) (tt.re.bottom - tt.re.top);
		p.setTextAlign(Align.LEFT);
		c.drawText(xx, ru.left + 10f, ru.top + (0 * Ru3 + 5) + RequiredHeight, p);

		// / TRACK LENGTH
		xx = Func.GetDistanceInString(Running.TrackKMLength);
		tt = Func.TextSizeToFit(c, xx, p, new RectF(0f, 0f, ru.right - 10f, ru.bottom / 3));
		p.setTextSize(tt.nsz);
		RequiredHeight = (int) (tt.re.bottom - tt.re.top);
		p.setTextAlign(Align.LEFT);
		c.drawText(xx, ru.left + 10f, ru.top + (1 * Ru3 + 5) + RequiredHeight, p);

		// / POINTS IN TRACK
		xx = String.format("%d P", Running.RunningTrack.w.size());
		tt = Func.TextSizeToFit(c, xx, p, new RectF(0f, 0f, ru.right - 10f, ru.bottom / 3));
		p.setTextSize(tt.nsz);
		RequiredHeight = (int) (tt.re.bottom - tt.re.top);
		p.setTextAlign(Align.LEFT);
		c.drawText(xx, ru.left + 10f, ru.top + (2 * Ru3 + 5) + RequiredHeight, p);
	}

	public static void DrawTTT(Canvas c, MyView v, RectF ru2) {
		GpsInformation gps = GpsInformation.Current;
		WAYPOINT w = gps.p;

		WAYPOINT wn = null;

		try {
			// / set next point of track
			if (Running.RunningTrack == null) return;
			// A two-point track always heads to point 1, and longer ones head to point cpos. Any
			// exception here, such as an out-of-range cpos, ends the draw before anything is
			// painted.
			if (Running.RunningTrack.w.size() == 2) wn = new WAYPOINT(Running.RunningTrack.w.get(1));
			else {
				wn = new WAYPOINT(Running.RunningTrack.w.get(Running.RunningTrack.cpos));
			}
		} catch (Throwable E) {
			return;
		}

		if (w == null || wn == null) return;

		RectF ru = ru2;
		if (v != null) ru = v.GetRectF(true);
		if (ru == null) return;

		Paint p = new Paint();
		p.setAntiAlias(true);
		int BGC = Settings.ColorCyan;
		int FGC = Settings.FGColor;

		if (v == null) {
			if (Settings.Maps_Source_Type != 2) {
				BGC = Color.BLUE;
				FGC = Color.BLUE;
			}
		}

		// / background
		p.setStyle(Paint.Style.FILL);
		p.setColor(BGC);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(BGC);
		c.drawRoundRect(ru, 12f, 12f, p);

		p.setColor(FGC);
		p.setStyle(Paint.Style.FILL);

		// / get thirds
		float Ru3 = (ru.bottom - ru.top) / 3;

		// / point to next
		String xx = GetStringForNext(w, wn);
		Func.TSTF tt = Func.TextSizeToFit(c, xx, p, new RectF(0f, 0f, ru.right - 10f, ru.bottom / 3));
		p.setTextSize(tt.nsz);
		int RequiredHeight = (int) (tt.re.bottom - tt.re.top);
		p.setTextAlign(Align.LEFT);
		c.drawText(xx, ru.left + 10f, ru.top + ((ru.bottom - ru.top + RequiredHeight) / 2 - Ru3), p);

		// / total time
		xx = GetStringForTotal(w);
		tt = Func.TextSizeToFit(c, xx, p, new RectF(0f, 0f, ru.right - 10f, ru.bottom / 3));
		p.setTextSize(tt.nsz);
		RequiredHeight = (int) (tt.re.bottom - tt.re.top);
		p.setTextAlign(Align.LEFT);
		c.drawText(xx, ru.left + 10f, ru.top + ((ru.bottom - ru.top + RequiredHeight) / 2), p);

		// / time
		xx = GetTimeString();
		try {
			// The point position is appended after the clock, for example "14:03:22 5/12".
			if (Running.RunningTrack != null) xx = xx + " " + String.format("%d/%d", Running.RunningTrack.cpos, Running.RunningTrack.w.size());
		} catch (Throwable E) {
		}

		tt = Func.TextSizeToFit(c, xx, p, new RectF(0f, 0f, ru.right - 10f, ru.bottom / 3));
		p.setTextSize(tt.nsz);
		RequiredHeight = (int) (tt.re.bottom - tt.re.top);
		p.setTextAlign(Align.LEFT);
		c.drawText(xx, ru.left + 10f, ru.top + Ru3 + ((ru.bottom - ru.top + RequiredHeight) / 2), p);
	}
}
