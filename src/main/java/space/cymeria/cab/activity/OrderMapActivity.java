/*
 * Shows a driver's map screen. It tracks the driver's position with the AMap location client,
 * fetches the orders that can be accepted near that position, and puts one marker per order at the
 * order's start point; tapping a marker opens GrabOrderActivity. The duty toggle reports the
 * working state to DriverManager, and a bound service pushes new or changed orders through
 * AppServiceConnector. The flag doSetAcceptable marks a pending fetch, which initAcceptableOrder
 * runs only once a location is known. Newly fetched or pushed orders go into animMarker, whose
 * icons a one-second timer swaps, while the other markers stay in uiMarker with a fixed icon.
 */
package space.cymeria.cab.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import space.cymeria.cab.exception.AppException;
import space.cymeria.cab.exception.AuthExpiredException;
import space.cymeria.cab.exception.RemoteException;
import space.cymeria.cab.model.AnnouncementManager;
import space.cymeria.cab.model.DriverManager;
import space.cymeria.cab.model.OrderManager;
import space.cymeria.cab.model.UserManager;
import space.cymeria.cab.model.entity.DriverInfo;
import space.cymeria.cab.model.entity.Order;
import space.cymeria.cab.model.entity.UserSelf;
import space.cymeria.cab.service.AppServiceAdapter;
import space.cymeria.cab.service.DriverService;
import space.cymeria.cab.util.AMapUtil;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.CAppEnv;
import space.cymeria.clib.common.Task;
import space.cymeria.clib.common.UICallback;

public class OrderMapActivity extends AppBaseActivity implements RadioGroup
        .OnCheckedChangeListener, View.OnClickListener, AMapLocationListener,
        LocationSource, AMap.OnMarkerClickListener {
    /**
     * Boolean intent extra key; when it is true, onCreate opens MyOrdersActivity straight away
     * through checkBoundMyOrders.
     */
    public static final String BOUND_MY_ORDER = "my_order";

    private ImageView ivDriverAvatar = null;
    private TextView tvDriverName = null;
    private TextView tvDriverMobile = null;
    private TextView tvDriverRating = null;
    private TextView tvDriverCabNumber = null;
    private MapView mvMap = null;
    private View llInfo = null;
    private View btnLogin = null;
    private TextView tvCoin = null;
    private RadioGroup rgDuty = null;

    private AppServiceAdapter mServiceConnector = null;

    private AMapLocationClient mAMapLocationClient = null;
    /**
     * Last successful location fix. It stays null until the first fix arrives, and every order
     * fetch and every recentering waits on it.
     */
    private AMapLocation mLocation = null;
    /**
     * Listener the map hands over in activate(). Each successful fix is forwarded to it so the
     * map's own location layer moves.
     */
    private OnLocationChangedListener mMyLocationChangedListener = null;

    /**
     * Order markers drawn with the fixed first icon. The timer never touches them.
     */
    private ArrayList<Marker> uiMarker = new ArrayList<>();
    /**
     * Order markers whose icon the timer flips every second. They are moved to uiMarker by
     * turnAllOrderAnimOff when a newer pushed order arrives.
     */
    private ArrayList<Marker> animMarker = new ArrayList<>();

    //为了对付在第一次时位置还没有获取，导致查询不准确的问题
    private boolean doSetAcceptable = false;
    /**
     * Once true, later fetches pass allNew as false, so their markers land in uiMarker and are not
     * animated or handed to readOrder.
     */
    private boolean doneSetAcceptable = false;

    //动画定时器
    private CountDownTimer mTimer = null;
    /**
     * The two marker icons the timer alternates between. mBM1 is also the look of a marker that is
     * not animated.
     */
    private BitmapDescriptor mBM1 = null;
    private BitmapDescriptor mBM2 = null;
    /**
     * Phase of the blink: true means the animated markers currently show mBM2.
     */
    private boolean isOn = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_map_header);

        // The map view must be created here with the saved bundle before any other MapView
        // lifecycle call is made on it.
        initViews(savedInstanceState);
        // The timer starts once per activity instance and runs until onDestroy cancels it, even
        // while the activity is paused.
        startMarkerAnimTimer();
        checkBoundMyOrders();
        checkNewAnnounce();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Order matters less here than pairing: each start in onResume has a matching stop in
        // onPause, so location and service are only active while the screen is visible.
        mvMap.onResume();
        initHeaderData();
        initService();
        initMapData();

        // Runs a fetch only if one is pending and a location is already known; otherwise the next
        // successful fix calls it again.
        initAcceptableOrder();
    }


    @Override
    protected void onPause() {
        super.onPause();

        mvMap.onPause();
        if (mAMapLocationClient != null)
            mAMapLocationClient.stopLocation();
        
        // Leaving while on duty makes the next resume refetch. Because doneSetAcceptable is now
        // true, that refetch shows its orders with the static icon instead of blinking them.
        if(rgDuty.getCheckedRadioButtonId() == R.id.rb_on_duty){
            doneSetAcceptable = true;
            doSetAcceptable = true;
        }

        // A new connector is created on every resume, so each one is stopped here to keep them
        // from piling up.
        if (mServiceConnector != null)
            mServiceConnector.stop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_login:
                onLogin();
                break;
            case R.id.btn_my_order:
                onMyOrder();
                break;
            case R.id.ll_info:
                onInfo();
                break;
            case R.id.ib_see_mine:
                onMine();
                break;
            default:
                break;
        }
    }

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopMarkerAnimTimer();
        mvMap.onDestroy();
        if (mAMapLocationClient != null)
            mAMapLocationClient.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mvMap.onSaveInstanceState(outState);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only markers made by addMapOrderMarker carry an Order object, so a tap on any other
        // marker is swallowed without action.
        Object o = marker.getObject();
        if(o != null){
            // The tapped marker is taken off the map before the grab screen opens, though it stays
            // in its list until the next replace or clear.
            marker.remove();
            onOrderClicked((Order)o);
        }

        // Returning true reports the click as handled, so the map does not run its default
        // marker-click behaviour.
        return true;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // Failed fixes are dropped, leaving mLocation at the last good position or null.
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                // 定位成功回调信息，设置相关消息
                mLocation = aMapLocation;
                if (mMyLocationChangedListener != null)
                    mMyLocationChangedListener.onLocationChanged(aMapLocation);
                // This is what runs a fetch that was requested before any location was known.
                initAcceptableOrder();
            }
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mMyLocationChangedListener = onLocationChangedListener;
    }

    /**
     * Left empty: location updates are started and stopped by the activity lifecycle rather than
     * by the map.
     */
    @Override
    public void deactivate() {

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Fires only for the user's changes, because initHeaderData attaches this listener after
        // it has set the stored state.
        setWorking(i == R.id.rb_on_duty);
    }

    private void setWorking(final boolean working){
        // The dialog is hidden in both callbacks. On failure the toggle keeps its new position
        // even though the server did not accept it.
        showProgressDialog();

        DriverManager.getManager().setOnWorking(
                this,
                working,
                new UICallback() {
                    @Override
                    public void onFinished(Object o) {
                        hideProgressDialog();
                        Toast.makeText(OrderMapActivity.this,
                                R.string.success, Toast.LENGTH_LONG).show();
                        afterSettingWorking(working);
                    }

                    @Override
                    public void onException(Exception e) {
                        hideProgressDialog();
                        processException(e);
                    }
                }
        );
    }

    private void afterSettingWorking(boolean working){
        if (working){
            // Setting the flag first lets initAcceptableOrder start a fetch, or defer it until the
            // first fix.
            doSetAcceptable = true;
            initAcceptableOrder();

        }else {
            // Going off duty removes every order marker from the map and empties both lists, so no
            // stale orders stay tappable.
            if (uiMarker != null){
                for (Marker marker : uiMarker){
                    marker.remove();
                }
                uiMarker.clear();
            }

            if (animMarker != null){
                for (Marker marker : animMarker){
                    marker.remove();
                }
                animMarker.clear();
            }
        }
    }

    private void initAcceptableOrder(){
        if (doSetAcceptable && mLocation != null){
            // The flag is cleared before the request goes out, so callers that fire while it is in
            // flight do not start a second fetch.
            doSetAcceptable = false;
            OrderManager.getManager().acceptableOrders(
                    this, mLocation.getLatitude(), mLocation.getLongitude(),
                    null,
                    new UICallback<ArrayList<Order>>() {
                        @Override
                        public void onFinished(ArrayList<Order> orderItems) {
                            // The first fetch of this activity passes allNew as true, so its
                            // markers blink and its orders go to readOrder. After a pause while on
                            // duty it passes false.
                            replaceMapOrderMarkers(orderItems,
                                    !doneSetAcceptable);
                            hideProgressDialog();
                        }

                        @Override
                        public void onException(Exception e) {
                            processException(e);
                            hideProgressDialog();
                        }
                    }
            );
        }else {
            // The progress dialog shown by initHeaderData or initMapData is dismissed here even
            // when no fetch is due, so it does not stay on screen waiting for a request that never
            // starts.
            hideProgressDialog();
        }
    }

    private void initViews(Bundle bundle){
        ivDriverAvatar = (ImageView) findViewById(R.id.iv_driver_avatar);
        tvDriverName = (TextView) findViewById(R.id.tv_driver_name);
        tvDriverMobile = (TextView) findViewById(R.id.tv_driver_mobile);
        tvDriverRating = (TextView) findViewById(R.id.tv_driver_rating);
        tvDriverCabNumber =
                (TextView) findViewById(R.id.tv_driver_cab_number);

        llInfo = findViewById(R.id.ll_info);
        btnLogin = findViewById(R.id.btn_login);
        tvCoin = (TextView) findViewById(R.id.tv_coin);

        rgDuty = (RadioGroup) findViewById(R.id.rg_duty);


        mvMap = (MapView) findViewById(R.id.mv_map);
        mvMap.onCreate(bundle);

        AMap map = mvMap.getMap();
        // Registering this activity as the location source makes the map call activate() and take
        // its position updates from onLocationChanged.
        map.setLocationSource(this);// 设置定位监听
        map.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        map.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        map.moveCamera(CameraUpdateFactory.zoomTo(14.0f));
        map.getUiSettings().setCompassEnabled(true);
        // This later call leaves the built-in location button hidden; the ib_see_mine button
        // recenters through onMine instead.
        map.getUiSettings().setMyLocationButtonEnabled(false);

        MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类

        // Replaces the map's default position dot with the app's own drawable.
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.
                fromResource(R.drawable.ic_my_loc));//设置小蓝点的图标

        map.setMyLocationStyle(myLocationStyle);


        initViewEvents();
    }

    private void initHeaderData(){
        try {
            // getUserSelf throws AppException when there is no usable user. The catch below then
            // hides the driver views and shows the login button.
            UserSelf self = UserManager.getUserManager().getUserSelf(this);
            llInfo.setVisibility(View.VISIBLE);
            rgDuty.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);

            // The stored working state is read from the server before the toggle gets its
            // listener.
            showProgressDialog();
            DriverManager.getManager().isWorking(
                    this,
                    new UICallback<Boolean>() {
                        @Override
                        public void onFinished(Boolean b) {
                            if (b){
                                rgDuty.check(R.id.rb_on_duty);
                                // The driver is already on duty, so a fetch is requested; it runs
                                // now or on the first fix.
                                doSetAcceptable = true;
                                initAcceptableOrder();
                            }else {
                                doSetAcceptable = false;
                                rgDuty.check(R.id.rb_off_duty);
                            }
                            // The listener is attached only after the stored duty state has been
                            // applied with check(). That way the programmatic check does not call
                            // setWorking and send the same state back to the server. It is also
                            // attached on failure, so the toggle still works.
                            rgDuty.setOnCheckedChangeListener(OrderMapActivity.this);
                            hideProgressDialog();
                        }

                        @Override
                        public void onException(Exception e) {
                            rgDuty.setOnCheckedChangeListener(OrderMapActivity.this);
                            hideProgressDialog();
                    }
                    }
            );

            DriverInfo driver = self.getDriverInfo();
            if (driver != null){

                String url = driver.getAvatar();
                // A null or empty avatar URL falls back to the bundled default picture instead of
                // asking ImageLoader to load nothing.
                if (url == null || url.length() < 1) {
                    ivDriverAvatar
                            .setImageResource(R.drawable.ic_def_avatar);
                } else {
                    ImageLoader.getInstance().displayImage(
                            url, ivDriverAvatar);
                }

                tvDriverName.setText(driver.getName());
                tvDriverMobile.setText(driver.getPhoneNum());
                tvDriverCabNumber.setText(driver.getCabNum());

                // The rating is requested with the logged-in user's id, and errors go through
                // processException like other failures.
                DriverManager.getManager().getRating(
                        self.getUser().getId(),
                        new UICallback<Float>() {
                            @Override
                            public void onFinished(Float aFloat) {
                                // The rating takes the place of the label's "score", with one
                                // decimal, so 4.56 is shown as 4.6.
                                tvDriverRating.setText(
                                        CAppEnv.getString(R.string.score_).replace("score",
                                                String.format("%.1f", aFloat)));
                            }

                            @Override
                            public void onException(Exception e) {
                                processException(e);
                            }
                        }
                );
            }
        } catch (AppException e) {
            llInfo.setVisibility(View.GONE);
            rgDuty.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
        }

        // The coin count is requested whether or not the user is logged in, which is why
        // auth-expiry errors are dropped silently below.
        UserManager.getUserManager().coin(this, new UICallback<Integer>() {
            @Override
            public void onFinished(Integer o) {
                // Every letter n in the coin_num text is replaced by the count, so a count of 12
                // puts 12 in each of those places.
                tvCoin.setText(getString(R.string.coin_num).replace("n", String.valueOf(o)));
            }

            @Override
            public void onException(Exception e) {
                // An expired session or a RemoteException with code 104 is ignored here. All other
                // errors go to processException.
                if (e instanceof AuthExpiredException ||
                        (e instanceof RemoteException &&
                                ((RemoteException)e).getErrCode() == 104)){return;}

                processException(e);
            }
        });
    }

    private void initViewEvents(){
        findViewById(R.id.btn_my_order).setOnClickListener(this);
        findViewById(R.id.ib_see_mine).setOnClickListener(this);
        llInfo.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        // Marker taps are routed to onMarkerClick, which reads the Order stored on each marker.
        mvMap.getMap().setOnMarkerClickListener(this);
    }

    private void initMapData(){
        showProgressDialog();
        // The client is built only once and reused across resumes; startLocation and the
        // stopLocation in onPause switch it on and off. It is released in onDestroy.
        if (mAMapLocationClient == null)
            mAMapLocationClient = AMapUtil.newClient(
                    getApplicationContext(), this, 30000L);
        mAMapLocationClient.startLocation();
    }

    private void initService(){
        mServiceConnector = new AppServiceConnector(getApplicationContext());
        mServiceConnector.start();
    }

    private void checkBoundMyOrders(){
        if (getIntent().getBooleanExtra(BOUND_MY_ORDER, false)){
            onMyOrder();
        }
    }

    private void onMyOrder() {
        Intent intent = new Intent(this, MyOrdersActivity.class);
        startActivity(intent);
    }

    private void onLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void onInfo() {
        Intent intent = new Intent(this, PersonalActivity.class);
        startActivity(intent);
    }

    private void onMine() {
        // Without a fix there is nowhere to move to, so the user is asked to wait instead.
        if(mLocation != null){
            // Recenters on the last fix at the same 14 zoom level that initViews sets.
            CameraUpdate cu = CameraUpdateFactory.newCameraPosition(
                    CameraPosition.builder()
                            .zoom(14.0f)
                            .target(
                            new LatLng(
                                    mLocation.getLatitude(),
                                    mLocation.getLongitude()))
                            .build()
            );
            mvMap.getMap().moveCamera(cu);
        }else{
            Toast.makeText(this,
                    R.string.locating_please_waite, Toast.LENGTH_LONG).show();
        }
    }

    /**
     *
     * @param order
     * @param allNew 是否全部是新订单
     */
    private void addMapOrderMarker(Order order, boolean allNew){
        MarkerOptions options = new MarkerOptions();
        // The marker sits at the order's start coordinates. The anchor 0.5, 1.0 puts the bottom
        // centre of the icon, its tip, on that point.
        options.position(new LatLng(order.getStartLat(), order.getStartLng()));
        options.draggable(false);
        options.anchor(0.5f, 1.0f);
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_client_1));
        Marker marker = mvMap.getMap().addMarker(options);
        // The order is stored on the marker so onMarkerClick can open it later without a lookup.
        marker.setObject(order);

        // allNew decides whether the timer will blink this marker (animMarker) or leave it static
        // (uiMarker).
        if (allNew){
            animMarker.add(marker);
        }else {
            uiMarker.add(marker);
        }

    }

    /**
     * 新订单的地图上在真正有效
     */
    private void replaceMapOrderMarkers(final List<Order> orders, boolean allNew){
        // Every existing order marker is removed before the new list is drawn, so the map shows
        // exactly the orders of the latest fetch.
        for (Marker marker : uiMarker){
            marker.remove();
        }

        for (Marker marker : animMarker){
            marker.remove();
        }

        uiMarker.clear();
        animMarker.clear();

        for (Order order : orders){
            addMapOrderMarker(order, allNew);
        }

        if (allNew){
            // readOrder runs in a background Task with the driver's position and each order. It is
            // skipped entirely when no fix is known.
            new Task(null){
                @Override
                protected Object onBackground(Object... objects) throws Exception {
                    if (mLocation != null) {
                        LatLng ll = new LatLng(
                                mLocation.getLatitude(),
                                mLocation.getLongitude());

                        for (Order order : orders) {
                            OrderManager.getManager().readOrder(ll, order);
                        }
                    }

                    return null;
                }

                @Override
                protected void onFinished(Object o) {

                }
            }.execute();
        }
    }

    private void onOrderClicked(Order order){
        Intent intent = new Intent(this, GrabOrderActivity.class);
        intent.putExtra(GrabOrderActivity.ORDER, order);
        startActivity(intent);
    }

    private void turnAllOrderAnimOff(){
        // Demotes every blinking marker to a static one, so after a push only the newest order
        // blinks.
        for(Marker marker : animMarker)
        {
            marker.setIcon(BitmapDescriptorFactory.fromResource( R.drawable.ic_map_client_1));
            uiMarker.add(marker);
        }

        animMarker.clear();
    }

    private void startMarkerAnimTimer(){
        mBM1 = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_map_client_1);

        mBM2 = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_map_client_2);

        if (mTimer == null){
            // Integer.MAX_VALUE milliseconds is about 24.8 days, so with 1000 ms ticks the timer
            // keeps firing every second for the whole life of the activity.
            mTimer = new CountDownTimer(Integer.MAX_VALUE, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Each tick flips isOn and sets all animated markers to the matching icon,
                    // giving a one-second blink.
                    if (isOn) {
                        isOn = false;
                        for(Marker marker : animMarker)
                        {
                            marker.setIcon(mBM1);
                        }
                    } else {
                        isOn = true;
                        for(Marker marker : animMarker)
                        {
                            marker.setIcon(mBM2);
                        }
                    }
                }

                @Override
                public void onFinish() {}
            };
        }

        mTimer.start();
    }

    private void stopMarkerAnimTimer(){
        // Cancelling in onDestroy stops ticks from reaching markers after the map view has been
        // destroyed.
        if (mTimer != null){
            mTimer.cancel();
        }
    }

    private void checkNewAnnounce(){
        AnnouncementManager.getManager().forNewAnnouncement(
                this, new UICallback<String>() {
                    @Override
                    public void onFinished(String s) {
                        // A null result means no announcement is due; errors are also ignored, so
                        // a failed check shows nothing.
                        if(s != null)
                            showNewAnnounce(s);
                    }

                    @Override
                    public void onException(Exception e) {
                    }
                }
        );
    }

    private void showNewAnnounce(String text){
        View view = LayoutInflater.from(this).inflate(
                R.layout.view_ann_pane, null);

        final Dialog alertDialog = new Dialog(this);
        alertDialog.setContentView(view);
        // A transparent window background lets the view_ann_pane layout supply its own look.
        alertDialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // The size is set after show() by copying the current window attributes and only widening
        // them to match parent, so the other window settings are kept.
        WindowManager.LayoutParams lParams =
                new WindowManager.LayoutParams();
        lParams.copyFrom(alertDialog.getWindow().getAttributes());
        lParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        lParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        alertDialog.getWindow().setAttributes(lParams);

        ((TextView) view.findViewById(R.id.tv_ann)).setText(text);

        view.findViewById(R.id.btn_confirm)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The confirm button only dismisses the dialog; nothing is recorded about
                        // the announcement here.
                        alertDialog.dismiss();
                    }
                });
    }

    private class AppServiceConnector extends AppServiceAdapter {
        public AppServiceConnector(Context context) {
            super(context);
        }

        @Override
        public void handleMessageFromService(Message msg) {
            // A new order pushed by the service
            if (msg.what == DriverService.NEW_ORDER) {
                // The message carries the pushed order under the key "order".
                final Order orderRev = (Order) msg.getData().getSerializable("order");
                // Orders that acceptableShowedAlready reports as already shown are skipped, which
                // keeps the same order from getting a second marker.
                if (orderRev != null) {
                    if (!OrderManager.getManager().acceptableShowedAlready(orderRev)){
                        // The earlier blinking markers become static before the new one is added
                        // as animated.
                        turnAllOrderAnimOff();
                        addMapOrderMarker(orderRev, true);
                        // Without a fix, the pushed order is drawn but not passed to readOrder.
                        if (mLocation != null)
                            OrderManager.getManager().readOrder(
                                    new LatLng(
                                            mLocation.getLatitude(),
                                            mLocation.getLongitude()),
                                    orderRev
                            );
                    }
                }
            // An order was changed or cancelled
            } else if (msg.what == DriverService.CHANGE_ORDER) {
                // After a change, a refetch happens only while the toggle shows on duty.
                if (rgDuty.getCheckedRadioButtonId() == R.id.rb_on_duty) {
                    doSetAcceptable = true;
                    initAcceptableOrder();
                }
            }
        }

        @Override
        public void onBound(Messenger msng) {
            // These defaults are never sent, because every failure path below returns before the
            // messages are built.
            String token = null;
            int cabType = -1;
            try {
                token = UserManager.getUserManager()
                        .getUserSelf(OrderMapActivity.this).getToken();
                cabType = UserManager.getUserManager().getUserSelf(
                        OrderMapActivity.this
                ).getDriverInfo().getType();
            } catch (AppException e) {
                // Same silent cases as the coin request: an expired session or code 104 ends the
                // binding setup without an error message.
                if (e instanceof AuthExpiredException ||
                        (e instanceof RemoteException &&
                                ((RemoteException)e).getErrCode() == 104)){return;}

                processException(e);
                return;
            }

            // One bundle carrying both "token" and "cab_type" is attached to both messages.
            Bundle bundle = new Bundle();
            bundle.putString("token", token);
            bundle.putInt("cab_type", cabType);

            Message msgToken = Message.obtain();
            msgToken.what = DriverService.RESET_TOKEN;
            msgToken.setData(bundle);

            Message msgCabType = Message.obtain();
            msgCabType.what = DriverService.RESET_CABTYPE;
            msgCabType.setData(bundle);

            try {
                // The cab type is sent before the token. A failure to send is swallowed, so the
                // service simply stays without these values.
                msng.send(msgCabType);
                msng.send(msgToken);
            } catch (android.os.RemoteException e) {
            }
        }
    }
}
