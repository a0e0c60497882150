/*
 * Checks the alarm side: the page hands over a JSON list of timed entries, Sched.apply turns the
 * future ones into wake-up alarms and saves the list, a fired alarm posts a notification whose
 * channel follows the entry's voice, and a boot broadcast re-arms the saved list. Fields are
 * rebuilt for each test, so every test starts with its own trigger time an hour ahead.
 */
package com.lanmetra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Jobs 7 to 9: the page's alarm list, the alarm firing, and the list armed again after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest{
 Application app=RuntimeEnvironment.getApplication();
 ShadowAlarmManager am=shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
 NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
 /**
  * One hour ahead, so the entry is in the future when scheduled and stays there for the whole
  * test.
  */
 long t=System.currentTimeMillis()+3600000;
 String list(String... e){return "["+String.join(",",e)+"]";}
 /**
  * Builds one entry as the page sends it: trigger time t, id i, name n and voice v.
  */
 String entry(long at,int i,String n,String v){return "{\"t\":"+at+",\"i\":"+i+",\"n\":\""+n+"\",\"v\":\""+v+"\"}";}
 /** Sends the alarm as the system would when it is due, and returns the notification it posts. */
 Notification fire(String n,String v){
  // Firing delivers the alarm's broadcast; idling lets the receiver post the notification before
  // it is read. Returns null when nothing was posted.
  Sched.apply(app,list(entry(t,1,n,v)),true);am.fireAlarm(am.peekNextScheduledAlarm());shadowMainLooper().idle();
  List<Notification> all=shadowOf(nm).getAllNotifications();return all.isEmpty()?null:all.get(0);
 }

 @Test public void scheduleSetsAlarmsForFutureEntries(){
  MainActivity a=Robolectric.setupActivity(MainActivity.class);
  MainActivity.Bridge b=(MainActivity.Bridge)shadowOf(a.w).getJavascriptInterface("HudaNative");
  // The third entry is two hours before t, an hour in the past, so only two alarms are expected.
  String json=list(entry(t,1,"الفجر","makkah"),entry(t+60000,2,"الظهر","classic"),entry(t-7200000,3,"old","classic"));
  b.schedule(json);
  List<ScheduledAlarm> s=am.getScheduledAlarms();assertEquals(2,s.size());
  assertEquals(AlarmManager.RTC_WAKEUP,s.get(0).getType());assertEquals(t,s.get(0).getTriggerAtMs());assertEquals(t+60000,s.get(1).getTriggerAtMs());
  // The stored list is the JSON exactly as given, past entry included.
  assertEquals(json,app.getSharedPreferences("huda_alarms",0).getString("list",null));
  b.schedule(list(entry(t+120000,5,"العصر","classic")));
  // A new list replaces the old one: the two earlier alarms are gone and only the t+120000 one
  // remains.
  assertEquals(1,am.getScheduledAlarms().size());assertEquals(t+120000,am.getNextScheduledAlarm().getTriggerAtMs());
 }
 @Test public void withoutExactPermissionAlarmsAreStillSet(){
  ShadowAlarmManager.setCanScheduleExactAlarms(false);
  Sched.apply(app,list(entry(t,1,"المغرب","classic")),true);
  // Without exact access the alarm is still set, but with a nonzero delivery window.
  assertEquals(1,am.getScheduledAlarms().size());assertNotEquals(0,am.getNextScheduledAlarm().getWindowLengthMs());
 }
 @Test public void adhanNotificationPlaysTheChosenVoice(){
  Notification n=fire("الفجر","makkah");
  assertEquals("حان الآن موعد أذان الفجر",n.extras.getString(Notification.EXTRA_TITLE));assertEquals("adhan_v2_makkah",n.getChannelId());
  // Each voice has its own channel, and its sound is the matching raw resource.
  assertEquals("android.resource://com.lanmetra.app/raw/adhan_makkah",nm.getNotificationChannel("adhan_v2_makkah").getSound().toString());
 }
 @Test public void unknownVoiceFallsBackToClassic(){
  assertEquals("adhan_v2_classic",fire("العشاء","bogus").getChannelId());
  // An unknown voice gets the classic channel, whose sound is raw/adhan without a suffix.
  assertEquals("android.resource://com.lanmetra.app/raw/adhan",nm.getNotificationChannel("adhan_v2_classic").getSound().toString());
 }
 @Test public void silentVoiceIsAQuietReminder(){
  Notification n=fire("أذكار الصباح","silent");
  assertEquals("أذكار الصباح",n.extras.getString(Notification.EXTRA_TITLE));assertEquals("huda_rem",n.getChannelId());
  // The "silent" voice posts the entry's name as the title on a channel with no sound.
  assertNull(nm.getNotificationChannel("huda_rem").getSound());
 }
 /**
  * An empty name posts nothing.
  */
 @Test public void noNameNoNotification(){assertNull(fire("","classic"));}
 @Test public void bootArmsTheSavedListAgain(){
  app.getSharedPreferences("huda_alarms",0).edit().putString("list",list(entry(t,4,"الفجر","classic"))).commit();
  // The boot broadcast reaches the app's receiver, which reads the saved list and schedules it
  // again.
  app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));shadowMainLooper().idle();
  assertEquals(t,am.getNextScheduledAlarm().getTriggerAtMs());
 }
}
