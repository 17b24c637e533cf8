/*
 * Checks the billing bridge end to end under Robolectric: each test connects with a product list,
 * drives purchase or consume from the Java side, runs the main looper so the posted work is done,
 * then compares what the bridge reported to native code. The shadow class collects those reports
 * in one static list, so start() must clear it and reset the bridge's static product list and
 * purchase queue before each test, or one test's loaded products and purchases would leak into the
 * next. Building AppActivity runs its onCreate, which calls IapJNI.init with the activity and a
 * main-looper handler.
 */
package gamecenter.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;


import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IapJNITest.ShadowIapJNI.class)
public class IapJNITest {

    /** Records each report to native code as "name json". */
    @Implements(IapJNI.class)
    public static class ShadowIapJNI {
        /**
         * Static because the shadowed methods are static, so it outlives each test and start()
         * clears it. Fail messages are dropped, so only the report name and its JSON are compared.
         */
        static final List<String> reports = new ArrayList<>();

        @Implementation
        protected static void nativeConsumeSuccess(String json) { reports.add("consumeSuccess " + json); }

        @Implementation
        protected static void nativeConsumeFail(String json, String msg) { reports.add("consumeFail " + json); }

        @Implementation
        protected static void nativePurchaseSuccess(String json) { reports.add("purchaseSuccess " + json); }

        @Implementation
        protected static void nativePurchaseFail(String json, String msg) { reports.add("purchaseFail " + json); }

        @Implementation
        protected static void nativePurchaseCanceled(String json) { reports.add("purchaseCanceled " + json); }
    }

    /**
     * The report the tests expect when no real purchase backs the call: an unpaid flow and a
     * consume of an order that is no longer held both carry it.
     */
    private static final String ZERO = "{\"pid\":\"0\",\"orderId\":\"0\",\"data\":\"0\",\"sign\":\"0\"}";

    @Before
    public void start() {
        ShadowIapJNI.reports.clear();
        // Puts the bridge back in its state before any connection, so a purchase made before
        // connect() finds no product list, as the last test expects.
        ReflectionHelpers.setStaticField(IapJNI.class, "mSkuDetailsList", null);
        ReflectionHelpers.setStaticField(IapJNI.class, "mPurchases", new LinkedList<>());
        // The activity's onCreate hands the bridge its activity and handler; the calls below post
        // their work through that handler.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static void connect() {
        // Requests two products; gem_999 in the last test is outside this list on purpose.
        IapJNI.startConnect("{\"skus\":[\"gem_10\",\"gem_50\"]}");
        // The bridge does its work through the main-looper handler, so nothing is loaded or
        // reported until the looper runs.
        idleMainLooper();
    }

    @Test
    public void anUnpaidPurchaseIsReportedAsCanceled() {
        connect();
        IapJNI.purchase("gem_10");
        idleMainLooper();
        // Without payNextFlow the flow ends unpaid, and exactly one canceled report with ZERO is
        // expected.
        assertEquals(List.of("purchaseCanceled " + ZERO), ShadowIapJNI.reports);
    }

    @Test
    public void aPaidPurchaseIsReportedKeptListedAndConsumedOnce() throws Exception {
        connect();
        // Makes the next billing flow end paid, which is what turns the report from canceled into
        // success.
        BillingClient.payNextFlow();
        IapJNI.purchase("gem_50");
        idleMainLooper();
        String report = ShadowIapJNI.reports.get(0);
        assertTrue(report.startsWith("purchaseSuccess "));
        JSONObject purchase = new JSONObject(report.substring("purchaseSuccess ".length()));
        assertEquals("gem_50", purchase.getString("pid"));
        String orderId = purchase.getString("orderId");
        // A paid purchase stays in the owned list until it is consumed; getOwnList returns JSON
        // whose "value" array holds it under the same order id.
        assertEquals(orderId, new JSONObject(IapJNI.getOwnList()).getJSONArray("value").getJSONObject(0).getString("orderId"));

        IapJNI.consume(orderId);
        idleMainLooper();
        // Consuming by order id reports success with the same JSON the purchase reported.
        assertEquals("consumeSuccess " + purchase, ShadowIapJNI.reports.get(1));
        assertEquals(0, new JSONObject(IapJNI.getOwnList()).getJSONArray("value").length());
        // The purchase was removed on the first consume, so consuming the same order id again
        // finds nothing and reports consumeFail with ZERO.
        IapJNI.consume(orderId);
        idleMainLooper();
        assertEquals("consumeFail " + ZERO, ShadowIapJNI.reports.get(2));
    }

    @Test
    public void purchaseBeforeTheListOrOfAnUnknownProductReportsNothing() {
        // Before connect() the product list is still null from start(), so this purchase must
        // return without any report.
        IapJNI.purchase("gem_10");
        idleMainLooper();
        connect();
        // The list is loaded now but gem_999 is not in it, so no flow starts either; the one check
        // below covers both cases.
        IapJNI.purchase("gem_999");
        idleMainLooper();
        assertTrue(ShadowIapJNI.reports.isEmpty());
    }
}
