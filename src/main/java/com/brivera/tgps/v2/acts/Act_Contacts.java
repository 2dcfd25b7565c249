/*
 * Lists the device's contacts that have a phone number and lets the user store, show or clear a
 * GPS position for each one, kept as a contact note of the form "GPS x y z". GetContacts reads
 * contacts and their notes into CONTACT objects cached in the static AllContacts, and AddContacts
 * turns that cache into sorted list rows. A row click records its index in ContactSelected and
 * opens the context menu. Its choices go through onContextItemSelected, either to the shared
 * waypoint actions or to ContactSet, which rewrites the note and rebuilds the rows.
 */
package com.brivera.tgps.v2.acts;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * Displays contacts (and GPS location of them).
 */
public class Act_Contacts extends ListActivity {
    /**
     * Static cache shared across instances and filled by GetContacts only while it is empty, so
     * contacts or notes changed elsewhere are not reread, and edits made here change the cached
     * CONTACT objects directly.
     */
    public static ArrayList<CONTACT> AllContacts = new ArrayList<CONTACT>(0);
    public static Act_Contacts ThisActivity = null;
    /**
     * Index into list (the sorted rows), or -1 for none; set by onListItemClick and read by
     * onCreateContextMenu and GetContactSelected, which both bounds-check it against list.size().
     */
    public static int ContactSelected = -1;
    MySimpleAdapter notes = null;
    /**
     * Rows in display order after sorting, rebuilt in full by each AddContacts call; positions
     * here match the adapter positions that clicks report.
     */
    ArrayList<MyListItem> list = new ArrayList<MyListItem>(0);

    /**
     * Second argument of the ItemComparator used to sort rows in AddContacts.
     */
    public int SortType = 0;

    /**
     * One loaded contact: n holds the display name, cid the raw contact id used in every note
     * query, and p the position, which stays 0,0,0 when no GPS note was found.
     */
    public static class CONTACT {
        public String n = null;

        public long cid = 0;
        public WAYPOINT p = new WAYPOINT();
        CONTACT() { }
    }

    /**
     * Returns the contacts that have at least one phone row, each with any stored GPS position;
     * returns an empty list when the ContactsContract class cannot be loaded or the loader throws
     * an Exception.
     */
    public static ArrayList<CONTACT> GetContacts(Context cc) {
        ArrayList<CONTACT> result = new ArrayList<CONTACT>(0);
        try {
            // Throws ClassNotFoundException when the platform lacks ContactsContract, which the
            // outer catch turns into an empty result before any query runs.
            Class.forName("android.provider.ContactsContract");

            // Local class keeping the ContactsContract (API 5) references behind the class check
            // above.
            class ContactLoader {
                @TargetApi(5)
                public ArrayList<CONTACT> Enum() {
                    ArrayList<CONTACT> result = new ArrayList<CONTACT>(0);

                    ContentResolver cr = cc.getContentResolver();
                    Cursor cur = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                            null, null, null, null);
                    int cou = cur.getCount();

                    // An empty cursor skips straight to close and an empty result.
                    if (cou > 0) {
                        for (int jj = 0; cur.moveToNext(); jj++) {
                            // Per-row try: any Throwable for one raw contact, such as a missing
                            // column or failed sub-query, drops only that contact and moves on to
                            // the next row.
                            try {
                                String name = cur.getString(cur.getColumnIndex(
                                        ContactsContract.Contacts.DISPLAY_NAME));
                                String idstring = cur.getString(cur.getColumnIndex(
                                        ContactsContract.Contacts._ID));
                                int id = Func.iv(idstring);

                                // Only raw contacts with at least one phone data row become
                                // entries; the rest are skipped without reading their notes.
                                Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = " + id, null, null);
                                if (phones.moveToFirst()) {
                                    CONTACT co = new CONTACT();
                                    co.n = new String(name);
                                    co.cid = id;
                                    // Position defaults to 0,0,0, the value AddContacts and the
                                    // context menu treat as no position.
                                    co.p.x = 0.0;
                                    co.p.y = 0.0;
                                    co.p.z = 0.0;

                                    try {
                                        // Selects every note data row of this raw contact, with
                                        // the id bound as a decimal string.
                                        String noteWhere = ContactsContract.Data.RAW_CONTACT_ID
                                                + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                                        String[] noteWhereParams = new String[] {
                                                String.format("%d", id),
                                                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
                                        };
                                        Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI,
                                                null, noteWhere, noteWhereParams, null);
                                        ArrayList<String> AllNotes = new ArrayList<String>(0);

                                        if (noteCur.moveToFirst()) {
                                            do {
                                                String note = noteCur.getString(noteCur.getColumnIndex(
                                                        ContactsContract.CommonDataKinds.Note.NOTE));
                                                AllNotes.add(new String(note));
                                            } while (noteCur.moveToNext());
                                        }

                                        noteCur.close();
                                        // Each note is split on spaces, and only a note with
                                        // exactly four tokens whose first is "GPS" sets the
                                        // position. "GPS 41.38 2.17 12" passes its last three
                                        // tokens through Func.fv into p.x, p.y and p.z, while "GPS
                                        // 41.38 2.17" is ignored. When several notes match, the
                                        // last one read wins.
                                        if (AllNotes.isEmpty() == false) {
                                            for (int i = 0; i < AllNotes.size(); i++) {
                                                String thisNote = AllNotes.get(i);

                                                // Tokenize the string
                                                StringTokenizer stx = new StringTokenizer(thisNote, " ");
                                                if (stx.countTokens() > 0) {
                                                    Func.nop();
                                                }

                                                if (stx.countTokens() == 4) {
                                                    String tag = stx.nextToken();
                                                    if (tag.equals("GPS")) {
                                                        co.p.x = Func.fv(stx.nextToken());
                                                        co.p.y = Func.fv(stx.nextToken());
                                                        co.p.z = Func.fv(stx.nextToken());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                    // The contact is added even when note reading failed, keeping
                                    // whatever position was parsed before the failure.
                                    result.add(co);
                                }
                                phones.close();
                            }
                            catch (Throwable e) {
                            }
                        }
                    }
                    cur.close();

                    return result;
                }
            }


            result = new ContactLoader().Enum();
        }
        catch (Exception e) {
        }

        return result;
    }


    /**
     * Replaces the stored GPS note of co's raw contact. It first deletes every note in the
     * four-token "GPS" form that GetContacts reads. Then it either inserts a new "GPS x y z" note
     * from co.p, or, for mg_off, inserts nothing and marks co.p with 500 in all three coordinates.
     * Finally it rebuilds the rows from the cache. Any Exception is printed and skips the
     * remaining steps.
     */
    public void ContactSet(CONTACT co, int ID) {
        if (co == null) {
            return;
        }

        // Held as a final local so the local NoteWriter class can use it in its queries.
        final long uID = co.cid;
        try {
            Class.forName("android.provider.ContactsContract");

            class NoteWriter {
                @TargetApi(5)
                public void set() {
                    ContentResolver cr = getContentResolver();

                    String noteWhere = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                    String[] noteWhereParams = new String[] { String.format("%d", uID),
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
                    Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);
                    ArrayList<String> AllNotes = new ArrayList<String>(0);
                    // One slot per note row plus one; AllNotesIDs[i] pairs with AllNotes.get(i)
                    // because both are filled in cursor order.
                    int[] AllNotesIDs = new int[noteCur.getCount() + 1];

                    if (noteCur.moveToFirst()) {
                        // moveToFirst has already positioned the cursor, so the loop reads the
                        // current row first and stops when moveToNext fails.
                        for (int jj = 0; ; jj++) {
                            String note = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                            AllNotesIDs[jj] = Func.iv(noteCur.getString(noteCur.getColumnIndex(ContactsContract.Data._ID)));
                            AllNotes.add(new String(note));
                            if (noteCur.moveToNext() == false) {
                                break;
                            }
                        }
                    }

                    noteCur.close();
                    if (AllNotes.isEmpty() == false) {
                        for (int i = 0; i < AllNotes.size(); i++) {
                            String thisNote = AllNotes.get(i);

                            // Tokenize the string
                            StringTokenizer stx = new StringTokenizer(thisNote, " ");
                            if (stx.countTokens() == 4) {
                                String tag = stx.nextToken();
                                if (tag.equals("GPS")) {
                                    // Deletes by the note's own _ID as well as contact and MIME
                                    // type, so the contact's other notes, including non-GPS text,
                                    // survive.
                                    int NoteID = AllNotesIDs[i];

                                    noteWhere = ContactsContract.Data.RAW_CONTACT_ID
                                            + " = ? AND " + ContactsContract.Data.MIMETYPE
                                            + " = ? AND " + ContactsContract.Data._ID
                                            + " = ?";
                                    noteWhereParams = new String[]{String.format("%d", uID),
                                            ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                                            String.format("%d", NoteID)
                                    };
                                    cr.delete(ContactsContract.Data.CONTENT_URI,
                                            noteWhere, noteWhereParams);

                                }
                            }
                        }
                    }



                    // mg_off stores no note and sets 500 on each coordinate of the cached contact.
                    // AddContacts and onCreateContextMenu treat x == 500 like 0.0, so the contact
                    // shows no position. When the cache is later reloaded, the missing note gives
                    // 0,0,0.
                    if (ID == R.id.mg_off) {
                        co.p.x = 500;
                        co.p.y = 500;
                        co.p.z = 500;
                    }
                    else {
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.Data.RAW_CONTACT_ID, uID);
                        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                        // Each coordinate goes through String.valueOf into the same
                        // space-separated four-token form that GetContacts parses back.
                        values.put(ContactsContract.CommonDataKinds.Note.NOTE, String.format("GPS %s %s %s",
                                String.valueOf(co.p.x),
                                String.valueOf(co.p.y),
                                String.valueOf(co.p.z))
                        );
                        cr.insert(ContactsContract.Data.CONTENT_URI, values);
                    }
                }
            }


            new NoteWriter().set();
            // Rebuilds rows so the new position text appears at once; AllContacts is not reloaded
            // because it is non-empty.
            AddContacts();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    
    /**
     * Builds rows from AllContacts, loading it first when empty, then sorts them and installs a
     * new adapter. Returns early with no change when the layout has no android.R.id.list view.
     */
    public void AddContacts() {
        ListView lv = (ListView) this.findViewById(android.R.id.list);
        if (lv == null) {
            return;
        }

        // Runs on every call, including each resume and each edit, not only the first.
        registerForContextMenu(lv);
        Func.BGSet(this, lv, 2);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setFastScrollEnabled(true);

        list.clear();
        if (AllContacts.size() == 0) {
            AllContacts = GetContacts(this);
        }

        try {
            final int nc = AllContacts.size();
            list.ensureCapacity(nc);
            for (int i = 0; i < nc; i++) {
                CONTACT ct = AllContacts.get(i);

                MyListItem li = new MyListItem();
                li.n1 = new String(ct.n);
                // The second line is the raw contact id, followed by position text only when x is
                // neither 0.0 nor 500; an unset contact 42 shows just "42" and a line break.
                li.n2 = String.format("%d\r\n", ct.cid);
                if ((ct.p != null) && (ct.p.x != 0.0) && (ct.p.x != 500)){
                    li.n2 += ct.p.ToString(false, true, ' ');
                }

                li.ib = R.drawable.file;
                li.ct = ct;

                list.add(li);
            }
        }
        catch (Throwable e) {
            // Any exception while building rows, for instance a contact whose name is null, sets
            // Act_Main.ReturnToMain and closes this screen, leaving the ListView with its previous
            // adapter.
            Act_Main.ReturnToMain = true;
            finish();

            return;
        }

        // Sorting happens after the rows are built, so ContactSelected and click positions refer
        // to sorted order, not AllContacts order.
        Collections.sort(list, new MyListItem.ItemComparator(3, SortType));
        notes = new MySimpleAdapter(this, R.layout.row, list);
        lv.setAdapter(notes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Func setup calls run before super.onCreate, and the static ThisActivity is set to
        // this instance. The list is not filled here; onResume calls AddContacts.
        Func.Msg(this, getString(R.string.loading_contacts));
        Func.Localize(this);
        Func.SetFull(this, true);

        ThisActivity = this;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);
        setTitle(getString(R.string.mb2_4));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and Back only add Func.Click and still fall through to the default handling below.
        // Search passes the current rows to Act_Waypoints.StartSearch.
        if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_BACK)) {
            Func.Click(this);
        }
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            Act_Waypoints.StartSearch(this, list);
        }

        return super.onKeyDown(keyCode, event);
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        Func.ReleaseAdsIfTemp(this);

        // When Act_Main.ReturnToMain is set, this screen closes instead of rebuilding; otherwise
        // every resume rebuilds the rows from the cache.
        if (Act_Main.ReturnToMain) {
            finish();
        }
        else {
            AddContacts();
        }
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        m.clear();
        // Clears the row selection, so options-menu actions that need a contact get null from
        // GetContactSelected until a row is clicked again.
        ContactSelected = -1;

        MenuInflater mf = new MenuInflater(getApplication());
        if (mf != null) {
            mf.inflate(R.menu.contacts_menu, m);
        }

        return super.onCreateOptionsMenu(m);
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Without a valid selection no items are added, so the menu has nothing to show.
        if ((ContactSelected >= list.size()) || (ContactSelected == -1)) {
            return;
        }

        MyListItem li = list.get(ContactSelected);
        if ((li == null) || (li.ct == null)) {
            return;
        }

        ListView lv = (ListView) findViewById(android.R.id.list);
        if (lv == null) {
            return;
        }


        /* Contacts without a stored position only get the
         * option to set one; others lose that option */
        MenuInflater mf = new MenuInflater(getApplication());
        if (mf != null) {
            mf.inflate(R.menu.contacts_context_contact, menu);

            // An x of 0.0 (never set) or 500 (cleared with mg_off) counts as no stored position.
            if ((li.ct.p.x == 0.0) || (li.ct.p.x == 500.0)) {
                menu.removeItem(R.id.mg_arz);
                menu.removeItem(R.id.mg_off);
                menu.removeItem(R.id.mg_go);
                menu.removeItem(R.id.mg_viewinmap);
                menu.removeItem(R.id.mg_alert);
                menu.removeItem(R.id.mg_export);
                menu.removeItem(R.id.mg_google);
                menu.removeItem(R.id.mg_misc);
            }
            else {
                menu.removeItem(R.id.mg_on);
            }
        }
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options-menu items share the context-item handling, including the contact-based actions.
        return onContextItemSelected(item);
    }

    
    /**
     * Returns the CONTACT behind the selected row, or null when nothing is selected, the index is
     * past the rows, or the row carries no contact.
     */
    public CONTACT GetContactSelected() {
        CONTACT contact = null;
        if ((ContactSelected >= list.size()) || (ContactSelected == -1)) {
            return contact;
        }
        
        MyListItem li = list.get(ContactSelected);
        if ((li == null) || (li.ct == null)) {
            return contact;
        }
        
        contact = li.ct;

        return contact;
    }
    
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if ((item == null) || (item.hasSubMenu() == true)) {
            return false;
        }
        int ID = item.getItemId();
        CONTACT co = null;

        // These ids are handed with the contact's position to Act_Waypoints.GenericWypFunction. If
        // it reports not handled, control falls through to the checks below, which match none of
        // these ids, so false is returned.
        if ((ID == R.id.mg_googleelev) || (ID == R.id.mg_googlegeo) || (ID == R.id.mg_txt) || (ID == R.id.mg_kml) ||
            (ID == R.id.mg_loc) || (ID == R.id.mg_gpx) || (ID == R.id.mg_viewinmap) || (ID == R.id.mg_gothis) ||
            (ID == R.id.mg_godist) || (ID == R.id.mg_gogoogle) || (ID == R.id.mg_goexternal) ||
            (ID == R.id.mg_fromthis) || (ID == R.id.mg_adddest) || (ID == R.id.mg_tothis) || (ID == R.id.mg_godist) ||
            (ID == R.id.mg_approach) || (ID == R.id.mg_retreat) || (ID == R.id.mg_appretr) || (ID == R.id.mg_appretrcancel) ||
            (ID == R.id.mg_wy2sim) || ID == R.id.mg_aradd || ID == R.id.mg_ardelete || ID == R.id.mg_ardeleteall ) {

            co = GetContactSelected();
            if (co == null) {
                return false;
            }

            boolean handled = Act_Waypoints.GenericWypFunction(this, co.p, ID);
            if (handled == true) {
                return handled;
            }
        }

        if (ID == R.id.mg_startsearch) {
            Act_Waypoints.StartSearch(this, list);

            return true;
        }

        if (ID == R.id.mg_on) {
            co = GetContactSelected();
            if (co == null) {
                return false;
            }

            // Copies the current GPS position into the cached contact before ContactSet writes it
            // as a note.
            co.p = new WAYPOINT(GpsInformation.Current.p);
            ContactSet(co, R.id.mg_on);
            Func.OK(this);
            AddContacts();

            return true;
        }
        if (ID == R.id.mg_off) {
            co = GetContactSelected();
            if (co == null) {
                return false;
            }

            // A fresh WAYPOINT is set first; ContactSet then overwrites its coordinates with the
            // 500 marker.
            co.p = new WAYPOINT();
            ContactSet(co, R.id.mg_off);
            Func.OK(this);
            AddContacts();

            return true;
        }

        return false;
    }

    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Ignores positions outside the rows.
        if ((position >= list.size()) || (position == -1)) {
            return;
        }

        // The selection must be stored before openContextMenu, because onCreateContextMenu reads
        // ContactSelected to pick the row and its items.
        ContactSelected = position;
        l.setItemChecked(position, true);
        Func.Click(this);
        openContextMenu(l);
    }
}
