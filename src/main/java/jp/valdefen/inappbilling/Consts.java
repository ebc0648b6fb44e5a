package jp.valdefen.inappbilling;

/**
 * Codes, actions and keys of the store's billing service (shared with the store stand-in).
 */
public class Consts {

    /** Response codes of the store, in the order of their numbers (0 = RESULT_OK). */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /** RESULT_ERROR for a number the store does not define. */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    /** Purchase states, in the order of their numbers (0 = PURCHASED). */
    public enum PurchaseState {
        PURCHASED,
        PURCHASED_PARTIAL,
        CANCELLED_B4PURCHASE;

        /** null for a number the store does not define. */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            if (index < 0 || index >= values.length) {
                return null;
            }
            return values[index];
        }
    }

    /** The store's package, and the action its billing service binds with. */
    public static final String MARKET_PACKAGE = "com.android.vending";
    public static final String MARKET_BILLING_SERVICE_ACTION =
            "com.android.vending.billing.MarketBillingService.BIND";

    /** Broadcasts of the store to the app. */
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_PURCHASE_STATE_CHANGED =
            "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    /** Extras of those broadcasts. */
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";

    /** Request methods, the value of BILLING_REQUEST_METHOD. */
    public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";
    public static final String METHOD_RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

    /** Keys of the request Bundle. */
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_NONCE = "NONCE";

    /** Keys of the response Bundle. */
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";

    /** Item type of in-app items (subscriptions are "subs"). */
    public static final String ITEM_TYPE_INAPP = "inapp";

    /** Version 2 of the billing API knows subscriptions. */
    public static final int BILLING_API_VERSION = 2;
}
