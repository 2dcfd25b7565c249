/*
 * Keeps a static list of offline map images whose geographic bounds are read from their file
 * names, and chooses one to draw for the current map view. ParseOfflineMaps scans the offline maps
 * folder, and SupportedFile turns each matching name into an OFFLINEMAP entry. GetContainingMaps
 * filters entries by a point, and PickAMap uses the view centre and corners to choose one and
 * decode its image. PickAMap keeps at most one decoded bitmap, because picking an undecoded map
 * drops every other bitmap first.
 */
package com.brivera.tgps.v2.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class OfflineMaps {

	/*
	 * Defines
	 */

	static public class OFFLINEMAP {
		String			file = null;
		/**
		 * X values are longitudes and Y values latitudes. Contains treats fromY as the upper edge
		 * and toY as the lower edge, so fromY must be the larger of the two.
		 */
		public double	toY, fromY, toX, fromX;
		int				height = 0, width = 0;
		public Bitmap	bitmap = null;

		OFFLINEMAP() {
			fromX = fromY = toX = toY = 0;
		}
	};

	/*
	 * Vars & Dars
	 */

	static public ArrayList<OFFLINEMAP>	Maps = new ArrayList<OFFLINEMAP>(0);

	/*
	 * Funcs
	 */
	
	public static boolean Contains(double x, double y, OFFLINEMAP f) {
		// All edges are inclusive, so a point exactly on fromX or toY still counts as inside.
		if (f == null) return false;
		if (f.fromX > x) return false;
		if (f.toX < x) return false;
		if (f.toY > y) return false;
		if (f.fromY < y) return false;
		return true;
	}
	
	public static ArrayList<OFFLINEMAP> GetContainingMaps(double x, double y) {
		ArrayList<OFFLINEMAP> found = new ArrayList<OFFLINEMAP>(0);
		
		for (int i = 0; i < Maps.size(); i++) {
			OFFLINEMAP f = Maps.get(i);
			if (Contains(x, y, f)) {
				found.add(f);
			}
		}
		
		return found;
	}
	
	static public OFFLINEMAP PickAMap(Canvas canvas, Projection projection, double fromx, double fromy,
		double tox, double toy, int width, int height) {

		if (canvas == null) {
			return null;
		}
		if (projection == null) {
			return null;
		}

		// Get center x,y
		GeoPoint gp = projection.fromPixels(canvas.getWidth() / 2, canvas.getHeight() / 2);
		// GeoPoint holds microdegrees, so dividing by 1000000 gives degrees to compare against the
		// bounds from the file names.
		double xCenter = (double)gp.getLongitudeE6() / 1000000;
		double yCenter = (double)gp.getLatitudeE6() / 1000000;
		ArrayList<OFFLINEMAP> found = GetContainingMaps(xCenter, yCenter);
		if (found == null) return null;
		int ni = found.size();
		if (ni == 0) return null;
		
		// A map that holds the whole view is preferred; otherwise the first one holding its centre.
		OFFLINEMAP o = found.get(0);
		// The loop runs from the last candidate to the first and each hit overwrites o, so among
		// several maps covering both corners the earliest one in Maps wins.
		for (int i = ni - 1; i >= 0; i--)
			if (Contains(fromx, fromy, found.get(i)) && Contains(tox, toy, found.get(i))) o = found.get(i);
		// Only the picked map's image is kept decoded.
		if (o.bitmap == null) {
			for (int i = 0; i < Maps.size(); i++) Maps.get(i).bitmap = null;
			// Any failure to open or decode the file is swallowed; o.bitmap stays null and the
			// method returns null.
			try {
				FileInputStream in = new FileInputStream(o.file);
				try {
					o.bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Throwable e) {
			}
		}
		return (o.bitmap == null) ? null : o;
	}
	
	/**
	 * Registers a file whose name splits on underscores into exactly six parts. Part 0 is fromX,
	 * and parts 1 to 5 lose their first character before being read as fromY, toX, toY, width and
	 * height. The height is cut at its first dot, so a last part such as x768.png gives 768.
	 */
	static boolean SupportedFile(String fi) {
		File root = Func.GetOfflineMapsRoot();
		ArrayList<String> parts = Func.TokOfTok(fi, "_", true);
		if (parts.size() != 6) {
			return false;
		}
		String path = String.format("%s/%s", root.toString(), fi);

		OFFLINEMAP o = new OFFLINEMAP();
		o.file = path;
		o.fromX = Func.dv(parts.get(0));
		o.fromY = Func.dv(parts.get(1).substring(1));
		o.toX = Func.dv(parts.get(2).substring(1));
		o.toY = Func.dv(parts.get(3).substring(1));
		o.width = Func.iv(parts.get(4).substring(1));
		String he = parts.get(5).substring(1);
		int nDot = he.indexOf('.');
		if (nDot != -1) {
			he = he.substring(0, nDot);
		}
		o.height = Func.iv(he);
		Maps.add(o);
		return true;
	}
	
	public static void ParseOfflineMaps() {
		// Runs only while the list is empty, so once any map is registered later calls do not
		// rescan; if no file matched, the next call scans again.
		if (!Maps.isEmpty()) {
			return;
		}

		File root = Func.GetOfflineMapsRoot();
		String[] fis = root.list();
		if (fis == null) return;
		int nc = fis.length;
		for (int i = 0; i < nc; i++) {
			String fi = fis[i];
			if (!SupportedFile(fi)) {
				continue;
			}
		}
	}

}
