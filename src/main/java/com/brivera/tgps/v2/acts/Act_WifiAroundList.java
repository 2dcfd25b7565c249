/*
 * Keeps a shared list of WiFi networks, each stored as a waypoint, and shows it as a sorted list
 * with each network's distance from the current GPS position. onResume reloads the static AllWN
 * list from the XML file at Func.GetWifiNetworksXML, AddWNS turns it into display rows, and
 * onPause writes it back with SaveList. Networks come in from the device's configured networks or
 * from a scan, whose results WifiReceiver merges by address. The selected row index (WNSelected)
 * leads through each row's Extra to the AllWN entry that menu actions work on.
 */
package com.brivera.tgps.v2.acts;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;
import com.brivera.xml.XML;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Act_WifiAroundList extends ListActivity {

    /**
     * Static, so it is shared with WifiReceiver and outlives one activity instance. Rows store
     * indexes into this list, so every add or remove here is followed by AddWNS to rebuild the
     * rows.
     */
    public static ArrayList<WIFINETWORK> AllWN=new ArrayList<WIFINETWORK>(0);

    public static Act_WifiAroundList ThisActivity=null;
    /**
     * Stays null until one of the import menu items runs; the receiver ignores broadcasts until
     * then.
     */
    public static WifiManager wm=null;

    /**
     * A waypoint extended with the access point's address, capability string, frequency and signal
     * level, saved as four extra XML variables next to the waypoint's own.
     */
    public static class WIFINETWORK extends WAYPOINT {

        public String Addr=new String();
        public String Caps=new String();
        public int Freq=0;
        public int Level=0;

        @Override
        public void FromElement(XML.XMLElement e) {
            super.FromElement(e);
            Addr=new String(e.FindVariableZ("wfn_addr", false, true).GetValue());
            Caps=new String(e.FindVariableZ("wfn_caps", false, true).GetValue());
            Freq=Func.iv(e.FindVariableZ("wfn_freq", false, true).GetValue());
            Level=Func.iv(e.FindVariableZ("wfn_level", false, true).GetValue());
        }

        @Override
        public void ToElement(XML.XMLElement e) {
            super.ToElement(e);
            e.FindVariableZ("wfn_addr", false, true).SetValue(new String(Addr));
            e.FindVariableZ("wfn_caps", false, true).SetValue(new String(Caps));
            e.FindVariableZ("wfn_freq", false, true).SetValue(String.valueOf(Freq));
            e.FindVariableZ("wfn_level", false, true).SetValue(String.valueOf(Level));
        }

    }

    /**
     * Linear search by Addr only, returning the first matching index or -1; the name is ignored,
     * so two entries with the same SSID but different addresses stay separate. Imports and scan
     * merging call this to avoid duplicates.
     */
    public int Exists(WIFINETWORK wu){
        int i;
        for(i=0;i<AllWN.size();i++){
            WIFINETWORK w=AllWN.get(i);
            if(w.Addr.equals(wu.Addr))return i;
        }
        return -1;
    }

    /**
     * Replaces AllWN with one network per child of the file's root element. Unsaved changes in
     * memory are discarded, which is why onPause saves before the next onResume reloads.
     */
    public static void GetWNS(Context ct){

        AllWN.clear();

        String wf=Func.GetWifiNetworksXML();
        XML x=new XML(wf);
        XML.XMLElement root=x.GetRootElement();

        int i,nc=root.GetChildren().size();
        for(i=0;i<nc;i++){
            WIFINETWORK w=new WIFINETWORK();
            w.FromElement((XML.XMLElement) root.GetChildren().get(i));
            AllWN.add(w);
        }

    }

    MySimpleAdapter notes = null;
    ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);
    public int SortType=0;

    /**
     * Rebuilds the rows from AllWN and sorts them. Each row's Extra keeps its index in AllWN from
     * before sorting, because sorting reorders rows. For example, A at 5 km and B at 1 km sorted
     * by distance give row 0 = B with Extra 1.
     */
    public void AddWNS() {

        int i, nc;

        ListView lv = (ListView) findViewById(android.R.id.list);
        if (lv == null) return;

        registerForContextMenu(lv);
        Func.BGSet(this, lv, 2);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setFastScrollEnabled(true);

        list.clear();

        MyListItem li;

        try {

            nc = AllWN.size();
            for (i = 0; i < nc; i++) {

                WIFINETWORK wn = AllWN.get(i);

                // The distance is stored on the network as well as on the row, where ExtraD feeds
                // the sort.
                wn.Dist = Func.Len2D(GpsInformation.Current.p, wn, -1, 0.0);

                li = new MyListItem();
                li.ExtraD = wn.Dist;

                li.n1 = new String(wn.n);

                // Second text line holds address, capabilities, level and frequency, coordinates
                // and distance, one per line; level -67 and frequency 2437 print as "-67 dBm,2437
                // Mhz".
                li.n2 = new String(wn.Addr);
                li.n2 += "\r\n";
                li.n2 += new String(wn.Caps);
                li.n2 += "\r\n";
                li.n2 += String.format("%d dBm,%d Mhz", wn.Level, wn.Freq);
                li.n2 += "\r\n";
                li.n2 += wn.ToString(false, true, ' ');
                li.n2 += "\r\n";
                li.n2 += String.format("%.3f", wn.Dist);

                li.ib = R.drawable.white;
                li.Extra = i;

                list.add(li);
            }

        } catch (Throwable e) {
            // Any failure while building rows sets Act_Main.ReturnToMain and closes the screen;
            // onResume here also checks that flag.
            Act_Main.ReturnToMain = true;
            finish();
            return;
        }

        // SortType is 0 after the name menu item and 1 after the distance item.
        Collections.sort(list, new MyListItem.ItemComparator(6, this.SortType));
        notes = new MySimpleAdapter(this, R.layout.row, list);
        lv.setAdapter(notes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Func.Localize(this);
        Func.SetFull(this, true);

        Act_WifiAroundList.ThisActivity = this;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);

        setTitle(getString(R.string.mb2_7));

        // Only created here; it is registered in onResume and when a scan starts.
        scanReceiver=new WifiReceiver(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Func.Click runs before the default handling, which still runs for these keys.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
            Func.Click(this);
        }
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // Search runs over the displayed rows, not over AllWN.
            Act_Waypoints.StartSearch(this, list);
        }
        return (super.onKeyDown(keyCode, event));
    }

    WifiReceiver scanReceiver = null;

    /**
     * Unregistering first keeps repeated calls, from onResume and from every scan start, from
     * registering the receiver twice. Unregistering a receiver that is not registered throws,
     * which is swallowed.
     */
    public void RegisterScanReceiver() {
        try {
            unregisterReceiver(scanReceiver);
        } catch (Throwable t) {
        }
        try {
            registerReceiver(scanReceiver, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } catch (Throwable t) {
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        Func.ReleaseAdsIfTemp(this);

        Act_WifiAroundList.ThisActivity = this;

        // Closes at once when a failure elsewhere asked to go back to the main screen.
        if (Act_Main.ReturnToMain) finish();
        else {

            // Order matters: the file is loaded and the rows built before listening, so scan
            // results merge into the loaded list.
            GetWNS(this);
            AddWNS();

            RegisterScanReceiver();
        }
    }

    /**
     * The old file is deleted before the XML object is built from the same path. One "e" element
     * per network is then added in AllWN order and saved to that path.
     */
    public void SaveList(){

        String wf=Func.GetWifiNetworksXML();

        File df=new File(wf);
        df.delete();

        XML x=new XML(wf);
        XML.XMLElement root=x.GetRootElement();

        for(int i=0;i<Act_WifiAroundList.AllWN .size();i++){
            WIFINETWORK wn=Act_WifiAroundList.AllWN .get(i);
            XML.XMLElement e=new XML.XMLElement(root,"e");
            wn.ToElement(e);
            root.AddElement(e);
        }

        x.Save(wf);

    }

    @Override
    public void onPause() {

        Act_WifiAroundList.ThisActivity = null;

        // onResume registers the receiver again.
        try {
            unregisterReceiver(scanReceiver);
        } catch (Throwable t) {
        }

        // Saving here is what keeps imports, deletions and moves, because onResume reloads AllWN
        // from the file.
        SaveList();

        super.onPause();
    }



    /**
     * Row position in the displayed, sorted list, not an AllWN index; -1 means none.
     */
    public static int WNSelected = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu m) {

        m.clear();

        // Options items share the context-item handler, so clearing the selection makes the items
        // that need a selected network return false from the options menu.
        WNSelected = -1;

        MenuInflater mf = new MenuInflater(getApplication());
        if (mf != null) mf.inflate(R.menu.wns_menu, m);

        return super.onCreateOptionsMenu(m);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Without a valid selected row the context menu stays empty.
        if (WNSelected == -1 || WNSelected >= list.size()) return;
        MyListItem li = list.get(WNSelected);
        if (li == null) return;

        ListView lv = (ListView) findViewById(android.R.id.list);
        if (lv == null) return;

        MenuInflater mf = new MenuInflater(getApplication());
        if (mf != null) mf.inflate(R.menu.wns_context_wn, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onContextItemSelected(item);
    }

    /**
     * Maps row to Extra to AllWN entry, checking bounds at both steps and returning null if either
     * fails.
     */
    public WIFINETWORK GetWUSelected() {
        if (WNSelected == -1 || WNSelected >= list.size()) return null;
        int wnIndex = (int) list.get(WNSelected).Extra;
        if (wnIndex == -1 || wnIndex >= Act_WifiAroundList.AllWN.size()) return null;
        WIFINETWORK wu = Act_WifiAroundList.AllWN.get(wnIndex);

        return wu;
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item == null) return false;
        if (item.hasSubMenu()) return false;

        int ID = item.getItemId();

        if (ID == R.id.mg_name) {
            SortType = 0;
            AddWNS();
            return true;
        }
        if (ID == R.id.mg_distance) {
            SortType = 1;
            AddWNS();
            return true;
        }

        // After both removals the rows are rebuilt, because removing from AllWN shifts later
        // indexes and leaves the other rows' Extra values stale.
        if (ID == R.id.mg_delete) {
            if (WNSelected == -1 || WNSelected >= list.size()) return false;
            int wnIndex = (int) list.get(WNSelected).Extra;
            if (wnIndex == -1 || wnIndex >= Act_WifiAroundList.AllWN.size()) return false;

            list.remove(WNSelected);
            Act_WifiAroundList.AllWN.remove(wnIndex);

            WNSelected = -1;
            Func.OK(this);
            AddWNS();
            return true;
        }

        // Moves the selected network's coordinates to the current GPS position.
        if (ID == R.id.mg_on) {
            WIFINETWORK wu = GetWUSelected();
            if (wu == null) return false;
            wu.x = GpsInformation.Current.p.x;
            wu.y = GpsInformation.Current.p.y;
            wu.z = GpsInformation.Current.p.z;
            WNSelected = -1;
            Func.OK(this);
            AddWNS();
            return true;
        }


        // generic waypoint functions
        if (ID == R.id.mg_googleelev || ID == R.id.mg_googlegeo || ID == R.id.mg_txt || ID == R.id.mg_kml || ID == R.id.mg_loc || ID == R.id.mg_gpx
                || ID == R.id.mg_viewinmap || ID == R.id.mg_gothis || ID == R.id.mg_godist || ID == R.id.mg_gogoogle
                || ID == R.id.mg_goexternal || ID == R.id.mg_fromthis || ID == R.id.mg_adddest || ID == R.id.mg_tothis || ID == R.id.mg_godist
                || ID == R.id.mg_approach || ID == R.id.mg_retreat || ID == R.id.mg_appretr || ID == R.id.mg_appretrcancel || ID == R.id.mg_wy2sim
                || ID == R.id.mg_aradd || ID == R.id.mg_ardelete || ID == R.id.mg_ardeleteall) {

            WIFINETWORK wu = GetWUSelected();
            if (wu == null) return false;

            // When the shared waypoint handler does not handle the item, control falls through to
            // the checks below, and the method ends up returning false.
            boolean handled = Act_Waypoints.GenericWypFunction(this, wu, ID);

            if (handled) return handled;

        }

        if (ID == R.id.mg_startsearch) {
            Act_Waypoints.StartSearch(this, list);
            return true;
        }

        if (ID == R.id.mg_allkml) {
            ArrayList<WAYPOINT> wyps = new ArrayList<WAYPOINT>(0);
            // Each network is copied into a plain WAYPOINT for export; an empty list exports
            // nothing and returns false.
            for (int i = 0; i < Act_WifiAroundList.AllWN.size(); i++) wyps.add(new WAYPOINT(Act_WifiAroundList.AllWN.get(i)));
            if (wyps.size() == 0) return false;
            return Act_Waypoints.WyExportKML(this, wyps, null, false);
        }

        if (ID == R.id.mg_allgpx) {
            ArrayList<WAYPOINT> wyps = new ArrayList<WAYPOINT>(0);
            for (int i = 0; i < Act_WifiAroundList.AllWN.size(); i++) wyps.add(new WAYPOINT(Act_WifiAroundList.AllWN.get(i)));
            if (wyps.size() == 0) return false;
            return Act_Waypoints.WyExportGPX(this, wyps);
        }


        if (ID == R.id.mg_importcurrent) {

            // Adds each configured network whose address and name are both non-null and whose
            // address is not already listed. New entries get zero level, frequency and
            // coordinates, since no scan or position is tied to them.
            wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                Func.Fail(this);
                return true;
            }

            List<WifiConfiguration> cn = wm.getConfiguredNetworks();
            if (cn == null) return true;

            for (int i = 0; i < cn.size(); i++) {

                WifiConfiguration wc = cn.get(i);

                WIFINETWORK wun = new WIFINETWORK();

                if (wc.BSSID == null) continue;
                if (wc.SSID == null) continue;

                wun.Addr = new String(wc.BSSID);
                wun.n = new String(wc.SSID);

                if (Act_WifiAroundList .this.Exists(wun) != -1) continue;

                wun.Level = 0;
                wun.Freq = 0;
                wun.z = 0;
                wun.y = 0;
                wun.x = 0;

                Act_WifiAroundList.AllWN.add(wun);

            }

            AddWNS();

            Func.OK(this);
            return true;
        }


        if (ID == R.id.mg_importscan) {

            wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (wm == null) Func.Fail(this);
            else {

                // When the scan starts, the receiver is registered to merge its results. When it
                // fails with WiFi off, the WiFi settings screen opens; any other failure calls
                // Func.Fail.
                boolean started = wm.startScan();
                if (started) {
                    Func.Msg(this, getString(R.string.scanning));
                    RegisterScanReceiver();
                } else {

                    if (!wm.isWifiEnabled()) {
                        Intent wifiSettingsIntent = new Intent( android.provider.Settings.ACTION_WIFI_SETTINGS);
                        startActivityForResult(wifiSettingsIntent, 0);
                    } else Func.Fail(this);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // Out-of-range positions are ignored. The stored position is what the context menu and its
        // handlers read, so it is set before openContextMenu.
        if (position >= list.size()) return;
        if (position == -1) return;

        WNSelected = position;

        l.setItemChecked(position, true);
        Func.Click(this);
        openContextMenu(l);
    }


    /**
     * On each scan-results broadcast, merges the results into AllWN by address and rebuilds the
     * rows.
     */
    class WifiReceiver extends BroadcastReceiver {

        Act_WifiAroundList activity=null;

        public WifiReceiver(Act_WifiAroundList activity){
            super();
            this.activity=activity;
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            if (Act_WifiAroundList.wm == null) return;
            List<ScanResult> sr = Act_WifiAroundList.wm.getScanResults();
            if (sr == null) return;

            for (int i = 0; i < sr.size(); i++) {
                ScanResult s = sr.get(i);

                WIFINETWORK wn = new WIFINETWORK();
                wn.Addr=new String(s.BSSID);
                wn.n=new String(s.SSID);
                wn.Caps=new String(s.capabilities);
                wn.Freq=s.frequency;
                wn.Level=s.level;

                // Every scanned network is placed at the current GPS position, the place where it
                // was heard.
                wn.x=GpsInformation.Current.p.x;
                wn.y=GpsInformation.Current.p.y;
                wn.z=GpsInformation.Current.p.z;

                int known=activity.Exists(wn);

                // New addresses are appended. A known entry gets its name, level, frequency and
                // position updated, while its capability string keeps the old value.
                if(known==-1 || known>=Act_WifiAroundList.AllWN.size()) Act_WifiAroundList.AllWN.add(wn);
                else{
                    WIFINETWORK we= Act_WifiAroundList.AllWN.get(known);
                    we.n=wn.n;
                    we.Level=wn.Level;
                    we.Freq=wn.Freq;
                    we.x=GpsInformation.Current.p.x;
                    we.y=GpsInformation.Current.p.y;
                    we.z=GpsInformation.Current.p.z;
                }

            }
            activity.AddWNS ();
        }
    }

}
