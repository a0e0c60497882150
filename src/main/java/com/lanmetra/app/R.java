package com.lanmetra.app;

public final class R{
 public static final class drawable{public static final int ic_notif=0x7f010000;}
 public static final class mipmap{public static final int ic_launcher=0x7f020000;}
 public static final class raw{public static final int adhan=0x7f030000,adhan_madina=0x7f030001,adhan_makkah=0x7f030002,adhan_mishary=0x7f030003,adhan_shahat=0x7f030004;}
 public static final class string{public static final int app_name=0x7f040000;}
 public static final class style{public static final int AppTheme=0x7f050000;}
}
