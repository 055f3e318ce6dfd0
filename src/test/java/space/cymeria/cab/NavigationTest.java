package space.cymeria.cab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    private NavigationActivity navigate(String oid, String spoken) {
        NavigationActivity navi = Host.open(NavigationActivity.class, server, oid);
        Host.fixUntil(Host.LAT, Host.LNG, () -> Host.spoken().contains(spoken));
        return navi;
    }

    /** Waits for the alert with that message and presses its positive button. */
    static void confirm(String message) {
        Host.pumpUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            TextView text = d == null ? null : (TextView) d.findViewById(android.R.id.message);
            return text != null && message.equals(text.getText().toString());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Job 9: route to the pick-up, then to the target; finishing opens the detail. */
    @Test
    public void routesToPickUpThenTargetAndFinishOpensDetail() {
        NavigationActivity navi = navigate("o202", "现在去湖滨公园接乘客");
        Host.pumpUntil(() -> Host.spoken().contains("路线规划完成，现在去湖滨公园接乘客"));
        assertFalse(Host.shown(navi, R.id.btn_finish_order));

        Host.click(navi, R.id.btn_pick_up);
        Host.pumpUntil(() -> Host.spoken().contains("路线规划完成，现在前往清河坊"));
        assertTrue(Host.spoken().contains("已接到乘客"));
        assertEquals(3, server.order("o202").get("state").getAsInt());
        assertTrue(Host.shown(navi, R.id.btn_finish_order));

        Host.click(navi, R.id.btn_finish_order);
        Host.pumpUntil(navi::isFinishing);
        assertEquals(4, server.order("o202").get("state").getAsInt());
        Intent detail = Host.nextStarted(navi);
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(4, ((Order) detail.getSerializableExtra("order")).getState());
    }

    @Test
    public void pickedUpOrderRoutesToTargetViaPassPoint() {
        navigate("o203", "现在前往净慈寺，途经钱王祠");
    }

    @Test
    public void confirmedCancelGivesOrderBack() {
        NavigationActivity navi = navigate("o202", "现在去湖滨公园接乘客");
        Host.click(navi, R.id.btn_cancel);
        confirm("确定要取消这个订单吗？");
        Host.pumpUntil(navi::isFinishing);
        assertEquals(0, server.order("o202").get("state").getAsInt());
    }

    @Test
    public void callDialsPassengerAndOptionsPanelToggles() {
        NavigationActivity navi = navigate("o202", "现在去湖滨公园接乘客");
        Host.click(navi, R.id.ib_call);
        Intent dial = Host.nextStarted(navi);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000003", dial.getDataString());

        assertFalse(Host.shown(navi, R.id.ll_opt));
        Host.click(navi, R.id.ib_drawer);
        assertTrue(Host.shown(navi, R.id.ll_opt));
        Host.click(navi, R.id.v_btn_quit);
        assertFalse(Host.shown(navi, R.id.ll_opt));
    }

    @Test
    public void passengerCancelPushedShowsDialogThenCloses() {
        Host.launch(OrderMapActivity.class, new Intent());
        NavigationActivity navi = navigate("o202", "现在去湖滨公园接乘客");
        Host.pumpUntil(() -> server.hubRegistrations() == 1);
        server.passengerCancel("o202");
        confirm("乘客已取消该订单");
        Host.pumpUntil(navi::isFinishing);
    }
}
