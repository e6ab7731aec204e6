/*
 * Forwards web page load progress to the activity's window progress bar, scaled by 100 to its 0 to
 * 10000 range, so 50 becomes 5000.
 */
package com.oa.wikimapia;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebProgressClient extends WebChromeClient
{
	final WebActivity activity;

	public WebProgressClient(WebActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int progress)
	{
		activity.setProgress(progress * 100);
	}
}
