/*
 * Fetches data from Google Maps web services and turns the XML replies into the app's waypoints,
 * tracks and bitmaps. Each request method builds a URL on BaseURL, downloads it with
 * Func.DownloadFileToString or DownloadFileToBytes, and parses the reply with the XML helper.
 * Elevation and geocoding return plain values. CreateTrackFromGoogle builds one TRACK per route,
 * using decodePoly to expand each step's encoded polyline, and reports through a
 * CreateTrackFromGoogleCompleted callback. It reads CurrentGDMode and the Settings avoid and
 * language fields on every directions request, and GoTrackFromGoogle supplies a callback that
 * starts the first route and shows it on the map.
 */
package com.brivera.tgps.v2.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_MapX;
import com.brivera.tgps.v2.acts.Act_Tracks;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.xml.XML;

import java.net.URLEncoder;
import java.util.ArrayList;

public class GoogleDirections {

	/**
	 * Travel mode for directions requests: 1 adds walking, 2 bicycling and 3 transit with a
	 * departure time; any other value adds no mode parameter.
	 */
	public static int CurrentGDMode = 0;//0=driving

	/** Where the web services are reached; every URL below starts with it. */
	public static String BaseURL = "https://maps.googleapis.com";
	
	/**
	 * Returns the elevation the service reports for src's point. It returns 0 for a null point, a
	 * failed download (after a no-internet message), a reply without result/elevation content, or
	 * any exception, so 0 can't be told apart from a real sea-level reading.
	 */
	public static double GetElevation(Activity ct, WAYPOINT src) {
		
		if (src == null)
			return 0;
		
		try {

			// Coordinates go latitude first: y holds latitude and x longitude, so a point with
			// x=13.4, y=52.5 gives "52.5,13.4".
			String origin = String.format("%s,%s", new Object[] { String.valueOf( src.y ), String.valueOf( src.x ) });
	        
			String u = String.format(BaseURL + "/maps/api/elevation/xml?locations=%s&sensor=true", origin);
			String s = Func.DownloadFileToString(ct, u);	

			if (s == null) {
				Func.Msg(ct, ct.getString(R.string.no_internet));
				return 0;
			}
			
			XML x = XML.FromString(s);
			XML.XMLElement e = x.GetRootElement().FindElementZ("result", false, true).FindElementZ("elevation", false, true);
				
			if (e.GetContents().size() > 0)
				return Func.fv( e.GetContents().get(0).GetValue() );

		}
		catch (Throwable e) { }

		return 0;
		
	}

	/**
	 * Forward geocoding: returns one waypoint per result element directly under the reply's root,
	 * named by its formatted address, and skips results that lack a lat or lng value. Null means
	 * null input, no download or an exception; an address with no matches gives an empty list
	 * instead.
	 */
	public static ArrayList<WAYPOINT> GetGeocoding(Context ct, String src) {
		
		if (src == null)
			return null;
		
		try {

			// The address is URL-encoded so spaces and commas survive in the query, e.g. "Main St
			// 5" becomes "Main+St+5".
			String u = String.format(BaseURL + "/maps/api/geocode/xml?address=%s&sensor=true", URLEncoder.encode(src) );
			String s = Func.DownloadFileToString(ct, u);	

			if (s == null) {
				Func.Msg(ct, ct.getString(R.string.no_internet));
				return null;
			}
			
			XML x = XML.FromString(s);
			XML.XMLElement el = x.GetRootElement();
			
			ArrayList<WAYPOINT> WS = new ArrayList<WAYPOINT>(0);
			
			for (int a = 0; a < el.GetChildren().size(); a++) {
				
				XML.XMLElement result = el.GetChildren().get(a);
				
				if (result.GetName().equalsIgnoreCase("result")) {
					
					XML.XMLElement lng = result.FindElementZ("geometry", false, true).FindElementZ("location", false, true).FindElementZ("lng", false, true);
					XML.XMLElement lat = result.FindElementZ("geometry", false, true).FindElementZ("location", false, true).FindElementZ("lat", false, true);
					
					if (lng.GetContents().size() > 0 && lat.GetContents().size() > 0) {
						
						WAYPOINT w = new WAYPOINT();
						w.n = result.FindElementZ("formatted_address", false, true).GetContent();
						// As everywhere in this class, x takes the longitude and y the latitude.
						w.x = Func.dv( lng.GetContents().get(0).GetValue() );
						w.y = Func.dv( lat.GetContents().get(0).GetValue() );
						WS.add(w);
						
					}			
					
				}				
				
			}
			
			return WS;

		}
		catch (Throwable e) { }

		return null;
		
	}	
	
	/**
	 * Reverse geocoding: returns the formatted address of the first result for src, or null on
	 * null input, a failed download, missing content or any exception.
	 */
	public static String GetGeocoding(Context ct, WAYPOINT src) {
		
		if (src == null)
			return null;
		
		try {

			String origin = String.format("%s,%s", new Object[] { String.valueOf( src.y ), String.valueOf( src.x ) });
	        
			String u = String.format(BaseURL + "/maps/api/geocode/xml?latlng=%s&sensor=true", origin);
			String s = Func.DownloadFileToString(ct, u);	

			if (s == null) {
				Func.Msg(ct, ct.getString(R.string.no_internet));
				return null;
			}
			
			XML x = XML.FromString(s);
			XML.XMLElement e = x.GetRootElement().FindElementZ("result", false, true).FindElementZ("formatted_address", false, true);			
				
			if (e.GetContents().size() > 0)
				return e.GetContents().get(0).GetValue();

		}
		catch (Throwable e) { }

		return null;
		
	}
	
	/**
	 * Callback for CreateTrackFromGoogle. On a reply it gets Done(TRACK) with the first route,
	 * only if there is one, and then Done(list) with all routes. Fail is called only when the
	 * download returns null.
	 */
	public abstract static class CreateTrackFromGoogleCompleted
	{
		public abstract void Done(TRACK T);
		public abstract void Done(ArrayList<TRACK> TT);
		public abstract void Fail();
	}
	
	public static void GoTrackFromGoogle(final Activity ct, final WAYPOINT src, final WAYPOINT trg, boolean NoShowProgress) {
		
		final CreateTrackFromGoogleCompleted c = new CreateTrackFromGoogleCompleted() {
			
			@Override
			public void Done(TRACK T) {
				
				// A null track leaves everything as is. Otherwise the track's length is computed
				// before it is started, and the calling activity is finished unless it is the map
				// or the main activity. The map is then told to zoom on the current GPS position
				// and this track; an open map reloads its views, and any other caller gets the map
				// started.
				if (T != null) {
					
					Act_Tracks.CalcTrackLen(T);					
					Func.StartTrack(T);
					if (!Act_MapX.class.isInstance(ct) && ct != Act_Main.ThisAct) {					
						ct.finish();
					}
					MapStatics.Zoom_WU = new WAYPOINT(GpsInformation.Current.p);
					MapStatics.Zoom_TU = T;
					
					if (Act_MapX.class.isInstance(ct)) {
						Act_MapX m = (Act_MapX)ct;
						m.ReloadViews();
					}
					else
						Func.StartMap(ct);
					
				}
			
			}
			
			@Override
			public void Fail() {
			
			}

			@Override
			public void Done(ArrayList<TRACK> TT) { }
			
		};
		
		// AddedDests is null, so the request goes straight from src to trg.
		CreateTrackFromGoogle(ct, src, null, trg, c);
		
	}
	
	// Decodes a Google encoded polyline into waypoints
	public static ArrayList<WAYPOINT> decodePoly(String encoded) {

	    ArrayList<WAYPOINT> poly = new ArrayList<WAYPOINT>();
	    // An empty string gives an empty list; a string that ends partway through a point makes
	    // charAt run past the end and throw.
	    int index = 0, len = encoded.length();
	    int lat = 0, lng = 0;

	    // Each point is two varints, latitude then longitude, each a signed delta from the
	    // previous point in units of 1e-5 degrees. A char minus 63 gives a 6-bit chunk: its low 5
	    // bits are data, least significant first, and bit 0x20 says another chunk follows. Trace
	    // "A@": 'A'-63=2, which is even, so dlat=2>>1=1; '@'-63=1, which is odd, so
	    // dlng=~(1>>1)=-1. One point results, with y=0.00001 and x=-0.00001.
	    while (index < len) {
	        int b, shift = 0, result = 0;
	        do {
	            b = encoded.charAt(index++) - 63;
	            result |= (b & 0x1f) << shift;
	            shift += 5;
	        } while (b >= 0x20);
	        int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
	        lat += dlat;

	        shift = 0;
	        result = 0;
	        do {
	            b = encoded.charAt(index++) - 63;
	            result |= (b & 0x1f) << shift;
	            shift += 5;
	        } while (b >= 0x20);
	        int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
	        lng += dlng;

	        WAYPOINT p = new WAYPOINT();
	        // The running sums are divided only here, so no rounding builds up from point to
	        // point.
	        p.x = lng / 100000.0;
	        p.y = lat / 100000.0;
	        poly.add(p);
	    }
	    
	    return poly;
	    
	}

	/**
	 * Downloads a Street View image at src facing src.Bearing, truncated to whole degrees. A null
	 * size means the full display width by height. Returns null if the download fails;
	 * BitmapFactory also returns null when the bytes aren't an image.
	 */
	public static Bitmap GoogleStreetView(Activity ct, WAYPOINT src, Point sz) {	
		
		if (sz == null) {
			
			sz = new Point();
			
			int hh = ct.getWindowManager().getDefaultDisplay().getHeight();
			int ww = ct.getWindowManager().getDefaultDisplay().getWidth();
			
			sz.x = ww;
			sz.y = hh;
			
		}
		
		String origin = String.format("%s,%s", new Object[] { String.valueOf( src.y ), String.valueOf( src.x ) });		
				
		String key = "YOUR_GOOGLE_API_KEY";
		
	    String url = String.format(BaseURL + "/maps/api/streetview?location=%s&size=%dx%d&heading=%d&key=%s", origin, sz.x, sz.y, (int)src.Bearing, key);
	    byte[] bytes = Func.DownloadFileToBytes(ct, url);
	 
	    if (bytes == null)
	    	return null;
	    
	    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
		
	    return bmp;
	    
	}	
	
	/**
	 * Builds a directions URL from src through any AddedDests to trg, downloads the XML reply and
	 * turns each route element into a TRACK, then calls onCompleted before returning. For each
	 * step it keeps the decoded step polyline, or the step's start point if that polyline is
	 * empty, and it adds the step's duration and distance values to GoogleTime and GoogleDistance.
	 */
	public static void CreateTrackFromGoogle(final Activity ct, final WAYPOINT src, ArrayList<WAYPOINT> AddedDests, final WAYPOINT trg, final CreateTrackFromGoogleCompleted onCompleted) {

		String origin = String.format("%s,%s", new Object[] { String.valueOf( src.y ), String.valueOf( src.x ) });
		String destination = String.format("%s,%s", new Object[] { String.valueOf( trg.y ), String.valueOf( trg.x ) });
		
		ArrayList<TRACK> TS = new ArrayList<TRACK>(0);
		
		String u;
		
		if (AddedDests == null || AddedDests.size() == 0)
			u = String.format(BaseURL + "/maps/api/directions/xml?sensor=true&origin=%s&destination=%s", origin, destination);
		else {
			
			String wyps = new String("");
			
			for (int i=0;i<AddedDests.size();i++) {
				
				WAYPOINT wy = AddedDests.get(i);
				String dest = String.format("%s,%s", new Object[] { String.valueOf( wy.y ), String.valueOf( wy.x ) });
				
				wyps += dest;
				// Via points are joined with an encoded "|" and no trailing separator, e.g.
				// "lat1,lng1%7Clat2,lng2".
				if (i!=AddedDests.size()-1) wyps += "%7C";

			}

			u = String.format(BaseURL + "/maps/api/directions/xml?sensor=true&origin=%s&destination=%s&waypoints=%s", origin, destination, wyps);

		}
		
		// A setting applies only when it equals 1. Those set go in one avoid list joined with an
		// encoded "|", e.g. "avoid=highways%7Ctolls".
		String avoid = "";
		if (Settings.GD_AvoidHighways == 1)
			avoid += "%7Chighways";
		if (Settings.GD_AvoidTolls == 1)
			avoid += "%7Ctolls";
		if (Settings.GD_AvoidFerries == 1)
			avoid += "%7Cferries";
		// substring(3) drops the leading three-char "%7C", so a single avoided feature such as
		// ferries gives just "avoid=ferries".
		if (avoid.length() > 0)
			u += "&avoid=" + avoid.substring(3);
		
		if (CurrentGDMode == 1)
			u += "&mode=walking";
		if (CurrentGDMode == 2)
			u += "&mode=bicycling";
		if (CurrentGDMode == 3)
			u += "&mode=transit";
		if (CurrentGDMode == 3) // transit mode departs one minute from now, in seconds
			u += String.format("&departure_time=%d", (System.currentTimeMillis()+60*1000)/1000);
		u += "&language=" + Settings.GD_Language;
		
		// Alternatives are asked for only from the map activity in directions mode; each extra
		// route then becomes one more TRACK.
		if (Act_MapX.Directions && Act_MapX.class.isInstance(ct))
				u += "&alternatives=true";			
		
		String s = Func.DownloadFileToString(ct, u);
		
		// Only a null download ends in Fail; parsing below has no catch, so an exception there
		// goes to the caller.
		if (s == null) {
			Func.Msg(ct, ct.getString(R.string.no_internet));
			if (onCompleted != null)
				onCompleted.Fail();
			return;
		}
		
		XML x = XML.FromString(s);
		XML.XMLElement DirectionsResponse = x.GetRootElement();
		
		// Only direct children named route count, so a reply with no routes leaves TS empty and
		// only Done(list) is called, with that empty list.
		for (int i=0;i<DirectionsResponse.GetChildren().size();i++) {
			XML.XMLElement route = DirectionsResponse.GetChildren().get(i);
			if (route.GetName().equalsIgnoreCase("route")) {
				
				TRACK T = new TRACK();
				
				if (T.w.size() > 0) {				
					TS.add(new TRACK(T));
					T = new TRACK();
				}
				
				XML.XMLElement summary = route.FindElementZ("summary", false, true);
				if (summary != null)
					T.Summary = summary.GetContent();		
				XML.XMLElement warnings = route.FindElementZ("warnings", false, true);
				if (warnings != null)
					T.Warnings = warnings.GetContent();		

				XML.XMLElement copyrights = route.FindElementZ("copyrights", false, true);
				if (copyrights != null)
					if (copyrights.GetContents().size() > 0)
						Func.Msg(ct,  copyrights.GetContents().get(0).GetValue());
				
				XML.XMLElement over = route.FindElementZ("overview_polyline", false, false);
				if (over != null && over.GetChildren().size() > 0 && over.GetChildren().get(0).GetContents().size() > 0)
					over.GetChildren().get(0).GetContents().get(0).GetValue();
					

				for (int k=0;k<route.GetChildren().size();k++) {
					XML.XMLElement leg = route.GetChildren().get(k);
					if (leg.GetName().equalsIgnoreCase("leg")) {
									
						for (int j=0;j<leg.GetChildren().size();j++) {
							
							XML.XMLElement step = leg.GetChildren().get(j);
							if (step.GetName().equalsIgnoreCase("step")) {
								
								XML.XMLElement start_location = step.FindElementZ("start_location", false, false);								
								if (start_location != null) {
								
									XML.XMLElement lat = start_location.FindElementZ("lat", false, false);
									XML.XMLElement lon = start_location.FindElementZ("lng", false, false);
								
									// A step counts only if its start location has both values and
									// neither coordinate is exactly 0.
									if (lat != null && lon != null && lat.GetContents().size() != 0 && lon.GetContents().size() != 0) {
									
										WAYPOINT w = new WAYPOINT();
										
										w.x = Double.valueOf( lon.GetContents().get(0).GetValue() );
										w.y = Double.valueOf( lat.GetContents().get(0).GetValue() );
									
										if (w.x != 0 && w.y != 0) {
											
											XML.XMLElement html_instructions = step.FindElementZ("html_instructions", false, false);
											if (html_instructions != null) {
												
												// Instructions are kept twice: converted by
												// Running.ConvertD2D and as the raw HTML.
												w.directions = Running.ConvertD2D( html_instructions.GetContent() );
												w.directionshtml = html_instructions.GetContent();
												
											}
											
											ArrayList<WAYPOINT> w2 = decodePoly( step.FindElementZ("polyline", false, true).FindElementZ("points", false, true).GetContent() );
											
											// The first decoded point carries the step's
											// instructions, so each instruction sits on the point
											// where its step starts.
											if (w2.size() > 0) {
												w2.get(0).directions = w.directions;
												w2.get(0).directionshtml = w.directionshtml;
											}											
											
											XML.XMLElement duration = step.FindElementZ("duration", false, false);
											if (duration != null) {											
												XML.XMLElement value = duration.FindElementZ("value", false, false);
												if (value != null) {
													if (value.GetContents().size() > 0) {		
														try {
															// Step values add up per route; a value that isn't
															// an integer is skipped and leaves the total
															// unchanged.
															T.GoogleTime = T.GoogleTime + Integer.valueOf( value.GetContents().get(0).GetValue() );
														}
														catch (Throwable e) { }			
													}
												}
											}
											

											XML.XMLElement distance = step.FindElementZ("distance", false, false);
											if (distance != null) {											
												XML.XMLElement value = distance.FindElementZ("value", false, false);
												if (value != null) {
													if (value.GetContents().size() > 0) {		
														try {
															T.GoogleDistance = T.GoogleDistance + Integer.valueOf( value.GetContents().get(0).GetValue() );
														}
														catch (Throwable e) { }			
													}
												}
											}
											
											// The decoded polyline replaces the start point; w is
											// used only when the polyline decodes to nothing.
											if (w2.size() > 0) {
												for (int ii=0;ii<w2.size();ii++)
													T.w.add(w2.get(ii));
											}
											else
												T.w.add(w);
									
										}
									
									}
								
								}
								
							}
							
						}

					}
				}

				// The target is added after the last step of every route, so each track ends
				// exactly at trg, and its length is computed over all points.
				T.w.add( new WAYPOINT(trg) );
				
				Act_Tracks.CalcTrackLen(T);
				
				TS.add(T);
				
			}			
		}
		
		if (TS.size() > 0)
			onCompleted.Done(TS.get(0));
		
		onCompleted.Done(TS);
		
	}
	
}
