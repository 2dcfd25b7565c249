/*
 * Base activity that requires UpdateFromLocation and carries a RandomLayout reference.
 */
package com.brivera.tgps.v2.util;

import android.support.v7.app.ActionBarActivity;

public abstract class MyActivity extends ActionBarActivity
{
	public abstract void UpdateFromLocation();
	
	public RandomLayout rl = null;
}
