/*
 * Lists files that can be imported as tracks or, when FromWaypoints is set, as waypoints, and runs
 * the import, delete or import-all action the user picks. AddTracks fills the list on every resume
 * from the imports folder, plus a one-off file handed over through Act_Main.ImportKMLFile. Tapping
 * a row stores its index in TrackSelected and opens a context menu, and onContextItemSelected acts
 * on that row and then rebuilds the list. FromWaypoints must be set before this screen starts,
 * since it decides both which files appear and where they are imported.
 */
package com.brivera.tgps.v2.acts;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class Act_ImportTracks extends ListActivity 
{
	public static Act_ImportTracks ThisActivity = null;
	public static boolean FromWaypoints = false;
	public static boolean NotShowMessage = false;
		
	MySimpleAdapter notes = null;
	ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);
		
	/**
	 * Matches by case-sensitive file-name suffix: with FromWaypoints set, trip.gpx is rejected and
	 * trip.kml accepted; otherwise both pass, as does trip.loc.
	 */
	public static boolean SupportedFile(String fi)
	{			
		boolean supported = false;

		if (FromWaypoints)
			supported = fi.endsWith(".kml");
		else
			supported = (fi.endsWith(".loc") || fi.endsWith(".gpx") || fi.endsWith(".kml"));
		
		return supported;
	}
	
	public void AddTracks()
	{
		ListView lv = (ListView)findViewById(android.R.id.list);
		if (lv!=null)
		{
			registerForContextMenu(lv);			
			Func.BGSet(this,lv,2);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);	
			lv.setFastScrollEnabled(true);
			
			list.clear();
									
			try
			{
				MyListItem li;
				 
				// The handed-over file is listed once and then cleared, so later rebuilds drop it
				// unless it is also in the imports folder; NotShowMessage stays true until
				// onDestroy and suppresses the empty-folder alert.
				if (Act_Main.ImportKMLFile != null)
				{					
					li = new MyListItem();
					li.n1 = new String(Act_Main.ImportKMLFile);
					li.ib = R.drawable.file;
					li.s = new String(Act_Main.ImportKMLFile);
					
					list.add(li);
					
					Act_Main.ImportKMLFile = null;					
					NotShowMessage = true;
				}
				
				File fu = Func.GetImportsRoot();
				String[] fis = fu.list();				
				
				// File.list gives null when the folder cannot be read, which is handled like an
				// empty folder.
				if (fis != null)
				{
					int nc = fis.length;
					list.ensureCapacity(nc);
					
					for (int i=0;i<nc;i++)
					{	
						String fi = fis[i];
						if (SupportedFile(fi))
						{
							String ff = String.format("%s/%s", fu.toString(),fis[i]);								
											
							li = new MyListItem();
							li.n1 = new String(fis[i]);
							li.ib = R.drawable.file;
							li.s = new String(ff);
							
							File fa = new File(ff);
							// Directories are skipped even when their names end in a supported
							// extension.
							if (fa.isDirectory() == false)
								list.add(li);						
						}
					}
				}		
			}
			catch(Throwable e)
			{
				// Any failure while reading the folder sends the user back towards the main
				// screen.
				Act_Main.ReturnToMain = true;
				finish();
				return;
			}
			
			if (list.size()==0)  
			{
				// With nothing to import, answering the alert closes the screen.
				if (NotShowMessage == false)
				{
					String msg = String.format(getString(R.string.no_import),Func.GetImportsRoot().toString());			
					final Act_ImportTracks tracks = this;
					Func.Alert(this,Act_Main.ttitle, msg, true, false, null, new Func.AlertResponse(this) {
						public void Answer(String text) 
						{
							tracks.finish();					
						} 
			        }, null);      
				}
			}
			else
			{
				Collections.sort(list, new MyListItem.ItemComparator(1,0));
				
				notes = new MySimpleAdapter(this,R.layout.row,list);
				lv.setAdapter(notes);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Func.Localize(this);
		Func.SetFull(this, true);
		
		ThisActivity = this;
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list);
	}
	
	@Override
	public void onDestroy()
	{				
		NotShowMessage = false;
		
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if ((keyCode == KeyEvent.KEYCODE_MENU)||(keyCode == KeyEvent.KEYCODE_BACK))		
			Func.Click(this);
		
		return super.onKeyDown(keyCode, event);
	}	
    
    public void onResume()
	{   	
    	super.onResume();
    	
    	Func.ReleaseAdsIfTemp(this);
    	
    	if (Act_Main.ReturnToMain)
		{
			finish();
			return;
		}
    	
    	AddTracks();
    	
    }
	
	public void onPause()
	{
		super.onPause();		
	}
	
	public static boolean IsCategory(String s)
	{
		boolean isDirectory = false;
		if (s==null) return isDirectory;
				
		File fu = new File(s);					
		if (fu.isDirectory())
			isDirectory = true;
		
		return isDirectory;
	}
	
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// TrackSelected may be -1 because nothing was chosen or the options menu reset it, or it
		// may point past a list that has shrunk, and both cases produce no menu.
		if (TrackSelected >= list.size()) return;
		if (TrackSelected == -1)   return;
		
		MyListItem li = list.get(TrackSelected);
		if ((li==null)||(li.s==null))  return;
		
		ListView lv = (ListView)findViewById(android.R.id.list);
		if (lv!=null)
		{	
			MenuInflater mf = new MenuInflater(getApplication());
			if (mf==null)  return;
			
			// Only a real file gets the track menu; a directory path leaves the menu empty.
			if (!IsCategory(li.s))
				mf.inflate(R.menu.itracks_context_track, menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return onContextItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu m)
	{
		// Clearing the menu leaves no options items, and resetting TrackSelected keeps a later
		// action from using a row picked earlier.
		m.clear();		
		TrackSelected = -1;
		return super.onCreateOptionsMenu(m);
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{		
		if ((item==null)||(item.hasSubMenu()))  return false;		
		
		MyListItem li = null;
		
		int ID = item.getItemId();
		if (ID == R.id.mg_delete)
		{
			if (TrackSelected >= list.size()) return false;
			if (TrackSelected == -1)   return false;
			
			li = list.get(TrackSelected);  if ((li==null)||(li.s==null))  return false;
			File fu = new File(li.s);			
			
			if (fu.delete())
			{
				Func.OK(this);
				
				// Deleting the last remaining file leaves nothing to show, so the screen closes;
				// otherwise the list is rebuilt from disk.
				if (list.size()<=1) 
					finish();
					else
						AddTracks();
			}	
			else
			{
				Func.Fail(this);
				AddTracks();
			}
			
			return true;
		}
		else
		if (ID == R.id.mg_import)
		{
			if (TrackSelected >= list.size()) return false;
			if (TrackSelected == -1)   return false;
			
			li = list.get(TrackSelected); if ((li==null)||(li.s==null))  return false;
			
			if (FromWaypoints)
				Act_Waypoints.ImportTrack(this,li.s);
			else
				Act_Tracks.ImportTrack(this,null,li.s);
			
			// Rebuilds from disk so the list matches the folder after the import.
			AddTracks();
			return true;
		}
		else
		if (ID == R.id.mg_importall)
		{
			ImportAll();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Imports every listed row, in list order, into the same target as a single import, without
	 * rebuilding the list.
	 */
	public void ImportAll()
	{
		for (int i=0;i<list.size();i++)
		{
			if (FromWaypoints)
				Act_Waypoints.ImportTrack(this,list.get(i).s);
			else
				Act_Tracks.ImportTrack(this,null,list.get(i).s);
		}
	}
	
	/**
	 * Index in list of the row last tapped, or -1 for none; because it is static, it outlives the
	 * instance until it is reset.
	 */
	public static int TrackSelected = -1;
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		if (position>=list.size()) return;
		if (position==-1) return;
		
		TrackSelected = position;
		l.setItemChecked(position,true);
		
		Func.Click(this);
		
		openContextMenu(l);
	}	
}
