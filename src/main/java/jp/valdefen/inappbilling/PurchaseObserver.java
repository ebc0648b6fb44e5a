package jp.valdefen.inappbilling;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the store's answers. Register it with ResponseHandler.register; every callback runs
 * on the handler given to the constructor.
 */
public abstract class PurchaseObserver {

    private final Handler mHandler;

    /**
     * @param activity the activity the answers are for (this version opens no purchase screen,
     *        so it keeps only the handler)
     * @param handler the handler the callbacks run on
     */
    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    /** Whether the store supports billing for the item type ("inapp" or "subs"). */
    public abstract void onBillingSupported(boolean supported, String type);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String orderId,
            String itemId, int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    /** The signed data of a finished restore (JSON with its orders), or null when it failed. */
    public abstract void onRestoreSubscriptionResponse(String response);

    void postBillingSupported(final boolean supported, final String type) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onBillingSupported(supported, type);
            }
        });
    }

    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String orderId,
            final String itemId, final int quantity, final long purchaseTime,
            final String developerPayload) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(purchaseState, orderId, itemId, quantity, purchaseTime,
                        developerPayload);
            }
        });
    }

    void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
            final Consts.ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
            final Consts.ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onRestoreTransactionsResponse(request, responseCode);
            }
        });
    }

    void postRestoreSubscriptionResponse(final String response) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onRestoreSubscriptionResponse(response);
            }
        });
    }
}
