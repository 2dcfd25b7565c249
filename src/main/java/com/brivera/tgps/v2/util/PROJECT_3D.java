/*
 * Projects 3D waypoints onto a 2D screen rectangle using a camera model. ResetEyeAndWorld derives
 * the camera distance and the axis scales from MyMap.MapRange, and Project adapts the caller's
 * rectangle. G3_p3p2 does the work: it offsets and scales the point, rotates it by the camera
 * angles, shifts it by the camera position, divides by depth and centres the result. Project reads
 * the shared eye, world and scale values left by the last ResetEyeAndWorld call.
 */
package com.brivera.tgps.v2.util;

import android.graphics.RectF;

import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.views.MyMap;

import java.lang.reflect.Array;

public class PROJECT_3D {

	/*
	 * Defines
	 */

	static public class Matrix4x4 {
		/**
		 * Indexed [row][column] and zero-filled on creation; Array.newInstance with dimensions {4,
		 * 4} yields a double[4][4].
		 */
		public double[][]	v;

		public Matrix4x4() {
			int[] rowcol = { 4, 4 };
			v = (double[][]) Array.newInstance(double.class, rowcol);
		}

		public void set(int x, int y, double va) {
			v[x][y] = va;
		}
	}

	static public class Matrix4x1 {
		public double[][]	v;

		public Matrix4x1() {
			int[] rowcol = { 4, 1 };
			v = (double[][]) Array.newInstance(double.class, rowcol);
		}

		public void set(int x, int y, double va) {
			v[x][y] = va;
		}

	}

	static public class POINTF3C {
		/**
		 * In eye, x, y and z are the camera position and ax, ay and az its rotation angles in
		 * radians, as read by G3_p3p2.
		 */
		public double		x, y, z;
		public double		ax, ay, az;

		POINTF3C() {
			x = y = z = 0;
			ax = ay = az = 0;
		};

		POINTF3C(double xx, double yy, double zz, double axx, double ayy, double azz) {
			x = xx;
			y = yy;
			z = zz;
			ax = axx;
			ay = ayy;
			az = azz;
		}

		public POINTF3C(POINTF3C h) {
			x = h.x;
			y = h.y;
			z = h.z;
			ax = h.ax;
			ay = h.ay;
			az = h.az;
		}
	};

	/*
	 * Vars & Defs
	 */

	public static final double	PI			= 3.14150f;
	public static final double	PIDIV		= (float) (PI / 180);
	public static double		AB			= 90.0;
	public static POINTF3C		eye			= new POINTF3C(0, 0,
													-2.5f * AB, -0, PI, 0);
	public static WAYPOINT		world		= new WAYPOINT(0, 0, 0);
	public static WAYPOINT		scale		= new WAYPOINT(1, 2, 1);

	/**
	 * Used by ResetEyeAndWorld as the z scale unless it is zero, in which case 0.01 stays.
	 */
	static float				MapZScaling	= (float) 0.01;

	/*
	 * Funcs
	 */

	public static Matrix4x4 MatrixMultiplication(Matrix4x4 m1, Matrix4x4 m2) {
		Matrix4x4 product = new Matrix4x4();

		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 4; y++) {
				double sum = 0;
				for (int j = 0; j < 4; j++) {
					sum += m1.v[x][j] * m2.v[j][y];
				}
				product.set(x, y, sum);
			}
		}

		return product;
	}

	public static WAYPOINT G3_p3p2(WAYPOINT p3, WAYPOINT w,
			POINTF3C cam, WAYPOINT scale, RectF rc) {

		WAYPOINT p2 = new WAYPOINT();

		// Row-vector convention: the camera position sits in the bottom row, so multiplying [x y z
		// 1] from the left adds it.
		Matrix4x4 translate = new Matrix4x4();
		double[][] t = translate.v;
		t[0][0] = 1.0f;
		t[1][1] = 1.0f;
		t[2][2] = 1.0f;
		t[3][0] = cam.x;
		t[3][1] = cam.y;
		t[3][2] = cam.z;
		t[3][3] = 1.0f;

		Matrix4x4 rotate = new Matrix4x4();
		double[][] r = rotate.v;
		// ax drives the sy/cy terms, ay the sp/cp terms and az the cr/sr terms. Row 3 stays [0 0 0
		// 1], so the homogeneous 1 survives the rotation.
		double sy = Math.sin(cam.ax);
		double cy = Math.cos(cam.ax);
		double sp = Math.sin(cam.ay);
		double cp = Math.cos(cam.ay);
		double cr = Math.cos(cam.az);
		double sr = Math.sin(cam.az);
		double t1 = sp * sy;
		double t2 = sp * cy;

		r[0][0] = cr * cp;
		r[0][1] = sr * cp;
		r[0][2] = -sp;
		r[0][3] = 0.0f;

		r[1][0] = cr * t1 - sr * cy;
		r[1][1] = sr * t1 + cr * cy;
		r[1][2] = cp * sy;
		r[1][3] = 0.0f;

		r[2][0] = cr * t2 + sr * sy;
		r[2][1] = sr * t2 - cr * sy;
		r[2][2] = cp * cy;
		r[2][3] = 0.0f;

		r[3][3] = 1.0f;

		// rotate × translate applied to a row vector rotates the point first and then adds the
		// camera position.
		Matrix4x4 intermed = MatrixMultiplication(rotate, translate);
		r = intermed.v;

		Matrix4x1 point = new Matrix4x1();
		double[][] v = point.v;
		// The world offset is added before scaling, so with scale.y at 2 the shifted y distance is
		// doubled.
		point.set(0, 0, (p3.x + w.x) * scale.x);
		point.set(1, 0, (p3.y + w.y) * scale.y);
		point.set(2, 0, (p3.z + w.z) * scale.z);
		point.set(3, 0, 1.0f);

		Matrix4x1 projected = new Matrix4x1();
		double[][] p = projected.v;

		// Row vector times intermed: each output component sums the point's four components
		// against one column.
		p[0][0] = v[0][0] * r[0][0] + v[1][0] * r[1][0] + v[2][0] * r[2][0]
				+ v[3][0] * r[3][0];
		p[1][0] = v[0][0] * r[0][1] + v[1][0] * r[1][1] + v[2][0] * r[2][1]
				+ v[3][0] * r[3][1];
		p[2][0] = v[0][0] * r[0][2] + v[1][0] * r[1][2] + v[2][0] * r[2][2]
				+ v[3][0] * r[3][2];
		p[3][0] = v[0][0] * r[0][3] + v[1][0] * r[1][3] + v[2][0] * r[2][3]
				+ v[3][0] * r[3][3];

		// With double arithmetic, a depth of exactly 0 yields infinity or NaN rather than an
		// exception. For an 800-wide rectangle and a depth of 400, tmp is 2.
		double tmp = (rc.right - rc.left) / p[2][0]; // Divide by distance to
														// adjust zoom level
		p[0][0] *= tmp;
		p[1][0] *= tmp;
		p[2][0] *= tmp;
		p[3][0] *= tmp;

		// Worked through for an 800×600 rectangle at the origin: a scaled point of (10, 5) becomes
		// (420, 310), and the mirror below gives x = 800 − 420 = 380.
		p2.x = p[0][0] + (rc.right - rc.left) / 2.0f;
		p2.y = p[1][0] + (rc.bottom - rc.top) / 2.0f;
		p2.x = rc.right - p2.x; // Invert image to make it look like looking at
								// globe rather than it going backwards

		return p2;
	}

	public static void ResetEyeAndWorld() {
		// Half the height of MyMap.MapRange; it sets how far back the eye sits, at z = −3.2 × AB.
		AB = Math.abs(MyMap.MapRange.bottom - MyMap.MapRange.top) / 2;
		
		scale.x = 1f;
		scale.y = 2.f;
		scale.z = 0.01f;

		if (MapZScaling != 0) {
			scale.z = MapZScaling;
		}

 		eye.x = 0;
 		eye.y = 0;
 		eye.z = -3.2f * AB;
 		// Tilts the camera by −1.2 radians through the ax term of the rotation.
 		eye.ax = -1.2f;
 		eye.ay = 0;
 		eye.az = 0;

		world = new WAYPOINT(0, 0, 0);
	}

	public static WAYPOINT Project(RectF re, WAYPOINT p) {
		// rc keeps left and top at 0, so G3_p3p2 sees re.right and re.bottom as width and height
		// before the result is moved by re.left and re.top. For re with left 100 and right 900,
		// the width used is 900.
		RectF rc = new RectF();
		rc.right = re.right;
		rc.bottom = re.bottom;
		
		WAYPOINT p2 = G3_p3p2(p, world, eye, scale, rc);

		p2.x += re.left;
		p2.y += re.top;

		return p2;
	}

}
