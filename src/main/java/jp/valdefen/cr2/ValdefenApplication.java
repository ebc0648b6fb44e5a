package jp.valdefen.cr2;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import jp.valdefen.config.Config;
import jp.valdefen.util.AnalyticsUtil;

/**
 * Holds the app-wide state: the Config, analytics, the screen wake lock and the location
 * measurement (the latest fix of each provider).
 */
public class ValdefenApplication extends Application {

	private static final String DOCOMO_OPERATOR = "44010";

	private Config config;
	private boolean configDirty = false;
	private AnalyticsUtil analyticsUtil;
	private PowerManager.WakeLock wakeLock;
	private String urlOfShowSPModeDialog;

	/** provider name -> latest fix */
	private final HashMap<String, Location> locations = new HashMap<String, Location>();

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			synchronized (locations) {
				locations.put(location.getProvider(), location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/** The cached Config; after setConfigDirty(true) the next call creates a new one. */
	public synchronized Config getConfig() {
		if (config == null || configDirty) {
			config = new Config(this);
			configDirty = false;
		}
		return config;
	}

	public synchronized void setConfigDirty(boolean dirty) {
		configDirty = dirty;
	}

	/** True until the first launch has stored the install date. */
	public boolean isFirstLaunch() {
		return getConfig().getInstallDate() == null;
	}

	public synchronized AnalyticsUtil getAnalyticsUtil() {
		if (analyticsUtil == null) {
			analyticsUtil = new AnalyticsUtil();
		}
		return analyticsUtil;
	}

	public boolean networkIsConnected() {
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isMobileConnectivity() {
		NetworkInfo info = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();
	}

	/** True when the app's version code is below the one the server settings require. */
	public boolean isUpdateRequired() {
		return getConfig().getVersionCode() < getConfig().getRequiredVersionCode();
	}

	/** Keeps the screen on while the app is in front. */
	public synchronized void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "cr2:ValdefenApplication");
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	public synchronized void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/** The sp-mode page to show the user ("" when none). */
	public void setUrlOfShowSPModeDialog(String url) {
		urlOfShowSPModeDialog = url;
	}

	public boolean isCarrierDoCoMo() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && (DOCOMO_OPERATOR.equals(tm.getSimOperator())
				|| DOCOMO_OPERATOR.equals(tm.getNetworkOperator()));
	}

	public boolean isNetworkLocationEnabled() {
		return getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isGPSLocationEnabled() {
		return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Starts updates from the enabled providers. Returns 1 when both started, 2 when only the
	 * network provider, 3 when only GPS, -1 when neither is enabled.
	 */
	public int startLocationMeasurement() {
		boolean network = isNetworkLocationEnabled();
		boolean gps = isGPSLocationEnabled();
		LocationManager lm = getLocationManager();
		if (network) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener,
					Looper.getMainLooper());
		}
		if (gps) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener,
					Looper.getMainLooper());
		}
		if (network && gps) {
			return 1;
		}
		return network ? 2 : gps ? 3 : -1;
	}

	/** Stops the updates; with clear, also forgets the fixes measured so far. */
	public void stopLocationMeasurement(boolean clear) {
		getLocationManager().removeUpdates(locationListener);
		if (clear) {
			synchronized (locations) {
				locations.clear();
			}
		}
	}

	/** A copy of the latest fix per provider name. */
	public HashMap<String, Location> getLocations() {
		synchronized (locations) {
			return new HashMap<String, Location>(locations);
		}
	}

	/** The newest fix of any provider, or null. */
	public Location getLatestLocation() {
		Location latest = null;
		for (Location location : getLocations().values()) {
			if (latest == null || location.getTime() > latest.getTime()) {
				latest = location;
			}
		}
		return latest;
	}

	/** The accuracy in meters of the latest fix, Float.MAX_VALUE when there is none. */
	public float getNowAccuracy() {
		Location latest = getLatestLocation();
		return latest == null ? Float.MAX_VALUE : latest.getAccuracy();
	}

	private ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private LocationManager getLocationManager() {
		return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}
}
