/*
 * Wraps a view in a FrameLayout that watches touches before passing them on, and tells the hosting
 * Act_MapX when a touch starts and when a longer touch ends. The context must be an Act_MapX, or
 * construction throws ClassCastException. Every event still goes to the normal FrameLayout
 * dispatch, so the callbacks consume no input.
 */
package com.brivera.tgps.v2.util;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.brivera.tgps.v2.acts.Act_MapX;

public class TouchableWrapper extends FrameLayout 
{
    private static final long 				SCROLL_TIME 	= 200L;

    private long 							lastTouched 	= 0;

    private UpdateMapAfterUserInterection 	updateMapAfterUserInterection;

    public TouchableWrapper(Context context) 
    {
        super(context);
        
        try 
        {
            updateMapAfterUserInterection = (Act_MapX) context;
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(context.toString() + " must implement UpdateMapAfterUserInterection");
        }
    }

    @Override
    public boolean 			dispatchTouchEvent(MotionEvent ev) 
    {
        switch (ev.getAction()) 
        {
	        case MotionEvent.ACTION_DOWN:
	            
	            // Uptime is used because it does not jump when the wall clock is changed.
	            lastTouched = SystemClock.uptimeMillis();
	            
	            updateMapAfterUserInterection.onUpdateMapAfterUserInterection(true);
	            
	            break;
	            
	        case MotionEvent.ACTION_UP:
	            
	            long now = SystemClock.uptimeMillis();
	            
	            // A touch down at 1000 ms and up at 1150 ms lasts 150 ms, which is not above 200,
	            // so no callback is sent. An up at 1300 ms lasts 300 ms and sends false.
	            if (now - lastTouched > SCROLL_TIME) 
	            {
	                // Update your map here
	                updateMapAfterUserInterection.onUpdateMapAfterUserInterection(false);
	            }
	            
	            break;
        } 
        
        return super.dispatchTouchEvent(ev);
    }

    public interface UpdateMapAfterUserInterection 
    {
        public void 		onUpdateMapAfterUserInterection(boolean bDown);
    }
}
