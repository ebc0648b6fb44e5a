/*
 * Stand-in for the store's billing service (IMarketBillingService), written for this project
 * from its client jp.valdefen.inappbilling.BillingService. It is not the store: it takes no
 * payment and every purchase ends unpaid (RESULT_USER_CANCELED); a restore finds nothing.
 * Only a test's own call of completePurchase makes a purchase complete.
 * Its answers are broadcast to the app on the main looper, as the store would broadcast them.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;

import jp.valdefen.inappbilling.Consts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends IMarketBillingService.Stub {

    private final Context mContext;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private long mLastRequestId = 0;

    private long mLastOrderId = 0;

    private boolean mSubscriptions = true;

    /** @param context the app's context: the broadcasts go to its package */
    public StandInStore(Context context) {
        mContext = context;
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        String method = request.getString(Consts.BILLING_REQUEST_METHOD);
        Bundle response = new Bundle();
        if (Consts.METHOD_CHECK_BILLING_SUPPORTED.equals(method)) {
            // Supported for in-app items, and for subscriptions unless a test said no.
            boolean ok = mSubscriptions || !"subs".equals(request.getString(Consts.BILLING_REQUEST_ITEM_TYPE));
            response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, (ok ? Consts.ResponseCode.RESULT_OK
                    : Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE).ordinal());
        } else if (Consts.METHOD_REQUEST_PURCHASE.equals(method)) {
            long requestId = ++mLastRequestId;
            response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_OK.ordinal());
            response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requestId);
            broadcastResponseCode(requestId, Consts.ResponseCode.RESULT_USER_CANCELED);
        } else if (Consts.METHOD_RESTORE_TRANSACTIONS.equals(method)) {
            long requestId = ++mLastRequestId;
            response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_OK.ordinal());
            response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requestId);
            broadcastResponseCode(requestId, Consts.ResponseCode.RESULT_OK);
            broadcastPurchaseStateChanged(
                    signedData(request.getLong(Consts.BILLING_REQUEST_NONCE), new JSONArray()));
        } else {
            response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE,
                    Consts.ResponseCode.RESULT_DEVELOPER_ERROR.ordinal());
        }
        return response;
    }

    /** For tests only: a store of billing API version 1, which says no to subscriptions. */
    public void setSubscriptionsSupported(boolean supported) {
        mSubscriptions = supported;
    }

    /**
     * For tests only: ends a purchase of the product in the state (PURCHASED as if it were paid,
     * or PURCHASED_PARTIAL, ...) by broadcasting one order in that state to the app.
     */
    public synchronized void completePurchase(String productId, String developerPayload,
            Consts.PurchaseState state) {
        JSONObject order = new JSONObject();
        try {
            order.put("orderId", "standin." + (++mLastOrderId));
            order.put("packageName", mContext.getPackageName());
            order.put("productId", productId);
            order.put("purchaseTime", System.currentTimeMillis());
            order.put("purchaseState", state.ordinal());
            order.put("developerPayload", developerPayload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        broadcastPurchaseStateChanged(signedData(0, new JSONArray().put(order)));
    }

    private static String signedData(long nonce, JSONArray orders) {
        try {
            return new JSONObject().put("nonce", nonce).put("orders", orders).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void broadcastResponseCode(long requestId, Consts.ResponseCode responseCode) {
        Intent intent = new Intent(Consts.ACTION_RESPONSE_CODE);
        intent.putExtra(Consts.INAPP_REQUEST_ID, requestId);
        intent.putExtra(Consts.INAPP_RESPONSE_CODE, responseCode.ordinal());
        broadcast(intent);
    }

    private void broadcastPurchaseStateChanged(String signedData) {
        Intent intent = new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED);
        intent.putExtra(Consts.INAPP_SIGNED_DATA, signedData);
        broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        intent.setPackage(mContext.getPackageName());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mContext.sendBroadcast(intent);
            }
        });
    }
}
