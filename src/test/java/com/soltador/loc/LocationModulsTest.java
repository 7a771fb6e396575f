/*
 * Drives the LocationModuls native module through callNativeMethod on a started MainActivity and
 * reads its answers as locationReminder events. setUp turns location on, enables GPS and grants
 * fine location, so each test starts from the working case and switches off one condition. fix
 * feeds a GPS location to the shadow manager and idles the main looper so the module's listener
 * sends its event. Tests cover module registration, the disabled-service dialog, the
 * permission-settings round trip and listener removal on destroy.
 */
package com.soltador.loc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;
import android.view.ViewGroup;

import com.bellalia.MainActivity;
import com.bellalia.TestHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationModulsTest {

    private MainActivity activity;
    private ReactApplicationContext js;
    private ShadowLocationManager location;

    @Before
    public void setUp() {
        activity = TestHost.start();
        js = activity.getReactContext();
        location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private String lastEventName() {
        // Fails if the newest event is not locationReminder; otherwise returns its name field.
        return TestHost.lastEvent(activity, "locationReminder").getString("name");
    }

    private void fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The event data is later checked for these values, as the strings 22.5 and 113.9.
        fix.setLatitude(22.5);
        fix.setLongitude(113.9);
        location.simulateLocation(fix);
        // Idling runs the listener callbacks and anything they post before assertions read events.
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void startRegistersModulesAndShowsComponent() {
        // The order follows MainApplication's package list.
        assertEquals(Arrays.asList("LocationModuls", "RCTUpdateAppModule", "BaiduOcr"), js.getNativeModuleNames());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("bellalia", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void getLocateSendsTheFix() throws Exception {
        js.callNativeMethod("LocationModuls", "getLocate");
        fix();
        WritableMap event = TestHost.lastEvent(activity, "locationReminder");
        assertEquals("定位信息", event.getString("name"));
        assertTrue(event.getString("data"), event.getString("data").contains("\"lat\":\"22.5\""));
        assertTrue(event.getString("data").contains("\"lon\":\"113.9\""));
    }

    @Test
    public void destroyStopsWaitingForAFix() throws Exception {
        // A second activity is built so destroying it leaves setUp's activity alone. It shows one
        // waiting listener before destroy and none after.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getReactContext().callNativeMethod("LocationModuls", "getLocate");
        assertEquals(1, location.getLocationUpdateListeners().size());
        controller.destroy();
        assertTrue(location.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void serviceOffShowsDialogWhoseButtonsCancelOrOpenSettings() throws Exception {
        // With the service off, getLocate shows a titled dialog instead of asking for a fix. One
        // button reports the off state, and the other opens settings.
        location.setLocationEnabled(false);
        js.callNativeMethod("LocationModuls", "getLocate");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("定位服务未开启", shadowOf(dialog).getTitle().toString());
        // 取消
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("android定位服务未开启", lastEventName());

        js.callNativeMethod("LocationModuls", "getLocate");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // 设置: the location settings open, and coming back with location on the fix is taken
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // The settings screen is started for a result, so returning from it is what lets the
        // module check again.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        location.setLocationEnabled(true);
        // Returning with location on must close the dialog, and a later fix then produces the
        // location event.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(!dialog.isShowing());
        fix();
        assertEquals("定位信息", lastEventName());
    }

    @Test
    public void noPermissionIsReported() throws Exception {
        // The denial is reported at once as an event, with no dialog.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        js.callNativeMethod("LocationModuls", "getLocate");
        assertEquals("定位权限未开启", lastEventName());
    }

    @Test
    public void noProviderFails() throws Exception {
        // With both GPS and network off, the event is a failure whose data carries errorMsg.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        js.callNativeMethod("LocationModuls", "getLocate");
        WritableMap event = TestHost.lastEvent(activity, "locationReminder");
        assertEquals("定位失败", event.getString("name"));
        assertTrue(event.getString("data").contains("errorMsg"));
    }

    @Test
    public void setLocationAuthRechecksThePermissionOnReturn() throws Exception {
        js.callNativeMethod("LocationModuls", "setLocationAuth");
        ShadowActivity.IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
        // The intent opens the application's details page for its package.
        assertEquals("package:com.soltador", details.intent.getDataString());
        shadowOf(activity).receiveResult(details.intent, Activity.RESULT_OK, null);
        fix();
        assertEquals("定位信息", lastEventName());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        js.callNativeMethod("LocationModuls", "setLocationAuth");
        // The first intent is reused to deliver the result. After the denial, the return check
        // reports that permission is off rather than waiting for a fix.
        shadowOf(activity).receiveResult(details.intent, Activity.RESULT_OK, null);
        assertEquals("定位权限未开启", lastEventName());
    }
}
