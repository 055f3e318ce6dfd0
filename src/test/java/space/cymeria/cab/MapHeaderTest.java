/*
 * Signs in, opens the order map screen and checks that its header shows the signed-in driver's
 * name, mobile, cab number, rating and coins as the stub holds them.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import space.cymeria.cab.activity.OrderMapActivity;
import space.cymeria.cabdriver.R;

@RunWith(RobolectricTestRunner.class)
public class MapHeaderTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.bindService();
        Host.signIn();
    }

    /** Name, mobile, cab number, rating and coins of the signed-in driver. */
    @Test
    public void headerShowsDriver() {
        OrderMapActivity map = Host.launch(OrderMapActivity.class, new Intent()).get();
        // Coins and rating are waited for. The name, mobile and cab number are read at once after
        // that wait.
        Host.pumpUntil(() -> Host.text(map, R.id.tv_coin).equals("金币：120")
                && Host.text(map, R.id.tv_driver_rating).equals("评分：4.8"));
        assertEquals("张伟", Host.text(map, R.id.tv_driver_name));
        assertEquals("13800000001", Host.text(map, R.id.tv_driver_mobile));
        assertEquals("浙A12345", Host.text(map, R.id.tv_driver_cab_number));
    }
}
