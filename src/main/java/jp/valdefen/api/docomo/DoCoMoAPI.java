package jp.valdefen.api.docomo;

import android.content.Context;

import jp.valdefen.cr2.ValdefenApplication;

/**
 * The docomo location API. Its endpoint is not configured anywhere in this app, so
 * getLocationInfo has nothing to ask and answers null.
 */
public class DoCoMoAPI {

	/** The API is offered to docomo subscribers only. */
	public static boolean isAvailableDoCoMoAPI(Context context) {
		return ((ValdefenApplication) context.getApplicationContext()).isCarrierDoCoMo();
	}

	public DoCoMoLocationInfo getLocationInfo() {
		return null;
	}
}
