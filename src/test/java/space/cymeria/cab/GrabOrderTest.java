/*
 * Walks the grab-order screen: a marker tap opens it, a countdown keeps the grab button disabled,
 * the order's details and the passenger's contact and notice fill in, and grabbing ends on the
 * server's reply. An immediate order goes on to navigation, a booked one ends with a toast and
 * speech, an order already taken shows the server's message, and a price change pushed through the
 * hub is shown and spoken. Each test signs the seed driver in first.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.amap.api.maps2d.model.Marker;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import space.cymeria.cab.activity.GrabOrderActivity;
import space.cymeria.cab.activity.NavigationActivity;
import space.cymeria.cab.activity.OrderMapActivity;
import space.cymeria.cab.model.DriverManager;
import space.cymeria.cab.model.entity.DateTime;
import space.cymeria.cab.model.entity.Order;
import space.cymeria.cabdriver.R;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GrabOrderTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.bindService();
        Host.signIn();
    }

    /**
     * Waits for the countdown to enable the button, checks its label has changed to the grab text,
     * then clicks it.
     */
    private static void grabWhenEnabled(GrabOrderActivity grab) {
        Button button = grab.findViewById(R.id.btn_grab_order);
        Host.pumpUntil(button::isEnabled);
        assertEquals("抢单", button.getText().toString());
        button.performClick();
    }

    /** A marker opens the grab screen; grabbing a "now" order leads to navigation. */
    @Test
    public void markerOpensGrabScreenAndGrabbedNowOrderNavigates() throws Exception {
        OrderMapActivity map = Host.launch(OrderMapActivity.class, new Intent()).get();
        Host.fixUntil(Host.LAT, Host.LNG, () -> Host.field(map, "mLocation") != null);
        Host.click(map, R.id.rb_on_duty);
        Host.pumpUntil(() -> DutyTest.blinking(map).size() == 3);
        // Iterates over a copy of the blinking markers and taps the one for o101; onMarkerClick
        // returning true means the map handled the tap.
        for (Marker m : new ArrayList<>(DutyTest.blinking(map))) {
            if (((Order) m.getObject()).getId().equals("o101")) {
                assertTrue(map.onMarkerClick(m));
            }
        }
        // Robolectric records the started intent without opening the screen, so the test launches
        // it from that intent.
        Intent started = Host.nextStarted(map);
        assertEquals(GrabOrderActivity.class.getName(), started.getComponent().getClassName());
        GrabOrderActivity grab = Host.launch(GrabOrderActivity.class, started).get();
        Button button = grab.findViewById(R.id.btn_grab_order);
        assertFalse(button.isEnabled());
        // The countdown label shows 4 or 5 seconds depending on how much looper time has passed
        // since launch.
        assertTrue(button.getText().toString().matches("[45]秒后可抢单"));

        assertEquals("即时用车", Host.text(grab, R.id.tv_ride_time));
        assertEquals(server.order("o101").get("start").getAsString(), Host.text(grab, R.id.tv_start));
        assertEquals(server.order("o101").get("target").getAsString(), Host.text(grab, R.id.tv_target));
        // The ll_pass row stays hidden for this order.
        assertFalse(Host.shown(grab, R.id.ll_pass));
        assertEquals("15.0", Host.text(grab, R.id.tv_price));
        // Contact name and notice arrive after a separate fetch, so the test waits for them.
        Host.pumpUntil(() -> Host.text(grab, R.id.tv_contact).equals("李小姐")
                && Host.shown(grab, R.id.ll_notice));
        assertTrue(Host.text(grab, R.id.tv_notice).endsWith("约15.0元"));
        // The countdown is still running two seconds before the button enables.
        Host.pumpUntil(() -> button.getText().toString().equals("2秒后可抢单"));

        grabWhenEnabled(grab);
        Host.pumpUntil(grab::isFinishing);
        // The server marks the order state 2 once grabbed, and the navigation intent carries the
        // order with that state.
        assertEquals(2, server.order("o101").get("state").getAsInt());
        Intent navi = Host.nextStarted(grab);
        assertEquals(NavigationActivity.class.getName(), navi.getComponent().getClassName());
        assertEquals(2, ((Order) navi.getSerializableExtra("order")).getState());
    }

    @Test
    public void bookedOrderIsGrabbedWithToastAndSpeech() {
        GrabOrderActivity grab = Host.open(GrabOrderActivity.class, server, "o102");
        Order o102 = Host.order(server, "o102");
        DateTime rideTime = new DateTime();
        rideTime.setTimeInLong(o102.getRideTime());
        // The ride time shows the order's time formatted by DateTime, not the immediate-order
        // label.
        assertEquals(rideTime.toString(), Host.text(grab, R.id.tv_ride_time));
        grabWhenEnabled(grab);
        Host.pumpUntil(grab::isFinishing);
        assertEquals("抢单成功", Host.toast());
        assertTrue(Host.spoken().contains("抢单成功"));
        // A booked order starts no further screen after the grab.
        assertNull(Host.nextStarted(grab));
        assertEquals(2, server.order("o102").get("state").getAsInt());
    }

    @Test
    public void takenOrderShowsServersMessage() {
        GrabOrderActivity grab = Host.open(GrabOrderActivity.class, server, "o202");
        grabWhenEnabled(grab);
        // The server's refusal text is toasted and the screen stays open.
        Host.pumpUntil(() -> "订单已被接走".equals(Host.toast()));
        assertFalse(grab.isFinishing());
    }

    @Test
    public void pushedPriceChangeIsSpokenAndShown() {
        Host.Result<Void> duty = new Host.Result<>();
        // Going on duty first makes the service register at the hub, which must happen before the
        // price change can be pushed.
        DriverManager.getManager().setOnWorking(Host.app(), true, duty);
        duty.value();
        GrabOrderActivity grab = Host.open(GrabOrderActivity.class, server, "o101");
        Host.pumpUntil(() -> server.hubRegistrations() == 1);
        server.passengerChangePrice("o101", 22.5f);
        Host.pumpUntil(() -> Host.text(grab, R.id.tv_price).equals("22.5"));
        assertTrue(Host.spoken().contains("订单价格已改为22.5元"));
    }
}
