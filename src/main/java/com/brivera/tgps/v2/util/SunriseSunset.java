/*
 * Computes one day's sunrise and sunset for a place. The constructor finds the UTC midnight of the
 * device-local calendar day, asks Event for each event as minutes after that midnight, and stores
 * the results as Dates offset by tzHours. Event refines its time by re-evaluating the sun's
 * position three times, starting from local noon.
 */
package com.brivera.tgps.v2.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Sunrise and sunset by the NOAA solar equations (upper limb with refraction: the sun's centre
 * 90.833 degrees from the zenith). The results are instants, so the device's clock shows them
 * as its local time.
 */
public class SunriseSunset
{
	Date Sunrise = null, Sunset = null;

	/**
	 * lat, lon: degrees, north and east positive. date: the day computed is its calendar day on
	 * the device's clock. tzHours: hours added to both results (0 keeps the true instants).
	 */
	public SunriseSunset(double lat, double lon, Date date, double tzHours)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		u.clear();
		// Only the local date is kept: at 00:30 on the 5th in UTC+2 (still the 4th in UTC), day
		// becomes the 5th at 0h UTC.
		u.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		long day = u.getTimeInMillis();
		// tzHours 2 gives 7200000 ms; fractional hours are rounded to the millisecond.
		long shift = Math.round(tzHours * 3600000.0);
		double r = Event(lat, lon, day, -1);
		double s = Event(lat, lon, day, 1);
		if (!Double.isNaN(r)) Sunrise = new Date(day + shift + Math.round(r * 60000.0));
		if (!Double.isNaN(s)) Sunset = new Date(day + shift + Math.round(s * 60000.0));
	}

	/** null when the sun does not rise that day */
	public Date getSunrise()
	{
		return Sunrise;
	}

	/** null when the sun does not set that day */
	public Date getSunset()
	{
		return Sunset;
	}

	/**
	 * Minutes after 0h UTC of day (ms) at which the sun rises (side -1) or sets (side 1) at
	 * lat/lon; NaN when it stays above or below the horizon.
	 */
	static double Event(double lat, double lon, long day, int side)
	{
		// Four minutes per degree of longitude: lon 24 gives 720 - 96 = 624 minutes, 10:24 UTC.
		double m = 720.0 - 4.0 * lon;	// first guess: local noon
		double phi = Math.toRadians(lat);
		for (int i = 0; i < 3; i++) {
			// Julian centuries from J2000.0
			double t = (day / 86400000.0 + 2440587.5 + m / 1440.0 - 2451545.0) / 36525.0;
			double L0 = Math.toRadians((280.46646 + t * (36000.76983 + t * 0.0003032)) % 360.0);
			double M = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
			double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
			double C = Math.sin(M) * (1.914602 - t * (0.004817 + 0.000014 * t))
				+ Math.sin(2 * M) * (0.019993 - 0.000101 * t) + Math.sin(3 * M) * 0.000289;
			double om = Math.toRadians(125.04 - 1934.136 * t);
			double lambda = Math.toRadians(Math.toDegrees(L0) + C - 0.00569 - 0.00478 * Math.sin(om));
			double eps = Math.toRadians(23.0 + (26.0 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60.0) / 60.0
				+ 0.00256 * Math.cos(om));
			double decl = Math.asin(Math.sin(eps) * Math.sin(lambda));
			double y = Math.tan(eps / 2) * Math.tan(eps / 2);
			double eqTime = 4.0 * Math.toDegrees(y * Math.sin(2 * L0) - 2 * e * Math.sin(M)
				+ 4 * e * y * Math.sin(M) * Math.cos(2 * L0) - 0.5 * y * y * Math.sin(4 * L0) - 1.25 * e * e * Math.sin(2 * M));
			// Cosine of the sun's hour angle at the event for this declination and latitude.
			double cosH = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(decl)) - Math.tan(phi) * Math.tan(decl);
			// Outside [-1, 1] there is no such hour angle: polar day or night. The constructor
			// then leaves the Date null.
			if (cosH > 1.0 || cosH < -1.0) return Double.NaN;
			// Noon minus the equation of time, then minus (side -1) or plus (side 1) the hour
			// angle at 4 minutes per degree. The result may fall below 0 or above 1440, and the
			// Date then lands on the adjacent UTC day.
			m = 720.0 - 4.0 * lon - eqTime + side * 4.0 * Math.toDegrees(Math.acos(cosH));
		}
		return m;
	}
}
