// Stand-in for the Google Maps add-on's (API v1) MapController: moves and zooms its MapView. The
// stand-in does not animate: animateTo goes straight to the point.
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint p) {
		map.center = p;
		map.postInvalidate();
	}

	public void animateTo(GeoPoint p) {
		setCenter(p);
	}

	/** Returns the zoom level set, kept within the levels the map has. */
	public int setZoom(int z) {
		map.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, z));
		map.postInvalidate();
		return map.zoom;
	}

	public boolean zoomIn() {
		if (map.zoom >= MapView.MAX_ZOOM) return false;
		// Steps straight to the next level; the add-on's zoomIn and zoomOut animate the step.
		setZoom(map.zoom + 1);
		return true;
	}

	public boolean zoomOut() {
		if (map.zoom <= MapView.MIN_ZOOM) return false;
		setZoom(map.zoom - 1);
		return true;
	}
}
