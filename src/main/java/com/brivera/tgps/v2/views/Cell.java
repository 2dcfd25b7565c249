package com.brivera.tgps.v2.views;

import android.content.Context;
import android.view.View;

/**
 * A View subclass that adds only the context constructor.
 */
public class Cell extends View {

	public Cell(Context context) {
		super(context);
	}
}
