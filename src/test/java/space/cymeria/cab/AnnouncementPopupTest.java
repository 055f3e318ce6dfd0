/*
 * Checks that opening the order map shows the newest driver announcement in a dialog, that its
 * confirm button closes it, and that opening the map again does not show it a second time. Dialogs
 * are told apart by holding the tv_ann view.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import space.cymeria.cab.activity.OrderMapActivity;
import space.cymeria.cabdriver.R;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementPopupTest {
    /** The seed's newest announcement for drivers, id 3. */
    static final String NEWEST = "各位师傅：本周末西湖景区交通管制，请提前规划接单路线，注意安全。";

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.bindService();
    }

    /** The newest driver announcement pops up on the map once. */
    @Test
    public void newAnnouncementPopsUpOncePerId() {
        Host.launch(OrderMapActivity.class, new Intent());
        // Waits until exactly one announcement dialog has been shown; other dialogs are ignored by
        // panes().
        Host.pumpUntil(() -> panes().size() == 1);
        Dialog pane = panes().get(0);
        String text = ((TextView) pane.findViewById(R.id.tv_ann)).getText().toString();
        assertEquals(NEWEST, text);
        // Confirming dismisses the dialog.
        pane.findViewById(R.id.btn_confirm).performClick();
        assertFalse(pane.isShowing());

        Host.launch(OrderMapActivity.class, new Intent());
        // Two seconds of looper time on a second map; the shown count stays 1, so an announcement
        // already seen is not popped up again.
        Host.idle(2000);
        assertEquals(1, panes().size());
    }

    /**
     * Filters every dialog shown so far in the test, not only those still open, so a dismissed
     * pane still counts.
     */
    private static List<Dialog> panes() {
        List<Dialog> panes = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.tv_ann) != null) {
                panes.add(d);
            }
        }
        return panes;
    }
}
