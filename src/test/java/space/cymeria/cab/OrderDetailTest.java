/*
 * Opens the order detail screen for finished or cancelled orders from the stub and checks how
 * collecting payment plays out. A pay button first checks the payment on the server. With none, a
 * toast says the passenger has not paid. With one, a coins dialog is confirmed, the paid mark
 * replaces the buttons, and a payment app is started only if the package manager can resolve it. A
 * payment pushed through the hub triggers the same check, but an order change pushed the same way
 * does not.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import space.cymeria.cab.activity.OrderDetailActivity;
import space.cymeria.cab.activity.OrderMapActivity;
import space.cymeria.cabdriver.R;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.bindService();
        Host.signIn();
    }

    /** A finished order's payment is collected: coins dialog, then the payment app. */
    @Test
    public void getPayShowsCoinsThenOpensPaymentApp() {
        // Gives the package com.tencent.mm an activity with a MAIN/LAUNCHER filter so that the
        // screen can resolve and start it.
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        pm.addActivityIfNotPresent(wechat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(wechat, launcher);

        // o204 is finished and unpaid: its fields show at once, and the pay buttons stay up while
        // the paid mark stays hidden.
        OrderDetailActivity detail = Host.open(OrderDetailActivity.class, server, "o204");
        assertEquals("即时用车", Host.text(detail, R.id.tv_ride_time));
        assertEquals("西湖天地", Host.text(detail, R.id.tv_start));
        assertEquals("太子湾公园", Host.text(detail, R.id.tv_target));
        assertEquals("13900000003", Host.text(detail, R.id.tv_contact));
        Host.pumpUntil(() -> Host.shown(detail, R.id.ll_btns) && !Host.shown(detail, R.id.iv_finish_payment));

        // The wechat button gives the 20-coin dialog, then the paid mark, and starts
        // com.tencent.mm. The driver's coins go from 120 (as the map header shows) to 140.
        Host.click(detail, R.id.btn_get_pay_by_wechat);
        NavigationTest.confirm("您获得了20个金币");
        Host.pumpUntil(() -> Host.shown(detail, R.id.iv_finish_payment));
        assertFalse(Host.shown(detail, R.id.ll_btns));
        assertEquals("com.tencent.mm", Host.nextStarted(detail).getComponent().getPackageName());
        assertEquals(140, server.coin(1));
    }

    @Test
    public void getPayWithoutPaymentMissingAppOrRefreshOnly() {
        OrderDetailActivity detail = Host.open(OrderDetailActivity.class, server, "o205");
        // o205 has no payment yet, so the cash button only shows a toast.
        Host.click(detail, R.id.btn_get_pay_by_cash);
        Host.pumpUntil(() -> "乘客还没有付款".equals(Host.toast()));

        // After the stub records a payment, the alipay button shows the 15-coin dialog. No app was
        // added for it, so it ends in the 未安装支付宝 toast.
        server.passengerPay("o205", 1, 15);
        Host.click(detail, R.id.btn_get_pay_by_alipay);
        NavigationTest.confirm("您获得了15个金币");
        Host.pumpUntil(() -> "未安装支付宝".equals(Host.toast()));

        // o207 is paid after the screen opened. The cash button still reaches the paid mark, and
        // no activity is started.
        OrderDetailActivity refreshed = Host.open(OrderDetailActivity.class, server, "o207");
        server.passengerPay("o207", 100, 0);
        Host.click(refreshed, R.id.btn_get_pay_by_cash);
        Host.pumpUntil(() -> Host.shown(refreshed, R.id.iv_finish_payment));
        assertNull(Host.nextStarted(refreshed));
    }

    @Test
    public void paidAndCancelledOrdersShowNoPayButtons() {
        // An order already paid shows only the paid mark. A cancelled one is titled 已取消, and
        // neither shows the pay buttons.
        OrderDetailActivity paid = Host.open(OrderDetailActivity.class, server, "o206");
        Host.pumpUntil(() -> Host.shown(paid, R.id.iv_finish_payment));
        assertFalse(Host.shown(paid, R.id.ll_btns));

        OrderDetailActivity cancelled = Host.open(OrderDetailActivity.class, server, "o201");
        assertEquals("已取消", Host.text(cancelled, R.id.tv_title));
        assertFalse(Host.shown(cancelled, R.id.ll_btns));
    }

    @Test
    public void pushedPaymentChecksPaymentAgain() {
        Host.launch(OrderMapActivity.class, new Intent());
        // With the map screen launched and one hub registration seen, the stub pushes changes for
        // o205.
        OrderDetailActivity detail = Host.open(OrderDetailActivity.class, server, "o205");
        Host.pumpUntil(() -> server.hubRegistrations() == 1);
        server.passengerChangePrice("o205", 16f); // an order change is no payment
        // Twenty idles of 100 pass after the price change, and no toast may appear.
        for (int i = 0; i < 20; i++) {
            Host.idle(100);
        }
        assertNull(Host.toast());
        // The pushed payment brings the 15-coin dialog. After confirming, coins are 120 + 15 =
        // 135, and no activity is started.
        server.passengerPay("o205", 2, 15);
        NavigationTest.confirm("您获得了15个金币");
        Host.idle(500);
        assertEquals(135, server.coin(1));
        assertNull(Host.nextStarted(detail));
    }
}
