/*
 * Snapshot of app, device, screen, locale, network and memory state plus stack-trace lines, built
 * from a Context and sent as an error report. The public constructor gathers every value once, at
 * creation. The object crosses process or component boundaries as a Parcelable, so writeToParcel
 * and the private Parcel constructor must handle the fields in exactly the same order and types.
 */
package com.ixtenix.funnetworks.exceptions;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;

import java.util.Locale;
import java.util.TimeZone;

public class ErrorObject implements Parcelable {
	
	public static final int ERROR_TYPE_EXC = 0;
	public static final int ERROR_TYPE_ANR = 1;

	public String an;
	public String v;
	public int vc;
	public String lv;
	public String bv;
	public String uid;
	public String m;
	public String dm;
	public String dv;
	
	public String cpu;
	public int w;
	public int h;
	
	/**
	 * The public constructor never sets these two, so they stay null unless assigned directly;
	 * they are still written to and read from the parcel.
	 */
	public String ssc;
	public String ssf;
	
	//player id
	public String pid;
	
	public long ts;

	public String[] st;
	
	public String cc;
	
	public String lc;
	
	public String os;
	public String sdk;
	public int tzo;
	
	//0 - offline, 1 - online (not wifi), 2 - wifi
	public int wifi;
	
	public long mam;
	public long maa;
	public long mat;
	public boolean msl;
	
	public ErrorObject(Context context, String[] st, String appId, String playerId) {
		
		// A null appId falls back to the context's package name.
		this.an = appId == null ? context.getPackageName() : appId;
		
		// These defaults stay in place when the package manager cannot find this package.
		String versionName = "000";
		int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } 
        catch (PackageManager.NameNotFoundException e) {
        }
		this.v = versionName;
		this.vc = versionCode;
		
		this.lv = FunNetworks.LIBRARY_VERSION;
		this.bv = AppConfig.BUILD_TYPE;
		this.uid = FunNetworks.getUDID();
		this.m = Build.MODEL;
		this.dv = Build.FINGERPRINT;
		this.dm = Build.MANUFACTURER;

        // Fills w, h and cpu; it needs the WINDOW_SERVICE from the same context.
        updateStats(context);

		this.ts = System.currentTimeMillis();
		
		this.st = st;
		
		this.cc = Locale.getDefault().getCountry();
		this.lc = Util.getO7LanguageCodeParam();
		
		this.os = Build.VERSION.RELEASE;
		this.sdk = Integer.toString(Build.VERSION.SDK_INT);
		// getRawOffset is in milliseconds and excludes daylight saving, so UTC+2 gives 7200000 /
		// 1000 = 7200 seconds.
		this.tzo = (int) (TimeZone.getDefault().getRawOffset() / 1000l); 
		
		// Starts at 0 and only moves to 2 if the device is first online and then on Wi-Fi.
		this.wifi = 0;
		if(Util.isOnline(context)){
			this.wifi = 1;
			if(Util.isWifi(context)){
				this.wifi = 2;
			}
		}
		
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);

		// Units differ: mam and mat stay in bytes, while maa is converted to MiB, so 536870912
		// available bytes become 512.
		this.mam = mi.threshold;
		this.maa = mi.availMem / 1048576L;
		// MemoryInfo.totalMem exists only from API 16, so older devices report -1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			this.mat =  mi.totalMem;
		}
		else{
			this.mat = -1L;
		}
		this.msl = mi.lowMemory;
		
		this.pid = playerId;
	}

    private void updateStats(Context context) {
        // Screen size and CPU info (speed, cores, ARM flag)
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        this.w = metrics.widthPixels;
        this.h = metrics.heightPixels;

        // Produces "speed,cores,archFlag,1", where archFlag is 1 for ARM and 0 otherwise, and the
        // last field is always 1.
        this.cpu = Util.getCPUSpeed() + "," + Util.getNumCores() + "," + (Util.isNonARMArchitecture() ? "0" : "1") + ",1";
    }
	
	public static final Parcelable.Creator<ErrorObject> CREATOR = new Parcelable.Creator<ErrorObject>() { 
		public ErrorObject createFromParcel(Parcel in) { 
		     return new ErrorObject(in); 
		} 
		
		public ErrorObject[] newArray(int size) { 
		     return new ErrorObject[size]; 
		} 
	}; 
	
	/**
	 * Reads fields in the same sequence writeToParcel writes them; reordering one side without the
	 * other shifts every later value.
	 */
	private ErrorObject(Parcel in) { 
	     this.an = in.readString();
	     this.v = in.readString();
	     this.vc = in.readInt();
	     this.lv = in.readString();
	     this.bv = in.readString();
	     this.uid = in.readString();
	     this.m = in.readString();
	     this.dv = in.readString();
		 this.dm = in.readString();
	     this.cpu = in.readString();
	     this.w = in.readInt();
	     this.h = in.readInt();
	     this.ssc = in.readString();
	     this.ssf = in.readString();
	     this.ts = in.readLong();
	     // st goes through writeArray, so it comes back as Object[] and each element is cast back
	     // to String.
	     Object[] objects = in.readArray(null);
	     this.st = new String[objects.length];
	     for(int i = 0; i < objects.length; i++){
	    	 this.st[i] = (String)objects[i];
	     }
	     this.cc = in.readString();
	     this.lc = in.readString();
	     
	     this.os = in.readString();
	     this.sdk = in.readString();
	     this.tzo = in.readInt();
	     
	     this.wifi = in.readInt();
	     
	     this.mam = in.readLong();
	     this.maa = in.readLong();
	     this.mat = in.readLong();
	     // msl travels as the string "true" or "false" and is parsed back here.
	     this.msl = Boolean.parseBoolean(in.readString());
	}
	
	@Override 
	public int describeContents() { 
	  return 0; 
	} 
	
	@Override 
	public void writeToParcel(Parcel dest, int flags) { 
	     dest.writeString(an);
	     dest.writeString(v);
	     dest.writeInt(vc);
	     dest.writeString(lv);
	     dest.writeString(bv);
	     dest.writeString(uid);
	     dest.writeString(m);
	     dest.writeString(dv);
	     dest.writeString(dm);
	     dest.writeString(cpu);
	     dest.writeInt(w);
	     dest.writeInt(h);
	     dest.writeString(ssc);
	     dest.writeString(ssf);
	     dest.writeLong(ts);
	     dest.writeArray(st);
	     dest.writeString(cc);
	     dest.writeString(lc);
	     
	     dest.writeString(os);
	     dest.writeString(sdk);
	     dest.writeInt(tzo);
	     
	     dest.writeInt(wifi);
	     
	     dest.writeLong(mam);
	     dest.writeLong(maa);
	     dest.writeLong(mat);
	     dest.writeString(Boolean.toString(msl));
	}
}
