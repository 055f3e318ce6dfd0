/*
 * Checks, one test per rule, the edge cases the app leans on: where a missing or ended session and
 * a dead network send the user, how saved and server orders merge, span and masking text,
 * countdown rounding, Task's delivery of exceptions, HttpUtil's pair check, table creation, and
 * where a profile is looked up. setUp runs Host.start and Host.bindService before every test, and
 * the network test restarts the server itself when it is done.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import space.cymeria.cab.activity.AnnouncementActivity;
import space.cymeria.cab.activity.LoginActivity;
import space.cymeria.cab.activity.MyOrdersActivity;
import space.cymeria.cab.exception.AppException;
import space.cymeria.cab.model.OrderManager;
import space.cymeria.cab.model.UserManager;
import space.cymeria.cab.model.db.ContactDBHelper;
import space.cymeria.cab.model.db.SQLiteHelper;
import space.cymeria.cab.model.db.UserDBHelper;
import space.cymeria.cab.model.entity.GrabableOrderItem;
import space.cymeria.cab.model.entity.Order;
import space.cymeria.cab.model.entity.OrderItem;
import space.cymeria.cab.model.entity.User;
import space.cymeria.cab.view.CabNumTextView;
import space.cymeria.clib.common.Task;
import space.cymeria.clib.net.http.HttpUtil;
import stub.server.StubServer;

/** The rules and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.bindService();
    }

    /**
     * True only when the activity started next from that one is LoginActivity. A null intent,
     * meaning nothing has been started yet, gives false rather than an exception, which is what
     * lets pumpUntil poll it.
     */
    private static boolean startedLogin(android.app.Activity from) {
        Intent next = Host.nextStarted(from);
        return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
    }

    /** processException: no session or an ended token opens sign-in; no network is a toast. */
    @Test
    public void signInMissingOrEndedOpensLoginAndNetworkFailureToasts() throws Exception {
        MyOrdersActivity signedOut = Host.launch(MyOrdersActivity.class, new Intent()).get();
        // With no session saved, the orders screen is expected to send the user to sign-in. The
        // test pumps rather than asserting at once, so the redirect may come after launch.
        Host.pumpUntil(() -> startedLogin(signedOut));

        String token = Host.signIn().getToken();
        Host.Result<Boolean> out = new Host.Result<>();
        // The server's user/logout removes the token from its map, so any later request carrying
        // it fails tokenOf with err_num 104. That is the ended-session case the relaunch below
        // must route to LoginActivity.
        UserManager.getUserManager().logout(Host.app(), token, out);
        out.value();
        MyOrdersActivity ended = Host.launch(MyOrdersActivity.class, new Intent()).get();
        Host.pumpUntil(() -> startedLogin(ended));

        // Once stopped, the stub server accepts no connections. The finally block calls startFresh
        // so later tests get a listening server and a reloaded seed, even if this test fails.
        server.stop();
        try {
            Host.launch(AnnouncementActivity.class, new Intent());
            Host.pumpUntil(() -> "网络不给力，请稍后再试".equals(Host.toast()));
        } finally {
            StubServer.startFresh();
        }
    }

    /** Saved orders come first, server orders follow without repeats, and the file is spent. */
    @Test
    public void acceptableMergesSavedOrdersFirstAndRemembersIds() {
        // Two orders are saved locally, o101 first and then o104. The assertion below expects the
        // one saved last at the head of the merged list.
        for (String oid : new String[] {"o101", "o104"}) {
            Host.Result<Object> saved = new Host.Result<>();
            OrderManager.getManager().saveOrder(Host.app(), Host.order(server, oid), saved);
            saved.value();
        }
        Host.Result<ArrayList<Order>> r = new Host.Result<>();
        OrderManager.getManager().acceptableOrders(Host.app(), Host.LAT, Host.LNG, null, r);
        List<String> ids = new ArrayList<>();
        for (Order o : r.value()) {
            ids.add(o.getId());
        }
        assertEquals(List.of("o104", "o101"), ids.subList(0, 2));
        // Exactly four ids in all: the two saved orders plus o102 and o103 from the server, with
        // no id counted twice.
        assertEquals(4, ids.size());
        assertTrue(ids.containsAll(List.of("o102", "o103")));
        // Ids that went into the merged list are remembered as shown. o201 never appeared in it,
        // so it is not remembered.
        assertTrue(OrderManager.getManager().acceptableShowedAlready(Host.order(server, "o104")));
        assertFalse(OrderManager.getManager().acceptableShowedAlready(Host.order(server, "o201")));
        // A null from getOrders afterwards shows that the merge spent the saved orders.
        assertNull(OrderManager.getManager().getOrders(Host.app()));
    }

    @Test
    public void orderPathColoursOnlyTheLabels() {
        Order withPass = new Order.Builder().setStart("AB").setTarget("CD").setPass("EF").build();
        SpannableString path = OrderItem.wrap(withPass).getOrderPath();
        assertEquals("从AB到CD，途经EF", path.toString());
        StringBuilder labels = new StringBuilder();
        for (ForegroundColorSpan s : path.getSpans(0, path.length(), ForegroundColorSpan.class)) {
            labels.append(path.getSpanStart(s)).append('-').append(path.getSpanEnd(s)).append(' ');
        }
        // Positions in 从AB到CD，途经EF: 从 is 0, AB is 1-2, 到 is 3, CD is 4-5, the comma and 途经 are
        // 6-8, and EF is 9-10. So the spans 0-1, 3-4 and 6-9 cover only the label characters and
        // none of the place names.
        assertEquals("0-1 3-4 6-9 ", labels.toString());

        Order noPass = new Order.Builder().setStart("AB").setTarget("CD").build();
        SpannableString plain = OrderItem.wrap(noPass).getOrderPath();
        assertEquals("从AB到CD", plain.toString());
        // Without a pass point only the two labels 从 and 到 get a span. Wrapping null gives null
        // rather than an item.
        assertEquals(2, plain.getSpans(0, plain.length(), ForegroundColorSpan.class).length);
        assertNull(OrderItem.wrap(null));
    }

    @Test
    public void cabNumberMasking() {
        CabNumTextView v = new CabNumTextView(Host.app());
        // The rule, read off the cases: one character stays as it is, two lose the first, three to
        // six keep only the two ends, and a ten-digit number keeps three at each end with four
        // stars between.
        String[][] cases = {{"1", "1"}, {"12", "*2"}, {"123", "1*3"}, {"1234", "1**4"}, {"12345", "1***5"},
                {"123456", "1****6"}, {"0123456789", "012****789"}};
        for (String[] c : cases) {
            v.setNumText(c[0]);
            assertEquals(c[1], v.getText().toString());
        }
        // Null and empty input are both expected to leave the previous masked text in place, not
        // clear it.
        v.setNumText(null);
        v.setNumText("");
        assertEquals("012****789", v.getText().toString());
    }

    @Test
    public void grabbableSecondsRoundUpToZero() throws Exception {
        GrabableOrderItem item = GrabableOrderItem.wrap(new Order());
        Field clickable = GrabableOrderItem.class.getDeclaredField("clickableTime");
        clickable.setAccessible(true);
        // clickableTime is set by reflection to 1 ms in the past, so the time left is just below
        // zero. The assertion expects that to come out as 0 seconds, never a negative count.
        clickable.set(item, System.currentTimeMillis() - 1);
        assertEquals(0, item.getLeftSeconds());
    }

    /** Task: the first exception set or thrown reaches the callback; a null callback is allowed. */
    @Test
    public void taskReportsTheFirstException() {
        Host.Result<Object> r = new Host.Result<>();
        // The body records one exception and then throws a second. The callback must receive the
        // first one's message, and onFinished must not run at all.
        new Task<Object>(r) {
            @Override
            protected Object onBackground(Object... params) throws Exception {
                setException(new AppException("first"));
                throw new IllegalStateException("second");
            }

            @Override
            protected void onFinished(Object result) {
                fail("no result after an exception");
            }
        }.execute();
        assertEquals("first", r.error().getMessage());

        boolean[] ran = {false};
        // With a null callback the thrown exception has nowhere to go. The flag proves the body
        // ran, and the 200 ms idle gives a wrongly delivered onFinished time to call fail.
        new Task<Object>(null) {
            @Override
            protected Object onBackground(Object... params) {
                ran[0] = true;
                throw new IllegalStateException("nobody listens");
            }

            @Override
            protected void onFinished(Object result) {
                fail("no result after an exception");
            }
        }.execute();
        Host.pumpUntil(() -> ran[0]);
        Host.idle(200);
    }

    /** HttpUtil refuses an odd count of name and value pairs. */
    @Test
    public void oddPairsAreRefused() throws Exception {
        try {
            // A lone name with no value is an odd count of pairs, so the call must throw
            // DataFormatException instead of returning.
            HttpUtil.getStringWithParams("http://ride-service.example:8888/v1/announce/about", "type");
            fail();
        } catch (DataFormatException expected) {
        }
    }

    @Test
    public void createTableBuildsOneColumnListAndRefusesOddDefinitions() throws Exception {
        try (Cursor c = UserDBHelper.getDBHelper(Host.app()).getReadableDatabase()
                .rawQuery("SELECT sql FROM sqlite_master WHERE name = ?", new String[] {"user"})) {
            c.moveToFirst();
            // The stored CREATE statement must match this text exactly, with its columns joined by
            // commas and no spaces.
            assertEquals("CREATE TABLE user(id INTEGER PRIMARY KEY,uid TEXT,avatar TEXT,birthday INTEGER,"
                    + "nick_name TEXT,mobile TEXT,email TEXT,intro TEXT)", c.getString(0));
        }
        try (Cursor c = ContactDBHelper.getDBHelper(Host.app()).getReadableDatabase()
                .rawQuery("SELECT count(*) FROM contact_history", null)) {
            c.moveToFirst();
            // contact_history exists and holds no rows.
            assertEquals(0, c.getInt(0));
        }
        Method create = SQLiteHelper.class.getDeclaredMethod("createTable",
                android.database.sqlite.SQLiteDatabase.class, String.class, String[].class);
        create.setAccessible(true);
        try {
            // createTable is private, so it is reached by reflection, and its
            // IllegalArgumentException arrives wrapped in InvocationTargetException. A one-element
            // array is an odd count. Because the database passed is null, the test passes only if
            // that check throws before the database is used.
            create.invoke(UserDBHelper.getDBHelper(Host.app()), null, "t", new String[] {"a"});
            fail();
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    /** A profile comes from the cache, then the database, then the server. */
    @Test
    public void profileLooksInCacheThenDatabaseThenServer() throws Exception {
        UserManager users = UserManager.getUserManager();
        // uid 3 is fetched from the server the first time. A User saved locally with another
        // nickname afterwards does not change the answer, because the manager answers from what it
        // already holds.
        assertEquals("李小姐", users.profile(Host.app(), 3).getNickName());
        User local = new User();
        local.setId(3);
        local.setNickName("本地");
        local.save(Host.app());
        assertEquals("李小姐", users.profile(Host.app(), 3).getNickName());

        // Clearing the singleton field by reflection throws away that cache. A new manager then
        // finds the locally saved row before it would ask the server.
        Field instance = UserManager.class.getDeclaredField("mUserManager");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals("本地", UserManager.getUserManager().profile(Host.app(), 3).getNickName());
    }
}
