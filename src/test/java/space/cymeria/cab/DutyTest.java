/*
 * Covers the on-duty toggle of the order map: it starts from the server's state, turning it on
 * shows and reads out the nearby seed orders, turning it off removes them, and a new map shows the
 * state the server holds. It also checks that the see-mine button only toasts while there is no
 * fix. blinking and orderIds are shared with the other map tests.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioGroup;

import com.amap.api.maps2d.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import space.cymeria.cab.activity.OrderMapActivity;
import space.cymeria.cab.model.entity.Order;
import space.cymeria.cabdriver.R;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DutyTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.bindService();
    }

    /**
     * Reads the map's private animMarker list by reflection, the markers currently blinking.
     */
    static List<Marker> blinking(OrderMapActivity map) {
        return Host.field(map, "animMarker");
    }

    /**
     * Iterates over a copy because the app may change the marker list meanwhile; a TreeSet gives
     * sorted, unique ids, so the comparison with "[o101, o102, o103]" does not depend on marker
     * order.
     */
    static TreeSet<String> orderIds(List<Marker> markers) {
        TreeSet<String> ids = new TreeSet<>();
        for (Marker m : new ArrayList<>(markers)) {
            ids.add(((Order) m.getObject()).getId());
        }
        return ids;
    }

    /** The toggle follows the server; on duty, nearby orders blink and are read out. */
    @Test
    public void onDutyShowsAndReadsNearbyOrdersOffDutyRemovesThem() throws Exception {
        Host.signIn();
        OrderMapActivity map = Host.launch(OrderMapActivity.class, new Intent()).get();
        RadioGroup duty = map.findViewById(R.id.rg_duty);
        // The toggle is set from the server's duty state after sign-in, off at first.
        Host.pumpUntil(() -> duty.getCheckedRadioButtonId() == R.id.rb_off_duty);
        Host.fixUntil(Host.LAT, Host.LNG, () -> Host.field(map, "mLocation") != null);

        Host.click(map, R.id.rb_on_duty);
        Host.pumpUntil(() -> server.onDuty(1) && blinking(map).size() == 3);
        assertEquals("[o101, o102, o103]", orderIds(blinking(map)).toString());
        // One announcement spoken for each of the three orders.
        Host.pumpUntil(() -> Host.spoken().size() == 3);
        assertTrue(Host.spoken().contains("您有新的预约订单,从南山路到雷峰塔,起点距您730米"));

        Host.click(map, R.id.rb_off_duty);
        Host.pumpUntil(() -> !server.onDuty(1) && blinking(map).isEmpty());

        Host.click(map, R.id.rb_on_duty);
        Host.pumpUntil(() -> server.onDuty(1));
        // A freshly launched map reads the duty state from the server and shows it on.
        OrderMapActivity again = Host.launch(OrderMapActivity.class, new Intent()).get();
        RadioGroup shown = again.findViewById(R.id.rg_duty);
        Host.pumpUntil(() -> shown.getCheckedRadioButtonId() == R.id.rb_on_duty);
    }

    @Test
    public void seeMineToastsOnlyBeforeAnyFix() {
        OrderMapActivity map = Host.launch(OrderMapActivity.class, new Intent()).get();
        Host.click(map, R.id.ib_see_mine);
        assertEquals("正在定位，请稍候", Host.toast());
        Host.fixUntil(Host.LAT, Host.LNG, () -> Host.field(map, "mLocation") != null);
        int toasts = ShadowToast.shownToastCount();
        Host.click(map, R.id.ib_see_mine);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
