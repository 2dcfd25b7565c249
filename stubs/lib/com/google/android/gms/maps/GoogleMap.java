// Stand-in for Google Play Services' GoogleMap (Maps API v2): keeps the markers, polylines, camera,
// map type and listeners it is given, and draws the markers and polylines plainly on a blank
// background (no tiles) through a Web-Mercator projection of the camera. A tap on a marker runs
// the marker listener and opens its info window, and a tap on that window runs the info-window
// listener.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;
	/** Plain background per map type (none, normal, satellite, terrain, hybrid). */
	static final int[] BACKGROUND = { Color.WHITE, 0xFFF2EFE9, 0xFF2E3B2E, 0xFFE4EAD3, 0xFF3B4A3B };

	final List<Marker> markers = new ArrayList<Marker>();
	final List<Polyline> polylines = new ArrayList<Polyline>();
	CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	int mapType = MAP_TYPE_NORMAL;
	OnInfoWindowClickListener infoWindowClickListener = null;
	OnMarkerClickListener markerClickListener = null;
	/** The marker whose info window is open, and where that window was last drawn. */
	Marker shownInfo = null;
	final RectF infoBox = new RectF();
	/** The fragment's view, redrawn on every change; null while the fragment has no view. */
	View view = null;

	GoogleMap() {
	}

	/**
	 * Ignored: no location dot and no permission check, where the real map throws
	 * SecurityException without location permission.
	 */
	public void setMyLocationEnabled(boolean b) { }

	/**
	 * Ignored: no traffic layer is ever drawn.
	 */
	public void setTrafficEnabled(boolean b) { }

	public void setMapType(int t) { mapType = t; Redraw(); }

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }

	public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }

	public CameraPosition getCameraPosition() { return camera; }

	public void moveCamera(CameraUpdate u) { SetCamera(u.position); }

	/** The stand-in does not animate: the camera goes straight to the end position. */
	public void animateCamera(CameraUpdate u) { SetCamera(u.position); }

	public Marker addMarker(MarkerOptions o) {
		Marker m = new Marker(o);
		markers.add(m);
		Redraw();
		return m;
	}

	public Polyline addPolyline(PolylineOptions o) {
		final Polyline[] pl = new Polyline[1];
		pl[0] = new Polyline(o, new Runnable() {
			public void run() {
				polylines.remove(pl[0]);
				Redraw();
			}
		});
		polylines.add(pl[0]);
		Redraw();
		return pl[0];
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		shownInfo = null;
		Redraw();
	}

	void SetCamera(CameraPosition p) {
		float z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom));
		camera = new CameraPosition(p.target, z, p.tilt, p.bearing);
		Redraw();
	}

	void Redraw() {
		// postInvalidate works from any thread, so changes made off the main thread go through
		// here; the real GoogleMap must be called on the main thread.
		if (view != null) view.postInvalidate();
	}

	// ---- Web-Mercator projection of the camera (tilt is not drawn) ----

	/** Width of the whole world in pixels at a zoom: 256 at zoom 0, doubling each level. */
	static double WorldSize(float zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	static double[] ToWorld(LatLng p, double size) {
		double s = Math.sin(Math.toRadians(p.latitude));
		s = Math.max(-0.9999, Math.min(0.9999, s));
		return new double[] { (p.longitude + 180.0) / 360.0 * size,
				(0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size };
	}

	/** Screen point of p in a w x h view centred on the camera target, turned by the bearing. */
	PointF ToScreen(LatLng p, int w, int h) {
		double size = WorldSize(camera.zoom);
		double[] c = ToWorld(camera.target, size);
		double[] q = ToWorld(p, size);
		double dx = q[0] - c[0], dy = q[1] - c[1];
		// The nearer copy of the world across the 180th meridian is taken.
		if (dx > size / 2) dx -= size;
		if (dx < -size / 2) dx += size;
		double b = Math.toRadians(camera.bearing);
		return new PointF((float) (w / 2.0 + dx * Math.cos(b) + dy * Math.sin(b)),
				(float) (h / 2.0 - dx * Math.sin(b) + dy * Math.cos(b)));
	}

	// ---- Drawing and touch, for SupportMapFragment's view ----

	void Draw(Canvas c, View v) {
		int w = v.getWidth(), h = v.getHeight();
		float d = v.getResources().getDisplayMetrics().density;
		c.drawColor((mapType >= 0 && mapType < BACKGROUND.length) ? BACKGROUND[mapType] : BACKGROUND[MAP_TYPE_NORMAL]);

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeWidth(10);
		p.setColor(Color.BLACK);
		for (Polyline pl : polylines) {
			Path path = new Path();
			List<LatLng> pts = pl.getPoints();
			for (int i = 0; i < pts.size(); i++) {
				PointF s = ToScreen(pts.get(i), w, h);
				if (i == 0) path.moveTo(s.x, s.y);
				else path.lineTo(s.x, s.y);
			}
			c.drawPath(path, p);
		}

		float r = 10 * d;
		for (Marker m : markers) {
			PointF s = ToScreen(m.getPosition(), w, h);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(3 * d);
			p.setColor(0xFF7A0000);
			c.drawLine(s.x, s.y, s.x, s.y - 2 * r, p);
			p.setStyle(Paint.Style.FILL);
			p.setColor(Color.RED);
			c.drawCircle(s.x, s.y - 2 * r, r, p);
		}

		infoBox.setEmpty();
		if (shownInfo != null) {
			List<String> lines = new ArrayList<String>();
			if (shownInfo.getTitle() != null) lines.add(shownInfo.getTitle());
			if (shownInfo.getSnippet() != null) lines.add(shownInfo.getSnippet());
			if (!lines.isEmpty()) {
				p.setTextSize(14 * d);
				float tw = 0;
				for (String l : lines) tw = Math.max(tw, p.measureText(l));
				float pad = 6 * d, lh = 18 * d;
				PointF s = ToScreen(shownInfo.getPosition(), w, h);
				float bottom = s.y - 3 * r - 2 * d;
				infoBox.set(s.x - tw / 2 - pad, bottom - lines.size() * lh - 2 * pad, s.x + tw / 2 + pad, bottom);
				p.setStyle(Paint.Style.FILL);
				p.setColor(Color.WHITE);
				c.drawRect(infoBox, p);
				p.setColor(Color.BLACK);
				for (int i = 0; i < lines.size(); i++)
					c.drawText(lines.get(i), infoBox.left + pad, infoBox.top + pad + (i + 1) * lh - 5 * d, p);
			}
		}
	}

	boolean Touch(MotionEvent e, View v) {
		// Only a lifted finger counts, as a tap; there is no panning or pinch zoom, unlike the
		// real map, whose gestures move the camera.
		if (e.getActionMasked() == MotionEvent.ACTION_UP) Tap(e.getX(), e.getY(), v);
		return true;
	}

	void Tap(float x, float y, View v) {
		if (shownInfo != null && infoBox.contains(x, y)) {
			if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(shownInfo);
			return;
		}
		float r = 10 * v.getResources().getDisplayMetrics().density;
		// The marker drawn last lies on top, so it is tested first.
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker m = markers.get(i);
			PointF s = ToScreen(m.getPosition(), v.getWidth(), v.getHeight());
			if (Math.abs(x - s.x) <= 1.5f * r && y >= s.y - 3.5f * r && y <= s.y + r) {
				boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(m);
				// Unhandled, the click centres the marker and opens its info window.
				if (!handled) {
					shownInfo = m;
					SetCamera(new CameraPosition(m.getPosition(), camera.zoom, camera.tilt, camera.bearing));
				}
				Redraw();
				return;
			}
		}
		shownInfo = null;
		Redraw();
	}
}
