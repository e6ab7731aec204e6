/*
 * Web view client that loads every requested link in the same view and returns true, so links stay
 * inside this activity.
 */
package com.oa.wikimapia;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebNavigationClient extends WebViewClient
{
	final WebActivity activity;

	public WebNavigationClient(WebActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		view.loadUrl(url);
		return true;
	}
}
