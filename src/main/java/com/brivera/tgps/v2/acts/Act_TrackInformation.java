/*
 * Lists a track's summary and each of its points, and lets the user act on one point through a
 * context menu. The static track T must be set before launch; onResume closes the activity when it
 * is null or when Act_Main.ReturnToMain is set. Otherwise AddTheTrack rebuilds the rows, with
 * three summary rows (2D length, 3D length, time) followed by one row per point. Tapping or
 * long-pressing a point row stores its index in ItemSelected and opens the context menu. The
 * chosen menu item is then handed to Act_Waypoints.GenericWypFunction with that point.
 */
package com.brivera.tgps.v2.acts;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class Act_TrackInformation extends ListActivity
{
    /**
     * Set in onCreate and onResume and cleared in onPause, so it is non-null only while this
     * screen is in front or being created.
     */
    public static Act_TrackInformation ThisActivity = null;

    /**
     * The track being shown; this screen reads its point list, distances and times but never
     * replaces it.
     */
    static TRACK T = null;

    /**
     * List position of the first point row, which is 3 after the three summary rows are added.
     */
    static int PositionForWyps = 0;

    MySimpleAdapter notes = null;
    ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);
    /**
     * An index into T.w, not a list position; -1 means no point has been picked yet.
     */
    int	ItemSelected = -1;

    public Act_TrackInformation()
    {
    }

    /** Called when the activity is first created. */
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
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The click sound plays for Menu and Back, and the key is then passed on to the default
        // handling.
        if(keyCode==KeyEvent.KEYCODE_MENU|| keyCode==KeyEvent.KEYCODE_BACK)
            Func.Click(this);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Func.ReleaseAdsIfTemp(this);
        ThisActivity = this;
        // ReturnToMain lets another screen unwind back to the main one; each resumed screen in the
        // stack closes itself in turn.
        if (Act_Main.ReturnToMain || T == null)
            finish();
        else
            AddTheTrack();
    }

    public void AddTheTrack()
    {
        final ListView lv1=(ListView)findViewById(android.R.id.list);
        if (lv1!=null)
        {
            registerForContextMenu(lv1);
            // A long press selects its own row before the context menu opens, as a tap does
            lv1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The press is routed through onListItemClick, which stores the index and
                    // opens the menu itself; returning true consumes the long press so the list
                    // does not open a second menu.
                    onListItemClick(lv1, view, position, id);
                    return true;
                }
            });
            Func.BGSet(this, lv1, 2);
            lv1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv1.setFastScrollEnabled(true);

            // Cleared first so that each resume rebuilds the rows instead of appending a second
            // copy.
            list.clear();

            double R2D=0, R3D=0;
            try
            {
                // Sums segment lengths over consecutive pairs, so a track with fewer than two
                // points gives 0; a pair with a null point adds nothing.
                for (int i=0; i<T.w.size()-1; i++)
                {
                    final WAYPOINT wy = T.w.get(i);
                    final WAYPOINT wy1 = T.w.get(i+1);

                    if (wy != null && wy1 != null)
                    {
                        R2D += Func.Len2D(wy, wy1, -1, 0);
                        R3D += Func.Len3D(wy, wy1, -1, 0);
                    }
                }

                // add the length of the track into the list
                MyListItem li = new MyListItem(); li.Extra = -1;

                // Summary rows carry Extra -1, while point rows carry their 0-based index in T.w.
                li.n1 = getString(R.string.length2D);

                // Lengths are in km, and values under 2 km are shown in metres: 1.5 becomes
                // "1500.000000 m", while 2.5 stays "2.500000 Km".
                if (R2D<2)
                    li.n2 += String.format("%f m", R2D*1000);
                else
                    li.n2 += String.format("%f Km", R2D);

                li.n2 += " ";

                // GoogleDistance is in metres and is shown only when positive: 1800 gives
                // "(Google: 1800 m)", 3500 gives "(Google: 3.500000 Km)".
                if (T.GoogleDistance>0)
                {
                    if (T.GoogleDistance<2000)
                        li.n2 += String.format("(Google: %d m)", T.GoogleDistance);
                    else
                        li.n2 += String.format("(Google: %f Km)", T.GoogleDistance/ 1000.0f);
                }

                list.add(li);

                li = new MyListItem(); li.Extra=-1; li.n1 = getString(R.string.length3D);
                if (R3D<2)
                    li.n2 += String.format("%f m", R3D*1000);
                else
                    li.n2 += String.format("%f Km", R3D);

                list.add(li);

                // add the time into the list
                li = new MyListItem(); li.Extra=-1; li.n1 = getString(R.string.time);

                // Duration is the last stamp minus the first, in milliseconds; with fewer than two
                // points, or a difference that is not positive, no local time is shown.
                if (T.w.size()>=2)
                {
                    long st1 = T.w.get(0).Stamp;
                    long st2 = T.w.get(T.w.size()-1).Stamp;

                    st2 -= st1;
                    if (st2 > 0)
                    {
                        st2 /= 1000;

                        final long allsec = st2;

                        // Seconds are split into hours, minutes and seconds: 3725 s gives 1 h,
                        // then 125 s gives 2 min, leaving 5 s, so "01:02:05".
                        final long hh = st2 / 3600;
                        st2-= hh * 3600;

                        final long mm = st2 / 60;
                        st2-= mm * 60;

                        final long ss = st2;

                        li.n2 = String.format("%02d:%02d:%02d\r\n", hh, mm, ss);

                        // The avg speed
                        if (R2D>0 && allsec>0)
                        {
                            // Kilometres times 1000 over seconds gives metres per second: 3.6 km
                            // over 600 s gives 6 m/s, which FromMS converts so SpKmH can be shown.
                            double v = R2D *1000;
                            v /= allsec;

                            final WAYPOINT avg = new WAYPOINT();
                            avg.speed.FromMS((float)(v));

                            li.n2 += String.format("%s (AVG): %f KM/h", getString(R.string.speed), avg.speed.SpKmH);
                        }
                    }
                }

                // GoogleTime is already in seconds and is split the same way; it is appended even
                // when no local duration was shown.
                if (T.GoogleTime>0)
                {
                    int gt = T.GoogleTime;
                    final int hh = gt / 3600;
                    gt-= hh * 3600;
                    final int mm = gt / 60;
                    gt-= mm * 60;
                    final int ss = gt;

                    final String xx = String.format("%02d:%02d:%02d", hh, mm, ss);
                    li.n2 += String.format("(Google: %s)", xx);
                }

                list.add(li);

                // Recorded after the summary rows so onListItemClick can turn a list position back
                // into a point index.
                PositionForWyps = list.size();
                for (int q=0; q<T.w.size(); q++)
                {
                    final WAYPOINT Wy = T.w.get(q);
                    li = new MyListItem();
                    // The label is 1-based for display, while Extra holds the 0-based index.
                    li.n1 = String.format("P #%d", q+1);
                    li.n2 = Wy.ToString(false, true, ' ');
                    li.n2+="\r\n";
                    // A stamp of 0 or less gets no time line; others are shown as local date and
                    // time.
                    if (Wy.Stamp>0)
                    {
                        GregorianCalendar gc = new GregorianCalendar();
                        gc.setTimeInMillis(Wy.Stamp);

                        Date d = gc.getTime();
                        int ye = d.getYear()+1900;
                        int mo = d.getMonth()+1;
                        int da = d.getDate();
                        int ho = d.getHours();
                        int mm = d.getMinutes();
                        int ss = d.getSeconds();

                        li.n2 += String.format("T: %04d-%02d-%02d %02d:%02d:%02d\r\n", ye, mo, da, ho, mm, ss);
                    }

                    // Speed, bearing and directions are each added only when present, so rows
                    // differ in length.
                    if (Wy.speed.SpKmH>0)
                        li.n2 += String.format("S: %.2f Km/H ", Wy.speed.SpKmH);

                    if (Wy.Bearing!=0)
                        li.n2 += String.format("B: %.2f", Wy.Bearing);

                    if (Wy.directions!=null)
                        li.n2 += String.format("\r\n%s", Wy.directions);

                    li.Extra = q;

                    list.add(li);
                }
            }
            catch (Throwable e) { finish(); return;	}

            // Reached only when building succeeded; any throwable above closes the screen and
            // returns before an adapter is set.
            notes = new MySimpleAdapter(this, R.layout.row, list);
            lv1.setAdapter(notes);
        }
    }

    @Override
    public void onPause()
    {
        ThisActivity = null;
        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // No items are added when no point is selected or the index no longer fits T.w.
        if (ItemSelected==-1 || ItemSelected>=T.w.size())
            return;

        WAYPOINT wy = T.w.get(ItemSelected);
        if (wy==null) return;

        final ListView lv = (ListView)findViewById(android.R.id.list);
        MenuInflater mf = null;

        // The inflater is created only when the list view exists, so no menu items are added
        // without it.
        if (lv != null)
            mf = new MenuInflater(getApplication());

        if (mf!=null)
        {
            mf.inflate(R.menu.trackinformation_context_waypoint, menu);
        }
    }

    public WAYPOINT GetWUSelected()
    {
        // The bounds are checked again here because T.w may be shorter than when the row was
        // picked.
        if (ItemSelected!=-1 && ItemSelected<T.w.size())
            return T.w.get(ItemSelected);
        return null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Any ID outside this set returns false, leaving the item to other handlers.
        if (item==null || item.hasSubMenu()) return false;

        int ID = item.getItemId();

        if (	ID != R.id.mg_googleelev
                &&	ID != R.id.mg_googlegeo
                &&	ID != R.id.mg_txt
                &&	ID != R.id.mg_playback
                &&	ID != R.id.mg_kml
                &&	ID != R.id.mg_loc
                &&	ID != R.id.mg_gpx
                &&	ID != R.id.mg_viewinmap

                &&	ID != R.id.mg_gothis
                &&	ID != R.id.mg_godist
                &&	ID != R.id.mg_gogoogle
                &&	ID != R.id.mg_goexternal

                &&	ID != R.id.mg_fromthis
                &&	ID != R.id.mg_adddest
                &&	ID != R.id.mg_tothis
                &&	ID != R.id.mg_godist

                &&	ID != R.id.mg_approach
                &&	ID != R.id.mg_retreat
                &&	ID != R.id.mg_appretr
                &&	ID != R.id.mg_appretrcancel

                &&	ID != R.id.mg_wy2sim
                &&	ID != R.id.mg_aradd
                &&	ID != R.id.mg_ardelete
                &&	ID != R.id.mg_ardeleteall
        )
            return false;

        // The point is read at the moment of the choice; if the selection no longer fits the
        // track, the item is not handled.
        WAYPOINT wu = GetWUSelected();
        if (wu == null) return false;

        // try : generic waypoint options (item)
        if (Act_Waypoints.GenericWypFunction(this, wu, ID))
        {
            return true;
        }

        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Taps on the summary rows, or on positions outside the list, are ignored and open no
        // menu.
        if (position>=list.size() || position==-1 || position<PositionForWyps) return;

        // Turns a list position into a point index: position 5 minus 3 gives T.w index 2, the row
        // labelled "P #3".
        ItemSelected = position - PositionForWyps;
        l.setItemChecked(position, true);
        Func.Click(this);
        // ItemSelected must be set before this call, because onCreateContextMenu reads it to
        // decide whether to add items.
        openContextMenu(l);
    }
}
