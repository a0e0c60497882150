package com.lanmetra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

/** يُطلق عند الوقت: إشعار يشغّل الأذان بصوت النظام (يعمل والجهاز نائم، بلا كود في الخلفية). */
public class AdhanReceiver extends BroadcastReceiver{
 /**
  * Posts the notification for one alarm. "n" is the prayer or reminder name, and "v" picks the
  * sound, where "silent" means a reminder with no sound.
  */
 public void onReceive(Context c,Intent in){
  // An alarm with no name has nothing to announce, so nothing is posted.
  String n=in.getStringExtra("n");if(n==null||n.length()==0)return;
  NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
  String v=in.getStringExtra("v");if(v==null)v="classic";
  // All notifications share request code 0 and one tap intent that only opens MainActivity.
  PendingIntent pi=PendingIntent.getActivity(c,0,new Intent(c,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
  /* تذكير أدعية: إشعار صامت */
  if(v.equals("silent")){
   Notification.Builder b;
   if(Build.VERSION.SDK_INT>=26){
    NotificationChannel ch=new NotificationChannel("huda_rem","تذكيرات الأذكار",NotificationManager.IMPORTANCE_DEFAULT);
    ch.setSound(null,null);nm.createNotificationChannel(ch);b=new Notification.Builder(c,"huda_rem");
   } else {b=new Notification.Builder(c);b.setPriority(0);}
   b.setSmallIcon(R.drawable.ic_notif).setContentTitle(n).setContentText("اضغط لفتح التطبيق").setContentIntent(pi).setAutoCancel(true);
   // The id is the clock modulo 100000 (1700000012345 gives 12345), so notifications posted at
   // different times usually don't replace each other.
   nm.notify((int)(System.currentTimeMillis()%100000),b.build());return;
  }
  // Unknown voices fall back to classic, so the resource name always matches a raw sound.
  if(!v.matches("makkah|madina|mishary|shahat"))v="classic";
  // For example, "makkah" maps to adhan_makkah and "classic" maps to adhan.
  String res="classic".equals(v)?"adhan":"adhan_"+v;
  Uri sound=Uri.parse("android.resource://"+c.getPackageName()+"/raw/"+res);
  Notification.Builder b;
  if(Build.VERSION.SDK_INT>=26){
   /* قناة جديدة لكل صوت: النظام يحفظ صوت القناة عند إنشائها فقط */
   NotificationChannel ch=new NotificationChannel("adhan_v2_"+v,"الأذان",NotificationManager.IMPORTANCE_HIGH);
   ch.setSound(sound,new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
   ch.enableVibration(true);nm.createNotificationChannel(ch);
   // This must use the same id as the channel just created, or the chosen sound is not used.
   b=new Notification.Builder(c,"adhan_v2_"+v);
  } else { b=new Notification.Builder(c); b.setSound(sound); b.setPriority(1); }
  b.setSmallIcon(R.drawable.ic_notif).setContentTitle("حان الآن موعد أذان "+n).setContentText("حيّ على الصلاة").setContentIntent(pi).setAutoCancel(true);
  nm.notify((int)(System.currentTimeMillis()%100000),b.build());
 }
}
