/*
 * Shows one incoming order passed in the intent and lets the driver accept it within a countdown.
 * onCreate reads the order, fills in the fields, and starts two async lookups: the requester's
 * nickname and an estimate notice. Tapping grab calls the order manager's accept method; an
 * immediate ride then opens navigation, while a booked ride is announced by toast and speech.
 * While the screen is resumed, it connects to the driver service, sends it the current token and
 * cab type, and listens for order changes that replace mOrder and redraw the screen.
 */
package space.cymeria.cab.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import space.cymeria.cab.api.DriverAPI;
import space.cymeria.cab.exception.AppException;
import space.cymeria.cab.exception.AuthExpiredException;
import space.cymeria.cab.exception.RemoteException;
import space.cymeria.cab.model.OrderManager;
import space.cymeria.cab.model.UserManager;
import space.cymeria.cab.model.entity.Order;
import space.cymeria.cab.model.entity.User;
import space.cymeria.cab.service.AppServiceAdapter;
import space.cymeria.cab.service.DriverService;
import space.cymeria.cab.util.TTSUtil;
import space.cymeria.cab.view.GrabOrderButton2;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.CAppEnv;
import space.cymeria.clib.common.UICallback;

/**
 * 简介:订单抢单界面
 */
public class GrabOrderActivity extends AppBaseActivity{

    private Order mOrder = null;
    /**
     * Intent extra key; its value must be a serializable Order, which is read once in
     * initBaseData.
     */
    public static final String ORDER = "order";

    private TextView tvRideTime = null;
    private TextView tvStart = null;
    private View llPass = null;
    private TextView tvPass = null;
    private TextView tvTarget = null;
    private View llPrice = null;
    private TextView tvPrice = null;
    private TextView tvContact = null;
    private View llNotice = null;
    private TextView tvNotice = null;
    private GrabOrderButton2 btnGrab = null;

    /**
     * Created again on every resume and stopped on every pause, so a connection exists only while
     * the screen is in the foreground.
     */
    private AppServiceConnector mServiceConnector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grab_order);

        initViews();
        initBaseData();
        // Order matters here: initViews sets the view fields and initBaseData sets mOrder, and
        // initData reads both.
        initData();
        initViewEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initServiceConnection();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mServiceConnector != null)
            mServiceConnector.stop();
    }

    private void initViews(){
        tvRideTime = (TextView)findViewById(R.id.tv_ride_time);
        tvStart = (TextView)findViewById(R.id.tv_start);
        llPass = (View)findViewById(R.id.ll_pass);
        tvPass = (TextView)findViewById(R.id.tv_pass);
        tvTarget = (TextView)findViewById(R.id.tv_target);
        llPrice = (View)findViewById(R.id.ll_price);
        tvPrice = (TextView)findViewById(R.id.tv_price);
        tvContact = (TextView)findViewById(R.id.tv_contact);
        llNotice = (View)findViewById(R.id.ll_notice);
        tvNotice = (TextView)findViewById(R.id.tv_notice);

        btnGrab = (GrabOrderButton2)findViewById(R.id.btn_grab_order);
        // The button asks this interface for the length of its countdown, and onGetView starts the
        // countdown, so the interface must be set first.
        btnGrab.setGrabOrderInterface(new GrabOrderButton2.GrabOrderInterface() {
            @Override
            public int getLeftSeconds() {
                // 倒计时秒数 硬编码
                return 5;
            }
        });
        btnGrab.onGetView(); // 调用该用来开始倒计时
    }


    private void initBaseData(){
        mOrder = (Order)getIntent().getSerializableExtra(ORDER);
    }

    private void initData(){
        // A ride time of -1 or less marks an immediate call, which is shown as a fixed label
        // instead of a date; onOrderItemGrabbed uses the same test to choose what happens after
        // accepting.
        if (mOrder.getRideTime() <= -1){
            tvRideTime.setText(CAppEnv.getString(R.string.call_cab_now));
        }else{
            tvRideTime.setText(mOrder.getRideTimeInDateTime().toString());
        }

        tvStart.setText(mOrder.getStart());

        tvTarget.setText(mOrder.getTarget());

        String pass = mOrder.getPass();
        // A null or empty pass-through value hides the whole pass row.
        if (pass == null || pass.length() < 1){
            llPass.setVisibility(View.GONE);
        }else {
            llPass.setVisibility(View.VISIBLE);
            tvPass.setText(pass);
        }

        float price = mOrder.getPrice();
        // The price is shown only when it is positive and the cab type is pedicab. For example,
        // 12.5 on a pedicab shows "12.5", while 12.5 on any other type, or a price of 0, hides the
        // row.
        if (price > 0){
            if (mOrder.getCabType() == DriverAPI.CAB_TYPE_PEDICAB){
                llPrice.setVisibility(View.VISIBLE);
                tvPrice.setText(String.valueOf(price));
            }else{
                llPrice.setVisibility(View.GONE);
            }
        }else{
            llPrice.setVisibility(View.GONE);
        }

        // The nickname arrives asynchronously; a null user hides the contact row instead of
        // leaving it blank.
        UserManager.getUserManager().profile(this, mOrder.getRequesterId(), new UICallback<User>() {
            @Override
            public void onFinished(User result) {
                if (result != null){
                    tvContact.setText(result.getNickName());
                }else{
                    findViewById(R.id.ll_contact).setVisibility(View.GONE);
                }
            }

            @Override
            public void onException(Exception e) {
                processException(e);
            }
        });

        // initData runs again after a price change, so both branches set the notice row's
        // visibility explicitly; a null estimate hides the row.
        OrderManager.getManager().getOrderEstimate(mOrder, new UICallback<String>() {
            @Override
            public void onFinished(String result) {
                if (result != null){
                    llNotice.setVisibility(View.VISIBLE);
                    tvNotice.setText(result);
                }else{
                    llNotice.setVisibility(View.GONE);
                }
            }

            @Override
            public void onException(Exception e) {
                processException(e);
            }
        });
    }

    private void initViewEvents(){
        btnGrab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOrderItemGrabbed();
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                // The fade-out is applied after onBackPressed so that cancelling looks the same as
                // the close after a successful grab.
                overridePendingTransition(0,android.R.anim.fade_out);
            }
        });
    }

    public void onOrderItemGrabbed() {
        showProgressDialog();
        OrderManager.getManager().accept(this, mOrder.getId(), new UICallback<Void>() {
            @Override
            public void onFinished(Void result) {
                hideProgressDialog();
                // The state is set locally before the order is handed to navigation, so the next
                // screen receives it as accepted.
                mOrder.setState(Order.ORDER_STATE_ACCEPTED);

                if (mOrder.getRideTime() <= -1){
                    // goto Navigate.
                    Intent intent = new Intent(GrabOrderActivity.this, NavigationActivity.class);
                    intent.putExtra(NavigationActivity.ORDER, mOrder);
                    startActivity(intent);
                }else{
                    Toast.makeText(GrabOrderActivity.this, R.string.grabed_order, Toast.LENGTH_LONG).show();
                    TTSUtil.getUtil().playText(getString(R.string.grabed_order));
                }
                // The screen finishes in both branches; for an immediate ride, navigation is
                // started first so it takes over.
                finish();
                GrabOrderActivity.this.overridePendingTransition(0,android.R.anim.fade_out);
            }
            @Override
            public void onException(Exception e) {
                hideProgressDialog();
                processException(e);
            }
        });
    }

    private void initServiceConnection(){
        mServiceConnector = new AppServiceConnector(getApplicationContext());
        mServiceConnector.start();
    }

    private class AppServiceConnector extends AppServiceAdapter{
        public AppServiceConnector(Context context){
            super(context);
        }

        @Override
        public void handleMessageFromService(Message msg) {
            // price of an order changed
            if (msg.what == DriverService.CHANGE_ORDER){
                // Only a change to the order on screen is applied; changes to other orders, or a
                // missing order, are ignored.
                Order orderRev = (Order)msg.getData().getSerializable("order");
                if (orderRev != null && mOrder.getId().equals(orderRev.getId())){
                    // Every letter "n" in the string resource is replaced by the new price rounded
                    // to one decimal; for example, 8.46 is spoken as "8.5".
                    TTSUtil.getUtil().playText(getString(R.string.price_change_as_n).replace("n", String.format("%.1f", orderRev.getPrice())));
                    // Replacing mOrder and running initData again redraws every field and fetches
                    // the nickname and estimate again.
                    mOrder = orderRev;
                    initData();
                }
            }
        }

        @Override
        public void onBound(Messenger msng) {
            String token = null;
            int cabType = 0;
            try{
                // getUserSelf is called once for each value, and either call can throw an
                // AppException that ends the handshake before anything is sent.
                token = UserManager.getUserManager().getUserSelf(GrabOrderActivity.this).getToken();
                cabType = UserManager.getUserManager().getUserSelf(GrabOrderActivity.this).getDriverInfo().getType();
            }catch(AppException e){
                // An expired session, whether it arrives as AuthExpiredException or as remote code
                // 104, ends the handshake silently; other errors go to the shared handler.
                if (e instanceof AuthExpiredException || (e instanceof  RemoteException && ((RemoteException)e).getErrCode() == 104)){

                }else{
                    processException(e);
                }
                return;
            }

            // Both messages share this one bundle, so each carries both the token and the cab
            // type.
            Bundle bundle = new Bundle();
            bundle.putString("token", token);
            bundle.putInt("cab_type", cabType);

            // update token
            Message msgToken = Message.obtain();
            // This message updates the token in the service.
            msgToken.what = DriverService.RESET_TOKEN;
            msgToken.setData(bundle);

            // update cab type
            Message msgCabType = Message.obtain();
            // This message updates the cab type in the service.
            msgCabType.what = DriverService.RESET_CABTYPE;
            msgCabType.setData(bundle);

            try {
                // The cab type is sent before the token; a RemoteException is swallowed, and a
                // failure on the first send skips the second.
                msng.send(msgCabType);
                msng.send(msgToken);
            } catch (android.os.RemoteException e) {
            }
        }
    }
}
