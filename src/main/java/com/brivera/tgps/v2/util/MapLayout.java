/*
 * Hosts one map view and a MyMapUnrotated overlay, both picked at construction by
 * Settings.Maps_Source_Type, and turns the map to follow the GPS bearing or the compass when
 * rotation is on. AddV_Map adds the map under Settings.MAP_ID and then the overlay under
 * Settings.MAP2_ID. onMeasure and onLayout give the map a box larger than the view, so its turned
 * image still fills the view, while the overlay keeps the view's box. When MyMapUnrotated reports
 * no native rotation, dispatchDraw rotates the canvas for the map and stores the angle in
 * MapRotation and the canvas size in CanvasSize. dispatchTouchEvent reads both to turn touch
 * points back before handing them to the two children.
 */
package com.brivera.tgps.v2.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.maps.MapView;
import com.brivera.tgps.v2.acts.MapStatics;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.views.MyMap;
import com.brivera.tgps.v2.views.MyMapUnrotated;

import java.util.ArrayList;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

public class MapLayout extends LinearLayout
{
	/**
	 * Context given to the constructor; AddV_Map passes it to every child view it creates.
	 */
	public Context ct = null;

	/**
	 * When true, IsRotating returns true whatever the settings say, and dispatchDraw replaces the
	 * computed angle with a fixed one.
	 */
	public static boolean 	FakeRotate              = false;
	
	/**
	 * Angle in degrees last applied to the map in dispatchDraw, normalised to [0,360) unless
	 * FakeRotate is set; it is static, so dispatchTouchEvent and every instance read the same
	 * value.
	 */
	public static float 	MapRotation   = 0.0f;

	/**
	 * True when FakeRotate is set. Otherwise it is false for source type 2 with TSubType 1 or 2,
	 * and in every other case it is true only for RunningMethod 3 with RotateOnPlay 1, for
	 * RotateOnPlay 2, or for RotateOnCompass; for example source type 0, RunningMethod 3 and
	 * RotateOnPlay 1 gives true.
	 */
	public static boolean 	IsRotating()
	{
		boolean result = true;
		
		if( !FakeRotate )
		{
			if( Settings.Maps_Source_Type == 2 && Settings.Maps_Source_TSubType == 1 )
				result = false;
			else if( Settings.Maps_Source_Type == 2 && Settings.Maps_Source_TSubType == 2 )
				result = false;
			else if( !(Running.RunningMethod == 3 && Settings.Maps_RotateOnPlay == 1) && !(Settings.Maps_RotateOnPlay == 2) && !(MapStatics.RotateOnCompass) )
				result = false;
		}
		
		return result;
	}

	/**
	 * Children are built only here, so Settings.Maps_Source_Type must be set before construction;
	 * changing it later does not rebuild them.
	 */
	public MapLayout(Context c) 
	{
		super(c);
		ct = c;
		
		AddV_Map();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    int w = getDefaultSize(getSuggestedMinimumWidth(),  widthMeasureSpec);
	    int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

	    // Children are measured to the diagonal so a rotated map still covers the view
	    int sizeSpec;
	    // The longer side sets both child dimensions: with w=480 and h=800, 800*1.4142135 is
	    // 1131.37, truncated to 1131 EXACTLY for width and height.
	    if(w > h)
	    {
	    	sizeSpec = MeasureSpec.makeMeasureSpec((int)(w*1.4142135f), MeasureSpec.EXACTLY);
	    }
	    else
	    {
	    	sizeSpec = MeasureSpec.makeMeasureSpec((int)(h*1.4142135f), MeasureSpec.EXACTLY);
	    }

	    final int count = getChildCount();
	    for (int i = 0; i < count; i++) 
	    {
	        View child = getChildAt(i);
	        child.measure(sizeSpec, sizeSpec);
	    }
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    	// Layout is redone only when the frame changed or ForceLayoutChange was raised; clearing
    	// the flag makes a forced relayout happen once.
    	if( changed || ForceLayoutChange )
    	{
    		ForceLayoutChange = false;
    		
    		// In these modes the map's box is grown. With l=0, t=0, r=480, b=800, the map gets
    		// -480,-800,960,1600: three times the width and height, centred on the view, so it
    		// still covers the view when turned. The overlay keeps the view's box.
    		int l0 = l, t0 = t, r0 = r, b0 = b;
    		if( MapStatics.WandererMode || Running.RunningMethod != 0 || Settings.Maps_RotateOnPlay == 2 || MapStatics.RotateOnCompass )
			{
		    	l -= r;
		    	t -= b;
		    	r *= 2;
		    	b *= 2;
			}
    		
		    for( int i=0; i < this.getChildCount(); i++ )
		    {
		    	View vu = this.getChildAt(i);
		    	
		    	if( vu != null )
		    	{
		    		if( vu.getId() == Settings.MAP2_ID )
		    			vu.layout(l0,t0,r0,b0);
		    		else
		    			vu.layout(l,t,r,b);
		    	}
		    }
    	}
    }

    /**
     * Each supported source type adds exactly two children in order, the map first and the overlay
     * second, so the overlay is drawn above the map. The overlay receives the map in the
     * constructor slot matching the type. A source type other than 0, 1 or 2 adds no children, and
     * drawing and touch handling then find nothing.
     */
    private void AddV_Map()
    {
    	String DKey = new String("YOUR_MAPS_API_KEY_1");
    	String RKey = new String("YOUR_MAPS_API_KEY_2");
		
		if( Settings.Maps_Source_Type == 0 )
		{
			MapView mv = null;
			
			// GSubType picks which key string the MapView is built with; any value other than 1, 2
			// or 3 takes RKey.
			if( Settings.Maps_Source_GSubType == 1 || Settings.Maps_Source_GSubType == 3 ) 
	        	mv = new MapView(ct, "EmptyKey");
			else if( Settings.Maps_Source_GSubType == 2 ) 
				mv = new MapView(ct, DKey);
			else
				mv = new MapView(ct, RKey);
	        	
			mv.setId(Settings.MAP_ID);
			mv.setBuiltInZoomControls(false);
	        mv.setClickable(true);        
	        mv.setEnabled(true); 
	        
	        this.addView(mv);
	        
	        MyMapUnrotated mvu = new MyMapUnrotated(null,mv,null,ct, Settings.MAP2_ID);
	        mvu.setId(Settings.MAP2_ID);
			mvu.setClickable(true);
			mvu.setEnabled(true);
			
			this.addView(mvu);			
		}
		
		if( Settings.Maps_Source_Type == 1 )
		{
			org.osmdroid.views.MapView _osmdMap = new org.osmdroid.views.MapView(ct, 0);

			_osmdMap.setId(Settings.MAP_ID);
			
			ArrayList<ITileSource> ts = TileSourceFactory.getTileSources();
			
			// OSubType 0 selects the default source, and higher values are a 1-based index into
			// the factory's list; OSubType 3 picks ts.get(2), and an index at or past ts.size()
			// falls back to the default.
			if( Settings.Maps_Source_OSubType == 0 )
				_osmdMap.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
			else if( Settings.Maps_Source_OSubType - 1 >= ts.size() )
				_osmdMap.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
			else
				_osmdMap.setTileSource(ts.get( Settings.Maps_Source_OSubType - 1 ));

			_osmdMap.setBuiltInZoomControls(false);
			_osmdMap.setClickable(true);        
			_osmdMap.setEnabled(true); 
					
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,0);
			layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
										
			_osmdMap.setLayoutParams(layoutParams);
			// The osmdroid map starts at zoom level 10.
			_osmdMap.getController().setZoom(10);
					    
			this.addView(_osmdMap);
			
			MyMapUnrotated mvu = new MyMapUnrotated(null,null,_osmdMap,ct,Settings.MAP2_ID);
			mvu.setId(Settings.MAP2_ID);
			mvu.setClickable(true);
			mvu.setEnabled(true);
			
			this.addView(mvu);
		}		
		
		if( Settings.Maps_Source_Type == 2 )
		{
			MyMap mv = new MyMap(ct, Settings.MAP_ID);
			
			mv.setId(Settings.MAP_ID);
			mv.setClickable(true);
	        mv.setEnabled(true); 
	        
	        this.addView(mv);
	        
	        MyMapUnrotated mvu = new MyMapUnrotated(mv,null,null,ct,Settings.MAP2_ID);
	        mvu.setId(Settings.MAP2_ID);
			mvu.setClickable(true);
			mvu.setEnabled(true);
			
			this.addView(mvu);
		}
    }
    
    /**
     * Static, so a raise from anywhere makes the next onLayout of any instance re-place its
     * children even when the bounds are unchanged.
     */
    public static boolean ForceLayoutChange = false;

    /**
     * Width and height of the first canvas drawn through the manual rotation path; it is set only
     * once, and while it is null dispatchTouchEvent takes its unrotated path.
     */
    public PointF 			CanvasSize	= null;

    /**
     * With native rotation the normal ViewGroup drawing is used. Otherwise each child is drawn by
     * hand: the map inside a rotated canvas and the overlay unrotated, in child order.
     */
    @Override protected void dispatchDraw (Canvas c)
    {
		if( c != null )
		{
			boolean r = false;
			
			if( MyMapUnrotated.IsRotationNativelySupported() )
				r = true;
	
			if( r )
			{
				super.dispatchDraw (c);
			}
			else
			{
				View vu = null;

				
				try
				{
					if( CanvasSize == null )
					{
						CanvasSize = new PointF();
						CanvasSize.x = c.getWidth();
						CanvasSize.y = c.getHeight();
					}
	
					// The three branches differ only in the class the map child is cast to.
					if( Settings.Maps_Source_Type == 2 )
					{				
						for( int i=0; i < this.getChildCount(); i++ )
						{
							vu = this.getChildAt(i);
		
							if( vu != null )
							{
								if( vu.getId() == Settings.MAP_ID )
								{
									MyMap view = ((MyMap)this.getChildAt(i));
									
									if( view == null )
										continue;
		
									// save and restore confine the rotation to the map, so the
									// overlay drawn next is not turned.
									c.save();
									MapRotation = 0.0f;
									if( MapLayout.IsRotating() )
									{
										// The bearing is negated so the map turns against the
										// heading, and a compass reading replaces it when
										// RotateOnCompass is set; a bearing of 90 gives -90, which
										// the loops below bring to 270.
										MapRotation = -GpsInformation.Current.p.Bearing;
										if( MapStatics.RotateOnCompass )
											MapRotation = -Func.CompassValue;
									
										while( MapRotation < 0 )
											MapRotation += 360.0f;
										while( MapRotation >= 360.0f )
											MapRotation -= 360.0f;
										if( FakeRotate )
											MapRotation = -298.0f;
									}
		
		
									if( MapRotation != 0 )
									{
										float w = this.getWidth();
										float h = this.getHeight();
										float f = (float)(Math.sqrt(h*h + w*w) / Math.min(w,h));
				
										float pivotX = w / 2.0f;
										float pivotY = h / 2.0f;
		
										// The turn is about the view's centre; a 480x800 view
										// pivots at (240,400).
										c.rotate(MapRotation, pivotX, pivotY);
									}
									
									view.draw(c);

									c.restore();
								}
								
								// The overlay is drawn with the canvas as the caller left it, so
								// it stays aligned with the screen.
								if( vu.getId() == Settings.MAP2_ID )
								{
									MyMapUnrotated view = ((MyMapUnrotated)this.getChildAt(i));
									
									if( view == null )
										continue;
									
									c.save();
									
									view.draw(c);
									
									c.restore();
								}
							}
						}
					}
					else if( Settings.Maps_Source_Type == 1 )
					{
						for( int i=0; i < this.getChildCount(); i++ )
						{
							vu = this.getChildAt(i);
		
							if( vu != null )
							{
								if( vu.getId() == Settings.MAP_ID )
								{
									org.osmdroid.views.MapView view = ((org.osmdroid.views.MapView)this.getChildAt(i));
									
									if( view == null )
										continue;
		
									c.save();
									MapRotation = 0.0f;
									if( MapLayout.IsRotating() )
									{
										MapRotation = -GpsInformation.Current.p.Bearing;
										if( MapStatics.RotateOnCompass )
											MapRotation = -Func.CompassValue;
									
										while( MapRotation < 0 )
											MapRotation += 360.0f;
										while( MapRotation >= 360.0f )
											MapRotation -= 360.0f;
										if( FakeRotate )
											MapRotation = -298.0f;
									}
		
		
									if( MapRotation != 0 )
									{
										float w = this.getWidth();
										float h = this.getHeight();
										float f = (float)(Math.sqrt(h*h + w*w) / Math.min(w,h));
				
										float pivotX = w / 2.0f;
										float pivotY = h / 2.0f;
		
										c.rotate(MapRotation, pivotX, pivotY);
									}
									
									view.draw(c);
	
									c.restore();
								}
								
								if( vu.getId() == Settings.MAP2_ID )
								{
									MyMapUnrotated view = ((MyMapUnrotated)this.getChildAt(i));
									
									if( view == null )
										continue;
									
									c.save();
									
									view.draw(c);
									
									c.restore();
								}
							}
						}
					}
					else if( Settings.Maps_Source_Type == 0 )
					{				
						for( int i=0; i < this.getChildCount(); i++ )
						{
							vu = this.getChildAt(i);
		
							if( vu != null )
							{
								if( vu.getId() == Settings.MAP_ID )
								{
									MapView view = ((MapView)this.getChildAt(i));
									
									if( view == null )
										continue;
		
									c.save();
									MapRotation = 0.0f;
									if( MapLayout.IsRotating() )
									{
										MapRotation = -GpsInformation.Current.p.Bearing;
										if( MapStatics.RotateOnCompass )
											MapRotation = -Func.CompassValue;
									
										while( MapRotation < 0 )
											MapRotation += 360.0f;
										while( MapRotation >= 360.0f )
											MapRotation -= 360.0f;
										if( FakeRotate )
											MapRotation = -298.0f;
									}
		
		
									if( MapRotation != 0 )
									{
										float w = this.getWidth();
										float h = this.getHeight();
										float f = (float)(Math.sqrt(h*h + w*w) / Math.min(w,h));
				
										float pivotX = w / 2.0f;
										float pivotY = h / 2.0f;
		
										c.rotate(MapRotation, pivotX, pivotY);
									}
									
									view.draw(c);
									
									c.restore();
								}
								
								if( vu.getId() == Settings.MAP2_ID )
								{
									MyMapUnrotated view = ((MyMapUnrotated)this.getChildAt(i));
									
									if( view == null )
										continue;
									
									c.save();
									
									view.draw(c);
									
									c.restore();
								}
							}
						}
					}
				}
				catch(Throwable e){}
			}
		}
    }
 
    /**
     * This layout never intercepts or consumes touches itself; all routing happens in
     * dispatchTouchEvent.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent p)
    {
    	return false;
    }

    @Override public boolean onTouchEvent(MotionEvent p)
    {
    	return false;
    }

    /**
     * The result is whatever the last child to be dispatched to returned, and false when neither
     * child is found.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent p)
    {
    	boolean result = false;
    	
    	// The unrotated path is also taken before the first manual draw, because no canvas size is
    	// known yet.
    	if( !MapLayout.IsRotating() || CanvasSize == null )
		{
    		View TheMap = null;
    		MyMapUnrotated TheMapU = null;
    		
    		for( int i=0; i < this.getChildCount(); i++ )
    		{
    			View vu = this.getChildAt(i);
    			
    			if( vu != null )
    				if( vu.getId() == Settings.MAP_ID )
    					TheMap = vu;
    				else if( vu.getId() == Settings.MAP2_ID )
    					TheMapU = (MyMapUnrotated)vu;
    		}
    		
			// The map may be laid out larger than this view and turned, so the touch is taken
			// into its frame, as ViewGroup does for a child.
			MotionEvent mp = MotionEvent.obtain(p);
			if( TheMap != null )
			{
				Matrix m = new Matrix();
				TheMap.getMatrix().invert(m);
				// The map's own offset is removed first; with the map laid out at -480,-800, a
				// touch at (100,100) becomes (580,900) before the inverse matrix is applied.
				mp.offsetLocation(-TheMap.getLeft(), -TheMap.getTop());
				mp.transform(m);
			}

			// The overlay gets both the raw event and the copy in map coordinates; its result
			// stands only if the map is not dispatched to afterwards.
			if( TheMapU != null )
	    		result = TheMapU.Touch(p, mp);

			// In track capture mode only the overlay sees the touch.
			if( TheMap != null && !MyMapUnrotated.InTrackCaptureMode )
	    		result = TheMap.dispatchTouchEvent(mp);
			mp.recycle();
		}
    	else
    	{	
    		try
    		{
		    	PointF org = new PointF();
		    	PointF re  = new PointF();
		    	
		    	org.x = p.getX();
		    	org.y = p.getY();
		    	
		    	re.x  = CanvasSize.x;
		    	re.y  = CanvasSize.y;
		    	
		    	// Copy of the touch taken before p is moved, so the overlay still receives screen
		    	// coordinates.
		    	MotionEvent se = MotionEvent.obtain(p);
	    		
	    		// Map the touch point back into the unrotated map's coordinates
	    		if( !MyMapUnrotated.IsRotationNativelySupported() )
	    		{
			    	if( MapRotation != 0 )
			    	{
			    		org.x /= 2.0f;
			    		org.y /= 2.0f;
			    	}
	
			    	// The point is turned with the canvas size captured in dispatchDraw and the
			    	// opposite of the angle last drawn.
			    	PointF p2 = Func.PointRotation(org, re, -MapRotation);
	    	
			    	// p is changed in place, so the map child and the fallback below both receive
			    	// the turned point.
			    	p.setLocation(p2.x, p2.y);
	    		}
	    		
	    		View TheMap = null;
	    		MyMapUnrotated TheMapU = null;

	    		for( int i=0; i < this.getChildCount(); i++ )
	    		{
	    			View vu = this.getChildAt(i);
	    			
	    			if( vu != null )
	    				if( vu.getId() == Settings.MAP_ID )
	    					TheMap = vu;
	    				else if( vu.getId() == Settings.MAP2_ID )
	    					TheMapU = (MyMapUnrotated)vu;
	    		}
	    		
				if( TheMapU != null )
		    		result = TheMapU.Touch(se, p);
		    	
				if( TheMap != null && !MyMapUnrotated.InTrackCaptureMode )
		    		result = TheMap.dispatchTouchEvent(p);
				se.recycle();
			}
			catch(Throwable e) 
			{  
				// On any exception the event, possibly already moved, goes to the normal ViewGroup
				// dispatch.
				result = super.dispatchTouchEvent(p);
			}
		}

    	return result;
    }

}
