/*
 * Tests the model managers by calling them directly against a stub server that setUp starts before
 * every test, with the service bound after it. Each call hands its outcome to a Host.Result, and
 * the test reads value() before asserting. Where a call changes state, the test reads that state
 * back from the stub: live tokens, SMS codes, order states and stored driver locations. The later
 * tests build rows from the grab-order and contact-history adapters, press their buttons and watch
 * the callbacks the tests bind.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.smssdk.SMSSDK;
import space.cymeria.cab.activity.OrderMapActivity;
import space.cymeria.cab.adapter.ContactHistoryAdapter;
import space.cymeria.cab.adapter.GrabOrderAdapter;
import space.cymeria.cab.model.AnnouncementManager;
import space.cymeria.cab.model.ContactManager;
import space.cymeria.cab.model.DriverManager;
import space.cymeria.cab.model.OrderManager;
import space.cymeria.cab.model.UserManager;
import space.cymeria.cab.model.db.ContactDBHelper;
import space.cymeria.cab.model.entity.Contact;
import space.cymeria.cab.model.entity.DriverLoc;
import space.cymeria.cab.model.entity.GrabableOrderItem;
import space.cymeria.cab.model.entity.Order;
import space.cymeria.cab.model.entity.User;
import space.cymeria.cab.model.entity.UserSelf;
import space.cymeria.cabdriver.R;
import stub.server.StubServer;

/** The model calls that no screen makes yet, each through its manager. */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
    /**
     * The stub that Host.start() returns; tests read back from it what each manager call changed
     * on the server side.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.bindService();
    }

    /**
     * Asks the SMS SDK for a code for this mobile under country code 86, then returns the code the
     * stub recorded for the same number once it is non-null. Registration and code sign-in both
     * use it.
     */
    private String smsCode(String mobile) {
        SMSSDK.getVerificationCode("86", mobile);
        Host.pumpUntil(() -> server.lastSmsCode(mobile) != null);
        return server.lastSmsCode(mobile);
    }

    @Test
    public void registerCodeSignInAndBatchProfiles() throws Exception {
        Host.Result<UserSelf> reg = new Host.Result<>();
        // Registers 13700000007 with a fresh code. The token it returns must be live on the stub,
        // and the manager's stored self must now carry that mobile.
        UserManager.getUserManager().register(Host.app(), "13700000007", smsCode("13700000007"), "pw777", reg);
        assertTrue(server.tokenLive(reg.value().getToken()));
        assertEquals("13700000007", UserManager.getUserManager().getUserSelf(Host.app()).getUser().getMobile());

        Host.Result<UserSelf> code = new Host.Result<>();
        String sms = smsCode("13800000001");
        // Code sign-in as 13800000001, which the stub answers as user id 1.
        UserManager.getUserManager().vlogin(Host.app(), "13800000001", sms, code);
        assertEquals(1, code.value().getUser().getId());
        assertFalse(server.requestUris().toString().contains("vcode=" + sms)); // the code goes in the body

        Host.Result<HashMap<Long, User>> users = new Host.Result<>();
        // One profile call for ids 1 and 3. The result is a map keyed by id, so each nickname is
        // read by its own key and not by its position in the list.
        UserManager.getUserManager().profile(Host.app(), new ArrayList<>(Arrays.asList(1L, 3L)), users);
        assertEquals("张师傅", users.value().get(1L).getNickName());
        assertEquals("李小姐", users.value().get(3L).getNickName());
    }

    @Test
    public void requestCancelAndUnfinishedOrders() {
        Host.signIn();
        Host.Result<ArrayList<Order>> open = new Host.Result<>();
        // Unfinished orders of the signed-in driver. The ids are collected in a TreeSet, so the
        // check does not depend on the order the server returns them in; the expected result is
        // o202 and o203.
        OrderManager.getManager().unfinished(Host.app(), open);
        TreeSet<String> ids = new TreeSet<>();
        for (Order o : open.value()) {
            ids.add(o.getId());
        }
        assertEquals("[o202, o203]", ids.toString());

        Host.Result<UserSelf> rider = new Host.Result<>();
        // Signs in as the rider 13900000003, and the result is read before the request. The order
        // made below therefore carries requester id 3.
        UserManager.getUserManager().vlogin(Host.app(), "13900000003", smsCode("13900000003"), rider);
        rider.value();
        Order wanted = new Order.Builder().setStart("龙翔桥").setStartLat(30.261).setStartLng(120.166)
                .setTarget("少年宫").setTargetLat(30.264).setTargetLng(120.154).setCabType(2).build();
        Host.Result<Order> requested = new Host.Result<>();
        OrderManager.getManager().request(Host.app(), wanted, requested);
        Order made = requested.value();
        assertEquals(3, made.getRequesterId());
        // A new order is stored with state 0. After cancel, the same order must read state 1.
        assertEquals(0, server.order(made.getId()).get("state").getAsInt());

        Host.Result<Void> cancelled = new Host.Result<>();
        OrderManager.getManager().cancel(Host.app(), made.getId(), cancelled);
        cancelled.value();
        assertEquals(1, server.order(made.getId()).get("state").getAsInt());
    }

    @Test
    public void nearbyDriversLocationAndClearingIt() {
        Host.signIn();
        Host.launch(OrderMapActivity.class, new Intent());
        // The map screen is launched, and fixUntil at Host.LAT/LNG is called until the stub holds
        // a location for uid 1. The nearby query below needs that location.
        Host.fixUntil(Host.LAT, Host.LNG, () -> server.location(1) != null);

        Host.Result<ArrayList<DriverLoc>> nearby = new Host.Result<>();
        // Radius 5000 around the same point, with 2 as the last argument: exactly one driver comes
        // back, uid 1.
        DriverManager.getManager().getDriverNearby(Host.LAT, Host.LNG, 5000, 2, nearby);
        assertEquals(1, nearby.value().size());
        assertEquals(1, nearby.value().get(0).getUid());

        Host.Result<DriverLoc> loc = new Host.Result<>();
        DriverManager.getManager().loc(1L, loc);
        // The single-driver lookup must return the latitude the stub stored, to within 1e-9.
        assertEquals(server.location(1).get("lat").getAsDouble(), loc.value().getLat(), 1e-9);

        Host.Result<Void> cleared = new Host.Result<>();
        // After clearLoc, the same lookup for uid 1 yields a null value, not a location with zero
        // coordinates.
        DriverManager.getManager().clearLoc(Host.app(), cleared);
        cleared.value();
        Host.Result<DriverLoc> none = new Host.Result<>();
        DriverManager.getManager().loc(1L, none);
        assertNull(none.value());
    }

    @Test
    public void aboutAndProtocolTextsAndGrabbableItems() {
        // Only the opening words of the about and protocol texts are checked.
        Host.Result<String> about = new Host.Result<>();
        AnnouncementManager.getManager().forAbout(about);
        assertTrue(about.value().startsWith("西湖约车司机端"));
        Host.Result<String> protocol = new Host.Result<>();
        AnnouncementManager.getManager().forUserProtocol(protocol);
        assertTrue(protocol.value().startsWith("用户协议"));

        Host.Result<ArrayList<GrabableOrderItem>> items = new Host.Result<>();
        // Grabbable items near the fix, with null as the fourth argument. Three come back, and the
        // first still has 6 seconds to wait.
        OrderManager.getManager().acceptable(Host.app(), Host.LAT, Host.LNG, null, items);
        assertEquals(3, items.value().size());
        assertEquals(6, items.value().get(0).getLeftSeconds());

        Host.Result<Object> saved = new Host.Result<>();
        // Saves o104 as the stub holds it. getOrderItems then reads it back as the first item,
        // while getOrders still returns null after the save.
        OrderManager.getManager().saveOrder(Host.app(), Host.order(server, "o104"), saved);
        saved.value();
        Host.Result<ArrayList<GrabableOrderItem>> fromFile = new Host.Result<>();
        OrderManager.getManager().getOrderItems(Host.app(), fromFile);
        assertEquals("o104", fromFile.value().get(0).getOrder().getId());
        assertNull(OrderManager.getManager().getOrders(Host.app()));
    }

    @Test
    public void grabOrderAndContactHistoryRows() {
        FrameLayout parent = new FrameLayout(Host.app());
        GrabOrderAdapter grab = new GrabOrderAdapter(Host.app());
        // o103 is wrapped as one item, and the adapter's callback is bound to a list so that a
        // grab click can be observed.
        GrabableOrderItem o103 = GrabableOrderItem.wrap(Host.order(server, "o103"));
        grab.addAll(List.of(o103));
        List<GrabableOrderItem> grabbed = new ArrayList<>();
        grab.setCallback(grabbed::add);
        // The row for position 0 is built without a convertView. It shows the ride time as 即时用车,
        // the pass point, the price with one decimal (18.0) and the contact number.
        View row = grab.getView(0, null, parent);
        assertEquals("即时用车", ((TextView) row.findViewById(R.id.tv_ride_time)).getText().toString());
        assertEquals("白堤", ((TextView) row.findViewById(R.id.tv_pass)).getText().toString());
        assertEquals("18.0", ((TextView) row.findViewById(R.id.tv_price)).getText().toString());
        assertEquals("13900000003", ((TextView) row.findViewById(R.id.tv_contact)).getText().toString());
        Button button = row.findViewById(R.id.btn_grab_order);
        // The grab button starts disabled while the item still has time left. The test waits until
        // it enables, then clicks, and the click hands o103 to the callback.
        assertFalse(button.isEnabled());
        Host.pumpUntil(button::isEnabled);
        button.performClick();
        assertEquals("o103", grabbed.get(0).getOrder().getId());
        // A counting row recycled for the order that can be grabbed now (its wait is in real time)
        Host.pumpUntil(() -> o103.getLeftSeconds() == 0);
        // Once o103's count has reached 0, o104 is added. The row built for position 1, which is
        // still counting, is then reused as the convertView for position 0.
        grab.addAll(List.of(GrabableOrderItem.wrap(Host.order(server, "o104"))));
        View counting = grab.getView(1, null, parent);
        Button recycled = grab.getView(0, counting, parent).findViewById(R.id.btn_grab_order);
        // Twenty idles of 100 let any countdown left on the reused view run. The button must still
        // end up enabled and labelled 抢单, so o104's countdown must not carry over into o103's row.
        for (int i = 0; i < 20; i++) {
            Host.idle(100);
        }
        assertTrue(recycled.isEnabled());
        assertEquals("抢单", recycled.getText().toString());

        // History contacts from the manager fill the adapter. The first row shows 12313123, and
        // tapping its cross icon passes that number to the callback.
        ContactHistoryAdapter history = new ContactHistoryAdapter(Host.app());
        Host.Result<ArrayList<Contact>> contacts = new Host.Result<>();
        ContactManager.getManager().forHistory(contacts);
        history.addAll(contacts.value());
        List<String> removed = new ArrayList<>();
        history.setCallback(removed::add);
        View first = history.getView(0, null, parent);
        assertEquals("12313123", ((TextView) first.findViewById(R.id.tv_number)).getText().toString());
        first.findViewById(R.id.iv_across).performClick();
        assertEquals(List.of("12313123"), removed);

        // A row is inserted straight into the history table with only the phone number set. The
        // _id read back from the first row must equal the id that insert returned.
        SQLiteDatabase db = ContactDBHelper.getDBHelper(Host.app()).getWritableDatabase();
        ContentValues phone = new ContentValues();
        phone.put(ContactDBHelper.CH_PHONE_NUMBER, "12313123");
        long id = db.insert(ContactDBHelper.TABLE_CONTACT_HISTORY, null, phone);
        try (Cursor c = db.query(ContactDBHelper.TABLE_CONTACT_HISTORY, new String[] {"_id"}, null, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(id, c.getLong(0)); // _id is the row's own key
        }
    }
}
