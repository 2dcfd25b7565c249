package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;

import com.brivera.tgps.v2.acts.Act_BT;
import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.internet.Act_NmeaServer;
import com.brivera.tgps.v2.internet.Act_Pursuit;
import com.brivera.tgps.v2.internet.Act_Tracking;
import com.brivera.tgps.v2.settings.Settings;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import replacement.TrackingServer;

/** J38 tracking, J39 pursuit, J40 NMEA server, J41 Bluetooth listener, and their error paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InternetTest {
	/**
	 * The tracking server's base URL. It stays null in tests that start no server, and Off uses
	 * that to skip Stop.
	 */
	String base;

	@After
	public void Off() {
		// All three are ended whether or not the test used them; ending a feature that is not
		// running is expected to do nothing.
		Act_Tracking.TrackingEnd(Act_Main.ThisAct);
		Act_Pursuit.PursuitEnd(Act_Main.ThisAct);
		Act_NmeaServer.NMEAServerEnd(Act_Main.ThisAct);
		if (base != null) TrackingServer.Stop();
	}

	/** Enters a value on a preference screen, as its dialog or checkbox does. */
	static void Set(PreferenceActivity a, String key, Object v) {
		Preference p = a.findPreference(key);
		// The listener must accept the value, so Set can only enter valid values; a rejection is
		// tested directly at 381.
		assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, v));
	}

	/** Waits (up to 10 s, the app's threads run on their own) until c holds. */
	static boolean Until(BooleanSupplier c) throws InterruptedException {
		// 100 rounds of 100 ms give about 10 s. Each round idles the main looper so results posted
		// by the worker threads are handled; the final check is returned for the caller to assert.
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		return c.getAsBoolean();
	}

	static void Phone(String imei) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The tracking reports are keyed by this id, as the lookups in TrackingServer.Last show.
		shadowOf(tm).setDeviceId(imei);
	}

	@Test
	public void trackingSendsTheFixEveryPeriod() throws Exception {
		base = TrackingServer.Start();
		Act_Tracking t = App.Menu(7);
		Phone("351111111111111");
		App.Fix(37.5, 23.75, 100);
		Set(t, "trk_url", base + "/track");
		// A one-second period keeps the waits below short.
		Set(t, "trk_time", "1");
		Set(t, "trk_ok", true);
		// While tracking is on, a notification with Act_Tracking.TID is shown.
		assertNotNull(shadowOf((NotificationManager) t.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Act_Tracking.TID));
		// The server stores each device's last report as "longitude latitude altitude"; this fix
		// gives "23.75 37.5 100.0".
		assertTrue(TrackingServer.Last.toString(), Until(() -> "23.75 37.5 100.0".equals(TrackingServer.Last.get("351111111111111"))));
		App.Fix(37.6, 23.8, 120);
		// A second fix reaching the server proves that reports repeat each period, not only once.
		assertTrue(TrackingServer.Last.toString(), Until(() -> "23.8 37.6 120.0".equals(TrackingServer.Last.get("351111111111111"))));
		Set(t, "trk_ok", false);
		// Unticking the checkbox stops tracking at once, with no waiting.
		assertFalse(Act_Tracking.Active);
	}

	@Test
	public void trackingAndPursuitShowWhenTheyStop() throws Exception {
		Act_Tracking t = App.Menu(7);
		Set(t, "trk_time", "1");
		Preference sec = t.findPreference("trk_time");
		// A period of "0" is rejected, and the stored period stays at 1 second.
		assertFalse(sec.getOnPreferenceChangeListener().onPreferenceChange(sec, "0"));
		assertEquals(1, Act_Tracking.TrackingTimeSec);
		// the device id can't be read
		shadowOf((TelephonyManager) t.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		App.Fix(37.5, 23.75, 100);
		Set(t, "trk_ok", true);
		NotificationManager nm = (NotificationManager) t.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Until(() -> !Act_Tracking.Active));
		assertNull(shadowOf(nm).getNotification(Act_Tracking.TID));
		Act_Pursuit p = App.Menu(8);
		// A text that is not a URL makes pursuit give up, turning its flag and notification off.
		Set(p, "pur_url", "no url");
		Set(p, "pur_time", "1");
		Set(p, "pur_ok", true);
		assertTrue(Until(() -> !Act_Pursuit.Active));
		assertNull(shadowOf(nm).getNotification(Act_Pursuit.TID));
	}

	@Test
	public void pursuitDrawsTheOtherDeviceOnTheMap() throws Exception {
		base = TrackingServer.Start();
		// Reporting through /track stores this position under "my boat", which the pursuit URL
		// then asks for.
		new URL(base + "/track?x=23.76&y=37.51&z=80&id=my%20boat").openStream().close();
		Act_Pursuit p = App.Menu(8);
		Set(p, "pur_url", base + "/pursuit?id=my%20boat");
		Set(p, "pur_time", "1");
		Set(p, "pur_ok", true);
		// Exact double comparison works because the values are parsed from the same text the
		// server returned.
		assertTrue(Until(() -> MapStatics.PursuitPoint.x == 23.76 && MapStatics.PursuitPoint.y == 37.51));
		assertEquals(80, MapStatics.PursuitPoint.z, 0);
		Act_Main m = App.Main();
		App.Fix(37.5, 23.75, 100);
		Settings.Maps_Source_Type = 2;
		Activity map = App.Tap(App.Tab(m, 1), 2);
		App.Texts(map.findViewById(Settings.MAP_ID)); // its first pass only sizes the map
		// The map draws the pursued point with the label PURSUIT, as it is named in the map tests.
		assertTrue(App.Texts(map.findViewById(Settings.MAP_ID)).contains("PURSUIT"));
	}

	/** A client of the NMEA server, once it listens on port (null if it never does). */
	static Socket Connect(int port) throws InterruptedException {
		// Up to 50 tries, 100 ms apart (about 5 s), because the server binds its port on its own
		// thread after the toggle.
		for (int i = 0; i < 50; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		// Null lets the caller assert that the server never listened.
		return null;
	}

	@Test
	public void nmeaServerStreamsTheSentences() throws Exception {
		// The OS just handed this port out and released it, so it should be free when the server
		// binds it.
		int port = FreePort();
		Act_NmeaServer n = App.Menu(9);
		Set(n, "ns_port", String.valueOf(port));
		Set(n, "ns_ok", true);
		Socket s = Connect(port);
		assertNotNull(s);
		// A short read timeout lets the loop send the sentence again while nothing has arrived
		// yet.
		s.setSoTimeout(200);
		LocationManager lm = (LocationManager) n.getSystemService(Context.LOCATION_SERVICE);
		// A complete sentence with its CRLF ending; the server must pass it on byte for byte.
		String gga = "$GPGGA,120000.00,3730.000,N,02345.000,E,1,08,0.9,100.0,M,35.0,M,,*6B\r\n";
		InputStream in = s.getInputStream();
		byte[] b = new byte[256];
		int len = 0;
		// Sentences sent before the client is registered are not delivered, so the sentence is
		// sent again each round until a full sentence's worth of bytes has arrived, up to 50
		// rounds.
		for (int i = 0; i < 50 && len < gga.length(); i++) {
			shadowOf(lm).simulateNmeaMessage(gga, System.currentTimeMillis());
			ShadowLooper.idleMainLooper();
			try {
				int r = in.read(b, len, b.length - len);
				if (r > 0) len += r;
			} catch (SocketTimeoutException e) {
			}
		}
		s.close();
		// Only the first sentence's length is compared, so later copies that arrived do not
		// matter.
		assertEquals(gga, new String(b, 0, Math.min(len, gga.length())));
	}

	@Test
	public void nmeaServerSendsEverySentenceOfABurst() throws Exception {
		int port = FreePort();
		Act_NmeaServer n = App.Menu(9);
		Set(n, "ns_port", String.valueOf(port));
		Set(n, "ns_ok", true);
		Socket s = Connect(port);
		// The private Servers list is read by reflection. Waiting until it holds one client means
		// no sentence of the burst is sent before anyone is listening.
		assertTrue(Until(() -> ReflectionHelpers.<java.util.List<?>>getStaticField(Act_NmeaServer.class, "Servers").size() == 1));
		String all = "";
		LocationManager lm = (LocationManager) n.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < 10; i++) {
			// Each sentence differs by its number, so a loss, a repeat or a reordering shows in
			// the comparison.
			String x = "$GPTXT,01,01,02,burst " + i + "*00\r\n";
			shadowOf(lm).simulateNmeaMessage(x, System.currentTimeMillis());
			all += x;
		}
		// All ten sentences are simulated before the looper is idled, so they reach the server
		// together as one burst.
		ShadowLooper.idleMainLooper();
		s.setSoTimeout(3000);
		InputStream in = s.getInputStream();
		byte[] b = new byte[512];
		int len = 0;
		try {
			// Reads until every byte has arrived, the stream ends, or 3 s pass; a timeout keeps
			// what was read so the assertion shows the difference.
			for (int r = 0; len < all.length() && (r = in.read(b, len, b.length - len)) > 0;) len += r;
		} catch (SocketTimeoutException e) {
		}
		s.close();
		assertEquals(all, new String(b, 0, len));
	}

	@Test
	public void bluetoothToggleStartsAndStopsTheListener() {
		App.Main();
		// With Bluetooth on, the first launch starts the listener and finishes at once.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Act_BT.class);
		ActivityController<Act_BT> c = Robolectric.buildActivity(Act_BT.class, i).setup();
		assertTrue(c.get().isFinishing());
		assertNotNull(Act_BT.bts);
		assertEquals(c.get().getString(R.string.on), ShadowToast.getTextOfLatestToast());
		c.destroy();
		// A second launch finds the listener running and stops it, clearing Act_BT.bts.
		c = Robolectric.buildActivity(Act_BT.class, i).setup();
		assertNull(Act_BT.bts);
		assertEquals(c.get().getString(R.string.off), ShadowToast.getTextOfLatestToast());
		c.destroy();
	}

	@Test
	public void bluetoothToggleWaitsForBluetoothToBeEnabled() {
		App.Main();
		// With Bluetooth off, the screen stays open and asks the system to enable it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ActivityController<Act_BT> c = Robolectric.buildActivity(Act_BT.class, new Intent(RuntimeEnvironment.getApplication(), Act_BT.class)).setup();
		assertFalse(c.get().isFinishing());
		Intent e = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, e.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The request's result is delivered only after the adapter is on; the screen then starts
		// the listener and finishes.
		shadowOf(c.get()).receiveResult(e, Activity.RESULT_OK, null);
		assertTrue(c.get().isFinishing());
		assertNotNull(Act_BT.bts);
		// The listener is stopped here, so Act_BT.bts does not carry into other tests.
		Act_BT.FOff(c.get());
		c.destroy();
	}

	@Test
	public void bluetoothSendConnectsOffTheScreensThread() throws Exception {
		App.Main();
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		shadowOf(a).setEnabled(true);
		BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(a).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(d)));
		BluetoothSocket s = d.createRfcommSocketToServiceRecord(Act_BT.UUID_RFCOMM_GENERIC);
		// The socket's output feeds a pipe with a 64 KiB (1 << 16) buffer, so the sent track can
		// be read back afterwards.
		PipedInputStream got = new PipedInputStream(1 << 16);
		shadowOf(s).setOutputStream(new PipedOutputStream(got));
		Act_BT.SendTrack = new TRACK();
		Act_BT.SendTrack.w.add(new WAYPOINT(11.0, 48.0));
		ActivityController<Act_BT> c = Robolectric.buildActivity(Act_BT.class, new Intent(RuntimeEnvironment.getApplication(), Act_BT.class)).setup();
		// The device answers the connection after 2 s; the tap returns before that.
		AtomicBoolean answered = new AtomicBoolean();
		// Connecting on this socket blocks until unblockConnect is called by the thread below
		// after 2 s.
		shadowOf(s).blockConnect();
		new Thread(() -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			answered.set(true);
			shadowOf(s).unblockConnect();
		}).start();
		// If the tap connected on the screen's thread it would block for 2 s, and answered would
		// already be true at 540.
		shadowOf(c.get().getListView()).performItemClick(0);
		assertFalse(answered.get());
		// The OK toast appears only after the connection was answered and the track was written.
		assertTrue(Until(() -> c.get().getString(R.string.ok).equals(ShadowToast.getTextOfLatestToast())));
		byte[] b = new byte[got.available()];
		got.read(b);
		// Everything written so far is read; the track's XML element must be in it.
		assertTrue(new String(b).contains("<t n="));
		c.destroy();
	}

	@Test
	public void errorPaths() throws Exception {
		base = TrackingServer.Start();
		// tracking: a bad URL is skipped and tracking goes on
		Act_Tracking t = App.Menu(7);
		Phone("352222222222222");
		App.Fix(37.5, 23.75, 100);
		// A bad URL does not stop tracking; 1.5 s is longer than the 1 s period, so at least one
		// send has failed.
		Set(t, "trk_url", "no url");
		Set(t, "trk_time", "1");
		Set(t, "trk_ok", true);
		Thread.sleep(1500);
		assertTrue(Act_Tracking.Active);
		// Changing the URL while tracking runs takes effect without a restart.
		Set(t, "trk_url", base + "/track");
		assertTrue(Until(() -> TrackingServer.Last.containsKey("352222222222222")));
		// pursuit: a bad URL, and a reply with fewer than two numbers, stop the polling
		Act_Pursuit p = App.Menu(8);
		Set(p, "pur_time", "1");
		// The id "nobody" has no stored position, so the reply carries fewer than two numbers;
		// both cases must end the polling.
		for (String u : new String[] { "no url", base + "/pursuit?id=nobody" }) {
			Set(p, "pur_url", u);
			Set(p, "pur_ok", true);
			assertTrue(u, Until(() -> !Act_Pursuit.Active));
			// Neither reply may set a pursuit point.
			assertEquals(0, MapStatics.PursuitPoint.x, 0);
		}
		// NMEA server: a port in use turns it off
		try (ServerSocket busy = new ServerSocket(0)) {
			Act_NmeaServer n = App.Menu(9);
			Set(n, "ns_port", String.valueOf(busy.getLocalPort()));
			Set(n, "ns_ok", true);
			assertTrue(Until(() -> !Act_NmeaServer.Active));
		}
	}

	static int FreePort() throws Exception {
		// Port 0 makes the OS choose a free port; the socket is closed on return so the port can
		// be bound again.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
