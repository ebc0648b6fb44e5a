/*
 * Builds the settings screen from the preferences XML and adjusts a carrier-specific category at
 * creation: it is removed for other carriers, disabled without mobile connectivity, and otherwise
 * its two entries open web pages. The location entry's summary is rebuilt on each resume from the
 * application's network and GPS provider state. The shortcut entry calls back into this activity,
 * which calls ShortCutIcon.createAppShortCutIcon on the positive button. Back always finishes with
 * RESULT_OK, and the progress dialog helpers post their work to a handler so they can be called
 * from other threads.
 */
package jp.valdefen.cr2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.TextView;

import jp.valdefen.libs.ShortCutIcon;
import jp.valdefen.prefs.ValdefenDialogPreference;

public class ValdefenPreferenceActivity extends PreferenceActivity implements ValdefenDialogPreference.ValdefenDialogPreferenceCallback {
    
    /** Extraキー 通知設定が変更された */
    public static final String EXTRA_CHANGED_NOTIFICATION = "changedNotification";
    public static final String EXTRA_NOTIFICATION_SETTING_VALUE = "value_notification";
    
    /** Extraキー 整頓アプリ設定を変更された */
    public static final String EXTRA_CHANGED_SORTINGAPP = "changedSotringApp";
    
    /**
     * Looked up once in onCreate and reused by every onResume to refresh its summary.
     */
    private Preference locationServicePref;
    
    // プログレス
    private Dialog progressDialog;
    
    /**
     * Created along with the activity, so it posts to the thread that built it, the main thread
     * for an Activity; both dialog helpers rely on this.
     */
    protected Handler handler = new Handler();

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.addPreferencesFromResource(R.xml.preferences);
        
        locationServicePref = findPreference(this.getString(R.string.pref_key_location_service));
        
        // docomo spモード
        final Preference docomoSpMode = findPreference(this.getString(R.string.pref_key_docomospmode));
        final Preference docomoSpMode2 = findPreference(this.getString(R.string.pref_key_docomospmode2));
        final PreferenceCategory docomoCategory = (PreferenceCategory)findPreference(this.getString(R.string.prefs_category_docomospmode_category));
        // Three-way choice: other carriers lose the whole category; this carrier without mobile
        // connectivity gets both entries disabled with the prefs_needed_mobile_connectivity
        // summary; otherwise both entries get click handlers.
        if (this.getApplicationContext().isCarrierDoCoMo() == false) {
            getPreferenceScreen().removePreference(docomoCategory);
            
        }
        else if (this.getApplicationContext().isMobileConnectivity() == false) {
            docomoSpMode.setEnabled(false);
            docomoSpMode.setSummary(R.string.prefs_needed_mobile_connectivity);
            docomoSpMode2.setEnabled(false);
            docomoSpMode2.setSummary(R.string.prefs_needed_mobile_connectivity);
        }
        else {
            docomoSpMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference toapi) {
                    // Opens the page through an ACTION_VIEW intent; returning true marks the click
                    // as handled, so the preference does no default action of its own.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://spmode.ne.jp/setting/apiControlAuthKeyClean.do")));
                    return true;
                }
            });

            docomoSpMode2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference toapi) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://spmode.ne.jp/setting/apiUsePermitAuthAction.do?apikey=YOUR_SPMODE_API_KEY")));
                    return true;
                }
            });
        }

        // The cast requires the XML to declare this key as a ValdefenDialogPreference; registering
        // this activity routes its positive button to onClickPositiveButton.
        ValdefenDialogPreference shortcutIconPrefs = (ValdefenDialogPreference)findPreference(this.getString(R.string.pref_key_create_shortcut));
        shortcutIconPrefs.setCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Runs on every resume, so a provider change made in system settings while this screen was
        // hidden shows when the user comes back.
        setLocationServicePrefSummary();
    }
    
    private void setLocationServicePrefSummary() {
        boolean isNetworkService = ((ValdefenApplication)getApplication()).isNetworkLocationEnabled();
        boolean isGPSService     = ((ValdefenApplication)getApplication()).isGPSLocationEnabled();
        
        // The summary format takes two placeholders, filled with する (on) or しない (off) for the
        // network provider and then for GPS, and the result is parsed as HTML.
        locationServicePref.setSummary(Html.fromHtml(
                String.format(this.getString(R.string.pref_location_services_summary),
                (isNetworkService ? "する" : "しない"), (isGPSService ? "する" : "しない"))));
    }
    
    /**
     *  OnKeyDownリスナー
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // 戻るでアクティビティを閉じる
            Intent data = new Intent(); 
            // The result Intent carries no extras, so the caller only learns that the screen
            // closed; the Back event is consumed and does not reach the default handler.
            setResult(RESULT_OK, data); 
            finish(); 
    
            ret = true;
        }
        else{
            ret = super.onKeyDown(keyCode, event);
        }
        
        return ret;
    }

    /**
     * ポジティブボタンをクリックした
     * @see jp.valdefen.prefs.ValdefenDialogPreference.ValdefenDialogPreferenceCallback#onClickPositiveButton(java.lang.String, jp.valdefen.prefs.ValdefenDialogPreference)
     */
    @Override
    public void onClickPositiveButton(String key, ValdefenDialogPreference preference) {
        // Only the shortcut key triggers any work; positive clicks from other dialog preferences
        // are ignored.
        if (this.getString(R.string.pref_key_create_shortcut).equals(key) == true) {
            onClickCreateShortCutPositiveButton();
        }
    }
    
    /**
     * ショートカットアイコン作成の場合、実行する処理
     */
    private void onClickCreateShortCutPositiveButton() {
        ShortCutIcon.createAppShortCutIcon(this);
    }
    
    /**
     * プログレスダイアログを表示する
     */
    protected void showProgressDialog(final String message, final boolean cancelable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each call builds a new Dialog and overwrites the field, so dismissProgressDialog
                // only reaches the latest one.
                progressDialog = new Dialog(ValdefenPreferenceActivity.this, R.style.Dialog);
                progressDialog.setCancelable(cancelable);  
                progressDialog.setContentView(R.layout.custom_progress_dialog);
                TextView dialogMessage = (TextView)progressDialog.findViewById(R.id.progressDialogMessage);
                dialogMessage.setText(message);

                progressDialog.show();
            }
        });
    }
    
    /**
     * プログレスを終了する
     */
    protected void dismissProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posting through the same handler keeps a dismissal ordered after an earlier show
                // request; the null and isShowing checks make it do nothing when no dialog is
                // showing.
                if (progressDialog != null && progressDialog.isShowing() == true) {
                    progressDialog.dismiss();
                }
            }
        });
    }
    
    @Override
    public ValdefenApplication getApplicationContext() {
        // Lets callers use ValdefenApplication methods without a cast. This only works if the app's
        // application class is ValdefenApplication.
        return (ValdefenApplication) super.getApplicationContext();
    }
}
