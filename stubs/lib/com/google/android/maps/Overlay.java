// Stand-in for the Google Maps add-on's (API v1) Overlay: something a MapView draws over the map.
// The timed draw calls the plain one and asks for no further frame.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}
