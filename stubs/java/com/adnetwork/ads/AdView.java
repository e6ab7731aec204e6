// Plain stand-in for an ad network's banner view: shows a fixed placeholder strip and never
// goes to the network.
package com.adnetwork.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Placeholder banner, a light strip about 50dp high with the word "Ad" on it.
 */
public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.DKGRAY);
		setBackgroundColor(0xFFE8E8E8);
		setHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	/** Would request an ad; the placeholder is already shown, so nothing happens. */
	public void loadAd() {
	}
}
