/*
 * Shows a street-level image of one waypoint, viewed from a compass direction the user picks from
 * a row of tabs. The caller sets the static wp before starting the activity. onResume closes the
 * activity when wp is null. Otherwise onResume builds eight tabs. Picking a tab writes its angle
 * into wp.Bearing and loads an image sized to the screen into the layout's ImageView.
 */
package com.brivera.tgps.v2.acts;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Display;
import android.widget.ImageView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.GoogleDirections;
import com.brivera.tgps.v2.util.MyActivity;

public class Act_StreetView extends MyActivity implements ActionBar.TabListener
{
    /**
     * Shared with the caller, which sets it before launch; onTabSelected changes its Bearing in
     * place, so the caller's object sees the last angle chosen.
     */
    public static WAYPOINT	wp	= null;
    /**
     * Clearing it here means a later launch that does not set a waypoint first finishes in
     * onResume instead of reusing this one.
     */
    public void onDestroy() { super.onDestroy(); wp = null; }

    public void UpdateFromLocation()
    {

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Func.Localize(this);
        Func.SetFull(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.streetview);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (wp == null)
            finish();
        else
        {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                // Tabs are added only once; when they already exist on a later resume, the first
                // tab (0 degrees) is selected again.
                if (actionBar.getTabCount()==0)
                    for (int i=0; i<8; i++)
                        actionBar.addTab(actionBar.newTab().setText(String.format("%d", i*45)).setTabListener(this));
                else
                {
                    actionBar.selectTab(actionBar.getTabAt(0));
                }
            }
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // Tab position times 45 gives the bearing, so the eight tabs cover 0 to 315 degrees;
        // position 3 gives 135.
        final int Angle = tab.getPosition()*45;
        wp.Bearing = Angle;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // The display size is passed on so the fetched image matches the screen.
        display.getSize(size);

        final Bitmap image = GoogleDirections.GoogleStreetView(this, wp, size);
        // When no image comes back, the view keeps whatever it showed before.
        if (image != null)
        {
            ImageView imageView = (ImageView)findViewById(R.id.ImageView);
            if (imageView != null)
                imageView.setImageBitmap(image);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }
}
