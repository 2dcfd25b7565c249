/*
 * Holds the map screen's shared static state and its distance-and-area calculator. Touches on the
 * left icon strip go through CalculatorTouch, which appends points to CalculatorItems; ReCalc then
 * sums leg lengths into DistanceM, and CalculateArea prunes points via CheckCalc before a Polygon
 * fills AreaM2. The paint methods draw the strip icons, the results and the XYZ, speed and side
 * panels onto a canvas. ClearCOrW wipes the points and rebuilds the map overlays. The touch and
 * clear paths cast ThisAct to Act_Map.
 */
package com.brivera.tgps.v2.acts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.Polygon;
import com.brivera.tgps.v2.views.Speed;
import com.brivera.tgps.v2.views.TSC;
import com.brivera.tgps.v2.views.TTT;
import com.brivera.tgps.v2.views.XYZ;

import java.util.ArrayList;
import java.util.List;

public class MapStatics {
	static int WandererWasBefore1;
	static int WandererWasBefore2;
	static int MapDownCounter = 0;

	// MAPS
	public static boolean FirstMapOpen = true;
	public static WAYPOINT Zoom_WU = null;
	public static TRACK Zoom_TU = null;
	public static boolean RotateOnCompass = false; // Map Rotate
	public static boolean View_XYZ = true;
	public static boolean View_Speed = true;
	public static boolean View_Wyps = true;
	public static boolean View_Wifis = false;
	public static boolean View_Contacts = false;
	public static boolean View_Traffic = false;
	public static boolean View_StreetView = false;
	public static boolean Moving = true;
	/**
	 * Set to the map activity; with null, every icon touch is still consumed but nothing happens.
	 */
	public static Activity ThisAct = null;

	public static ArrayList<TRACK> TracksInMap = new ArrayList<TRACK>(0);
	public static ArrayList<WAYPOINT> PoisInMap = new ArrayList<WAYPOINT>(0);
	public static ArrayList<WAYPOINT> CapturingWaypoints = new ArrayList<WAYPOINT>(0);
	public static TRACK CapturingTrack = new TRACK();

	public static WAYPOINT PursuitPoint = new WAYPOINT();

	// Calculator and wanderer state
	public static boolean CalculatorMode = false;
	public static boolean WandererMode = false;
	public static boolean WandererModeNextClear = false;
	public static TRACK WanderingTrack = new TRACK();

	// Function to handle calculator touch
	// X and Y in screen coords
	public static boolean CalculatorTouch(MotionEvent e, MotionEvent RotatedE) {
		int action = e.getAction();
		// Raw screen coordinates are tested against fixed pixel bands in the left 64 px strip: y
		// 0..64, 100..200 and 230..300. These match where PaintTheCalculatorIcons draws the
		// bitmaps. Touches between the bands, such as y 80 or 210, fall through to false.
		double xx = e.getX();
		double yy = e.getY();

		if (action != MotionEvent.ACTION_DOWN) {
			// Only ACTION_DOWN is handled
			return false;
		} else {
			// GO icons
			if (xx <= 64 && yy >= 0 && yy <= 64) {
				// GO
				if (ThisAct != null) {
					Act_Map m = (Act_Map) ThisAct;
					Func.ClickForce(ThisAct);
					// A zero longitude or latitude is treated as no fix, so the map is not moved
					// but the touch is still consumed.
					if (GpsInformation.Current.p.x == 0 || GpsInformation.Current.p.y == 0) {
					} else {
						m.GoTo(GpsInformation.Current.p.x, GpsInformation.Current.p.y);
					}
				}
				return true;
			}

			// Clear dialog
			if (xx <= 64 && yy >= 230 && yy <= 300) {
				// Delete all after confirmation
				if (ThisAct != null) {
					Act_Map m = (Act_Map) ThisAct;
					Func.ClickForce(ThisAct);

					String question = String.format("%s?", ThisAct.getString(R.string.delete));

					// LET`S ALERT!
					Func.Alert(ThisAct, Act_Main.ttitle, question, true, true, null, new Func.AlertResponse(ThisAct) {
						@Override
						public void Answer(String z) {
							// In wanderer mode the confirmed clear only raises
							// WandererModeNextClear instead of clearing at once; otherwise
							// ClearCOrW runs immediately.
							if (MapStatics.WandererMode) {
								MapStatics.WandererModeNextClear = true;
							} else {
								MapStatics.ClearCOrW();
							}
						}
					}, null);
				}
				return true;
			}

			// Add icon
			if (xx <= 64 && yy >= 100 && yy <= 200) {
				// ADD!
				if (ThisAct != null) {
					Act_Map m = (Act_Map) ThisAct;
					Func.CaptureClick(ThisAct);

					if (WandererMode) {
						// MY WPY
						if (ThisAct != null) {
							// Same no-fix guard as the GO icon: a zero coordinate adds nothing.
							if (GpsInformation.Current.p.x == 0 || GpsInformation.Current.p.y == 0) {
								return true;
							}
							// The position goes both into the calculator list and onto the map
							// through AddWaypoint, as two separately constructed WAYPOINT objects.
							CalculatorItems.add(new WAYPOINT(GpsInformation.Current.p));
							View v = ThisAct.findViewById(Settings.MAP_ID);
							m.AddWaypoint(new WAYPOINT(GpsInformation.Current.p), 16, true);

							if (v != null) {
								v.invalidate();
							}
						}
					} else {
						// CENTER
						MapView mv = (MapView) ThisAct.findViewById(Settings.MAP_ID);

						// GO!
						if (mv != null) {
							GeoPoint po = mv.getMapCenter();
							if (po != null) {
								WAYPOINT wy = new WAYPOINT();
								// E6 microdegrees divided by 1E6 give decimal degrees, for example
								// 47123456 becomes 47.123456. x holds longitude and y latitude.
								wy.x = po.getLongitudeE6() / 1E6;
								wy.y = po.getLatitudeE6() / 1E6;
								wy.z = 0f;
								CalculatorItems.add(wy);

								List<Overlay> listOfOverlays = mv.getOverlays();
								// Overlays are rebuilt in order: the calculator overlay, one
								// waypoint per stored point, then the center label last.
								listOfOverlays.clear();
								listOfOverlays.add(new Act_Map.MapOverlayCalculator());
								for (int i = 0; i < CalculatorItems.size(); i++) {
									m.AddWaypoint(CalculatorItems.get(i), 16, false);
								}
								listOfOverlays.add(new Act_Map.MapOverlayCalculatorCenter()); // add CENTER label
								// ReCalc runs after the list changes so DistanceM and AreaM2 match
								// the new points before invalidate redraws.
								ReCalc();

								// force map update
								mv.invalidate();
							}
						}
					}
				}
				return true;
			}
		} // is DOWN

		return false;
	}

	public static void ReCalc() {
		int i;
		// Distance is the open path, not a closed ring: for points A, B, C it adds AB and BC but
		// not CA, each kmLen2D leg times 1000. With fewer than two points DistanceM is reset to 0
		// but AreaM2 keeps its previous value.
		DistanceM = 0;

		int cs = CalculatorItems.size();
		if (cs >= 2) {
			for (i = 0; i < cs - 1; i++) {
				WAYPOINT w1 = CalculatorItems.get(i);
				WAYPOINT w2 = CalculatorItems.get(i + 1);
				DistanceM += (Func.kmLen2D(w1, w2) * 1000);
			}

			CalculateArea();
		} else {
			return;
		}
	}

	// Function to check for non-convex and remove it
	// Returns the summed triangle areas from point 0, if dst != null
	public static float CheckCalc(double[] dst) {
		// Each point i gets an angle sum over selected index pairs (y, z), with y < z and neither
		// equal to i. A point whose sum reaches just under 2π is removed, and the check restarts
		// on the shorter list with dst null, so after any removal the result is 0.
		float areaSum = 0;

		// Check all to be Convex
		int nChecks = CalculatorItems.size();
		// CalculateArea passes an array, so three points are still checked there.
		if (nChecks <= 3 && dst == null) {
			return 0; // no area yet
		}

		int i, y, z;
		for (i = 0; i < nChecks; i++) {
			WAYPOINT pI = new WAYPOINT(CalculatorItems.get(i));
			double AngleSum = 0;

			for (y = 0; y < nChecks; y++) {
				WAYPOINT pY = new WAYPOINT(CalculatorItems.get(y));

				// Tracing the skip rules for four points: with i = 0 only pairs (1,2) and (2,3)
				// survive, a fan of triangles from point 0. With i = 1 the pairs (0,2), (0,3) and
				// (2,3) survive.
				for (z = 0; z < nChecks; z++) {
					// PointA==PointJ
					if (i == y || i == z) {
						continue;
					}

					// PointB==PointJ
					if (z == y) {
						continue;
					}

					// A<B
					if (z < y) {
						continue;
					}

					// Middle...
					if (z - y > 1 && (Math.abs(z - y) != (nChecks - 1))) {
						// not , Last and last, have
						if (!(z == (nChecks - 1) && y == 0) && !(z == (nChecks - 2) && y == 0 && i == (nChecks - 1))) {
							// not A B C(a) - size=3
							if (!(z - y <= 2 && (z >= i && i >= y))) {
								continue;
							}
						}
					}

					WAYPOINT pZ = new WAYPOINT(CalculatorItems.get(z));

					double A = Func.AngleFrom3(pZ, pI, pY);
					AngleSum += A;

					// HEIGHT! A*B*sin(y)
					if (i == 0 && dst != null) {
						// Half of dst[y]·dst[z]·sin(A), with the distances measured from point 0,
						// so only i == 0 contributes. For example, sides 3 and 4 at a right angle
						// give 6.
						double B = dst[z];
						double height = Math.sin(A) * (dst[y]);
						areaSum += B * height / 2;
					}
				}
			}

			// remove Convex?
			if (AngleSum >= 6.283f) {
				// The method returns straight after removing, so the loop never continues over
				// shifted indices; the recursive call rescans from index 0.
				CalculatorItems.remove(i);
				return CheckCalc(null);
			}
		} // i

		return areaSum;
	}

	// Calculates area of Non-Convex(Convex) quadragon from points
	public static void CalculateArea() {
		// Reset first, so fewer than three points leave AreaM2 at 0.
		AreaM2 = 0;

		int cs = CalculatorItems.size();
		if (cs >= 3) {
			// Lengths
			double[] distances = new double[cs];
			int i;

			for (i = 1; i < cs; i++) {
				// distances[0] stays 0, the first point's distance to itself.
				distances[i] = Func.PointLen2D(CalculatorItems.get(0), CalculatorItems.get(i));
			}

			// Now check for convex
			// NEW SCENARIO TO WORK WITH NON-CONVEX QUADRAGONS!
			CheckCalc(distances);
			// The triangle sum returned by CheckCalc is not used; AreaM2 comes from the Polygon
			// over whatever points survived pruning.
			AreaM2 = CalculateAreaX();
		}
	}

	// Polygon area of the calculator points
	public static double CalculateAreaX() {
		Polygon p = new Polygon(CalculatorItems);
		return p.area();
	}

	// Calculator button bitmaps
	public static Bitmap CalcButton_GpsGo = null;
	public static Bitmap CalcButton_Add = null;
	public static Bitmap CalcButton_Clear = null;
	public static Bitmap CalcButton_Target = null;

	// Calculator variables
	public static ArrayList<WAYPOINT> CalculatorItems = new ArrayList<WAYPOINT>(0);

	public static double DistanceM = 0;
	public static double AreaM2 = 0;

	// Clear calculator items and wandering track
	public static void ClearCOrW() {
		// Calculator points and wandering track points are emptied together, whichever mode is on.
		CalculatorItems.clear();
		WanderingTrack.w.clear();

		if (ThisAct != null) {
			Act_Map m = (Act_Map) ThisAct;

			// Maps_Source_Type 1 selects the osmdroid MapView and 0 the Google MapView. Any other
			// value leaves overlays untouched but still re-adds waypoints and tracks.
			if (Settings.Maps_Source_Type == 1) {
				org.osmdroid.views.MapView mv = (org.osmdroid.views.MapView) ThisAct.findViewById(Settings.MAP_ID);

				if (mv != null) {
					mv.getOverlays().clear();
					mv.getOverlays().add(new Act_Map.MapOverlayCalculatorCenterOSM(m)); // add CENTER label
					mv.invalidate();
				}
			} else if (Settings.Maps_Source_Type == 0) {
				MapView v = (MapView) ThisAct.findViewById(Settings.MAP_ID);

				if (v != null) {
					v.getOverlays().clear();
					v.getOverlays().add(new Act_Map.MapOverlayCalculatorCenter()); // add CENTER label
					v.invalidate();
				}
			}

			// After the overlays are reduced to the center label, the saved waypoints and tracks
			// are drawn again.
			m.AddAllWaypoints(true, false);
			m.AddAllTracks();
		}
	}

	// Calculator distance and area
	public static void PaintCalculatorResults(Canvas canvas, RectF re) {
		// At least two points are needed, the same minimum ReCalc needs for a distance.
		if (CalculatorItems.size() <= 1) {
			return;
		}

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.BLUE);
		p.setStyle(Paint.Style.STROKE);
		p.setTextSize(25);
		p.setTextAlign(Paint.Align.LEFT);

		String t;
		// Five decimals, for example 1234.5 prints as "D: 1234.50000 m"; the area line sits 38 px
		// below it.
		t = String.format("D: %.5f m", MapStatics.DistanceM);
		canvas.drawText(t, re.left + 2, re.top + 2, p);

		t = String.format("A: %.5f m^2", MapStatics.AreaM2);
		canvas.drawText(t, re.left + 2, re.top + 40, p);
	}


	// Paint calculater buttons
	public static void PaintTheCalculatorIcons(Canvas c) {
		if (CalculatorMode || WandererMode) {
			int wi = c.getWidth();
			int he = c.getHeight();

			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(Settings.FGColor);
			p.setStyle(Paint.Style.STROKE);
			p.setTextSize(20);

			// GpsGo
			if (CalcButton_GpsGo != null) {
				// Positions x 5 and y 5, 100, 230 put each icon inside the touch band
				// CalculatorTouch tests for it.
				c.drawBitmap(CalcButton_GpsGo, 5, 5, p);
			}

			// Add
			if (CalcButton_Add != null) {
				c.drawBitmap(CalcButton_Add, 5, 100, p);
			}

			// Clear
			if (CalcButton_Clear != null) {
				c.drawBitmap(CalcButton_Clear, 5, 230, p);
			}

			// GPS Target
			if (CalcButton_Target != null) {
				int cex = (c.getWidth() / 2);
				int cey = (c.getHeight() / 2);
				int iconLeft = cex - 32; // W/2
				int iconTop = cey - 32; // H/2

				// Coordinates of the map center
				// ADOPT TO OSM AND GOOGLE MAPS!
				if (ThisAct != null && !WandererMode) {
					if (Settings.Maps_Source_Type == 1) {
						org.osmdroid.views.MapView mv = (org.osmdroid.views.MapView) ThisAct.findViewById(Settings.MAP_ID);
						if (mv != null) {
							// The screen center pixel is projected to a geo point, and its text is
							// drawn 100 px below the center.
							org.osmdroid.util.GeoPoint po = (org.osmdroid.util.GeoPoint) mv.getProjection().fromPixels(cex, cey);
							if (po != null) {
								WAYPOINT wy = new WAYPOINT();
								wy.x = po.getLongitudeE6() / 1E6;
								wy.y = po.getLatitudeE6() / 1E6;
								wy.z = 0f;
								String str = wy.ToString(false, true, ' ');
								if (str != null) {
									p.setTextAlign(Paint.Align.CENTER);
									p.setTextSize(30);
									p.setColor(Color.BLUE);
									c.drawText(str, cex, cey + 100, p);
								}
							}
						}
					} else if (Settings.Maps_Source_Type == 0) {
						MapView mv = (MapView) ThisAct.findViewById(Settings.MAP_ID);
						if (mv != null) {
							GeoPoint po = mv.getProjection().fromPixels(cex, cey);
							if (po != null) {
								WAYPOINT wy = new WAYPOINT();
								wy.x = po.getLongitudeE6() / 1E6;
								wy.y = po.getLatitudeE6() / 1E6;
								wy.z = 0f;
								String str = wy.ToString(false, true, ' ');
								if (str != null) {
									p.setTextAlign(Paint.Align.CENTER);
									p.setTextSize(30);
									p.setColor(Color.BLUE);
									c.drawText(str, cex, cey + 100, p);
								}
							}
						}
					}
				}
			}
		} // Calculator mode
	}

	public static void PaintTheXYZ(Context ct, Canvas canvas) {
		RectF re = new RectF();
		int wi = canvas.getWidth();
		int he = canvas.getHeight();

		// Portrait example 480x800: the XYZ box spans x 5..235 and y 560..770. The second panel
		// then spans x 245..475 with the same top and bottom.
		if (he > wi) {
			re.left = 5;
			re.right = (wi / 2 - 5);
			re.top = (he - wi / 2);
			re.bottom = (he - 30);
			XYZ.DrawXYZ(ct, canvas, null, re);

			// XY
			re.right = wi - 5;
			re.left = wi / 2 + 5;
			if (CalculatorMode) {
				PaintCalculatorResults(canvas, re);
			} else if (Running.RunningMethod == 3) {
				TTT.DrawTTT(canvas, null, re);
			} else {
				TSC.DrawTSC(canvas, null, re, false);
			}
		} else {
			// Land
			re.top = he / 2;
			re.bottom = (he - 30);
			re.left = 5;
			re.right = (he / 2 - 5);
			XYZ.DrawXYZ(ct, canvas, null, re);

			// XY
			re.top = 5;
			re.bottom = (he / 2 - 30);
			if (CalculatorMode) {
				PaintCalculatorResults(canvas, re);
			} else if (Running.RunningMethod == 3) {
				TTT.DrawTTT(canvas, null, re);
			} else {
				// The last TSC argument is true only in landscape.
				TSC.DrawTSC(canvas, null, re, true);
			}
		}
	}

	// Speed in the top right half
	public static void PaintTheSpeed(Canvas canvas) {
		// Hidden in calculator mode. On a 480-wide canvas the box spans x 245..480 and y 5..55.
		if (!CalculatorMode) {
			RectF re = new RectF();
			int wi = canvas.getWidth();
			re.left = wi / 2 + 5;
			re.right = wi;
			re.top = 5;
			re.bottom = 55;

			Speed.DrawSpeed(canvas, null, re);
		}
	}
}
