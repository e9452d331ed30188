// Stand-in for the ads library's banner view, which no registry serves here: it fetches no ad and
// only shows a plain "Ad" placeholder while a request is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setText("Ad");
	}

	/**
	 * This stub only clears the text; the library's destroy releases the ad's resources.
	 */
	public void destroy() {
		setText("");
	}
}
