package com.brivera.tgps.v2.util;

import com.brivera.tgps.v2.gps.WAYPOINT;

import java.util.ArrayList;

/**
 * Vertices are kept in metres, with one extra slot holding a copy of the first vertex so every
 * edge i to i+1 can be read without wrapping.
 */
public class Polygon {
    private final int N;           //number of vertices
    private final WAYPOINT[] Points;    //arrays of vertices

    // create a polygon from an array of vertices, converted to metres
    public Polygon(ArrayList<WAYPOINT> Points) {
    	
      N = Points.size();
      this.Points = new WAYPOINT[N+1];
      for (int i = 0; i < N; i++) {
    	  this.Points[i] = new WAYPOINT();
    	  WAYPOINT tmp = new WAYPOINT();
    	  tmp.x = Points.get(0).x;
    	  tmp.y = Points.get(i).y;
    	  // x becomes the signed distance from the first vertex's meridian (x0, y) to the point and y
    	  // below the signed distance from (x, 0), both in km times 1000.
    	  this.Points[i].x = Math.signum(Points.get(i).x - tmp.x) * Func.kmLen2D(tmp, Points.get(i))*1000;
    	  tmp.y = 0;
    	  tmp.x = Points.get(i).x;
    	  this.Points[i].y = Math.signum(Points.get(i).y) * Func.kmLen2D(tmp, Points.get(i))*1000;
      }
      // Closes the ring; with an empty list Points[0] is still null here.
      this.Points[N] = new WAYPOINT(this.Points[0]);
    }

    public int size() {
        return N;
    }

    public void draw() {
        double[] x = new double[N+1];
        double[] y = new double[N+1];
        for (int i = 0; i <= N; i++)
            x[i] = Points[i].x;
        for (int i = 0; i <= N; i++)
            y[i] = Points[i].y;
    }

    public void fill() {
        double[] x = new double[N+1];
        double[] y = new double[N+1];
        for (int i = 0; i <= N; i++)
            x[i] = Points[i].x;
        for (int i = 0; i <= N; i++)
            y[i] = Points[i].y;
    }

    // return area of polygon
    public double area() {
        return Math.abs(signedArea());
    }

    // return signed area of polygon
    public double signedArea() {
        // Shoelace sum: the square (0,0),(1,0),(1,1),(0,1) sums to 2, giving 1.0, positive for
        // counterclockwise order.
        double sum = 0.0;
        for (int i = 0; i < N; i++)
            sum = sum + Points[i].x*Points[i + 1].y - Points[i].y*Points[i + 1].x;
        return 0.5 * sum;
    }

    // return true if polygon vertices are in counterclockwise order
    public boolean isCCW() {
        return signedArea() > 0;
    }

    // return centroid of polygon
    public WAYPOINT centroid() {
        double cx = 0;
        double cy = 0;
        for (int i = 0; i < N; i++) {
            cx += (Points[i].x + Points[i+1].x) * (Points[i].x*Points[i+1].y - Points[i].y*Points[i+1].x);
            cy += (Points[i].y + Points[i+1].y) * (Points[i].x*Points[i+1].y - Points[i].y*Points[i+1].x);
        }
        // With fewer than three vertices, or all of them on one line, the area is zero and these
        // become NaN or infinite.
        cx /= (signedArea() * 6);
        cy /= (signedArea() * 6);
        return new WAYPOINT(cx, cy);
    }

    // return true if a point is contained inside the polygon
    public boolean contains(WAYPOINT point) {
      int crossings = 0;
      for (int i = 0; i < N; i++) {
          double slope = (Points[i+1].x - Points[i].x) / (Points[i+1].y - Points[i].y);
          // Half-open bounds count a vertex shared by two edges once; a horizontal edge matches
          // neither case, so its infinite or NaN slope is never used.
          boolean case1 = (Points[i].y <= point.y) && (point.y < Points[i+1].y);
          boolean case2 = (Points[i+1].y <= point.y) && (point.y < Points[i].y);
          boolean above = point.x < slope * (point.y - Points[i].y) + Points[i].x;
          // Counts edges crossing the horizontal line to the right of the point; an odd count
          // means inside.
          if ((case1 || case2) && above) crossings++;
      }
      return crossings % 2 != 0;
    }

    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();
      s.append(N + "\n");
      // Lists only the N real vertices, not the closing copy.
      for (int i = 0; i < N; i++)
          s.append(Points[i] + "\n");
      return s.toString();
    }
}
