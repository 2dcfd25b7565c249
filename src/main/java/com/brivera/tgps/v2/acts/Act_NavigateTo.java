/*
 * Turns a geo: link, or a maps.google.com link with saddr and daddr parameters, into a start point
 * and a destination. It then offers two choices: a track built by the app, or a route from
 * GoogleDirections. The link is kept in the static PendingLink so that it survives a detour
 * through Act_Main. The points and flags are static as well, so BeginFromIntent can complete a
 * pending request later, once a GPS fix supplies the start. After a successful start, all four
 * coordinates are zeroed and ReadyToBegin is cleared.
 */
package com.brivera.tgps.v2.acts;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.GoogleDirections;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.util.ArrayList;

//Reads a destination from a geo: or maps.google.com intent and starts navigation to it
public class Act_NavigateTo extends ListActivity {
	/**
	 * A coordinate of 0 stands for "not set" throughout this class, for both from and to.
	 */
	static WAYPOINT from = new WAYPOINT();
	static WAYPOINT to = new WAYPOINT();
	static boolean UseGoogleDirections = false;
	static boolean ReadyToBegin = false;
	public static String PendingLink = null;

	MySimpleAdapter notes=null;
	ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);
	
	/**
	 * Does nothing until a row tap has set ReadyToBegin. A missing start is filled from the
	 * current GPS position, and if any coordinate is still zero the request stays pending for a
	 * later call.
	 */
	public static void BeginFromIntent(Activity context) { if(ReadyToBegin) {

		if(from.x==0 || from.y==0) {
			from.x = GpsInformation.Current.p.x;
			from.y = GpsInformation.Current.p.y;
		}
		
		// only start when both points are known
		if(from.x!=0 && from.y!=0 && to.x!=0 && to.y!=0) {
			if(!UseGoogleDirections) {
				// Without GoogleDirections, a track toward the destination is built from the start
				// point, started, and the map screen is opened.
				Func.StartTrack(Act_Waypoints.GetTrackFromWaypoint(context, new WAYPOINT(to), 0, 0, 0, new WAYPOINT(from)));
				Func.Start(context, Act_Map.class);
			}
			else GoogleDirections.GoTrackFromGoogle(context, new WAYPOINT(from), new WAYPOINT(to), false);
			
			// Clearing the points and the flag keeps a later call from starting the same route
			// again.
			from.x = 0;
			from.y = 0;
			to.x = 0;
			to.y = 0;
			ReadyToBegin = false;
		}
	}}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.list);
		ListView lv =  (ListView)findViewById(android.R.id.list);
		if(lv!=null) {
			registerForContextMenu(lv);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
        Intent intent = getIntent();
        // With no intent and no kept link there is nothing to parse, so the screen closes.
        if(intent==null && PendingLink == null) finish();
        else {
            // PendingLink is static; when Act_Main is not running, it is started and this screen closes,
            // and the kept link is parsed on the next resume.
            if(PendingLink == null) PendingLink = intent.getDataString();
        	if(PendingLink==null) finish();
        	else if(Act_Main.ThisAct==null) { Func.Start(this, Act_Main.class); finish(); }
        	else {
        		try {
        			if(PendingLink.startsWith("geo:")) {
        				String uri = PendingLink.substring(4).split("\\?")[0];
        				// A zoom or a query after '?' is not read. The first token goes to y, the second,
        				// without its first character, to x; fewer than two tokens leave the destination
        				// unchanged.
        				ArrayList<String> elems = Func.TokOfTok(uri, ",", true);
        				if(elems.size()>=2) {
                			to.y = Func.dv(elems.get(0));
                			to.x = Func.dv(elems.get(1).substring(1));
        				}
        			}
        			else
        			if(PendingLink.startsWith("http://maps.google.com") || PendingLink.startsWith("maps.google.com")) {
        				// The start comes from saddr and the destination from daddr, using the
        				// same token rule as geo: links. Any exception during parsing, such as
        				// from a missing parameter, closes the screen and drops the link.
        				Uri uri = Uri.parse(PendingLink);
        				String saddr = uri.getQueryParameter("saddr");
        				String daddr = uri.getQueryParameter("daddr");
        				
        				{
        					ArrayList<String> elems = Func.TokOfTok(saddr, ",", true);
        					if(elems.size()>=2) {
        						from.y = Func.dv(elems.get(0));
        						from.x = Func.dv(elems.get(1).substring(1));
        					}
        				}
        				{
                			ArrayList<String> elems = Func.TokOfTok(daddr, ",", true);
                			if(elems.size()>=2) {
                    			to.y = Func.dv(elems.get(0));
                    			to.x = Func.dv(elems.get(1).substring(1));
                			}
        				}
        			}
        		}catch(Throwable e) { finish(); PendingLink = null; return; }
    			// Clearing the link means the next resume reads the intent's data string again
    			// rather than a stale value.
    			PendingLink = null;
    			
        		ListView lv =  (ListView)findViewById(android.R.id.list);
        		list.clear();
        		MyListItem li = new MyListItem();
        		li.n1 = new String(getString(R.string.gothis));
        		// The destination is shown as x,y with six decimals, so x 11.5 and y 48.1 appear
        		// as "11.500000,48.100000".
        		li.n2 = String.format("%f,%f", to.x, to.y);
        		li.ib = R.drawable.waypoint;
    			list.add(li);
    			
        		li = new MyListItem();
        		li.n1 = new String(getString(R.string.go_google));
        		li.ib = R.drawable.maps;
    			list.add(li);
    			
    			notes = new MySimpleAdapter(this, R.layout.row, list);
    			lv.setAdapter(notes);
        	}
        }

	}

	@Override
	protected void onListItemClick (ListView listView, View v, int position, long id) {        
		Func.Click(this);
    	// Row 0 selects the app's own track and row 1 selects GoogleDirections; any other row is
    	// ignored.
    	if(position==0 || position==1) {
    		if(position==0) UseGoogleDirections = false; else UseGoogleDirections = true;
    		
    		if(from.x==0 || from.y==0) {
    			from.x = GpsInformation.Current.p.x;
    			from.y = GpsInformation.Current.p.y;
    		}
    		// ReadyToBegin is set even without a fix, so the request stays pending after the
    		// waiting message closes this screen.
    		ReadyToBegin = true;
    		if(from.x==0 || from.y==0) {
    			Func.Msg(this, getString(R.string.waiting_signal));
    			finish();
    			return;
    		}
    		else {
    			BeginFromIntent(this);
    			finish();
    			return;
    		}
    	}
	}
	
}
