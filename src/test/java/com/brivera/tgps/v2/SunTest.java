/*
 * Checks SunriseSunset against reference instants in UTC, within one minute, for three cities. It
 * runs under two different default time zones. Day builds the input as local noon, so passing
 * under both zones shows that the result is the same instant whatever the device's zone. It also
 * checks that a high-latitude place yields null sunrise and sunset in both polar night and
 * midnight sun.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivera.tgps.v2.util.SunriseSunset;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/** Sunrise and sunset as instants (NOAA/SunCalc figures), and days the sun neither rises nor sets. */
public class SunTest {

	static long Utc(int y, int mo, int d, int h, int mi, int s) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() drops the fields left from the current time, milliseconds included, so the
		// instant is exact to the second.
		c.clear();
		// Calendar months count from 0, hence mo - 1.
		c.set(y, mo - 1, d, h, mi, s);
		return c.getTimeInMillis();
	}

	/** Noon of that calendar day on the device's clock, as Act_InfoList passes it. */
	static Date Day(int y, int mo, int d) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mo - 1, d, 12, 0, 0);
		return c.getTime();
	}

	@Test
	public void sunriseSunset() {
		TimeZone keep = TimeZone.getDefault();
		try {
			for (String tz : new String[] { "Europe/Athens", "America/New_York" }) {
				TimeZone.setDefault(TimeZone.getTimeZone(tz));
				// Athens at the June solstice; Sydney (its sunrise falls on the previous UTC day); New York
				SunriseSunset a = new SunriseSunset(37.9838, 23.7275, Day(2024, 6, 21), 0.0);
				// The third argument of assertEquals here is the allowed gap in milliseconds: one
				// minute either way.
				assertEquals(Utc(2024, 6, 21, 3, 2, 52), a.getSunrise().getTime(), 60000);
				assertEquals(Utc(2024, 6, 21, 17, 51, 7), a.getSunset().getTime(), 60000);
				SunriseSunset s = new SunriseSunset(-33.87, 151.21, Day(2024, 3, 20), 0.0);
				assertEquals(Utc(2024, 3, 19, 19, 58, 21), s.getSunrise().getTime(), 60000);
				assertEquals(Utc(2024, 3, 20, 8, 6, 19), s.getSunset().getTime(), 60000);
				SunriseSunset n = new SunriseSunset(40.71, -74.0, Day(2024, 3, 20), 0.0);
				assertEquals(Utc(2024, 3, 20, 10, 58, 29), n.getSunrise().getTime(), 60000);
				assertEquals(Utc(2024, 3, 20, 23, 8, 43), n.getSunset().getTime(), 60000);
			}
			// Svalbard: polar night in December, midnight sun in June
			for (int mo : new int[] { 12, 6 }) {
				SunriseSunset p = new SunriseSunset(78.22, 15.65, Day(2024, mo, 21), 0.0);
				assertNull(p.getSunrise());
				assertNull(p.getSunset());
			}
		} finally {
			// The default zone is shared by the whole JVM, so it is restored even when an
			// assertion fails.
			TimeZone.setDefault(keep);
		}
	}
}
