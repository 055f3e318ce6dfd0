/*
 * Runs the navigation screen on orders taken from the stub and checks its spoken prompts, the
 * route it plans, the order states it writes back, and its buttons and dialogs. navigate()
 * launches the screen for an order and feeds fixes at Host.LAT/LNG until a given phrase has been
 * spoken, so each test starts after the first route is planned. confirm() waits for an alert with
 * a given message and presses its positive button, and OrderDetailTest also uses it. The order
 * state on the server becomes 3 after pick-up, 4 after finishing and 0 after the driver cancels.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import space.cymeria.cab.activity.NavigationActivity;
import space.cymeria.cab.activity.OrderDetailActivity;
import space.cymeria.cab.activity.OrderMapActivity;
import space.cymeria.cab.model.entity.Order;
import space.cymeria.cabdriver.R;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.bindService();
        Host.signIn();
    }

    private ActivityController<NavigationActivity> navigate(String oid, String spoken) {
        ActivityController<NavigationActivity> navi = Host.launchWithOrder(NavigationActivity.class, server, oid);
        Host.fixUntil(Host.LAT, Host.LNG, () -> Host.spoken().contains(spoken));
        return navi;
    }

    /**
     * Compares a route point with the expected latitude and longitude, each to within delta.
     */
    private static void assertPoint(double lat, double lng, double delta, NaviLatLng point) {
        assertEquals(lat, point.getLatitude(), delta);
        assertEquals(lng, point.getLongitude(), delta);
    }

    /** Waits for the alert with that message and presses its positive button. */
    static void confirm(String message) {
        // The latest dialog may be null, or may have no message view yet, so both are checked
        // before the text is compared.
        Host.pumpUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            TextView text = d == null ? null : (TextView) d.findViewById(android.R.id.message);
            return text != null && message.equals(text.getText().toString());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Route to the pick-up, then to the target; finishing opens the detail. */
    @Test
    public void routesToPickUpThenTargetAndFinishOpensDetail() {
        // Before pick-up, the screen routes to the start, 湖滨公园. Navigation runs, and the finish
        // button stays hidden.
        ActivityController<NavigationActivity> controller = navigate("o202", "现在去湖滨公园接乘客");
        NavigationActivity navi = controller.get();
        AMapNavi navigator = AMapNavi.getInstance(navi);
        Host.pumpUntil(() -> Host.spoken().contains("路线规划完成，现在去湖滨公园接乘客"));
        assertTrue(navigator.isNavigating());
        assertFalse(Host.shown(navi, R.id.btn_finish_order));

        // Pick-up speaks 已接到乘客, sets state 3 on the server and replans to the target, 清河坊. The
        // finish button then shows, and navigation keeps running.
        Host.click(navi, R.id.btn_pick_up);
        Host.pumpUntil(() -> Host.spoken().contains("路线规划完成，现在前往清河坊"));
        assertTrue(Host.spoken().contains("已接到乘客"));
        assertEquals(3, server.order("o202").get("state").getAsInt());
        assertTrue(Host.shown(navi, R.id.btn_finish_order));
        assertTrue(navigator.isNavigating());

        // Finishing sets state 4 and closes the screen. It starts the detail screen with the
        // updated order as the "order" extra. After pause, stop and destroy, navigation is no
        // longer running.
        Host.click(navi, R.id.btn_finish_order);
        Host.pumpUntil(navi::isFinishing);
        assertEquals(4, server.order("o202").get("state").getAsInt());
        Intent detail = Host.nextStarted(navi);
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(4, ((Order) detail.getSerializableExtra("order")).getState());
        controller.pause().stop().destroy();
        assertFalse(navigator.isNavigating());
    }

    /** A failed first fix plans nothing; the route starts at the first real fix. */
    @Test
    public void pickedUpOrderRoutesFromRealFixToTargetViaPassPoint() {
        // o203 is opened directly, and a failed fix is fed first. The spoken route to 净慈寺 via 钱王祠
        // is awaited only from the later fixes.
        Order o203 = Host.order(server, "o203");
        NavigationActivity navi = Host.open(NavigationActivity.class, server, "o203");
        AMapLocation failed = new AMapLocation(LocationManager.GPS_PROVIDER);
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
        navi.onLocationChanged(failed);
        Host.fixUntil(Host.LAT, Host.LNG, () -> Host.spoken().contains("路线规划完成，现在前往净慈寺，途经钱王祠"));
        // The route is read as three lists: the start, the target and the pass points.
        List<List<NaviLatLng>> route = AMapNavi.getInstance(navi).getRoute();
        // AMap's client moves a GPS fix onto its own map grid, a few hundred metres here.
        assertPoint(Host.LAT, Host.LNG, 0.01, route.get(0).get(0));
        // The target and the pass point must match the order's stored coordinates to 1e-9, and
        // each list holds exactly one point.
        assertEquals(1, route.get(1).size());
        assertPoint(o203.getTargetLat(), o203.getTargetLng(), 1e-9, route.get(1).get(0));
        assertEquals(1, route.get(2).size());
        assertPoint(o203.getPassLat(), o203.getPassLng(), 1e-9, route.get(2).get(0));
    }

    @Test
    public void confirmedCancelGivesOrderBack() {
        // The driver cancels and confirms the dialog. The screen closes and the order is set back
        // to state 0 on the server.
        NavigationActivity navi = navigate("o202", "现在去湖滨公园接乘客").get();
        Host.click(navi, R.id.btn_cancel);
        confirm("确定要取消这个订单吗？");
        Host.pumpUntil(navi::isFinishing);
        assertEquals(0, server.order("o202").get("state").getAsInt());
    }

    @Test
    public void callDialsPassengerAndOptionsPanelToggles() {
        NavigationActivity navi = navigate("o202", "现在去湖滨公园接乘客").get();
        // The call button starts a dial intent for tel:13900000003 and does not place the call
        // itself.
        Host.click(navi, R.id.ib_call);
        Intent dial = Host.nextStarted(navi);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000003", dial.getDataString());

        // The options panel is hidden at first. The drawer button shows it, and the quit view
        // hides it again.
        assertFalse(Host.shown(navi, R.id.ll_opt));
        Host.click(navi, R.id.ib_drawer);
        assertTrue(Host.shown(navi, R.id.ll_opt));
        Host.click(navi, R.id.v_btn_quit);
        assertFalse(Host.shown(navi, R.id.ll_opt));
    }

    @Test
    public void passengerCancelPushedShowsDialogThenCloses() {
        // The map screen is launched first, and the test waits for one hub registration before the
        // stub pushes the passenger's cancel. The pushed cancel must raise the 乘客已取消该订单 dialog,
        // and confirming it closes the screen.
        Host.launch(OrderMapActivity.class, new Intent());
        NavigationActivity navi = navigate("o202", "现在去湖滨公园接乘客").get();
        Host.pumpUntil(() -> server.hubRegistrations() == 1);
        server.passengerCancel("o202");
        confirm("乘客已取消该订单");
        Host.pumpUntil(navi::isFinishing);
    }
}
