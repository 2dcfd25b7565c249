/*
 * Holds a track as an ordered waypoint list with a current index cpos and optional route totals;
 * TRACKINFO pairs a file name with lengths, a point count and an optionally preloaded track.
 */
package com.brivera.tgps.v2.gps;

import java.util.ArrayList;

public class TRACK{
	public ArrayList<WAYPOINT> w = new ArrayList<WAYPOINT>(0); /// waypoints in track
	public int cpos;
	// Navigation data, if calculated from Google Direction
	public int GoogleDistance = 0;
	public int GoogleTime = 0;
	public int ZoneMode = 0;
	public String Summary = null;
	public String Warnings = null;
	
	public TRACK() {
		w = new ArrayList<WAYPOINT>(0);
		cpos = 0;
		GoogleDistance = 0;
		GoogleTime = 0;
		ZoneMode = 0;
	}
	public TRACK(TRACK t) {
		// A new list holding the same waypoint objects, so waypoints added to t afterwards don't
		// appear here.
		w = new ArrayList<WAYPOINT>(t.w);
		cpos = t.cpos;
		GoogleDistance = t.GoogleDistance;
		GoogleTime = t.GoogleTime;
		ZoneMode = t.ZoneMode;
	}
	
	public static class TRACKINFO{
	    public String fn; /// Filename of the track.
	    public String wav_file = null;
	    public TRACK Preload = null;
	    public double Length2D = 0;
	    public double Length3D = 0;
	    public int npts = 0;
	}
}
