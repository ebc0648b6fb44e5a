/*
 * Hosts the app's web content in a WebView and connects page script to native features: sound
 * effects, background music, video, location check-ins, in-app billing, clipboard, sharing and
 * device identifiers. The nested WebViewClient caches the current URL, starts or stops location
 * measurement per page, and arms a 30-second watchdog that swaps in an asset error page when a
 * load stalls. After each finished load it runs a background task that copies the session cookie
 * into config. Page script calls the JavascriptInterface object registered as "android"; most of
 * its methods first check that the current page belongs to an accepted host. Results go back to
 * the page by loading "javascript:" URLs that call functions on a Carrist2 object only if they
 * exist. The lifecycle shows a splash activity for result before loading the start URL, and stops
 * or resumes music and video around onPause, onResume, onStop and the screen-unlock broadcast.
 */
package jp.valdefen.cr2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.Settings;
import com.github.droidfu.concurrent.BetterAsyncTask;
import com.github.droidfu.imageloader.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.valdefen.config.Config;
import jp.valdefen.dialog.ValdefenDialog;
import jp.valdefen.dialog.NetworkErrorDialog;
import jp.valdefen.inappbilling.BillingService;
import jp.valdefen.inappbilling.Consts;
import jp.valdefen.inappbilling.PurchaseObserver;
import jp.valdefen.inappbilling.ResponseHandler;
import jp.valdefen.libs.GuestCheckinInfo;
import jp.valdefen.libs.MyUncaughtExceptionHandler;
import jp.valdefen.libs.TwitterLib;
import jp.valdefen.libs.sound.SoundLoadTask;
import jp.valdefen.libs.sound.SoundUnLoadTask;
import jp.valdefen.libs.sound.SoundUnLoadTaskCallback;
import jp.valdefen.libs.webkit.ValdefenWebChromeClient;
import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.network.HttpRequestListener;
import jp.valdefen.network.PostLocationAsGuestAsyncTask;
import jp.valdefen.network.PostLocationAsGuestAsyncTaskDelegate;
import jp.valdefen.network.PostLocationAsyncTask;
import jp.valdefen.network.PostLocationAsyncTaskDelegate;
import jp.valdefen.util.AnalyticsUtil;
import jp.valdefen.util.Crypto;
import jp.valdefen.util.DialogUtil;
import jp.valdefen.util.StringUtil;
import jp.valdefen.util.gcmtest.GCMUtil;
import jp.valdefen.view.DetectableKeyboardEventLayout;
import jp.valdefen.view.LoadingPanel;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the Activity lifecycle, this class receives results from the location post tasks,
 * keyboard show/hide events and the sound unload task through the interfaces it implements, so it
 * is itself the delegate passed to those tasks.
 */
public class StartActivity
        extends ValdefenActivity
        implements
            View.OnClickListener,
            PostLocationAsyncTaskDelegate,
            DetectableKeyboardEventLayout.KeyboardListener,
            PostLocationAsGuestAsyncTaskDelegate,
            SoundUnLoadTaskCallback {

    /**
     * Keeps mUrlString in step with navigation, toggles location measurement per page, owns the
     * load watchdog and replaces network failures with the bundled error page.
     */
    private class ValdefenWebViewClient extends WebViewClient {

        @SuppressWarnings("unused")
        public ValdefenWebViewClient() {
        }

        @Override
        public void onPageStarted(WebView view, final String urlString, Bitmap favicon) {
            super.onPageStarted(view, urlString, favicon);
            // Cached so getUrl can answer from non-UI threads, where the JavascriptInterface
            // methods run and the WebView itself must not be queried.
            mUrlString = urlString;

            // Measurement is stopped on every navigation and restarted only for the guest check-in
            // page, so leaving that page never leaves location updates running.
            stopLocationMeasurement();

            if (isPrefetchLocationUrl(urlString)) {
                startLocationMeasurement();
            }

            // Registered again on every page start under the script name "android"; the same
            // javascriptInterface instance is reused each time.
            view.addJavascriptInterface(javascriptInterface, "android");

            // Created lazily as a daemon Timer; onPageFinished cancels it and sets it back to
            // null, and a cancelled Timer cannot accept new tasks, so the next page start must
            // build a fresh one.
            if (webViewLoadingWDT == null) {
                webViewLoadingWDT = new Timer(true);
            }

            // Show the error page if loading does not finish in time
            webViewLoadingWDT.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's own thread, so the error page is handed to
                    // the UI thread through handler before the WebView is touched.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Error code 0 is passed because no WebView error occurred; the
                            // stalled URL is used both inside the page and as the history URL, so
                            // the failed address stays in the back stack.
                            loadDataWithBaseURL("file:///android_asset/",
                                    getErrorPageHtml(webView, 0, urlString), "text/html", "utf-8", urlString);
                        }
                    });
                }
            }, WATCH_DOG_TIMER_LIMIT);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, String url) {
            // Returning false lets the WebView load the URL itself; returning true means this
            // activity took it over.
            Log.e(TAG, "shouldOverrideUrlLoading: url = " + url);
            StartActivity.this.mUrlString = url;
            // Forced refresh, so every link the page follows carries a freshly generated token
            // cookie; any playing video is also stopped before leaving the page.
            setAuthenticationCookies();
            releaseVideoView();
            // Web pages (except YouTube) and scripts stay in the WebView
            if (url.startsWith("http") && !url.contains("youtube.com") || url.startsWith("javascript:")) {
                return false;
            }
            // onClickOtherSchemeLink always returns true, so payment, tel: and other-scheme links
            // are never loaded by the WebView.
            return onClickOtherSchemeLink(webView, url);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // A finished load disarms the watchdog; purge drops the cancelled task and the field
            // is cleared so onPageStarted knows to create a new Timer.
            if (webViewLoadingWDT != null) {
                webViewLoadingWDT.cancel();
                webViewLoadingWDT.purge();

                webViewLoadingWDT = null;
            }

            // The splash image is hidden only after a non-file page finishes, so pages loaded from
            // the asset folder leave it showing.
            ImageView splash = (ImageView) findViewById(R.id.splash_view);
            if (splash.getVisibility() == View.VISIBLE && !url.startsWith("file://")) {
                splash.setVisibility(View.GONE);
            }

            // Any task still running for the previous page is cancelled first, so only the latest
            // page's session sync goes on.
            cancelPageFinishedTask();
            startPageFinishedTask(StartActivity.this);

            getConfig().getDevicePixcelRatio();

            // The blackout page is a stopover: once it finishes the start URL is loaded.
            // onNewIntent uses it to restart the content after the app has been away for over an
            // hour.
            if (url.equals(URL_BLACKOUT_PAGE)) {
                view.loadUrl(getConfig().getUrlOfStart());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Only host lookup, connect and timeout failures swap in the error page; every other
            // code is logged and left to the WebView's own handling.
            switch (errorCode) {
                case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_TIMEOUT:
                    break;
                default:
                    Log.e(TAG, "ErrorCode:" + errorCode + " Description:" + description + " URL:"
                            + failingUrl);
                    return;
            }

            // The failing URL is kept on the view's tag, then the error page is loaded with the
            // asset folder as base so its relative resources resolve from assets.
            view.setTag(failingUrl);
            view.loadDataWithBaseURL("file:///android_asset/",
                    getErrorPageHtml(view, errorCode, failingUrl), "text/html", "utf-8", failingUrl);
        }

    }

    /**
     * Methods here are called by page script through the "android" bridge on a WebView worker
     * thread, not the UI thread, which is why they post UI work to handler and read the page URL
     * through the cached getUrl.
     */
    private class JavascriptInterface implements TwitterLib.TwitterShareTaskCallback {

        /**
         * True when the current page host equals or ends in "." plus one of the three accepted
         * domains, or when the page is an asset file. An empty URL gives false. Example: host
         * "a.studio.example" passes, while "xstudio.example" fails because the suffix check needs
         * the leading dot.
         */
        private boolean isValdefenDomain() {
            boolean result = true;

            String urlString = getUrl();
            if (!TextUtils.isEmpty(urlString)) {
                Uri uri = Uri.parse(urlString);
                String domain = uri.getHost();
                if (!isDomainOrSubdomain(domain, "studio.example")
                        && !isDomainOrSubdomain(domain, "shortlink.example")
                        && !isDomainOrSubdomain(domain, "studio-corp.example")
                        && !urlString.startsWith("file:///android_asset/")) {
                    result = false;
                }
            } else {
                result = false;
            }

            return result;
        }

        /**
         * A null host, as from a URL that Uri cannot split into a host, always gives false.
         */
        private boolean isDomainOrSubdomain(String host, String domain) {
            return host != null && (host.equals(domain) || host.endsWith("." + domain));
        }

        /**
         * The page proves it may refresh cookies by sending the hash of the guest seed, the
         * current token cookie value and the given time joined with colons. Only an exact match
         * forces a refresh; any mismatch is silently ignored.
         */
        public void updateAuthenticationCookie(String hash, int time) {
            if (isValdefenDomain()) {
                String nowTokenCookie = getCookie(getConfig().getCookieCarrist2Domain(),
                        getConfig().getCarrist2AndroidTokenCookieName());

                String seed = Crypto.getGuestSeed();
                String generatedHash = StringUtil.generateHashByJoiningColon(seed,
                        new String[] {
                                nowTokenCookie, String.valueOf(time)
                        });

                if (generatedHash.equals(hash)) {
                    setAuthenticationCookies();
                }
            }
        }

        /**
         * Stored in config only for accepted pages; the value is then logged back from config.
         */
        public void setDevicePixcelRatio(float devicePixcelRatio) {
            if (isValdefenDomain()) {
                getConfig().setDevicePixcelRatio(devicePixcelRatio);
                Log.e("devicePixcelRatio",
                        Float.toString(StartActivity.this.getConfig().getDevicePixcelRatio()));
            }
        }

        /**
         * isShown is read on the bridge thread and the panel is shown on the UI thread. When the
         * panel reports it was shown, cookies are refreshed non-forcibly, meaning only if five
         * minutes have passed since the last refresh.
         */
        public void showLoadingPanel() {
            if (isValdefenDomain()) {
                if (loadingPanel.isShown() == false) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingPanel.showLoadingPanel(R.string.loading)) {
                                setAuthenticationCookies(false);
                            }
                        }
                    });
                }
            }
        }

        public void dismissLoadingPanel() {
            if (isValdefenDomain()) {
                if (loadingPanel.isShown() == true) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingPanel.dismissLoadingPanel();
                        }
                    });
                }
            }
        }

        /**
         * Returns -2 when the page is not accepted, otherwise the code from
         * startPostLocationAsGuestAsyncTask: -1 while a guest post is in flight, -2 when no
         * locations are stored, 1 when the post started.
         */
        public int doGuestCheckin(String appId, String guestUserId, String time, String hash) {
            int result = -2;

            if (isValdefenDomain()) {
                result = startPostLocationAsGuestAsyncTask(appId, guestUserId, time, hash);
            }

            return result;
        }

        /**
         * The key must equal the MD5 of the config location check key, a dot, and the current page
         * host, so a key is valid for one host only. Example: on host "a.studio.example" the
         * expected value is MD5 of "<checkKey>.a.studio.example". An unparsable URL or a hashing
         * failure gives false.
         */
        private boolean checkLocationKey(String key) {
            boolean result = false;

            if (!isValdefenDomain()) {
                result = false;
            } else if (key == null) {
                result = false;
            } else {
                String pageUrl = getUrl();
                if (pageUrl == null) {
                    result = false;
                } else {
                    String domain;
                    try {
                        URI uri = new URI(pageUrl);
                        domain = uri.getHost();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        return false;
                    }
                    String locationKey = getConfig().getLocationCheckKey();
                    String md5Key = null;
                    try {
                        md5Key = Crypto.encryptMD5(locationKey + "." + domain);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    result = (md5Key != null && md5Key.equals(key));
                }
            }

            return result;
        }

        /**
         * Returns JSON with latitude, longitude and time (the Location fix time in epoch
         * milliseconds), or null when the check fails, no location is known yet, or JSON building
         * fails.
         */
        public String getLocation(String key) {
            String result = null;

            if (isValdefenDomain() && this.checkLocationKey(key)) {
                Location location = ((ValdefenApplication) (getApplication())).getLatestLocation();
                if (location != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("latitude", location.getLatitude());
                        json.put("longitude", location.getLongitude());
                        json.put("time", location.getTime());

                        result = json.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        /**
         * Slots run from 0 to 32 (MAX_SLOT_ID is 33). A slot already holding a sound is unloaded
         * first, so a name that is not a raw resource leaves the slot empty (-1). SoundPool.load
         * returns a sample ID at once while decoding goes on in the background, so true means the
         * load was queued, not that it finished.
         */
        public boolean loadSound(int slotId, String soundid) {
            boolean result = false;
            Log.d(TAG, "loadSound");
            if (isValdefenDomain()) {
                if (!TextUtils.isEmpty(soundid)) {
                    if (slotId >= 0 && slotId < MAX_SLOT_ID) {
                        if (mSounds[slotId] != -1) {
                            unloadSound(slotId);
                        }
                        int soundResId = getResources().getIdentifier(soundid, "raw",
                                getPackageName());

                        if (soundResId != 0) {
                            mSounds[slotId] = mSoundPool.load(StartActivity.this, soundResId, 1);
                            Log.d(TAG, "loadSound soundID:" + mSounds[slotId]);
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Unloads every slot synchronously on the bridge thread, but keeps the SoundPool alive,
         * unlike the activity's unloadAllSounds, which runs a task and then releases the pool.
         */
        public boolean unloadAllSounds() {
            Log.d(TAG, "unloadAllSounds");
            if (isValdefenDomain()) {
                for (int slotId = 0; slotId < MAX_SLOT_ID; ++slotId) {
                    unloadSound(slotId);
                }
                return true;
            }
            return false;
        }

        /**
         * Returns the result of SoundPool.unload; the slot is marked empty (-1) whatever that
         * result is, so a later loadSound will not try to unload it again.
         */
        public boolean unloadSound(int slotId) {
            boolean result = false;
            if (isValdefenDomain()) {
                if (slotId >= 0 && slotId < MAX_SLOT_ID) {
                    int soundID = mSounds[slotId];
                    if (soundID != -1) {
                        result = mSoundPool.unload(soundID);
                        Log.d(TAG, "unloadSound soundID:" + soundID + ", result =" + result);
                        mSounds[slotId] = -1;
                    }
                }
            }
            return result;
        }

        /**
         * Plays only while isRunning is true, that is between onResume or onRestart and the next
         * onPause or onStop. Both channels use a fixed 0.7 volume, priority 0 and rate 1; loop
         * follows SoundPool rules: -1 repeats forever, 0 plays once, n plays n extra times.
         */
        public boolean playSound(int slotId, float volume, int loop) {
            boolean result = false;
            if (isValdefenDomain()) {
                if (isRunning) {
                    Log.d(TAG, "playSound");
                    if (slotId >= 0 && slotId < MAX_SLOT_ID) {
                        int soundID = mSounds[slotId];
                        Log.d(TAG, "playSound soundID:" + soundID);
                        if (soundID != -1) {
                            if (mSoundPool != null) {
                                mSoundPool.play(soundID, 0.7f, 0.7f, 0, loop, 1f);
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Reads "<name>.css" from assets and joins the lines without newlines, then trims. A
         * missing asset gives an empty string after the stack trace is printed; a page that is not
         * accepted gets null.
         */
        public String loadCssFromAsset(final String name) {

            String result = null;

            if (isValdefenDomain()) {
                AssetManager as = getResources().getAssets();
                InputStream is = null;
                BufferedReader br = null;
                StringBuilder sb = new StringBuilder();
                try {
                    is = as.open(name + ".css");
                    br = new BufferedReader(new InputStreamReader(is));
                    String str;
                    while ((str = br.readLine()) != null) {
                        sb.append(str);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (null != br) {
                        try {
                            br.close();
                        } catch (IOException ignore) {
                        }
                    }
                    if (null != is) {
                        try {
                            is.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
                result = sb.toString().trim();
            }

            return result;
        }

        /**
         * Hands the URL to whatever app handles ACTION_VIEW; empty or null URLs are ignored.
         */
        public void openWithBrowser(String url) {
            if (isValdefenDomain()) {
                if (url != null && url.length() != 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        }

        /**
         * Starts the track unless the same bgmId is already playing, in which case the music is
         * left alone and false is returned. True only means playMediaPlayer was called; that
         * method still refuses to play while the activity is stopped or the screen is locked.
         */
        public boolean playBgm(String bgmId, boolean isLoop, int volume) {
            boolean result = false;

            if (isValdefenDomain()) {
                Log.d(TAG, "playBgm " + bgmId + " " + isLoop + " " + volume);
                if (mmediaPlayer == null
                        || mmediaPlayer.isPlaying() == false
                        || mnowPlayBgmId == null
                        || !mnowPlayBgmId.equals(bgmId)) {

                    playMediaPlayer(bgmId, isLoop, volume);
                    result = true;
                }
            }

            return result;
        }

        /**
         * Clearing mnowPlayBgmId is what keeps resumeMediaPlayer from restarting the track on the
         * next resume or unlock. reset returns the player to its idle state so a new data source
         * can be set later.
         */
        public boolean stopBgm() {
            boolean result = false;

            Log.d(TAG, "stopBgm");
            if (isValdefenDomain()) {
                if (mmediaPlayer != null) {
                    if (mmediaPlayer.isPlaying() == true) {
                        mmediaPlayer.stop();
                    }
                    mmediaPlayer.reset();
                }
                mnowPlayBgmId = null;
                result = true;
            }

            return result;
        }

        /**
         * Clears the WebView cache including disk files, posted to the UI thread when called from
         * the bridge.
         */
        public void cacheClear() {
            if (isValdefenDomain()) {
                clearCache(true);
            }
        }

        /**
         * getPackageInfo throws NameNotFoundException for a package that is not installed, and
         * that case is caught as false.
         */
        public boolean isAppInstalled(String pkgname) {
            boolean result = false;

            if (isValdefenDomain()) {
                if (pkgname != null) {
                    PackageManager packageManager = getPackageManager();
                    try {
                        PackageInfo pkgInfo = packageManager.getPackageInfo(pkgname,
                                PackageManager.GET_SIGNATURES);
                        if (pkgInfo != null) {
                            result = true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }

            return result;
        }

        /**
         * Uses the legacy text ClipboardManager; any exception while setting the text is swallowed
         * and reported as false.
         */
        public boolean copyToClipboard(String text) {
            boolean result = false;

            if (isValdefenDomain()) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    try {
                        clipboardManager.setText(text);
                        result = true;
                    } catch (Exception e) {
                    }
                }
            }

            return result;
        }

        /**
         * Returns "" for pages that are not accepted or when no clipboard service exists, and null
         * when the clipboard holds no text.
         */
        public String getTextFromClipboard() {
            String result;

            if (!isValdefenDomain()) {
                result = "";
            } else {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboardManager == null) {
                    result = "";
                } else {
                    CharSequence text = clipboardManager.getText();
                    result = text == null ? null : text.toString();
                }
            }

            return result;
        }

        /**
         * Sends a plain-text ACTION_SEND intent straight to startActivity without a chooser;
         * failures such as no matching activity are swallowed.
         */
        public void shareString(String text) {
            if (isValdefenDomain()) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Answers only for the one expected key string; anything else yields "". The identifier
         * falls back from device ID to SIM serial, subscriber ID, then line number. The result is
         * Crypto.encrypt of "1:" plus the MD5 of "<id>:<key>". If every identifier is empty a null
         * id is joined as the text "null".
         */
        public String getUniqueId(String key) {

            String result;

            if (!isValdefenDomain()) {
                result = "";
            } else if (TextUtils.isEmpty(key) || !key.equals("YOUR_UNIQUE_ID_KEY")) {
                result = "";
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) StartActivity.this
                        .getSystemService(TELEPHONY_SERVICE);
                if (telephonyManager == null) {
                    result = "";
                } else {
                    // Fall back through the available device identifiers
                    String deviceid = telephonyManager.getDeviceId();
                    if (TextUtils.isEmpty(deviceid))
                        deviceid = telephonyManager.getSimSerialNumber();
                    if (TextUtils.isEmpty(deviceid))
                        deviceid = telephonyManager.getSubscriberId();
                    if (TextUtils.isEmpty(deviceid))
                        deviceid = telephonyManager.getLine1Number();

                    try {
                        String encrypted = Crypto.encryptMD5(deviceid + ":" + "YOUR_UNIQUE_ID_KEY");
                        String ver = "1";
                        result = Crypto.encrypt(ver + ":" + encrypted);
                    } catch (Exception e) {
                        result = "";
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        /**
         * Encrypts the getUniqueId result once more; a rejected key still produces the encryption
         * of the empty string.
         */
        public String getUniqueId2(String key) {

            String result;

            if (!isValdefenDomain()) {
                result = "";
            } else {

                String hash = getUniqueId(key);

                try {
                    result = Crypto.encrypt(hash);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "";
                }
            }

            return result;
        }

        /**
         * Lets the page show the bundled error page for a given URL, using error code 0 like the
         * watchdog.
         */
        public void loadErrorPage(String failingUrl) {
            if (isValdefenDomain()) {
                loadDataWithBaseURL("file:///android_asset/",
                        getErrorPageHtml(webView, 0, failingUrl), "text/html", "utf-8", failingUrl);
            }
        }

        /**
         * Returns -1 for pages that are not accepted or when no network is active, 2 when
         * connected, 1 while connecting, authenticating, idle or obtaining an address, and 0 for
         * any other state such as disconnected or suspended.
         */
        public int getNetworkState() {
            int networkState = -1;

            if (isValdefenDomain()) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo nwInfo = cm.getActiveNetworkInfo();
                if (nwInfo != null) {
                    NetworkInfo.DetailedState state = nwInfo.getDetailedState();
                    if (state == NetworkInfo.DetailedState.CONNECTED) {
                        networkState = 2;
                    } else if (state == NetworkInfo.DetailedState.CONNECTING
                            || state == NetworkInfo.DetailedState.AUTHENTICATING
                            || state == NetworkInfo.DetailedState.IDLE
                            || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        networkState = 1;
                    } else {
                        networkState = 0;
                    }
                }
            }

            return networkState;

        }

        /**
         * Only paths starting with '/' are sent as page views to the application's analytics
         * helper.
         */
        public void setGAtrackPV(String path) {
            if (isValdefenDomain()) {
                if (path.charAt(0) == '/') {
                    AnalyticsUtil analyticsUtil = ((ValdefenApplication) getApplication())
                            .getAnalyticsUtil();
                    analyticsUtil.trackPageView(path);
                }
            }
        }

        /**
         * Builds a JSON array with one object per Google account: "name" is the account name and
         * "key" is Crypto.encrypt of "1:<current millis>:<name>", or "" if encryption fails. Pages
         * that are not accepted get "".
         */
        public String getGoogleAccounts() {
            if (isValdefenDomain()) {
                JSONArray jArray = new JSONArray();
                Account[] accounts = AccountManager.get(StartActivity.this).getAccountsByType(
                        "com.google");
                for (Account account : accounts) {
                    JSONObject jObject = new JSONObject();
                    String encrypted = "";

                    try {
                        String ver = "1";
                        long currentTime = System.currentTimeMillis();
                        encrypted = Crypto.encrypt(ver + ":" + String.valueOf(currentTime) + ":"
                                + account.name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        jObject.put("name", account.name);
                        jObject.put("key", encrypted);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jArray.put(jObject);
                }
                return jArray.toString();
            } else {
                return "";
            }
        }

        /**
         * Only asks billing to restore transactions when the store version in config is at least
         * 2; the purchase observer lowers that version when subscriptions or billing are not
         * supported.
         */
        public boolean requestSubscriptionRestore() {
            boolean result = false;
            if (getConfig().getPlayStoreVersion() >= 2) {
                result = billingService.restoreTransactions();
            }
            return result;
        }

        /**
         * The background change is posted to the UI thread; the optional pause goes through
         * movieCtrlPause, which applies the page check.
         */
        public void movieCtrlViewHide(boolean stop) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.setBackgroundColor(Color.WHITE);
                }
            });
            if (stop) {
                movieCtrlPause();
            }
        }

        /**
         * Clears the WebView background to transparent on the UI thread, and when play is true
         * resumes a paused movie through movieCtrlResume.
         */
        public void movieCtrlViewShow(boolean play) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.setBackgroundColor(Color.TRANSPARENT);
                }
            });
            if (play) {
                movieCtrlResume();
            }
        }

        /**
         * Selects the raw resource "mov" plus the given id; true means the resource exists and
         * preparation was queued, and the page later receives onMoviePrepared.
         */
        public boolean movieCtrlSetMovId(String movId) {
            boolean result = false;
            if (isValdefenDomain()) {
                result = setMovIdVideoView(movId);
            }
            return result;
        }

        /**
         * Plays from the start only when the movie is PREPARED or PAUSED, the activity is running
         * and the screen is unlocked.
         */
        public boolean movieCtrlPlay(boolean isLoop) {
            boolean result = false;
            if (isValdefenDomain()) {
                result = playVideoView(isLoop);
            }
            return result;
        }

        public void movieCtrlPause() {
            if (isValdefenDomain()) {
                pauseVideoView();
            }
        }

        public void movieCtrlResume() {
            if (isValdefenDomain()) {
                resumeVideoView();
            }
        }

        /**
         * Duration in milliseconds as reported by the VideoView, 0 when the page is not accepted
         * or there is no VideoView.
         */
        public int movieCtrlGetDuration() {
            int result = 0;
            if (isValdefenDomain()) {
                if (mVideoView != null) {
                    result = mVideoView.getDuration();
                }
            }
            return result;
        }

        public int movieCtrlGetCurrentPosition() {
            int result = 0;
            if (isValdefenDomain()) {
                if (mVideoView != null) {
                    result = mVideoView.getCurrentPosition();
                }
            }
            return result;
        }

        /**
         * Stops playback, resets the movie state to STOPPED and restores the saved layer type.
         */
        public void movieCtrlStop() {
            if (isValdefenDomain()) {
                releaseVideoView();
            }
        }

        public String getBrand() {
            String result = "";
            if (isValdefenDomain()) {
                result = Build.BRAND;
            }
            return result;
        }

        /**
         * Starts the share task with this object as callback and returns true once started. The
         * task's outcome reaches the page in two ways: "sendintent" or "error" from the callbacks
         * below, and "complete" or "cancel" from onActivityResult with request code 12.
         */
        public boolean twShare(String message, String imageUrl) {
            boolean result = false;
            if (isValdefenDomain()) {
                TwitterLib.TwitterShareTask task = new TwitterLib.TwitterShareTask(StartActivity.this,
                        REQUEST_CODE_TWITTERSHARE, message, imageUrl);
                task.setCallback(JavascriptInterface.this);
                task.execute(null);

                result = true;
            }
            return result;
        }

        @Override
        public void onTwitterShareTaskSendIntent(TwitterLib.TwitterShareTask task) {
            twShareJSCallback("sendintent");
        }

        @Override
        public void onTwitterShareTaskError(TwitterLib.TwitterShareTask task) {
            twShareJSCallback("error");
        }

        /**
         * Returns Crypto.encrypt of "1,<MAC>,<millis>" (comma-separated), or "" when the Wi-Fi
         * service, connection info or MAC address is missing, or encryption fails.
         */
        public String getMacAddress() {
            String result = "";

            if (isValdefenDomain()) {
                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

                if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                    String macAddress = wifiManager.getConnectionInfo().getMacAddress();
                    if (macAddress == null) {
                        result = "";
                    } else {
                        try {
                            long timestamp = System.currentTimeMillis();
                            String ver = "1";
                            result = Crypto.encrypt(ver + "," + macAddress + ","
                                    + Long.toString(timestamp));
                        } catch (Exception e) {
                            result = "";
                            e.printStackTrace();
                        }
                    }
                }
            }

            return result;
        }

        /**
         * SDK 9 and later use the standard application-details settings action with a package URI.
         * SDK 8 and 7 open the settings app's InstalledAppDetails screen with different extra
         * keys. Older versions get no intent. The intent starts only if some activity resolves it,
         * which avoids ActivityNotFoundException.
         */
        public void appDetailSettings() {
            if (isValdefenDomain()) {
                Intent intent = null;

                int sdkVer = getConfig().getOSVersion();

                if (sdkVer >= 9) {
                    intent = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                } else {
                    if (sdkVer == 8) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClassName("com.android.settings",
                            "com.android.settings.InstalledAppDetails");
                        intent.putExtra("pkg", getPackageName());
                    } else if (sdkVer == 7) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClassName("com.android.settings",
                            "com.android.settings.InstalledAppDetails");
                        intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                    }
                }
                if (intent != null) {
                    List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
                    if (list != null && list.size() > 0) {
                        startActivity(intent);
                    }

                }
            }
        }

    }

    /**
     * Runs after each finished page load. When the session cookie exists it becomes the config
     * session ID, GCM registration runs if needed, and the app install is published once.
     */
    private class PageFinishedTask extends
            BetterAsyncTask<Void, Void, Boolean> {

        public PageFinishedTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doCheckedInBackground(Context context, Void... params) throws Exception {
            Boolean result;
            if (isCancelled()) {
                result = false;
            } else {
                // Reads the cookie named by the config session on the config cookie domain; a
                // missing cookie leaves the stored session ID unchanged. Cancellation is checked
                // only before this work starts.
                String pt = getCookie(getConfig().getCookieDomain(), getConfig().getSession()
                        .getName());
                if (pt != null) {
                    getConfig().getSession().setSid(pt);

                    if (getConfig().getOSVersion() >= 8) {
                        if (GCMUtil.isNeedToRegister(getApplicationContext(), getConfig())) {
                            GCMUtil.register(getApplicationContext());
                        }
                    }

                    publishInstallToFacebook();
                }

                result = true;
            }

            return result;
        }

        @Override
        protected void after(Context context, Boolean result) {
        }

        @Override
        protected void handleError(Context context, Exception error) {
        }

    }

    /**
     * Receives billing callbacks registered through ResponseHandler and reports outcomes to the
     * user with dialogs or to the page through Carrist2 callbacks.
     */
    private class ValdefenPurchaseObserver extends
        PurchaseObserver {

        public ValdefenPurchaseObserver(Handler handler) {
            super(StartActivity.this, handler);
        }

        /**
         * An unsupported "subs" type lowers the store version from 2 or more to 1 and checks plain
         * billing again. Any other unsupported type sets -1, which inappbillingStart treats as no
         * billing. Example: subscriptions unsupported, then in-app unsupported, ends at -1.
         */
        @Override
        public void onBillingSupported(boolean supported, String type) {
            Log.i(TAG, "supported: " + supported + ", type: " + type);

            if (!supported) {
                if (type.equals("subs")) {
                    if (getConfig().getPlayStoreVersion() >= 2) {
                        getConfig().setPlayStoreVersion(1);

                        billingService.checkBillingSupported();
                    }
                } else {
                    getConfig().setPlayStoreVersion(-1);
                }
            }
        }

        /**
         * PURCHASED leads to notifyPurchased. PURCHASED_PARTIAL shows a failure dialog whose
         * strings depend on whether the item is the subscription item, with a button that opens
         * the wallet URL resource. CANCELLED_B4PURCHASE shows a cancel dialog. Other states are
         * only logged.
         */
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String orderId,
            String itemId, int quantity, long purchaseTime, String developerPayload) {
            Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                notifyPurchased();
            } else if (purchaseState == Consts.PurchaseState.PURCHASED_PARTIAL) {
                int title;
                if (itemId.equals("jp.valdefen.cr2.subs.m500")) {
                    title = R.string.payment_failure_subscription_title;
                } else {
                    title = R.string.payment_failure_title;
                }
                int message = itemId.equals("jp.valdefen.cr2.subs.m500")
                    ? R.string.payment_failure_subscription_message
                    : R.string.payment_failure_message;

                new AlertDialog.Builder(StartActivity.this).setIcon(R.drawable.error_risu)
                    .setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.payment_wallet, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String walletUrl = getText(R.string.payment_wallet_url).toString();
                            Uri uri = Uri.parse(walletUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }).show();
            } else if (purchaseState == Consts.PurchaseState.CANCELLED_B4PURCHASE) {
                new AlertDialog.Builder(StartActivity.this)
                    .setIcon(R.drawable.error_risu).setTitle(R.string.payment_cancel_title)
                    .setMessage(R.string.payment_cancel_message)
                    .setPositiveButton(R.string.ok, null).show();
            }
        }

        /**
         * A user cancel is reported to the page as onPurchaseResponse(0, productId, productName)
         * if Carrist2 defines it; success and other failures are only logged here.
         */
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
            Log.d(TAG, request.mProductId + ": " + responseCode);

            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase was successfully sent to server");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase");

                String jscode = "javascript:(function(){"
                        + "if( Carrist2 != undefined && Carrist2 != null && " + "typeof Carrist2 =="
                        + " 'object' && typeof Carrist2.onPurchaseResponse == "
                        + "'function' ){Carrist2.onPurchaseResponse(" + "0, \"" + mPaymentProductId
                        + "\", \"" + mPaymentProductName + "\");} })();";

                loadUrl(jscode);

            } else {
                Log.i(TAG, "purchase failed");
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "completed RestoreTransactions request");
            } else {
                Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }

        /**
         * A null response is replaced by {"code":900,"name":"NG"} so the page always gets JSON.
         */
        @Override
        public void onRestoreSubscriptionResponse(String response) {
            Log.d(TAG, "RestoreSubscription response: " + response);
            if (response == null) {
                JSONObject json = new JSONObject();

                try {
                    json.put("code", 900);
                    json.put("name", "NG");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                response = json.toString();
            }

            // Double quotes are backslash-escaped so the JSON fits inside a double-quoted script
            // string, and one trailing newline is dropped because a raw newline would end the
            // literal. Example: {"code":900} becomes {\"code\":900}.
            String escapedResult = response.replace("\"", "\\\"");
            response = escapedResult.endsWith("\n")
                ? escapedResult.substring(0, escapedResult.length() - 1) : escapedResult;

            String jscode = "javascript:(function(){"
                + "if( typeof Carrist2 != 'undefined' && typeof Carrist2 == 'object' && "
                + "typeof Carrist2.onRestoreSubscriptionResponse == 'function' ){"
                + "Carrist2.onRestoreSubscriptionResponse(\"" + response + "\");} })();";

            webView.loadUrl(jscode);
        }

    }

    /**
     * Named states for the app screen; BottomBarState is set to GONE in onCreate.
     */
    public enum AppState {
        LOADING, LOADED, MENU_VISIBLE, ERROR
    }

    public enum BottomBarState {
        GONE, FOOTER_VISIBLE, APPS_VISIBLE
    }

    private static final String TAG = "StartActivity";

    /**
     * 5 × 60 × 1000 = 300,000 ms, the least time between two non-forced cookie refreshes in
     * setAuthenticationCookies(false).
     */
    private static final long LAST_UPDATE_AUTH_COOKIES_MAX_INTERVAL = 5 * 60 * 1000;

    /**
     * Options menu item IDs; onOptionsItemSelected maps them to reload, go to top and quit.
     */
    private static final int MENU_ID_RELOAD = 8;

    private static final int MENU_ID_GOTOTOP = 9;

    private static final int MENU_ID_APP_END = 5;

    /**
     * 30,000 ms allowed between page start and finish before the watchdog loads the error page.
     */
    private static final long WATCH_DOG_TIMER_LIMIT = 30000;

    /**
     * Same value as View.LAYER_TYPE_SOFTWARE, passed through reflection while a movie plays.
     */
    private static final int LAYER_TYPE_SOFTWARE = 1;

    /**
     * Number of sound slots, also the SoundPool stream limit; valid slot indexes are 0 to 32.
     */
    private static final int MAX_SLOT_ID = 33;

    /**
     * Bundle keys for the payment fields kept across onSaveInstanceState and
     * onRestoreInstanceState.
     */
    private static final String BUNDLE_KEY_PAYMENT_PRODUCTID = "bundlepid";

    private static final String BUNDLE_KEY_PAYMENT_PRODUCTNAME = "bundlepname";

    private static final String BUNDLE_KEY_PAYMENT_RETURNURL = "bundlerurl";

    private static final String BUNDLE_KEY_PAYMENT_CURRENTURL = "currenturl";

    /**
     * Return codes of startPostLocationAsGuestAsyncTask; startLocationMeasurement also treats
     * results 1 and -2 as needing no dialog.
     */
    private static final int POST_LOCATION_IS_RUNNING = -1;
    private static final int POST_LOCATION_NO_LOCATIONS = -2;
    private static final int POST_LOCATION_OK = 1;

    /**
     * Loading this page makes onPageFinished load the start URL.
     */
    private static final String URL_BLACKOUT_PAGE = "file:///android_asset/black.html";

    /**
     * 1000 × 60 × 60 = 3,600,000 ms; a launcher return after a longer stop reloads the content
     * through the blackout page.
     */
    private static final long MIN_INTERVAL_FOR_RESTART = 1000 * 60 * 60 * 1;

    private AudioManager mAudio;

    /**
     * Static, so it is shared by every instance of this activity; onCreate replaces it and
     * onDestroy releases and nulls it.
     */
    private static MediaPlayer mmediaPlayer;

    /**
     * ID of the current background track; when non-null, resumeMediaPlayer replays it with
     * mnowPlayLoop and mnowPlayVolume.
     */
    private String mnowPlayBgmId;

    private boolean mnowPlayLoop;

    private int mnowPlayVolume;

    /**
     * The four payment fields are filled from a payment link in onClickOtherSchemeLink, saved
     * across restarts, and read by notifyPurchased and the cancel callback.
     */
    private String mPaymentProductId;

    private String mPaymentProductName;

    private String mPaymentReturnUrl;

    private String mPaymentCurrentUrl;

    /**
     * Last known page URL, written from the UI thread and read by bridge calls.
     */
    private String mUrlString = null;

    private VideoView mVideoView;

    /**
     * The WebView's layer type from onCreate, restored whenever a movie stops, pauses or
     * completes; LAYER_TYPE_SOFTWARE is used only while a movie plays.
     */
    private int mLayerType = 0;

    /**
     * Set when the location confirm screen is opened so onStop keeps measurement running;
     * onRestart clears it.
     */
    private boolean isToContinuingLocationFetch = false;

    /**
     * Set when the user cancels the location confirm screen by hand; the next onResume shows the
     * retry dialog and clears it.
     */
    private boolean isToShowLocationRetryDialog = false;

    /**
     * Set after a successful non-guest check-in so the following onRestart does not start
     * measurement again.
     */
    private boolean isResultOKBackFromLocationConfirmActivity = false;

    private JavascriptInterface javascriptInterface = new StartActivity.JavascriptInterface();

    private ValdefenPurchaseObserver purchaseObserver;

    private BillingService billingService;

    private BroadcastReceiver mNotificationReceiver;

    /**
     * 1000 × 60 × 3 = 180,000 ms between cache-clear timestamps.
     */
    private final long MIN_INTERVAL_FOR_CLEAR_WEBVIEW_CACHE = 1000 * 60 * 3;

    private long lastClearTimeMillisClearWebViewCache = 0;

    private PageFinishedTask pageFinishedAsync;

    /**
     * Subscriptions need OS version 8 or later in inappbillingStart.
     */
    private final int SUBSCRIPTION_SUPPORTED_OS_VER = 8;

    private LoadingPanel loadingPanel;

    /**
     * Set after the splash returns OK; onStart then decides whether to show the one-time info
     * dialog.
     */
    private boolean shouldShowFirstLaunchDialog = false;

    private AlertDialog dialogOnStartLocation;

    /**
     * Non-null while a guest check-in post is in flight; a second doGuestCheckin gets -1 until
     * onPostLocationAsGuest or onStop clears it.
     */
    private PostLocationAsGuestAsyncTask mPostLocationAsGuestAsyncTask;

    /**
     * Time of the last cookie refresh in epoch ms; 0 makes the first non-forced call refresh.
     */
    private long lastUpdateAuthenticationCookies = 0;

    private SoundPool mSoundPool;

    /**
     * SoundPool sample ID per slot, -1 for an empty slot.
     */
    private int mSounds[] = new int[MAX_SLOT_ID];

    /**
     * True between onResume or onRestart and the next onPause or onStop; gates sound, music and
     * video playback.
     */
    private boolean isRunning = true;

    private static final int REQUEST_CODE_TWITTERSHARE = 12;

    /**
     * Posted from onStart so the info dialog is built after the activity is started.
     */
    private class RunnableToShowInformIconChangeDialog implements Runnable {

        @Override
        public void run() {
            ValdefenDialog.Builder builder = new ValdefenDialog.Builder(StartActivity.this);
            ValdefenDialog dialog = builder.createInformChangeDialog();
            if (null != dialog) {
                dialog.show();
            }
        }
    }

    /**
     * A movie goes STOPPED → PREPARING when its URI is set, PREPARED in onPrepared, then PLAYING ↔
     * PAUSED; completion returns it to PREPARED and releaseVideoView to STOPPED.
     */
    private enum MovieState {
        STOPPED,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
    }

    private KeyguardManager mKeyGuardMng;

    private MovieState mMovieState = MovieState.STOPPED;

    /**
     * MediaPlayer handed over by the VideoView in onPrepared, used to set looping.
     */
    private MediaPlayer mMovieMediaPlayer = null;

    /**
     * True when a lifecycle event paused a playing movie; cleared once resumeVideoViewBySystem
     * actually restarts it.
     */
    private Boolean mIsMoviePausedBySystem = false;

    private BroadcastReceiver mKeyGuardReceiver;

    /**
     * Current movie ID reported in the page callbacks, and the looping flag reapplied when the
     * VideoView prepares again.
     */
    private String mnowPlayMovId;

    private boolean mnowPlayMovIsLoop;

    /**
     * Load watchdog; null when no page load is being watched.
     */
    private Timer webViewLoadingWDT = null;

    /**
     * Time of the last onStop in epoch ms; 0 means the activity has not stopped yet, which
     * disables the one-hour reload check.
     */
    private long timeAtOnStop = 0;

    /**
     * Makes the install publish happen once per activity instance.
     */
    private boolean mIsInstallPublishedToFb = false;

    /**
     * Builds the success URL query from the encoded product name and ID. Example: name "Gold Pack"
     * and ID "coin100" give "?productName=Gold%20Pack&productId=coin100".
     */
    private void notifyPurchased() {
        String notifyUrl = getConfig().getUrlOfInAppBillingSuccess();
        if (notifyUrl != null) {
            String param = "";
            if (mPaymentProductName != null) {
                param += "productName=" + Uri.encode(mPaymentProductName);
            }

            if (mPaymentProductId != null) {
                param += (param != null ? "&" : "") + "productId=" + Uri.encode(mPaymentProductId);
            }

            notifyUrl += "?" + param;

            boolean isUrlChanged = false;
            boolean isBackground = false;

            // The app counts as backgrounded when its own process has BACKGROUND or SERVICE
            // importance among the running processes.
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> apps = activityManager.getRunningAppProcesses();
            if (null != apps) {
                for (ActivityManager.RunningAppProcessInfo app : apps) {
                    if (getApplicationInfo().processName.equals(app.processName)) {
                        if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                                || app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                            isBackground = true;
                        }
                    }
                }
            }

            // The page counts as changed when the current URL differs from the one recorded when
            // the payment link was clicked.
            if (!isBackground && webView != null) {
                String currentUrl = getUrl();
                if (currentUrl != null
                        && mPaymentCurrentUrl != null
                        && !mPaymentCurrentUrl.equals(currentUrl)) {
                    isUrlChanged = true;
                }
            }

            // The toast is shown in every case, naming the product when its name is known.
            Toast.makeText(
                    this,
                    mPaymentProductName != null ? String.format(
                            getString(R.string.notification_purchase_item), mPaymentProductName)
                            : getString(R.string.notification_purchase_item_default),
                    Toast.LENGTH_LONG).show();

            // The page gets onPurchaseResponse(1, id, name) only if the app is in the foreground
            // and still on the page that started the purchase.
            if (!isBackground && !isUrlChanged) {
            	String jscode = 
            			"javascript:(function(){" +
            			"if( Carrist2 != undefined && Carrist2 != null && typeof Carrist2 == 'object' && " +
            			"typeof Carrist2.onPurchaseResponse == 'function' ){" +
            			"Carrist2.onPurchaseResponse(" + 
            			"1, \"" + mPaymentProductId + "\", \"" + mPaymentProductName + "\");} })();";
            	loadUrl(jscode);
            }
        }
    }

    /**
     * A code starting with "subs." is a subscription. The checks run in order: subscription on OS
     * below 8, store version 0 or less, subscription on store version 1; each shows its own
     * dialog. Otherwise the purchase is first registered with the server.
     */
    private void inappbillingStart(final String commodityCode) {
        String itemType;

        if (commodityCode.startsWith("subs.")) {
            itemType = "subs";
        } else {
            itemType = null;
        }

        if (itemType != null && getConfig().getOSVersion() < SUBSCRIPTION_SUPPORTED_OS_VER) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.payment_unsupport_subscription_title)
                .setMessage(R.string.payment_unsupport_subscription_os_ver_message)
                .setPositiveButton(R.string.ok, null).create();

            dialog.show();

        } else if (getConfig().getPlayStoreVersion() <= 0) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.payment_unsupport_billing_title)
                .setMessage(R.string.payment_unsupport_billing_message)
                .setPositiveButton(R.string.ok, null).create();

            dialog.show();

        } else if (getConfig().getPlayStoreVersion() == 1 && itemType != null) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.payment_unsupport_subscription_title)
                .setMessage(R.string.payment_unsupport_subscription_store_ver_message)
                .setPositiveButton(R.string.ok, null).create();

            dialog.show();

        } else {

            // Example: package "jp.valdefen.cr2" and code "subs.m500" give item ID
            // "jp.valdefen.cr2.subs.m500", the ID the partial-purchase handler tests for. The
            // payload is the current time in ms as text.
            final String itemId = getPackageName() + "." + commodityCode.toLowerCase();
            final String payload = String.valueOf(System.currentTimeMillis());

            // Three form fields: mainToken from the session ID, payload and itemId.
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(3);

            pairs.add(new BasicNameValuePair("mainToken", getConfig().getSession()
                .getSid()));

            pairs.add(new BasicNameValuePair("payload", payload));

            pairs.add(new BasicNameValuePair("itemId", itemId));

            String url = getConfig().getUrlOfInAppBillingRequest();

            HttpPostAsyncTask task = new HttpPostAsyncTask(this, url, pairs);

            task.setListener(new HttpRequestListener() {
                @Override
                public void onReceiveResponse(HttpPostAsyncTask request, String response) {
                    // statusCode stays 0 when the reply is not JSON with a "code"; only code 100
                    // goes on to the billing request, with the same itemId and payload sent to the
                    // server.
                    int statusCode = 0;

                    try {
                        JSONObject json = new JSONObject(response);
                        statusCode = json.getInt("code");
                    } catch (JSONException e) {
                        AlertDialog dialog = new AlertDialog.Builder(StartActivity.this)
                            .setTitle(R.string.payment_server_error_title)
                            .setMessage(R.string.payment_server_error_message)
                            .setPositiveButton(R.string.ok, null).create();

                        dialog.show();

                    }

                    if (statusCode == 100) {
                        billingService.requestPurchase(itemId, itemType, payload);

                    } else {
                        AlertDialog dialog = new AlertDialog.Builder(StartActivity.this)
                            .setTitle(R.string.payment_server_error_title)
                            .setMessage(R.string.payment_server_error_message)
                            .setPositiveButton(R.string.ok, null).create();

                        dialog.show();

                    }
                }

                @Override
                public void onReceiveError(HttpPostAsyncTask request, Exception e) {
                    AlertDialog dialog = new AlertDialog.Builder(StartActivity.this)
                        .setTitle(R.string.network_error)
                        .setMessage(R.string.network_error_occurred)
                        .setPositiveButton(R.string.ok, null).create();

                    dialog.show();

                }
            });

            task.execute();
        }

    }

    /**
     * Forwards the "extra_jsonstr" extra of a notification broadcast to
     * Carrist2.onNotificationReceived, escaping double quotes first; empty extras and a destroyed
     * WebView are ignored. The receiver is registered in onStart and unregistered in onStop.
     */
    private BroadcastReceiver getNotificationReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String jsonStr = intent.getStringExtra("extra_jsonstr");

                Log.d(TAG, "BroadcastReceiver:onReceive jsonStr = " + jsonStr);

                if (null != webView && !TextUtils.isEmpty(jsonStr)) {
                    String escapedResult = jsonStr.replace("\"", "\\\"");

                    String jscode = "javascript:(function(){"
                        + "if( typeof Carrist2 != 'undefined' && typeof Carrist2 == 'object' && "
                        + "typeof Carrist2.onNotificationReceived == 'function' ){"
                        + "Carrist2.onNotificationReceived(\"" + escapedResult + "\");} })();";

                    Log.d(TAG, "BroadcastReceiver:onReceive jscode = " + jscode);

                    loadUrl(jscode);
                }

            }
        };

        return receiver;
    }

    /**
     * A new task replaces the reference each time; disableDialog keeps it from showing a progress
     * dialog.
     */
    private void startPageFinishedTask(Context context) {
        pageFinishedAsync = new PageFinishedTask(context);
        pageFinishedAsync.disableDialog();
        pageFinishedAsync.execute();
    }

    /**
     * When the session cookie is missing but config still has a session ID, the cookie is restored
     * from config. The user counts as logged in when either value is present.
     */
    private void loadUrlInLaunch() {

        String pt = getCookie(getConfig().getCookieDomain(), getConfig().getSession().getName());

        String ptInConfig = getConfig().getSession().getSid();

        if (TextUtils.isEmpty(pt) && !TextUtils.isEmpty(ptInConfig)) {
            setCookie(getConfig().getCookieDomain(), getConfig().getSession().getName(), ptInConfig);
        }

        boolean isLoggedIn = !(TextUtils.isEmpty(pt) && TextUtils.isEmpty(ptInConfig));

        // Token and brand cookies are set before the first load so the start page receives them.
        setAuthenticationCookies();

        setCookie(getConfig().getCookieDomain(), "br", Build.BRAND);

        String mainUrl = getConfig().getUrlOfStart();

        // The install referrer is appended with "?" or "&" depending on whether the URL already
        // has a query. Example: a start URL without a query plus referrer "c=4100" gets "?c=4100".
        String referrer = getConfig().getReferrerAtInstalled();
        if (!TextUtils.isEmpty(referrer)) {
            mainUrl += mainUrl.contains("?") ? "&" : "?";
            mainUrl += referrer;
        }

        Intent intent;
        // A required update overrides everything else with the upgrade URL.
        if (getApplicationContext().isUpdateRequired()) {
            mainUrl = getConfig().getUrlOfUpgrade();
        } else if (Intent.ACTION_VIEW.equals((intent = getIntent()).getAction())) {
            Uri data = getIntent().getData();
            if (null != data) {
                String scheme = data.getScheme();
                String host = data.getHost();

                if (!scheme.equals("coloplgems")) {
                    mainUrl = data.toString();
                } else if ((host.endsWith("gems.studio.example"))
                    && ((host.equals("stg.gems.studio.example") &&
                    Config.URL_SETTINGS.startsWith("http://stg.gems.studio.example")) ||
                        (host.equals("gems.studio.example") &&
                    Config.URL_SETTINGS.startsWith("http://gems.studio.example")))) {
                    
                    mainUrl = data.toString().replaceFirst("^coloplgems://", "http://");
                    
                    int notificationId; 
                    if ((notificationId = intent.getIntExtra("notifyid", 0)) != 0) {
                        String tag;

                        if ((tag = intent.getStringExtra("notifytag")) == null)
                            tag = "";
                        
                        cancelNotification(tag, notificationId);
                    }
                } 
            }
        }

        Log.e(TAG, "loadUrlInLaunch = " + mainUrl);

        boolean hasDoneParam = false;
        boolean isAlreadyOpenCvPage = false;
        
        // The conversion-page check runs only when the URL has no "_done" parameter and the
        // conversion flag in config is not yet set.
        if (StringUtil.getQueryParamter(mainUrl, "_done") != null) {
            hasDoneParam = true;
        } else if (getConfig().getOpenConversionPageFlag() > 0) {
            isAlreadyOpenCvPage = true;
        }

        if (!isLoggedIn && !hasDoneParam && !isAlreadyOpenCvPage) {

            String referrer2 = getConfig().getReferrerAtInstalled();
            boolean isOpenBrowser = false;
            // The referrer is split into "&"-separated key=value pairs and URL-decoded, looking
            // for key "c". Example: "utm=x&c=4210" gives 4210, which is in range; a non-numeric
            // value stays 0 and does not match.
            for (String param : referrer2.split("&")) {
                String[] pair = param.split("=");
                try {
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    if (!key.equals("c")) {
                        continue;
                    }

                    int value = 0;

                    if (pair.length > 1) {
                        String s = URLDecoder.decode(pair[1], "UTF-8");

                        try {
                            value = Integer.valueOf(s);
                        } catch (NumberFormatException e) {
                        }
                    }

                    if (4000 <= value && value <= 4999) {
                        isOpenBrowser = true;
                        break;
                    }

                } catch (UnsupportedEncodingException e) {
                }
            }

            if (isOpenBrowser) {
                String openUrl = null;

                // Only a start URL on the gems host (http or https) leads to the external counting
                // page, with the whole referrer URL-encoded as its parameter.
                if (mainUrl.matches("^https?://gems\\.studio\\.example.*")) {
                    String referrerParam = "";
                    try {
                        referrerParam = URLEncoder.encode(referrer2, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }

                    openUrl = "http://s.shortlink.example/ad/cnt_cr2.php?referrer=" + referrerParam;
                }

                // The flag is set before opening the browser so this happens once; returning skips
                // loading mainUrl in the WebView.
                if (openUrl != null) {
                   getConfig().setOpenConversionPageFlag();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                    startActivity(i);
                    return;
                }
            }
        }

        loadUrl(mainUrl);
    }

    /**
     * Sets the app cache limit to 5 × 1024 × 1024 = 5,242,880 bytes through reflection on SDK 7
     * and later; lookup or call failures are only printed.
     */
    private void setWebViewAppCacheMaxSize(WebView wv) {

        if (Build.VERSION.SDK_INT >= 7) {
            WebSettings ws = wv.getSettings();
            Method method = null;
            try {
                method = ws.getClass().getMethod("setAppCacheMaxSize", new Class[] {
                    long.class
                });
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            if (method != null) {
                try {
                    method.invoke(ws, 5L * 1024 * 1024);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The splash runs for result with request code 0; the start URL is loaded only when it
        // returns OK, and a cancel finishes this activity.
        super.onCreate(savedInstanceState);

        if (Config.debuggable) {
            Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
        }

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        startActivityForResult(new Intent(this, SplashActivity.class), 0);

        setContentView(R.layout.webview);

        DetectableKeyboardEventLayout rootView = (DetectableKeyboardEventLayout) findViewById(R.id.panel_root);
        rootView.setKeyboardListener(this);

        bottomBarState = BottomBarState.GONE;

        loadingPanel = (LoadingPanel) findViewById(R.id.loadingPanel);

        webView = (WebView) findViewById(R.id.webview);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.getSettings().setDefaultFontSize(20);

        webView.getSettings().setPluginsEnabled(true);

        // JavaScript and DOM storage are enabled with the database in the app-private
        // "localstorage" folder. The app cache gets 32 × 1024 × 1024 = 33,554,432 bytes and cached
        // content is preferred over the network.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        String databasePath = this.getApplicationContext()
            .getDir("localstorage", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings()
            .setAppCachePath("/data/data/" + getApplication().getPackageName() + "/cache");
        webView.getSettings().setAppCacheMaxSize(32 * 1024 * 1024);

        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.setWebViewClient(new StartActivity.ValdefenWebViewClient());

        webView.requestFocus(View.FOCUS_DOWN);

        // Touch down and up give the WebView focus when it lacks it; returning false leaves the
        // event to the WebView's normal handling.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setWebChromeClient(new ValdefenWebChromeClient(this));

        ImageLoader.initialize(getApplicationContext());

        // The observer must be registered with ResponseHandler for billing results to reach it.
        purchaseObserver = new ValdefenPurchaseObserver(handler);
        billingService = new BillingService();
        billingService.setContext(this);

        ResponseHandler.register(purchaseObserver);

        initMediaPlayer();
        initSoundPoolAndLoad();

        // Read once here, before any movie switches to software rendering, so this is the value
        // restored later.
        mLayerType = doGetLayerType();

        mVideoView = (VideoView) findViewById(R.id.videoview);
        // The first prepare after a new URI marks the movie PREPARED and tells the page its ID. A
        // later prepare of the same movie only reapplies the saved looping flag.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                mMovieMediaPlayer = mp;

                if (mMovieState == MovieState.PREPARING) {
                    mMovieState = MovieState.PREPARED;

                    String jscode = "javascript:(function(){"
                        + "if( Carrist2 != null && typeof Carrist2 == 'object' && "
                        + "typeof Carrist2.onMoviePrepared == 'function' ){"
                        + "Carrist2.onMoviePrepared(\"" + mnowPlayMovId + "\");} })();";

                    loadUrl(jscode);

                } else {
                    mMovieMediaPlayer.setLooping(mnowPlayMovIsLoop);
                }
            }
        });

        // Completion goes back to PREPARED so movieCtrlPlay can replay from the start, tells the
        // page, and restores the normal layer type.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mMovieState = MovieState.PREPARED;

                String jscode = "javascript:(function(){"
                    + "if( Carrist2 != null && typeof Carrist2 == 'object' && "
                    + "typeof Carrist2.onMovieCompleted == 'function' ){" + "Carrist2.onMovieCompleted(\""
                    + mnowPlayMovId + "\");} })();";

                loadUrl(jscode);

                setLayerType(mLayerType);
            }
        });

        // The subscription support check runs only under this package name.
        if ("jp.valdefen.cr2".equals(getPackageName())) {
            billingService.checkBillingSupported("subs");
        }

        // On screen unlock, music and movies resume, since playMediaPlayer and resumeVideoView
        // refuse to play while the keyguard restricts input. Registered in onResume and
        // unregistered in onPause.
        mKeyGuardReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                Log.d(TAG, "mReceiver onReceive : " + action);

                if (action.equals(Intent.ACTION_USER_PRESENT)) {
                    resumeMediaPlayer();
                    resumeVideoViewBySystem();
                }
            }
        };

        mKeyGuardMng = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isRunning is set before resuming playback because the playback helpers check it.
        isRunning = true;

        resumeMediaPlayer();
        resumeVideoViewBySystem();


        if (webView != null) {
            mUrlString = webView.getUrl();
        }

        if (isToShowLocationRetryDialog) {
            showLocationRetryDialog();
            isToShowLocationRetryDialog = false;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mKeyGuardReceiver, filter);

        publishInstallToFacebook();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; that
     * is caught and printed.
     */
    @Override
    protected void onPause() {

        try {
            unregisterReceiver(mKeyGuardReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Cleared before stopping playback so bridge calls after this point cannot start sound or
        // music. The music is stopped, not paused, so resumeMediaPlayer later replays the track
        // from the start.
        isRunning = false;

        super.onPause();
        
        if (mmediaPlayer != null) {
            mmediaPlayer.stop();
        }

        pauseVideoViewBySystem();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent lets loadUrlInLaunch read this new intent through getIntent.
        setIntent(intent);

        if (intent.getData() != null && intent.getData().getScheme().equals("http")) {
            loadUrlInLaunch();
        } else if ((intent.getData() != null) &&
                (intent.getData().getScheme().equals("coloplgems"))) {


            onNewValdefenGemsSchemeIntent(intent);

        } else if (intent.getAction().equals(Intent.ACTION_MAIN)) {

            Set<String> categories = intent.getCategories();
            if (null != categories) {
                if (categories.contains(Intent.CATEGORY_LAUNCHER)) {
                    int flags = intent.getFlags();
                    // Only this exact flag set from the launcher triggers the check. Example:
                    // stopped at t and returned at t + 61 minutes gives a gap of 3,660,000 ms,
                    // above 3,600,000, so the blackout page loads and then the start URL.
                    int expectedFlag = (Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                    // Brought back from the launcher: restart via the blackout page after a long pause
                    if (flags == expectedFlag) {
                        long now = System.currentTimeMillis();
                        long diff = now - timeAtOnStop;

                        Log.d(TAG, "=== timeAtOnStop = " + timeAtOnStop + ", now = " + now + ", diff = " + diff);

                        if (0 != timeAtOnStop && diff > MIN_INTERVAL_FOR_RESTART) {
                            loadUrl(URL_BLACKOUT_PAGE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hosts ending in the gems domain go to loadUrlInLaunch, which applies the stricter
     * environment match; other hosts are ignored.
     */
    private void onNewValdefenGemsSchemeIntent(Intent intent) {
        Uri data = intent.getData();
        if (null != data) {

            if (data.getHost().endsWith("gems.studio.example")) {

                loadUrlInLaunch();
                return;
            }
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The wake lock taken here is released in onStop.
        getApplicationContext().acquireWakeLock();

        // If this launch is the first of an updated version, the info dialog is posted once and
        // the flag cleared; otherwise the launched version code is recorded.
        if (shouldShowFirstLaunchDialog) {
            if (getConfig().isUpdatedAndFirstLaunchOfThisVersion()) {
                shouldShowFirstLaunchDialog = false;
                handler.post(new RunnableToShowInformIconChangeDialog());
            } else {
                getConfig().updateVersionCodeOfLastLaunch();
            }
        }

        registerNotificationReceiver();


        checkNotifications();
    }

    /**
     * Asks the page to look for notifications when its host ends in "studio.example"; this suffix
     * test is looser than the bridge's domain check.
     */
    private void checkNotifications() {
        if (webView != null) {
            String urlStr = getUrl();
            if (!TextUtils.isEmpty(urlStr)) {
                Uri uri = Uri.parse(urlStr);
                String host = uri.getHost();

                if (null != host) {
                    if (host.endsWith("studio.example")) {
                        String jscode = "javascript:(function(){"
                            + "if( typeof Carrist2 != 'undefined' && typeof Carrist2 == 'object' && "
                            + "typeof Carrist2.checkNotification == 'function' ){"
                            + "Carrist2.checkNotification();}" + "})();";

                        loadUrl(jscode);
                    }
                }
            }
        }
    }

    /**
     * All slots are marked empty before the load task starts, which gets the slot count as its
     * argument.
     */
    private void initSoundPoolAndLoad() {
        mSoundPool = new SoundPool(MAX_SLOT_ID, AudioManager.STREAM_MUSIC, 0);
        for (int i = 0; i < MAX_SLOT_ID; ++i) {
            mSounds[i] = -1;
        }
        SoundLoadTask soundLoadTask = new SoundLoadTask(this);
        soundLoadTask.execute(MAX_SLOT_ID);
    }

    /**
     * The caller must pass a slot from 0 to 32; unlike the bridge version this does no range check
     * and does not unload an existing sound, and unknown resource names leave the slot unchanged.
     */
    public void loadSound(int slotId, String soundid) {
        int soundResId = getResources().getIdentifier(soundid, "raw", getPackageName());

        if (soundResId != 0) {
            mSounds[slotId] = mSoundPool.load(StartActivity.this, soundResId, 1);
            Log.d(TAG, "loadSound slotId: " + slotId + ", soundID:" + mSounds[slotId]);
        }
    }

    /**
     * Unloading runs in a task; onUnloadSoundSuccess then releases the SoundPool.
     */
    public void unloadAllSounds() {
        SoundUnLoadTask soundUnloadTask = new SoundUnLoadTask(this);
        soundUnloadTask.setCallback(this);
        soundUnloadTask.execute(MAX_SLOT_ID);
    }

    /**
     * The null check on the pool matters because onUnloadSoundSuccess sets it to null.
     */
    public void unloadSound(int slotId) {
        int soundID = mSounds[slotId];
        if (soundID != -1 && mSoundPool != null) {
            boolean result = mSoundPool.unload(soundID);

            Log.d(TAG, "unloadSound slotId: " + slotId + ", soundID:" + soundID + ", result = "
                    + result);
            mSounds[slotId] = -1;
        }
    }

    /**
     * The callback is detached and the pool released and nulled, after which any load or play in
     * this instance needs a new pool.
     */
    @Override
    public void onUnloadSoundSuccess(SoundUnLoadTask soundUnLoadTask) {
        soundUnLoadTask.setCallback(null);

        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }

        Log.d(TAG, "onUnloadSoundSuccess");
    }

    /**
     * Compares only the part before the first ';' or '?', ignoring case, with the guest check-in
     * page URL, so session suffixes and query strings do not matter.
     */
    private boolean isPrefetchLocationUrl(String urlString) {
        if (urlString != null) {
            String[] tab = urlString.split("[;\\?]");
            return tab[0].equalsIgnoreCase(getConfig().getUrlOfGuestCheckInPage());
        }
        return false;
    }

    /**
     * With auto-register on and current accuracy at most 60.0, locations are posted directly;
     * otherwise the confirm screen opens.
     */
    private void clickHandlerWhenLocationRegisterUrl(String checkinUrl) {

        if (getConfig().isAutoRegisterSettingON()
                && ((ValdefenApplication) getApplication()).getNowAccuracy() <= 60.0f) {

            sendLocations(checkinUrl, true);

        } else {

            startActivityForLocationConfirm(checkinUrl, null);
        }
    }

    /**
     * Hides the loading panel on the UI thread, then joins the lines of error.html without
     * newlines. %ERRORURL% becomes the HTML-escaped failing URL and %TOPURL% the start URL. A
     * missing asset gives an empty page.
     */
    private String getErrorPageHtml(final WebView webView, int errorCode, String failingUrl) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                loadingPanel.dismissLoadingPanel();
            }
        });

        AssetManager as = getResources().getAssets();
        InputStream is = null;
        BufferedReader br = null;
        String str = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = as.open("error.html");
            br = new BufferedReader(new InputStreamReader(is));
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        str = sb.toString();
        str = str.replace("%ERRORURL%", TextUtils.htmlEncode(failingUrl));
        str = str.replace("%TOPURL%", getConfig().getUrlOfStart());

        return str;
    }

    /**
     * A payment link records return URL, product name, product ID and the current page URL, and
     * starts billing only when a product ID is present. tel: opens the dialer without placing a
     * call, and any other URL goes to ACTION_VIEW.
     */
    public boolean onClickOtherSchemeLink(WebView wv, String url) {
        if (url.startsWith("coloplgems://payment/")) {
            Uri uri = Uri.parse(url);
            mPaymentReturnUrl = uri.getQueryParameter("returnUrl");
            mPaymentProductName = uri.getQueryParameter("productName");
            mPaymentProductId = uri.getQueryParameter("productId");
            mPaymentCurrentUrl = wv.getUrl();
            if (mPaymentProductId != null) {
                Log.d(TAG, "clicked: " + url);
                inappbillingStart(mPaymentProductId);
            }
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
        return true;
    }

    private void clearWebViewCacheIfTimePassed() {
        long now = System.currentTimeMillis();
        if (now - lastClearTimeMillisClearWebViewCache > MIN_INTERVAL_FOR_CLEAR_WEBVIEW_CACHE) {
            lastClearTimeMillisClearWebViewCache = now;
        }
    }

    private void loadUpdatePage(WebView wv) {
        final String updateUrl = getConfig().getUrlOfUpgrade();
        loadUrl(updateUrl);

    }

    /**
     * Shows the upgrade page instead of the requested URL when an update is required.
     */
    private void loadUrlWithCheckRequiredVersion(WebView wv, String url) {
        if (getApplicationContext().isUpdateRequired()) {
            loadUpdatePage(wv);
        } else {
            wv.loadUrl(url);
        }
    }

    /**
     * cancel(true) may interrupt the task; it checks isCancelled only before reading the cookie.
     */
    private void cancelPageFinishedTask() {
        if (pageFinishedAsync != null) {
            pageFinishedAsync.cancel(true);
        }
    }

    private void cancelAsyncTasks() {
        cancelPageFinishedTask();
        cancelPostLocationAsyncTask();
    }

    /**
     * Measurement restarts on the check-in page after a restart, except right after a successful
     * non-guest check-in; that flag is consumed here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        Log.e(TAG, "onRestart");

        isRunning = true;
        isToContinuingLocationFetch = false;

        boolean toPrefetch = webView != null && isPrefetchLocationUrl(getUrl());

        if (toPrefetch && !isResultOKBackFromLocationConfirmActivity) {
            Log.e(TAG, "startLocationMeasurement");
            startLocationMeasurement();
        }

        isResultOKBackFromLocationConfirmActivity = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Recorded for the one-hour restart check in onNewIntent.
        timeAtOnStop = System.currentTimeMillis();
        
        isRunning = false;

        if (mmediaPlayer != null) {
            mmediaPlayer.stop();
        }

        pauseVideoViewBySystem();

        unregisterNotificationReceiver();
        getApplicationContext().releaseWakeLock();

        Log.e(TAG, "onStop");

        // Measurement keeps running while the location confirm screen is open, otherwise it stops.
        if (!isToContinuingLocationFetch) {
            Log.e(TAG, "onStop: remove updates");
            stopLocationMeasurement();
        }

        // The guest post is cancelled and its field cleared so a later doGuestCheckin can start
        // again.
        cancelPostLocationAsGuestAsynTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The watchdog is cancelled so it cannot load the error page into a destroyed WebView.
        if (webViewLoadingWDT != null) {
            webViewLoadingWDT.cancel();
            webViewLoadingWDT.purge();
        }

        releaseMediaPlayer();
        releaseVideoView();
        unloadAllSounds();

        billingService.unbind();

        // Pending Runnables are removed so none of them touches the WebView after it is destroyed
        // below.
        handler.removeCallbacksAndMessages(null);
        
        stopLocationMeasurement();
        cancelAsyncTasks();
        dismissDialogOnStartLocation();
        dialogOnStartLocation = null;

        // Destroyed last because the steps above may still use it.
        webView.destroy();
        webView = null;
    }

    private void dismissDialogOnStartLocation() {
        if (dialogOnStartLocation != null && dialogOnStartLocation.isShowing()) {
            dialogOnStartLocation.dismiss();
        }
    }


    @Override
    public void onKeyboardShown() {
    }

    @Override
    public void onKeyboardHidden() {
    }

    /**
     * Publishes the install once per activity instance and only for this package; called from
     * onResume and from PageFinishedTask.
     */
    private void publishInstallToFacebook() {
        if ("jp.valdefen.cr2".equals(getPackageName()) && !mIsInstallPublishedToFb) {
            mIsInstallPublishedToFb = true;
            Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
        }
    }

    /**
     * Cancels by tag and ID; loadUrlInLaunch passes "" when the intent has no tag.
     */
    private void cancelNotification(String tag, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (null != notificationManager) {
            notificationManager.cancel(tag, notificationId);
        }
    }

    private void showProductionWarningDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.confirm)
            .setMessage(R.string.dialog_message_production_warning)
            .setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public void onClick(View v) {
        setAuthenticationCookies();
    }

    private WebView webView;

    private void setAuthenticationCookies() {
        setAuthenticationCookies(true);
    }

    /**
     * Non-forced calls refresh only when 300,000 ms have passed since the last one. Example:
     * refreshed at t, called at t + 4 minutes, skipped; called at t + 5 minutes, refreshed. Each
     * refresh generates a new token cookie.
     */
    private void setAuthenticationCookies(boolean force) {
        long currentTime = System.currentTimeMillis();
        if (force || currentTime - lastUpdateAuthenticationCookies >= LAST_UPDATE_AUTH_COOKIES_MAX_INTERVAL) {
            lastUpdateAuthenticationCookies = currentTime;

            String generatedToken = getConfig().generateToken();

            setCookie(getConfig().getCookieCarrist2Domain(), getConfig()
                .getCarrist2AndroidTokenCookieName(), generatedToken);

            // From Honeycomb on, the token is also set on the dot-prefixed domain so subdomains
            // receive it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                String domain = getConfig().getCookieCarrist2Domain();
                if (!domain.startsWith(".")) {
                    domain = "." + domain;
                }
                setCookie(domain, getConfig().getCarrist2AndroidTokenCookieName(), generatedToken);
            }


            // Debug builds add a cookie with a salted MD5 of the refresh time and one with the
            // plain time; the app-debug flag adds "apdebug=1".
            if (Config.debuggable) {
                try {
                    String value = Crypto.encryptMD5("YOUR_DEBUG_COOKIE_SALT," + String.valueOf(currentTime));
                    setCookie(getConfig().getCookieDomain(), "_dyhsiuj", value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                setCookie(getConfig().getCookieDomain(), "_yomr", String.valueOf(currentTime));
            }

            if (Config.isAppDebug) {
                setCookie(getConfig().getCookieDomain(), "apdebug", "1");
            }
        }
    }

    /**
     * Payment fields are saved so a purchase result after the activity is recreated can still name
     * the product and compare the page URL.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(BUNDLE_KEY_PAYMENT_PRODUCTID, mPaymentProductId);
        outState.putString(BUNDLE_KEY_PAYMENT_PRODUCTNAME, mPaymentProductName);
        outState.putString(BUNDLE_KEY_PAYMENT_RETURNURL, mPaymentReturnUrl);
        outState.putString(BUNDLE_KEY_PAYMENT_CURRENTURL, mPaymentCurrentUrl);

        webView.saveState(outState);
    }

    /**
     * Restores the payment fields, then the WebView history and state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            mPaymentProductId = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_PRODUCTID);
            mPaymentProductName = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_PRODUCTNAME);
            mPaymentReturnUrl = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_RETURNURL);
            mPaymentCurrentUrl = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_CURRENTURL);
        }

        webView.restoreState(savedInstanceState);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ID_GOTOTOP, 0, R.string.menu_gototop).setIcon(R.drawable.ic_menu_home);
        menu.add(0, MENU_ID_RELOAD, 0, R.string.menu_reload).setIcon(
            R.drawable.ic_menu_refresh);

        menu.add(0, MENU_ID_APP_END, 0, R.string.menu_quit_app).setIcon(R.drawable.main);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cookies are refreshed by force before any menu action, including reload.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        setAuthenticationCookies();

        switch (item.getItemId()) {
            case MENU_ID_APP_END:
                finish();
                break;

            case MENU_ID_RELOAD:
                webView.reload();
                break;

            case MENU_ID_GOTOTOP:
                loadUrl(getConfig().getUrlOfStart());
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void stopLocationMeasurement() {
        ((ValdefenApplication) getApplication()).stopLocationMeasurement(false);
    }

    /**
     * Back walks the WebView history and finishes the activity at its start; the key is consumed
     * either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Sets the continue flag first so onStop keeps measurement running while the confirm screen is
     * in front.
     */
    private synchronized void startActivityForLocationConfirm(String checkinUrl,
            GuestCheckinInfo guestCheckinInfo) {
        isToContinuingLocationFetch = true;
        transitionActivityToLocationConfirm(null, checkinUrl, guestCheckinInfo);
    }

    /**
     * Measurement stops before posting; the map is copied so the posted set does not change
     * afterwards, and the URL is kept for the retry button.
     */
    private synchronized void sendLocations(String url, boolean isAutoRegistered) {
        stopLocationMeasurement();
        mPostLocationUrl = url;
        startPostLocationAsyncTask(url, new HashMap<String, Location>(getLocations()));
    }

    @Override
    public void onPostLocation(final String postResponse) {
        if (postResponse == null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (!isFinishing()) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                NetworkErrorDialog.create(StartActivity.this,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                            sendLocations(mPostLocationUrl, false);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                            return;
                                        }
                                    });
                            }
                        });
                    }
                }
            });

        } else if (postResponse.startsWith("http://")) {

            loadUrl(postResponse);
        } else {
            loadDataWithBaseURL(getConfig().getBaseUrl(), postResponse, "text/html", "UTF-8", null);
        }

    }

    /**
     * The location is copied before being put in the intent. Guest data adds "isguest" and the
     * guest fields, and request code 1 routes the result back through
     * onActivityResultShowLocaitonConfirm.
     */
    private void transitionActivityToLocationConfirm(Location locationForMap, String checkinUrl,
            GuestCheckinInfo guestCheckinInfo) {
        Location location = locationForMap != null ? new Location(locationForMap) : null;

        Intent intent = new Intent(this, LocationConfirmActivity.class);
        intent.putExtra("location", location);
        intent.putExtra("postLocationUrl", checkinUrl);

        if (guestCheckinInfo != null) {
            intent.putExtra("isguest", true);
            intent.putExtra("aid", guestCheckinInfo.getAppId());
            intent.putExtra("guid", guestCheckinInfo.getGuestUserId());
            intent.putExtra("time", guestCheckinInfo.getTime());
            intent.putExtra("hash", guestCheckinInfo.getHash());
        }

        startActivityForResult(intent, 1);
    }

    /**
     * The dialog cannot be dismissed with back; retry refreshes cookies and reloads the page.
     */
    private void showLocationRetryDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_title_location_retry)
            .setIcon(R.drawable.risu).setMessage(R.string.dialog_message_location_retry)
            .setCancelable(false)
            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    setAuthenticationCookies();
                    dialog.dismiss();
                    webView.reload();
                }
            }).show();
    }

    private HashMap<String, Location> getLocations() {
        return ((ValdefenApplication) getApplication()).getLocations();
    }

    private PostLocationAsyncTask postLocationAsyncTask;

    private String mPostLocationUrl;
    
    /**
     * Results 1 and -2 need no dialog. -1 shows "cannot access location", using two config wording
     * strings when present; -3 says both providers are required; other codes show a "more" title
     * with a continue button. Result 3 sends the settings button to the app preferences, others to
     * the system location settings.
     */
    private void startLocationMeasurement() {

        int result = ((ValdefenApplication) getApplication()).startLocationMeasurement();
        if (result != POST_LOCATION_OK && result != POST_LOCATION_NO_LOCATIONS) {
            int iconRid = R.drawable.risu;
            int titleRid;
            int button2 = R.string.cancel;
            String message;
            if (result == -1) {
                iconRid = R.drawable.error_risu;
                titleRid = R.string.location_error_title;
                button2 = R.string.cancel;
                String[] wording = getConfig().getLocationSettingWording();
                if (wording == null) {
                    message = getString(R.string.cannot_access_location);
                } else {
                    message = String.format(getString(R.string.cannot_access_location2), wording[0], wording[1]);
                }
            } else if (result == -3) {
                iconRid = R.drawable.error_risu;
                titleRid = R.string.location_error_title;
                button2 = R.string.cancel;
                message = getString(R.string.required_both_location_provider);
            } else {
                titleRid = R.string.location_error_more;
                button2 = R.string.location_continue;
                if (result == 2) {
                    message = getString(R.string.cannot_access_location3);
                } else {
                    message = getString(R.string.cannot_access_location4);
                }
            }

            final Intent intent;
            if (result == 3) {
                intent = new Intent(this, ValdefenPreferenceActivity.class);
            } else {
                intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            }

            // Any earlier location dialog is dismissed so only one is shown at a time.
            dismissDialogOnStartLocation();
            dialogOnStartLocation = new AlertDialog.Builder(this)
                    .setTitle(titleRid)
                    .setMessage(message)
                    .setIcon(iconRid)
                    .setCancelable(true)
                    .setNeutralButton(button2, null)
                    .setPositiveButton(
                            R.string.location_settings,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            }).create();
            dialogOnStartLocation.show();
        }
    }

    /**
     * The task reports back through onPostLocation on this activity.
     */
    private void startPostLocationAsyncTask(String postUrl, HashMap<String, Location> locations) {
        postLocationAsyncTask = new PostLocationAsyncTask(this, postUrl, locations);
        postLocationAsyncTask.setDelegate(this);
        postLocationAsyncTask.execute(null);
    }

    private void cancelPostLocationAsyncTask() {
        if (postLocationAsyncTask != null) {
            postLocationAsyncTask.cancel(true);
        }
    }

    /**
     * Success gives the page the JSON, the Unix time in seconds and a hash of guest seed, JSON and
     * time joined with colons. Example: 12,345,678 ms gives time "12345". Null shows a check-in
     * error dialog. The field is cleared either way so a new check-in may start.
     */
    @Override
    public void onPostLocationAsGuest(String jsonString) {
        Log.d(TAG, "onPostLocationAsGuest: " + jsonString);
        
        if (jsonString != null) {
            String time = Long.toString(System.currentTimeMillis() / 1000);
            
            String hash = StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(),
                                                    new String[] { jsonString, time });

            String escapedResult = jsonString.replace("\"", "\\\"");
            
            String jscode = "javascript:(function(){if( Carrist2 != null && " +
                    		"typeof Carrist2 == 'object' && typeof Carrist2.onGuestCheckin == 'function' ){" +
                    		"Carrist2.onGuestCheckin(\"" + escapedResult + "\", " +
                            "\"" + time + "\", \"" + hash + "\");} })();";

            loadUrl(jscode);
        } else {
            DialogUtil.show(new AlertDialog.Builder(this)
                    .setTitle(R.string.checkin_error_title)
                    .setMessage(R.string.checkin_error_message)
                    .setPositiveButton(R.string.ok, null));
        }
        
        mPostLocationAsGuestAsyncTask = null;
    }

    /**
     * Returns -1 while a post is in flight and -2 when no locations are stored (measurement is
     * already stopped by then); otherwise starts the post and returns 1.
     */
    private int startPostLocationAsGuestAsyncTask(String aid, String guid, String time, String hash) {
        if (mPostLocationAsGuestAsyncTask != null) {
            return POST_LOCATION_IS_RUNNING;
        }

        stopLocationMeasurement();
        
        String postUrl = getConfig().getUrlOfGuestCheckInPost();
        HashMap<String, Location> locations = ((ValdefenApplication)(getApplication())).getLocations(); 
        if (locations.size() == 0) {
            return POST_LOCATION_NO_LOCATIONS;
        }
        
        mPostLocationAsGuestAsyncTask = new PostLocationAsGuestAsyncTask(this, postUrl, locations, aid, guid, time, hash);
        mPostLocationAsGuestAsyncTask.setDelegate(this);
        mPostLocationAsGuestAsyncTask.execute(null);
       
        return POST_LOCATION_OK;
    }
    
    private void cancelPostLocationAsGuestAsynTask() {
        if (mPostLocationAsGuestAsyncTask != null) {
            mPostLocationAsGuestAsyncTask.cancel(true);
            mPostLocationAsGuestAsyncTask = null;
        }
    }

    private void onActivityResultShowPreference(int requestCode, final int resultCode, Intent data) {
    	
    }

    /**
     * Routes the confirm result by the "isguest" extra that transitionActivityToLocationConfirm
     * added.
     */
    private void onActivityResultShowLocaitonConfirm(int requestCode, int resultCode, Intent data) {
        if (data.getBooleanExtra("isguest", false)) {
            onActivityResultShowLocaitonConfirmGuest(requestCode, resultCode, data);
        } else {
            onActivityResultShowLocaitonConfirmNonGuest(requestCode, resultCode, data);
        }
    }

    /**
     * OK hands the page the post result with a fresh time and hash, in the same format as
     * onPostLocationAsGuest. A manual cancel schedules the retry dialog for the next onResume.
     */
    private void onActivityResultShowLocaitonConfirmGuest(int requestCode, int resultCode, Intent data) {

        stopLocationMeasurement();
        
        if (resultCode == RESULT_OK) {
            Log.d(TAG, "onActivityResultShowLocaitonConfirmGuest: RESULT_OK");
            
            String result = data.getStringExtra("postResult");
            
            String time = Long.toString(System.currentTimeMillis() / 1000);
            String hash = StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(),
                        new String[] { result, time });
            String escapedResult = result.replace("\"", "\\\"");
             String jscode =
                     "javascript:(function(){" +
                             "if( Carrist2 != null && typeof Carrist2 == 'object' && " +
                             "typeof Carrist2.onGuestCheckin == 'function' ){" +
                             "Carrist2.onGuestCheckin(\"" + escapedResult + "\", " +
                             "\"" + time + "\", \"" + hash + "\");}" +
                             "})();";
             
            loadUrl(jscode);
        } else if (resultCode == RESULT_CANCELED) {
            if (data != null) {
                boolean manuallyCancelled = data.getBooleanExtra("manuallyCanceled", false);
                if (manuallyCancelled) {
                    isToShowLocationRetryDialog = true;
                }
            }
        }
    }

    private void onActivityResultShowLocaitonConfirmNonGuest(int requestCode, int resultCode,
            Intent data) {
        if (resultCode == RESULT_OK) {
            Log.d(TAG, "onActivityResultShowLocaitonConfirmNonGuest: RESULT_OK");
            isResultOKBackFromLocationConfirmActivity = true;
            String result = data.getStringExtra("postResult");
            if (result.startsWith("http://")) {
                loadUrl(result);
            } else {
                loadDataWithBaseURL(getConfig().getBaseUrl(), result, "text/html", "UTF-8", null);
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (data != null) {
                boolean manuallyCancelled = data.getBooleanExtra("manuallyCanceled", false);
                if (manuallyCancelled) {
                    isToShowLocationRetryDialog = true;
                }
            }
        }
    }

    /**
     * The splash result decides between loading the start page and finishing the app.
     */
    private void onActivityResultShowLoadingScreen(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            loadUrlInLaunch();
            shouldShowFirstLaunchDialog = true;
        } else if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * Request codes: 0 splash, 1 location confirm, 8 preferences, 12 share.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        if (requestCode == 0) {
            onActivityResultShowLoadingScreen(requestCode, resultCode, data);
        } else if (requestCode == 1) {
            onActivityResultShowLocaitonConfirm(requestCode, resultCode, data);
        } else if (requestCode == 8) {
            onActivityResultShowPreference(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_CODE_TWITTERSHARE) {
            if (resultCode == RESULT_OK) {
                twShareJSCallback("complete");
            } else {
                twShareJSCallback("cancel");
            }
        }
    }

    /**
     * Reports the share outcome to Carrist2.onTwShare if the page defines it.
     */
    private void twShareJSCallback(String result) {
        String jscode = "javascript:(function(){"
                + "if( Carrist2 != null && typeof Carrist2 == 'object' && "
                + "typeof Carrist2.onTwShare == 'function' ){" + "Carrist2.onTwShare(\"" + result + "\");} })();";

        loadUrl(jscode);
    }

    /**
     * WebView calls must run on the UI thread, so calls from bridge or timer threads are posted to
     * handler.
     */
    private void loadUrl(final String url) {
        if (isUiThread()) {
            webView.loadUrl(url);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }

    private void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType,
            final String encoding, final String historyUrl) {
        if (isUiThread()) {
            webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        } else {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
                }
            });
        }
    }

    private void clearCache(final boolean includeDiskFiles) {
        if (isUiThread()) {
            webView.clearCache(includeDiskFiles);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.clearCache(includeDiskFiles);
                }
            });
        }
    }

    private BottomBarState bottomBarState;

    private void setLayerType(final int type) {
        if (isUiThread()) {
            doSetLayerType(type);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doSetLayerType(type);
                }
            });
        }
    }

    // Reflection keeps this working on platforms without View.getLayerType()
    private int doGetLayerType() {

        // Falls back to LAYER_TYPE_NONE when the method is missing, the call fails or it returns
        // null.
        int layerType = WebView.LAYER_TYPE_NONE;

        try {
            Method method = webView.getClass().getMethod("getLayerType", new Class[] {});
            Integer ret = (Integer) method.invoke(webView, new Object[] {});
            if (ret != null) {
                layerType = ret.intValue();
            }
        } catch (Exception e) {
        }

        return layerType;
    }

    /**
     * Calls setLayerType(int, Paint) with a null Paint; any failure is ignored and the layer type
     * stays as it was.
     */
    private void doSetLayerType(final int type) {
        try {
            Method method = webView.getClass().getMethod("setLayerType",
                new Class[] {
                        int.class, Paint.class
                });

            method.invoke(webView, new Object[] {
                    type, null
            });

        } catch (Exception e) {

        }
    }

    /**
     * On the UI thread the WebView is read and the cache updated; other threads get the cache.
     * When the cache is still null, doGetUrl is posted to fill it for later calls, but this call
     * still returns null, so an early bridge call fails the domain check.
     */
    private String getUrl() {
        String result;
        if (isUiThread()) {
            if (webView != null) {
                result = webView.getUrl();
                mUrlString = result;
            } else {
                result = mUrlString;
            }
        } else {
            result = mUrlString;
        }

        if (mUrlString == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doGetUrl();
                }
            });
        }

        return result;
    }

    private void doGetUrl() {
        if (webView != null) {
            mUrlString = webView.getUrl();
        }
    }

    /**
     * Compares the current thread with the main looper's thread.
     */
    private boolean isUiThread() {
        Thread currentThread = Thread.currentThread();
        Thread uiThread = this.getMainLooper().getThread();
        if (currentThread.equals(uiThread)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A fresh player replaces any earlier static one when the activity is created.
     */
    private void initMediaPlayer() {
        mAudio = (AudioManager) getSystemService(AUDIO_SERVICE);
        mmediaPlayer = new MediaPlayer();
        Log.d(TAG, "initMediaPlayer");
    }

    private void pauseMediaPlayer() {
        if (mmediaPlayer != null) {
            if (mmediaPlayer.isPlaying()) {
                mmediaPlayer.pause();
            }
        }
    }

    /**
     * While stopped or locked the player is only stopped and the requested ID is not recorded, so
     * a later resume replays the previously recorded track.
     */
    private void playMediaPlayer(final String bgmId, final boolean isLoop, final int vol) {

        if (mmediaPlayer != null) {
            try {
                
                if (false == isRunning) {
                    Log.d(TAG, "block mAudio play");
                    mmediaPlayer.stop();
                } else if (mKeyGuardMng.inKeyguardRestrictedInputMode()) {
                    mmediaPlayer.stop();
                } else {
                    if (mmediaPlayer.isPlaying()) {
                        mmediaPlayer.stop();
                    }
                    Log.d(TAG, "mAudio play ready");
                    // The asset descriptor's offset and length give the track inside the packed
                    // assets; the descriptor may be closed once setDataSource returns. prepare
                    // blocks until the track is ready, then it starts.
                    AssetFileDescriptor assetFileDescritor = this.getResources().getAssets()
                        .openFd("bgm/" + bgmId + ".ogg");
                    mmediaPlayer.reset();
                    mmediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(),
                        assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
                    assetFileDescritor.close();
                    mmediaPlayer.prepare();
                    mmediaPlayer.setLooping(isLoop);
                    mmediaPlayer.start();
                    mnowPlayBgmId = bgmId;
                    mnowPlayLoop = isLoop;
                    mnowPlayVolume = vol;

                    Log.d(TAG, "mAudio play success:" + bgmId);
                }

            } catch (Exception e) {
                System.out.println(e);
            }
        }

    }

    /**
     * Replays the remembered track from the start with its saved loop flag.
     */
    private void resumeMediaPlayer() {
        if (mnowPlayBgmId != null) {
            playMediaPlayer(mnowPlayBgmId, mnowPlayLoop, mnowPlayVolume);
        }
        Log.d(TAG, "resumeMediaPlayer:" + mnowPlayBgmId + " loop." + mnowPlayLoop + " vol."
                + mnowPlayVolume);
    }

    /**
     * Stops, releases and nulls the shared player, after which the music helpers do nothing.
     */
    private void releaseMediaPlayer() {
        if (mmediaPlayer != null) {
            mmediaPlayer.stop();
            mmediaPlayer.release();
            mmediaPlayer = null;
        }
    }

    private void releaseVideoView() {
        if (mVideoView != null) {
            mMovieState = MovieState.STOPPED;
            mVideoView.stopPlayback();
        }
        setLayerType(mLayerType);
    }

    /**
     * Only movies paused by the lifecycle are resumed; the flag stays set if the resume is
     * blocked, so a later unlock can try again.
     */
    private void resumeVideoViewBySystem() {
        if (mIsMoviePausedBySystem) {
            resumeVideoView();
            if (mMovieState == MovieState.PLAYING) {
                mIsMoviePausedBySystem = false;
            }
        }
    }

    /**
     * Marks a system pause only when a movie was actually playing.
     */
    private void pauseVideoViewBySystem() {
        if (pauseVideoView()) {
            mIsMoviePausedBySystem = true;
        }
    }

    /**
     * Stops any current movie, then looks up raw resource "mov" plus the ID, so "3" gives "mov3".
     * The URI is set on the UI thread; a failure resets the state and sends onMoviePrepared("-1")
     * to the page.
     */
    private boolean setMovIdVideoView(final String movId) {
        boolean result = false;

        if (mVideoView != null) {
            mMovieState = MovieState.STOPPED;
            mVideoView.stopPlayback();

            int movResId = getResources().getIdentifier("mov" + movId, "raw", getPackageName());
            if (movResId != 0) {
                final Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + movResId);
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        mMovieState = MovieState.PREPARING;
                        mnowPlayMovId = movId;
                        try {
                            mVideoView.setVideoURI(uri);
                        } catch (Exception e) {
                            mMovieState = MovieState.STOPPED;
                            Log.e(TAG, "VideoView.setVideoURI:" + e.toString());
                            Log.e(TAG, "uri = " + uri.toString());

                            String jscode = "javascript:(function(){"
                                + "if( Carrist2 != null && typeof Carrist2 == 'object' && "
                                + "typeof Carrist2.onMoviePrepared == 'function' ){"
                                + "Carrist2.onMoviePrepared(\"-1\");} })();";

                            loadUrl(jscode);
                        }
                    }
                });
                result = true;
            }
        }

        return result;
    }

    /**
     * Requires a prepared or paused movie, a running activity, an unlocked screen and a player
     * from onPrepared. Playback switches to software rendering and always seeks to 0, so a paused
     * movie also restarts from the beginning.
     */
    private boolean playVideoView(boolean isLoop) {
        boolean result = false;

        if (mVideoView != null) {
            if (mMovieState == MovieState.PREPARED || mMovieState == MovieState.PAUSED) {

                if (isRunning && !mKeyGuardMng.inKeyguardRestrictedInputMode()) {

                    if (mMovieMediaPlayer != null) {
                        setLayerType(LAYER_TYPE_SOFTWARE);

                        mnowPlayMovIsLoop = isLoop;

                        try {
                            mMovieMediaPlayer.setLooping(isLoop);
                        } catch (Exception e) {
                            Log.e(TAG, "MediaPlayer.setLooping : " + e.toString());
                        }

                        mMovieState = MovieState.PLAYING;
                        mVideoView.seekTo(0);
                        mVideoView.start();
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Continues a paused movie from its current position, with no seek, in software rendering.
     */
    private void resumeVideoView() {
        if (mVideoView != null) {
            if (mMovieState == MovieState.PAUSED && isRunning) {
                if (!mKeyGuardMng.inKeyguardRestrictedInputMode()) {
                    setLayerType(LAYER_TYPE_SOFTWARE);
                    mMovieState = MovieState.PLAYING;
                    mVideoView.start();
                }
            }
        }
    }

    /**
     * Pauses only a playing movie and restores the normal layer type; the return value tells
     * pauseVideoViewBySystem whether anything was paused.
     */
    private boolean pauseVideoView() {
        boolean result = false;

        if (mVideoView != null) {
            if (mMovieState == MovieState.PLAYING) {
                mMovieState = MovieState.PAUSED;
                mVideoView.pause();
                setLayerType(mLayerType);
                result = true;
            }
        }

        return result;
    }

    /**
     * The receiver is created once and reused across onStart calls.
     */
    private void registerNotificationReceiver() {
        Log.d(TAG, "registerNotificationReceiver");
        if (mNotificationReceiver == null) {
            mNotificationReceiver = getNotificationReceiver();
        }

        GCMUtil.registerNotificationReceiver(this, mNotificationReceiver);
    }

    /**
     * Paired with registerNotificationReceiver from onStart; the receiver object is kept for the
     * next onStart.
     */
    private void unregisterNotificationReceiver() {
        Log.d(TAG, "unregisterNotificationReceiver");
        if (mNotificationReceiver != null) {
            GCMUtil.unregisterNotificationReceiver(this, mNotificationReceiver);
        }
    }
}
