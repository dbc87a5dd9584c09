/*
 * Turns the phone into a remote mouse and keyboard, writing short text commands to an output
 * stream taken from the application object's Bluetooth or TCP socket. onCreate reads the saved
 * settings, picks the stream, locks orientation, registers the motion sensor and calls buttons()
 * to show the controls for the current mode; onActivityResult redoes this after the settings
 * screen closes. Sensor readings, finger moves, button touches and key presses all write to that
 * one stream: "x y" moves, "W n" wheel steps, "M1-ON"/"M1-OFF" and "M2-ON"/"M2-OFF" button states,
 * or key text. mode 1 is the touch-pad layout; any other mode is the tilt layout.
 */
package com.e7.airsensmouselite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.e7.airsensmouselite.ui.CustomKeyboard;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * The activity is its own SensorEventListener; it registers in onCreate, onResume and
 * onActivityResult, and unregisters in onPause and onDestroy.
 */
public class VirtualMouseBT extends AppCompatActivity implements SensorEventListener {
	/**
	 * Request code for the settings screen; onActivityResult reacts to it without checking the
	 * result code, so settings are reapplied however that screen is closed.
	 */
	private static final int RESULT_SETTINGS = 1;
    /**
     * True while the left button is held, from a touch on the left button or from the volume-up
     * key; checking it keeps repeated down events, such as key auto-repeat, from sending M1-ON
     * again.
     */
    private boolean pressLeft;
    /**
     * Same as pressLeft, for the right button and the volume-down key.
     */
    private boolean pressRight;
    /**
     * Time in milliseconds of the last touch-pad finger down; on release it tells a short tap from
     * a longer touch.
     */
    private long startClickTime;
    /**
     * Time of the last short tap on the touch pad, or 0 when no tap is pending; a finger down
     * within MAX_CLICK_DURATION of it starts a held left press.
     */
    private long secondClickTime;
    /**
     * Longest gap in milliseconds that still counts, both for a tap (down to up) and for a press
     * following a tap (up to next down).
     */
    private static final int MAX_CLICK_DURATION = 200;
    /**
     * True while a press that followed a tap is holding the left button down; the next finger up
     * sends M1-OFF and clears it.
     */
    private boolean leftClick;
    /**
     * 1 selects the touch-pad layout; any other value selects the tilt layout with the mouse
     * picture and the center wheel strip. Sensor motion is only sent when this is 0.
     */
    private int mode;
    /**
     * 0 reads the accelerometer, 1 the gyroscope.
     */
    private int submode;
    /**
     * Counts sensor events so the accelerometer path sends only on every fifth one; the gyroscope
     * path resets it to 0 on each event.
     */
    private int sensorSpeed;
    private SensorManager mSensorManager;
    /**
     * Sensor picked from submode; onResume registers this same sensor again.
     */
    private Sensor mSensor;
    private Vibrator vib;
    private boolean vibration;
    /**
     * 0 locks portrait, 1 locks landscape; other values request no lock.
     */
    private int orientation;
    private Toast toast;
    /**
     * Root layout view, passed to the custom keyboard when it is shown.
     */
    private View view;
    /**
     * Divided by the screen density when loaded, so a setting of 0.7 becomes 0.35 on a density-2.0
     * screen.
     */
    private float moveSensitivity; //Mouse speed
    /**
     * Used as an exponent for touch and wheel moves, and as a plain multiplier on sensor readings.
     */
    private float moveAcceleration; //Speed acceleration: 1 is linear, over 1 is accelerating, under 1 is decelerating
    /**
     * buttons() points this at button3 in touch-pad mode and at button1 in tilt mode, so the
     * listener sits on the visible view.
     */
    private ImageButton bLeft;
    /**
     * buttons() points this at button4 in touch-pad mode and at button2 in tilt mode.
     */
    private ImageButton bRight;
    /**
     * Center strip that acts as the scroll wheel in tilt mode; hidden in touch-pad mode.
     */
    private ImageButton bCenter;
    /**
     * Mouse picture, shown behind the buttons in tilt mode only.
     */
    private ImageView backMouse;

    // Movement pointer position
    private float movePreviousX; // Previous x position
    private float movePreviousY; // Previous y position
    /**
     * Fraction left after rounding the previous move, added to the next one so slow finger motion
     * still adds up to whole steps; reset to 0 on each finger down.
     */
    private float moveResultX; // Acceleration compensation for x
    private float moveResultY; // Acceleration compensation for y

    //Wheel
    private float wheelPrevious; // Previous y position
    /**
     * Fraction left after rounding the previous wheel step, carried into the next one so slow
     * drags still scroll; reset to 0 on each finger down.
     */
    private float wheelResult; // Acceleration compensation

    // Stream out to write into the BT port
    private OutputStream out;
    /**
     * Application object cast in onCreate; it holds the sockets and the connected flag read here.
     */
    protected RCBluetooth rcb;
    // True when ConnectScreenWifi opened this screen: the stream then comes from the TCP socket
    private boolean wifi;
    /**
     * Created by buttons() and again by onConfigurationChanged, each time with the application
     * object and the Wi-Fi flag; the keyboard menu item shows or hides it.
     */
    private CustomKeyboard mCustomKeyboard;
    /**
     * Static, so it refers to the purchase helper made by the most recently created instance.
     */
    private static BillProcess bp;

    // Preferences store
    private SharedPreferences prefs;


    @Override
	public void onCreate(Bundle savedInstanceState) {
    	try {
            super.onCreate(savedInstanceState);
            // The display stays on while this screen is open, so it does not time out while the
            // phone is used as a pointer.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // If the application object is not an RCBluetooth, this cast throws and the outer
            // catch closes the screen.
            rcb = (RCBluetooth) getApplication();
            // A missing extra reads as false, so the Bluetooth socket is used.
            wifi = getIntent().getBooleanExtra("wifi", false);

            setContentView(R.layout.vmouse);
            this.view = this.findViewById(R.id.vmouse);

            //reset the mouse button states
            pressRight = false;
            pressLeft = false;
            leftClick = false;
            sensorSpeed = 0;


            // Status bar colour can only be set from Lollipop on; older versions keep the default
            // bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.DKGRAY);
            }

            // An ad is always requested here; it is hidden further down if the no-ads purchase is
            // found.
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // Notify user if he's connected or not
            if (rcb.getConnected()) {
                toast = Toast.makeText(getApplicationContext(), "Connected", Toast.LENGTH_SHORT);
            } else {
                toast = Toast.makeText(getApplicationContext(), "Disconnected", Toast.LENGTH_SHORT);
            }

            try {
                toast.show();
                // The stream is fetched once and kept in out for every write in this class; the
                // wifi flag decides which socket supplies it, and an IOException here goes to the
                // inner catch.
                out = wifi ? rcb.getSocket().getOutputStream() : rcb.getSocketBT().getOutputStream();

                // Get user preferences
                mode = Integer.valueOf(prefs.getString("mode", "1"));
                submode = Integer.valueOf(prefs.getString("submode", "0"));
                orientation = Integer.valueOf(prefs.getString("orientation", "0"));

                float screenDensity = getResources().getDisplayMetrics().density;
                // A blank sensitivity falls back to 0.7 because Float.valueOf cannot parse blank
                // text.
                if (prefs.getString("sensitivity", "0.7") == "" || prefs.getString("sensitivity", "0.7").compareTo("") == 0)
                    moveSensitivity = 0.7f;
                else
                    moveSensitivity = Float.valueOf(prefs.getString("sensitivity", "0.7"));
                // Scaling by density evens out finger moves across screens: density 2.0 turns 0.7
                // into 0.35, and density 3.0 turns it into about 0.233.
                moveSensitivity = moveSensitivity / screenDensity;

                // A blank acceleration falls back to 1.5, for the same parsing reason.
                if (prefs.getString("acceleration", "1.5") == "" || prefs.getString("acceleration", "1.5").compareTo("") == 0)
                    moveAcceleration = 1.5f;
                else
                    moveAcceleration = Float.valueOf(prefs.getString("acceleration", "1.5"));
                vibration = prefs.getBoolean("vibration", true); // active vibration by default

                // Initialize buttons listeners
                bCenter = (ImageButton) findViewById(R.id.button5);
                // In tilt mode the center strip is a scroll wheel. A finger down sets the wheel
                // start point. Each move sends wheel steps and restarts a repeating buzz pattern
                // of 0 ms delay, 50 ms on and 100 ms off. Lifting the finger cancels the buzz.
                bCenter.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Actions other than down, up and move return false, so the view can
                        // handle them.
                        boolean eventConsumed = true;
                        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                            onTouchDown(event);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (vibration)
                                vib.cancel();
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            long[] pattern = {0, 50, 100};
                            if (vibration)
                                vib.vibrate(pattern, 0);
                            onTouchMove(event);
                        } else {
                            eventConsumed = false;
                        }
                        return eventConsumed;
                    }
                });
                bLeft = (ImageButton) findViewById(R.id.button3);
                bRight = (ImageButton) findViewById(R.id.button4);
                backMouse = (ImageView) findViewById(R.id.imageView1);

                // inScaled false decodes the picture at its stored pixel size instead of scaling
                // it to the screen density.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.mouse, options);
                backMouse.setImageBitmap(bm);

                // Lock the screen orientation and initialize the motion sensor
                mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // Each branch makes two requests in a row; the second one stays in effect, so
                // orientation ends locked to portrait or landscape.
                if (orientation == 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                // The accelerometer is read at the fastest rate and thinned to every fifth event
                // in onSensorChanged; the gyroscope is read at the normal rate and every event is
                // used.
                if (submode == 0) {
                    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
                } else if (submode == 1) {
                    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                    mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }

                // Ad visibility is decided only here and is not checked again elsewhere in this
                // class.
                bp = new BillProcess(this);
                if (bp != null && bp.isPurchased("com.e7.airsensmouselite.no_ads")) {
                    // ad remove on
                    mAdView.setVisibility(View.GONE);
                }
                // Must come after bLeft, bRight, bCenter and backMouse are found, since buttons()
                // changes their visibility and attaches listeners.
                buttons();
            } catch (IOException e1) {
                // Without a stream nothing can be sent, so the screen reports it and closes.
                e1.printStackTrace();
                Toast.makeText(getApplicationContext(), "Disconnected", Toast.LENGTH_SHORT).show();
                finish();
            }

        } catch (Exception e) {
    		e.printStackTrace();
    		// Setup stopped part way, so the screen has no stream or buttons to work with: say so
    		// and close it, which closes the connection too.
    		Toast.makeText(getApplicationContext(), "Disconnected", Toast.LENGTH_SHORT).show();
    		finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	mCustomKeyboard = new CustomKeyboard(this, R.id.keyboardview, R.xml.hexkbd, rcb, wifi);
    }

    @Override
    protected void onDestroy() {
        try {
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
            }
			// Closing the socket here ends the connection that the application object holds; over
			// Wi-Fi, closing the stream closes this screen's TCP socket.
			if (wifi && out != null)
				out.close();
			else if (!wifi && rcb.getSocketBT() != null)
				rcb.getSocketBT().close();
		} catch (IOException e) {
			Log.e("Program", "close() of connect socket failed", e);
		}
    	super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sensor is read only while this screen is in front; onResume registers it again.
        if (mSensorManager != null)
            mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSensorManager != null)
            mSensorManager.registerListener(this, mSensor, submode == 0 ? SensorManager.SENSOR_DELAY_FASTEST : SensorManager.SENSOR_DELAY_NORMAL);
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

    /**
     * Finds the current orientation relative to the device's natural one. If rotation 0 or 180
     * shows a tall screen, or rotation 90 or 270 a wide one, the device is naturally portrait.
     * Example: a phone at rotation 90 reporting 1920×1080 is naturally portrait and gets
     * LANDSCAPE; a tablet at rotation 90 reporting 1200×1920 is naturally landscape and gets
     * PORTRAIT. A square screen takes the landscape branch.
     */
    private int getScreenOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        else {
            // if the device's natural orientation is landscape or if the device
            // is square:
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    	float x = 0;
    	float y = 0;
        // Gyroscope in tilt mode: rotation about the z axis drives x in every orientation, while
        // the up/down axis and its sign depend on the current orientation.
        if (mode == 0 && submode == 1) {
            switch (getScreenOrientation()) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    x = event.values[2];
                    y = -event.values[1]; // up/down axis
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    x = event.values[2];
                    y = event.values[0]; // up/down axis
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    x = event.values[2];
                    y = event.values[1]; // up/down axis
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    x = event.values[2];
                    y = -event.values[0]; // up/down axis
                    break;
            }
        }
        else {
            // Here we get accelerometer raw data
            // We need to check screen orientation to convert accelerometer values to values for the device orientation
            switch (getScreenOrientation()) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    x = -event.values[1];
                    y = event.values[0]; // up/down axis
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    x = event.values[0];
                    y = event.values[1]; // up/down axis
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    x = event.values[1];
                    y = -event.values[0]; // up/down axis
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    x = -event.values[0];
                    y = -event.values[1]; // up/down axis
                    break;
            }
        }
        // Incremented on every event; with the accelerometer it keeps rising, and the test below
        // passes at 5, 10, 15 and so on.
        sensorSpeed++;
    	// If we are in accelerometric mode (basic and not static)
    	if (mode == 0 && submode == 0 && sensorSpeed % 5 == 0) {
    		x = x * moveAcceleration;
        	y = y * moveAcceleration;
        	// Nothing is sent while both axes stay inside the dead zone
        	if (!((x < 0.05 && x > -0.05) && (y < 0.05 && y > -0.05))) {
        		// Once the reading is past the dead zone, an axis still inside it is set to 0, so
        		// only the tilted direction moves the pointer.
        		if (x < 0.05 && x > -0.05)
        			x = 0;
        		if (y < 0.05 && y > -0.05)
        			y = 0;
        		x = x * moveSensitivity;
        		y = y * moveSensitivity;

                // 2 values: x : negative for left to right
                //           y : negative for up to down

                String total = x + " " + y;
                // Two floats joined with a space give text such as "0.0 0.2625"; getBytes uses the
                // platform default charset, which on Android is UTF-8.
                byte[] tosend1 = total.getBytes();

                try {
                    // Written directly rather than through sendData, so moves get no 20 ms pause;
                    // on a write failure the error is printed and the reading is dropped.
                    out.write(tosend1);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        	}
        }
        // If we are in gyroscopic mode
    	if (mode == 0 && submode == 1) {
    		// Gyroscope values are scaled by 10 before the acceleration factor, so the same dead
    		// zone and sensitivity suit its range: 0.1 rad/s becomes 1.0, then 1.5 with
    		// acceleration 1.5.
    		x = x*10;
        	y = y*10;
        	x = x * moveAcceleration;
        	// We apply acceleration if needed
        	y = y * moveAcceleration;
        	// Reset on each gyroscope event; the fifth-event limit applies only to the
        	// accelerometer.
        	sensorSpeed = 0;
        	// Nothing is sent while both axes stay inside the dead zone
        	if (!((x < 0.05 && x > -0.05) && (y < 0.05 && y > -0.05))) {
        		if (x < 0.05 && x > -0.05)
        			x = 0;
        		if (y < 0.05 && y > -0.05)
        			y = 0;
        		x = x * moveSensitivity;
        		y = y * moveSensitivity;
                // 2 values: x : negative for left to right
                //           y : negative for up to down
                String total = x + " " + y;
                byte[] tosend1 = total.getBytes();
                try {
                    out.write(tosend1);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        	}
        }
    }

    /**
     * Shows the controls for the current mode and points bLeft and bRight at the matching views
     * before attaching listeners, so the listeners always sit on the visible pair. It also creates
     * a new custom keyboard, so calling it after a settings change replaces the old keyboard.
     */
    public void buttons() {
        mCustomKeyboard = new CustomKeyboard(this, R.id.keyboardview, R.xml.hexkbd, rcb, wifi);
        // Touch-pad layout: hides everything, then shows only button3 and button4, using a tint on
        // their background to show a press.
        if (mode == 1) {
            bLeft.setVisibility(View.INVISIBLE);
            bRight.setVisibility(View.INVISIBLE);
            backMouse.setVisibility(View.INVISIBLE);
            bCenter.setVisibility(View.INVISIBLE);
            bLeft = (ImageButton) findViewById(R.id.button3);
            bRight = (ImageButton) findViewById(R.id.button4);
            bLeft.setVisibility(View.VISIBLE);
            bRight.setVisibility(View.VISIBLE);
            bLeft.getBackground().clearColorFilter();
            bRight.getBackground().clearColorFilter();
        } else {
            // Tilt layout: hides the pair currently held in bLeft and bRight, then shows button1
            // and button2 over the mouse picture, with transparent images until pressed.
            bLeft.setVisibility(View.INVISIBLE);
            bRight.setVisibility(View.INVISIBLE);
            backMouse.setVisibility(View.VISIBLE);
            bLeft = (ImageButton) findViewById(R.id.button1);
            bRight = (ImageButton) findViewById(R.id.button2);
            bCenter.setVisibility(View.VISIBLE);
            bLeft.setVisibility(View.VISIBLE);
            bRight.setVisibility(View.VISIBLE);
            bLeft.setImageResource(android.R.color.transparent);
            bRight.setImageResource(android.R.color.transparent);
        }
        // The first down sends M1-ON and shows the pressed look: a pushed image in tilt mode, a
        // white tint otherwise. The up sends M1-OFF and restores the look.
        bLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                    // Prevents a second down while the button is held, such as from a second
                    // finger, from sending another M1-ON.
                    if (!pressLeft) {
                        if (vibration)
                            vib.vibrate(50);
                        if (mode == 0) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inScaled = false;
                            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.push, options);
                            bLeft.setImageBitmap(bm);
                        } else {
                            v.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                        }
                        String msg = "M1-ON";
                        byte[] tosend = msg.getBytes();
                        sendData(tosend);
                        pressLeft = true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                    if (mode == 0) {
                        bLeft.setImageResource(android.R.color.transparent);
                    } else {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                    }
                    String msg = "M1-OFF";
                    byte[] tosend = msg.getBytes();
                    sendData(tosend);
                    pressLeft = false;
                }
                // True while pressed, so the view keeps getting this gesture's later events; false
                // after the release.
                return pressLeft;
            }
        });
        // Works like the left button, with M2 commands, the push1 image and pressRight.
        bRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                    if (!pressRight) {
                        if (vibration)
                            vib.vibrate(50);
                        if (mode == 0) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inScaled = false;
                            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.push1, options);
                            bRight.setImageBitmap(bm);
                        } else {
                            v.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                        }
                        String msg = "M2-ON";
                        byte[] tosend = msg.getBytes();
                        sendData(tosend);
                        pressRight = true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                    if (mode == 0) {
                        bRight.setImageResource(android.R.color.transparent);
                    } else {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                    }
                    String msg = "M2-OFF";
                    byte[] tosend = msg.getBytes();
                    sendData(tosend);
                    pressRight = false;
                }
                return pressRight;
            }
        });
    }

    /**
     * Writes one command, waits 20 ms, then flushes; the wait blocks the calling thread, which for
     * touch listeners and key handlers is the UI thread. Does nothing when there is no stream;
     * write and interrupt errors are only printed.
     */
    public void sendData(byte[] tosend) {
        try {
            if (out != null) {
                out.write(tosend);
                Thread.sleep(20);
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        byte[] tosend;
        String m;
        // Built before the switch from the character the key types with its current meta state.
        String pressedKey = "" + (char) event.getUnicodeChar();
        boolean eventConsumed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // pressLeft stops auto-repeated key downs from sending M1-ON again while the key
                // is held.
                if (!pressLeft) {
                    if (vibration)
                        vib.vibrate(50);
                    if (mode == 0) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inScaled = false;
                        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.push, options);
                        bLeft.setImageBitmap(bm);
                    } else {
                        bLeft.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        bLeft.invalidate();
                    }
                    m = "M1-ON";
                    tosend = m.getBytes();
                    pressLeft = true;
                    sendData(tosend);
                }
                return eventConsumed;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // pressRight stops auto-repeated key downs from sending M2-ON again while the key
                // is held.
                if (!pressRight) {
                    if (vibration)
                        vib.vibrate(50);
                    if (mode == 0) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inScaled = false;
                        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.push1, options);
                        bRight.setImageBitmap(bm);
                    } else {
                        bRight.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        bRight.invalidate();
                    }
                    m = "M2-ON";
                    tosend = m.getBytes();
                    pressRight = true;
                    sendData(tosend);
                }
                return eventConsumed;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_MENU:
                //Do nothing
                break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
                m = String.valueOf(keyCode);
                tosend = m.getBytes();
                sendData(tosend);
                break;
            default:
                // Back and power are left to the system and are never sent.
                if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_POWER) {
                    tosend = pressedKey.getBytes();
                    sendData(tosend);
                }
                break;
        }

        // Track the key for long presses and let the system handle it too
        event.startTracking();

        eventConsumed = super.onKeyDown(keyCode, event);

        return eventConsumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        String m;
        byte[] tosend;
        boolean eventConsumed = true;
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (mode == 0) {
                    bLeft.setImageResource(android.R.color.transparent);
                } else {
                    bLeft.getBackground().clearColorFilter();
                    bLeft.invalidate();
                }
                m = "M1-OFF";
                tosend = m.getBytes();
                pressLeft = false;
                sendData(tosend);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (mode == 0) {
                    bRight.setImageResource(android.R.color.transparent);
                } else {
                    bRight.getBackground().clearColorFilter();
                    bRight.invalidate();
                }
                m = "M2-OFF";
                tosend = m.getBytes();
                pressRight = false;
                sendData(tosend);
                break;
            default:
                eventConsumed = super.onKeyUp(keyCode, event);
        }
        return eventConsumed;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.keyboard:
                if (mCustomKeyboard != null) {
                    if (!mCustomKeyboard.isCustomKeyboardVisible()) {
                        mCustomKeyboard.showCustomKeyboard(view);
                    }
                    else {
                        mCustomKeyboard.hideCustomKeyboard();
                    }
                }
                break;
            case R.id.options:
                if (mCustomKeyboard != null) {
                    if (mCustomKeyboard.isCustomKeyboardVisible()) {
                        mCustomKeyboard.hideCustomKeyboard();
                    }
                }
                Intent i = new Intent(VirtualMouseBT.this, Settings.class);
                startActivityForResult(i, RESULT_SETTINGS);
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RESULT_SETTINGS:
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                String s = sharedPrefs.getString("orientation", "0");
                String sens = sharedPrefs.getString("sensitivity", "0.7");
                String accel = sharedPrefs.getString("acceleration", "1.5");
                String m = sharedPrefs.getString("mode", "1");
                String subm = sharedPrefs.getString("submode", "0");
                vibration = sharedPrefs.getBoolean("vibration", true);

                mode = Integer.valueOf(m);
                submode = Integer.valueOf(subm);
                orientation = Integer.valueOf(s);

                // Runs only if onCreate got as far as creating the sensor manager: the old
                // listener is removed and the new sensor registered, with the gyroscope now at the
                // game rate.
                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(this, mSensor);
                    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                    if (submode == 0) {
                        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
                    } else if (submode == 1) {
                        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
                    }
                }
                // A single request here, unlike the pair in onCreate.
                if (orientation == 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                buttons(); //To update the mode

                // Writes back the values just read; prefs and sharedPrefs both open the default
                // store.
                prefs.edit().putString("mode", m).commit();
                prefs.edit().putString("submode", subm).commit();
                prefs.edit().putString("orientation", s).commit();
                // Blank text cannot be parsed by Float.valueOf, so the defaults are used and
                // stored.
                if (sens == "" || sens.compareTo("") == 0)
                    sens = "0.7";
                if (accel == "" || accel.compareTo("") == 0)
                    accel = "1.5";
                // Same density scaling as onCreate, so sensitivity behaves the same after a
                // settings change.
                moveSensitivity = Float.valueOf(sens) / getResources().getDisplayMetrics().density;

                sharedPrefs.edit().putString("sensitivity", sens).commit();
                moveAcceleration = Float.valueOf(accel);
                sharedPrefs.edit().putString("acceleration", accel).commit();
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == 1) {
            switch (event.getAction()) {
           	case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (secondClickTime > 0) {
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - secondClickTime;
                        // Cleared on the next down whether or not the gap was short enough, so a
                        // recorded tap counts only once.
                        secondClickTime = 0;
                        if(clickDuration < MAX_CLICK_DURATION) {
                            //double click
                            if (vibration)
                                vib.vibrate(50);
                            bLeft.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            bLeft.invalidate();
                            String msg = "M1-ON";
                            byte[] tosend = msg.getBytes();
                            try {
                                out.write(tosend);
                                out.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            leftClick = true;
                        }
                    }
                    // Runs after the click check, so the pointer and wheel start points belong to
                    // this finger.
                    onTouchDown(event);
                    break;
           	case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // A held press after a tap takes priority; the up that ends it sends only
                    // M1-OFF and is not counted as a new tap.
                    if(leftClick){
                    //left release
                        bLeft.getBackground().clearColorFilter();
                        bLeft.invalidate();
                        String msg = "M1-OFF";
                        byte[] tosend = msg.getBytes();
                        try {
                            out.write(tosend);
                            out.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        leftClick = false;
                        } else {
                        // Measured from this gesture's finger down; a touch lasting 200 ms or more
                        // sends no click.
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if(clickDuration < MAX_CLICK_DURATION) {
                            //click event has occurred
                            secondClickTime = Calendar.getInstance().getTimeInMillis();
                            if (vibration)
                                vib.vibrate(50);
                            bLeft.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            bLeft.invalidate();
                            String msg = "M1-ON";
                            byte[] tosend = msg.getBytes();
                            try {
                                out.write(tosend);
                                out.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            bLeft.getBackground().clearColorFilter();
                            bLeft.invalidate();
                            msg = "M1-OFF";
                            tosend = msg.getBytes();
                            try {
                                out.write(tosend);
                                out.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            case MotionEvent.ACTION_MOVE:
                    onTouchMove(event);
                    break;
            }
        }

        // Always consumed, so the activity keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * Touch-pad mode resets the pointer start and the carried fractions; both modes reset the
     * wheel start, since two fingers or the center strip can scroll.
     */
    private void onTouchDown(MotionEvent event)
    {
        if (mode == 1) {
            movePreviousX = event.getRawX();
            movePreviousY = event.getRawY();
            moveResultX = 0;
            moveResultY = 0;
            onTouchDownMouseWheel(event);
        } else {
            onTouchDownMouseWheel(event);
        }
    }

    private void onTouchDownMouseWheel(MotionEvent event)
    {
        wheelPrevious = event.getRawY();
        wheelResult = 0;
    }

    /**
     * In touch-pad mode two or more fingers scroll and one finger moves the pointer; in tilt mode
     * this is reached only from the center strip, and every move scrolls.
     */
    private void onTouchMove(MotionEvent event)
    {
        if (mode == 1) {
            int fingersCount = event.getPointerCount();

            if(fingersCount > 1)
            {
                onTouchMoveMouseWheel(event);
            }
            else
            {
                onTouchMoveMouseMove(event);
            }
        } else {
            onTouchMoveMouseWheel(event);
        }
    }

    /**
     * Turns the finger's movement since the last event into whole pointer steps. The delta is
     * scaled by sensitivity, raised to the acceleration power with its sign kept, added to the
     * carried fraction and rounded. Example: a 10 px move with sensitivity 0.35 and acceleration
     * 1.5 gives 3.5, then about 6.55, which rounds to 7.
     */
    private void onTouchMoveMouseMove(MotionEvent event)
    {
        float moveRawX = event.getRawX() - movePreviousX;
        float moveRawY = event.getRawY() - movePreviousY;

        moveRawX *= moveSensitivity;
        moveRawY *= moveSensitivity;

        // Math.pow gets the absolute value because a negative base with a fractional exponent
        // gives NaN; signum then restores the direction.
        moveRawX = (float)(Math.pow(Math.abs(moveRawX), moveAcceleration) * Math.signum(moveRawX));
        moveRawY = (float)(Math.pow(Math.abs(moveRawY), moveAcceleration) * Math.signum(moveRawY));

        moveRawX += moveResultX;
        moveRawY += moveResultY;

        int moveXFinal = Math.round(moveRawX);
        int moveYFinal = Math.round(moveRawY);

        // Nothing is sent for a zero step, but the fraction is still carried below.
        if((moveXFinal != 0) || (moveYFinal != 0))
        {
            // Both axes are negated before sending, so the command has the opposite sign of the
            // finger's screen delta.
            String total = (-moveXFinal) + " " + (-moveYFinal);
            byte[] tosend = total.getBytes();

            try {
                out.write(tosend);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Carries the rounding error: 6.55 rounded to 7 leaves about -0.45, which makes the next
        // step smaller.
        moveResultX = moveRawX - moveXFinal;
        moveResultY = moveRawY - moveYFinal;

        // The baseline moves to this event, so the next delta counts only new motion.
        movePreviousX = event.getRawX();
        movePreviousY = event.getRawY();
    }

    //Wheel motion
    private void onTouchMoveMouseWheel(MotionEvent event)
    {
        // Uses the same scaling, power curve and carried fraction as pointer moves, but on the
        // vertical axis only and without negation: a 10 px drag down with sensitivity 0.35 and
        // acceleration 1.5 sends "W 7".
        float wheelRaw = event.getRawY() - wheelPrevious;

        wheelRaw *= moveSensitivity;
        wheelRaw = (float)(Math.pow(Math.abs(wheelRaw), moveAcceleration) * Math.signum(wheelRaw));

        wheelRaw += wheelResult;

        int wheelFinal = Math.round(wheelRaw);

        if(wheelFinal != 0)
        {
            //send wheel value
            String total = "W " + (wheelFinal);
            byte[] tosend = total.getBytes();

            try {
                out.write(tosend);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The fraction left after rounding is carried into the next wheel step.
        wheelResult = wheelRaw - wheelFinal;

        wheelPrevious = event.getRawY();
    }
}
