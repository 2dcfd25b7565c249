/*
 * Shows a map fragment through the Google Maps Android API and sets up its listeners once. The map
 * is fetched from the fragment, the my-location layer is turned on when GPS is enabled, and
 * clicking a marker rewrites its snippet with the marker's coordinates and, when a current
 * position exists, the distance to it. Clicking an info window stores that marker and opens the
 * context menu. Creation also publishes the instance in mapx and turns on compass rotation in
 * wanderer mode.
 */
package com.brivera.tgps.v2.acts;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;

public class Act_MapX2 extends ActionBarActivity {
	 public static Act_MapX2 mapx=null;

	 public GoogleMap mMap = null;
	 /**
	  * Holds the marker whose info window was clicked last, for the context menu that follows.
	  */
	 Marker mMarker = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the window.
		setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);		
		Func.Localize(this);
	    Func.SetFull(this,false);
	    super.onCreate(savedInstanceState);
	    	    
	    setTitle(getString(R.string.APref_2));	    
	    
        setContentView(R.layout.map4);
        
        setUpMapIfNeeded();
        
        mapx = this;  
        // Turns on compass rotation and the sensor only when wanderer mode is on and rotation is
        // not already active.
        if (MapStatics.WandererMode && !MapStatics.RotateOnCompass) {
          MapStatics.RotateOnCompass=true;
          Func.OrSensorGet(true,true);
        }        
	    
	}
	
	private void setUpMapIfNeeded() {
	      if (mMap == null) {
	        SupportMapFragment fr = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
	        // getMap can return null, and then mMap stays null and no listeners are attached.
	        mMap = fr.getMap();

	        if (mMap != null) {
	          if (GpsInformation.GPSEnabled)
            mMap.setMyLocationEnabled(true);
	          
	          mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
	            @Override
	            public void onInfoWindowClick(Marker marker) {
	               
	               mMarker = marker;
	               
	               openContextMenu (findViewById(android.R.id.content));
	            }
	         });				
	         
	           mMap.setOnMarkerClickListener( new GoogleMap.OnMarkerClickListener() {
                   
	              @Override
	              public boolean onMarkerClick(Marker marker) {
	               
                     // A temporary waypoint made from the marker, with x holding longitude and y
                     // latitude.
                     WAYPOINT wyp=new WAYPOINT();
	               
                     wyp.x=marker.getPosition().longitude;
                     wyp.y=marker.getPosition().latitude;
	               
                     final double Dist=Func.Len2D(GpsInformation.Current.p, wyp, -1, 0d); 	               
                     // The distance is added only when it is positive and the current position has
                     // a non-zero x; for example Dist 1.23456 becomes "<coords> - 1.235".
                     if (Dist>0d && GpsInformation.Current.p.x!=0d) {
                       String snippet = String.format("%s - %.3f", wyp.ToString(false,true,' '),Dist);                       
                       marker.setSnippet(snippet);                       
                       }
                     else {
                       String snippet = String.format("%s", wyp.ToString(false,true,' '));
                       marker.setSnippet(snippet);                       
                     }
				   
	               // Returning false keeps the map's default click behaviour, which shows the info
	               // window with the new snippet.
	               return false;
                 }
	            });
	        }
	      }
	}

}
