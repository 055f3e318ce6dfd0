/*
 * Wraps an Order with a moment six seconds after wrapping and tells a GrabOrderButton how many
 * seconds remain until then.
 */
package space.cymeria.cab.model.entity;

import space.cymeria.cab.view.GrabOrderButton;
import space.cymeria.clib.util.CLogger;

public class GrabableOrderItem implements GrabOrderButton.GrabOrderInterface {
    private Order order = null;
    private long clickableTime = 0l;

    /**
     * 剩余秒数
     */
    @Override
    public int getLeftSeconds() {
        long interval = clickableTime - System.currentTimeMillis();
        CLogger.d("log.test", "interval = " + interval);
        // Rounds up, so 2500 ms left gives 3 and 1 ms gives 1. At or past that moment it gives 0.
        return interval > 0l ? (int) Math.ceil(interval / 1000.0) : 0;
    }

    public static GrabableOrderItem wrap(Order order) {
        GrabableOrderItem item = new GrabableOrderItem();
        item.order = order;
        item.clickableTime = System.currentTimeMillis() + 6000l;
        return item;
    }

    public Order getOrder() {
        return order;
    }
}
