package jp.valdefen.inappbilling;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the store's billing service (API version 2). It binds to the store, queues the
 * requests until the store is connected, and hands the answers (the immediate ones and the
 * store's broadcasts) to ResponseHandler. When there is no store every request fails: billing
 * is unsupported, purchases and restores answer RESULT_SERVICE_UNAVAILABLE.
 * No signature of the purchase data is checked.
 */
public class BillingService implements ServiceConnection {

    private static final String TAG = "BillingService";

    private static final SecureRandom RANDOM = new SecureRandom();

    private Context mContext;

    private IMarketBillingService mService;

    /** True from a successful bindService until unbind (or until the binding proves empty). */
    private boolean mBound = false;

    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    /** Requests waiting for the store's RESPONSE_CODE broadcast, by request id. */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /** Nonces of the restores waiting for the store's PURCHASE_STATE_CHANGED broadcast. */
    private final HashSet<Long> mRestoreNonces = new HashSet<Long>();

    private BroadcastReceiver mReceiver;

    /** A request to the store. */
    abstract class BillingRequest {

        /** Sends the request to the connected store. */
        abstract void run() throws RemoteException;

        /** The store cannot be reached. */
        abstract void failed();

        /** The store's answer to a request it accepted; ignored unless overridden. */
        void responseCodeReceived(Consts.ResponseCode responseCode) {
        }

        Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.BILLING_API_VERSION);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            return request;
        }

        /**
         * Sends the Bundle and returns the store's immediate response code. A request the store
         * accepts with a request id waits for the store's RESPONSE_CODE broadcast.
         */
        Consts.ResponseCode send(Bundle request) throws RemoteException {
            Bundle response = mService.sendBillingRequest(request);
            Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(response.getInt(
                    Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal()));
            if (responseCode == Consts.ResponseCode.RESULT_OK
                    && response.containsKey(Consts.BILLING_RESPONSE_REQUEST_ID)) {
                mSentRequests.put(response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID), this);
            }
            return responseCode;
        }
    }

    class CheckBillingSupported extends BillingRequest {

        private final String mType;

        CheckBillingSupported(String type) {
            mType = type;
        }

        @Override
        void run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_CHECK_BILLING_SUPPORTED);
            request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mType);
            boolean supported = send(request) == Consts.ResponseCode.RESULT_OK;
            ResponseHandler.checkBillingSupportedResponse(supported, mType);
        }

        @Override
        void failed() {
            ResponseHandler.checkBillingSupportedResponse(false, mType);
        }
    }

    public class RequestPurchase extends BillingRequest {

        public final String mProductId;

        private final String mProductType;

        private final String mDeveloperPayload;

        RequestPurchase(String itemId, String type, String developerPayload) {
            mProductId = itemId;
            mProductType = type;
            mDeveloperPayload = developerPayload;
        }

        @Override
        void run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_REQUEST_PURCHASE);
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            if (mProductType != null) {
                request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mProductType);
            }
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            Consts.ResponseCode responseCode = send(request);
            if (responseCode != Consts.ResponseCode.RESULT_OK) {
                responseCodeReceived(responseCode);
            }
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }

        @Override
        void failed() {
            responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
        }
    }

    public class RestoreTransactions extends BillingRequest {

        private final long mNonce = RANDOM.nextLong();

        @Override
        void run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_RESTORE_TRANSACTIONS);
            request.putLong(Consts.BILLING_REQUEST_NONCE, mNonce);
            Consts.ResponseCode responseCode = send(request);
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                mRestoreNonces.add(mNonce);
            } else {
                responseCodeReceived(responseCode);
            }
        }

        /** A restore that failed also answers onRestoreSubscriptionResponse(null). */
        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
            if (responseCode != Consts.ResponseCode.RESULT_OK) {
                mRestoreNonces.remove(mNonce);
                ResponseHandler.restoreSubscriptionResponse(null);
            }
        }

        @Override
        void failed() {
            responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
        }
    }

    /** Sets the context that binds to the store and receives its broadcasts (until unbind). */
    public void setContext(Context context) {
        mContext = context;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Consts.ACTION_RESPONSE_CODE.equals(intent.getAction())) {
                    responseCodeReceived(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1),
                            Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
                                    Consts.ResponseCode.RESULT_ERROR.ordinal())));
                } else {
                    purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
                }
            }
        };
        IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
        filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
        // The broadcasts come from the store, another app.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    /** Asks whether the store supports in-app items. */
    public boolean checkBillingSupported() {
        return checkBillingSupported(Consts.ITEM_TYPE_INAPP);
    }

    /** Asks whether the store supports items of the type ("inapp" or "subs"). */
    public boolean checkBillingSupported(String type) {
        return runRequest(new CheckBillingSupported(type));
    }

    /** @param type "subs" for a subscription, null for an in-app item */
    public boolean requestPurchase(String itemId, String type, String developerPayload) {
        return runRequest(new RequestPurchase(itemId, type, developerPayload));
    }

    public boolean restoreTransactions() {
        return runRequest(new RestoreTransactions());
    }

    /** Stops receiving the store's broadcasts and releases the store. */
    public synchronized void unbind() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mBound) {
            mContext.unbindService(this);
            mBound = false;
        }
        mService = null;
        mPendingRequests.clear();
    }

    /** Returns false when the store cannot be reached (the request has then failed). */
    private synchronized boolean runRequest(BillingRequest request) {
        if (mService != null) {
            return runNow(request);
        }
        mPendingRequests.add(request);
        if (mBound || bindToStore()) {
            return true;
        }
        failPendingRequests();
        return false;
    }

    private boolean bindToStore() {
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
        intent.setPackage(Consts.MARKET_PACKAGE);
        mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        return mBound;
    }

    private boolean runNow(BillingRequest request) {
        try {
            request.run();
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "billing request failed", e);
            request.failed();
            return false;
        }
    }

    private void failPendingRequests() {
        while (!mPendingRequests.isEmpty()) {
            mPendingRequests.removeFirst().failed();
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        if (!mBound) {
            return; // unbound meanwhile
        }
        mService = IMarketBillingService.Stub.asInterface(binder);
        if (mService == null) {
            // No store behind the binding (Robolectric connects an unknown service with null).
            mContext.unbindService(this);
            mBound = false;
            failPendingRequests();
            return;
        }
        while (!mPendingRequests.isEmpty()) {
            runNow(mPendingRequests.removeFirst());
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    private synchronized void responseCodeReceived(long requestId, Consts.ResponseCode responseCode) {
        BillingRequest request = mSentRequests.remove(requestId);
        if (request != null) {
            request.responseCodeReceived(responseCode);
        }
    }

    /**
     * Reports each order of the store's signed data (JSON: nonce, orders) and, when the data
     * answers a restore of this service, the whole data as the restore's result.
     */
    private synchronized void purchaseStateChanged(String signedData) {
        if (signedData == null) {
            Log.e(TAG, "purchase state change without data");
            return;
        }
        try {
            JSONObject data = new JSONObject(signedData);
            JSONArray orders = data.optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                ResponseHandler.purchaseResponse(
                        Consts.PurchaseState.valueOf(order.optInt("purchaseState", -1)),
                        order.optString("orderId", null), order.optString("productId", null), 1,
                        order.optLong("purchaseTime"), order.optString("developerPayload", null));
            }
            if (mRestoreNonces.remove(data.optLong("nonce"))) {
                ResponseHandler.restoreSubscriptionResponse(signedData);
            }
        } catch (JSONException e) {
            Log.e(TAG, "unreadable purchase data: " + signedData, e);
        }
    }
}
