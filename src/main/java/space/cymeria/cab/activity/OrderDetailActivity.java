/*
 * Shows one order received through the launching intent and lets the driver collect payment for
 * it. The order's fields fill the views, and its state decides the buttons: a finished order asks
 * the order manager whether payment is complete, and a canceled one hides the buttons. A tap on a
 * payment button asks the driver manager for the payment, may show a coin dialog, and on
 * confirmation opens another app or only rechecks the buttons. While the screen is resumed, a
 * service connector listens for payment messages about this same order and runs the same payment
 * request.
 */
package space.cymeria.cab.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import space.cymeria.cab.api.DriverAPI;
import space.cymeria.cab.model.DriverManager;
import space.cymeria.cab.model.OrderManager;
import space.cymeria.cab.model.entity.Order;
import space.cymeria.cab.model.entity.Payment;
import space.cymeria.cab.service.AppServiceAdapter;
import space.cymeria.cab.service.DriverService;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.CAppEnv;
import space.cymeria.clib.common.UICallback;

public class OrderDetailActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * Intent extra key under which the launching code must put a serializable Order, and the
     * bundle key read from payment messages sent by the service.
     */
    public static final String ORDER = "order";
    private Order mOrder = null;
    private TextView tvTitle;
    private TextView tvRideTime;
    private TextView tvStart;
    private TextView tvTarget;
    private TextView tvPrice;
    private TextView tvPass;
    private TextView tvContact;
    private View llPass;
    private View llPrice;
    private View llBtns;
    private View vPayed;
    /**
     * Rebuilt on every resume and stopped on every pause, so messages arrive only while the screen
     * is in the foreground.
     */
    private AppServiceAdapter mServiceConnector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new connector is made on each resume, replacing the one stopped in the last pause.
        initService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mServiceConnector != null) {
            mServiceConnector.stop();
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view's id is carried through the asynchronous request so the dialog's
        // confirm button can pick the matching action later.
        onGetPay(v.getId());
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvRideTime = (TextView) findViewById(R.id.tv_ride_time);
        tvStart = (TextView) findViewById(R.id.tv_start);

        llPass = findViewById(R.id.ll_pass);
        tvPass = (TextView) findViewById(R.id.tv_pass);
        tvTarget = (TextView) findViewById(R.id.tv_target);

        llPrice = findViewById(R.id.ll_price);
        tvPrice = (TextView) findViewById(R.id.tv_price);

        tvContact = (TextView) findViewById(R.id.tv_contact);

        llBtns = findViewById(R.id.ll_btns);
        vPayed = findViewById(R.id.iv_finish_payment);

        initViewEvents();
    }

    private void initViewEvents() {
        findViewById(R.id.btn_get_pay_by_alipay).setOnClickListener(this);
        findViewById(R.id.btn_get_pay_by_wechat).setOnClickListener(this);
        findViewById(R.id.btn_get_pay_by_cash).setOnClickListener(this);
    }

    private void initData() {
        // If the extra is missing, mOrder is null and the calls below throw, so every caller must
        // supply the order.
        mOrder = (Order)getIntent().getSerializableExtra(ORDER);

        if (mOrder.getRideTime() <= -1) {
            // call cab
            tvRideTime.setText(CAppEnv.getString(R.string.call_cab_now));
        } else {
            tvRideTime.setText(mOrder.getRideTimeInDateTime().toString());
        }
        tvStart.setText(mOrder.getStart());
        tvTarget.setText(mOrder.getTarget());

        String pass = mOrder.getPass();
        if (pass != null && pass.length() >= 1) {
            llPass.setVisibility(View.VISIBLE);
            tvPass.setText(pass);
        } else {
            llPass.setVisibility(View.GONE);
        }

        // The price row appears only for a positive price on a pedicab order; a price of 0 or any
        // other cab type hides it.
        float price = mOrder.getPrice();
        if (price > 0 && mOrder.getCabType() == DriverAPI.CAB_TYPE_PEDICAB) {
            llPrice.setVisibility(View.VISIBLE);
            tvPrice.setText(String.valueOf(price));
        } else {
            llPrice.setVisibility(View.GONE);
        }

        tvContact.setText(mOrder.getClientMobile());

        initButtons(mOrder.getState());
    }

    /**
     * Finished orders need a network check before the buttons can be shown or hidden; canceled
     * orders change the title and hide the buttons at once; any other state leaves the layout as
     * inflated.
     */
    private void initButtons(int state) {
        switch (state) {
            case Order.ORDER_STATE_FINISHED:
                initPayment();
                break;
            case Order.ORDER_STATE_CANCELED:
                tvTitle.setText(R.string.canceled);
                llBtns.setVisibility(View.GONE);
            default:
                break;
        }
    }

    private void initPayment() {
        if (mOrder.getState() == Order.ORDER_STATE_FINISHED) {
            // check if paid
            OrderManager.getManager().payment(this, mOrder.getId(),
                    new UICallback<Payment>() {
                        @Override
                        public void onFinished(Payment result) {
                            // Only a result with its finished flag set to 1 counts as paid; a null
                            // result or any other value shows the buttons again.
                            if (result != null && result.getIsFinished() == 1) {
                                llBtns.setVisibility(View.GONE);
                                vPayed.setVisibility(View.VISIBLE);
                            } else {
                                llBtns.setVisibility(View.VISIBLE);
                                vPayed.setVisibility(View.GONE);
                            }
                        }
                        @Override
                        public void onException(Exception e) {
                            processException(e);
                        }
                    }
            );
        }
    }

    /**
     * The progress dialog is hidden on every path of the callback, including errors, so it never
     * stays on screen.
     */
    private void onGetPay(final int vId) {
        showProgressDialog();
        DriverManager.getManager().getPay(this, mOrder.getId(), new UICallback<Payment>() {
            @Override
            public void onFinished(Payment result) {
                if (result != null) {
                    // A method value of 100 skips the coin dialog and only refreshes the buttons;
                    // any other method shows the dialog first.
                    if (result.getMethod() == 100) {
                        hideProgressDialog();
                        initButtons(mOrder.getState());
                    } else {
                        showMessageDialog(vId, result);
                        hideProgressDialog();
                    }
                } else {
                    hideProgressDialog();
                    // A null payment means nothing has been received for this order yet, so the
                    // driver is told and the buttons stay as they were.
                    Toast.makeText(OrderDetailActivity.this,
                            R.string.no_payment_from_client_yet,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            @Override
            public void onException(Exception e) {
                processException(e);
                hideProgressDialog();
            }
        });
    }

    private void showMessageDialog(final int vId, Payment result) {
        // Every letter n in the text is replaced with the coin count, and the action runs only if
        // the driver taps confirm.
        String msg = getString(R.string.u_got_n_coin);
        if (msg != null) {
            new AlertDialog.Builder(this)
                    .setMessage(msg.replace("n", String.valueOf(result.getCoin())))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onTrigger(vId);
                        }
                    })
                    .show();
        }
    }

    /**
     * An id that matches none of the three buttons does nothing; for example, a service-triggered
     * request passes the title view's id, so its dialog only closes.
     */
    private void onTrigger(int vId) {
        switch (vId) {
            case R.id.btn_get_pay_by_wechat:
                onWechat();
            break;
            case R.id.btn_get_pay_by_alipay:
                onAlipay();
            break;
            case R.id.btn_get_pay_by_cash:
                onCash();
            break;
            default:
            break;
        }
    }

    private void onWechat() {
        // The launch intent is null when that package is not installed, and then only a toast is
        // shown.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        if (intent != null) {
            initButtons(mOrder.getState());
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.no_wechat_on_device, Toast.LENGTH_LONG).show();
        }
    }

    private void onAlipay() {
        initButtons(mOrder.getState());
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone");
        if (intent != null) {
            initButtons(mOrder.getState());
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.no_alipay_on_device, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cash needs no other app, so confirming only rechecks whether the order is paid.
     */
    private void onCash() {
        initButtons(mOrder.getState());
    }




    private void initService() {
        mServiceConnector = new AppServiceConnector(getApplicationContext());
        mServiceConnector.start();
    }
    private class AppServiceConnector extends AppServiceAdapter {
        public AppServiceConnector(Context context) {
            super(context);
        }
        @Override
        public void handleMessageFromService(Message msg) {
            // Only payment messages whose order id equals this screen's order trigger a payment
            // check; other orders are ignored.
            if (msg.what == DriverService.PAYED) {
                Order orderRev = (Order) msg.getData().getSerializable(ORDER);
                // The id check uses equals, so the message's order object does not have to be the
                // same instance as this screen's order.
                if (orderRev != null && orderRev.getId().equals(mOrder.getId())) {
                    // The title id matches no button in onTrigger, so a pushed payment refreshes
                    // the buttons or shows the coin dialog but opens no app.
                    onGetPay(R.id.tv_title);
                }
            }
        }
        @Override
        public void onBound(Messenger messenger) {}
    }
}
