/*
 * Base ListActivity that forwards each lifecycle step to an oon* hook that subclasses implement,
 * and holds the item list, its adapter and the ListView for them. onCreate stores the context and
 * calls Func.Localize and Func.SetFull before super.onCreate, then runs oonCreate. Resume and
 * pause call the framework first and the hook after. Destroy runs the hook before the framework.
 */
package com.brivera.tgps.v2.util;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public abstract class MyListActivity extends ListActivity
{
	public abstract void 			ListItemClick(Activity a, ListView l, View v, int position, long id);
	public abstract boolean 		ContextItemSelected(Activity a, MenuItem item);
	public abstract boolean 		FillTheMenu(Context context, ListView list, ArrayList<MyListItem> items);
	public abstract void 			CreateTheMenu(Activity a);

	public abstract View 			getView(LayoutInflater i);
	
	public abstract void 			oonCreate(Bundle savedInstanceState);
	public abstract void 			oonResume();
	public abstract void 			oonPause();
	public abstract void 			oonDestroy();
	
	public abstract void 			CreateContextMenu(final Context context, ContextMenu menu, View v, final ContextMenu.ContextMenuInfo menuInfo);

	public ArrayList<MyListItem> 	list 	= new ArrayList<MyListItem>(0);	
	public MySimpleAdapter 			notes 	= null;
	public ListView					lv = null;
	
	public Context					ct = null;
	
	/**
	 * Package-private flag, false by default, changed only through SetInPager.
	 */
	boolean IsWithinPager = false;
	
	public Context 					GetContext()					{ return ct; 		}
	
	public void						SetInPager(boolean p)			{ IsWithinPager = p; 	}
	public boolean					IsInPager()						{ return IsWithinPager; }
	
	@Override protected void 		onCreate(Bundle savedInstanceState) 	
	{
		// ct is set before the Func calls and the subclass hook, so GetContext already works
		// inside them.
		ct = this;
		Func.Localize(this);
		Func.SetFull(this, true);
		
		super.onCreate(savedInstanceState);
		
		oonCreate(savedInstanceState);
	}

	@Override protected void 		onResume()
	{
		super.onResume();
		
		oonResume();
	}
	
	@Override protected void onPause()
	{
		super.onPause();
		
		oonPause();
	}
	
	@Override protected void onDestroy()
	{
		// The subclass cleans up before the framework tears the activity down.
		oonDestroy();
		
		super.onDestroy();
	}

}
