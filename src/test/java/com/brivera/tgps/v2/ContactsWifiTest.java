/*
 * Drives the contacts and Wi-Fi list screens against an in-memory contacts provider and
 * Robolectric's Wi-Fi shadow. The Contacts provider is registered under the contacts authority,
 * seeded with Person, and inspected through Notes and the cursors kept in Given. Each test sets a
 * position fix with App.Fix, acts through menu items and checks the rows. The screens' static
 * lists are cleared first so that they load again.
 */
package com.brivera.tgps.v2;

import static com.brivera.tgps.v2.WaypointsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;

import com.brivera.tgps.v2.acts.Act_Contacts;
import com.brivera.tgps.v2.acts.Act_ExportType;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.Act_WifiAroundList;
import com.brivera.tgps.v2.util.Func;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J29 positions in contact notes, J30 Wi-Fi networks around. */
@RunWith(RobolectricTestRunner.class)
public class ContactsWifiTest {

	/** The device's contacts: raw contacts (each in its own aggregate contact) and their data rows. */
	public static class Contacts extends ContentProvider {
		SQLiteDatabase db;
		/**
		 * Every cursor that query has returned, so a test can check afterwards that each one was
		 * closed.
		 */
		java.util.List<Cursor> Given = new java.util.ArrayList<Cursor>();

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
			return true;
		}

		/**
		 * The table is the first path segment, so both /data and /data/phones use the data table.
		 */
		String Table(Uri u) {
			return u.getPathSegments().get(0);
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Phone lookups are narrowed to phone rows: a mimetype test is put in front and its
			// argument goes first to match the first placeholder. Example: contact_id = ? with 101
			// becomes mimetype = ? AND (contact_id = ?) with the phone type, then 101.
			if (u.getPath().equals("/data/phones")) {
				s = "mimetype = ? AND (" + s + ")";
				java.util.List<String> l = new java.util.ArrayList<String>(Arrays.asList(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
				if (a != null) l.addAll(Arrays.asList(a));
				a = l.toArray(new String[0]);
			}
			Cursor c = db.query(Table(u), p, s, a, null, null, o);
			Given.add(c);
			return c;
		}

		@Override
		public Uri insert(Uri u, ContentValues v) {
			return ContentUris(u, db.insert(Table(u), null, v));
		}

		static Uri ContentUris(Uri u, long id) {
			return u.buildUpon().appendPath(String.valueOf(id)).build();
		}

		@Override
		public int delete(Uri u, String s, String[] a) {
			return db.delete(Table(u), s, a);
		}

		@Override
		public int update(Uri u, ContentValues v, String s, String[] a) {
			return db.update(Table(u), v, s, a);
		}

		@Override
		public String getType(Uri u) {
			return null;
		}

		void Person(int raw, String name, String phone, String note) {
			// Each raw contact is its own aggregate with contact_id raw + 100, so raw 1 is contact
			// 101; a null phone or note adds no data row.
			db.execSQL("INSERT INTO raw_contacts VALUES (?, ?, ?)", new Object[] { raw, raw + 100, name });
			if (phone != null) db.execSQL("INSERT INTO data (raw_contact_id, contact_id, mimetype, data1) VALUES (?, ?, ?, ?)", new Object[] { raw, raw + 100, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone });
			if (note != null) db.execSQL("INSERT INTO data (raw_contact_id, contact_id, mimetype, data1) VALUES (?, ?, ?, ?)", new Object[] { raw, raw + 100, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, note });
		}

		String Notes() {
			// Builds raw_contact_id:text; for every note row, ordered by contact and then by
			// insertion order.
			Cursor c = db.rawQuery("SELECT raw_contact_id, data1 FROM data WHERE mimetype = ? ORDER BY raw_contact_id, _id", new String[] { ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE });
			StringBuilder b = new StringBuilder();
			while (c.moveToNext()) b.append(c.getInt(0)).append(':').append(c.getString(1)).append(';');
			c.close();
			return b.toString();
		}
	}

	@Test
	public void j29ContactPositions() throws Exception {
		Act_Main m = Start(null);
		Act_Contacts.AllContacts.clear();
		// Registered under the contacts authority, so the app's resolver queries reach this
		// database.
		Contacts p = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		p.Person(1, "Nikos", "+30 210 000001", "GPS 23.5 37.75 120.0");
		p.Person(2, "Anna", "+30 210 000002", "birthday in May");
		p.Person(3, "Office", null, null);
		// Fix takes latitude, longitude and altitude; the rows show longitude first, so this fix
		// reads 23.750000 37.500000 100.0.
		App.Fix(37.5, 23.75, 100);
		Activity c = Catalog(m, 3).get();
		// Raw contact 3 has no phone, so it gets no row. A GPS note gives a row its position, and
		// any other note leaves the position blank.
		assertEquals("[Anna|2\r\n, Nikos|1\r\n23.500000 37.750000 120.0]", Rows(c).toString());
		Tap(c, "Anna");
		assertTrue(Do(c, R.id.mg_on));
		Tap(c, "Nikos");
		assertTrue(Do(c, R.id.mg_off));
		assertEquals("[Anna|2\r\n23.750000 37.500000 100.0, Nikos|1\r\n]", Rows(c).toString());
		// Storing the fix added a second note row to raw contact 2 and kept its first note;
		// clearing removed raw contact 1's GPS note row.
		assertEquals("2:birthday in May;2:GPS 23.75 37.5 100.0;", p.Notes());
		// the stored position is read back by a new process
		Act_Contacts.AllContacts.clear();
		assertEquals("[Anna|2\r\n23.750000 37.500000 100.0, Nikos|1\r\n]", Rows(Catalog(m, 3).get()).toString());
	}

	@Test
	public void j29ContactsLoadClosesItsCursors() throws Exception {
		Contacts p = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		p.Person(1, "Nikos", "+30 210 000001", null);
		p.Person(2, "Anna", "+30 210 000002", null);
		assertEquals(2, Act_Contacts.GetContacts(RuntimeEnvironment.getApplication()).size());
		// Every cursor handed out, by any query, must be closed once loading is done.
		for (Cursor c : p.Given) assertTrue(c.isClosed());
	}

	static ScanResult Net(String ssid, String bssid, int level, int freq) {
		ScanResult s = new ScanResult();
		s.SSID = ssid;
		s.BSSID = bssid;
		s.capabilities = "[WPA2-PSK-CCMP][ESS]";
		s.level = level;
		s.frequency = freq;
		return s;
	}

	@Test
	public void j30WifiScanReceiverOnlyWhileShown() throws Exception {
		ActivityController<Activity> c = Catalog(Start(null), 6);
		Intent scan = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// The receiver count follows pause and resume, so scan results reach the screen only while
		// it is resumed.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scan).size());
		c.pause();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scan).size());
		c.resume();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scan).size());
	}

	@Test
	public void j30WifiAround() throws Exception {
		Act_Main m = Start(null);
		Act_WifiAroundList.AllWN.clear();
		Act_WifiAroundList.wm = null;
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		shadowOf(wm).setScanResults(Arrays.asList(Net("Cafe", "aa:bb:cc:00:00:01", -60, 2412), Net("Library", "aa:bb:cc:00:00:02", -75, 5180)));
		App.Fix(37.5, 23.75, 100);
		ActivityController<Activity> c = Catalog(m, 6);
		Activity w = c.get();
		Do(w, R.id.mg_importscan);
		// Row layout: SSID|BSSID, capabilities, level in dBm and frequency in Mhz, then the fix
		// with longitude first, then 0.000.
		assertEquals("[Cafe|aa:bb:cc:00:00:01\r\n[WPA2-PSK-CCMP][ESS]\r\n-60 dBm,2412 Mhz\r\n23.750000 37.500000 100.0\r\n0.000, "
				+ "Library|aa:bb:cc:00:00:02\r\n[WPA2-PSK-CCMP][ESS]\r\n-75 dBm,5180 Mhz\r\n23.750000 37.500000 100.0\r\n0.000]", Rows(w).toString());
		// a second scan elsewhere: the same network is updated, not added
		App.Fix(37.51, 23.75, 100);
		shadowOf(wm).setScanResults(Arrays.asList(Net("Cafe", "aa:bb:cc:00:00:01", -50, 2412)));
		Do(w, R.id.mg_importscan);
		// The list still has two rows, because the rescanned network's row took the new level and
		// latitude 37.51.
		assertEquals(2, Rows(w).size());
		assertTrue(Rows(w).get(0), Rows(w).get(0).contains("-50 dBm,2412 Mhz\r\n23.750000 37.510000 100.0\r\n0.000"));
		// configured networks, then the fix stored on one
		WifiConfiguration k = new WifiConfiguration();
		// The SSID keeps its double quotes, and the quote character sorts before letters, so this
		// name heads the sorted list.
		k.SSID = "\"Home\"";
		k.BSSID = "aa:bb:cc:00:00:03";
		wm.addNetwork(k);
		Do(w, R.id.mg_importcurrent);
		Do(w, R.id.mg_name);
		assertEquals("[\"Home\", Cafe, Library]", Names(w));
		Tap(w, "\"Home\"");
		Do(w, R.id.mg_on);
		// A configured network has no level or frequency, so its row shows 0 dBm and 0 Mhz.
		assertTrue(Rows(w).get(0), Rows(w).get(0).endsWith("0 dBm,0 Mhz\r\n23.750000 37.510000 100.0\r\n0.000"));
		Tap(w, "Library");
		Do(w, R.id.mg_delete);
		Do(w, R.id.mg_allgpx);
		String g = Read(Act_ExportType.FilePath);
		assertTrue(g, g.contains("<wpt lat=\"37.51\" lon=\"23.75\">") && g.contains("<name>Cafe</name>") && !g.contains("Library"));
		// Pausing writes the list to the networks XML file, with the new level and the configured
		// address, and without the deleted network.
		c.pause();
		String f = Read(Func.GetWifiNetworksXML());
		assertTrue(f, f.contains("n=\"Cafe\"") && f.contains("wfn_addr=\"aa:bb:cc:00:00:03\"") && f.contains("wfn_level=\"-50\"") && !f.contains("Library"));
	}
}
