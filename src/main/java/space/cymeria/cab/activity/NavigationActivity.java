/*
 * Runs a cab driver's navigation screen for one order. It reads the order from the launching
 * intent, shows its details and the buttons its state allows, and sets up the navigation view. On
 * every resume it binds a service connector and starts location fixes; the first successful fix
 * calls calculateRoute, which speaks a message and asks the navigator for a drive route, and
 * NaviListener starts guidance when that route succeeds. The pick-up, finish and cancel actions
 * report to the server through OrderManager, then reroute, open the order details or close the
 * screen. mOrder, naviMessage and locInited are the state shared by these paths, and all of them
 * rely on onCreate having set mOrder and mAMapNavi first.
 */
package space.cymeria.cab.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.autonavi.tbt.TrafficFacilityInfo;

import java.util.ArrayList;

import space.cymeria.cab.api.DriverAPI;
import space.cymeria.cab.model.OrderManager;
import space.cymeria.cab.model.UserManager;
import space.cymeria.cab.model.entity.Order;
import space.cymeria.cab.model.entity.User;
import space.cymeria.cab.service.AppServiceAdapter;
import space.cymeria.cab.service.DriverService;
import space.cymeria.cab.util.AMapUtil;
import space.cymeria.cab.util.TTSUtil;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.CAppEnv;
import space.cymeria.clib.common.UICallback;
import space.cymeria.clib.util.CSystem;

/**
 * The activity is its own click handler, navigation-view listener and location listener;
 * initViewEvents, prepareNavi and startLocating register it in each of these roles.
 */
public class NavigationActivity extends AppBaseActivity
        implements View.OnClickListener, AMapNaviViewListener, AMapLocationListener {
    /**
     * This one key is used three ways: for the order extra that starts this screen, for the extra
     * handed to OrderDetailActivity, and for the bundle key in service messages.
     */
    public static final String ORDER = "order";

    /**
     * Set in prepareNavi and then used by calculateRoute and NaviListener, so any route request
     * must come after onCreate.
     */
    private AMapNavi mAMapNavi = null;
    private NaviListener mNaviListener = null;
    private AMapNaviView mAMapNaviView = null;
    /**
     * Created on the first startLocating and reused on later resumes; onPause only stops it and
     * onDestroy releases it.
     */
    private AMapLocationClient mLocationClient = null;
    /**
     * Holds the last successful fix. While it is null, calculateRoute speaks a warning instead of
     * asking for a route.
     */
    private AMapLocation mAMapLocation = null;
    private TextView tvRideTime;
    private TextView tvStart;
    private View llPass;
    private TextView tvPass;
    private TextView tvTarget;
    private View llPrice;
    private TextView tvPrice;
    private TextView tvContact;
    private View btnPickUp;
    private View btnFinishOrder;
    private View ibCall;
    private View btnCancelOrder;

    private Order mOrder = null;
    /**
     * Built in calculateRoute and spoken there, then spoken again after the ready text in
     * onCalculateRouteSuccess, which clears it so a later success does not repeat an old message.
     */
    private String naviMessage = "";

    /**
     * Set by the first successful fix only. Any later route, such as the one after pick-up, has to
     * be requested explicitly.
     */
    private boolean locInited = false;
    private TTSUtil mTTSUtil = TTSUtil.getUtil();
    private View llOpt = null;
    /**
     * A new adapter is made on each resume and stopped on each pause.
     */
    private AppServiceAdapter mServiceConnector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        // initViews has to run before initData, because initData and initButtons write to the view
        // fields it fills; prepareNavi sets mAMapNavi before onResume can start locating.
        initViews();
        prepareNavi(savedInstanceState);
        initData();
    }

    //生命周期管理方法
    @Override
    protected void onResume() {
        super.onResume();
        // Because the connector lives only between resume and pause, a client's cancel message
        // reaches this screen only while it is in the foreground.
        initService();
        // Locating restarts on every resume, but the route is only calculated on the first good
        // fix, because locInited is never reset.
        startLocating();
        if (mAMapNaviView != null) {
            mAMapNaviView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with initService, so there is never more than one running connector from this
        // screen.
        uninitService();
        if (mAMapNaviView != null) {
            mAMapNaviView.onPause();
        }
        if (mLocationClient != null) {
            // Stopping the fixes while hidden keeps the client alive, and startLocating restarts
            // that same client on resume.
            mLocationClient.stopLocation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAMapNaviView != null) {
            mAMapNaviView.onDestroy();
        }
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        // The navigator is one for the process: this screen's guidance stops and its listener goes.
        if (mAMapNavi != null) {
            mAMapNavi.stopNavi();
            mAMapNavi.removeAMapNaviListener(mNaviListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAMapNaviView != null) {
            // The saved bundle comes back through onCreate to prepareNavi, which hands it to the
            // map view's onCreate.
            mAMapNaviView.onSaveInstanceState(outState);
        }
    }


    /**
     * The navigation-view callbacks below do nothing for this screen; they exist because the
     * interface requires them.
     */
    @Override
    public void onNaviSetting() {
    }

    @Override
    public void onNaviCancel() {
    }

    @Override
    public boolean onNaviBackClick() {
        return false;
    }

    @Override
    public void onNaviMapMode(int i) {
    }

    @Override
    public void onNaviTurnClick() {
    }

    @Override
    public void onNextRoadClick() {
    }

    @Override
    public void onScanViewButtonClick() {
    }

    @Override
    public void onLockMap(boolean b) {
    }

    @Override
    public void onNaviViewLoaded() {
    }

    //----------CALLBACKs------------------------------------------------------------------------------------------------------------------------------------------
    public class NaviListener implements AMapNaviListener {
        /**
         * NaviListener is registered in prepareNavi. It turns navigator events into speech through
         * TTSUtil and starts guidance after each successful route; its other callbacks are empty.
         */
        @Override
        public void onInitNaviFailure() {

        }

        @Override
        public void onInitNaviSuccess() {

        }

        @Override
        public void onStartNavi(int i) {

        }

        @Override
        public void onTrafficStatusUpdate() {

        }

        @Override
        public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

        }

        @Override
        public void onGetNavigationText(int type, String s) {
            // Every guidance text is spoken as delivered, whatever its type.
            mTTSUtil.playText(s);
        }

        @Override
        public void onEndEmulatorNavi() {
            mTTSUtil.playText("导航结束");
        }

        @Override
        public void onArriveDestination() {
            mTTSUtil.playText("到达目的地");
        }

        @Override
        public void onCalculateRouteSuccess() {
            // For example, after pick-up this speaks the navi_ready_now text followed by the
            // bound-for-target message that calculateRoute has already spoken once.
            String calculateResult = getString(R.string.navi_ready_now) + naviMessage;
            naviMessage = "";
            mTTSUtil.playText(calculateResult);
            // This runs after every successful calculation, including the one onPickedUp asks for,
            // so guidance restarts on the new route.
            mAMapNavi.startNavi(1);
        }

        @Override
        public void onCalculateRouteFailure(int i) {
            mTTSUtil.playText("路径计算失败，请检查网络或输入参数");
        }

        @Override
        public void onReCalculateRouteForYaw() {
            mTTSUtil.playText("您已偏航");
        }

        @Override
        public void onReCalculateRouteForTrafficJam() {
            mTTSUtil.playText("前方路线拥堵，路线重新规划");
        }

        @Override
        public void onArrivedWayPoint(int i) {

        }

        @Override
        public void onGpsOpenStatus(boolean b) {

        }

        @Override
        public void onNaviInfoUpdate(NaviInfo naviInfo) {

        }

        @Override
        public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {

        }

        @Override
        public void showCross(AMapNaviCross aMapNaviCross) {

        }

        @Override
        public void hideCross() {

        }

        @Override
        public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

        }

        @Override
        public void hideLaneInfo() {

        }

        @Override
        public void onCalculateMultipleRoutesSuccess(int[] ints) {

        }

        @Override
        public void notifyParallelRoad(int parallelRoadType) {

        }

        @Override
        public void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityInfo) {

        }

        @Override
        public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

        }

        @Override
        public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

        }

        @Override
        public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

        }

        @Override
        public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

        }
    }

    //----------MAPS--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A failed fix has no position, so it is not kept and plans no route.
        if (aMapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
            return;
        }
        // The latest fix is always kept, so a later calculateRoute after pick-up starts from where
        // the driver is now, not from the first fix.
        mAMapLocation = aMapLocation;
        // Only the first good fix plans a route. Without this guard, each periodic fix would
        // recalculate and announce the route again.
        if (!locInited) {
            locInited = true;
            calculateRoute();

        }
    }

    @Override
    public void onClick(View v) {
        // ib_drawer, ll_opt and v_btn_quit all flip the options panel. Ids not listed here are
        // ignored.
        switch (v.getId()) {
            case R.id.btn_cancel:
                onCancelOrder();
                break;
            case R.id.ib_drawer:
                toggleOptions();
                break;
            case R.id.ll_opt:
                toggleOptions();
                break;
            case R.id.btn_pick_up:
                onPickedUp();
                break;
            case R.id.btn_finish_order:
                onOrderFinished();
                break;
            case R.id.ib_call:
                // Dials the client number carried by the order that initData set.
                CSystem.call(this, mOrder.getClientMobile());
                break;
            case R.id.v_btn_quit:
                toggleOptions();
                break;
        }
    }

    private void startLocating() {
        // Creating the client only once keeps repeated resumes from making extra clients that
        // deliver to this listener.
        if (mLocationClient == null) {
            mLocationClient = AMapUtil.newClient(getApplicationContext(), this, 5000L);
        }
        mLocationClient.startLocation();
    }

    /**
     * Chooses the route by order state. An accepted order routes from the current fix to the
     * pick-up point; any other state routes from the fix to the target, through the pass point
     * when it is set. It needs mOrder and mAMapNavi to be set already.
     */
    private void calculateRoute() {
        if (mAMapLocation == null) {
            mTTSUtil.playText(getString(R.string.cannot_located_make_sure_device_is_available));
        } else {
            ArrayList<NaviLatLng> startPoints = new ArrayList<>();
            ArrayList<NaviLatLng> endPoints = new ArrayList<>();
            ArrayList<NaviLatLng> wayPoints = new ArrayList<>();
            // For example, with start "Main Gate", each literal "start" in the
            // pick_up_passenger_now text becomes "Main Gate".
            if (mOrder.getState() == Order.ORDER_STATE_ACCEPTED) {
                naviMessage = getString(R.string.pick_up_passenger_now);
                String start = mOrder.getStart();
                // A null start becomes "", so replace always gets a non-null replacement;
                // String.replace throws on null.
                if (start == null || start.length() < 1) {
                    start = "";
                }
                naviMessage = naviMessage.replace("start", start);
                startPoints.add(new NaviLatLng(mAMapLocation.getLatitude(), mAMapLocation.getLongitude()));
                LatLng convert = new LatLng(mOrder.getStartLat(), mOrder.getStartLng());
                endPoints.add(new NaviLatLng(convert.latitude, convert.longitude));
            } else {
                // bound for target state
                startPoints.add(new NaviLatLng(mAMapLocation.getLatitude(), mAMapLocation.getLongitude()));
                // A zero latitude or longitude means there is no pass point. Otherwise it is a way
                // point, so the route to the target goes through it.
                if (mOrder.getPassLat() != 0 && mOrder.getPassLng() != 0) {
                    // The way point depends only on the coordinates and the message only on the
                    // pass name, so one can be present without the other.
                    wayPoints.add(new NaviLatLng(mOrder.getPassLat(), mOrder.getPassLng()));
                }
                // With pass "Mall" and target "Station", the need_pass text has "pass" replaced by
                // "Mall" and then "target" replaced by "Station"; with no pass name, the plain
                // bound_for_target_now text gets only the target.
                String pass = mOrder.getPass();
                if (pass == null || pass.length() < 1) {
                    naviMessage = getString(R.string.bound_for_target_now);
                } else {
                    naviMessage = getString(R.string.bound_for_target_now_and_need_pass);
                    naviMessage = naviMessage.replace("pass", pass);
                }
                String target = mOrder.getTarget();
                if (target == null || target.length() < 1) {
                    target = "";
                }
                naviMessage = naviMessage.replace("target", target);
                LatLng convert = new LatLng(mOrder.getTargetLat(), mOrder.getTargetLng());
                endPoints.add(new NaviLatLng(convert.latitude, convert.longitude));
            }
            // The destination is announced as soon as the request is made, before its result is
            // known.
            mTTSUtil.playText(naviMessage);
            // If the route request is not accepted, the screen toasts and closes, because it
            // cannot navigate. Guidance starts in onCalculateRouteSuccess, once the route exists.
            if (!mAMapNavi.calculateDriveRoute(startPoints, endPoints, wayPoints, 0)) {
                Toast.makeText(this, R.string.locating_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }


    private void initViews() {
        llOpt = findViewById(R.id.ll_opt);
        tvRideTime = (TextView) findViewById(R.id.tv_ride_time);
        tvStart = (TextView) findViewById(R.id.tv_start);
        llPass = findViewById(R.id.ll_pass);
        tvPass = (TextView) findViewById(R.id.tv_pass);
        tvTarget = (TextView) findViewById(R.id.tv_target);
        llPrice = findViewById(R.id.ll_price);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvContact = (TextView) findViewById(R.id.tv_contact);
        btnPickUp = findViewById(R.id.btn_pick_up);
        btnFinishOrder = findViewById(R.id.btn_finish_order);
        ibCall = findViewById(R.id.ib_call);
        btnCancelOrder = findViewById(R.id.btn_cancel);
        initViewEvents();
    }

    private void initViewEvents() {
        findViewById(R.id.ib_drawer).setOnClickListener(this);
        findViewById(R.id.v_btn_quit).setOnClickListener(this);
        btnPickUp.setOnClickListener(this);
        btnFinishOrder.setOnClickListener(this);
        ibCall.setOnClickListener(this);
        btnCancelOrder.setOnClickListener(this);
        // tapping the options panel itself also toggles it
        llOpt.setOnClickListener(this);
    }

    private void initData() {
        // The order must be present in the intent; every later use of mOrder assumes it is
        // non-null.
        mOrder = (Order) getIntent().getSerializableExtra(ORDER);
        // Buttons start from the state the order had at launch, and the pick-up and finish
        // callbacks update them later.
        initButtons(mOrder.getState());
        // A ride time of -1 or less is shown as an immediate call; for example, -1 shows
        // call_cab_now, while a real time shows its date-time text.
        if (mOrder.getRideTime() <= -1) {
            tvRideTime.setText(CAppEnv.getString(R.string.call_cab_now));
        } else {
            tvRideTime.setText(mOrder.getRideTimeInDateTime().toString());
        }
        tvStart.setText(mOrder.getStart());
        tvTarget.setText(mOrder.getTarget());
        String pass = mOrder.getPass();
        if (pass == null || pass.length() < 1) {
            llPass.setVisibility(View.GONE);
        } else {
            llPass.setVisibility(View.VISIBLE);
            tvPass.setText(pass);
        }
        float price = mOrder.getPrice();
        // Price is shown only for a pedicab with a positive price; for example, 12.5 on a pedicab
        // shows "12.5", and the same price on another cab type hides the row.
        if (price <= 0 || mOrder.getCabType() != DriverAPI.CAB_TYPE_PEDICAB) {
            llPrice.setVisibility(View.GONE);
        } else {
            llPrice.setVisibility(View.VISIBLE);
            tvPrice.setText(String.valueOf(price));
        }

        // The requester profile loads asynchronously. A null result hides the whole contact row
        // rather than leaving it blank.
        UserManager.getUserManager().profile(this, mOrder.getRequesterId(), new UICallback<User>() {
            @Override
            public void onFinished(User result) {
                if (result != null) {
                    tvContact.setText(result.getNickName());
                } else {
                    findViewById(R.id.ll_contact).setVisibility(View.GONE);
                }
            }

            @Override
            public void onException(Exception e) {
                processException(e);
            }
        });
    }

    /**
     * Flips the panel between VISIBLE and GONE, so each call undoes the one before.
     */
    private void toggleOptions() {
        if (llOpt.getVisibility() == View.VISIBLE) {
            llOpt.setVisibility(View.GONE);
        } else {
            llOpt.setVisibility(View.VISIBLE);
        }
    }

    private void initButtons(int orderState) {
        // Accepted shows pick-up and cancel, picked up shows finish and cancel, and finished shows
        // neither. Any other state leaves the visibilities as they were.
        switch (orderState) {
            case Order.ORDER_STATE_ACCEPTED:
                btnFinishOrder.setVisibility(View.GONE);
                btnCancelOrder.setVisibility(View.VISIBLE);
                btnPickUp.setVisibility(View.VISIBLE);
                break;
            case Order.ORDER_STATE_PICKEDUP:
                btnFinishOrder.setVisibility(View.VISIBLE);
                btnCancelOrder.setVisibility(View.VISIBLE);
                btnPickUp.setVisibility(View.GONE);
                break;
            case Order.ORDER_STATE_FINISHED:
                btnFinishOrder.setVisibility(View.GONE);
                btnCancelOrder.setVisibility(View.GONE);
                btnPickUp.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Must run after setContentView so the map view exists. The map view's lifecycle is then
     * forwarded from this activity's onResume, onPause, onSaveInstanceState and onDestroy.
     */
    private void prepareNavi(Bundle bundle) {
        mAMapNaviView = (AMapNaviView) findViewById(R.id.map);
        mAMapNaviView.onCreate(bundle);
        mAMapNaviView.setAMapNaviViewListener(this);
        AMapNaviViewOptions options = new AMapNaviViewOptions();
        // 是否自动缩放
        options.setAutoChangeZoom(true);
        // 设置菜单按钮是否显示 true 显示 , false 不显示
        options.setSettingMenuEnabled(true);
        options.setScreenAlwaysBright(true);
        // 是否在堵车时进行重算路
        options.setReCalculateRouteForTrafficJam(true);
        // 偏航时是否重算路
        options.setReCalculateRouteForYaw(true);
        // 是否更新路况
        options.setTrafficInfoUpdateEnabled(true);
        // 是否更新镜头
        options.setCameraInfoUpdateEnabled(true);
        options.setNaviViewTopic(R.style.NaviStyle);
        mAMapNaviView.setViewOptions(options);

        mAMapNavi = AMapNavi.getInstance(getApplicationContext());
        mNaviListener = new NaviListener();
        // The listener is registered through getInstance, the same way mAMapNavi was obtained, and
        // onDestroy removes it from mAMapNavi.
        AMapNavi.getInstance(this).setAMapNaviListener(mNaviListener);
    }

    /**
     * Marks the client picked up on the server. The local state changes only on success; a failure
     * leaves the order, buttons and route as they were.
     */
    private void onPickedUp() {
        showProgressDialog();
        OrderManager.getManager().pickedup(this, mOrder.getId(), new UICallback<Void>() {
            @Override
            public void onFinished(Void result) {
                // The state is updated before calculateRoute, so the route takes the target branch
                // from the last kept fix.
                mOrder.setState(Order.ORDER_STATE_PICKEDUP);
                hideProgressDialog();
                initButtons(Order.ORDER_STATE_PICKEDUP);
                mTTSUtil.playText(getString(R.string.picked_client_up));
                calculateRoute();
                // Toggled rather than hidden, so this closes the panel only if it was open.
                toggleOptions();
            }

            @Override
            public void onException(Exception e) {
                hideProgressDialog();
                processException(e);
            }
        });
    }

    /**
     * Reports the trip finished on the server. On success, the updated order goes to
     * OrderDetailActivity and this screen closes; on failure, it stays open.
     */
    private void onOrderFinished() {
        showProgressDialog();
        OrderManager.getManager().finished(this, mOrder.getId(), new UICallback<Void>() {
            @Override
            public void onFinished(Void result) {
                mOrder.setState(Order.ORDER_STATE_FINISHED);
                hideProgressDialog();
                initButtons(Order.ORDER_STATE_FINISHED);
                Intent intent = new Intent(NavigationActivity.this, OrderDetailActivity.class);
                intent.putExtra(ORDER, mOrder);
                startActivity(intent);
                finish();
            }

            @Override
            public void onException(Exception e) {
                hideProgressDialog();
                processException(e);
            }
        });
    }

    /**
     * Listens for CHANGE_ORDER messages from the driver service through a new AppServiceAdapter,
     * and only a message about this order being canceled opens the dialog.
     */
    private void initService() {
        mServiceConnector = new AppServiceAdapter(getApplicationContext()) {
            @Override
            public void onBound(Messenger mService) {

            }

            @Override
            public void handleMessageFromService(Message msg) {
                // the client closed an order
                if (msg.what == DriverService.CHANGE_ORDER) {
                    // A missing order in the message gives null, which the check below skips.
                    Order orderRev = (Order) msg.getData().getSerializable(ORDER);
                    // Messages about other order ids or other states are ignored, so the screen
                    // stays open.
                    if (orderRev != null
                            && mOrder.getId().equals(orderRev.getId())
                            && orderRev.getState() == Order.ORDER_STATE_CANCELED) {
                        new AlertDialog.Builder(NavigationActivity.this)
                                .setMessage(R.string.client_canceled_this_order)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        NavigationActivity.this.finish();
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            }
        };
        // The matching stop is in uninitService, called from onPause.
        mServiceConnector.start();
    }

    /**
     * Asks the driver to confirm before force-canceling. The negative button has no listener and
     * only closes the dialog.
     */
    private void onCancelOrder() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.cancel_order_warning)
                .setNegativeButton(space.cymeria.longcnn.R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog();
                        OrderManager.getManager()
                                .dForceCancel(NavigationActivity.this, mOrder.getId(), new UICallback<Void>() {
                                    @Override
                                    public void onFinished(Void result) {
                                        // The screen closes only after the server accepts the
                                        // cancel; on an exception it stays open with the order
                                        // unchanged.
                                        hideProgressDialog();
                                        finish();
                                    }

                                    @Override
                                    public void onException(Exception e) {
                                        processException(e);
                                        hideProgressDialog();
                                    }
                                });
                    }
                })
                .show();
    }

    /**
     * Stops the connector made by the latest initService; the null check covers the case where
     * none was ever made.
     */
    private void uninitService() {
        if (mServiceConnector != null) {
            mServiceConnector.stop();
        }
    }
}
