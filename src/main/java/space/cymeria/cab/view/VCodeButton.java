/*
 * A button that disables itself on each click and shows the seconds left in a 60-second countdown,
 * then restores its earlier label and enables itself again.
 */
package space.cymeria.cab.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

public class VCodeButton extends Button {

    private int TIME_DEFAULT = 60 * 1000;
    private int TIME_INTERVAL = 1000;

    public VCodeButton(Context context) {
        super(context);
    }

    public VCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VCodeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VCodeButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean performClick() {
        // The countdown starts before super.performClick, so click listeners already see the
        // button disabled.
        startCountDown();
        return super.performClick();
    }

    /**
     * Timer: start counting down.
     */
    private void startCountDown() {

        setEnabled(false);
        // The label is captured at click time so onFinish can put it back after the ticks have
        // overwritten it.
        final String originText = getText().toString();
        // The timer lives only in this local variable, so nothing in the class cancels it early.
        CountDownTimer timer = new CountDownTimer(TIME_DEFAULT, TIME_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Whole seconds left, truncated, e.g. 59,990 ms shows "59".
                setText(millisUntilFinished / 1000 + "");

            }

            @Override
            public void onFinish() {
                setText(originText);
                setEnabled(true);

            }
        };
        timer.start();
    }
}
