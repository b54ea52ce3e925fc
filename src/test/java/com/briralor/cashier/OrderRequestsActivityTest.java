/*
 * Drives the online orders screen against the test hub. Each test starts a fresh hub, signs in the
 * cashier and opens the screen from the tabs drawer, waiting until the status text moves past
 * "Loading...". The first test checks the waiting order's card text and that its phone and map
 * links start view intents. The second adds a pickup order on the hub, claims it, and checks the
 * opened tab, the local tab row, the toast and the logged event. It then claims the remaining
 * order directly on the hub as another user, so the screen's stale claim is refused and the list
 * reloads empty.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.sync.Prefs;
import com.briralor.cashier.sync.SyncManager;
import com.briralor.cashier.testing.Hub;
import com.briralor.cashier.testing.Sales;
import com.briralor.cashier.testing.Users;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 54-56: the online orders list, call / map the customer, and claiming an order. */
@RunWith(RobolectricTestRunner.class)
public class OrderRequestsActivityTest {

    private Application app;
    /**
     * Set only by openFromDrawer; status, cards and claimButtonOf all read it, so they need
     * openFromDrawer to have run first.
     */
    private OrderRequestsActivity screen;

    /**
     * Only the stop runs once per class; the hub is started again before every test.
     */
    @AfterClass public static void stopHub() { Hub.stop(); }

    /** A fresh hub (its one seeded order waiting), Carol signed in, Online orders opened from the drawer. */
    @Before
    public void carolOpensOnlineOrders() {
        // A new hub per test gives each test exactly the one seeded waiting order, which the
        // counts "1 order waiting." and "2 orders waiting." rely on.
        Hub.start();
        app = RuntimeEnvironment.getApplication();
        // The signed-in cashier is the user whose id, 14, shows up below in the claimed tab's
        // waiter_id and in the event log.
        Hub.loggedIn(app, Hub.CASHIER);
    }

    private void openFromDrawer() {
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        tabs.findViewById(R.id.navOnlineOrders).performClick();
        screen = Users.follow(tabs, OrderRequestsActivity.class);
        // Loading is asynchronous; waiting until the status text changes means the cards exist
        // before any assertion reads them.
        Hub.await("the orders", () -> !status().equals("Loading..."));
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.ordersStatus)).getText().toString();
    }

    private View cards() {
        return screen.findViewById(R.id.ordersContainer);
    }

    /** The Claim button on the card of the named customer. */
    private Button claimButtonOf(String customer) {
        // Cards without the customer's text are skipped. On a match, the footer is taken as the
        // card's last child and Claim as that footer's second child (index 1), so a change to the
        // card layout breaks this lookup. If no card matches, an AssertionError naming the
        // customer fails the test.
        LinearLayout list = (LinearLayout) cards();
        for (int i = 0; i < list.getChildCount(); i++) {
            LinearLayout card = (LinearLayout) list.getChildAt(i);
            if (Users.find(card, customer) == null) continue;
            LinearLayout foot = (LinearLayout) card.getChildAt(card.getChildCount() - 1);
            return (Button) foot.getChildAt(1);
        }
        throw new AssertionError("no card for " + customer);
    }

    @Test
    public void listsWaitingOrdersAndCallsOrMapsTheCustomer() {
        openFromDrawer();
        assertEquals("1 order waiting.", status());
        // The loaded count is also stored in Prefs, not only shown in the status text.
        assertEquals(1, new Prefs(app).getPendingOnlineOrders());
        String card = Sales.text(cards());
        // Sales.text flattens the cards to newline-joined text. startsWith pins the order of the
        // lines: name, fulfilment, phone, item lines, address, then distance and map link. The
        // card text is passed as the message so a failure prints it.
        assertTrue(card, card.startsWith("Aisha Namutebi\n\uD83D\uDEB4 Delivery\n\uD83D\uDCDE 0701 555 010\n"
                + "2 \u00d7 Rolex\n2 \u00d7 Coca-Cola 500ml\nAddress: Kira Road, gate next to the pharmacy\n"
                + "\uD83D\uDCCD 2.4 km away  \u00B7  \uD83E\uDDED Open map\n"));
        // Only the start of the payment line is pinned, because the text after the separator is
        // not checked here.
        assertTrue(card, card.contains("\nWants to pay: momo  \u00B7  "));

        Users.find(cards(), "\uD83D\uDCDE").performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        // The number is shown with spaces but dialled without them: "0701 555 010" becomes
        // tel:0701555010.
        assertEquals("tel:0701555010", call.getDataString());
        Users.find(cards(), "\uD83D\uDCCD").performClick();
        assertEquals("geo:0.3476,32.5825", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void claimingOpensTheOrderAsATabUnlessSomeoneWasFirst() throws Exception {
        // Creates a second waiting order, a pickup of 3 × product 101. The hub's JSON reply
        // carries its hub-side tab id.
        long pickup = new JSONObject(Hub.admin("online_order", "{\"customer_name\":\"Brian Kato\","
                + "\"fulfillment\":\"pickup\",\"notes\":\"Collect at 7pm\",\"pay_mode\":\"cash\","
                + "\"items\":[{\"product_id\":101,\"qty\":3}]}")).getLong("tab_id");
        openFromDrawer();
        assertEquals("2 orders waiting.", status());
        String cards = Sales.text(cards());
        // A pickup card has no phone or address lines, and the order's notes show as a "Note:"
        // line.
        assertTrue(cards, cards.contains("Brian Kato\n\uD83C\uDFC3 Pickup\n3 \u00d7 Nile Special\nNote: Collect at 7pm\n"));

        Button claim = claimButtonOf("Brian Kato");
        claim.performClick();
        assertEquals("Claiming...", claim.getText().toString());
        // The button is disabled and relabelled at once, before the hub answers, so further taps
        // are blocked while the claim is pending.
        assertFalse(claim.isEnabled());
        // A one-element array lets the polling lambda keep the intent it finds, since
        // getNextStartedActivity hands each intent out only once.
        Intent[] opened = new Intent[1];
        Hub.await("the claimed tab", () -> (opened[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(TabDetailActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("Order claimed - it's now your tab.", ShadowToast.getTextOfLatestToast());
        SQLiteDatabase db = new CashierDbHelper(app).getReadableDatabase();
        // The opened tab must be the local row mapped from the hub tab id, not the hub id itself.
        long local = SyncManager.localTabIdFor(db, pickup);
        assertEquals(local, opened[0].getLongExtra("tab_id", -1));
        try (Cursor c = db.rawQuery("SELECT status, waiter_id, total_amount FROM tabs WHERE id = ?",
                new String[] {String.valueOf(local)})) {
            assertTrue(c.moveToFirst());
            assertEquals("open", c.getString(0));
            assertEquals(14, c.getLong(1));
            // 15000 is 3 × product 101 at 5,000 each; waiter 14 is the signed-in cashier.
            assertEquals(15000, c.getDouble(2), 0.001);
        }
        assertEquals("success|14|null|Claimed online order #" + pickup, Users.events(app, "order_claimed").get(0));

        // Another tablet claims Aisha's order first; this one's stale card is refused.
        Hub.awaitSyncIdle();
        // With the pickup order claimed, the only order the hub still lists is the seeded one, so
        // index 0 is it.
        long aisha = SyncManager.hubGet(app, "hub_order_requests.php", new java.util.HashMap<String, String>())
                .data.getJSONArray("orders").getJSONObject(0).getLong("tab_id");
        // Claims it as user 15 straight on the hub, while this screen still shows its card.
        assertTrue(SyncManager.hubPost(app, "hub_order_requests.php", new JSONObject()
                .put("action", "claim").put("tab_id", aisha).put("performed_by", 15)).ok);
        claimButtonOf("Aisha Namutebi").performClick();
        // The refusal arrives asynchronously, so the test polls until the dialog is showing.
        Hub.await("the refusal", () -> Users.dialog() != null && Users.dialog().isShowing());
        assertEquals("Order #" + aisha + " was already claimed.",
                ((TextView) Users.dialog().findViewById(android.R.id.message)).getText().toString());
        Hub.await("the reload", () -> status().equals("No online orders waiting right now."));
        assertNull(Users.find(cards(), "Aisha"));
    }
}
