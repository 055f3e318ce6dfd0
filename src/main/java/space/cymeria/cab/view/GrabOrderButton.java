/*
 * A button that stays disabled while it counts down the seconds until an order can be grabbed,
 * then enables itself with a start label. The owner sets a GrabOrderInterface and then calls
 * onGetView, which reads the remaining seconds and starts a CountDownTimer. Each tick stores the
 * truncated seconds and pushes the rebuilt label through a CAsyncRunner that is shared by every
 * instance. The button is enabled by onFinish or by a start at zero, and detaching from the window
 * cancels the timer.
 */
package space.cymeria.cab.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.CAppEnv;
import space.cymeria.clib.util.CAsyncRunner;
import space.cymeria.clib.util.CLogger;

public class GrabOrderButton extends Button {

    /**
     * Both labels are read once when the class loads and are shared by all instances; in the
     * waiting label each "n" is replaced by the seconds left.
     */
    private static String MODULE_WAITING = CAppEnv.getString(R.string.counting_down_n_secs_to_grab_order);
    private static String MODULE_ENABLED = CAppEnv.getString(R.string.start_grabbing_order);

    /**
     * Static, so one runner serves every GrabOrderButton; it is created lazily on the first tick
     * of any timer.
     */
    private static CAsyncRunner mCAsyncRunner = null;

    private int leftSeconds = 0;

    private CountDownTimer mCountDownTimer = null;

    private GrabOrderInterface mGrabOrderInterface = null;

    public interface GrabOrderInterface {
        int getLeftSeconds();
    }

    public GrabOrderButton(Context context) {
        super(context);
    }

    public GrabOrderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GrabOrderButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GrabOrderButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CLogger.d("log.test", "onAttachedToWindow");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        CLogger.d("log.test", "onDetachedFromWindow");
        // Cancelling here stops a timer from updating a view that has left the window.
        stopCountingDown();
    }

    public void onGetView() {
        // setGrabOrderInterface must be called before this, because the interface is used without
        // a null check.
        leftSeconds = mGrabOrderInterface.getLeftSeconds();
        startCountingDown();
    }

    public void setGrabOrderInterface(GrabOrderInterface grabOrderInterface) {
        mGrabOrderInterface = grabOrderInterface;
    }


    private void startCountingDown() {
        // Zero or negative seconds enable the button at once, and a timer from an earlier start
        // stops, so it cannot write its countdown over the enabled button.
        if (leftSeconds <= 0) {
            stopCountingDown();
            setEnabled(true);
            setText(MODULE_ENABLED);
            return;
        }

        setEnabled(false);

        // Cancel an earlier timer so that two timers do not both write the label.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        setText(MODULE_WAITING.replace("n", String.valueOf(leftSeconds)));

        // The total is whole seconds in milliseconds, e.g. 15 left gives a 15000 ms timer ticking
        // every 1000 ms.
        mCountDownTimer = new CountDownTimer(leftSeconds * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, e.g. 14,980 ms left stores 14.
                leftSeconds = (int) (millisUntilFinished / 1000);
                if (mCAsyncRunner == null) {
                    // On the very first tick the update is issued from onStarted, once the newly
                    // created runner reports that it has started; later ticks call run directly.
                    mCAsyncRunner = new CAsyncRunner().start(new CAsyncRunner.StartedCallback() {
                        @Override
                        public void onStarted() {
                            mCAsyncRunner.run(new CAsyncRunner.ResultCallback() {
                                @Override
                                public Object getResult() {
                                    return MODULE_WAITING.replace("n", String.valueOf(leftSeconds));
                                }

                                @Override
                                public void setResult(Object object) {
                                    setText((String) object);
                                }
                            });
                        }
                    });
                } else {
                    mCAsyncRunner.run(new CAsyncRunner.ResultCallback() {
                        @Override
                        public Object getResult() {
                            return MODULE_WAITING.replace("n", String.valueOf(leftSeconds));
                        }

                        @Override
                        public void setResult(Object object) {
                            setText((String) object);
                        }
                    });
                }
            }

            @Override
            public void onFinish() {
                leftSeconds = 0;

                setEnabled(true);
                setText(MODULE_ENABLED);
            }
        };

        mCountDownTimer.start();
    }

    private void stopCountingDown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }
}
