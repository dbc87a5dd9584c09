/*
 * Shows the preference screen from R.xml.settings. On Honeycomb and later it uses the nested
 * PreferenceFragment; on older releases the activity loads the screen itself. Both paths do the
 * same setup. The mode and submode lists are enabled only when bp reports the air_mouse item as
 * purchased. Empty acceleration and sensitivity fields get defaults of 1.5 and 0.7. The submode
 * choices depend on whether the device has a gyroscope. The activity's onCreate fills the static
 * bp and mSensorManager fields before the fragment is attached, so the fragment can read them, and
 * the fragment's onDestroy releases bp.
 */
package com.e7.airsensmouselite;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Window;
import android.view.WindowManager;

public class Settings extends PreferenceActivity {

    /**
     * Static so the static MyPreferenceFragment can reach it. Each activity onCreate replaces it
     * with a new BillProcess bound to that activity.
     */
    private static BillProcess bp;
    /**
     * Also static for the fragment's sake. The fragment reads it only for the gyroscope lookup.
     */
    private static SensorManager mSensorManager;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before the version split because both branches use it to choose the submode
        // entries.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        bp=new BillProcess(this);

        // setStatusBarColor only takes effect when the window draws the system bar backgrounds and
        // the status bar is not translucent, so both flags are set first.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.DKGRAY);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The fragment replaces the activity's whole content view and does the preference
            // setup in its own onCreate, so the rest of this method runs only before Honeycomb.
            getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
        } else{

            addPreferencesFromResource(R.xml.settings);

            ListPreference mlistMode=(ListPreference) findPreference("mode");
            ListPreference mlistSubMode=(ListPreference) findPreference("submode");


            // The mode and submode lists stay greyed out until the air_mouse item is reported as
            // purchased.
            if (bp.isPurchased("com.e7.airsensmouselite.air_mouse")==true) {
                mlistMode.setEnabled(true);
                mlistSubMode.setEnabled(true);
            } else {
                mlistMode.setEnabled(false);
                mlistSubMode.setEnabled(false);
            }

            EditTextPreference mAccel=(EditTextPreference) findPreference("acceleration");
            EditTextPreference mSens=(EditTextPreference) findPreference("sensitivity");
            // An empty stored text is replaced with 1.5, so a field the user cleared falls back to
            // the default on the next visit. A value such as "2.0" is left as it is.
            if (mAccel.getText()!="") {
                if (mAccel.getText().compareTo("") == 0) {
                    mAccel.setText("1.5");
                }
            }
            else mAccel.setText("1.5");

            // Same rule for sensitivity, with 0.7 as the default.
            if (mSens.getText()!="") {
                if (mSens.getText().compareTo("") == 0) {
                    mSens.setText("0.7");
                }
            }
            else mSens.setText("0.7");

            // With a gyroscope, the submode list offers the sensor_mode entries and values;
            // without one it offers the no_sensor_mode pair. If the sensor service is null, the
            // entries from the XML stay in place.
            if (mSensorManager!=null) {
                if (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                    mlistSubMode.setEntries(getResources().getStringArray(R.array.sensor_mode));
                    mlistSubMode.setEntryValues(getResources().getStringArray(R.array.sensor_mode_value));
                } else {
                    mlistSubMode.setEntries(getResources().getStringArray(R.array.no_sensor_mode));
                    mlistSubMode.setEntryValues(getResources().getStringArray(R.array.no_sensor_mode_value));
                }
            }
        }

    }

    /**
     * Static so the framework can recreate it without an outer instance. All shared state
     * therefore comes through the static fields set by Settings.onCreate.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MyPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            ListPreference mlistMode=(ListPreference) findPreference("mode");
            ListPreference mlistSubMode=(ListPreference) findPreference("submode");

            // isPurchased is queried once for each list, and both lists get the same enabled
            // state.
            mlistMode.setEnabled(bp.isPurchased("com.e7.airsensmouselite.air_mouse"));
            mlistSubMode.setEnabled(bp.isPurchased("com.e7.airsensmouselite.air_mouse"));

            EditTextPreference mAccel=(EditTextPreference) findPreference("acceleration");
            EditTextPreference mSens=(EditTextPreference) findPreference("sensitivity");
            // Empty acceleration and sensitivity texts are reset to 1.5 and 0.7, as in the
            // pre-Honeycomb path.
            if (mAccel.getText()!="") {
                if (mAccel.getText().compareTo("") == 0) {
                    mAccel.setText("1.5");
                }
            }
            else mAccel.setText("1.5");

            if (mSens.getText()!="") {
                if (mSens.getText().compareTo("") == 0) {
                    mSens.setText("0.7");
                }
            }
            else mSens.setText("0.7");

            // Picks the submode entries by gyroscope presence, as in the activity branch.
            if (mSensorManager!=null) {
                if (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                    mlistSubMode.setEntries(getResources().getStringArray(R.array.sensor_mode));
                    mlistSubMode.setEntryValues(getResources().getStringArray(R.array.sensor_mode_value));
                } else {
                    mlistSubMode.setEntries(getResources().getStringArray(R.array.no_sensor_mode));
                    mlistSubMode.setEntryValues(getResources().getStringArray(R.array.no_sensor_mode_value));
                }
            }
        }

        @Override
        public void onDestroy() {
            // Releases the shared bp when the fragment goes away, before the superclass teardown
            // runs.
            if (bp != null)
                bp.release();

            super.onDestroy();
        }

    }


}
