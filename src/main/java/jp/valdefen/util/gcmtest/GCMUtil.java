package jp.valdefen.util.gcmtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import jp.valdefen.config.Config;

public class GCMUtil
{
	public static final String TAG = "GCMUtil";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before widening to long.
	 */
	public static final long REGID_TIME_TO_LIVE = 1000 * 60 * 60 * 24;	// 24hour
	
	public static final String SCHEME_FOR_INTENT = "coloplmlb://";
	
	
	/**
	 * Returns false when the device cannot use GCM. Otherwise returns true if there is no current
	 * id, the id differs from the saved one, or the saved registration is more than a day old.
	 */
	public static boolean isNeedToRegister(Context context, Config config)
	{
		try{
			GCMRegistrar.checkDevice(context);
		}catch(UnsupportedOperationException e){
			return false;
		}
		
		final String regid = GCMRegistrar.getRegistrationId(context);
		Long regTime = config.getC2DMRegistrationTime();
		long now = System.currentTimeMillis();
		
		return (regid.equals("")
			|| !config.getC2DMRegistrationId().equals(regid)
			|| now - regTime > REGID_TIME_TO_LIVE);
	}

	public static void register(Context context)
	{
		// Check that the device supports GCM.
		GCMRegistrar.checkDevice(context);
		
		// Check the manifest to be properly configured.
		GCMRegistrar.checkManifest(context);
		
		// Get the current registration id for application on GCM service, if present.
		// If it is empty, we need to register the application on GCM service through the register() method.
		String regId = GCMRegistrar.getRegistrationId(context);
		
		// Registration is requested only when no id exists yet, so repeated calls do not
		// re-register.
		if(regId.equals("") == true){
			GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");	// PROJECT_ID
		}else{

			Log.v(TAG, "Already registered");
		}
	}
	
	public static void unregister(Context context)
	{
		GCMRegistrar.unregister(context);
	}
	
	
	
	private static BroadcastReceiver notificationReceiver = null;
	
	/**
	 * A null receiver is ignored. Only broadcasts with this exact action reach the receiver.
	 */
	public static void registerNotificationReceiver(Context context, BroadcastReceiver receiver)
	{
		if( receiver != null )
		{
			Log.d(TAG, "registerNotificationReceiver");

			IntentFilter filter = new IntentFilter("jp.valdefen.cr2.RECEIVED_NOTIFICATION");
			context.registerReceiver(receiver, filter);
			
		}
	}
	
	public static void unregisterNotificationReceiver(Context context, BroadcastReceiver receiver)
	{
		if( receiver != null )
		{
			Log.d(TAG, "unregisterNotificationReceiver");
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so a repeated call only logs.
			try
			{
				
				context.unregisterReceiver(receiver);
			}
			catch( IllegalArgumentException e )
			{
				Log.e(TAG, "stopNotificationService catch exception.");
				e.printStackTrace();
			}
		}
	}
}
