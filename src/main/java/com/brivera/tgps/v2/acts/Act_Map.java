/*
 * Shows GPS data on one of three map engines chosen by Settings.Maps_Source_Type: 0 for the Google
 * Maps view, 1 for the osmdroid view and 2 for the app's own MyMap, each looked up under
 * Settings.MAP_ID inside a MapLayout. Displayed content is rebuilt through ReloadViews, which
 * clears the view's overlay list and re-adds track, waypoint, offline-map and calculator overlays
 * in a fixed order from static state held in MapStatics, Running, GpsInformation and Settings. The
 * nested overlay classes project stored longitude/latitude pairs to pixels on every draw. Menu
 * choices change that shared state and then either rebuild the overlays or store a setting and
 * restart the map through Func.StartMap before finishing. Position changes come in through
 * UpdateFromLocation and WanderingChange, which recenter, rotate and grow the wandering track.
 */
package com.brivera.tgps.v2.acts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;

import com.google.android.maps.MapActivity;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.internet.Act_Pursuit;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.GoogleDirections;
import com.brivera.tgps.v2.util.MapLayout;
import com.brivera.tgps.v2.util.OfflineMaps;
import com.brivera.tgps.v2.views.MyMap;
import com.brivera.tgps.v2.views.MyMapUnrotated;
import com.brivera.xml.XML;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

/**
 * Coordinates are doubles throughout, with x as longitude and y as latitude. Google points are
 * built from them as integer microdegrees with latitude first, and osmdroid points also take
 * latitude first.
 */
public class Act_Map extends MapActivity {

    /**
     * The MapLayout set as content view in onCreate; the map view itself is found by ID inside it.
     */
    public MapLayout rl = null;
    /**
     * Item IDs of the osmdroid tile-source submenu. Index 0 is the default entry and index i+1 is
     * tile source i; onOptionsItemSelected stores the matching index as
     * Settings.Maps_Source_OSubType. It is null until the menu is prepared with source type 1, and
     * it is reset after a choice.
     */
    int[] OsmIDS = null;

    public long xmsdb1 = 0;
    public long xmsdb2 = 0;

    /**
     * Leaving the screen drops the activity from Act_Main.CurrentActivity and resets the
     * calculator, wanderer and compass-rotation flags, so these modes last for one visit only and
     * must be set again before the next start.
     */
    @Override
    public void onPause() {
        Act_Main.CurrentActivity = null;

        MyMap.pSize.x = 0;
        MyMap.pSize.y = 0;

        MapStatics.CalculatorMode = false;
        boolean wasWandererMode = MapStatics.WandererMode;
        MapStatics.WandererMode = false;
        MapStatics.WandererModeNextClear = false;
        MapStatics.RotateOnCompass = false;

        // This is the same call the rotate-off menu items make when compass rotation ends, and it
        // runs only when Settings.Misc_NoUseInternalCompass is 1.
        if (Settings.Misc_NoUseInternalCompass == 1) Func.OrSensorGet(false, true);

        super.onPause();
    }

    @Override
    public void onResume() {
        // The static calculator overlays draw only while MapStatics.ThisAct is non-null, and the
        // back key clears it, so it is restored here before the map redraws.
        MapStatics.ThisAct = this;

        super.onResume();

        final View mv = findViewById(Settings.MAP_ID);
        if (mv != null) {
            // The listener records touches so that UpdateFromLocation stops following the fix
            // while the user pans. ACTION_DOWN sets the counter to -1, which never recenters.
            // ACTION_UP sets it to 5, and UpdateFromLocation counts that down before it follows
            // again. Move events leave the counter unchanged.
            mv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        MapStatics.MapDownCounter = -1;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MapStatics.MapDownCounter = 5;
                    }
                    // The event still goes to the map view's own handler, so panning and the
                    // built-in zoom keep working.
                    return mv.onTouchEvent(event);
                }
            });
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Both keys give click feedback, and super.onKeyDown still runs, so back goes on to close
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Func.Click(this);
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Func.Click(this);
            // With ThisAct cleared, the static calculator overlays return without drawing while
            // the activity closes.
            MapStatics.ThisAct = null;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Centers the map at once, without animation, on longitude x and latitude y, and is used to
     * follow the fix. A value of exactly 0 in either coordinate counts as no position and is
     * ignored. For example, x 13.405 and y 52.52 give LatE6 52520000 and LonE6 13405000 for the
     * Google view. osmdroid gets GeoPoint(52.52, 13.405), and MyMap gets SetCenter(x, y) in its
     * own order.
     */
    public void QuickGoTo(double x, double y) {
        if ((x != 0) && (y != 0)) {
            // The cast truncates toward zero, so digits past the sixth decimal are dropped.
            int LatE6 = (int) (y * 1000000);
            int LonE6 = (int) (x * 1000000);
            if (Settings.Maps_Source_Type == 2) {
                MyMap mv = (MyMap) findViewById(Settings.MAP_ID);
                if (mv != null) {
                    mv.SetCenter(x, y);
                }
            } else
            if (Settings.Maps_Source_Type == 1) {
                MapView mv = (MapView) findViewById(Settings.MAP_ID);
                if (mv != null) {
                    MapController mc = mv.getController();
                    mc.setCenter(new GeoPoint(y, x));
                }
            } else if (Settings.Maps_Source_Type == 0) {
                com.google.android.maps.MapView mv = (com.google.android.maps.MapView) findViewById(Settings.MAP_ID);
                if (mv != null) {
                    com.google.android.maps.MapController mc = mv.getController();
                    mc.setCenter(new com.google.android.maps.GeoPoint(LatE6, LonE6));
                }
            }
        }
    }

    /**
     * Works like QuickGoTo, but the Google and osmdroid views animate to the point while MyMap is
     * still centered at once. It is used for deliberate jumps: the center menu item and the
     * one-shot zoom requests in ReloadViews.
     */
    public void GoTo(double x, double y) {
        if ((x != 0) && (y != 0)) {
            int LatE6 = (int) (y * 1000000);
            int LonE6 = (int) (x * 1000000);
            if (Settings.Maps_Source_Type == 2) {
                MyMap mv = (MyMap) findViewById(Settings.MAP_ID);
                if (mv != null) {
                    mv.SetCenter(x, y);
                }
            } else
            if (Settings.Maps_Source_Type == 1) {
                MapView mv = (MapView) findViewById(Settings.MAP_ID);
                if (mv != null) {
                    MapController mc = mv.getController();
                    mc.animateTo(new GeoPoint(y, x));
                }
            } else
            if (Settings.Maps_Source_Type == 0) {
                com.google.android.maps.MapView mv = (com.google.android.maps.MapView) findViewById(Settings.MAP_ID);
                if (mv != null) {
                    com.google.android.maps.MapController mc = mv.getController();
                    mc.animateTo(new com.google.android.maps.GeoPoint(LatE6, LonE6));
                }
            }
        }
    }


    /**
     * Rebuilds the overlays for calculator and wanderer mode. For the Google and osmdroid views it
     * enables clicks, shows the zoom controls unless wandering, centers on the fix, sets zoom 16
     * and replaces every overlay with the calculator centre overlay. Tracks, waypoints and
     * calculator items are added afterwards, so they draw above it. The Google view gets no centre
     * overlay in wanderer mode, while osmdroid gets one in both modes.
     */
    public void ReloadViewsCalculator() {

        if (Settings.Maps_Source_Type == 0) {
            com.google.android.maps.MapView mv = (com.google.android.maps.MapView) findViewById(Settings.MAP_ID);
            if (mv != null) {
                if (!MapStatics.WandererMode) mv.setBuiltInZoomControls(true);
                mv.setClickable(true);
                com.google.android.maps.MapController mc = mv.getController();

                // Without a fix, either coordinate 0, the map keeps its current centre but is
                // still set to zoom 16.
                if ((GpsInformation.Current.p.x != 0) && (GpsInformation.Current.p.y != 0)) QuickGoTo(GpsInformation.Current.p.x,
                                                                                                      GpsInformation.Current.p.y);

                mc.setZoom(16);

                List<Overlay> listOfOverlays = mv.getOverlays();
                listOfOverlays.clear();
                if (!MapStatics.WandererMode) listOfOverlays.add(new MapOverlayCalculatorCenter());
            }
        }
        else if (Settings.Maps_Source_Type == 1) {
            MapView mv = (MapView) findViewById(Settings.MAP_ID);
            if (mv != null) {
                if (!MapStatics.WandererMode) mv.setBuiltInZoomControls(true);
                mv.setClickable(true);
                MapController mc = mv.getController();

                if ((GpsInformation.Current.p.x != 0) && (GpsInformation.Current.p.y != 0)) QuickGoTo(GpsInformation.Current.p.x,
                                                                                                      GpsInformation.Current.p.y);

                mc.setZoom(16);

                List<org.osmdroid.views.overlay.Overlay> listOfOverlays = mv.getOverlays();
                listOfOverlays.clear();

                // Passes MapStatics.ThisAct as the overlay's context; onCreate sets it before it
                // calls ReloadViews.
                listOfOverlays.add(new MapOverlayCalculatorCenterOSM(MapStatics.ThisAct));
            }
        }

        // These add overlays only for source types 0 and 1, and calculator mode has already forced
        // type 0 in onCreate.
        AddAllTracks();
        AddAllWaypoints(MapStatics.View_Wyps, MapStatics.View_Wifis);

        // Each calculator item is drawn with marker size 16, which overrides
        // Settings.Maps_MarkerSize.
        for (int i = 0; i < MapStatics.CalculatorItems.size(); i++) {
            AddWaypoint(MapStatics.CalculatorItems.get(i), 16, false);
        }
    }


    /**
     * This is the rebuild entry point that menu handlers and capture callbacks call after they
     * change shared state. Outside calculator and wanderer mode it empties the overlay list of the
     * Google or osmdroid view and re-adds each layer. For MyMap, type 2, no list is cleared here.
     */
    public void ReloadViews() {

        if ((!MapStatics.CalculatorMode) && (!MapStatics.WandererMode)) {
            if (Settings.Maps_Source_Type == 0) {
                com.google.android.maps.MapView mv = (com.google.android.maps.MapView) findViewById(Settings.MAP_ID);
                if (mv != null) {
                    List<Overlay> listOfOverlays = mv.getOverlays();
                    listOfOverlays.clear();
                }
            } else if (Settings.Maps_Source_Type == 1) {
                MapView mv = (MapView) findViewById(Settings.MAP_ID);
                if (mv != null) {
                    List<org.osmdroid.views.overlay.Overlay> listOfOverlays = mv.getOverlays();
                    listOfOverlays.clear();
                }
            }

            // Offline map images are added first, so they lie beneath all later overlays, which
            // draw in list order. Subtype 3 of the Google source selects them.
            if (Settings.Maps_Source_GSubType == 3) AddOfflineMaps();

            // The layer order from bottom to top is tracks, contacts, waypoints with the current
            // position, POIs and the capture in progress.
            AddAllTracks();
            if (MapStatics.View_Contacts) AddAllContacts();
            AddAllWaypoints(MapStatics.View_Wyps, MapStatics.View_Wifis);
            AddAllPois();
            AddCapturingItems();

            // Zoom_TU and Zoom_WU are one-shot requests: a track zooms to its first point and a
            // waypoint zooms to itself, both at level 10. If both are set, the waypoint is applied
            // last and wins. Both are cleared afterwards, so later reloads keep the user's view.
            if ((MapStatics.Zoom_TU != null) && (MapStatics.Zoom_TU.w.size() > 0)) {
                WAYPOINT wu = MapStatics.Zoom_TU.w.get(0);
                GoTo(wu.x, wu.y);
                SetZoom(10);
            }
            if (MapStatics.Zoom_WU != null) {
                GoTo(MapStatics.Zoom_WU.x, MapStatics.Zoom_WU.y);
                SetZoom(10);
            }

            MapStatics.Zoom_WU = null;
            MapStatics.Zoom_TU = null;

            // Invalidating draws the new overlay list at once, without waiting for the map to
            // move.
            if (Settings.Maps_Source_Type == 1) {
                MapView mv = (MapView) findViewById(Settings.MAP_ID);
                if (mv != null) mv.invalidate();
            } else
            if (Settings.Maps_Source_Type == 0) {
                com.google.android.maps.MapView mv = (com.google.android.maps.MapView) findViewById(Settings.MAP_ID);
                if (mv != null) mv.invalidate();
            }
        }
        else  {
            ReloadViewsCalculator();
        }
    }


    /**
     * The mode flags are read before the layout exists, so callers must set CalculatorMode or
     * WandererMode before starting the activity. Calculator mode writes the Google source and
     * subtype 0 into Settings, and these static values stay changed after this screen closes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (MapStatics.CalculatorMode) {
            Settings.Maps_Source_Type = 0;
            Settings.Maps_Source_GSubType = 0;
            MyMapUnrotated.CreateBitmaps(this);
        }
        // The unrotated map's bitmaps are created for both calculator and wanderer mode before any
        // overlay can draw.
        if (MapStatics.WandererMode)  MyMapUnrotated.CreateBitmaps(this);

        // ThisAct is set before ReloadViews, because the osmdroid calculator overlay receives it
        // as its context.
        MapStatics.ThisAct = this;

        Func.Localize(this);
        Func.SetFull(this, false);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.mb0_3));

        // Every start resets the layer toggles: waypoints, coordinates and speed are shown, Wi-Fi
        // networks, contacts, traffic and Street View are hidden, and following the fix is on.
        MapStatics.View_Traffic = false;
        MapStatics.View_StreetView = false;
        MapStatics.View_Wyps = true;
        MapStatics.Moving = true;
        MapStatics.View_Wifis = false;
        MapStatics.View_Contacts = false;
        MapStatics.View_XYZ = true;
        MapStatics.View_Speed = true;


        // setContentView must come before ReloadViews, which finds the map view by
        // Settings.MAP_ID.
        rl = new MapLayout(this);
        setContentView(rl);
        ReloadViews();

        // Wanderer mode turns on compass rotation and starts the sensor with
        // Func.OrSensorGet(true, true), as the rotate-on-compass menu item does; onPause turns it
        // off again.
        if (MapStatics.WandererMode && (!MapStatics.RotateOnCompass)) {
            MapStatics.RotateOnCompass = true;
            Func.OrSensorGet(true, true);

            View v = findViewById(Settings.MAP_ID);
            if (v != null) v.invalidate();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * MapActivity requires this method; it reports a route whenever stored tracks are on the map
     * or a track is running.
     */
    protected boolean isRouteDisplayed() {
        return ((!MapStatics.TracksInMap.isEmpty()) || (Running.RunningTrack != null));
    }

    /**
     * Passes zoom level g to whichever view type is active, and does nothing if that view is not
     * found.
     */
    public void SetZoom(int g) {
        if (Settings.Maps_Source_Type == 2) {
            MyMap mv = (MyMap) findViewById(Settings.MAP_ID);
            if (mv != null) {
                mv.SetZoom(g);
            }
        } else
        if (Settings.Maps_Source_Type == 1) {
            MapView mv = (MapView) findViewById(Settings.MAP_ID);
            {
                if (mv != null) {
                    MapController mc = mv.getController();
                    mc.setZoom(g);
                }
            }
        } else if (Settings.Maps_Source_Type == 0) {
            com.google.android.maps.MapView mv = (com.google.android.maps.MapView) findViewById(Settings.MAP_ID);
            if (mv != null) {
                com.google.android.maps.MapController mc = mv.getController();
                mc.setZoom(g);
            }
        }
    }


    /**
     * A Google overlay that joins MapStatics.CalculatorItems in list order into one path, fills it
     * translucent and outlines it in red. As a static nested class, it reaches the activity
     * through MapStatics.ThisAct rather than through an outer instance.
     */
    public static class MapOverlayCalculator extends Overlay {
        private int color = Color.RED;
        private int width = 2;

        @Override
        public boolean draw(Canvas canvas, com.google.android.maps.MapView mapView, boolean shadow, long when) {
            // ThisAct is null after the back key, and drawing stops then.
            if (MapStatics.ThisAct == null) return false;

            // The Google view calls draw twice per frame, first with shadow true. That pass goes
            // to the base class, so the shape is painted only once.
            if (shadow) return super.draw(canvas, mapView, shadow, when);

            com.google.android.maps.MapView mv = (com.google.android.maps.MapView) MapStatics.ThisAct.findViewById(Settings.MAP_ID);
            if (mv == null) return false;
            super.draw(canvas, mapView, shadow);

            Paint mPaint = new Paint();
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(width);

            try {
                Path p = new Path();
                // The loop stops before the last index and reads item i+1, so fewer than two items
                // add nothing to the path. Item 0 is projected once to start the path, and each
                // later item adds one lineTo. For example, items A, B and C give moveTo(A),
                // lineTo(B), lineTo(C). A null item skips each iteration that reads it.
                for (int i = 0; i < MapStatics.CalculatorItems.size() - 1; i++) {
                    WAYPOINT wy = MapStatics.CalculatorItems.get(i);
                    if (wy != null) {
                        WAYPOINT wy2 = MapStatics.CalculatorItems.get(i + 1);
                        if (wy2 != null) {
                            Point p2 = new Point();
                            mv.getProjection().toPixels(new com.google.android.maps.GeoPoint((int) (wy2.y * 1000000), (int) (wy2.x * 1000000)), p2);
                            if (i == 0) {
                                Point p1 = new Point();
                                mv.getProjection().toPixels(new com.google.android.maps.GeoPoint((int) (wy.y * 1000000), (int) (wy.x * 1000000)), p1);
                                p.moveTo(p1.x, p1.y);
                            }
                            p.lineTo(p2.x, p2.y);
                        }
                    }
                }
                mPaint.setStyle(Paint.Style.FILL);
                // Keeps the RGB of color and sets alpha to 0x30 (48 of 255, about 19 %); Color.RED
                // 0xFFFF0000 becomes 0x30FF0000. The fill closes the path implicitly, so it covers
                // the polygon the points make.
                int fillColor = (color & 0x00FFFFFF) | 0x30000000;
                mPaint.setColor(fillColor);
                canvas.drawPath(p, mPaint);

                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(color);
                // The outline goes over the fill in the full colour and width 2.
                canvas.drawPath(p, mPaint);
            } catch (Throwable ignored) {
            }
            // Returning false asks the Google view for no further animation frames.
            return false;
        }
    }

    /**
     * The osmdroid counterpart of MapOverlayCalculator, drawing the same path from CalculatorItems
     * with the same translucent fill and red outline.
     */
    public static class MapOverlayCalculatorOSM extends org.osmdroid.views.overlay.Overlay {

        private int color = Color.RED;
        private int width = 2;

        public MapOverlayCalculatorOSM(Context ct) {
            super(ct);
        }

        @Override
        protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
            if (MapStatics.ThisAct == null) return;

            MapView mv = (MapView) MapStatics.ThisAct.findViewById(Settings.MAP_ID);
            if (mv == null) return;

            Paint mPaint = new Paint();
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(width);

            // An exception while projecting or drawing is swallowed, and the shape is skipped for
            // that frame.
            try {
                Path p = new Path();
                for (int i = 0; i < MapStatics.CalculatorItems.size() - 1; i++) {
                    WAYPOINT wy = MapStatics.CalculatorItems.get(i);
                    if (wy != null) {
                        WAYPOINT wy2 = MapStatics.CalculatorItems.get(i + 1);
                        if (wy2 != null) {
                            Point p2 = new Point();
                            mv.getProjection().toPixels(new GeoPoint((int) (wy2.y * 1000000), (int) (wy2.x * 1000000)), p2);
                            if (i == 0) {
                                Point p1 = new Point();
                                mv.getProjection().toPixels(new GeoPoint((int) (wy.y * 1000000), (int) (wy.x * 1000000)), p1);
                                p.moveTo(p1.x, p1.y);
                            }
                            p.lineTo(p2.x, p2.y);
                        }
                    }
                }
                mPaint.setStyle(Paint.Style.FILL);
                int fillColor = (color & 0x00FFFFFF) | 0x30000000;
                mPaint.setColor(fillColor);
                canvas.drawPath(p, mPaint);

                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(color);
                canvas.drawPath(p, mPaint);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A Google overlay used in calculator mode. It paints the calculator icons and results through
     * MapStatics, then draws the target bitmap over the current map centre.
     */
    public static class MapOverlayCalculatorCenter extends Overlay {

        @Override
        public boolean draw(Canvas canvas, com.google.android.maps.MapView mapView, boolean shadow, long when) {
            if (MapStatics.ThisAct == null) return false;

            if (shadow) return super.draw(canvas, mapView, shadow, when);

            com.google.android.maps.MapView mv = (com.google.android.maps.MapView) MapStatics.ThisAct.findViewById(Settings.MAP_ID);
            if (mv == null) return false;
            super.draw(canvas, mapView, shadow);

            MapStatics.PaintTheCalculatorIcons(canvas);

            RectF re = new RectF();
            re.left = 100;
            re.top = 200;
            re.right = canvas.getWidth();
            re.bottom = 100;
            MapStatics.PaintCalculatorResults(canvas, re);

            // The map centre is projected to pixels, and the bitmap is offset by half its width on
            // both axes, so a square bitmap is centred exactly. For example, a 48-pixel bitmap
            // with the centre at (240, 400) has its top-left corner at (216, 376).
            com.google.android.maps.GeoPoint gp = mv.getMapCenter();

            Point po = new Point();
            mv.getProjection().toPixels(gp, po);
            int cx = po.x;
            int cy = po.y;

            Bitmap bmp = MapStatics.CalcButton_Target;
            int bmpWidth = bmp.getWidth();


            if (!MapStatics.WandererMode) canvas.drawBitmap(bmp, cx - bmpWidth / 2, cy - bmpWidth / 2, null);

            return false;
        }
    }

    /**
     * The osmdroid version, which ReloadViewsCalculator adds in both calculator and wanderer mode.
     * It paints the calculator icons and, outside wanderer mode, the target at the map centre.
     */
    public static class MapOverlayCalculatorCenterOSM extends org.osmdroid.views.overlay.Overlay {

        public MapOverlayCalculatorCenterOSM(Context ct) {
            super(ct);
        }

        @Override
        protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
            if (MapStatics.ThisAct == null) return;

            MapView mv = (MapView) MapStatics.ThisAct.findViewById(Settings.MAP_ID);
            if (mv == null) return;

            MapStatics.PaintTheCalculatorIcons(canvas);

            GeoPoint gp = (GeoPoint) mv.getMapCenter();

            Point po = new Point();
            mv.getProjection().toPixels(gp, po);
            int cx = po.x;
            int cy = po.y;

            Bitmap bmp = MapStatics.CalcButton_Target;
            int bmpWidth = bmp.getWidth();
            // In wanderer mode only the icons are painted, and the centre target is left out.
            if (!MapStatics.WandererMode) canvas.drawBitmap(bmp, cx - bmpWidth / 2, cy - bmpWidth / 2, null);
        }
    }

    /**
     * A Google overlay for one TRACK. It draws the track as a polyline in the given colour and
     * width, or as a translucent filled area when the track's ZoneMode is non-zero. As an inner
     * class, it finds the map view through Act_Map.this.
     */
    class MapOverlayTrack extends Overlay {
        private TRACK trk = null;
        private int color = Color.RED;
        private int width = 1;

        /**
         * When NoCopy is true, the caller's TRACK object itself is kept, so points added to it
         * later appear on the next draw. AddTrack passes true for the running, wandering and
         * capture tracks. When it is false, the overlay keeps the new TRACK(T) and not the
         * caller's object.
         */
        public MapOverlayTrack(TRACK T, int Col, int wi, boolean NoCopy) {
            if (NoCopy) {
                trk = T;
            } else {
                trk = new TRACK(T);
            }
            color = Col;
            width = wi;
        }

        @Override
        public boolean draw(Canvas canvas, com.google.android.maps.MapView mapView, boolean shadow, long when) {
            if (shadow) return super.draw(canvas, mapView, shadow, when);

            com.google.android.maps.MapView mv = (com.google.android.maps.MapView) Act_Map.this.findViewById(Settings.MAP_ID);
            if (mv == null) return false;
            super.draw(canvas, mapView, shadow);

            if (trk == null) return false;

            Paint mPaint = new Paint();
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(width);

            // The FILL style replaces the stroke, so a zone gets no outline, only the translucent
            // fill at alpha 0x30 that the calculator overlay also uses.
            if (trk.ZoneMode != 0) {
                mPaint.setStyle(Paint.Style.FILL);
                int fillColor = (color & 0x00FFFFFF) | 0x30000000;
                mPaint.setColor(fillColor);
            }

            try {
                Path p = new Path();
                // The path is built as in the calculator overlay: a moveTo for the first point,
                // then one lineTo for each following point.
                int trks = trk.w.size();
                for (int i = 0; i < trks - 1; i++) {
                    WAYPOINT wy = trk.w.get(i);
                    if (wy != null) {
                        // With exactly two points, the first is replaced by the current GPS
                        // position, so the line runs from where the user is to the second point.
                        // For example, w = [A, B] with the fix at P draws P to B. Only the drawing
                        // changes; the track keeps A.
                        if (trks == 2) if (i == 0) wy = GpsInformation.Current.p;
                        WAYPOINT wy2 = trk.w.get(i + 1);
                        if (wy2 != null) {
                            Point p2 = new Point();
                            mv.getProjection().toPixels(new com.google.android.maps.GeoPoint((int) (wy2.y * 1000000), (int) (wy2.x * 1000000)), p2);
                            if (i == 0) {
                                Point p1 = new Point();
                                mv.getProjection().toPixels(new com.google.android.maps.GeoPoint((int) (wy.y * 1000000), (int) (wy.x * 1000000)), p1);
                                p.moveTo(p1.x, p1.y);
                            }
                            p.lineTo(p2.x, p2.y);
                        }
                    }
                }
                // Projection or drawing errors are swallowed, and the track may then stay undrawn
                // for that frame.
                canvas.drawPath(p, mPaint);
            } catch (Throwable ignored) {
            }

            return false;
        }
    }

    /**
     * The osmdroid counterpart of MapOverlayTrack, with the same rules for NoCopy, ZoneMode fills
     * and two-point tracks.
     */
    class MapOverlayTrackOSM extends org.osmdroid.views.overlay.Overlay {
        private TRACK trk = null;
        private int color = Color.RED;
        private int width = 1;

        public MapOverlayTrackOSM(Context ct, TRACK T, int Col, int wi, boolean NoCopy) {
            super(ct);
            if (NoCopy) {
                trk = T;
            } else {
                trk = new TRACK(T);
            }
            color = Col;
            width = wi;
        }

        @Override
        protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
            MapView mv = (MapView) Act_Map.this.findViewById(Settings.MAP_ID);
            if (mv == null) return;

            if (trk == null) return;

            Paint mPaint = new Paint();
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(width);

            if (trk.ZoneMode != 0) {
                mPaint.setStyle(Paint.Style.FILL);
                int fillColor = (color & 0x00FFFFFF) | 0x30000000;
                mPaint.setColor(fillColor);
            }

            try {
                Path p = new Path();
                int trks = trk.w.size();
                for (int i = 0; i < trks - 1; i++) {
                    WAYPOINT wy = trk.w.get(i);
                    if (wy != null) {
                        if (trks == 2) if (i == 0) wy = GpsInformation.Current.p;
                        WAYPOINT wy2 = trk.w.get(i + 1);
                        if (wy2 != null) {
                            Point p2 = new Point();
                            mv.getProjection().toPixels(new GeoPoint((int) (wy2.y * 1000000), (int) (wy2.x * 1000000)), p2);
                            if (i == 0) {
                                Point p1 = new Point();
                                mv.getProjection().toPixels(new GeoPoint((int) (wy.y * 1000000), (int) (wy.x * 1000000)), p1);
                                p.moveTo(p1.x, p1.y);
                            }
                            p.lineTo(p2.x, p2.y);
                        }
                    }
                }
                canvas.drawPath(p, mPaint);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A Google-only overlay that asks OfflineMaps for an image covering the visible area and
     * stretches it over that image's own geographic bounds.
     */
    class MapOverlayOfflineMap extends Overlay {

        @Override
        public boolean draw(Canvas canvas, com.google.android.maps.MapView mapView, boolean shadow, long when) {
            if (shadow) return super.draw(canvas, mapView, shadow, when);

            com.google.android.maps.MapView mv = (com.google.android.maps.MapView) Act_Map.this.findViewById(Settings.MAP_ID);
            if (mv == null) return false;
            super.draw(canvas, mapView, shadow);

            Projection p = mv.getProjection();

            // The screen corners (0, 0) and (width, height) become the top-left and bottom-right
            // coordinates. They are converted from microdegrees to degrees and passed as
            // longitude/latitude pairs, and OfflineMaps.PickAMap decides which image, if any,
            // fits.
            com.google.android.maps.GeoPoint tl = p.fromPixels(0, 0);
            com.google.android.maps.GeoPoint br = p.fromPixels(canvas.getWidth(), canvas.getHeight());

            OfflineMaps.OFFLINEMAP o = OfflineMaps.PickAMap(canvas, p,
                                                                  (double) tl.getLongitudeE6() / 1000000,
                                                                  (double) tl.getLatitudeE6() / 1000000,
                                                                  (double) br.getLongitudeE6() / 1000000,
                                                                  (double) br.getLatitudeE6() / 1000000,
                                                                  canvas.getWidth(), canvas.getHeight());
            // With no matching image nothing is drawn, and the normal map shows through.
            if (o == null) return false;

            // The image is stretched from its north-west corner (fromX, fromY) to its south-east one.
            Point a = p.toPixels(new com.google.android.maps.GeoPoint((int) (o.fromY * 1000000), (int) (o.fromX * 1000000)), null);
            Point b = p.toPixels(new com.google.android.maps.GeoPoint((int) (o.toY * 1000000), (int) (o.toX * 1000000)), null);
            canvas.drawBitmap(o.bitmap, null, new Rect(a.x, a.y, b.x, b.y), null);
            return false;
        }
    }


    /**
     * A Google overlay for one WAYPOINT. It draws a marker bitmap, or red circles for the current
     * position, plus an optional name label.
     */
    class MapOverlayWaypoint extends Overlay {

        private WAYPOINT wy = null;
        /**
         * sz overrides the marker size. A value of 0 uses Settings.Maps_MarkerSize, and 100 takes
         * the 32-size branch with the position drawable, which is how POIs are shown.
         */
        private int sz = 0;
        private boolean Current = false;

        public MapOverlayWaypoint(WAYPOINT waypoint, int size, boolean current) {
            Current = current;
            // For a null waypoint wy stays null, and draw returns at once.
            if (waypoint != null) wy = waypoint;
            sz = size;
        }

        @Override
        public boolean draw(Canvas canvas, com.google.android.maps.MapView mapView, boolean shadow, long when) {
            if (shadow) return super.draw(canvas, mapView, shadow, when);

            com.google.android.maps.MapView mv = (com.google.android.maps.MapView) Act_Map.this.findViewById(Settings.MAP_ID);
            if (mv == null) return false;

            if (wy == null) return false;
            super.draw(canvas, mapView, shadow);

            int wi = canvas.getWidth();
            int he = canvas.getHeight();

            Point screenPts = new Point();
            com.google.android.maps.GeoPoint wypp = new com.google.android.maps.GeoPoint((int) (wy.y * 1000000), (int) (wy.x * 1000000));
            mv.getProjection().toPixels(wypp, screenPts);

            // Points more than one screen outside the view are skipped. The kept range is x in
            // [-width, 2*width] and y in [-height, 2*height]. For example, on a 480-pixel-wide
            // canvas x = -500 is skipped and x = 900 is still drawn.
            if (screenPts.x < -wi) return false;
            if (screenPts.y < -he) return false;
            if (screenPts.x > 2 * wi) return false;
            if (screenPts.y > 2 * he) return false;

            // Any size other than 8 or 16 falls to the 32-pixel branch. markerWidth is read from
            // the decoded bitmap and later places the label.
            int markerWidth = 0;
            int markerSize = Settings.Maps_MarkerSize;
            if (sz != 0) markerSize = sz;
            if (sz == 100) markerSize = 32;

            if (!Current) {
                if (markerSize == 8) {
                    // The marker resource is decoded again on every draw, and the bitmap is
                    // centred on the point using its width and height.
                    Bitmap bmp = BitmapFactory.decodeResource(Act_Map.this.getResources(), R.drawable.marker8);
                    markerWidth = bmp.getWidth();
                    int markerHeight = bmp.getHeight();
                    canvas.drawBitmap(bmp, screenPts.x - markerWidth / 2, screenPts.y - markerHeight / 2, null);
                } else if (markerSize == 16) {
                    Bitmap bmp = BitmapFactory.decodeResource(Act_Map.this.getResources(), R.drawable.marker16);
                    markerWidth = bmp.getWidth();
                    int markerHeight = bmp.getHeight();
                    canvas.drawBitmap(bmp, screenPts.x - markerWidth / 2, screenPts.y - markerHeight / 2, null);
                } else {
                    Bitmap bmp;
                    if (sz == 100) {
                        bmp = BitmapFactory.decodeResource(Act_Map.this.getResources(), R.drawable.position);
                    } else {
                        bmp = BitmapFactory.decodeResource(Act_Map.this.getResources(), R.drawable.marker32);
                    }
                    markerWidth = bmp.getWidth();
                    int markerHeight = bmp.getHeight();
                    canvas.drawBitmap(bmp, screenPts.x - markerWidth / 2, screenPts.y - markerHeight / 2, null);
                }
            }

            // The current position gets no bitmap, so markerWidth stays 0 and its label starts 2 pixels
            // right of the point.
            if (Current) {
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setColor(Color.RED);

                p.setStrokeWidth(1);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(screenPts.x, screenPts.y, 6, p);
                p.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(screenPts.x, screenPts.y, 10, p);
            }

            // A label is drawn only when Settings.Maps_ShowWaypointText is non-zero, the waypoint
            // has a name and the map is not rotated.
            if ((Settings.Maps_ShowWaypointText != 0) && (wy.n != null)) {
                if (MapLayout.MapRotation == 0) {
                    Paint p = new Paint();
                    p.setAntiAlias(true);

                    // The text is 20 pixels high when either canvas side exceeds 700, otherwise
                    // 15.
                    if ((wi > 700) || (he > 700)) {
                        p.setTextSize(20.0f);
                    } else {
                        p.setTextSize(15.0f);
                    }

                    p.setColor(Color.BLACK);
                    p.setStyle(Paint.Style.STROKE);
                    p.setTextAlign(Paint.Align.LEFT);

                    canvas.save();
                    // Removing the matrix draws the label without the canvas transform, and save
                    // and restore bring the transform back for the overlays drawn after it. The
                    // label starts half the marker width plus 2 to the right; with a 16-pixel
                    // marker that is 10 pixels.
                    canvas.setMatrix(null);
                    canvas.drawText(wy.n, screenPts.x + markerWidth / 2 + 2, screenPts.y, p);
                    canvas.restore();
                }
            }

            return false;
        }

    }

    /**
     * The osmdroid counterpart of MapOverlayWaypoint. It does not skip off-screen points, and it
     * offsets markers by their nominal size.
     */
    class MapOverlayWaypointOSM extends org.osmdroid.views.overlay.Overlay {

        private WAYPOINT wy = null;
        private int sz = 0;
        private boolean Current = false;

        public MapOverlayWaypointOSM(Context ct, WAYPOINT waypoint, int size, boolean current) {
            super(ct);

            Current = current;
            if (waypoint != null) wy = waypoint;
            sz = size;
        }

        @Override
        protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
            MapView mv = (MapView) Act_Map.this.findViewById(Settings.MAP_ID);
            if (mv == null) return;

            // A waypoint is never null here in practice, because AddWaypoint rejects null and the
            // constructor only stores non-null values.
            if (wy == null) return;

            Point screenPts = new Point();
            GeoPoint wypp = new GeoPoint((int) (wy.y * 1000000), (int) (wy.x * 1000000));
            mv.getProjection().toPixels(wypp, screenPts);

            // markerWidth is set to the nominal width (8, 16 or 32), not read from the decoded bitmap, and
            // the marker is offset by half of it. The position drawable uses 8, so a POI label
            // starts 6 pixels right of the point.
            int markerWidth = 0;
            int markerSize = Settings.Maps_MarkerSize;
            if (sz != 0) markerSize = sz;
            if (sz == 100) markerSize = 32;


            if (!Current) {
                if (markerSize == 8) {
                    Bitmap bmp = BitmapFactory.decodeResource(Act_Map.this.getResources(), R.drawable.marker8);
                    markerWidth = 8;
                    canvas.drawBitmap(bmp, screenPts.x - 4, screenPts.y - 4, null);
                } else if (markerSize == 16) {
                    Bitmap bmp = BitmapFactory.decodeResource(Act_Map.this.getResources(), R.drawable.marker16);
                    markerWidth = 16;
                    canvas.drawBitmap(bmp, screenPts.x - 8, screenPts.y - 8, null);
                } else {
                    Bitmap bmp;
                    if (sz == 100) {
                        bmp = BitmapFactory.decodeResource(Act_Map.this.getResources(), R.drawable.position);
                        markerWidth = 8;
                    } else {
                        bmp = BitmapFactory.decodeResource(Act_Map.this.getResources(), R.drawable.marker32);
                        markerWidth = 32;
                    }
                    canvas.drawBitmap(bmp, screenPts.x - markerWidth / 2, screenPts.y - markerWidth / 2, null);
                }
            }

            if (Current) {
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setColor(Color.RED);

                p.setStrokeWidth(1);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(screenPts.x, screenPts.y, 6, p);
                p.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(screenPts.x, screenPts.y, 10, p);
            }

            if ((Settings.Maps_ShowWaypointText != 0) && (wy.n != null)) {
                if (MapLayout.MapRotation == 0) {
                    Paint p = new Paint();
                    // The label size comes from Settings.Name1Size when that is non-zero,
                    // otherwise it is 25.
                    if (Settings.Name1Size != 0) {
                        p.setTextSize(Settings.Name1Size);
                    } else {
                        p.setTextSize(25);
                    }

                    p.setColor(Color.BLACK);
                    p.setStyle(Paint.Style.STROKE);
                    p.setTextAlign(Paint.Align.LEFT);

                    canvas.save();
                    // osmdroid draws its overlays on a canvas moved to the map centre, the frame screenPts are in.
                    canvas.drawText(wy.n, screenPts.x + markerWidth / 2 + 2, screenPts.y, p);
                    canvas.restore();
                }
            }
        }
    }


    /**
     * Refreshes the overlay view and, when following is allowed, rotates and recenters the map on
     * the current fix.
     */
    public void UpdateFromLocation() {
        // The overlay's panels show the fix; redrawing the layout alone leaves them as drawn.
        View overlay = findViewById(Settings.MAP2_ID);
        if (overlay != null) overlay.invalidate();

        // MapDownCounter is -1 while a finger is down, and nothing moves then. A positive value is
        // decremented and the call ends. At 0 every call follows the fix. For example, after a
        // release sets it to 5, five calls bring it to 0 and the sixth recenters.
        if (MapStatics.MapDownCounter != -1) {
            if (MapStatics.MapDownCounter > 0) {
                MapStatics.MapDownCounter -= 1;
            } else {
                // The map follows only while Moving is on (the mg_on and mg_off items) and outside
                // calculator mode.
                if (MapStatics.Moving) if (!MapStatics.CalculatorMode) {

                    if (MyMapUnrotated.IsRotationNativelySupported()) {
                        // The map view turns by the bearing (or the compass) as MapLayout would turn
                        // its canvas; the overlay stays upright.
                        View v = findViewById(Settings.MAP_ID);
                        // For example, a bearing of 90 gives a rotation of -90, so the direction
                        // of travel points up. With rotation off the value is 0, which also
                        // re-enables waypoint labels.
                        MapLayout.MapRotation = !MapLayout.IsRotating() ? 0 : -(MapStatics.RotateOnCompass ? Func.CompassValue : GpsInformation.Current.p.Bearing);
                        if (v != null) v.setRotation(MapLayout.MapRotation);
                    }

                    // QuickGoTo ignores a fix with either coordinate at 0.
                    QuickGoTo(GpsInformation.Current.p.x, GpsInformation.Current.p.y);
                }
            }
        }
    }

    /**
     * Shows the capture in progress. Captured waypoints use the default marker size, and the
     * capture track is added by reference, so taps added to it appear without a reload. An empty
     * capture track gets no overlay.
     */
    public void AddCapturingItems() {
        for (int i = 0; i < MapStatics.CapturingWaypoints.size(); i++) {
            WAYPOINT wy = MapStatics.CapturingWaypoints.get(i);
            AddWaypoint(wy, 0, false);
        }

        if (!MapStatics.CapturingTrack.w.isEmpty()) AddTrack(MapStatics.CapturingTrack, true);
    }

    /**
     * Reparses the offline maps on every reload that has Google subtype 3 selected, then adds the
     * overlay only for the Google view.
     */
    public void AddOfflineMaps() {

        OfflineMaps.ParseOfflineMaps();

        if (Settings.Maps_Source_Type == 0) {

            com.google.android.maps.MapView mv = (com.google.android.maps.MapView) findViewById(Settings.MAP_ID);
            if (mv != null) {
                List<Overlay> listOfOverlays = mv.getOverlays();
                MapOverlayOfflineMap mapOverlay = new MapOverlayOfflineMap();
                listOfOverlays.add(mapOverlay);
            }
        }
    }

    /**
     * Every track is drawn blue. The running track, matched by reference, uses
     * Settings.Maps_TrackWidth_Running, and the others use the normal width. A null track is
     * ignored, and only source types 0 and 1 get an overlay.
     */
    public void AddTrack(TRACK T, boolean NoCopy) {
        if (T != null) {
            if (Settings.Maps_Source_Type == 1) {
                MapView mv = (MapView) findViewById(Settings.MAP_ID);
                if (mv != null) {
                    List<org.osmdroid.views.overlay.Overlay> listOfOverlays = mv.getOverlays();
                    MapOverlayTrackOSM mapOverlay;
                    if (T == Running.RunningTrack) {
                        mapOverlay = new MapOverlayTrackOSM(this, T, Color.BLUE, Settings.Maps_TrackWidth_Running, NoCopy);
                    } else {
                        mapOverlay = new MapOverlayTrackOSM(this, T, Color.BLUE, Settings.Maps_TrackWidth_Normal, NoCopy);
                    }
                    listOfOverlays.add(mapOverlay);
                }
            } else if (Settings.Maps_Source_Type == 0) {
                com.google.android.maps.MapView mv = (com.google.android.maps.MapView) findViewById(Settings.MAP_ID);
                if (mv != null) {
                    List<Overlay> listOfOverlays = mv.getOverlays();
                    MapOverlayTrack mapOverlay;
                    if (T == Running.RunningTrack) {
                        mapOverlay = new MapOverlayTrack(T, Color.BLUE, Settings.Maps_TrackWidth_Running, NoCopy);
                    } else {
                        mapOverlay = new MapOverlayTrack(T, Color.BLUE, Settings.Maps_TrackWidth_Normal, NoCopy);
                    }
                    listOfOverlays.add(mapOverlay);
                }
            }
        }
    }

    /**
     * Stored tracks are passed with NoCopy false. The running track and the wandering track are
     * passed by reference, and the wandering track only in wanderer mode.
     */
    public void AddAllTracks() {
        for (int i = 0; i < MapStatics.TracksInMap.size(); i++) {
            TRACK T = MapStatics.TracksInMap.get(i);
            AddTrack(T, false);
        }

        if (Running.RunningTrack != null) AddTrack(Running.RunningTrack, true);

        if (MapStatics.WandererMode && MapStatics.WanderingTrack != null) AddTrack(MapStatics.WanderingTrack, true);
    }

    /**
     * Adds a marker overlay for a waypoint with a non-zero x and y. It returns false when the
     * waypoint is null, has a zero coordinate, or the type 0 or 1 map view is not found; otherwise
     * it returns true.
     */
    public boolean AddWaypoint(WAYPOINT wy, int sz, boolean Current) {
        if (wy != null)
            if (wy.x != 0) if (wy.y != 0) {
                if (Settings.Maps_Source_Type == 1) {
                    MapView mv = (MapView) findViewById(Settings.MAP_ID);
                    if (mv != null) {
                        List<org.osmdroid.views.overlay.Overlay> listOfOverlays = mv.getOverlays();
                        org.osmdroid.views.overlay.Overlay mapOverlay = new MapOverlayWaypointOSM(this, wy, sz, Current);
                        listOfOverlays.add(mapOverlay);
                    } else return false;
                } else if (Settings.Maps_Source_Type == 0) {
                    com.google.android.maps.MapView mv = (com.google.android.maps.MapView) findViewById(Settings.MAP_ID);
                    if (mv != null) {

                        List<Overlay> listOfOverlays = mv.getOverlays();
                        Overlay mapOverlay = new MapOverlayWaypoint(wy, sz, Current);
                        listOfOverlays.add(mapOverlay);
                    } else return false;
                }
                return true;
            }
        return false;
    }

    /**
     * Walks a waypoint XML tree depth first. Category elements recurse into their children, and
     * any other element is read with WAYPOINT.FromElement and added at the default size, so
     * elements without usable coordinates are dropped by AddWaypoint.
     */
    public void AddAllWaypointsXML(XML.XMLElement e) {
        if (Act_Waypoints.IsCategory(e)) {
            int nc = e.GetChildren().size();
            for (int i = 0; i < nc; i++) {
                XML.XMLElement ne = (XML.XMLElement) e.GetChildren().get(i);
                AddAllWaypointsXML(ne);
            }
            return;
        }
        WAYPOINT wy = new WAYPOINT();
        wy.FromElement(e);
        AddWaypoint(wy, 0, false);
    }

    /**
     * Contacts whose position has x of 0 or 500 are skipped. The contact's name is written into
     * its waypoint's n before the waypoint is added, so the label shows the contact. An exception
     * ends the loop silently, and contacts added before it stay on the map.
     */
    public void AddAllContacts() {
        try {
            for (int i = 0; i < Act_Contacts.AllContacts.size(); i++) {
                Act_Contacts.CONTACT co = Act_Contacts.AllContacts.get(i);
                WAYPOINT wy = co.p;
                if (wy != null)
                    if (wy.x != 0)
                        if (wy.x != 500) {
                            wy.n = co.n;
                            AddWaypoint(wy, 0, false);
                        }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * All adds the stored waypoints and AddWifis adds the Wi-Fi networks, both through the same
     * XML walk. While Act_Pursuit.Active is set, the pursuit point follows at size 16. The current
     * fix comes last with Current set, so it draws above the other markers. Everything shares one
     * try, so a failed XML parse also skips the pursuit point and the current-position marker.
     */
    public void AddAllWaypoints(boolean All, boolean AddWifis) {
        try {
            if (All) {
                XML xml = new XML(Func.GetWaypointsXML());
                XML.XMLElement root = xml.GetRootElement();
                int nc = root.GetChildren().size();
                for (int i = 0; i < nc; i++) {
                    XML.XMLElement e = (XML.XMLElement) root.GetChildren().get(i);
                    AddAllWaypointsXML(e);
                }
            }

            if (AddWifis) {
                XML xml = new XML(Func.GetWifiNetworksXML());
                XML.XMLElement root = xml.GetRootElement();
                int nc = root.GetChildren().size();
                for (int i = 0; i < nc; i++) {
                    XML.XMLElement e = (XML.XMLElement) root.GetChildren().get(i);
                    AddAllWaypointsXML(e);
                }
            }

            if (Act_Pursuit.Active) AddWaypoint(MapStatics.PursuitPoint, 16, false);

            if ((GpsInformation.Current.p.x != 0) && (GpsInformation.Current.p.y != 0)) AddWaypoint(GpsInformation.Current.p, 0, true);
        } catch (Throwable e) {
        }
    }

    /**
     * POIs use size 100, which selects the position drawable.
     */
    public void AddAllPois() {
        if (MapStatics.PoisInMap != null) {
            for (int i = 0; i < MapStatics.PoisInMap.size(); i++) {
                WAYPOINT wy = MapStatics.PoisInMap.get(i);
                AddWaypoint(wy, 100, false);
            }
        }
    }

    /**
     * Runs before each display of the menu. It clears and re-inflates the menu so that the
     * removals start fresh, and each source keeps only its own submenu: mg_google for Google,
     * mg_osm for osmdroid and mg_tsm for MyMap.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        m.clear();

        MenuInflater mf = new MenuInflater(getApplication());
        if (mf != null) {
            mf.inflate(R.menu.map_menu, m);

            if (Settings.Maps_Source_Type == 0) {
                m.removeItem(R.id.mg_osm);
                m.removeItem(R.id.mg_tsm);
            }
            if (Settings.Maps_Source_Type == 1) {
                m.removeItem(R.id.mg_google);
                m.removeItem(R.id.mg_tsm);

                // The osmdroid submenu holds a default entry followed by one entry per tile
                // source, with IDs from 7001, and the entry matching Settings.Maps_Source_OSubType
                // is checked. For example, with three sources OsmIDS has four slots, IDs 7001 to
                // 7003 fill slots 1 to 3, and choosing 7002 sets OSubType to 2. A failure is
                // swallowed and leaves the submenu partly built.
                MenuItem osmItem = m.findItem(R.id.mg_osm);
                try {
                    SubMenu osmMenu = osmItem.getSubMenu();

                    ArrayList<ITileSource> tileSources = TileSourceFactory.getTileSources();
                    OsmIDS = new int[tileSources.size() + 1];

                    MenuItem defaultItem = osmMenu.add(getString(R.string._default));
                    OsmIDS[0] = defaultItem.getItemId();
                    defaultItem.setCheckable(true);
                    if (Settings.Maps_Source_OSubType == 0) defaultItem.setChecked(true);

                    for (int i = 0; i < tileSources.size(); i++) {
                        MenuItem sourceItem = osmMenu.add(0, i + 7001, 0, tileSources.get(i).name());
                        sourceItem.setCheckable(true);
                        OsmIDS[i + 1] = sourceItem.getItemId();
                        if (Settings.Maps_Source_OSubType == i + 1) sourceItem.setChecked(true);
                    }
                } catch (Throwable e) {
                }
            }
            if (Settings.Maps_Source_Type == 2) {
                m.removeItem(R.id.mg_google);
                m.removeItem(R.id.mg_osm);
            }

            SubMenu sm = null;
            MenuItem mi = m.findItem(R.id.mg_capture);
            if (mi != null) sm = mi.getSubMenu();

            if (sm != null) {
                // During any capture mode only OK and cancel remain; otherwise only the three
                // entries that start a capture remain.
                if ((MyMapUnrotated.InTrackCaptureMode) || (MyMapUnrotated.InWaypointCaptureMode) || (MyMapUnrotated.InWaypointGDCaptureMode)) {
                    sm.removeItem(R.id.mg_captt);
                    sm.removeItem(R.id.mg_captw);
                    sm.removeItem(R.id.mg_captgoogle);
                } else {
                    sm.removeItem(R.id.mg_captok);
                    sm.removeItem(R.id.mg_captcancel);
                }
            }
        }
        return super.onPrepareOptionsMenu(m);
    }

    /**
     * Headers that open a submenu return false. The checks run in order, and the first matching ID
     * handles the item and returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) return false;
        if (item.hasSubMenu()) return false;

        int ID = item.getItemId();
        // Subtype and source changes are stored in Settings, then Func.StartMap followed by finish
        // replaces this activity, so the new view is built with the new values.
        if ((ID == R.id.mg_tsubtype0) || (ID == R.id.mg_tsubtype1) || (ID == R.id.mg_tsubtype2)) {
            if (ID == R.id.mg_tsubtype0) Settings.Maps_Source_TSubType = 0;
            if (ID == R.id.mg_tsubtype1) Settings.Maps_Source_TSubType = 1;
            if (ID == R.id.mg_tsubtype2) Settings.Maps_Source_TSubType = 2;

            if ((ID == R.id.mg_tsubtype1) || (ID == R.id.mg_tsubtype2)) Func.nyi(this);

            Func.StartMap(this);
            finish();
            return true;
        }

        if ((ID == R.id.mg_gsubtype0) || (ID == R.id.mg_gsubtype1) || (ID == R.id.mg_gsubtype2) || (ID == R.id.mg_gsubtype3)) {
            if (ID == R.id.mg_gsubtype0) Settings.Maps_Source_GSubType = 0;
            if (ID == R.id.mg_gsubtype1) Settings.Maps_Source_GSubType = 1;
            if (ID == R.id.mg_gsubtype2) Settings.Maps_Source_GSubType = 2;
            if (ID == R.id.mg_gsubtype3) Settings.Maps_Source_GSubType = 3;

            Func.StartMap(this);
            finish();
            return true;
        }

        // Rerouting works only when Running.RunningMethod is 3 and the running track has points. A
        // route is requested from the current fix to a new WAYPOINT built from the track's last
        // point.
        if (ID == R.id.mg_gredir) {
            if (Running.RunningMethod != 3) return true;

            if (Running.RunningTrack == null) return true;

            if (Running.RunningTrack.w.size() == 0) return true;

            final WAYPOINT target = new WAYPOINT(Running.RunningTrack.w.get(Running.RunningTrack.w.size() - 1));
            GoogleDirections.CreateTrackFromGoogleCompleted callback = new GoogleDirections.CreateTrackFromGoogleCompleted() {

                @Override
                public void Done(TRACK T) {
                    // A reply with at least two points becomes Running.PendingTrack with
                    // PendingCount 5, and the map is cleared of stored tracks and POIs, reloaded
                    // and closed. A shorter reply, a failure or a multi-track reply changes
                    // nothing.
                    if (T != null && T.w.size() >= 2) {
                        Running.PendingTrack = new TRACK(T);
                        Running.PendingCount = 5;
                        MapStatics.TracksInMap.clear();
                        MapStatics.PoisInMap.clear();
                        ReloadViews();
                        finish();
                    }
                }

                @Override
                public void Done(ArrayList<TRACK> TT) {
                }

                @Override
                public void Fail() {
                }
            };
            GoogleDirections.CreateTrackFromGoogle(this, GpsInformation.Current.p, null, target, callback);

            return true;
        }

        // The position of the chosen ID in OsmIDS becomes the osmdroid subtype, and OsmIDS is
        // reset because the menu is rebuilt on the next showing.
        if (OsmIDS != null) {
            for (int i = 0; i < OsmIDS.length; i++)
                if (ID == OsmIDS[i]) {
                    Settings.Maps_Source_OSubType = i;
                    Func.StartMap(this);
                    OsmIDS = null;
                    finish();
                    return true;
                }
        }

        // The map engine number is stored in Settings, and the activity restarts with the new
        // engine.
        if (ID == R.id.mg_maptype0) {
            Settings.Maps_Source_Type = 0;
            Func.StartMap(this);
            finish();
            return true;
        }
        if (ID == R.id.mg_maptype1) {
            Settings.Maps_Source_Type = 1;
            Func.StartMap(this);
            finish();
            return true;
        }
        if (ID == R.id.mg_maptype2) {
            Settings.Maps_Source_Type = 2;
            Func.StartMap(this);
            finish();
            return true;
        }

        // Removes stored tracks and POIs. The running track, waypoints and capture items come back
        // with the reload.
        if (ID == R.id.mg_clearmap) {
            MapStatics.TracksInMap.clear();
            MapStatics.PoisInMap.clear();
            ReloadViews();
            Func.OK(this);
            return true;
        }

        // Each layer toggle flips its flag and rebuilds the overlays.
        if (ID == R.id.mg_xyz) {
            MapStatics.View_XYZ = !MapStatics.View_XYZ;
            ReloadViews();
            Func.OK(this);
            return true;
        }
        if (ID == R.id.mg_speed) {
            MapStatics.View_Speed = !MapStatics.View_Speed;
            ReloadViews();
            Func.OK(this);
            return true;
        }

        if (ID == R.id.mg_waypoints) {
            MapStatics.View_Wyps = !MapStatics.View_Wyps;
            ReloadViews();
            Func.OK(this);
            return true;
        }
        if (ID == R.id.mg_wifis) {
            MapStatics.View_Wifis = !MapStatics.View_Wifis;
            ReloadViews();
            Func.OK(this);
            return true;
        }
        // mg_on and mg_off only set Moving, which UpdateFromLocation reads before it follows the
        // fix.
        if (ID == R.id.mg_on) {
            MapStatics.Moving = true;
            Func.OK(this);
            return true;
        }

        if (ID == R.id.mg_off) {
            MapStatics.Moving = false;
            Func.OK(this);
            return true;
        }

        if (ID == R.id.mg_center) {
            GoTo(GpsInformation.Current.p.x, GpsInformation.Current.p.y);
            return true;
        }

        // Contacts are loaded the first time the layer is turned on while the list is empty, and a
        // load failure leaves the list empty.
        if (ID == R.id.mg_contacts) {
            MapStatics.View_Contacts = !MapStatics.View_Contacts;
            if (MapStatics.View_Contacts) {
                if (Act_Contacts.AllContacts.size() == 0) {
                    try {
                        Act_Contacts.AllContacts = Act_Contacts.GetContacts(this);
                    } catch (Throwable e) {
                    }
                }
            }
            ReloadViews();
            Func.OK(this);
            return true;
        }

        // The traffic and Street View flags flip for any source, but they are applied, reloaded
        // and confirmed only on the Google view.
        if (ID == R.id.mg_traffic) {
            MapStatics.View_Traffic = !MapStatics.View_Traffic;

            if (Settings.Maps_Source_Type == 0) {
                com.google.android.maps.MapView mv = (com.google.android.maps.MapView) findViewById(Settings.MAP_ID);
                if (mv != null) mv.setTraffic(MapStatics.View_Traffic);
                ReloadViews();
                Func.OK(this);
            }

            return true;
        }

        if (ID == R.id.mg_streetview) {
            MapStatics.View_StreetView = !MapStatics.View_StreetView;

            if (Settings.Maps_Source_Type == 0) {
                com.google.android.maps.MapView mv = (com.google.android.maps.MapView) findViewById(Settings.MAP_ID);
                if (mv != null) mv.setStreetView(MapStatics.View_StreetView);
                ReloadViews();
                Func.OK(this);
            }

            return true;
        }

        // Turning compass rotation off returns early, without the OK feedback. Turning it on
        // starts the sensor and sets MapLayout.ForceLayoutChange before requesting a new layout
        // and a redraw.
        if (ID == R.id.mg_rotateoncompass) {
            MapStatics.RotateOnCompass = !MapStatics.RotateOnCompass;
            if (!MapStatics.RotateOnCompass) {
                if (Settings.Misc_NoUseInternalCompass == 1) Func.OrSensorGet(false, true);
                return true;
            }
            Func.OrSensorGet(true, true);

            View v = findViewById(Settings.MAP_ID);
            if (v != null) {
                MapLayout.ForceLayoutChange = true;
                v.requestLayout();
                v.invalidate();
            }

            Func.OK(this);
            return true;
        }

        // The three rotation items store Settings.Maps_RotateOnPlay as 2, 1 or 0, then force the
        // same relayout; the off item also ends compass rotation.
        if (ID == R.id.mg_rotateon) {
            Settings.Maps_RotateOnPlay = 2;
            View v = findViewById(Settings.MAP_ID);
            if (v != null) {
                MapLayout.ForceLayoutChange = true;
                v.requestLayout();
                v.invalidate();
            }

            Func.OK(this);
            return true;
        }

        if (ID == R.id.mg_rotateonplay) {
            Settings.Maps_RotateOnPlay = 1;
            View v = findViewById(Settings.MAP_ID);
            if (v != null) {
                MapLayout.ForceLayoutChange = true;
                v.requestLayout();
                v.invalidate();
            }

            Func.OK(this);
            return true;
        }

        if (ID == R.id.mg_rotateoff) {
            Settings.Maps_RotateOnPlay = 0;
            MapStatics.RotateOnCompass = false;
            if (!MapStatics.RotateOnCompass) if (Settings.Misc_NoUseInternalCompass == 1) Func.OrSensorGet(false, true);

            View v = findViewById(Settings.MAP_ID);
            if (v != null) {
                MapLayout.ForceLayoutChange = true;
                v.requestLayout();
                v.invalidate();
            }
            Func.OK(this);
            return true;
        }

        // The three capture modes exclude each other. Choosing one clears the other two, and
        // choosing the active one turns it off, with an on or off message each time.
        if (ID == R.id.mg_captw) {
            MyMapUnrotated.InTrackCaptureMode = false;
            MyMapUnrotated.InWaypointGDCaptureMode = false;
            if (MyMapUnrotated.InWaypointCaptureMode) {
                Func.Msg(this, getString(R.string.off));
                MyMapUnrotated.InWaypointCaptureMode = false;
            } else {
                Func.Msg(this, getString(R.string.on));
                MyMapUnrotated.InWaypointCaptureMode = true;
            }
            return true;
        }

        if (ID == R.id.mg_captgoogle) {
            MyMapUnrotated.InTrackCaptureMode = false;
            MyMapUnrotated.InWaypointCaptureMode = false;
            if (MyMapUnrotated.InWaypointGDCaptureMode) {
                Func.Msg(this, getString(R.string.off));
                MyMapUnrotated.InWaypointGDCaptureMode = false;
            } else {
                Func.Msg(this, getString(R.string.on));
                MyMapUnrotated.InWaypointGDCaptureMode = true;
            }
            return true;
        }

        // While track capture is on, the map view is made non-clickable. Ending the mode, OK and
        // cancel all make it clickable again.
        if (ID == R.id.mg_captt) {
            MyMapUnrotated.InWaypointCaptureMode = false;
            MyMapUnrotated.InWaypointGDCaptureMode = false;
            if (MyMapUnrotated.InTrackCaptureMode) {
                Func.Msg(this, getString(R.string.off));

                View v = findViewById(Settings.MAP_ID);
                if (v != null) v.setClickable(true);
                MyMapUnrotated.InTrackCaptureMode = false;
            } else {
                Func.Msg(this, getString(R.string.on));

                View v = findViewById(Settings.MAP_ID);
                if (v != null) v.setClickable(false);
                MyMapUnrotated.InTrackCaptureMode = true;
            }
            return true;
        }

        // In directions capture, more than one point asks GoogleDirections for a route: the first
        // point is the start, the last is the end and the points between are via points. For
        // example, [A, B, C, D] gives start A, via [B, C] and end D. The reply arrives later
        // through the callback, while the captured points are cleared here straight away.
        if (ID == R.id.mg_captok) {
            if (MyMapUnrotated.InWaypointGDCaptureMode) {
                if (MapStatics.CapturingWaypoints.size() > 1) {
                    ArrayList<WAYPOINT> wy = new ArrayList<WAYPOINT>(MapStatics.CapturingWaypoints);
                    WAYPOINT First = wy.get(0);
                    wy.remove(0);
                    WAYPOINT Last = wy.get(wy.size() - 1);
                    wy.remove(wy.size() - 1);

                    GoogleDirections.CreateTrackFromGoogleCompleted gc = new GoogleDirections.CreateTrackFromGoogleCompleted() {
                        @Override
                        public void Done(TRACK T) {
                            if (T != null) {
                                // The routed track is saved under a unique capture_ name in the
                                // tracks folder and is also shown on the map.
                                String nf = Func.UniqueNameTime(Func.GetTracksRoot().toString(), "capture_", ".xml");
                                Act_Tracks.SaveTrack(nf, T, null, null);
                                MapStatics.TracksInMap.add(new TRACK(T));

                                View v = findViewById(Settings.MAP_ID);
                                if (v != null) v.setClickable(true);

                                ReloadViews();
                            }
                        }

                        @Override
                        public void Done(ArrayList<TRACK> TT) {
                        }

                        @Override
                        public void Fail() {
                        }
                    };
                    GoogleDirections.CreateTrackFromGoogle(this, First, wy, Last, gc);
                }
                MapStatics.CapturingWaypoints.clear();
                MyMapUnrotated.InWaypointGDCaptureMode = false;
            }

            // Only plain waypoint capture reaches this loop with points, because directions
            // capture has already cleared the list. Points are named "# <waypoint> n", numbered
            // from 1 and formatted in the default locale, then saved through
            // Act_Waypoints.AddClickedWaypoint.
            for (int i = 0; i < MapStatics.CapturingWaypoints.size(); i++) {
                WAYPOINT nw = MapStatics.CapturingWaypoints.get(i);
                nw.n = String.format("# %s %d", getString(R.string.waypoint), i + 1);
                Act_Waypoints.AddClickedWaypoint(this, nw.x, nw.y);
            }
            MapStatics.CapturingWaypoints.clear();
            MyMapUnrotated.InWaypointCaptureMode = false;

            // The capture track is normalized, saved under a unique name and shown as a new TRACK.
            // It is then emptied in place, which also empties the overlay that holds it by
            // reference.
            if (!MapStatics.CapturingTrack.w.isEmpty()) {
                Act_Tracks.NormalizeTrack(MapStatics.CapturingTrack, false, false);
                String nf = Func.UniqueNameTime(Func.GetTracksRoot().toString(), "capture_", ".xml");
                Act_Tracks.SaveTrack(nf, MapStatics.CapturingTrack, null, null);
                MapStatics.TracksInMap.add(new TRACK(MapStatics.CapturingTrack));
            }
            MapStatics.CapturingTrack.w.clear();
            MyMapUnrotated.InTrackCaptureMode = false;

            View v = findViewById(Settings.MAP_ID);
            if (v != null) v.setClickable(true);

            ReloadViews();
            Func.OK(this);
            return true;
        }
        // Cancel throws away all three capture modes and their data, then reloads.
        if (ID == R.id.mg_captcancel) {
            MyMapUnrotated.InWaypointCaptureMode = false;
            MyMapUnrotated.InWaypointGDCaptureMode = false;
            MyMapUnrotated.InTrackCaptureMode = false;
            MapStatics.CapturingTrack.w.clear();
            MapStatics.CapturingWaypoints.clear();
            ReloadViews();

            View v = findViewById(Settings.MAP_ID);
            if (v != null) v.setClickable(true);
            Func.OK(this);
            return true;
        }

        return false;
    }


    /**
     * In wanderer mode, checks whether the current fix is new, meaning no stored point of the
     * wandering track is close, and optionally appends it. It returns true for a new position
     * whether or not it was added, and false outside wanderer mode, without a fix, or near an
     * existing point.
     */
    public boolean WanderingChange(boolean AddIt) {
        if (MapStatics.WandererMode) {
            // A pending clear empties the calculator items and the wandering track once, before
            // the check.
            if (MapStatics.WandererModeNextClear) {
                MapStatics.CalculatorItems.clear();
                MapStatics.WanderingTrack.w.clear();
                MapStatics.WandererModeNextClear = false;
            }

            if ((GpsInformation.Current.p.x == 0) || (GpsInformation.Current.p.y == 0)) return false;

            // The map recenters on every valid fix, even when no point is added.
            QuickGoTo(GpsInformation.Current.p.x, GpsInformation.Current.p.y);
            boolean FoundClose = false;

            // Every stored point is checked; a point counts as close when Func.kmLen2D times 1000
            // is at most 10. For example, 0.008 gives 8 and counts as close, while 0.015 gives 15
            // and counts as new.
            for (int i = 0; i < MapStatics.WanderingTrack.w.size(); i++) {
                WAYPOINT wy = MapStatics.WanderingTrack.w.get(i);
                double d = Func.kmLen2D(wy, GpsInformation.Current.p) * 1000;
                if (d <= 10) {
                    FoundClose = true;
                    break;
                }
            }
            if (!FoundClose) {
                if (AddIt) {
                    WAYPOINT wyp = new WAYPOINT(GpsInformation.Current.p);
                    // A new point gets DistToNextKM set to the Func.kmLen2D distance from the
                    // previous last point, and the first point keeps its default value.
                    if (MapStatics.WanderingTrack.w.size() != 0) {
                        WAYPOINT last = MapStatics.WanderingTrack.w.get(MapStatics.WanderingTrack.w.size() - 1);
                        double le = Func.kmLen2D(last, wyp);
                        wyp.DistToNextKM = le;
                    }

                    MapStatics.WanderingTrack.w.add(wyp);
                }

                // The redraw shows the new point, because the wandering track overlay holds the
                // track by reference.
                View v = findViewById(Settings.MAP_ID);
                if (v != null) v.invalidate();

                return true;
            }
        }
        return false;
    }
}
