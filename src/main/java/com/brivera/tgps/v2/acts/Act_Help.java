/*
 * Shows the help text in a scrolling view and closes itself whenever it resumes while
 * Act_Main.ReturnToMain is set.
 */
package com.brivera.tgps.v2.acts;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.util.Func;

/**
 * Menu 18: the help text (R.string.help_text) in a scrolling text view.
 */
public class Act_Help extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Func.Localize(this);
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.help));

		TextView tv = new TextView(this);
		tv.setPadding(10, 10, 10, 10);
		tv.setText(R.string.help_text);
		ScrollView sv = new ScrollView(this);
		sv.addView(tv);
		setContentView(sv);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (Act_Main.ReturnToMain) {
			finish();
		}
	}
}
