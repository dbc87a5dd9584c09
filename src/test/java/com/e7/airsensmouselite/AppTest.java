package com.e7.airsensmouselite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The launch, menu, purchases, settings, store and about screens. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences options = app.getSharedPreferences("Options", 0);

    @After
    public void unpaid() {
        BillProcess.setPurchased("com.e7.airsensmouselite.no_ads", false);
        BillProcess.setPurchased("com.e7.airsensmouselite.air_mouse", false);
    }

    private static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstLaunchWritesDefaultsAndOpensMenuAfterSplash() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("0.7", options.getString("sensitivity", null));
        assertEquals("1.5", options.getString("acceleration", null));
        assertEquals("1", options.getString("mode", null));
        assertTrue(options.getBoolean("vibration", false));
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        assertNull(next(main));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent intent = next(main);
        assertEquals(SelectMouse.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("first", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void laterLaunchResetsModeUnlessAirMouseIsBought() {
        options.edit().putBoolean("first", false).putString("mode", "0").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SelectMouse.class.getName(), next(main).getComponent().getClassName());
        assertEquals("1", options.getString("mode", null));

        BillProcess.setPurchased("com.e7.airsensmouselite.air_mouse", true);
        options.edit().putString("mode", "0").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("0", options.getString("mode", null));
    }

    @Test
    public void menuShowsIntroOnceAndHomeButtonTogglesDrawer() {
        SelectMouse menu = Robolectric.buildActivity(SelectMouse.class).setup().get();
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = (TextView) intro.findViewById(R.id.infoDetailText);
        assertTrue(text.getText().toString().contains("install the server"));
        assertFalse(options.getBoolean("first", true));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.adView).getVisibility());

        DrawerLayout drawer = (DrawerLayout) menu.findViewById(R.id.drawer_layout);
        shadowOf(menu).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        shadowOf(menu).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        BillProcess.setPurchased("com.e7.airsensmouselite.no_ads", true);
        SelectMouse again = Robolectric.buildActivity(SelectMouse.class).setup().get();
        assertEquals(intro, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, again.findViewById(R.id.adView).getVisibility());
    }

    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    private static Preference preference(PreferenceActivity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(key);
    }

    @Test
    public void purchaseEntriesStartBillingAndAreDisabledOnceOwned() {
        Options screen = Robolectric.buildActivity(Options.class).setup().get();
        Preference ads = preference(screen, "removeAds");
        Preference sensors = preference(screen, "buySensors");
        assertTrue(ads.isEnabled());
        assertTrue(sensors.isEnabled());
        sensors.getOnPreferenceClickListener().onPreferenceClick(sensors);
        assertEquals("Billing is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(new BillProcess(app).isPurchased("com.e7.airsensmouselite.air_mouse"));

        BillProcess.setPurchased("com.e7.airsensmouselite.no_ads", true);
        BillProcess.setPurchased("com.e7.airsensmouselite.air_mouse", true);
        screen = Robolectric.buildActivity(Options.class).setup().get();
        assertFalse(preference(screen, "removeAds").isEnabled());
        assertFalse(preference(screen, "buySensors").isEnabled());
    }

    @Test
    public void settingsLockModesWhileUnpaidAndRestoreBlankValues() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("sensitivity", "").putString("acceleration", "").commit();
        SelectMouse menu = Robolectric.buildActivity(SelectMouse.class).setup().get();
        shadowOf((ListView) menu.findViewById(R.id.navList)).performItemClick(1);
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());

        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        assertFalse(preference(settings, "mode").isEnabled());
        assertFalse(preference(settings, "submode").isEnabled());
        assertEquals(1, ((ListPreference) preference(settings, "submode")).getEntries().length);
        assertEquals("0.7", ((EditTextPreference) preference(settings, "sensitivity")).getText());
        assertEquals("1.5", prefs.getString("acceleration", null));
        prefs.edit().putString("sensitivity", "").commit();
        shadowOf(menu).receiveResult(intent, 0, null);

        BillProcess.setPurchased("com.e7.airsensmouselite.air_mouse", true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        ListPreference submode = (ListPreference) preference(settings, "submode");
        assertTrue(submode.isEnabled());
        assertTrue(preference(settings, "mode").isEnabled());
        assertEquals("1", submode.getEntryValues()[1]);
    }

    @Test
    public void moreAppsAndVoteOpenTheStoreOrTheWeb() {
        SelectMouse menu = Robolectric.buildActivity(SelectMouse.class).setup().get();
        ListView list = (ListView) menu.findViewById(R.id.navList);
        shadowOf(list).performItemClick(2);
        assertEquals(Uri.parse("market://search?q=\"Sample Studio\""), next(menu).getData());
        shadowOf(list).performItemClick(3);
        assertEquals(Uri.parse("market://details?id=com.e7.airsensmouselite"), next(menu).getData());

        String web = "http://play.google.com/store/apps/details?id=com.e7.airsensmouselite";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(list).performItemClick(3);
        assertEquals(Uri.parse(web), next(menu).getData());
    }

    @Test
    public void aboutShowsNameVersionAndLinks() {
        SelectMouse menu = Robolectric.buildActivity(SelectMouse.class).setup().get();
        shadowOf((ListView) menu.findViewById(R.id.navList)).performItemClick(4);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        TextView detail = (TextView) about.findViewById(R.id.infoAppDetailText);
        String text = detail.getText().toString();
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertTrue(text, text.contains(menu.getString(R.string.app_name)));
        assertTrue(text, text.contains("Version - 1.0"));
        assertTrue(text, text.contains("www.sample-studio.example"));
        assertEquals(View.VISIBLE, about.findViewById(R.id.e7Logo).getVisibility());
    }
}
