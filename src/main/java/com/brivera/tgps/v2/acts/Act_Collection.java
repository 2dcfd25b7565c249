/*
 * Map screen that shows a Google map in a SupportMapFragment and sets up marker handling once a
 * map is available. Tapping a marker fills its snippet with its coordinates and, when a current
 * fix exists, the distance to it. Tapping the info window keeps that marker and opens the context
 * menu. The latest instance is published in the static mapx after setup.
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

public class Act_Collection extends ActionBarActivity         
{
	  public static Act_Collection mapx=null;
      public GoogleMap mMap=null;
      Marker mMarker=null;
      
      
      @Override
   	  public void onCreate(Bundle savedInstanceState)
   	  { 
   		// The theme is set before super.onCreate, which is when it must be in place to apply to
   		// the window.
   		setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
   		
   		Func.Localize(this);
   		Func.SetFull(this, false);
          super.onCreate(savedInstanceState);

          this.setTitle("Collection");
   		
      	  this.setContentView(R.layout.map4);
          setUpMapIfNeeded();
          mapx=this;
  		 
      }
      
      
      private void setUpMapIfNeeded()
      {
          // getMap can return null, for example when Google Play services are not ready; no
          // listeners are attached in that case.
          if(mMap==null)
          {
              SupportMapFragment fr=(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
              mMap=fr.getMap();
              if(mMap!=null)
              {
            	  if(GpsInformation.GPSEnabled){
            		  mMap.setMyLocationEnabled(true);
            	  }
                  mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
        			    @Override
        			    public void onInfoWindowClick(Marker marker){ 
        			    	mMarker=marker;
        			    	// The marker is kept in mMarker for the context menu that is opened
        			    	// from the content view.
        			    	openContextMenu(findViewById(android.R.id.content));
        			    }
        			});
                  mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
                      @Override
                      public boolean onMarkerClick(Marker marker){
                    	  
                    	  WAYPOINT wyp=new WAYPOINT();
                    	  wyp.x=marker.getPosition().longitude;
                    	  wyp.y=marker.getPosition().latitude;
                    	  // The waypoint holds longitude in x and latitude in y. The three-decimal
                    	  // distance is added only when it is positive and the current position's
                    	  // x is non-zero; otherwise the snippet shows the coordinates alone.
                    	  double Dist=Func.Len2D(GpsInformation.Current.p, wyp, -1, 0.0); 
                    	  if(Dist>0.0 && GpsInformation.Current.p.x!=0){
                    		  String snippet=String.format("%s - %.3f", wyp.ToString(false, true, ' '), Dist);
                    		  marker.setSnippet(snippet);
                    	  }else{
                    		  String snippet=String.format("%s", wyp.ToString(false, true, ' '));
                    		  marker.setSnippet(snippet);
                    	  }
                    	  
                    	  // Returning false keeps the map's default marker behaviour, so the info
                    	  // window still opens with the new snippet.
                    	  return false;
                      }
                      });
                  
              }
          }
      }   
}
