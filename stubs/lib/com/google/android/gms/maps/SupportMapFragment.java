// Stand-in for Google Play Services' SupportMapFragment: a support-library Fragment whose view is a
// plain View that draws its GoogleMap stand-in, with the old getMap().
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map = null;

	/** The map lives as long as the fragment, so markers and camera outlast a new view. */
	public GoogleMap getMap() {
		// Never null here, even before onCreateView, whereas the real getMap can return null while
		// the map is not ready.
		if (map == null) map = new GoogleMap();
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final GoogleMap m = getMap();
		View v = new View(inflater.getContext()) {
			@Override
			protected void onDraw(Canvas c) {
				m.Draw(c, this);
			}

			@Override
			public boolean onTouchEvent(MotionEvent e) {
				return m.Touch(e, this);
			}
		};
		m.view = v;
		return v;
	}

	@Override
	public void onDestroyView() {
		if (map != null) map.view = null;
		super.onDestroyView();
	}
}
