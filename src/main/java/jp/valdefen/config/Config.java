package jp.valdefen.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.Iterator;

import jp.valdefen.cr2.R;
import jp.valdefen.util.Crypto;
import jp.valdefen.util.StringUtil;

import org.json.JSONObject;

/**
 * The app's stored configuration: the settings JSON from the server and the app's own state,
 * all in the SharedPreferences file "config".
 */
public class Config {

	/** Placeholder production address; the debug dialog and tests point it at another server. */
	public static String URL_SETTINGS = "http://gems.studio.example/api/settings";
	public static boolean debuggable = false;
	public static boolean isAppDebug = false;

	private static final String PREFS_NAME = "config";

	private static final String KEY_COOKIE_DOMAIN = "cookieDomain";
	private static final String KEY_SESSION_NAME = "sessionName";
	private static final String KEY_SID = "sid";
	private static final String KEY_REQUIRED_VERSION_CODE = "requiredVersionCode";
	private static final String KEY_LOCATION_CHECK_KEY = "locationCheckKey";
	/** Each entry of the settings' "urls" object is stored under this prefix plus its name. */
	private static final String KEY_URL_PREFIX = "url.";
	private static final String KEY_INSTALL_DATE = "installDate";
	private static final String KEY_NUM_OF_LAUNCHES = "numberOfLaunches";
	private static final String KEY_VERSION_CODE_OF_LAST_LAUNCH = "versionCodeOfLastLaunch";
	private static final String KEY_PLAY_STORE_VERSION = "playStoreVersion";
	private static final String KEY_C2DM_REGISTRATION_ID = "c2dmRegistrationId";
	private static final String KEY_C2DM_REGISTRATION_TIME = "c2dmRegistrationTime";
	private static final String KEY_DEVICE_PIXCEL_RATIO = "devicePixcelRatio";
	private static final String KEY_REFERRER = "referrer";
	private static final String KEY_OPEN_CONVERSION_PAGE_FLAG = "openConversionPageFlag";
	private static final String KEY_AUTO_REGISTER = "autoRegister";
	private static final String KEY_SHOW_DIALOG_FOR_DOCOMO_API = "showDialogForDoCoMoAPI";

	private static final String COOKIE_ANDROID_TOKEN = "androidToken";
	private static final String COOKIE_CARRIST2_ANDROID_TOKEN = "c2AndroidToken";
	private static final String COOKIE_APP_VERSION = "appVersion";
	private static final String COOKIE_OS_VERSION = "osVersion";
	private static final String COOKIE_APP_TYPE = "appType";
	private static final String APP_TYPE = "android";

	private final Context context;
	private final SharedPreferences prefs;

	public Config(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Clears everything stored, including the URL cache. */
	public static void allClear(Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		UrlConfig.clearAll();
	}

	/**
	 * Stores the settings JSON. Returns false and stores nothing when cookieDomain, session.name
	 * or urls.start is missing.
	 */
	public boolean setSettings(JSONObject settings) {
		String cookieDomain = settings.optString("cookieDomain", null);
		JSONObject session = settings.optJSONObject("session");
		String sessionName = session == null ? null : session.optString("name", null);
		JSONObject urls = settings.optJSONObject("urls");
		if (TextUtils.isEmpty(cookieDomain) || TextUtils.isEmpty(sessionName) || urls == null
				|| TextUtils.isEmpty(urls.optString("start", null))) {
			return false;
		}
		SharedPreferences.Editor editor = prefs.edit()
				.putString(KEY_COOKIE_DOMAIN, cookieDomain)
				.putString(KEY_SESSION_NAME, sessionName)
				.putInt(KEY_REQUIRED_VERSION_CODE, settings.optInt("requiredVersionCode", 0))
				.putString(KEY_LOCATION_CHECK_KEY, settings.optString("locationCheckKey", ""));
		Iterator<String> names = urls.keys();
		while (names.hasNext()) {
			String name = names.next();
			editor.putString(KEY_URL_PREFIX + name, urls.optString(name));
		}
		editor.commit();
		UrlConfig.clearAll();
		return true;
	}

	public Session getSession() {
		return new Session();
	}

	/** The login session: its cookie name comes from the settings, its id is stored here. */
	public class Session {
		public String getName() {
			return prefs.getString(KEY_SESSION_NAME, null);
		}

		public String getSid() {
			return prefs.getString(KEY_SID, null);
		}

		public void setSid(String sid) {
			prefs.edit().putString(KEY_SID, sid).commit();
		}

		public void signOut() {
			prefs.edit().remove(KEY_SID).commit();
		}
	}

	private String getUrl(String name) {
		return UrlConfig.get(prefs, KEY_URL_PREFIX + name);
	}

	public String getUrlOfStart() {
		return getUrl("start");
	}

	public String getUrlOfUpgrade() {
		return getUrl("upgrade");
	}

	public String getBaseUrl() {
		return getUrl("base");
	}

	public String getUrlOfGuestCheckInPage() {
		return getUrl("guestCheckInPage");
	}

	public String getUrlOfGuestCheckInPost() {
		return getUrl("guestCheckInPost");
	}

	public String getUrlOfInAppBillingRequest() {
		return getUrl("inAppBillingRequest");
	}

	public String getUrlOfInAppBillingSuccess() {
		return getUrl("inAppBillingSuccess");
	}

	public String getUrlOfNotificationDevicePost() {
		return getUrl("notificationDevicePost");
	}

	public String getUrlOfNotificationDeviceDelete() {
		return getUrl("notificationDeviceDelete");
	}

	/** Until settings are stored, the host of the settings URL. */
	public String getCookieDomain() {
		return prefs.getString(KEY_COOKIE_DOMAIN, Uri.parse(URL_SETTINGS).getHost());
	}

	/** The settings carry a single cookie domain, which serves both cookie sets. */
	public String getCookieCarrist2Domain() {
		return getCookieDomain();
	}

	public String getAndroidTokenCookieName() {
		return COOKIE_ANDROID_TOKEN;
	}

	public String getCarrist2AndroidTokenCookieName() {
		return COOKIE_CARRIST2_ANDROID_TOKEN;
	}

	public String getAppVersionCookieName() {
		return COOKIE_APP_VERSION;
	}

	public String getOSVersionCookieName() {
		return COOKIE_OS_VERSION;
	}

	public String getAppTypeCookieName() {
		return COOKIE_APP_TYPE;
	}

	public String getAppTypeCookieValue() {
		return APP_TYPE;
	}

	/** A token for the token cookies: the hash of the guest seed and the current time in seconds. */
	public String generateToken() {
		return StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(),
				new String[] { String.valueOf(System.currentTimeMillis() / 1000) });
	}

	public int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public String getVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}

	public int getRequiredVersionCode() {
		return prefs.getInt(KEY_REQUIRED_VERSION_CODE, 0);
	}

	/** 2: subscriptions supported, 1: in-app billing only, -1: no billing. */
	public int getPlayStoreVersion() {
		return prefs.getInt(KEY_PLAY_STORE_VERSION, 2);
	}

	public void setPlayStoreVersion(int version) {
		prefs.edit().putInt(KEY_PLAY_STORE_VERSION, version).commit();
	}

	public String getC2DMRegistrationId() {
		return prefs.getString(KEY_C2DM_REGISTRATION_ID, "");
	}

	public Long getC2DMRegistrationTime() {
		return prefs.getLong(KEY_C2DM_REGISTRATION_TIME, 0);
	}

	public void setC2DMRegistrationIdAndTime(String registrationId, long time) {
		prefs.edit().putString(KEY_C2DM_REGISTRATION_ID, registrationId)
				.putLong(KEY_C2DM_REGISTRATION_TIME, time).commit();
	}

	public String getLocationCheckKey() {
		return prefs.getString(KEY_LOCATION_CHECK_KEY, null);
	}

	/** The names of the network and GPS location settings, for the location error message. */
	public String[] getLocationSettingWording() {
		return new String[] { context.getString(R.string.word_setting_network1),
				context.getString(R.string.word_setting_gps1) };
	}

	public boolean isAutoRegisterSettingON() {
		return prefs.getBoolean(KEY_AUTO_REGISTER, false);
	}

	public float getDevicePixcelRatio() {
		return prefs.getFloat(KEY_DEVICE_PIXCEL_RATIO, 1.0f);
	}

	public void setDevicePixcelRatio(float ratio) {
		prefs.edit().putFloat(KEY_DEVICE_PIXCEL_RATIO, ratio).commit();
	}

	/** yyyyMMdd, or null before the first launch stored it. */
	public String getInstallDate() {
		return prefs.getString(KEY_INSTALL_DATE, null);
	}

	public void setInstallDate(String installDate) {
		prefs.edit().putString(KEY_INSTALL_DATE, installDate).commit();
	}

	public int getNumberOfLaunces() {
		return prefs.getInt(KEY_NUM_OF_LAUNCHES, 0);
	}

	public void incrementNumberOfLaunches() {
		prefs.edit().putInt(KEY_NUM_OF_LAUNCHES, getNumberOfLaunces() + 1).commit();
	}

	/** The install referrer as a query string, "" when none was stored. */
	public String getReferrerAtInstalled() {
		return prefs.getString(KEY_REFERRER, "");
	}

	public int getOpenConversionPageFlag() {
		return prefs.getInt(KEY_OPEN_CONVERSION_PAGE_FLAG, 0);
	}

	/** Records that the conversion page has been opened once. */
	public void setOpenConversionPageFlag() {
		prefs.edit().putInt(KEY_OPEN_CONVERSION_PAGE_FLAG, 1).commit();
	}

	public boolean getShowDialogForDoCoMoAPI() {
		return prefs.getBoolean(KEY_SHOW_DIALOG_FOR_DOCOMO_API, true);
	}

	/** True when a last-launch version code is stored and differs from the running one. */
	public boolean isUpdatedAndFirstLaunchOfThisVersion() {
		int last = prefs.getInt(KEY_VERSION_CODE_OF_LAST_LAUNCH, -1);
		return last != -1 && last != getVersionCode();
	}

	public void updateVersionCodeOfLastLaunch() {
		prefs.edit().putInt(KEY_VERSION_CODE_OF_LAST_LAUNCH, getVersionCode()).commit();
	}
}
