/*
 * Wraps an Order for list display and builds a SpannableString route line once per item: the from
 * label and start, the bound-for label and target, and, when a pass text exists, the will-pass
 * label and pass. The three labels are loaded from app resources on first use and cached in static
 * fields shared by every item. Each label gets the same colour span.
 */
package space.cymeria.cab.model.entity;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.CAppEnv;

public class OrderItem extends BaseEntity {

    private static String from = null;
    private static String boundFor = null;
    private static String willPass = null;

    private Order mOrder = null;
    private SpannableString pathInString = null;

    /**
     * Returns null for a null order, so callers must check before calling getOrderPath.
     */
    public static OrderItem wrap(Order order) {
        OrderItem item = null;
        if (order != null) {
            item = new OrderItem();
            item.mOrder = order;
        }
        return item;
    }

    public Order getOrder() {
        return mOrder;
    }

    public SpannableString getOrderPath() {
        if (pathInString == null) {
            StringBuffer sBuffer = new StringBuffer();

            String from = getFrom();
            String start = mOrder.getStart();
            sBuffer.append(from);
            sBuffer.append(start);

            String boundFor = getBoundFor();
            String target = mOrder.getTarget();

            sBuffer.append(boundFor);
            sBuffer.append(target);

            String pass = mOrder.getPass();
            String willPass = null;
            // A null or empty pass omits the pass part, and willPass stays null so no third span
            // is set.
            if (pass != null && pass.length() > 0) {
                willPass = getWillPass();
                sBuffer.append(willPass);
                sBuffer.append(pass);
            }

            pathInString = new SpannableString(sBuffer.toString());
            int index = 0;
            // Offsets walk the text in append order. For example, a 2-char from, 3-char start and
            // 2-char bound-for give spans over 0 to 2 and 5 to 7.
            int outset = index + from.length();
            pathInString.setSpan(new ForegroundColorSpan(0xfffdc23e), index, outset, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = outset + start.length();
            outset = index + boundFor.length();
            pathInString.setSpan(new ForegroundColorSpan(0xfffdc23e), index, outset, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (willPass != null) {
                // The pass label begins right after the target text.
                index = outset + target.length();
                outset = index + willPass.length();
                pathInString.setSpan(new ForegroundColorSpan(0xfffdc23e), index, outset, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
        return pathInString;
    }

    private String getFrom() {
        if (from == null) {
            from = CAppEnv.getString(R.string.from);
        }
        return from;
    }

    private String getBoundFor() {
        if (boundFor == null) {
            boundFor = CAppEnv.getString(R.string.bound_for);
        }
        return boundFor;
    }

    private String getWillPass() {
        if (willPass == null) {
            willPass = CAppEnv.getString(R.string.will_pass);
        }
        return willPass;
    }
}
