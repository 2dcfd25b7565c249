/*
 * Serves as the configuration screen for an app widget, built as a PreferenceActivity. onCreate
 * loads settings only when the main activity is absent, applies localization, and finishes early
 * on an old API level or when no widget ID was supplied. Pressing back rebuilds the widget views
 * with Wp.BuildViews, pushes them to the widget, and returns RESULT_OK with the ID. onPause saves
 * the settings every time the screen is left.
 */
package com.brivera.tgps.v2.settings;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.receivers.Wp;
import com.brivera.tgps.v2.util.Func;

public class WpConfig extends PreferenceActivity 
{
	/**
	 * Set from the launching intent. It stays at the int default 0 when there are no extras, and 0
	 * equals AppWidgetManager.INVALID_APPWIDGET_ID, so onCreate then finishes.
	 */
	int mAppWidgetId;

	@Override
	public void onPause()
	{
		super.onPause();
		Settings.Save(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			// The views are pushed before finish so the widget reflects the edited settings once
			// configuration ends.
			AppWidgetManager.getInstance(this).updateAppWidget(mAppWidgetId, Wp.BuildViews(this));
			setResult(RESULT_OK, resultValue);
			finish();
			return true;
		}

		return false;
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Reloads from the file only when Act_Main.ThisAct is null. Otherwise the values already
		// in memory are kept and are not overwritten by the file.
		if (Act_Main.ThisAct == null) Settings.Load(this);
		Func.Localize(this);
		super.onCreate(savedInstanceState);

		// Below API level 12 the activity closes at once, without reading the widget ID.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) 
		{
			finish();
		} 
		else 
		{
			ListView lv = this.getListView();
			if (lv != null) 
			{
				lv.setCacheColorHint(Color.TRANSPARENT);
				Func.BGSet(this, lv, 0);
			}

			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) 
			{
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}

			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) 
			{
				finish();
			}
		}
	}
}
