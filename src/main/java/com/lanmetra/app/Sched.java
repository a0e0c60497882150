package com.lanmetra.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** يضبط منبّهات النظام للأذان والتذكيرات (تعمل والجهاز نائم، وبعد إقلاعه). */
public class Sched {
 static final String PREFS="huda_alarms";
 /**
  * Saves the list, then schedules each entry. Each entry needs t (epoch ms), i (request code) and
  * n; v defaults to classic.
  */
 public static void apply(Context c,String json,boolean cancelAll){
  try{
   AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
   // PendingIntent matching ignores extras, so this cancels request codes 1..80. Ids outside that
   // range stay scheduled.
   if(cancelAll)for(int r=1;r<=80;r++)am.cancel(pi(c,r,"",""));
   // The list is saved before parsing, so BootReceiver replays exactly this text.
   c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().putString("list",json).apply();
   JSONArray a=new JSONArray(json);
   boolean exact=Build.VERSION.SDK_INT<31||am.canScheduleExactAlarms();/* إن سُحبت صلاحية الدقة يُكمل بدونها */
   long now=System.currentTimeMillis();
   for(int i=0;i<a.length();i++){
    // Past times are skipped. A malformed entry ends the loop and leaves the remaining entries
    // unscheduled.
    JSONObject o=a.getJSONObject(i);long t=o.getLong("t");if(t<=now)continue;
    PendingIntent p=pi(c,o.getInt("i"),o.getString("n"),o.optString("v","classic"));
    if(exact)am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,t,p);
    else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,t,p);
   }
  }catch(Exception e){}
 }
 static PendingIntent pi(Context c,int id,String n,String v){
  Intent in=new Intent(c,AdhanReceiver.class);in.putExtra("n",n);in.putExtra("v",v);
  return PendingIntent.getBroadcast(c,id,in,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
 }
}
