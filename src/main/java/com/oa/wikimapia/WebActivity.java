/*
 * Shows the HTML fragment from the "content" extra in a WebView. First, image sources on the photo
 * server are switched to file URLs where the same path exists under the storage directory. The
 * result is wrapped in a page with a UTF-8 meta tag and an inline stylesheet. The built page is
 * kept in pageHtml so the back key can reload it instead of returning to the blank start entry.
 */
package com.oa.wikimapia;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class WebActivity extends Activity {

	WebView webView;
	String pageStyle;

	String pageHtml;
	
	/**
	 * Returns a rewritten copy; the argument is only trimmed for searching.
	 */
	public String injectLocalImages(String pageHtml) {
		
		String localHtml = pageHtml;
		String storageDir = AppState.getStorageDirectory();

		// pageHtml is trimmed past each match to find the next one, while edits go to localHtml.
		while (true) {

			// find the next image hosted on the photo server
			int index = pageHtml.indexOf("src=\""
					+ "http://photos.wikimapia.org");
			// The loop stops once no photo-server source remains in the unsearched rest.
			if (index >= 0) {
				String imageUrl = pageHtml
						.substring(index + ("src=\"").length());
				pageHtml = pageHtml.substring(index + ("src=\"").length()
						+ "http://photos.wikimapia.org".length());
				// cut at next qtes
				int quote = imageUrl.indexOf("\"");
				// A source without a closing quote ends the scan.
				if (quote >= 0) {
					// absolute url
					imageUrl = imageUrl.substring(0, quote);
					// local file url
					String fileUrl = imageUrl.replaceFirst(
							"http://photos.wikimapia.org", storageDir);
					// if such file exists
					File localFile = new File(fileUrl);
					if (localFile.exists()) {
						String relativePath = imageUrl
								.substring("http://photos.wikimapia.org".length());
						// replaceFirst reads its first argument as a regular expression. Rewritten
						// sources no longer match, so a repeated image URL reaches its next
						// occurrence.
						localHtml = localHtml.replaceFirst("src=\"" + imageUrl,
								"src=\"" + "file://" + storageDir + relativePath);
					}
				} else
					break;

			} else
				break;
		}
		
		return localHtml;
	}
	
	@Override
	public void onBackPressed() {

		// On API 5 the default back action runs with no history handling.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR) {
			super.onBackPressed();
		}
		else if (webView.isFocused() && !webView.getUrl().equals("about:blank") &&
				webView.canGoBack()) {
				
			WebBackForwardList history =
					webView.copyBackForwardList();
			// The page was loaded with base URL about:blank, so that entry is the start page; it
			// is rebuilt from pageHtml rather than reached through goBack.
			if (history.getItemAtIndex(
					history.getCurrentIndex() - 1).getUrl().equals("about:blank"))
				webView.loadDataWithBaseURL("about:blank", pageHtml, "text/html", "UTF-8", null);
			else
				webView.goBack();
		}
		else
			super.onBackPressed();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppState.tracker.activityStart(this);

		pageStyle = "<style>"+
			"html{color: black; font-family: verdana, sans-serif, helvetica, arial; margin: 5px; "+
			"    }"+
			"h1{font-size: 18px; padding: 0; font-weight:normal;}"+
			"div {font-size: 14px; color: black; line-height: 1.5;}"+
			".hidden{display:none;}"+
			".photo-thumbnail{border:none;}"+
			".thumb-link {text-decoration: none;}"+
			".placeinfo-row {font-style:normal;}"+
			".comments-list{padding:0;list-style-type: none;}"+
			".pull-right{float:right;margin-right:0}"+
			".badge-good{background-color:#408c39}"+
			".badge-bad{background-color:#db4d48}"+
			".badge{padding-bottom:3px;padding-top:3px;padding-left:9px;padding-right:9px;-webkit-border-radius:9px;-moz-border-radius:9px;border-radius:9px;}"+
			".pager, .more-comments-button{display:none;}"+
			"</style>";

		// requestFeature must come before setContentView, or Android throws.
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.activity_web);

		AppState.mainActivity.adHelper.loadAd(this, R.id.adView_web);

		// page content
		webView = (WebView) findViewById(R.id.web);

		// register start/end operation handler
		WebViewClient wwvc = new WebNavigationClient(this);
		webView.setWebViewClient(wwvc);

		// register progress display handler
		WebChromeClient wcc = new WebProgressClient(this);
		webView.setWebChromeClient(wcc);

		Bundle extras = this.getIntent().getExtras();

		// Without content the WebView stays empty and pageHtml stays null.
		String pageContent = extras.getString("content");
		// nothing is shown without content
		if (pageContent != null) {
			
			pageContent = injectLocalImages(pageContent);

			pageHtml = ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>")+pageStyle;
			pageHtml += "<body>" + pageContent + "</body></html>";
			
			webView.loadDataWithBaseURL("about:blank", pageHtml, "text/html",
					"UTF-8", null);
		}
	}
	
	public void onStop() {
		AppState.tracker.activityStop(this);
		super.onStop();
	}
}
