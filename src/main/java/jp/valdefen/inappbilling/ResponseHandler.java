/*
 * Static relay from BillingService to one PurchaseObserver: each method checks the registered
 * observer under the class lock and asks it to post the callback onto its own handler, so observer
 * code runs on that handler's thread rather than on the caller's.
 */
package jp.valdefen.inappbilling;

/**
 * Hands BillingService's answers to the registered PurchaseObserver (on the observer's handler).
 * Answers that come while no observer is registered are dropped.
 */
public class ResponseHandler {

    /**
     * The single observer shared by every method; register replaces it, and after register(null)
     * every later answer is dropped.
     */
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    static synchronized void checkBillingSupportedResponse(boolean supported, String type) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postBillingSupported(supported, type);
        }
    }

    static synchronized void purchaseResponse(Consts.PurchaseState purchaseState, String orderId,
            String productId, int quantity, long purchaseTime, String developerPayload) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postPurchaseStateChange(purchaseState, orderId, productId, quantity,
                    purchaseTime, developerPayload);
        }
    }

    /**
     * Overloaded with the RestoreTransactions form below; the static type of the request argument
     * picks which observer callback gets posted.
     */
    static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
        }
    }

    static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
        }
    }

    static synchronized void restoreSubscriptionResponse(String signedData) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRestoreSubscriptionResponse(signedData);
        }
    }
}
