/*
 * Shows the intro layout and routes to SelectMouse. On first launch, when the "Options"
 * preferences have no "first" flag, it stores default vibration, sensitivity, acceleration and
 * mode values and forwards after SPLASH_TIME_OUT. On later launches it forwards at once, first
 * resetting mode to "1" unless the air-mouse item is purchased. The "first" flag is cleared by
 * SelectMouse, not here.
 */
package com.e7.airsensmouselite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;


public class MainActivity extends Activity 
{
	private static BillProcess bp;
    /**
     * Splash delay in milliseconds: 4000 is four seconds.
     */
    private static int SPLASH_TIME_OUT = 4000;
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		bp = new BillProcess(this);
	
		SharedPreferences prefs = getSharedPreferences("Options", MODE_PRIVATE);
		
        setContentView(R.layout.intro); 
        
		boolean first = prefs.getBoolean("first", true);
		
		if(first)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("vibration", true);
			editor.putString("sensitivity", "0.7");
			editor.putString("acceleration", "1.5");
			editor.putString("mode", "1");
            editor.commit();
            
			new Handler().postDelayed(new Runnable()
			{
				/*
				 * Showing splash screen with a timer.
				 */
 
	            @Override
	            public void run()
	            {
                    // This method will be executed once the timer is over
	                Intent intent = new Intent(MainActivity.this, SelectMouse.class);
	                intent.putExtra("first", true);
	                startActivity(intent);
	                // close this activity
	                finish();
	            }
	        }, SPLASH_TIME_OUT);			
		}
		else
		{
			if(bp.isPurchased("com.e7.airsensmouselite.air_mouse") == false)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("mode", "1");
	            editor.commit();
			}
			
			Intent intent = new Intent(this, SelectMouse.class);
    		startActivity(intent);
    		// finish() removes the splash from the back stack, so Back from SelectMouse does not
    		// return to it.
    		finish();
		}
	}
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
