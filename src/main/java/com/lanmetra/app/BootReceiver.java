package com.lanmetra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** إعادة جدولة المنبّهات بعد إقلاع الجهاز (المنبّهات تُفقد عند الإقلاع). */
public class BootReceiver extends BroadcastReceiver{
 public void onReceive(Context c,Intent in){
  SharedPreferences sp=c.getSharedPreferences(Sched.PREFS,Context.MODE_PRIVATE);
  // This replays the last saved list without cancelling anything. Entries whose time has passed
  // are skipped by apply.
  Sched.apply(c,sp.getString("list","[]"),false);
 }
}
