package com.brivera.tgps.v2.views;

import android.content.Context;
import android.view.View;

/**
 * A View subclass that adds only the context constructor.
 */
public class Bearing extends View {

	public Bearing(Context context) {
		super(context);
	}
}
