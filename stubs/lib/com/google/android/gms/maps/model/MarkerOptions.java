// Stand-in for Google Play Services' maps MarkerOptions: the position and title of a marker to add.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	private LatLng position;
	private String title;

	public MarkerOptions position(LatLng p) { position = p; return this; }
	public MarkerOptions title(String t) { title = t; return this; }

	public LatLng getPosition() { return position; }
	public String getTitle() { return title; }
}
