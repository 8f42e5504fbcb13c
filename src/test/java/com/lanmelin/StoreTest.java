package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingStandIn;
import com.lanmelin.billing.BillingService;
import com.lanmelin.controllers.PurchaseController;
import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.model.Module;
import com.lanmelin.model.UserInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The store: products from the server, purchase requests to the store's billing service, and
 * the orders the store reports.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Rule
    public final WebServerRule server = new WebServerRule();

    private final Application c = RuntimeEnvironment.getApplication();

    /** The controllers keep the first test's context: here they open this test's database. */
    @Test
    public void productsAreListedAndOnlyAnOrderTheStoreReportsIsRecorded() throws Exception {
        final UserInfo u = new UserInfo();
        u.email = "ann@example.org";
        u.name = "Ann";
        u.date = "1990-5-12";
        UserInfoController.getInstance(c).saveUserInfo(u);
        server.web.addProduct(Module.PRO, 31, "pro.year", "Pro", "A year of Pro");
        final MarketBillingStandIn store = new MarketBillingStandIn(c);
        shadowOf(c).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), store);

        final ProductsList screen = Robolectric.buildActivity(ProductsList.class).setup().get();
        // Robolectric does not run a started service by itself, so the service the screen started
        // is built from its intent and created here.
        Robolectric.buildService(BillingService.class, shadowOf(c).getNextStartedService()).create();
        final ListView list = (ListView) screen.findViewById(R.id.list);
        WebServerRule.idleUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getCount());
        assertEquals("Pro", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        final ImageView picture = (ImageView) list.getChildAt(0).findViewById(R.id.icon);
        // The product's icon arrives in a separate load, so the test waits for it too.
        WebServerRule.idleUntil(() -> picture.getDrawable() != null);

        shadowOf(list).performItemClick(0);
        // The first request fails, and the screen logs code 1.
        assertTrue(ShadowLog.getLogsForTag("ProductsList").stream().anyMatch(l -> l.msg.equals("Purchase request failed: 1")));
        // An empty string means the carts table has no rows.
        assertEquals("", orders());

        store.setPurchase(7, "pro.year", 1000);
        ShadowLooper.idleMainLooper();
        assertEquals("7 1 pro.year 0;", orders());
        // Purchase information was asked for and the notification confirmed without an error.
        assertTrue(ShadowLog.getLogsForTag("BillingReceiver").isEmpty());
    }

    /**
     * Opens the database read-only on its own connection. Each cart row becomes "notificationId
     * orderId productId state;" and the result is "" when the table is empty. Try-with-resources
     * closes the cursor, then the database.
     */
    private String orders() {
        final StringBuilder sb = new StringBuilder();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(c.getDatabasePath("spaldb").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cur = db.rawQuery("select notificationId, orderId, andProductId, purchaseState from carts", null)) {
            while (cur.moveToNext()) {
                sb.append(cur.getLong(0)).append(' ').append(cur.getString(1)).append(' ').append(cur.getString(2))
                        .append(' ').append(cur.getInt(3)).append(';');
            }
        }
        return sb.toString();
    }
}
