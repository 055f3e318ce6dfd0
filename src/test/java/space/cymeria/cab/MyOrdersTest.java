/*
 * Opens the driver's order list from the map screen's my-order button. The tests check paging by
 * 10, each row's route and state text, and which screen a tap on a row starts. row() builds a
 * fresh view for one position and reads one TextView from it. tap() clicks a row and returns the
 * class name of the activity the list screen started next.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import space.cymeria.cab.activity.MyOrdersActivity;
import space.cymeria.cab.activity.NavigationActivity;
import space.cymeria.cab.activity.OrderDetailActivity;
import space.cymeria.cab.activity.OrderMapActivity;
import space.cymeria.cabdriver.R;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyOrdersTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.bindService();
        Host.signIn();
    }

    /**
     * A new view is built for each read (null convertView), so no earlier row's state can leak
     * into the text.
     */
    private static String row(ListView lv, int position, int id) {
        View row = lv.getAdapter().getView(position, null, lv);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String tap(MyOrdersActivity screen, ListView lv, int position) {
        ListAdapter a = lv.getAdapter();
        // Passes the adapter's own item id so the click carries the same data as a real tap.
        lv.performItemClick(a.getView(position, null, lv), position, a.getItemId(position));
        return Host.nextStarted(screen).getComponent().getClassName();
    }

    /** Pages of 10 with route and state; a tap opens navigation or the detail. */
    @Test
    public void pagesOfTenAndTapOpensNavigationOrDetail() {
        OrderMapActivity map = Host.launch(OrderMapActivity.class, new Intent()).get();
        Host.click(map, R.id.btn_my_order);
        MyOrdersActivity screen = Host.launch(MyOrdersActivity.class, Host.nextStarted(map)).get();
        ListView lv = screen.findViewById(R.id.lv_order);
        Host.pumpUntil(() -> lv.getAdapter().getCount() == 10);
        // A scroll that reports the 10th of 10 rows as visible loads another page, and the count
        // grows to 12. The next scroll also reaches the end, yet after a 1000 idle the count must
        // still be 12.
        screen.onScroll(lv, 0, 10, 10);
        Host.pumpUntil(() -> lv.getAdapter().getCount() == 12);
        screen.onScroll(lv, 2, 10, 12);
        Host.idle(1000);
        assertEquals(12, lv.getAdapter().getCount());

        // Row 0 is o201, and its path reads 从 plus the start plus 到 plus the target, all taken
        // from the stub.
        assertEquals("从" + server.order("o201").get("start").getAsString() + "到"
                + server.order("o201").get("target").getAsString(), row(lv, 0, R.id.tv_path));
        assertEquals("已取消", row(lv, 0, R.id.tv_state));
        assertEquals("已接单", row(lv, 1, R.id.tv_state));
        assertEquals("乘客已上车", row(lv, 2, R.id.tv_state));
        assertEquals("已完成", row(lv, 3, R.id.tv_state));

        // Cancelled and finished rows (0 and 3) open the detail screen. Accepted and picked-up
        // rows (1 and 2) open navigation.
        assertEquals(OrderDetailActivity.class.getName(), tap(screen, lv, 0));
        assertEquals(NavigationActivity.class.getName(), tap(screen, lv, 1));
        assertEquals(NavigationActivity.class.getName(), tap(screen, lv, 2));
        assertEquals(OrderDetailActivity.class.getName(), tap(screen, lv, 3));
    }
}
