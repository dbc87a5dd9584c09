/*
 * Preference screen built from R.xml.options with two purchase entries, "removeAds" and
 * "buySensors". Each entry is disabled once BillProcess reports the matching item as purchased. On
 * HONEYCOMB and later the entries live in MyPreferenceFragment, whose clicks start a purchase; on
 * older versions the activity loads them itself and clicks only show a toast. The static bp is
 * assigned before the fragment transaction is committed, so the fragment's onCreate finds it set,
 * and the fragment releases it when destroyed.
 */
package com.e7.airsensmouselite;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class Options extends PreferenceActivity {
	private static BillProcess bp;
	/**
	 * Application context stored for the toasts in the pre-HONEYCOMB click listeners.
	 */
	private static Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getApplicationContext();
		
		// From LOLLIPOP the window draws its own status bar background, tinted dark gray.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Color.DKGRAY);
		}
		
		bp = new BillProcess(Options.this);
		
		// Display the fragment as the main content.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getFragmentManager().beginTransaction()
			.replace(android.R.id.content, new MyPreferenceFragment())
			.commit();
		}
		else
		{
			// Fallback for versions without fragments: the activity's own deprecated preference
			// methods load the same XML.
			addPreferencesFromResource(R.xml.options);
			
			Preference pRemoveAds = findPreference("removeAds");
			Preference pAirMouse = findPreference("buySensors");
			
	        pRemoveAds.setOnPreferenceClickListener(new OnPreferenceClickListener() 
	        {
	        	public boolean onPreferenceClick(Preference preference)
	        	{
					Toast.makeText(context, "REMOVED ADS", Toast.LENGTH_SHORT).show();	        	
					return true;
	        	}
	        });
	        
	        pAirMouse.setOnPreferenceClickListener(new OnPreferenceClickListener() 
	        {
	        	public boolean onPreferenceClick(Preference preference)
	        	{
					Toast.makeText(context, "ENABLED AIR MOUSE MODE", Toast.LENGTH_SHORT).show();	        	
					return true;
	        	}
	        });
	        
			// An entry stays clickable only while its item is not yet purchased.
			pAirMouse.setEnabled(!bp.isPurchased("com.e7.airsensmouselite.air_mouse"));
			pRemoveAds.setEnabled(!bp.isPurchased("com.e7.airsensmouselite.no_ads"));
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class MyPreferenceFragment extends PreferenceFragment
    {
		@Override
	    public void onCreate(final Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.xml.options);
	        
	        Preference pRemoveAds = findPreference("removeAds");
	        Preference pAirMouse = findPreference("buySensors");
	        
	        pRemoveAds.setOnPreferenceClickListener(new OnPreferenceClickListener() 
	        {
	        	public boolean onPreferenceClick(Preference preference)
	        	{
	        		// getActivity() supplies the Activity the purchase flow runs from.
	        		bp.purchase(getActivity(), "com.e7.airsensmouselite.no_ads");
	        		return true;
	        	}
	        });
	        
	        pAirMouse.setOnPreferenceClickListener(new OnPreferenceClickListener() 
	        {
	        	public boolean onPreferenceClick(Preference preference)
	        	{
	        		bp.purchase(getActivity(), "com.e7.airsensmouselite.air_mouse");
	        		return true;
	        	}
	        });
	        
			pAirMouse.setEnabled(!bp.isPurchased("com.e7.airsensmouselite.air_mouse"));
			pRemoveAds.setEnabled(!bp.isPurchased("com.e7.airsensmouselite.no_ads"));
	    }
		
		@Override
		public void onDestroy()
		{
			// bp is static and shared with the activity, so releasing it here affects any later
			// use until onCreate assigns a new instance.
			if (bp!=null)
			{
				bp.release();
			}
			super.onDestroy();
		}
    }
}
