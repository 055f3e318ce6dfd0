/*
 * Exercises DriverService's hub connection against the test server: registering with the signed-in
 * token, reporting GPS fixes, handing a pushed order to the open map or, with no screen, to
 * storage and a notification, reconnecting after a drop, and stopping for good on destroy or an
 * expired sign-in. Each test starts from fresh state, binds the service and signs the seed driver
 * in; onDutyMap brings a test to the point where the driver is on duty, registered and located.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.amap.api.maps2d.model.Marker;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import space.cymeria.cab.activity.OrderMapActivity;
import space.cymeria.cab.model.DriverManager;
import space.cymeria.cab.model.OrderManager;
import space.cymeria.cab.model.UserManager;
import space.cymeria.cab.service.DriverService;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DriverServiceTest {
    /**
     * JSON body of a passenger's immediate order, passed to passengerRequest; the start
     * coordinates set the distance read out to the driver.
     */
    private static final String NEW_ORDER = "{\"start\":\"西湖文化广场\",\"target\":\"火车东站\","
            + "\"start_lat\":30.2742,\"start_lng\":120.1677,\"target_lat\":30.2906,\"target_lng\":120.2127,"
            + "\"cab_type\":2,\"price\":30}";

    private StubServer server;
    private DriverService service;
    private String token;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        service = Host.bindService();
        token = Host.signIn().getToken();
    }

    /** Signed in and on duty, the map open with a fix, and the service registered at the hub. */
    private ActivityController<OrderMapActivity> onDutyMap() {
        Host.Result<Void> duty = new Host.Result<>();
        DriverManager.getManager().setOnWorking(Host.app(), true, duty);
        duty.value();
        ActivityController<OrderMapActivity> map = Host.launch(OrderMapActivity.class, new Intent());
        Host.pumpUntil(() -> server.hubRegistrations() == 1);
        Host.fixUntil(Host.LAT, Host.LNG, () -> server.location(1) != null && DutyTest.blinking(map.get()).size() == 3);
        return map;
    }

    /** Registers with the token, reports fixes, and hands a pushed order to the map. */
    @Test
    public void registersReportsFixesAndDeliversPushedOrder() {
        OrderMapActivity map = onDutyMap().get();
        // The location report carries the driver's cab type as well as the fix.
        assertEquals(2, server.location(1).get("cab_type").getAsInt());

        // The server pushes this order through the hub and returns its id, which the wait below
        // looks for among the map's markers.
        String oid = server.passengerRequest(3, NEW_ORDER);
        Host.pumpUntil(() -> DutyTest.orderIds(DutyTest.blinking(map)).contains(oid));
        // After the push the blinking list holds only the pushed order.
        assertEquals(1, DutyTest.blinking(map).size());
        // The app acknowledged at least one message the hub pushed.
        assertFalse(server.hubAcks().isEmpty());
        // The distance spoken is computed from the fix at (Host.LAT, Host.LNG) to the order's
        // start coordinates.
        Host.pumpUntil(() -> Host.spoken().contains("您有新的即时订单,从西湖文化广场到火车东站,起点距您3201米"));

        // Each fix is answered with type 2, so the locating timer never rebuilds the connection.
        for (int i = 0; i < 150; i++) {
            Host.idle(100);
        }
        // 150 steps of 100 ms give 15 s of looper time, and the hub still saw only the first
        // registration.
        assertEquals(1, server.hubRegistrations());
    }

    @Test
    public void withNoScreenBoundOrderIsSavedAndNotifiedThenShownOnNextFetch() {
        ActivityController<OrderMapActivity> map = onDutyMap();
        // Pausing unbinds the map from the service, so the next pushed order has no screen to go
        // to.
        map.pause();
        Host.idle(100);
        String oid = server.passengerRequest(3, NEW_ORDER);
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.pumpUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("约车司机", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("火车东站", n.extras.getString(Notification.EXTRA_TEXT));
        // The pushed order was saved for later and is first in the saved list.
        assertEquals(oid, OrderManager.getManager().getOrders(Host.app()).get(0).getId());

        // On resume the map fetches saved orders; uiMarker is read by reflection, and once the
        // order is shown the saved list is cleared, so getOrders returns null.
        map.resume();
        List<Marker> shown = Host.field(map.get(), "uiMarker");
        Host.pumpUntil(() -> DutyTest.orderIds(shown).contains(oid));
        assertNull(OrderManager.getManager().getOrders(Host.app()));
    }

    @Test
    public void reconnectsWhenHubGoesAwayButNotTwiceWithinThreeSeconds() {
        Host.launch(OrderMapActivity.class, new Intent());
        Host.pumpUntil(() -> server.hubRegistrations() == 1);
        server.dropHubConnections();
        Host.pumpUntil(() -> server.hubRegistrations() == 2);
        server.dropHubConnections();
        Host.idle(1000);
        assertEquals(2, server.hubRegistrations());
        Host.pumpUntil(() -> server.hubRegistrations() == 3);
    }

    @Test
    public void destroyedServiceClosesItsConnectionAndDoesNotReconnect() {
        Host.launch(OrderMapActivity.class, new Intent());
        Host.pumpUntil(() -> server.hubRegistrations() == 1);
        // The connection count before destroy; 40 steps of 100 ms (4 s) afterwards must not add
        // one.
        int connections = server.hubConnections();
        service.onDestroy();
        Host.pumpUntil(() -> !server.hubConnected(1));
        for (int i = 0; i < 40; i++) {
            Host.idle(100);
        }
        assertEquals(connections, server.hubConnections());
    }

    @Test
    public void expiredSignInStopsReconnecting() {
        Host.launch(OrderMapActivity.class, new Intent());
        Host.pumpUntil(() -> server.hubRegistrations() == 1);
        Host.Result<Boolean> out = new Host.Result<>();
        // Logging out ends the token on the server, so after the drop the service's
        // re-registration is refused and it sets isAuthExpired; 10 s of looper time then brings no
        // new connection.
        UserManager.getUserManager().logout(Host.app(), token, out);
        assertTrue(out.value());
        server.dropHubConnections();
        Host.pumpUntil(() -> Host.<Boolean>field(service, "isAuthExpired"));
        int connections = server.hubConnections();
        for (int i = 0; i < 100; i++) {
            Host.idle(100);
        }
        assertEquals(connections, server.hubConnections());
    }
}
