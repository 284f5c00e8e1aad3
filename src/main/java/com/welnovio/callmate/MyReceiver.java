/*
 * Dispatches on each broadcast action it receives. A Wi-Fi connection starts MyService with
 * "bgupdate", and boot or "com.welnovio.init" starts it with "init" and schedules
 * "com.welnovio.updatedb" to reach the service daily around noon. An explicit
 * "com.welnovio.updatedb" is forwarded to the service. A ringing call whose number is in the block
 * list is ended, logged with DBController.inserthist and announced in a notification.
 */
package com.welnovio.callmate;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;

public class MyReceiver extends BroadcastReceiver {

	/**
	 * These are static, so they keep the last values assigned on an init or boot broadcast.
	 */
	static NotificationManager mNotificationManager;
	static NotificationCompat.Builder mBuilder;
	static AlarmManager am;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		
		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			 Bundle extras = intent.getExtras();
			 
		        try {

		        NetworkInfo nk=(NetworkInfo) extras.get("networkInfo");
		        Log.i("emplojjdsadas",nk.getState().toString());
		        // The network state is compared through its enum name, so only the "CONNECTED"
		        // state starts a background update. Every new connection starts one.
		        if(nk.getState().toString().equals("CONNECTED")){
		        	Intent  bgupdate = new Intent(context, MyService.class);
			        bgupdate.setAction("bgupdate");
			        context.startService(bgupdate);        	
		        }
		        
		        } catch (Exception e) {
					e.printStackTrace();
				}
		}
		if(action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("com.welnovio.init")){
			Intent init = new Intent(context, MyService.class);
			init.setAction("init");
			context.startService(init);
			
			mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder = new NotificationCompat.Builder(context);
			Calendar calendar = Calendar.getInstance();
			
			
			Intent doup = new Intent(context, MyService.class);
	        doup.setAction("com.welnovio.updatedb");
	        
	        
	        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        // Request code 0 and an intent of the same action and target identify the same
	        // PendingIntent each time. The cancel below therefore clears an earlier schedule, and
	        // repeated init broadcasts leave one daily alarm.
	        PendingIntent pi = PendingIntent.getService(context, 0, doup, PendingIntent.FLAG_UPDATE_CURRENT);

	        if (am != null) {
	            am.cancel(pi);
	        }
	        
	        // daily update at noon
	        calendar.set(Calendar.HOUR_OF_DAY, 12);
	        calendar.set(Calendar.MINUTE, 0);
	        calendar.set(Calendar.SECOND, 0);
	        

	        // The calendar is today at 12:00:00. If that time has passed, the first trigger is
	        // already due, so the alarm fires at once and then every INTERVAL_DAY after.
	        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY, pi);
	        
	        }else if(action.equals("com.welnovio.updatedb")){
	        Intent updatedb = new Intent(context, MyService.class);
	        updatedb.setAction("com.welnovio.updatedb");
			context.startService(updatedb);
		}

		else if (action
				.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			// A fresh DBController is made per broadcast, and each query it runs opens and closes
			// the database.
			DBController controller = new DBController(context);
			 String phoneNumber;
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        try {
	            // hidden ITelephony is reached by reflection to end the call
	            Class<?>  c = Class.forName(tm.getClass().getName());
	            Method m = c.getDeclaredMethod("getITelephony");
	            m.setAccessible(true);
	            ITelephony telephonyService = (ITelephony) m.invoke(tm);

	            phoneNumber = intent.getExtras().getString("incoming_number");
	            Log.d("INCOMING", ""+phoneNumber);
	            
	            // Only a ringing call is looked up. The number extra is absent for states that carry no
	            // number, and the idle broadcast after the call carries it again; both are ignored.
	            if(phoneNumber !=null && TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))){
	            HashMap<String, String> temphis;


	            // The number must match an rclist pn exactly, as stored. A non-empty map means it
	            // is on the block list.
	            temphis =controller.getblknum(phoneNumber);
				   	
		    	if (temphis.size()>0) {			    		
		    		telephonyService.endCall();
		    		// The pn saved is the one read from rclist, so gethis can later join the
		    		// history row back to it.
		    		controller.inserthist(temphis.get("pn"));
		    		
		    		NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    		
		    		
		    		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle(temphis.get("pn"))
					.setContentText(temphis.get("cn"));
		    		
		    		NotificationCompat.InboxStyle inboxStyle =
		    		        new NotificationCompat.InboxStyle();
		    		
		    		mBuilder.setStyle(inboxStyle);
			    		
		    		// Id 0 is fixed, so each blocked call replaces the previous notification
		    		// instead of adding a new one.
		    		mNotificationManager.notify(0, mBuilder.build());
						
				}
		    	
	    		
		    	Log.d("HANG UP", ""+phoneNumber);
	    		
		    			    
	            }
	                  
	} catch (Exception e) { 
	e.printStackTrace();
	}

	}
		}
	}
