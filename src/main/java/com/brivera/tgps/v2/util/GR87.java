/*
 * Converts WGS-84 longitude/latitude to grid eastings and northings. For modes 1 and 2, XYToGR
 * moves the point through geocentric coordinates onto the GRS 80 ellipsoid and projects it with TM
 * on central meridian 24. For other modes it picks a UTM zone and latitude band and projects with
 * TM on the chosen ellipsoid, with no datum shift. The ellipsoid list is filled lazily by
 * InitEllipsoids, which every conversion calls first.
 */
package com.brivera.tgps.v2.util;

import java.util.ArrayList;

/**
 * Grid coordinates from WGS-84 longitude/latitude. Settings.UTMMode is an index into ellipsoid:
 * modes 1 and 2 are the Greek grid GGRS87 (EGSA87), every other mode is UTM on that ellipsoid.
 */
public class GR87
{
	public static class Ellipsoid
	{
		public String ellipsoidName;
		public double EquatorialRadius;		// a, metres
		public double eccentricitySquared;	// e^2

		/**
		 * Stores e² = f(2 - f); for WGS-84, f = 1 / 298.257223563 gives e² of about 0.00669438.
		 */
		public Ellipsoid(String name, double radius, double inverseFlattening)
		{
			double f = 1.0 / inverseFlattening;
			ellipsoidName = name;
			EquatorialRadius = radius;
			eccentricitySquared = f * (2.0 - f);
		}
	}

	public static class UTMResults
	{
		public double X;	// easting, metres
		public double Y;	// northing, metres
		public String z;	// UTM zone designator, e.g. "34S"; "" on the Greek grid
	}

	public static ArrayList<Ellipsoid> ellipsoid = new ArrayList<Ellipsoid>();

	static final Ellipsoid WGS84 = new Ellipsoid("WGS-84", 6378137.0, 298.257223563);
	static final Ellipsoid GRS80 = new Ellipsoid("GRS 80", 6378137.0, 298.257222101);	// of GGRS87

	/**
	 * Fills the list once; the order is fixed because UTMMode is stored as a position in it.
	 */
	public static synchronized void InitEllipsoids()
	{
		// Makes repeated calls do nothing; being synchronized, two threads cannot both fill the
		// list.
		if (ellipsoid.size() > 0) return;
		ellipsoid.add(WGS84);
		ellipsoid.add(new Ellipsoid("GGRS87 (EGSA87)", GRS80.EquatorialRadius, 298.257222101));
		ellipsoid.add(new Ellipsoid("GGRS87 (EGSA87) A/B", GRS80.EquatorialRadius, 298.257222101));
		ellipsoid.add(new Ellipsoid("Airy 1830", 6377563.396, 299.3249646));
		ellipsoid.add(new Ellipsoid("Modified Airy", 6377340.189, 299.3249646));
		ellipsoid.add(new Ellipsoid("Australian National", 6378160.0, 298.25));
		ellipsoid.add(new Ellipsoid("Bessel 1841", 6377397.155, 299.1528128));
		ellipsoid.add(new Ellipsoid("Clarke 1866", 6378206.4, 294.9786982));
		ellipsoid.add(new Ellipsoid("Clarke 1880", 6378249.145, 293.465));
		ellipsoid.add(new Ellipsoid("Everest 1830", 6377276.345, 300.8017));
		ellipsoid.add(GRS80);
		ellipsoid.add(new Ellipsoid("International 1924 (Hayford)", 6378388.0, 297.0));
		ellipsoid.add(new Ellipsoid("Krassovsky 1940", 6378245.0, 298.3));
		ellipsoid.add(new Ellipsoid("WGS-72", 6378135.0, 298.26));
	}

	/**
	 * lon, lat: WGS-84 decimal degrees. mode: Settings.UTMMode (an unknown one counts as 0).
	 */
	public static UTMResults XYToGR(double lon, double lat, int mode)
	{
		InitEllipsoids();
		UTMResults r = new UTMResults();
		if (mode == 1 || mode == 2) {
			// WGS-84 to GGRS87: geocentric shift by minus towgs84 (-199.87, 74.79, 246.62)
			double[] g = Geocentric(lon, lat, WGS84.EquatorialRadius, WGS84.eccentricitySquared);
			double[] ll = Geodetic(g[0] + 199.87, g[1] - 74.79, g[2] - 246.62, GRS80.EquatorialRadius, GRS80.eccentricitySquared);
			// Greek grid: TM's scale 0.9996, 500000 m false easting, no false northing and no zone
			// letter.
			double[] en = TM(ll[0], ll[1], 24.0, GRS80.EquatorialRadius, GRS80.eccentricitySquared);
			r.X = 500000.0 + en[0];
			r.Y = en[1];
			r.z = "";
			return r;
		}
		// An out-of-range mode falls back to index 0, WGS-84.
		if (mode < 0 || mode >= ellipsoid.size()) mode = 0;
		Ellipsoid el = ellipsoid.get(mode);

		// Six-degree zones from 180 W: lon 23.7 gives floor(203.7 / 6) + 1 = 34; lon exactly 180
		// gives 61, which wraps to 1.
		int zone = (int) Math.floor((lon + 180.0) / 6.0) + 1;
		if (zone > 60) zone = 1;
		// the Norway and Svalbard exceptions
		if (lat >= 56.0 && lat < 64.0 && lon >= 3.0 && lon < 12.0) zone = 32;
		if (lat >= 72.0 && lat < 84.0) {
			if (lon >= 0.0 && lon < 9.0) zone = 31;
			else if (lon >= 9.0 && lon < 21.0) zone = 33;
			else if (lon >= 21.0 && lon < 33.0) zone = 35;
			else if (lon >= 33.0 && lon < 42.0) zone = 37;
		}
		// Central meridian of the zone: zone 34 gives 34 * 6 - 183 = 21 degrees.
		double[] en = TM(lon, lat, zone * 6 - 183, el.EquatorialRadius, el.eccentricitySquared);
		r.X = 500000.0 + en[0];
		r.Y = en[1];
		// Southern points get the 10000000 m false northing, so northings stay positive.
		if (lat < 0) r.Y += 10000000.0;
		int band = (int) Math.floor((lat + 80.0) / 8.0);
		// Eight-degree bands from 80 S: lat 37.9 gives floor(117.9 / 8) = 14, the letter S, so
		// "34S". The index is clamped to 0..20, and index 20 (80 to 88) is also X, so X covers 72
		// to 84.
		r.z = zone + "" + "CDEFGHJKLMNPQRSTUVWXX".charAt(Math.max(0, Math.min(20, band)));
		return r;
	}

	/**
	 * Transverse Mercator with scale 0.9996 (Krueger's series in n to the third order, about 1 mm
	 * within 3000 km of the meridian). Returns easting without false easting, and northing.
	 */
	static double[] TM(double lon, double lat, double lon0, double a, double e2)
	{
		double k0 = 0.9996;
		// Since 1 - e² = (1 - f)², this recovers f from e².
		double f = 1.0 - Math.sqrt(1.0 - e2);
		double n = f / (2.0 - f);
		double A = a / (1.0 + n) * (1.0 + n * n / 4.0 + n * n * n * n / 64.0);
		double[] al = { n / 2.0 - 2.0 * n * n / 3.0 + 5.0 * n * n * n / 16.0,
			13.0 * n * n / 48.0 - 3.0 * n * n * n / 5.0,
			61.0 * n * n * n / 240.0 };
		double e = Math.sqrt(e2);
		double s = Math.sin(Math.toRadians(lat));
		// t is the tangent of the conformal latitude.
		double t = Math.sinh(Atanh(s) - e * Atanh(e * s));
		double dl = Math.toRadians(lon - lon0);
		// xi and eta are the spherical transverse Mercator coordinates that the series below
		// corrects.
		double xi = Math.atan2(t, Math.cos(dl));
		double eta = Atanh(Math.sin(dl) / Math.sqrt(1.0 + t * t));
		double E = eta, N = xi;
		for (int j = 1; j <= 3; j++) {
			E += al[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
			N += al[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
		}
		// A is the rectifying radius; scaled by k0 the series terms become metres.
		return new double[] { k0 * A * E, k0 * A * N };
	}

	static double Atanh(double x)
	{
		// Defined only for |x| < 1; x = ±1, as at the poles, gives an infinite result.
		return 0.5 * Math.log((1.0 + x) / (1.0 - x));
	}

	/** lon/lat (degrees, height 0) to geocentric X, Y, Z */
	static double[] Geocentric(double lon, double lat, double a, double e2)
	{
		double p = Math.toRadians(lat), l = Math.toRadians(lon);
		// N is the prime-vertical radius of curvature at that latitude.
		double N = a / Math.sqrt(1.0 - e2 * Math.sin(p) * Math.sin(p));
		return new double[] { N * Math.cos(p) * Math.cos(l), N * Math.cos(p) * Math.sin(l), N * (1.0 - e2) * Math.sin(p) };
	}

	/** geocentric X, Y, Z to lon/lat in degrees */
	static double[] Geodetic(double x, double y, double z, double a, double e2)
	{
		double p = Math.sqrt(x * x + y * y);
		// Starts from the latitude for height 0 and refines it together with the height h; five
		// rounds are enough for points near the surface.
		double lat = Math.atan2(z, p * (1.0 - e2));
		for (int i = 0; i < 5; i++) {
			double N = a / Math.sqrt(1.0 - e2 * Math.sin(lat) * Math.sin(lat));
			double h = p / Math.cos(lat) - N;
			lat = Math.atan2(z, p * (1.0 - e2 * N / (N + h)));
		}
		return new double[] { Math.toDegrees(Math.atan2(y, x)), Math.toDegrees(lat) };
	}

	/**
	 * The Greek grid (UTMMode 2) written with its axis label, e.g. "A 512345.67": label, delim,
	 * then value in metres to two decimals (cm).
	 */
	public static String Official(double value, String label, char delim)
	{
		// String.format without a Locale uses the device's default locale, so the decimal
		// separator follows it: Official(512345.678, "A", ' ') gives "A 512345.68" where that
		// separator is a point.
		return label + delim + String.format("%.2f", value);
	}
}
