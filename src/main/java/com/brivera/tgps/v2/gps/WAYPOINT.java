/*
 * Holds one point: three coordinates, timestamps, cell identifiers, a mark, speed and bearing,
 * plus an optional name, direction text, sound-file path and distance values. The inner Speed
 * class keeps one speed in six units, and each of its From methods derives all six from a single
 * base value. FromElement and ToElement move a point to and from an XML element using the same
 * short keys. Speed is stored in km/h there, so a write followed by a read restores it. The two
 * ToString overloads format the coordinates according to Settings.XYZMode and related settings,
 * and GetAnArMarker builds an ArMain.MARKER from the point.
 */
package com.brivera.tgps.v2.gps;

import com.brivera.ar.ArMain;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.GR87;
import com.brivera.xml.XML;

import java.io.File;

public class WAYPOINT
{
/**
 * The fields are public and the From methods write them as a set, so assigning one field directly
 * leaves the others stale until Recalc or another From call runs.
 */
public class Speed {
	public float SpMS; //init 0
    public float SpK;
    public float SpKmH;
    public float SpMpH;
    public float SpFpS;
    public float SpMa;

    public Speed()
    {
    	zero();
    }
    public void zero()
    {
    	SpMS = (float)0.0;
        SpK = (float)0.0;
        SpKmH = (float)0.0;
        SpMpH = (float)0.0;
        SpFpS = (float)0.0;
        SpMa = (float)0.0;
    }
    /**
     * Converts km/h to m/s and delegates, so every unit is derived from m/s. Example: 36 km/h
     * gives SpMS 10, SpK about 19.44, SpKmH about 36.0, SpMpH about 22.37, SpFpS about 32.81 and
     * SpMa about 0.0291.
     */
    public void FromKMH(float spKmH)
    {
        FromMS(spKmH / (float)3.6);
    }
    /**
     * Knots come from m/s, then km/h from knots, and mph, fps and Mach from km/h or m/s. Each
     * value depends on the one before it, so float rounding can make SpKmH differ slightly from
     * the value passed to FromKMH.
     */
    public void FromMS(float spms)
    {
        SpMS = spms;
        SpK = SpMS / (float)(0.5144444);
        SpKmH = SpK * (float)(1.852);
        SpMpH = SpKmH / (float)(1.609344);
        SpFpS = SpKmH / (float)(1.09728);
        SpMa = SpMS / (float)343.2;
    }
    /**
     * Uses the same chain as FromMS but starts from knots, so SpK keeps the exact input. Example:
     * 10 knots gives SpMS about 5.144, SpKmH 18.52 and SpMpH about 11.51.
     */
    public void FromKN(double speedKN)
    {
        SpK = (float)speedKN;
        SpMS = SpK * (float)(0.5144444);
        SpKmH = SpK * (float)(1.852);
        SpMpH = SpKmH / (float)(1.609344);
        SpFpS = SpKmH / (float)(1.09728);
        SpMa = SpMS / (float)343.2;
    }
    /**
     * Rebuilds every unit from SpMS; call it after writing SpMS directly.
     */
    public void Recalc()
    {
        FromMS(SpMS);
    }
    /**
     * Mode -1 takes the unit from Settings.SpeedModeView. Modes 0 to 5 select km/h, knots, m/s,
     * mph, fps or Mach, and any other value returns an empty string. String.format uses the
     * default locale, so the decimal separator may be a comma. Example: SpKmH 36 with mode 0 gives
     * "36.0 Km/h".
     */
    public String ToStringForView(int mode)
    {
    	int j = mode;
        if (j == -1) 
        	j = Settings.SpeedModeView;
        String s = new String("");
        if (j == 0) 
        	s = String.format("%.1f Km/h", SpKmH);
        if (j == 1) 
        	s = String.format("%.1f Knots", SpK);
        if (j == 2) 
        	s = String.format("%.1f m/s", SpMS);
        if (j == 3) 
        	s = String.format("%.1f mph", SpMpH);
        if (j == 4) 
        	s = String.format("%.1f fps", SpFpS);
        if (j == 5) 
        	s = String.format("%.4f Mach", SpMa);
        
        return s;
    }    
};

    public double DistToEndKM = 0.0;
    public int WarnCloseMode = 0;
    public long Stamp = 0;
    public long LocalStamp; //local time
    public double x;
    public double y;
    public double z;
    public String geo = null;
    public String n;
    /**
     * Path to a sound file; FromElement and ToElement keep it only while the file exists on disk.
     */
    public String wav = null;
    public int CellID = 0;
    public int CellLac = 0;
    public int Mark = 0;  //init 0
    public String directions = null;
    public String directionshtml = null;
    public Speed speed = new Speed(); //init 0
    public Speed vspeed = new Speed(); //init 0
    public float Bearing = (float)0.0;  //init 0
    /**
     * Every constructor, including the copy constructor, sets px and py to zero, and the XML
     * methods neither read nor write them.
     */
    public double px = 0.0;  //init 0
    public double py = 0.0;
    public double Dist = 0.0;
    public double DistToNextKM;

    /**
     * The field initializers have already run when this body starts, so these assignments repeat
     * the defaults. The exception is speed and vspeed, where fresh Speed objects replace the ones
     * the initializers made. n stays null.
     */
    public WAYPOINT() 
    {
        x = 0.0;
        y = 0.0;
        z = 0.0;
        geo = null;
        wav = null;
        CellID = 0;
        CellLac = 0;
        Mark = 0;
        directions = null;
        speed = new Speed();
        vspeed = new Speed();
        Bearing = (float)0.0;
        px = 0.0;
        py = 0.0;
        Dist = 0.0;
    }
    public WAYPOINT(double xValue, double yValue)
    {
        x = xValue;
        y = yValue;
        z = 0.0;
        geo = null;
        CellID = 0;
        CellLac = 0;
        Mark = 0;
        directions = null;
        speed = new Speed();
        vspeed = new Speed();
        Bearing = (float)0.0;
        px = 0.0;
        py = 0.0;
        wav = null;
        Dist = 0.0;
    }
    public WAYPOINT(double xValue, double yValue, double zValue)
    {
        x = xValue;
        y = yValue;
        z = zValue;
        geo = null;
        CellID = 0;
        CellLac = 0;
        Mark = 0;
        directions = null;
        speed = new Speed();
        vspeed = new Speed();
        Bearing = (float)0.0;
        px = 0.0;
        py = 0.0;
        wav = null;
        Dist = 0.0;
   }
   /**
    * Makes an independent copy: strings are duplicated, and speed and vspeed are rebuilt from the
    * other point's m/s value, which recomputes their derived units. px and py start at zero rather
    * than being copied.
    */
   public WAYPOINT(WAYPOINT other)
   {
       WarnCloseMode = other.WarnCloseMode;
       Stamp = other.Stamp;
       LocalStamp = other.LocalStamp;
       x = other.x;
       y = other.y;
       z = other.z;
       geo = null;
       if (other.geo != null)
    	   geo = new String(other.geo);
       n = null;
       if (other.n != null)
       {
    	   n = new String(other.n);
       }

       wav = null;
       if (other.wav != null)
       {
    	   wav = new String(other.wav);
       }
       CellID = other.CellID;
       CellLac = other.CellLac;
       Mark = other.Mark;
       speed = new Speed();
       speed.FromMS(other.speed.SpMS);
       vspeed = new Speed();
       vspeed.FromMS(other.vspeed.SpMS);
       Bearing = other.Bearing;
       directions = null;
       if (other.directions != null)
           directions = new String(other.directions);
       directionshtml = null;
       if (other.directionshtml != null)
           directionshtml = new String(other.directionshtml);
       px = 0.0;
       py = 0.0;
       Dist = other.Dist;
       DistToNextKM = other.DistToNextKM;
   }
   /**
    * A null element leaves the point unchanged. Each numeric field is parsed by a Func helper from
    * the value under its key.
    */
   public void FromElement(XML.XMLElement e)
   {
       if (e != null)
       {
    	   String vgeo = e.FindVariableZ("geo", false, true).GetValue();
           if (vgeo != null)
           {
           	geo = new String(vgeo);
           }
           else geo = null;
           
           // A missing name becomes an empty string, while a missing geo becomes null, so after a
           // read n is never null.
           String vn = e.FindVariableZ("n", false, true).GetValue();
           if (vn != null)
           {
           	n = new String(vn);
           }
           else
           {
           	n = new String("");
           }
           
           x = Func.dv(e.FindVariableZ("x", false, true).GetValue());
           y = Func.dv(e.FindVariableZ("y", false, true).GetValue());
           z = Func.dv(e.FindVariableZ("z", false, true).GetValue());
           CellID = Func.iv(e.FindVariableZ("c", false, true).GetValue());
           CellLac = Func.iv(e.FindVariableZ("ca", false, true).GetValue());
           Mark = Func.iv(e.FindVariableZ("m", false, true).GetValue());
           Stamp = Func.lv(e.FindVariableZ("time", false, true).GetValue());
           LocalStamp = Func.lv(e.FindVariableZ("localtime", false, true).GetValue());

           // directions is cleared before the dr check, so text from an earlier read does not
           // survive. directionshtml and wav have no such reset and keep their previous values
           // when their keys are absent or empty.
           directions = null;
           // The s key holds km/h, matching what ToElement writes from SpKmH.
           speed.FromKMH(Func.fv(e.FindVariableZ("s", false, true).GetValue()));
           Bearing = Func.fv(e.FindVariableZ("b", false, true).GetValue());


           // directions is taken only when dr is found with a non-empty value; an empty value
           // leaves it null.
           if (e.FindVariableZ("dr", false, false) != null)
           {
               String v = e.FindVariableZ("dr", false, true).GetValue();
               if (v.length() > 0)
                   directions = new String(v);
           }
           if (e.FindVariableZ("drh", false, false) != null && e.FindVariableZ("drh", false, false).GetValue().length() > 0)
               directionshtml = new String(e.FindVariableZ("drh", false, false).GetValue());
           // only keep the sound file link if the file is there
           if (e.FindVariableZ("wav", false, false) != null)
           {
               String v = e.FindVariableZ("wav", false, true).GetValue();
               if (v.length() > 0)
                   {
            	   File fu = new File(v);
            	   if (fu.exists()) wav = new String(v);
                   }
           }
       }
   }
   /**
    * Writes the same keys FromElement reads. n, dr, drh and geo are written only when set, and wav
    * only when the file still exists.
    */
   public void ToElement(XML.XMLElement e)
   {
       if (e != null)
       {
           if (n != null) 
           {
        	   e.FindVariableZ("n", false, true).SetValue(new String(n));
           }
           // Coordinates are written with String.valueOf, which keeps full double precision rather
           // than the six decimals of the view format.
           e.FindVariableZ("x", false, true).SetValue(String.valueOf(x));
           e.FindVariableZ("y", false, true).SetValue(String.valueOf(y));
           e.FindVariableZ("z", false, true).SetValue(String.valueOf(z));
           e.FindVariableZ("c", false, true).SetValue(String.format("%d", CellID));
           e.FindVariableZ("ca", false, true).SetValue(String.format("%d", CellLac));
           e.FindVariableZ("m", false, true).SetValue(String.format("%d", Mark));
           e.FindVariableZ("time", false, true).SetValue(String.format("%d", Stamp));
           e.FindVariableZ("localtime", false, true).SetValue(String.format("%d", LocalStamp));
           // Speed is saved in km/h, and FromElement converts it back through FromKMH.
           e.FindVariableZ("s", false, true).SetValue(String.valueOf(speed.SpKmH));
           e.FindVariableZ("b", false, true).SetValue(String.valueOf(Bearing));

           if (directions != null)  
        	   e.FindVariableZ("dr", false, true).SetValue(new String(directions));
           if (directionshtml != null)
        	   e.FindVariableZ("drh", false, true).SetValue(new String(directionshtml));
           
           if (geo != null)
        	   e.FindVariableZ("geo", false, true).SetValue(new String(geo));
           
           // The file is checked here as well as in FromElement, so a sound link whose file was
           // removed after loading is dropped on save.
           if (wav != null)
           {
        	   File fu = new File(wav);
        	   if (fu.exists())
               e.FindVariableZ("wav", false, true).SetValue(new String(wav));
           }
       }
   }
   // component: 0 = x, 1 = y, 2 = z; ForceMode -1 uses Settings.XYZMode
   public String ToString(boolean ForceDecimal, boolean AllowForView, int component,  int ForceMode)
   {
       String s = new String();
       int FM = Settings.XYZMode;
       if (ForceMode != -1) FM = ForceMode;
       // Decimal output is used when the mode is 0 or ForceDecimal is true. In the view form, x
       // and y use %f (six decimals) and z one decimal; otherwise String.valueOf keeps full
       // precision. A component outside 0 to 2 leaves the string empty.
       if (FM == 0 || ForceDecimal)
       {
           if (AllowForView)
           {
               if (component == 0) s = String.format("%f", x);
               if (component == 1) s = String.format("%f", y);
               if (component == 2) s = String.format("%.1f", z);
           }
           else
           {
               if (component == 0) s = String.format("%s", String.valueOf(x));
               if (component == 1) s = String.format("%s", String.valueOf(y));
               if (component == 2) s = String.format("%s", String.valueOf(z));
           }
       }
       else
       {
           // Modes 1 and 2 add a trailing space after the value. Only z keeps the view or
           // full-precision choice; x and y come from GpsInformation.d2s or from the Func UTM
           // helpers with Settings.UTMMode.
           if (FM == 1)
           {
               if (component == 0) s += String.format("%s ", GpsInformation.d2s(x, 0));
               if (component == 1) s += String.format("%s ", GpsInformation.d2s(y, 1));
               if (component == 2)
               {
                   if (AllowForView)
                       s += String.format("%.1f ", z);
                   else
                       s += String.format("%s ", String.valueOf(z));
               }
           }
           else
           {
               if (FM == 2)
               {
                   if (component == 0)
                   {
                	   s += String.format("%s ", Func.GetUTMX(x, y, Settings.UTMMode));
                   }
                   if (component == 1)
                   {
                	   s += String.format("%s ", Func.GetUTMY(x, y, Settings.UTMMode));
                   }
                   if (component == 2)
                   {
                       if (AllowForView)
                           s += String.format("%.1f ", z);
                       else
                           s += String.format("%s ", String.valueOf(z));
                   }
               }
               else if (FM == 3) //Other
               {
            	   // Mode 3 passes the component index, z included, to Func.OtherFormat with
            	   // Settings.OtherMode.
            	   s += String.format("%s ", Func.OtherFormat(Settings.OtherMode, x, y, component));
               }
           }
       }
       return s;
   }
   public String ToString(boolean ForceDecimal, boolean AllowForView, char Delim)
   {
       String s = new String();
       
       // A zero char means no delimiter was chosen, and it becomes a space.
       if (Delim == (char)0) Delim = ' ';
       
       if (Settings.XYZMode == 0 || ForceDecimal)
       {
           // In the decimal view form the values are always separated by spaces, whatever Delim
           // is.
           if (AllowForView)
           {
              s = String.format("%f %f %.1f", x, y, z);
           }
           else
           {
        	      s = String.format("%s%c%s%c%s", String.valueOf(x), Delim, String.valueOf(y), Delim, String.valueOf(z));
           }
       }
       else
       {
           if (Settings.XYZMode == 4)
           {              
               // Mode 4 writes x and y through Func.ConvertXToDM and writes z unchanged.
               s = String.format("%s%c%s%c%s", Func.ConvertXToDM(x), Delim, Func.ConvertXToDM(y), Delim, String.valueOf(z));
           }
           else
           {
               if (Settings.XYZMode == 1)
               {
                   s += String.format("%s%c", GpsInformation.d2s(x, 0), Delim);

                   s += String.format("%s%c", GpsInformation.d2s(y, 1), Delim);

                   if (AllowForView)
                   {
                       s += String.format("%.1f", z);
                   }
                   else
                   {
                       s += String.format("%s", String.valueOf(z));
                   }
               }
               else
               {
               if (Settings.XYZMode == 3)
               {
                   // Mode 3 returns only what Func.OtherFormat gives for component 0, with no
                   // delimiter or z added.
                   s += Func.OtherFormat(Settings.OtherMode, x, y, 0);
               }
               else
               {
                   if (Settings.XYZMode == 2)
                   {
                       // UTMMode values other than 1 and 2 use the Func UTM helpers; 1 and 2 go
                       // through GR87.XYToGR.
                       if (Settings.UTMMode != 1 && Settings.UTMMode != 2)
                       {
                           s += String.format("%s%c", Func.GetUTMX(x, y, Settings.UTMMode), Delim);

                           s += String.format("%s%c", Func.GetUTMY(x, y, Settings.UTMMode), Delim);

                           if (AllowForView)
                           {
                               s += String.format("%.1f", z);
                           }
                           else
                           {
                               s += String.format("%s", String.valueOf(z));
                           }
                       }
                       else
                       {
                    	   //GR87
                    	   GR87.UTMResults u = GR87.XYToGR(x, y, Settings.UTMMode);
                    	   // A null conversion result leaves the string empty.
                    	   if (u != null)
                    	   {
                    		   // UTMMode 2 joins the two GR87.Official strings for X and Y with a
                    		   // space, not Delim, and leaves out z. UTMMode 1 writes raw X, Y and
                    		   // z separated by Delim.
                    		   if (Settings.UTMMode == 2)
                    		   {
                    			   s = GR87.Official(u.X, "A", Delim);
                    			   s += " ";
                    			   s += GR87.Official(u.Y, "B", Delim);
                    		   }
                    		   else
                    		   {
                    			   s = String.format("%s%c%s%c%s", String.valueOf(u.X), Delim, String.valueOf(u.Y), Delim, String.valueOf(z));
                    		   }
                    	   }
                       }
                   }
               }
               }
           }
       }
       return s;
   }
   /**
    * Labels the marker with a copy of the name when one is set. Otherwise the label is the
    * view-form coordinate string, separated by spaces. Only the label, x and y are set on the
    * marker, so z and the other fields are not carried over.
    */
   public ArMain.MARKER GetAnArMarker()
   {
       String s;
       ArMain.MARKER ma = new ArMain.MARKER();
       if (n != null)
           s = new String(n);
       else
           s = ToString(false, true, ' ');
       if (s != null) ma.n = new String(s);
       ma.x = x;
       ma.y = y;
       return ma;
   }

}
