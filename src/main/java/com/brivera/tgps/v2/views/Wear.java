/*
 * Builds the list shown on a watch-style screen from the current GPS fix. FillList clears the
 * shared static list and adds three rows: position, time with satellites used versus seen, and
 * speed with bearing. When a track is running with method 1 or 3, it adds a fourth row with that
 * track's progress. The adapter is then rebuilt over that list. Passing first as true also wires
 * up the list's click handling and styling.
 */
package com.brivera.tgps.v2.views;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.acts.Act_Menu;
import com.brivera.tgps.v2.acts.Act_Tracks;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.util.ArrayList;

public class Wear {
	public static MySimpleAdapter notes = null;
	public static ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);
	
	public static void FillWeb(WebView wb) {}
	
	public static void FillList(Activity at, ListView lv, boolean first) {
		if (first) {			
			// Any row tap plays the click feedback and opens Act_Menu, because no row carries its
			// own action.
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
					Func.Click(at);
					Func.Start(at, Act_Menu.class);
				}
			});
			
			Func.BGSet(at, lv, 2);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		
		// The list is static and shared with the adapter, so it is emptied first to keep rows from
		// piling up across refreshes.
		list.clear();
		WAYPOINT wy = GpsInformation.Current.p;
				
		MyListItem li = new MyListItem();
		li.n1 = String.format("%s", wy.ToString(false, true, ','));
		li.x = null;
		list.add(li);
		
		li = new MyListItem();
		li.n1 = String.format("%s - %d/%d", TTT.GetTimeString(), GpsInformation.Current.SatsForFix(), GpsInformation.Current.Sats.size());
		li.x = null;
		list.add(li);
		
		li = new MyListItem();
		li.n1 = String.format("%s, %.1f°", wy.speed.ToStringForView(-1), wy.Bearing);
		li.x = null;
		list.add(li);
		
		// Errors while building the track rows are ignored, so the three basic rows are still
		// shown.
		try {
			if (Running.RunningMethod == 1 && Running.RunningTrack != null) {
				li = new MyListItem();
				double dKM = Act_Tracks.CalcTrackLen(Running.RunningTrack);
				li.n1 = String.format("%d P, %s", Running.RunningTrack.w.size(), Func.GetDistanceInString(dKM));
				li.x = null;
				list.add(li);
			}
			
			if (Running.RunningMethod == 3 && Running.RunningTrack != null) {
				li = new MyListItem();
				WAYPOINT sw = null;
				// Once cpos reaches the point count, there is no next point; the row then shows
				// only the counts, for example "12/12", without a distance.
				if (Running.RunningTrack.cpos < Running.RunningTrack.w.size()) sw = Running.RunningTrack.w.get(Running.RunningTrack.cpos);
				String xx = "";
				if (sw != null) {
					double _len = Func.Len3D(wy, sw, -1, 0);
					xx = String.format("%d/%d - %s", Running.RunningTrack.cpos, Running.RunningTrack.w.size(), Func.GetDistanceInString(_len));
				}
				else xx = String.format("%d/%d", Running.RunningTrack.cpos, Running.RunningTrack.w.size());
				li.n1 = xx;
				li.x = null;
				list.add(li);
			}
		}
		catch (Throwable t) {}		
		
		notes = new MySimpleAdapter(at, R.layout.wearrow, list);
		lv.setAdapter(notes);
	}
}
