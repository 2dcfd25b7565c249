/*
 * Shows a catalog grid of up to eight entries and opens the list screen that matches the tapped
 * one. onResume rebuilds the grid each time through CreateTheMenu and FillTheMenu, unless
 * Act_Main.ReturnToMain is set, in which case the screen finishes. Taps reach ListItemClick with
 * the row id used as the position. The import entry appears only while the imports folder has
 * files.
 */
package com.brivera.tgps.v2.acts;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.util.ArrayList;

public class Act_MenuCatalog extends Activity implements AdapterView.OnItemClickListener {

	GridView grid;
	public ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);
	public MySimpleAdapter notes = null;

	/**
	 * Returns false when grid is unset, or when building an item throws, which leaves list partly
	 * filled. Otherwise it returns true, even when the import entry was left out.
	 */
	public boolean FillTheMenu(ArrayList<MyListItem> list) {
		if (this.grid == null) return false;
		this.grid.setOnItemClickListener(this);
		list.clear();
		for (int i = 0; i < 8; i++) {
			try {
				if (i == 7) {
					// The import entry is shown only when the imports folder has files
					try {
						// A throw while listing the folder also skips the entry. Entry 7 is last,
						// so leaving it out shifts no other position.
						if (Func.GetImportsRoot().list().length == 0) continue;
					} catch (Throwable e) {
						continue;
					}
				}
				MyListItem li = new MyListItem();
				if (i == 0) li.n1 = this.getString(R.string.mb2_1);
				if (i == 1) li.n1 = this.getString(R.string.mb2_2);
				if (i == 2) li.n1 = this.getString(R.string.mb2_3);
				if (i == 3) li.n1 = this.getString(R.string.mb2_4);
				if (i == 4) li.n1 = this.getString(R.string.mb2_5);
				if (i == 5) li.n1 = this.getString(R.string.mb2_6);
				if (i == 6) li.n1 = this.getString(R.string.mb2_7);
				if (i == 7) li.n1 = this.getString(R.string.mb2_8);
				if (i == 0) li.n2 = this.getString(R.string.mb2_1s);
				if (i == 1) li.n2 = this.getString(R.string.mb2_2s);
				if (i == 2) li.n2 = this.getString(R.string.mb2_3s);
				if (i == 3) li.n2 = this.getString(R.string.mb2_4s);
				if (i == 4) li.n2 = this.getString(R.string.mb2_5s);
				if (i == 5) li.n2 = this.getString(R.string.mb2_6s);
				if (i == 6) li.n2 = this.getString(R.string.mb2_7s);
				if (i == 7) li.n2 = this.getString(R.string.mb2_8s);
				if (i == 0) li.ib = R.drawable.waypoint;
				if (i == 1) li.ib = R.drawable.track;
				if (i == 2) li.ib = R.drawable.poi;
				if (i == 3) li.ib = R.drawable.contact;
				if (i == 4) li.ib = R.drawable.satellite;
				if (i == 5) li.ib = R.drawable.satellite;
				if (i == 6) li.ib = R.drawable.wifi;
				if (i == 7) li.ib = R.drawable.track;
				// Only n1 and ib are kept, because n2 and x are nulled before the item is added.
				li.n2 = null;
				li.x = null;
				list.add(li);
			} catch (Throwable ignored) {
				return false;
			}
		}
		return true;
	}

	/**
	 * On a failed fill it raises ReturnToMain, which Act_Menu's onResume also obeys, and finishes.
	 * Otherwise it binds a fresh adapter over list. Unlike the main menu, it leaves the grid's
	 * column setting as it is.
	 */
	public void CreateTheMenu(Activity act) {
		Func.BGAds(act, 2);
		act.registerForContextMenu(this.grid);
		boolean filled = FillTheMenu(list);
		if (!filled) {
			Act_Main.ReturnToMain = true;
			act.finish();			
		} else {
			notes = new MySimpleAdapter(act, R.layout.gridrow, list);
			this.grid.setAdapter(notes);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Func.Localize(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid);
		this.grid = (GridView) findViewById(R.id.android_grid);
		this.setTitle(this.getString(R.string.mb0_2));
	}

	@Override
	public void onResume() {
		super.onResume();
		Func.ReleaseAdsIfTemp(this);
		if (Act_Main.ReturnToMain)
			this.finish();
		else
			CreateTheMenu(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu and Back call Func.Click and still go on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) Func.Click(this);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListItemClick(this, view, (int)id, 0);
	}

	public void ListItemClick(Activity act, View v, int position, long id) {
		Func.Click(act);
		// Positions 0 to 7 each open one screen. Position 7 can be tapped only when the import
		// entry was listed.
		if (position == 0) Func.Start(act, Act_Waypoints.class);
		else if (position == 1) Func.Start(act, Act_Tracks.class);
		else if (position == 2) Func.Start(act, Act_PoisCollectionList.class);
		else if (position == 3) Func.Start(act, Act_Contacts.class);
		else if (position == 4) Func.Start(act, Act_SatelliteList.class);
		else if (position == 5) Func.Start(act, Act_ProviderList.class);
		else if (position == 6) Func.Start(act, Act_WifiAroundList.class);
		else if (position == 7) Func.Start(act, Act_ImportTracks.class);
	}
}
