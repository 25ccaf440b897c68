/*
 * Drives the plug-in through its public methods under Robolectric, with the stub store answering,
 * and checks the Unity messages it sends. The stub UnityPlayer prints each message to System.out,
 * and newGame redirects that into a buffer. received() parses and empties the buffer, so each
 * assertion covers only the calls made since the previous one. The expected products and prices
 * depend on the catalogue file the stub store reads, which must list coins_100, remove_ads and
 * vip_monthly but not unknown.
 */
package com.cg.android.IAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cg.android.iap.Convert;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayIAPTest {
    /**
     * The request as the game sends it: type selects the store's product type, and inapp_type is
     * what classify expects the plug-in to answer from once the query has run. The id unknown is
     * requested but is absent from the catalogue.
     */
    private static final String ITEMS = "{\"items\":["
            + "{\"id\":\"coins_100\",\"type\":\"inapp\",\"inapp_type\":\"Consumable\"},"
            + "{\"id\":\"remove_ads\",\"type\":\"inapp\",\"inapp_type\":\"NonConsumable\"},"
            + "{\"id\":\"vip_monthly\",\"type\":\"subs\",\"inapp_type\":\"subs\"},"
            + "{\"id\":\"unknown\",\"type\":\"inapp\",\"inapp_type\":\"Consumable\"}]}";

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Kept so that restoreOut can put the real stream back; otherwise later tests in the same
     * process would print into this test's buffer.
     */
    private final PrintStream out = System.out;
    private GooglePlayIAP iap;

    @Before
    public void newGame() throws Exception {
        // One plug-in a process: each test starts as a newly started game.
        Field instance = GooglePlayIAP.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the object argument is null; clearing it before getInstance is
        // what gives each test a plug-in without an earlier connection or catalogue.
        instance.set(null, null);
        iap = GooglePlayIAP.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        // Redirected only after getInstance, so nothing printed while the plug-in is built lands
        // in the buffer; autoflush writes each line at once.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    /** The messages the game received since the last call, as "Method message". */
    private List<String> received() {
        List<String> messages = new ArrayList<>();
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage GooglePlayIAP ")) {
                messages.add(line.substring("UnitySendMessage GooglePlayIAP ".length()));
            }
        }
        printed.reset();
        return messages;
    }

    private void connectAndQuery() {
        iap.StartConnection();
        iap.QueryProducts(ITEMS);
        // Drops the connection and catalogue messages, so a test sees only what its own calls
        // send.
        received();
    }

    /**
     * Builds a store-style purchase: for example, purchase("coins_100", 1) has token
     * "token-coins_100", productIds ["coins_100"], purchaseState 1 and acknowledged false.
     */
    private static Purchase purchase(String productId, int state) throws Exception {
        return new Purchase("{\"purchaseToken\":\"token-" + productId + "\",\"productIds\":[\""
                + productId + "\"],\"purchaseState\":" + state + ",\"acknowledged\":false}", "signature");
    }

    @Test
    public void connect() {
        assertFalse(iap.IsBillingAvailable());
        iap.StartConnection();
        // The first call reports billing as unavailable, then ready with code 0 (OK); the second
        // call finds the client ready and only reports true.
        assertEquals(Arrays.asList("OnBillingAvailable false", "OnBillingReady 0"), received());
        assertTrue(iap.IsBillingAvailable());
        iap.StartConnection();
        assertEquals(Collections.singletonList("OnBillingAvailable true"), received());
        iap.endBillingConnection();
        assertFalse(iap.IsBillingAvailable());
    }

    @Test
    public void catalogueSendsOnlyKnownProducts() {
        iap.StartConnection();
        received();
        iap.QueryProducts(ITEMS);
        // Only the three products the catalogue holds come back, in the form Convert.toJson gives,
        // without prices.
        assertEquals(Collections.singletonList("OnProductsReceived [{\"id\":\"coins_100\",\"type\":\"inapp\"},"
                + "{\"id\":\"remove_ads\",\"type\":\"inapp\"},{\"id\":\"vip_monthly\",\"type\":\"subs\"}]"), received());
        iap.endBillingConnection();
        iap.QueryProducts(ITEMS);
        // Once disconnected, the stub answers -1; the price read afterwards shows that a failed
        // query keeps the earlier catalogue.
        assertEquals(Collections.singletonList("OnQueryProductsFailed -1"), received());
        assertEquals("$0.99", iap.GetProductPriceFromStore("coins_100"));
    }

    @Test
    public void prices() {
        connectAndQuery();
        // remove_ads is on offer: $2.49 now against $4.99 originally, a 50 percent discount,
        // returned as a string.
        assertEquals("$2.49", iap.GetProductPriceFromStore("remove_ads"));
        assertEquals("$4.99", iap.GetProductOriginalPriceFromStore("remove_ads"));
        assertEquals("50", iap.GetProductOfferPercentageFromStore("remove_ads"));
        assertEquals("$0.99", iap.GetProductPriceFromStore("coins_100"));
        assertEquals("0", iap.GetProductOfferPercentageFromStore("coins_100"));
        // A product missing from the catalogue gives Product_Not_Found for both prices but "0" for
        // the percentage.
        assertEquals("Product_Not_Found", iap.GetProductPriceFromStore("unknown"));
        assertEquals("Product_Not_Found", iap.GetProductOriginalPriceFromStore("unknown"));
        assertEquals("0", iap.GetProductOfferPercentageFromStore("unknown"));
    }

    @Test
    public void buyNobodyPays() {
        connectAndQuery();
        iap.Purchase("remove_ads");
        // The stub flow always ends as cancelled, so the failure carries code 1.
        assertEquals(Collections.singletonList("OnPurchaseFailed " + BillingClient.BillingResponseCode.USER_CANCELED), received());
        iap.Purchase("unknown");
        // An id that is not in the catalogue fails with the word NOT_FOUND rather than a store
        // code.
        assertEquals(Collections.singletonList("OnPurchaseFailed NOT_FOUND"), received());
    }

    @Test
    public void paidPurchases() throws Exception {
        connectAndQuery();
        BillingResult ok = new BillingResult(BillingClient.BillingResponseCode.OK);
        Purchase coins = purchase("coins_100", Purchase.PurchaseState.PURCHASED);
        iap.onPurchasesUpdated(ok, Collections.singletonList(coins));
        // The stub store answers consume with 8, yet the receipt and then the product id are still
        // sent after that failure.
        assertEquals(Arrays.asList("OnConsumeFailed 8", "OnPurchaseReceipt " + coins.getOriginalJson(),
                "OnPurchaseUpdated [\"coins_100\"]"), received());

        Purchase removeAds = purchase("remove_ads", Purchase.PurchaseState.PURCHASED);
        assertFalse(iap.isAlreadyPurchased("remove_ads"));
        iap.onPurchasesUpdated(ok, Arrays.asList(removeAds, purchase("vip_monthly", Purchase.PurchaseState.PURCHASED)));
        // Both acknowledgements fail with 8 before any receipt is sent. Only remove_ads gets a
        // receipt and an update, though vip_monthly is still recorded as owned below.
        assertEquals(Arrays.asList("OnPurchaseAcknowledged 8", "OnPurchaseAcknowledged 8",
                "OnPurchaseReceipt " + removeAds.getOriginalJson(), "OnPurchaseUpdated [\"remove_ads\"]"), received());
        assertTrue(iap.isAlreadyPurchased("remove_ads"));
        assertTrue(iap.isAlreadyPurchased("vip_monthly"));
    }

    @Test
    public void pendingPurchaseIsNeitherConsumedNorAcknowledged() throws Exception {
        connectAndQuery();
        // State 2 is not PURCHASED, so nothing is consumed, acknowledged or reported.
        Purchase pending = purchase("coins_100", 2);
        iap.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(pending));
        assertEquals(Collections.emptyList(), received());
    }

    @Test
    public void restore() throws Exception {
        iap.StartConnection();
        received();
        iap.Restore();
        // With an empty store, each of the two queries completes with an empty list, in-app first.
        assertEquals(Arrays.asList("OnRestoreInAppCompleted []", "OnRestoreSubsCompleted []"), received());
        iap.endBillingConnection();
        iap.Restore();
        // While disconnected, each query fails on its own with -1.
        assertEquals(Arrays.asList("OnRestoreFailed -1", "OnRestoreFailed -1"), received());

        // The store as this test plays it: it owns a paid consumable, then a subscription.
        Purchase vip = purchase("vip_monthly", Purchase.PurchaseState.PURCHASED);
        // Each queryPurchasesAsync call takes the next element: the first (in-app) query gets
        // coins_100 and the second gets vip_monthly. A third call would throw
        // NoSuchElementException.
        Iterator<Purchase> owned = Arrays.asList(purchase("coins_100", Purchase.PurchaseState.PURCHASED), vip).iterator();
        Field client = GooglePlayIAP.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        // The subclass uses the stub's protected constructor, with the plug-in as purchase
        // listener, and keeps the stub's other answers; reflection puts it into the billingClient
        // field.
        client.set(iap, new BillingClient(iap) {
            @Override
            public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
                listener.onQueryPurchasesResponse(new BillingResult(BillingClient.BillingResponseCode.OK),
                        new ArrayList<>(Collections.singletonList(owned.next())));
            }
        });
        // The replacement client starts disconnected, so the connection and the query must run
        // after the swap.
        connectAndQuery();
        iap.Restore();
        // The restored consumable is consumed (failing with 8) and reported by id, while the
        // subscription is reported as its full JSON.
        assertEquals(Arrays.asList("OnConsumeFailed 8", "OnRestoreInAppCompleted [\"coins_100\"]",
                "OnRestoreSubsCompleted [" + vip.getOriginalJson() + "]"), received());
        assertTrue(iap.isAlreadyPurchased("vip_monthly"));
    }

    @Test
    public void classify() {
        // Before the catalogue query nothing is classified, so every check answers false.
        assertFalse(iap.isConsumable("coins_100"));
        assertFalse(iap.isNonConsumable("remove_ads"));
        assertFalse(iap.isSubscription("vip_monthly"));
        connectAndQuery();
        assertTrue(iap.isConsumable("coins_100"));
        assertFalse(iap.isConsumable("remove_ads"));
        assertTrue(iap.isNonConsumable("remove_ads"));
        assertTrue(iap.isSubscription("vip_monthly"));
        assertFalse(iap.isSubscription("coins_100"));
    }

    @Test
    public void purchasesSentAsTheirJson() throws Exception {
        Purchase coins = purchase("coins_100", Purchase.PurchaseState.PURCHASED);
        // A string is quoted with its quote escaped, so a"b becomes "a\"b", while a purchase goes
        // in unquoted as its original JSON.
        assertEquals("[\"a\\\"b\"," + coins.getOriginalJson() + "]", Convert.toJson(Arrays.asList("a\"b", coins)));
    }
}
