/*
 * Lists the waypoints of one POI collection, held in the static PoiList, together with each one's
 * distance from the current GPS position. AddPois rebuilds the rows on every resume and on each
 * change of SortType. Because sorting reorders the rows, each row keeps its PoiList index in
 * Extra, and GetWuSelected uses it to find the waypoint. A tap or long press stores the row in
 * PoiSelected and opens the context menu, and both menus dispatch through onContextItemSelected to
 * the map or to Act_Waypoints.GenericWypFunction.
 */
package com.brivera.tgps.v2.acts;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class Act_PoisList extends ListActivity
{
    public static Act_PoisList ThisActivity = null;
    /**
     * Waypoints being shown; Act_PoisCollectionList assigns this list before starting this screen.
     */
    static ArrayList<WAYPOINT> PoiList = new ArrayList<WAYPOINT>(0);

    public static int PoiSelected = -1;
    MySimpleAdapter notes = null;
    ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);

    /**
     * Sort order passed to the row comparator: 0 after the name action, 1 after the distance
     * action.
     */
    public int SortType = 0;

    /**
     * Works out every distance again and rebuilds the rows from PoiList, so the figures follow the
     * current position each time it runs.
     */
    public void AddPois()
    {
        final ListView lv = (ListView)findViewById(android.R.id.list);
        if ( lv != null )
        {
            registerForContextMenu(lv);
            // A long press selects its own row before the context menu opens, as a tap does
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    onListItemClick(lv, view, position, id);
                    return true;
                }
            });
            Func.BGSet(this, lv, 2);
            lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            lv.setFastScrollEnabled(true);
            list.clear();
            try
            {
                final int nc = PoiList.size();
                list.ensureCapacity(nc);
                for ( int i = 0 ; i < nc ; i++ )
                {
                    WAYPOINT ww = PoiList.get(i);
                    MyListItem li = new MyListItem();
                    li.n1 = new String(ww.n);
                    // The distance is stored on the PoiList waypoint as well as on the row, so the
                    // sort and the second text line use the same value.
                    ww.Dist = Func.Len2D(GpsInformation.Current.p, ww, -1, 0.0);
                    li.ExtraD = ww.Dist;
                    // Original index, kept so a row can still be mapped to its waypoint after
                    // sorting.
                    li.Extra = i;
                    // The second line holds the waypoint's text form, a newline, then the distance
                    // with three decimals.
                    li.n2 = String.format("%s\n%.3f", ww.ToString(false, true, ' '), ww.Dist);
                    li.ib = R.drawable.file;
                    list.add(li);
                }
            }
            catch ( Throwable e )
            {
                // Any failure while building rows ends this screen and flags a return to main.
                Act_Main.ReturnToMain = true;
                finish();
                return;
            }
            Collections.sort(list, new MyListItem.ItemComparator(5, SortType));
            if ( list.isEmpty() )
                Func.Msg(this, this.getString(R.string.empty));
            notes = new MySimpleAdapter(this, R.layout.row, list);
            lv.setAdapter(notes);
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
        this.setTitle(this.getString(R.string.mb2_3));
    }

    // --------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ( keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK )
            Func.Click(this);
        // Unlike the folder screen, back needs no path handling here and only calls Func.Click.
        if ( keyCode == KeyEvent.KEYCODE_SEARCH )
            Act_Waypoints.StartSearch(this, list);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Func.ReleaseAdsIfTemp(this);
        if ( Act_Main.ReturnToMain )
            finish();
        else
            AddPois();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    // --------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu m)
    {
        m.clear();
        // Resets the selection, so options-menu actions that need a waypoint get null from
        // GetWuSelected and return false.
        PoiSelected = -1;
        final MenuInflater mf = new MenuInflater(this.getApplication());
        if ( mf != null )
            mf.inflate(R.menu.pois_menu, m);
        return super.onCreateOptionsMenu(m);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        if ( PoiSelected >= list.size() )
            return;
        if ( PoiSelected == -1 )
            return;
        MyListItem li = list.get(PoiSelected);
        if ( li == null )
            return;

        final ListView lv = (ListView)findViewById(android.R.id.list);
        if ( lv == null )
            return;
        final MenuInflater mf = new MenuInflater(this.getApplication());
        if ( mf != null )
            mf.inflate(R.menu.pois_context_poi, menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        return onContextItemSelected(item);
    }

    /**
     * Returns null when no row is selected or the index is past the list. Example: PoiList [A, B,
     * C] sorted into rows [C, A, B]; row 0 has Extra 2, so C is returned, wrapped in a new
     * WAYPOINT.
     */
    public WAYPOINT GetWuSelected()
    {
        // The list is sorted, so map the selected row back to its waypoint through Extra
        return PoiSelected == -1 || list.size() <= PoiSelected ? null : new WAYPOINT(PoiList.get((int) list.get(PoiSelected).Extra));
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        if ( item == null )
            return false;
        if ( item.hasSubMenu() )
            return false;
        final int ID = item.getItemId();
        if ( ID == R.id.mg_startsearch )
        {
            Act_Waypoints.StartSearch(this, list);
            return true;
        }
        if ( ID == R.id.mg_alltomap )
        {
            // Every non-null waypoint is added to the map list, and the map zooms on the first one
            // in PoiList order, not in sorted row order.
            if ( PoiList.isEmpty() )
                return true;
            for ( int i = 0 ; i < PoiList.size() ; i++ )
            {
                WAYPOINT wu = PoiList.get(i);
                if ( wu != null )
                    MapStatics.PoisInMap.add(new WAYPOINT(wu));
            }
            Func.OK(this);
            MapStatics.Zoom_WU = new WAYPOINT(PoiList.get(0));
            Func.StartMap(this);
            finish();
            return true;
        }
        if ( ID == R.id.mg_clearmap )
        {
            MapStatics.PoisInMap.clear();
            Func.OK(this);
            return true;
        }
        if ( ID == R.id.mg_name )
        {
            // Changing the sort rebuilds the rows but leaves the selection index as it was.
            SortType = 0;
            AddPois();
            return true;
        }
        if ( ID == R.id.mg_distance )
        {
            SortType = 1;
            AddPois();
            return true;
        }
        if ( ID == R.id.mg_viewinmap )
        {
            WAYPOINT wu = GetWuSelected();
            if ( wu == null )
                return false;
            MapStatics.PoisInMap.add(new WAYPOINT(wu));
            MapStatics.Zoom_WU = new WAYPOINT(wu);
            Func.StartMap(this);
            finish();
            return true;
        }

        if ( ID == R.id.mg_googleelev || ID == R.id.mg_googlegeo || ID == R.id.mg_txt || ID == R.id.mg_kml || ID == R.id.mg_viewinmap || ID == R.id.mg_loc || ID == R.id.mg_gpx || ID == R.id.mg_viewinmap || ID == R.id.mg_gothis || ID == R.id.mg_godist || ID == R.id.mg_gogoogle || ID == R.id.mg_goexternal || ID == R.id.mg_fromthis || ID == R.id.mg_adddest || ID == R.id.mg_tothis || ID == R.id.mg_godist || ID == R.id.mg_approach || ID == R.id.mg_retreat || ID == R.id.mg_appretr || ID == R.id.mg_appretrcancel || ID == R.id.mg_wy2sim || ID == R.id.mg_aradd || ID == R.id.mg_ardelete || ID == R.id.mg_ardeleteall )
        {
            // Each remaining per-waypoint action goes to the shared waypoint handler with the
            // selected waypoint. When the handler reports the ID as unhandled, false is returned.
            WAYPOINT wu = GetWuSelected();
            if ( wu == null )
                return false;
            boolean handled = Act_Waypoints.GenericWypFunction(this, wu, ID);
            if ( handled )
                return handled;
        }

        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Same tap handling as the folder screen: select the row and open its context menu.
        if ( position < list.size() && position != -1 )
        {
            PoiSelected = position;
            l.setItemChecked(position, true);
            Func.Click(this);
            this.openContextMenu(l);
        }
    }
}
