/*
 * Browses a folder tree of POI collection files, starting at Func.GetPoisRoot, and offers actions
 * on each entry through one menu dispatcher. The folder being shown lives in the static
 * CurrentPoiRoot, so opening a subfolder sets it and stacks another instance of this screen. The
 * back key trims it with BackDir, so the screen underneath lists the parent folder when its
 * onResume runs. A tap stores the row index in PoiCollectionSelected and opens the context menu,
 * and options-menu items go through the same onContextItemSelected. A file entry is parsed by
 * ImportPoiList into waypoints, which are shown in Act_PoisList, added as a waypoint category, or
 * saved and exported as a track.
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
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;
import com.brivera.xml.XML;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class Act_PoisCollectionList extends ListActivity
{
    /**
     * Set in onCreate to the most recently created instance; nothing in this class clears it.
     */
    public static Act_PoisCollectionList ThisActivity = null;
    /**
     * Absolute path of the folder being listed, where null means start again at the POI root. It
     * is static, so every stacked instance of this screen shares it.
     */
    static String CurrentPoiRoot = null;
    /**
     * Clipboard for cut and copy: Copy holds the entry name, offered as the default paste name;
     * CopyFullName holds its full path; InCut says whether paste must delete the source. These are
     * static, so an entry copied in one folder can be pasted after moving to another.
     */
    private static String Copy = null;
    private static String CopyFullName = null;
    private static boolean InCut = false;

    /**
     * Index into list of the row the context actions apply to, or -1 for none. A tap sets it and
     * building the options menu resets it.
     */
    public static int PoiCollectionSelected = -1;
    MySimpleAdapter notes = null;
    /**
     * Rows for the current folder: n1 is the entry name, s its full path and ib the file or folder
     * icon.
     */
    ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);

    /**
     * Rebuilds list from the contents of CurrentPoiRoot and binds a new adapter. It runs on each
     * resume and again after every change to the folder (new folder, paste, rename, delete).
     * Entries are not filtered by type, so every file and subfolder becomes a row.
     */
    public void AddPoisCollection()
    {
        final ListView lv = (ListView)findViewById(android.R.id.list);
        if ( lv != null )
        {
            Func.BGSet(this, lv, 2);
            registerForContextMenu(lv);
            lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            lv.setFastScrollEnabled(true);
            list.clear();
            try
            {
            	// The first listing, or one made after BackDir reached the top, falls back to the
            	// POI root.
            	if ( CurrentPoiRoot == null )
            		CurrentPoiRoot = Func.GetPoisRoot().toString();
                File fu = new File(CurrentPoiRoot);
                // File.list returns null when the path is not a readable directory; the list then
                // stays empty and the no-POIs message is shown.
                String fis[] = fu.list();
                if ( fis != null )
                {
                    final int nc = fis.length;
                    list.ensureCapacity(nc);
                    for ( int i = 0 ; i < nc ; i++ )
                    {
                        // Example: root /x/pois and entry a.kml give /x/pois/a.kml, which is
                        // stored in s for later actions.
                        String ff = String.format("%s/%s", CurrentPoiRoot, fis[i]);
                        MyListItem li = new MyListItem();
                        li.n1 = new String(fis[i]);
                        li.ib = R.drawable.file;
                        li.s = new String(ff);
                        File fa = new File(ff);
                        if ( fa.isDirectory() )
                            li.ib = R.drawable.folder;
                        list.add(li);
                    }
                }
            }
            catch ( Throwable e )
            {
                // Any failure while reading the folder ends this screen and flags the screens to
                // return to main. The root is reset so the next visit starts at the top.
                Act_Main.ReturnToMain = true;
                finish();
                CurrentPoiRoot = null;
                return;
            }
            // Rows are sorted before binding, so row positions, and with them
            // PoiCollectionSelected, follow sorted order rather than the order File.list returned.
            Collections.sort(list, new MyListItem.ItemComparator(4, 0));
            if ( list.isEmpty() )
                Func.Msg(this, getString(R.string.no_pois));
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

    public void BackDir()
    {
        // Moves CurrentPoiRoot up one folder. At or above the POI root it becomes null instead,
        // which AddPoisCollection turns back into the root.
        if ( CurrentPoiRoot == null )
            return;
        String wf = Func.GetPoisRoot().toString();
        // Example: with root /x/pois, the path /x/pois/a/b becomes /x/pois/a, while /x/pois itself
        // becomes null rather than /x.
        if ( CurrentPoiRoot.equalsIgnoreCase(wf) )
        {
            CurrentPoiRoot = null;
            return;
        }
        // A path shorter than the root cannot be inside it, so navigation is reset instead of
        // climbing further.
        if ( CurrentPoiRoot.length() < wf.length() )
        {
            CurrentPoiRoot = null;
            return;
        }
        int idx = CurrentPoiRoot.lastIndexOf('/');
        if ( idx == -1 || idx == 0 )
        {
            CurrentPoiRoot = null;
            return;
        }
        CurrentPoiRoot = CurrentPoiRoot.substring(0, idx);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ( keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK )
            Func.Click(this);
        // Back first updates the shared folder path, then super.onKeyDown lets the default
        // handling close this instance. The instance underneath then lists the parent folder in
        // its onResume.
        if ( keyCode == KeyEvent.KEYCODE_BACK )
            BackDir();
        // Search covers the rows of the folder currently shown.
        if ( keyCode == KeyEvent.KEYCODE_SEARCH )
            Act_Waypoints.StartSearch(this, list);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Func.ReleaseAdsIfTemp(this);
        // When another screen has asked to return to main, this one closes instead of reloading.
        // Otherwise the folder is read again on every resume, so changes made elsewhere appear.
        if ( Act_Main.ReturnToMain )
            finish();
        else
            AddPoisCollection();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    // --------------------------------------------------------------------------------------------------------------------

    public static boolean IsCategory(String s)
    {
        // A path counts as a category only when it is an existing directory; null or missing paths
        // return false.
        if ( s == null )
            return false;
        File fu = new File(s);
        return fu.isDirectory();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Without a valid selected row no items are added to the context menu.
        if ( PoiCollectionSelected == -1 )
            return;
        if ( PoiCollectionSelected >= list.size() )
            return;
        MyListItem li = list.get(PoiCollectionSelected);
        if ( li == null )
            return;
        if ( li.s == null )
            return;

        final ListView lv = (ListView)findViewById(android.R.id.list);
        if ( lv == null )
            return;
        final MenuInflater mf = new MenuInflater(this.getApplication());
        if ( mf != null )
            if ( IsCategory(li.s) )
                mf.inflate(R.menu.poiscollection_context_category, menu);
            else
                mf.inflate(R.menu.poiscollection_context_poicollection, menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        // Options-menu items are handled by the same dispatcher as context items.
        return onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m)
    {
        m.clear();
        // Clears the selection, so options-menu actions that need a row return false until a row
        // is tapped again.
        PoiCollectionSelected = -1;
        final MenuInflater mf = new MenuInflater(this.getApplication());
        if ( mf != null )
            mf.inflate(R.menu.poiscollection_menu, m);
        return super.onCreateOptionsMenu(m);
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
        if ( ID == R.id.mg_clearmap )
        {
            // Clears MapStatics.PoisInMap; no files are touched.
            MapStatics.PoisInMap.clear();
            Func.OK(this);
            return true;
        }

        if ( ID == R.id.mg_folder )
        {
            // The new folder is created inside the folder being shown, with its name taken from a
            // text prompt.
            if ( CurrentPoiRoot == null )
                return false;
            Func.Alert(this, Act_Main.ttitle, this.getString(R.string.name), true, true, "", new Func.AlertResponse(this)
            {
                public void Answer(String text)
                {
                    // A null answer creates nothing.
                    if ( text == null )
                        return;
                    try
                    {
                        File fu = new File(String.format("%s/%s", CurrentPoiRoot, text));
                        // mkdir returns false when the name already exists or cannot be created,
                        // and that case goes to Func.Fail.
                        if ( fu.mkdir() )
                        {
                            Func.OK(ct);
                            AddPoisCollection();
                        }
                        else
                            Func.Fail(ct);
                    }
                    catch ( Throwable e )
                    {
                    }
                }
            }, null);
            return true;
        }

        if ( ID == R.id.mg_paste )
        {
            // Paste needs an entry cut or copied first. The prompt offers the original name, which
            // can be edited to avoid a clash.
            if ( CopyFullName == null || Copy == null )
                return false;
            Func.Alert(this, Act_Main.ttitle, this.getString(R.string.name), true, true, Copy, new Func.AlertResponse(this)
            {
                public void Answer(String text)
                {
                    if ( text == null )
                        return;
                    try
                    {
                        final String Target = String.format("%s/%s", CurrentPoiRoot, text);
                        final File fSource = new File(CopyFullName);
                        final File fTarget = new File(Target);
                        // Func.copyDirectory is called whether the source is a file or a folder.
                        // The source is deleted only for a cut, and only after the copy succeeded.
                        if ( Func.copyDirectory(fSource, fTarget) )
                        {
                            if ( InCut )
                                Func.Delete(fSource);
                            // The clipboard is cleared only after a successful paste, so a failed
                            // paste can be tried again.
                            InCut = false;
                            CopyFullName = null;
                            Copy = null;
                            Func.OK(ct);
                            AddPoisCollection();
                        }
                        else
                            Func.Fail(ct);
                    }
                    catch ( Throwable e )
                    {
                        Func.Fail(ct);
                    }
                }
            }, null);
            return true;
        }

        if ( ID == R.id.mg_cut || ID == R.id.mg_copy )
        {
            if ( PoiCollectionSelected == -1 )
                return false;
            if ( PoiCollectionSelected >= list.size() )
                return false;
            MyListItem li = list.get(PoiCollectionSelected);
            // Only the name and path are recorded here; nothing is copied until paste.
            Copy = li.n1;
            CopyFullName = li.s;
            InCut = false;
            if ( ID == R.id.mg_cut )
                InCut = true;
            Func.OK(this);
            return true;
        }

        if ( ID == R.id.mg_open )
        {
            if ( PoiCollectionSelected == -1 )
                return false;
            if ( PoiCollectionSelected >= list.size() )
                return false;
            MyListItem li = list.get(PoiCollectionSelected);
            if ( li == null )
                return false;
            if ( li.s == null )
                return false;
            // A folder is entered by pointing the shared path at it and stacking another instance
            // of this screen. A file is parsed and its waypoints are handed to Act_PoisList
            // through that class's static PoiList.
            if ( IsCategory(li.s) )
            {
                Func.Click(this);
                CurrentPoiRoot = new String(li.s);
                Func.Start(this, Act_PoisCollectionList.class);
            }
            else
            {
                Act_PoisList.PoiList = ImportPoiList(li.s);
                // An unreadable or empty collection shows a message and stays on this screen.
                if ( Act_PoisList.PoiList == null || Act_PoisList.PoiList.size() == 0 )
                {
                    Func.Msg(this, this.getString(R.string.empty));
                    return true;
                }
                Func.Start(this, Act_PoisList.class);
            }
            return true;
        }

        // Format exports wrap the POIs as the waypoints of a new TRACK and save it to a temporary
        // file in the cache folder. Only when the save reports status 1 is that file exported in
        // the format picked by ID.
        if ( ID == R.id.mg_txt || ID == R.id.mg_gpxr || ID == R.id.mg_gpxt || ID == R.id.mg_kml || ID == R.id.mg_kmz || ID == R.id.mg_loc )
        {
            if ( PoiCollectionSelected == -1 )
                return false;
            if ( PoiCollectionSelected >= list.size() )
                return false;
            MyListItem li = list.get(PoiCollectionSelected);
            if ( li == null )
                return false;
            if ( li.s == null )
                return false;
            if ( IsCategory(li.s) )
                return false;
            ArrayList<WAYPOINT> pois = ImportPoiList(li.s);
            if ( pois == null )
                return false;
            if ( pois.size() == 0 )
                return false;
            TRACK T = new TRACK();
            T.w = new ArrayList<WAYPOINT>(0);
            T.w.ensureCapacity(pois.size());
            for ( int i = 0 ; i < pois.size() ; i++ )
            {
                WAYPOINT wy = pois.get(i);
                T.w.add(wy);
            }
            final String TrackXML = Func.GetCacheRoot(this).toString().concat("/tgpstemp.xml");
            // Captured for the callback.
            final Act_PoisCollectionList screen = this;
            final Act_Tracks.TrackFinish TS = new Act_Tracks.TrackFinish()
            {
                public void OnFinish(int ST)
                {
                    // Status codes from the save: 0 failed, 1 finished, 2 cancelled; any other
                    // value does nothing.
                    if ( ST == 0 )
                    {
                        Func.Fail(screen);
                        return;
                    }
                    if ( ST == 1 )
                    {
                        Act_Tracks.ExportTrack(screen, TrackXML, ID, "POIs");
                        Func.OK(screen);
                        return;
                    }
                    if ( ST == 2 )
                    {
                        Func.Cancel(screen);
                        return;
                    }
                }
            };
            Act_Tracks.BeginTrackSavingOperation(T, this, Act_Main.ttitle, this.getString(R.string.saving), TrackXML, true, TS);
            return true;
        }

        if ( ID == R.id.mg_expw || ID == R.id.mg_expt )
        {
            if ( PoiCollectionSelected == -1 )
                return false;
            if ( PoiCollectionSelected >= list.size() )
                return false;
            MyListItem li = list.get(PoiCollectionSelected);
            if ( li == null )
                return false;
            if ( li.s == null )
                return false;
            if ( IsCategory(li.s) )
                return false;
            ArrayList<WAYPOINT> pois = ImportPoiList(li.s);
            if ( pois == null )
                return false;
            if ( pois.size() == 0 )
                return false;
            if ( ID == R.id.mg_expw )
            {
                // Adds the POIs to the waypoints. A new category element c with a unique
                // time-based name is appended under the waypoint root, with each POI written as a
                // child w. The waypoints are then saved and their screen opened.
                Act_Waypoints.CreateRootIfNot(this);
                if ( Act_Waypoints.CurrentWaypointRoot == null )
                    return false;
                XML.XMLElement root = Act_Waypoints.CurrentWaypointRoot;
                XML.XMLElement c = new XML.XMLElement(root, "c");
                c.FindVariableZ("n", false, true).SetValue(Func.UniqueNameTime(null, "cat", ""));
                for ( int i = 0 ; i < pois.size() ; i++ )
                {
                    final WAYPOINT wy = pois.get(i);
                    final XML.XMLElement e = new XML.XMLElement(null, "w");
                    wy.ToElement(e);
                    c.AddElement(e);
                }
                root.AddElement(c);
                Act_Waypoints.SaveWP(null);
                Func.OK(this);
                Func.Start(this, Act_Waypoints.class);
                return true;
            }
            // Track export: the POIs become the points of a new track, saved under the tracks
            // folder with a unique time-based .xml name.
            TRACK T = new TRACK();
            T.w = new ArrayList<WAYPOINT>(0);
            T.w.ensureCapacity(pois.size());
            for ( int i = 0 ; i < pois.size() ; i++ )
            {
                WAYPOINT wy = pois.get(i);
                T.w.add(wy);
            }
            final String TrackXML = Func.UniqueNameTime(Func.GetTracksRoot().toString(), "", ".xml");
            final Act_PoisCollectionList screen = this;
            final Act_Tracks.TrackFinish TS = new Act_Tracks.TrackFinish()
            {
                public void OnFinish(int ST)
                {
                    if ( ST == 0 )
                    {
                        Func.Fail(screen);
                        return;
                    }
                    if ( ST == 1 )
                    {
                        Func.OK(screen);
                        return;
                    }
                    if ( ST == 2 )
                    {
                        Func.Cancel(screen);
                        return;
                    }
                }
            };
            Act_Tracks.BeginTrackSavingOperation(T, this, Act_Main.ttitle, this.getString(R.string.saving), TrackXML, true, TS);
            return true;
        }

        if ( ID == R.id.mg_rename )
        {
            if ( PoiCollectionSelected == -1 )
                return false;
            if ( PoiCollectionSelected >= list.size() )
                return false;
            final MyListItem li = list.get(PoiCollectionSelected);
            String sd = li.n1;
            // The prompt shows the current name as both title and default text, and the entry is
            // renamed within the same folder.
            Func.Alert(this, Act_Main.ttitle, sd, true, true, li.n1, new Func.AlertResponse(this)
            {
                public void Answer(String text)
                {
                    if ( text == null )
                        return;
                    File fz = new File(li.s);
                    {
                        String trg = String.format("%s/%s", CurrentPoiRoot, text);
                        File nn = new File(trg);
                        // renameTo returns false on failure; the listing is rebuilt only on
                        // success.
                        if ( fz.renameTo(nn) )
                        {
                            Func.OK(ct);
                            AddPoisCollection();
                        }
                        else
                            Func.Fail(ct);
                    }
                }
            }, null);
            return true;
        }

        if ( ID == R.id.mg_delete )
        {
            if ( PoiCollectionSelected == -1 )
                return false;
            if ( PoiCollectionSelected >= list.size() )
                return false;
            final MyListItem li = list.get(PoiCollectionSelected);
            String sd = String.format(this.getString(R.string.sure_delete), li.n1);
            // The entered text is not used. The callback deletes the entry and rebuilds the
            // listing even when the delete failed.
            Func.Alert(this, Act_Main.ttitle, sd, true, true, null, new Func.AlertResponse(this)
            {
                public void Answer(String text)
                {
                    File fz = new File(li.s);
                    if ( Func.Delete(fz) )
                        Func.OK(ct);
                    else
                        Func.Fail(ct);
                    AddPoisCollection();
                }
            }, null);
            return true;
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Tapping a row selects it and opens the context menu at once, so each per-entry action is
        // reached by a tap.
        if ( position < list.size() && position != -1 )
        {
            PoiCollectionSelected = position;
            l.setItemChecked(position, true);
            Func.Click(this);
            this.openContextMenu(l);
        }
    }

    /**
     * Parses a collection file with Act_Tracks.ImportKML_PullX and flattens the waypoints of every
     * returned track into one list. When nothing is parsed it returns an empty list, never null,
     * so callers need only the size check.
     */
    public static ArrayList<WAYPOINT> ImportPoiList(String KML)
    {
        ArrayList<WAYPOINT> pois = new ArrayList<WAYPOINT>(0);
        ArrayList<TRACK> AT = Act_Tracks.ImportKML_PullX(KML, null, null, true);
        if ( AT == null )
            return pois;
        if ( AT.size() == 0 )
            return pois;
        for ( int i = 0 ; i < AT.size() ; i++ )
        {
            final TRACK T = AT.get(i);
            // Null tracks are skipped, and each waypoint goes through the WAYPOINT(WAYPOINT)
            // constructor before it is added.
            if ( T == null )
                continue;
            for ( int j = 0 ; j < T.w.size() ; j++ )
            {
                final WAYPOINT wy = new WAYPOINT(T.w.get(j));
                pois.add(wy);
            }
        }
        return pois;
    }
}
