// Stand-in for the Google Maps add-on's (API v1) Projection: converts between a MapView's pixels
// and GeoPoints.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	/** Fills out (or a new Point when out is null) with the pixel of in, and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
