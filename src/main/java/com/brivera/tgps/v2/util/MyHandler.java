/*
 * Handler that unpacks key, p1, p2, p3 and p4 from a message's data Bundle and passes them,
 * together with itself, to a HandlerResponse callback given at construction.
 */
package com.brivera.tgps.v2.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class MyHandler extends Handler 
{
	public static abstract class HandlerResponse
	{
		public abstract void Handle(MyHandler _this, int key, long p1, long p2, String p3, String p4);
	}
	
	public Context 			ct = null;
	public HandlerResponse	hr = null;
	
	/**
	 * Reset to false by the constructor.
	 */
	public boolean ShouldCancel = false;
	
	public MyHandler(Context x, HandlerResponse hrr)
	{
		this.ct 	= x;
		this.hr		= hrr;
		ShouldCancel	= false;
	}
	
	@Override public void handleMessage(Message msg)
	{	
		// Messages are dropped when there is no callback.
		if( hr == null || msg == null )
			return;

		int key = msg.getData().getInt("key");

		// p1 and p2 are read as ints and widened, so senders must store them with putInt; a
		// missing key reads as 0, and a missing string as null.
		long p1 = msg.getData().getInt("p1");
		long p2 = msg.getData().getInt("p2");

		String p3 = msg.getData().getString("p3");
		String p4 = msg.getData().getString("p4");
		
		hr.Handle(this, key, p1, p2, p3, p4);
	}
}
