/*
 * Shows the about screen, filling one text view with the localized version label followed by the
 * version name read from the package manager.
 */
package com.oa.wikimapia;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {
	Context appContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutactivity);
		appContext = getApplicationContext();
		
		// get my version name
		String ver = "";
		// If the package lookup fails, the stack trace is printed and the label ends with an empty
		// version after the colon.
		try {
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			
		}
		
		((TextView)this.findViewById(R.id.AboutText2)).setText(getString(R.string.version)+": "+ver);

	}
	

	
}
