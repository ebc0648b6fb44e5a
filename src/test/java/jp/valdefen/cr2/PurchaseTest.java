package jp.valdefen.cr2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import jp.valdefen.inappbilling.Consts.PurchaseState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.StandInStore;

/** Jobs 21-23: payment links, store support at start and the subscription restore. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTestSupport {

	private static final String PAGE = "http://gems.studio.example/mypage";

	/**
	 * A new store for each test, so purchases and settings do not carry over.
	 */
	private StandInStore store;

	@Before
	public void makeStore() {
		store = new StandInStore(RuntimeEnvironment.getApplication());
	}

	/** Launches with the stand-in store behind the store's billing service. */
	private StartActivity launchWithStore() {
		// Binding this component name hands the app the store; without it no billing service is
		// found.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(
				"com.android.vending", "com.android.vending.billing.MarketBillingService"), store);
		return launch();
	}

	/** The page follows a payment link for the product. */
	private static void pay(StartActivity start, String productId) {
		page(start, PAGE);
		// The WebView client is called directly, as when the page navigates to the link; the link
		// carries the product id, name and the URL to return to.
		web(start).getWebViewClient().shouldOverrideUrlLoading(webView(start),
				"coloplgems://payment/?productId=" + productId + "&productName=Gem&returnUrl=" + PAGE);
	}

	@Test
	public void paymentLinkAsksServerThenStoreAndHearsThePurchase() {
		StartActivity start = launchWithStore();
		// With a session id set, the server accepts the payment request.
		start.getConfig().getSession().setSid("abc");
		pay(start, "coin100");
		// The page first hears code 0 for the product and, after the store completes the purchase,
		// code 1.
		waitForPageToHear(start, "onPurchaseResponse(0, \"coin100\", \"Gem\")");

		page(start, PAGE);
		// The store sees the product id prefixed with the package name, so "coin100" becomes
		// "jp.valdefen.cr2.coin100".
		store.completePurchase("jp.valdefen.cr2.coin100", null, PurchaseState.PURCHASED);
		waitForPageToHear(start, "onPurchaseResponse(1, \"coin100\", \"Gem\")");
		assertEquals(start.getString(R.string.notification_purchase_item, "Gem"), ShadowToast.getTextOfLatestToast());
		assertEquals(2, start.getConfig().getPlayStoreVersion()); // the store supports subscriptions
	}

	@Test
	public void paymentErrorsShowTheirDialogs() {
		StartActivity start = launchWithStore();
		pay(start, "coin100"); // no session: the server answers another code
		waitForDialog(start, R.string.payment_server_error_title);

		store.completePurchase("jp.valdefen.cr2.coin100", null, PurchaseState.PURCHASED_PARTIAL);
		waitForDialog(start, R.string.payment_failure_title);

		start.getConfig().getSession().setSid("abc");
		// The server is restarted on the same port, so the URLs the app already holds still reach
		// it in later tests.
		int port = server.getPort();
		server.stop();
		try {
			pay(start, "coin100");
			waitForDialog(start, R.string.network_error);
		} finally {
			server = StandInServer.start(port);
		}
	}

	@Test
	public void storeWithoutSubscriptionsLowersTheVersionAndRefusesThem() {
		// Set before launch because the store's support is asked for at start.
		store.setSubscriptionsSupported(false);
		StartActivity start = launchWithStore();
		waitFor(() -> start.getConfig().getPlayStoreVersion() == 1);
		pay(start, "subs.m500");
		waitForDialog(start, R.string.payment_unsupport_subscription_title);
	}

	@Test
	public void noStoreMeansNoBilling() {
		StartActivity start = launch();
		waitFor(() -> start.getConfig().getPlayStoreVersion() == -1);
		pay(start, "coin100");
		waitForDialog(start, R.string.payment_unsupport_billing_title);
		page(start, PAGE); // this load runs the client callbacks, which register the bridge
		// Without a billing service the restore request returns false.
		assertEquals(false, js(start, "requestSubscriptionRestore"));
	}

	@Test
	public void subscriptionRestoreAnswersThePage() {
		StartActivity start = launchWithStore();
		page(start, PAGE);
		page(start, PAGE); // the WebView shadow runs the client callbacks only from the second load
		assertEquals(true, js(start, "requestSubscriptionRestore"));
		waitForPageToHear(start, "onRestoreSubscriptionResponse(\"{\\\"nonce\\\":");
	}
}
