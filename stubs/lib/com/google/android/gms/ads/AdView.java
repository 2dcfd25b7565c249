// Stand-in for Google Play Services' ads AdView (banner). An ad service is not rebuilt: no ad is
// ever served. The view takes no room and shows nothing, and every load reports "no fill" to the
// listener, posted on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private AdListener adListener = null;

	public AdView(Context context) {
		super(context);
	}

	/**
	 * Size and unit ID are ignored, so loadAd never throws for them being unset, unlike the real
	 * AdView.
	 */
	public void setAdSize(AdSize s) { }

	public void setAdUnitId(String id) { }

	public void setAdListener(AdListener l) { adListener = l; }

	public void loadAd(AdRequest r) {
		NoFill(adListener);
	}

	/** Reports "no fill" to the listener, posted on the main thread; shared with InterstitialAd. */
	static void NoFill(final AdListener l) {
		if (l == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public void pause() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
}
