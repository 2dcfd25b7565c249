// Stand-in for Google Play Services' maps Marker: a marker kept by the stand-in GoogleMap, with the
// snippet its info window shows.
package com.google.android.gms.maps.model;

public class Marker {
	private final LatLng position;
	private final String title;
	private String snippet;

	public Marker(MarkerOptions o) {
		position = o.getPosition();
		// The snippet starts null: this MarkerOptions carries none, while the real one can.
		title = o.getTitle();
	}

	public LatLng getPosition() { return position; }
	public String getTitle() { return title; }
	public String getSnippet() { return snippet; }
	public void setSnippet(String s) { snippet = s; }
}
