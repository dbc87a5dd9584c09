/*
 * Main menu: two buttons open the Bluetooth and WiFi connect screens, and a navigation drawer
 * offers options, settings, store pages and an about dialog. A banner ad is hidden once the no-ads
 * item is purchased. On the first visit it shows the info dialog and sets "first" to false in the
 * "Options" preferences that MainActivity checks. When Settings returns, onActivityResult reads
 * the mouse settings from the default shared preferences into fields, replacing empty sensitivity
 * or acceleration with defaults and writing all values back.
 */
package com.e7.airsensmouselite;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectMouse extends AppCompatActivity{
	private DrawerLayout  mDrawerLayout;
	private ListView mDrawerList;
	
	private static BillProcess bp;
	
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * -1 means no drawer item chosen; in this class only the getter and setter touch it.
	 */
	private int currentDrawerPosition=-1;
	
	private ImageButton bConnectBluetooth;
	private ImageButton bConnectWifi;
	
	/**
	 * These mouse settings fields are filled only in onActivityResult after Settings returns.
	 */
	private float moveSensitivity;
	private float moveAcceleration;
	private int mode;
	private int submode;
	private int orientation;
	
	private boolean vibration;
	
	private SimpleAdapter mAdapter;

	public int getCurrentDrawerPosition() {
		return this.currentDrawerPosition;
	}

	public void setCurrentDrawerPosition(int currentDrawerPosition) {
		this.currentDrawerPosition = currentDrawerPosition;
	}
	
	/**
	 * Request code passed to startActivityForResult for Settings and matched in onActivityResult.
	 */
	private static final int RESULT_SETTINGS = 1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.selectmouse);
		
		bp = new BillProcess(this);       
        
		mDrawerList = (ListView) findViewById(R.id.navList);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Both drawer helpers need mDrawerList and mDrawerLayout, so the views are looked up
		// first.
		addDrawerItems(); 

		setupDrawer(); 
		
		// permitAll lifts StrictMode's thread checks on this thread, so blocking work such as
		// network access on the UI thread is not flagged.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Color.DKGRAY);
		}
		
	    // The ad is requested every time. When the no-ads item is purchased it is then hidden with
	    // GONE, which also frees its layout space.
	    AdView mAdView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	    
	    if (bp.isPurchased("com.e7.airsensmouselite.no_ads"))
		{
	    	mAdView.setVisibility(View.GONE);
		}
	    
	    // The home button becomes the drawer toggle; onOptionsItemSelected passes its clicks to
	    // mDrawerToggle.
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    
	    SharedPreferences prefs = getSharedPreferences("Options", MODE_PRIVATE);
		
		boolean first = prefs.getBoolean("first", true);
		
		if(first)
		{
			// With begin true the dialog gets a title, and the app-detail views stay as the layout
			// defines them.
			showInfo("", true);
	        
			SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first", false);
            editor.commit();
		}
        
        bConnectBluetooth = (ImageButton) findViewById(R.id.button1);
        
        bConnectBluetooth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(SelectMouse.this, ConnectScreenBluetooth.class);
                startActivity(intent);
            }
        });
        
        bConnectWifi = (ImageButton) findViewById(R.id.button2);

        bConnectWifi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	Intent intent = new Intent(SelectMouse.this, ConnectScreenWifi.class);
                startActivity(intent); 
            }
        });	        
    }
	
	/**
	 * Inflates R.layout.info into an AlertDialog. With begin false it shows the logo, two divider
	 * lines and text as HTML with working links; with begin true only the title is added. Child
	 * views are looked up through alertDialog after show(), because the dialog's content exists
	 * only once it is shown.
	 */
	private void showInfo(String text, boolean begin)
	{
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		View layout = inflater.inflate(R.layout.info, (ViewGroup) findViewById(R.id.infoLayout));
	
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		
		if (begin)
		{
			alertDialog.setTitle("Air Sens Mouse Lite");	
		}
		alertDialog.setView(layout);
		alertDialog.setIcon(R.drawable.ic_launcher);
		// The empty listener is enough: an AlertDialog button dismisses the dialog after its
		// listener runs.
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
		
		
		if (begin == false)
		{
			ImageView e7Logo = (ImageView) alertDialog.findViewById(R.id.e7Logo);
			e7Logo.setVisibility(View.VISIBLE);
			
			View line = alertDialog.findViewById(R.id.lineView); 
			line.setVisibility(View.VISIBLE);

			View line2 = alertDialog.findViewById(R.id.line2View); 
			line2.setVisibility(View.VISIBLE);
			
			TextView infoAppDetailText = (TextView) alertDialog.findViewById(R.id.infoAppDetailText); 
			infoAppDetailText.setText(Html.fromHtml(text)); 
	        infoAppDetailText.setVisibility(View.VISIBLE);
	        // LinkMovementMethod makes the anchors from Html.fromHtml respond to taps.
	        infoAppDetailText.setMovementMethod(LinkMovementMethod.getInstance());
		}

		TextView infoDetailText = (TextView) alertDialog.findViewById(R.id.infoDetailText);
		
		// Shown in both modes: HTML text with links for the server downloads and a contact
		// address.
		String infoMessage = 
        		"<br>Remember install the server in your computer to use this app.<br>" +
        		"You can download it in:<br>" +
        		"<a href=http://www.sample-studio.example/ASM-Server.jar>www.sample-studio.example/ASM-Server.jar</a>" +
        		"<br><br>And for Windows in:<br>" +
        		"<a href=http://www.sample-studio.example/ASM-Server.exe>www.sample-studio.example/ASM-Server.exe</a>" +
        		"<br><br>Thank you and send all your opinions to:<br>"+
        		"<a href=mailto:contact@sample-studio.example?subject=AirSensMouse-SS>contact@sample-studio.example</a>";
		
		infoDetailText.setText(Html.fromHtml(infoMessage)); 
        infoDetailText.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	private void addDrawerItems() {
		
		
		// optionsArray and mFlags are parallel: index i pairs a label with its icon, and the loop
		// bound 5 must match both lengths.
		final String[] optionsArray = { "Options", "Settings", "More Apps", "Vote", "About" };
	    int[] mFlags = { R.drawable.block, R.drawable.settings, R.drawable.star, R.drawable.fav, R.drawable.info };

	    List<HashMap<String,String>> mList = new ArrayList<HashMap<String,String>>();

	    for(int i=0;i<5;i++){
	        HashMap<String,String> hm = new HashMap<String,String>();
        	// SimpleAdapter binds a string to an ImageView by parsing it as a drawable resource
        	// id, so the id is stored as text.
        	hm.put("icon", Integer.toString(mFlags[i]));
	        hm.put("text", optionsArray[i]);
	        mList.add(hm);
	    }

	    String[] from = { "icon", "text" };

	    int[] to = { R.id.menuIcon, R.id.option };

	    mAdapter = new SimpleAdapter(this, mList, R.layout.menu_line, from, to);

	    mDrawerList.setAdapter(mAdapter);
	    
	    mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            
	        	// Positions follow optionsArray: 0 opens Options, 1 opens Settings for a result, 2
	        	// opens a store search, 3 opens this app's store page and 4 shows the about
	        	// dialog.
	        	switch (position) {
					case 0:
						Intent i = new Intent(SelectMouse.this, Options.class);
		                startActivity(i);
		                break;
					case 1:
						Intent in = new Intent(SelectMouse.this, Settings.class);
						startActivityForResult(in, RESULT_SETTINGS);
		                break; 
					case 2:
	        			try {
				        	// The market: scheme needs a store app; when no activity handles it,
				        	// the web address is opened instead.
				        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=\"Sample Studio\"")));
			            } catch (ActivityNotFoundException e) {
			            	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=" + "Sample+Studio")));
			            }
	        			break;
					case 3:
						try {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + getPackageName())));
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("http://play.google.com/store/apps/details?id="
											+ getPackageName())));
						}
					
						break;
					case 4:
						try {
							
							// getPackageInfo throws the checked NameNotFoundException, hence the
							// surrounding try; on that exception no dialog appears.
							String infoMessage = 
				        		"<h4 style=\"text-align: center;\"><b>"+getString(R.string.app_name)+"</b></h4>"+
				        		"<i>Version - "+getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName+"</i>"+
				        		"<br><br>Copyright © 2017 - Sample Studio" +
				        		"<br>All rights reserved" +
				        		"<br><br><a href=http://www.sample-studio.example>www.sample-studio.example</a>" +
				        		"<br>";
							
							showInfo(infoMessage, false);
	        			} 
						catch (PackageManager.NameNotFoundException e) 
						{
							e.printStackTrace();
						}
						break;
					default:
						break;
				}
	        	
	           // The drawer closes after every tap, including positions outside 0 to 4.
	           LinearLayout llo = (LinearLayout) findViewById(R.id.navLayout);
	           mDrawerLayout.closeDrawer(llo);
	        }
	    });
	}
	
	private void setupDrawer() {
		// Redrawing the options menu on open and close keeps action bar items in step with the
		// drawer state.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

			public void onDrawerOpened(View drawerView) {

				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu();
			}
		};

		mDrawerToggle.setDrawerIndicatorEnabled(true);
		// The toggle must be the drawer's listener to follow open, close and slide events.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
	}
	
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the indicator with the drawer's restored open or closed state once the activity
		// has been set up.
		mDrawerToggle.syncState();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added; the home button is handled separately through the toggle.
		return true;
	}
	
	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A true result means the toggle opened or closed the drawer in response to the home
		// button.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);
	  
		// resultCode is not checked, so the settings are reloaded however Settings was left.
		switch (requestCode) 
		{
			case RESULT_SETTINGS:

				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			 
				// Missing keys fall back to orientation "0", sensitivity "0.7", acceleration
				// "1.5", mode "1" and submode "0".
				String orientation = sharedPrefs.getString("orientation", "0");
				String sensitivity = sharedPrefs.getString("sensitivity", "0.7");
				String acceleration = sharedPrefs.getString("acceleration", "1.5");
				String mode = sharedPrefs.getString("mode", "1");
				String submode = sharedPrefs.getString("submode", "0");
				
				vibration = sharedPrefs.getBoolean("vibration", true);
				// These parses throw NumberFormatException if a stored value is not an integer.
				this.mode = Integer.valueOf(mode).intValue();
				this.submode = Integer.valueOf(submode).intValue();
				this.orientation = Integer.valueOf(orientation).intValue();
				
				// Writing the values back leaves each key present, holding the default when it was
				// missing.
				sharedPrefs.edit().putString("mode",  mode).commit();
				sharedPrefs.edit().putString("submode",  submode).commit();
				sharedPrefs.edit().putString("orientation",  orientation).commit();
	    		
				// An empty entry is replaced by its default, so "" becomes "0.7" and
				// moveSensitivity becomes 0.7f.
				if (sensitivity=="" || sensitivity.compareTo("")==0)
				{
					sensitivity = "0.7";
				}
				
				if (acceleration=="" || acceleration.compareTo("")==0)
				{
					acceleration = "1.5";
				}
			    
				this.moveSensitivity = Float.valueOf(sensitivity);
				sharedPrefs.edit().putString("sensitivity", sensitivity).commit();
				
				this.moveAcceleration = Float.valueOf(acceleration); 
				sharedPrefs.edit().putString("acceleration", acceleration).commit();
				break;
		}
	}
}
