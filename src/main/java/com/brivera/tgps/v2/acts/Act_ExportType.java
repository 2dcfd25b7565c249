/*
 * Offers a choice of what to do with a file that was just exported, whose path the caller puts in
 * the static FilePath before starting this screen. Each resume rebuilds a two-row list: tapping
 * the first row keeps the file and closes, and tapping the second hands the file to another app
 * through a share chooser. Pressing Back instead asks whether to delete the file, so leaving
 * without choosing can discard it.
 */
package com.brivera.tgps.v2.acts;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.io.File;
import java.util.ArrayList;

public class Act_ExportType extends ListActivity 
{
	public static Act_InfoList ThisActivity = null;
	public static String FilePath = null;
	MySimpleAdapter notes = null;
	ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);
	
	/**
	 * Clears and refills the two rows on every call, so repeated resumes never stack duplicates;
	 * the row order matters because onListItemClick acts on positions 0 and 1.
	 */
	public void AddInfo()
	{
		ListView lv = (ListView)findViewById(android.R.id.list);
		if (lv!=null)
		{	
			registerForContextMenu(lv);			
			Func.BGSet(this,lv,2);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.clear();
			
			try
			{
				MyListItem li;
				
				li = new MyListItem();
				li.n1 = getString(R.string.file);
				li.n2 = FilePath;
				list.add(li);
				
				li = new MyListItem();
				li.n1 = getString(R.string.send);
				li.n2 = "Bluetooth, Google Drive, Sky Drive,Drop Box etc.";
				list.add(li);				
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
			}
			
			notes = new MySimpleAdapter(this,R.layout.row,list);
			lv.setAdapter(notes);
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		// With no path there is nothing to export, so the screen still calls super.onCreate, which
		// Android requires before finish, and then closes at once.
		if (FilePath==null)
		{
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		
		Func.Localize(this);
		Func.SetFull(this, true);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if ((keyCode == KeyEvent.KEYCODE_MENU)||(keyCode == KeyEvent.KEYCODE_BACK))		
			Func.Click(this);
		
		boolean bRet = false;
		
		switch (keyCode) 
	    {
			case KeyEvent.KEYCODE_BACK:
	        {
	        	// Leaving without exporting offers to delete the exported file
	        	String msg = String.format(getString(R.string.sure_delete),getString(R.string.export));
	        	Func.Alert(this,getString(R.string.export), msg, true, true, null, new Func.AlertResponse(this) {
					public void Answer(String text) 
					{
						File fu = new File(FilePath);
						fu.delete();
						finish();					
					} 
		        }, new Func.AlertResponse(this) {
					public void Answer(String text) 
					{				
					} 
		        });
	            // Returning true consumes Back, so this key closes the screen only through the Yes
	            // answer of the alert.
	            bRet = true;
	            break;
	        }
	        default:
	        {
	        	bRet = super.onKeyDown(keyCode, event);
	        	break;
	        }
	    }
		
		return bRet;
	}
    
    public void onResume()
	{   	
    	super.onResume();
		
    	Func.ReleaseAdsIfTemp(this);
    	
    	Func.Msg(this,"Select export target");
    	AddInfo();
    }
	
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		Func.Click(this);
		
		if (position==0)
		{
			Func.OK(this);
			
			finish();
		}
		else
		if (position==1)
		{
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			// The MIME type is chosen by substring, not suffix, in this order: for /sd/route.gpx
			// the first test fails and the second gives application/graphx; a name matching none
			// falls back to octet-stream.
			if (FilePath.contains(".kml"))   {     
				i.setType("application/vnd.google-earth.kml+xml");
			}
			else
			if (FilePath.contains(".gpx")) {       
				i.setType("application/graphx");
			}
			else
			if (FilePath.contains(".loc"))	{
				i.setType("application/xml-loc");
			}
			else
				i.setType("application/octet-stream");
			
			i.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://"+FilePath));
			startActivity(Intent.createChooser(i, "Send File"));
			
			// Closes right after launching the chooser, so the user does not come back here after
			// sharing.
			finish();
		}
	}
}
