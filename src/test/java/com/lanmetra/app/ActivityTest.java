/*
 * Drives the launched activity in Robolectric and checks what it does for its page: the loaded
 * file, back-button handling, compass headings, location fixes, fullscreen, and exact-alarm
 * access. Each test gets a fresh activity from open(), with the bridge object the page sees as
 * "HudaNative". Calls into the page are posted to the main looper, so the tests idle that looper
 * through page() before reading the last evaluated script.
 */
package com.lanmetra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1 to 4, 10 and 11: the activity as the launcher starts it, and the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest{
 /**
  * Permission names passed to grantPermissions and compared, in this order, with the array the
  * activity requests.
  */
 static final String FINE="android.permission.ACCESS_FINE_LOCATION",COARSE="android.permission.ACCESS_COARSE_LOCATION";
 ActivityController<MainActivity> ctl; MainActivity a; ShadowWebView web; MainActivity.Bridge b;
 /**
  * setup() takes the activity through create, start and resume, so the page load and the
  * notification permission request have already happened when a test begins.
  */
 @Before public void open(){ctl=Robolectric.buildActivity(MainActivity.class).setup();a=ctl.get();web=shadowOf(a.w);b=(MainActivity.Bridge)web.getJavascriptInterface("HudaNative");}
 /**
  * Script sent to the page is posted, not run at once, so idling the main looper first makes the
  * result reflect the latest call.
  */
 String page(){shadowMainLooper().idle();return web.getLastEvaluatedJavascript();}
 /** Location with the network provider on, as on a phone; Robolectric starts with it off. */
 ShadowLocationManager lm(){ShadowLocationManager l=shadowOf((LocationManager)a.getSystemService(MainActivity.LOCATION_SERVICE));l.setProviderEnabled("network",true);return l;}
 /**
  * Builds a fix whose time decides which of several last-known fixes counts as newest.
  */
 static Location fix(String p,double lat,double lng,long t){Location l=new Location(p);l.setLatitude(lat);l.setLongitude(lng);l.setTime(t);return l;}

 @Test public void opensThePageWithTheBridge(){
  assertEquals("file:///android_asset/index.html",web.getLastLoadedUrl());
  assertNotNull(b);assertTrue(a.w.getSettings().getJavaScriptEnabled()&&a.w.getSettings().getDomStorageEnabled());
  ShadowActivity.PermissionsRequest q=shadowOf(a).getLastRequestedPermission();
  // Request code 1 is the notification permission asked for at startup; location uses code 2.
  assertEquals(1,q.requestCode);assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"},q.requestedPermissions);
  assertEquals("هدى",a.getString(R.string.app_name));
 }
 @Test public void backStaysOnlyWhenThePageSaysTrue(){
  a.onBackPressed();assertTrue(web.getLastEvaluatedJavascript().contains("window.onBack()"));
  // The same callback answers the page's reply: "true" keeps the activity open, and only the later
  // "false" finishes it.
  web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");assertFalse(a.isFinishing());
  web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");assertTrue(a.isFinishing());
 }
 @Test public void compassSendsHeadingsWhileOn(){
  ShadowSensorManager ss=shadowOf(a.sm);Sensor s=ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);ss.addSensor(s);
  // Registration happens on the main looper, hence the idle before checking the listener.
  b.startCompass();shadowMainLooper().idle();assertTrue(ss.hasListener(a,s));
  // A quarter turn about the vertical axis points the top of the phone west.
  a.onSensorChanged(SensorEventBuilder.newBuilder(s,new float[]{0,0,(float)Math.sin(Math.PI/4)}).build());
  // The regex keeps only the text inside the call's parentheses, so the test reads the heading
  // number alone; 270 is west.
  String sent=page();assertEquals(270,Double.parseDouble(sent.replaceAll(".*\\((.*)\\)","$1")),0.01);
  // A zero rotation vector must send nothing new, so the last script is still the 270 heading.
  a.onSensorChanged(SensorEventBuilder.newBuilder(s,new float[]{0,0,0}).build());assertEquals(sent,page());
  // The listener is dropped while paused and registered again on resume, for as long as the
  // compass is on.
  ctl.pause();assertFalse(ss.hasListener(a,s));ctl.resume();assertTrue(ss.hasListener(a,s));
  b.stopCompass();shadowMainLooper().idle();assertFalse(ss.hasListener(a,s));
 }
 @Test public void locationSendsTheNewestKnownFix(){
  shadowOf(a.getApplication()).grantPermissions(FINE);
  // The network fix has time 2000 against 1000 for gps, so its coordinates win even though gps is
  // also known.
  ShadowLocationManager l=lm();l.setLastKnownLocation("gps",fix("gps",1,2,1000));l.setLastKnownLocation("network",fix("network",21.4,39.8,2000));
  b.requestLocation();assertEquals("window.onNativeLocation(21.4,39.8)",page());
 }
 @Test public void approximateGrantStillGetsANetworkFix(){
  // Without a grant, requestLocation asks for permission instead of reading a fix.
  ShadowLocationManager l=lm();b.requestLocation();shadowMainLooper().idle();
  ShadowActivity.PermissionsRequest q=shadowOf(a).getLastRequestedPermission();
  assertEquals(2,q.requestCode);assertArrayEquals(new String[]{FINE,COARSE},q.requestedPermissions);
  // Results {-1,0} deny fine and grant coarse, so only the network provider remains usable, and
  // its next live fix must still reach the page.
  shadowOf(a.getApplication()).grantPermissions(COARSE);a.onRequestPermissionsResult(2,q.requestedPermissions,new int[]{-1,0});
  l.simulateLocation(fix("network",24.5,39.6,3000));
  assertEquals("window.onNativeLocation(24.5,39.6)",page());
 }
 @Test public void fullscreenSetsSystemUiVisibility(){
  // Turning fullscreen on sets a fixed flag value on the decor view; turning it off clears every
  // flag back to 0.
  b.fullscreen(true);shadowMainLooper().idle();assertEquals(4358,a.getWindow().getDecorView().getSystemUiVisibility());
  b.fullscreen(false);shadowMainLooper().idle();assertEquals(0,a.getWindow().getDecorView().getSystemUiVisibility());
 }
 @Test public void exactAlarmPermission(){
  ShadowAlarmManager.setCanScheduleExactAlarms(false);assertFalse(b.exactOk());
  ShadowAlarmManager.setCanScheduleExactAlarms(true);assertTrue(b.exactOk());
  b.askExact();shadowMainLooper().idle();Intent i=shadowOf(a).getNextStartedActivity();
  // The settings screen is opened for this app's package, identified by a package: URI.
  assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",i.getAction());assertEquals(Uri.parse("package:com.lanmetra.app"),i.getData());
 }
}
