/*
 * Wraps a launcher intent for StartActivity in an INSTALL_SHORTCUT broadcast carrying the app's
 * name and icon; a launcher handling that action adds the home-screen shortcut.
 */
package jp.valdefen.libs;

import android.content.Context;
import android.content.Intent;

import jp.valdefen.cr2.R;
import jp.valdefen.cr2.StartActivity;

public class ShortCutIcon {

	/** Asks the launcher to put an icon starting StartActivity on the home screen. */
	@SuppressWarnings("deprecation")
	public static void createAppShortCutIcon(Context context) {
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.setClass(context, StartActivity.class);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
		// false asks the launcher not to add a second icon when one with this name already exists.
		intent.putExtra("duplicate", false);
		context.sendBroadcast(intent);
	}
}
