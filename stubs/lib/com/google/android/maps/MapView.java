// Stand-in for the Google Maps add-on's (API v1) MapView: a ViewGroup that keeps a centre and a
// zoom level, projects with Web Mercator (256 << zoom pixels round the world), draws a blank
// background (no tiles are fetched) and then its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MIN_ZOOM;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) out = new Point();
			double size = WorldSize();
			double[] c = ToWorld(center), q = ToWorld(in);
			double dx = q[0] - c[0];
			// The nearer copy of the world across the 180th meridian is taken.
			if (dx > size / 2) dx -= size;
			if (dx < -size / 2) dx += size;
			out.x = (int) Math.round(getWidth() / 2.0 + dx);
			out.y = (int) Math.round(getHeight() / 2.0 + q[1] - c[1]);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double size = WorldSize();
			double[] c = ToWorld(center);
			double lon = (c[0] + x - getWidth() / 2.0) / size * 360.0 - 180.0;
			while (lon < -180) lon += 360;
			while (lon >= 180) lon -= 360;
			double my = c[1] + y - getHeight() / 2.0;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my / size))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	};

	/**
	 * The API key is ignored here, unlike the add-on, which needs it for tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	/**
	 * Empty here, as are setTraffic and setStreetView, so no such controls or layers appear,
	 * unlike the add-on.
	 */
	public void setBuiltInZoomControls(boolean b) { }

	public void setTraffic(boolean b) { }

	public void setStreetView(boolean b) { }

	public MapController getController() { return controller; }

	public List<Overlay> getOverlays() { return overlays; }

	public GeoPoint getMapCenter() { return center; }

	public Projection getProjection() { return projection; }

	double WorldSize() {
		return 256.0 * (1L << zoom);
	}

	/** World pixel of a point at the current zoom, x from 180 W and y from the top. */
	double[] ToWorld(GeoPoint p) {
		double size = WorldSize();
		double s = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		s = Math.max(-0.9999, Math.min(0.9999, s));
		return new double[] { (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * size,
				(0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size };
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(0xFFF2EFE9);
		long when = getDrawingTime();
		// Overlays get only the shadow=false pass; the add-on first calls every overlay with
		// shadow=true.
		for (Overlay o : new ArrayList<Overlay>(overlays)) o.draw(canvas, this, false, when);
	}
}
