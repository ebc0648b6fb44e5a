/*
 * Receives push-messaging callbacks and turns incoming messages into status-bar notifications. On
 * registration it posts the device token with the session id and a set of cookies, and keeps the
 * token locally only when the server answers code 100; otherwise it unregisters again. On
 * unregistration it asks the server to delete the device. Each incoming message is URL-decoded as
 * JSON, broadcast unchanged to the app, and then shown either through the legacy Notification API
 * with an optional custom RemoteViews layout or, from Jelly Bean on, through NotificationCompat.
 * An optional "option" extra picks the layout, icon, tag, image and texts, and its tag together
 * with the fixed id decides which earlier notification is replaced.
 */
package jp.valdefen.cr2;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.valdefen.config.Config;
import jp.valdefen.util.Crypto;
import jp.valdefen.util.HTTP;
import jp.valdefen.util.gcmtest.GCMUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プッシュ通知受信サービス
 *
 */
public class GCMIntentService extends GCMBaseIntentService {

	/** NotificationManager識別用ID */
	private static final int NOTIFY_EVENT_ID = R.string.app_name;
	
	/**
	 * Hands the sender id to the base service, which uses it when registering the device for
	 * messages.
	 */
	public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }
    
	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.d("onRegistered:",registrationId);
		
		Config config = new Config(context);
		
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		// The server receives the current session id, the new token and the app version code as
		// form fields, with the same cookies that every other call here sends.
		data.add(new BasicNameValuePair("mainToken",config.getSession().getSid()));
		data.add(new BasicNameValuePair("deviceToken",registrationId));
		data.add(new BasicNameValuePair("clientVer",String.valueOf(config.getVersionCode())));
		String jsonResult = HTTP.post(config.getUrlOfNotificationDevicePost(), data, createCookies(config));
    	Log.d("GCMBaseIntentService", "onRegistered: registrationid = " + registrationId + ", response = " + jsonResult);
		
		if(jsonResult != null){
			try {
				JSONObject json = new JSONObject(jsonResult);
				// getString throws when "code" is missing, which lands in the catch and
				// unregisters, just as a code other than 100 or a null response does; the token is
				// stored only after a confirmed registration.
				if(json.getString("code").equals("100")){
					// 登録成功
					config.setC2DMRegistrationIdAndTime(registrationId, System.currentTimeMillis());
				}else{
					// 登録失敗
					GCMUtil.unregister(context);
				}
			} catch (JSONException e) {
				GCMUtil.unregister(context);
			}
		}else{
			// 接続失敗
			GCMUtil.unregister(context);
		}
		
	}

	@Override
	protected void onUnregistered(final Context context, final String registrationId) {
		Log.d("onUnregistered:",registrationId);
		
		Config config = new Config(context);
		
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("mainToken",config.getSession().getSid()));
		
		// A null response, malformed JSON or a code other than 100 is ignored here, and nothing
		// stored locally changes in any case.
		String result = HTTP.post(config.getUrlOfNotificationDeviceDelete(), data, createCookies(config));
		
		if(result != null){
			try {
				JSONObject json = new JSONObject(result);
				if(json.getString("code").equals("100")){
					Log.d("C2DMReceiver#onUnregistered", "削除成功");
				}
			} catch (JSONException e) {}
		}
	}
	
	@Override
	public void onError(Context context, String errorId) {
		Log.d("onError:",errorId);
	}
	
	@Override
    protected void onMessage(Context context, Intent intent) {
		
		// メッセージ（JSON）
		String jsonStr = null;
		try {
			// The payload arrives URL-encoded, so it is decoded as UTF-8 before parsing; if
			// decoding fails, jsonStr stays null and nothing is broadcast or shown.
			jsonStr = URLDecoder.decode(intent.getStringExtra("message"), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
    	Log.d("GCMBaseIntentService", "onMessage: message = " + jsonStr);

    	if (jsonStr != null) {
    		try {
				JSONObject json = new JSONObject(jsonStr);
				// A missing subject or message falls back to an empty string, and optString gives
				// an empty url when it is absent, so later steps never get null for these three.
				String subject = "";
				String message = "";
				
				// jsonの中身を取得する
				if(json.has("subject")) {
					subject = json.optString("subject");
				}
				if(json.has("message")) {
					message = json.optString("message");
				}
				String url     = json.optString("url");
				
				// 受信通知をBroadcastする
				Intent broadcastIntentToReceived = new Intent("jp.valdefen.cr2.RECEIVED_NOTIFICATION");
				// The broadcast carries the decoded JSON as it is and goes out before the option
				// is read, so listeners hear about the message even when the notification falls
				// back to defaults.
				broadcastIntentToReceived.putExtra("extra_jsonstr", jsonStr);
				sendBroadcast(broadcastIntentToReceived);
		    	Log.d("GCMBaseIntentService", "onMessage: sendBroadcat done.");
				
		    	// The option extra is separately URL-encoded; a decoding failure turns it into
		    	// null, which makes both notification paths use their defaults.
		    	String option = intent.getStringExtra("option");
		    	if (option != null) {
					try {
						option = URLDecoder.decode(option, "utf-8");
					} catch (UnsupportedEncodingException e) {
						option = null;
					}
		    	}
		    	
				// 通知を送る
		    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		    		// Jelly Bean and later use the NotificationCompat path with large icon and big
		    		// picture; older versions use the deprecated constructor with an optional
		    		// custom RemoteViews.
		    		sendNotificationV2(context, subject, message, url, option);
		    	}else{
		    		sendNotification(context, subject, message, url, option);
		    	}
			} catch (JSONException e) { return; }
    	}
	}
	
	/**
	 * ＨＴＴＰアクセス時のCookie情報
	 * @param config
	 * @return Cookie情報
	 */
	private List<String> createCookies(Config config) {
		// Each entry is a name=value string; the four base cookies are always sent, and their
		// names come from Config.
		List<String> cookies = new ArrayList<String>();
		
		cookies.add(config.getAndroidTokenCookieName() + "=" + config.generateToken());
		
		cookies.add(config.getAppVersionCookieName() + "=" + config.getVersionCode());

		cookies.add(config.getOSVersionCookieName() + "=" + config.getOSVersion());

		cookies.add(config.getAppTypeCookieName() + "=" + config.getAppTypeCookieValue());
		
		// 検証環境でのみCookie追加
		if(Config.debuggable){
			// The same timestamp goes into the hashed cookie and into the plain one, so both
			// describe one moment; if hashing throws, only the plain time cookie is added.
			long time = System.currentTimeMillis();
			try {
				String token = Crypto.encryptMD5("YOUR_SALT," + String.valueOf(time));
				cookies.add("_dyhsiuj" + "=" + token);
			} catch (Exception e) {
				e.printStackTrace();
			}

			cookies.add("_yomr" + "=" + String.valueOf(time));
		}
		
		// ＴＥＳＴ用(Debugビルドのみ)
		if (Config.isAppDebug) {
			cookies.add("apdebug=1");
		}

		return cookies;
	}
	
    /**
     * 通知を受け取った際のNotical処理
     * (Android4.1未満)
     * @param subject お知らせタイトル
     * @param message お知らせ詳細
     * @param url APP起動時暗黙的Intentを発行するURI
     */
	@SuppressWarnings("deprecation")
	private void sendNotification(final Context context, final String subject, final String message, 
			String url, String option) {
    	Log.d("GCMBaseIntentService", "sendNotification: subject = " + subject + ", message = " + message + 
    			", url = " + url + ", option = " + option);
		
    	// Defaults used when option is absent or cannot be parsed: an empty tag and the first
    	// notification icon.
    	String notifytag = "";
    	int smallIconId = R.drawable.ic_notification0;
		
		RemoteViews contentView = null;
    	JSONObject jsonoption = null;
		if (option != null) {
			try {
				// A malformed option is swallowed and leaves jsonoption null, so the defaults
				// stay.
				jsonoption = new JSONObject(option);
			} catch (JSONException e) {}
			if (jsonoption != null) {
				contentView = getContentView(context, jsonoption);
				notifytag = jsonoption.optString("tag", "");
				// The icon number picks a drawable by name; for example, icon 3 looks up
				// ic_notification3. A missing icon gives -1, and any name with no matching
				// drawable resolves to 0, which falls back to ic_notification0.
				smallIconId = getIdentifier(context, "ic_notification" + jsonoption.optInt("icon", -1), "drawable");
				if (smallIconId == 0) {
					smallIconId = R.drawable.ic_notification0;
				}
			}
		}

		// Androidのステータスバーに表示されるアイコン・文面の指定（下にスクロールを開いたときに表示されない）
		Notification notification = new Notification(smallIconId, subject, System.currentTimeMillis());
		
		// 通知アイコン押下時に起動されるActivityを指定するIntentをあらかじめ生成しておく（PendingIntent）
		PendingIntent contentIntent = createPendingIntent(url, notifytag);
		// 通知ドロワーが開かれたときのNotificaionの表示など
		notification.setLatestEventInfo(this, getString(R.string.notification_title), message, contentIntent);
		
		// カスタムレイアウトがあれば設定
		if(contentView != null) notification.contentView = contentView;
		
		// 通知を行う
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// 毎回 NotificationManagerの初期化を行う
		nm.cancel(notifytag, NOTIFY_EVENT_ID);
		// Cancelling and then notifying with the same tag and fixed id replaces the earlier
		// notification of that tag, while notifications posted under other tags stay.
		nm.notify(notifytag, NOTIFY_EVENT_ID, notification);
	}
	
	private RemoteViews getContentView(Context context, JSONObject jsonoption) {
		// The layout number maps to a layout by name; for example, layout 2 gives
		// notification_type2. With no match, the method returns null and the caller keeps the
		// standard view.
		final int layout = getIdentifier(context, "notification_type" + jsonoption.optInt("layout", -1), "layout");
		if (layout == 0) { return null; }
		
		final RemoteViews contentView = new RemoteViews(getPackageName(), layout);
		
		LayoutInflater linf = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated locally only to learn which of the known view ids it contains,
		// since RemoteViews cannot be queried for its children; the inflated view is not used
		// otherwise.
		View tmpView = linf.inflate(layout, null);

		// A layout with an img view needs both a non-empty img URL and a successfully decoded
		// download; if either is missing, the whole custom view is dropped by returning null.
		if (tmpView.findViewById(R.id.img) != null) {
			String imgUrl = jsonoption.optString("img","");
			if (imgUrl.equals("")) { return null; } // imgに何も書いていなかったら処理しない
			Bitmap img = null;
			try {
				URL url = new URL(imgUrl);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setDoInput(true);
				con.connect();
				img = BitmapFactory.decodeStream(con.getInputStream());
				con.disconnect();
			} catch (IOException e) { e.printStackTrace(); }
			if (img == null) { return null; }
			contentView.setImageViewBitmap(R.id.img, img);
		}
		if (tmpView.findViewById(R.id.title) != null) {
			contentView.setTextViewText(R.id.title, Html.fromHtml(jsonoption.optString("title","")));
		}
		if (tmpView.findViewById(R.id.message) != null) {
			contentView.setTextViewText(R.id.message, Html.fromHtml(jsonoption.optString("message","")));
		}
		if (tmpView.findViewById(R.id.time) != null) {
			// time defaults to true, so the current time is shown unless the option sets it to
			// false, which hides the view; the kk pattern counts hours 1 to 24, so half past
			// midnight shows as 24:30.
			if (jsonoption.optBoolean("time", true)) {
				final Date date = new Date();
				contentView.setTextViewText(R.id.time, new SimpleDateFormat("kk':'mm").format(date));
			}
			else {
				contentView.setViewVisibility(R.id.time, View.GONE);
			}
		}
		if (tmpView.findViewById(R.id.root) != null && jsonoption.has("bgcolor")) {
			// bgcolor is given without the hash, so "ff8800" becomes "#ff8800" before
			// Color.parseColor, and it is applied to the root view's background.
			contentView.setInt(R.id.root, "setBackgroundColor", Color.parseColor("#" + jsonoption.optString("bgcolor")));
		}
		return contentView;
	}
	
    /**
     * 通知を受け取った際のNotical処理
     * (Android4.1以上)
     * @param subject お知らせタイトル
     * @param message お知らせ詳細
     * @param url APP起動時暗黙的Intentを発行するURI
     */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void sendNotificationV2(final Context context, final String subject, final String message, 
			String url, String option) {
    	Log.d("GCMBaseIntentService", "sendNotificationV2: subject = " + subject + ", message = " + message + 
    			", url = " + url + ", option = " + option);
		
    	Bitmap largeIcon;
    	Bitmap bigPicture = null;
    	String notifytag = "";
    	// Defaults are the app's notification title as title, the message as body and the subject
    	// as ticker; layouts 1 to 3 replace the title and body from the option.
    	String title = getString(R.string.notification_title);
    	String contentText = message;
    	String ticker = subject;
    	int smallIconId = R.drawable.ic_notification0;

    	int layout = 0;
    	JSONObject jsonoption = null;
		if (option != null) {
			try {
				jsonoption = new JSONObject(option);
			} catch (JSONException e) {}
			if (jsonoption != null) {
				// Here the layout is used as a plain number for the switch, not as a resource
				// name; a null or unparsable option leaves it 0, so jsonoption is only read in
				// cases 1 to 5, where it exists.
				layout = jsonoption.optInt("layout", 0);
				notifytag = jsonoption.optString("tag", "");
				smallIconId = getIdentifier(context, "ic_notification" + jsonoption.optInt("icon", -1), "drawable");
				if (smallIconId == 0) {
					smallIconId = R.drawable.ic_notification0;
				}
			}
		}
		switch (layout) {
		case 1:
		case 2:
			title = jsonoption.optString("title","");
			contentText = jsonoption.optString("message","");
			String imgUrl0 = jsonoption.optString("img","");
			largeIcon = null;
			if (!imgUrl0.equals("")) {
				// The downloaded image becomes the large icon; an empty URL or a failed download
				// leaves null, and the app icon is used instead.
				largeIcon = getImage(imgUrl0); // 大きな画像を通知画面の左側に配置
			}
			// 画像を取得できなければ既定のアイコンを使う
			if (largeIcon == null) {
				largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			}
			break;
		case 3: // 3 of BigPicture & Summary 通知画面を広げると画像が表示される
			title = jsonoption.optString("title","");
			contentText = jsonoption.optString("message","");
			largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			String imgUrl1 = jsonoption.optString("img","");
			if (!imgUrl1.equals("")) {
				// convertBigPicture passes null through, so a failed download ends with no big
				// picture and createNotification builds a plain notification.
				bigPicture = convertBigPicture(getImage(imgUrl1));
			}
			break;
		case 4: // 4 of BigPicture only 通知画面を広げると画像だけが表示される
		case 5: // 5 of BigPicture only
			// Cases 4 and 5 keep the default title and message, but still add a big picture when
			// the img URL loads.
			largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			String imgUrl2 = jsonoption.optString("img","");
			if (!imgUrl2.equals("")) {
				bigPicture = convertBigPicture(getImage(imgUrl2));
			}
			break;
		default:
			largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			break;
		}

		// Androidの規定サイズを超える場合は縮小する
    	final int w = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
    	final int h = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
    	// Icons larger than the system's large-icon size in either dimension are scaled to exactly
    	// that size, ignoring aspect ratio; smaller icons are left as they are.
    	if (largeIcon.getWidth() > w || largeIcon.getHeight() > h) {
    		largeIcon = Bitmap.createScaledBitmap(largeIcon, w, h, true);
    	}

    	// 通知アイコン押下時に起動されるActivityを指定するIntentをあらかじめ生成しておく（PendingIntent）
		PendingIntent contentIntent = createPendingIntent(url, notifytag);

		Notification notification = createNotification(title, contentText, ticker, smallIconId,
				largeIcon, bigPicture, contentIntent);

		// 通知を行う
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// 毎回 NotificationManagerの初期化を行う
		nm.cancel(notifytag, NOTIFY_EVENT_ID);
		nm.notify(notifytag, NOTIFY_EVENT_ID, notification);
	}
	
	/**
	 * URLから画像を取得する
	 * @param imgUrl
	 * @return
	 */
	private Bitmap getImage(String imgUrl) {
    	Bitmap img = null;
		try {
			URL inputUrl = new URL(imgUrl);
			HttpURLConnection con = (HttpURLConnection) inputUrl.openConnection();
			con.setDoInput(true);
			con.connect();
			InputStream input = con.getInputStream();
			// img stays null when the connection throws or when the stream cannot be decoded as an
			// image.
			img = BitmapFactory.decodeStream(input);
			con.disconnect();
		} catch (IOException e) { e.printStackTrace(); }
		return img;
	}
	
	/**
	 * BigPictureの大きさでbitmapオブジェクトを返す
	 * @param img
	 * @return
	 */
	private Bitmap convertBigPicture(Bitmap img) {
		if (img == null) { return null; }
		
		final int h = img.getHeight();
		final int w = img.getWidth();
		final Bitmap.Config config = img.getConfig();
		// All pixels are held at once, w times h ints, so a large image needs that much memory
		// here.
		final int pix[] = new int[w * h];
		
		Bitmap bigPicture;
		img.getPixels(pix, 0, w, 0, 0, w, h);
		// Pads the image onto a centred 1.8:1 canvas without scaling. A 900x300 image is wider
		// than 540, so the canvas becomes 900x500 with the image 100 rows down. A 600x600 image
		// gets a 1080x600 canvas with the image 240 columns in.
		if (w > h * 1.8f) { // 1.8:1の横長のBitmapの高さにする
			final int dstH = (int) (w / 1.8f);
			bigPicture = Bitmap.createBitmap(w, dstH, config); // 縦に伸ばす
			bigPicture.setPixels(pix, 0, w, 0, (bigPicture.getHeight() - h) / 2, w, h);
		} else {
			final int dstW = (int) (h * 1.8f);
			bigPicture = Bitmap.createBitmap(dstW, h, config); // 横に伸ばす
			bigPicture.setPixels(pix, 0, w, (bigPicture.getWidth() - w) / 2, 0, w, h);
		}
		return bigPicture;
	}
	
	/**
	 * 通知を生成する
	 * @param title
	 * @param text
	 * @param ticker
	 * @param smallIcon
	 * @param largeIcon
	 * @param bigPicture
	 * @param intent
	 * @return Notification
	 */
	private Notification createNotification(String title, String text, String ticker,
			int smallIcon, Bitmap largeIcon, Bitmap bigPicture, PendingIntent intent) {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setContentTitle(Html.fromHtml(title)) // タイトル
				.setContentText(Html.fromHtml(text)) // テキスト
				.setTicker(Html.fromHtml(ticker)) // 通知を受けたときの初期テキスト
				.setSmallIcon(smallIcon) // 小さなアイコン(draw)
				.setLargeIcon(largeIcon) // 大きなアイコン(BItmap)
				.setContentIntent(intent); // Intent
		// Without a big picture, the plain builder result is returned; with one, BigPictureStyle
		// wraps the same builder and repeats the body text as the summary shown when expanded.
		if (bigPicture == null) {
			return builder.build();
		} else {
			return new NotificationCompat.BigPictureStyle(builder)
			        .bigPicture(bigPicture) // 大きな画像を通知画面を広げたときに表示
			        .setSummaryText(Html.fromHtml(text)).build(); // 小文字(SUBTEXT相当)
		}
	}
	
	private PendingIntent createPendingIntent(String url, String notifytag) {
		String gotoUrl = url.replaceFirst("http://","coloplgems://");
		final long currentTime = System.currentTimeMillis();
		gotoUrl += gotoUrl.contains("?") ? "&rt="+currentTime : "?rt="+currentTime;
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(gotoUrl));
		intent.putExtra("notifyid",NOTIFY_EVENT_ID);
		intent.putExtra("notifytag",notifytag);
		// Because rt makes the data URI differ each time, request code 0 with FLAG_UPDATE_CURRENT
		// does not overwrite an earlier notification's PendingIntent; the extras carry the same id
		// and tag that were given to NotificationManager.
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private int getIdentifier(Context context, String name, String defType) {
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		// Returns 0 when no resource of that name and type exists in the app package, and callers
		// treat 0 as not found.
		return res.getIdentifier(name, defType, pkg);
	}
}
