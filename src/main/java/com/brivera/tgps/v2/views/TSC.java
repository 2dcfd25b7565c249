/*
 * Draws a panel of GPS and track readings onto a canvas, either inside this view or, through the
 * static methods, into a rectangle a caller passes in. DrawTSC chooses between a one-line play
 * layout and a default three-row layout. The play layout shows the point position and the distance
 * to the current track point. The three rows show the clock, the satellites or track progress, and
 * the bearing with an optional distance to a target. Every value is read at draw time from shared
 * static state in GpsInformation, Running, MapStatics and Settings. Touching the view switches the
 * bearing between degrees and radians and redraws.
 */
package com.brivera.tgps.v2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;

public class TSC extends MyView implements OnTouchListener {
	/**
	 * Press state: 0 while a finger is down, 1 after release.
	 */
	int Touch = 1;

	public TSC(Context context, int id) {
		super(context, id);
		Touch = 1;
		// The view handles its own touches, so the bearing toggle in onTouch needs no outside
		// wiring.
		this.setOnTouchListener(this);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Passing false selects the three-row layout, and the non-null view supplies its own
		// rectangle.
		DrawTSC(canvas, this, null, false);
	}

	/**
	 * Draws nothing when there is no running track, no rectangle, or a rectangle whose right or
	 * bottom is zero.
	 */
	public static void DrawTSCForPlay(Canvas c, MyView v, RectF ru2) {
		if (Running.RunningTrack == null) return;

		RectF ru = ru2;
		// A view's rectangle takes precedence, so ru2 is used only when v is null.
		if (v != null) ru = v.GetRectF(true);
		if (ru == null) return;

		// On a wearable the rectangle object itself is stretched to cover the whole canvas.
		if (Func.IsWear(Act_Main.ThisAct)) {
			ru.right = c.getWidth();
			ru.bottom = c.getHeight();
		}

		if (ru.right == 0 || ru.bottom == 0) return;
		Paint p = new Paint();
		p.setAntiAlias(true);
		int BGC = Settings.ColorCyan;
		int FGC = Settings.FGColor;

		// With no view, meaning drawing on a caller's canvas, both colours become blue unless
		// Maps_Source_Type is 2.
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
		// The paint is in STROKE style at this point, so only a rounded outline is drawn, and
		// wearables skip it.
		if (Func.IsWear(Act_Main.ThisAct) == false) c.drawRoundRect(ru, 12f, 12f, p);

		p.setColor(FGC);
		p.setStyle(Paint.Style.FILL);
		WAYPOINT cur = GpsInformation.Current.p;

		// / get quarters
		float Ru4 = (ru.bottom - ru.top) / 4;

		p.setTextAlign(Align.LEFT);

		String xx = new String();
		WAYPOINT wyp = null;
		// cpos can reach the size of the list once the track is done, so the lookup is guarded and
		// the distance is left off, for example "12/12" instead of "5/12 - 40 m".
		if (Running.RunningTrack.cpos < Running.RunningTrack.w.size()) wyp = Running.RunningTrack.w.get(Running.RunningTrack.cpos);
		if (wyp != null) xx = String.format("%d/%d - %s", Running.RunningTrack.cpos, Running.RunningTrack.w.size(), Func.GetDistanceInString(Func.Len3D(cur, wyp, -1, 0)));
		else xx = String.format("%d/%d", Running.RunningTrack.cpos, Running.RunningTrack.w.size());

		// The text is scaled to fit the width minus 10 px and a quarter of the height, then placed
		// at top + 5 + text height so it hangs just below the top edge.
		Func.TSTF tt = Func.TextSizeToFit(c, xx, p, new RectF(0f, 0f, ru.right - 10f, ru.bottom / 4));
		p.setTextSize(tt.nsz);
		int RequiredHeight = (int) (tt.re.bottom - tt.re.top);
		c.drawText(xx, ru.left + 10f, ru.top + (0 * Ru4 + 5) + RequiredHeight, p);
	}

	/**
	 * Each of the three rows gets a third of the height.
	 */
	public static void DrawTSC(Canvas c, MyView v, RectF ru2, boolean DrawTSCForPlay) {
		if (DrawTSCForPlay) DrawTSCForPlay(c, v, ru2);
		else {
			GpsInformation gps = GpsInformation.Current;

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
			if (Func.IsWear(Act_Main.ThisAct) == false) c.drawRoundRect(ru, 12f, 12f, p);

			p.setColor(FGC);
			p.setStyle(Paint.Style.FILL);

			// / get thirds
			float Ru3 = (ru.bottom - ru.top) / 3;

			// / TIME
			String xx = TTT.GetTimeString();
			if (DrawTSCForPlay) xx = GpsInformation.Current.p.speed.ToStringForView(-1);
			Func.TSTF tt = Func.TextSizeToFit(c, xx, p, new RectF(0f, 0f, ru.right - 10f, ru.bottom / 3));
			p.setTextSize(tt.nsz);
			int RequiredHeight = (int) (tt.re.bottom - tt.re.top);
			p.setTextAlign(Align.LEFT);
			// The baseline is centred and then moved up one third: with a height of 90 and a text
			// height of 20, (90+20)/2 = 55 and 55 - 30 = 25, the middle row sits at 55 and the
			// bottom row at 85.
			c.drawText(xx, ru.left + 10f, ru.top + ((ru.bottom - ru.top + RequiredHeight) / 2 - Ru3), p);

			// / SATS
			xx = String.format("%d/%d ", gps.SatsForFix(), gps.Sats.size());

			// In wanderer mode the middle row instead shows the distance along the wandering track
			// from its first point to the point nearest the fix. The nearest point is found by 2D
			// km distance, and 99999 only serves as a starting bound.
			if (MapStatics.WandererMode && MapStatics.WanderingTrack != null) {
				int iCloser = -1;
				double distkm = 99999;
				double lenkm;
				int j;

				// / closest point of the wandering track
				WAYPOINT cur = GpsInformation.Current.p;
				for (j = 0; j < MapStatics.WanderingTrack.w.size(); j = j + 1) {
					lenkm = Func.kmLen2D(MapStatics.WanderingTrack.w.get(j), cur);
					if (lenkm < distkm) {
						{
							iCloser = j;
							distkm = lenkm;
						}
					}
				}

				double fdistkm = 0;
				// Sums DistToNextKM for points 0 through iCloser. The result is converted to
				// metres, passed through MToValue and printed without decimals.
				if (iCloser != -1) {
					if (iCloser < MapStatics.WanderingTrack.w.size()) {
						int y;
						for (y = iCloser; y >= 0; y--) {
							fdistkm = fdistkm + MapStatics.WanderingTrack.w.get(y).DistToNextKM;
						}
					}
				}

				// / m
				double d2 = fdistkm * 1000.0;
				d2 = Func.MToValue(d2, -1);
				xx = String.format("%.0f", d2);
			} else {
				// Otherwise the row shows satellites used for the fix over satellites seen,
				// followed by the total point count when RunningMethod is 1, or cpos/count in
				// other modes. With no running track it shows the accuracy instead, for example
				// "7/11 (4 m)".
				if (Running.RunningTrack != null) {
					try {
						int pointCount = Running.RunningTrack.w.size();
						if (DrawTSCForPlay) xx = new String();
						else xx = xx + " - ";
						if (Running.RunningMethod == 1) xx = xx + String.format("%d P", pointCount);
						else xx = xx + String.format("%d/%d P", Running.RunningTrack.cpos, pointCount);
					} catch (Throwable E) {
					}
				} else xx = xx + String.format("(%.0f m)", GpsInformation.Current.Accuracy);
			}
			tt = Func.TextSizeToFit(c, xx, p, new RectF(0f, 0f, ru.right - 10f, ru.bottom / 3));
			p.setTextSize(tt.nsz);
			RequiredHeight = (int) (tt.re.bottom - tt.re.top);
			p.setTextAlign(Align.LEFT);
			c.drawText(xx, ru.left + 10f, ru.top + ((ru.bottom - ru.top + RequiredHeight) / 2), p);

			// / bearing
			float B = gps.p.Bearing;
			// A bearing of exactly 0 counts as missing, and the compass value replaces it.
			if (B == 0) B = Func.CompassValue;
			// 0.017453292 is π/180, so 90° prints as "1.57r".
			if (Settings.BearingView == 1) xx = String.format("%.2fr", (double) (B * 0.017453292F));
			else xx = String.format("%.1f°", B);

			// / distance to target
			if (Running.RunningMethod == 3 && Running.LastDistanceToTargetInUnits > 0) {
				String distanceText = null;

				if (Settings.DistanceModeViewLong == 2) // / NM
				{
					distanceText = String.format("%.1f Nm", Running.LastDistanceToTargetInUnits);
				} else if (Settings.DistanceModeViewLong == 1) // / SM
				{
					distanceText = String.format("%.1f Sm", Running.LastDistanceToTargetInUnits);
				} else if (Settings.DistanceModeViewLong == 0) // / KM
				{
					if (Running.LastDistanceToTargetInUnits >= 1) distanceText = String.format("%.1f Km", Running.LastDistanceToTargetInUnits);
					else distanceText = String.format("%.1f m", Running.LastDistanceToTargetInUnits * 1000.0);
				}

				xx = xx + " - ";
				xx = xx + distanceText;
			}

			tt = Func.TextSizeToFit(c, xx, p, new RectF(0f, 0f, ru.right - 10f, ru.bottom / 3));
			p.setTextSize(tt.nsz);
			RequiredHeight = (int) (tt.re.bottom - tt.re.top);
			p.setTextAlign(Align.LEFT);
			c.drawText(xx, ru.left + 10f, ru.top + Ru3 + ((ru.bottom - ru.top + RequiredHeight) / 2), p);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event == null) return false;
		int Action = event.getAction();

		boolean handled = false;
		// Returning true on DOWN lets the view go on to receive the UP that does the toggling.
		if (Action == MotionEvent.ACTION_DOWN) {
			Touch = 0;
			handled = true;
			Func.Click(ct);
			invalidate();
		} else {
			if (Action == MotionEvent.ACTION_UP) {
				Touch = 1;
				handled = true;

				// Any value other than 0 switches to 0, so only 0 and 1 ever alternate.
				if (Settings.BearingView == 0) Settings.BearingView = 1;
				else Settings.BearingView = 0;
				invalidate();
			}
		}

		return handled;
	}
}
