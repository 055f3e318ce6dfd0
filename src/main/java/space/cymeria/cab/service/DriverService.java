/*
 * Keeps one long-lived socket connection for a driver app. Over it the service authenticates with
 * a stored token, streams location fixes and relays order messages to bound clients. Clients talk
 * to it through a Messenger: they register reply messengers and push a new token or cab type,
 * which are kept in shared preferences that initConnection rereads on every attempt. After
 * connecting, the service writes the token and waits for the server to echo it back; the echo
 * marks the connection registered and starts locating. Two 10000 ms countdown timers rebuild the
 * connection when that echo, or an answer to a location write, does not arrive. Read and
 * connection errors, connectivity broadcasts and write failures all lead back to initConnection,
 * which isConnecting and isAuthExpired guard against overlapping or unwanted attempts.
 */
package space.cymeria.cab.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import space.cymeria.cab.model.ExceptionManager;
import space.cymeria.cab.model.OrderManager;
import space.cymeria.cab.model.entity.Order;
import space.cymeria.cab.util.AMapUtil;
import space.cymeria.cab.util.NotificationUtil;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.UICallback;
import space.cymeria.clib.util.CAsyncRunner;
import space.cymeria.clib.util.CLogger;
import space.cymeria.longcnn.ConnConf;
import space.cymeria.longcnn.Connection;
import space.cymeria.longcnn.JSONMsg;
import space.cymeria.longcnn.LocMsg;
import space.cymeria.longcnn.MessageUnit;
import space.cymeria.longcnn.ReadingManager;
import space.cymeria.longcnn.RespMsg;
import space.cymeria.longcnn.SplConnection;
import space.cymeria.longcnn.exception.ConnectException;

/**
 * returns a mMessengerService when a client binds this service
 * @see #onBind(android.content.Intent)
 * <p>
 * service准备了一个处理 其他地址信息的 handler 即mHandlerService
 * 当有其他client给其新信息的时候，将处理这些addMessenger,Reset等信息
 * @see #mHandlerService
 * @see #initCommunication()
 */


public class DriverService extends Service implements Connection.Callback,
        ReadingManager.Callback, AMapLocationListener {
    /**
     * Private preferences file for the token and cab type; because initConnection rereads both
     * from it on every attempt, they outlast a restart of the service.
     */
    private final static String SERVICE_FILE = "token_file";
    private final static String TOKEN_NAME = "token_name";
    private final static String CABTYPE_NAME = "cabtype_name";
    private final static String OFFING = "offing";

    /**
     * Message.what codes shared with clients. The service handler acts on RESET_TOKEN,
     * RESET_CABTYPE, CLEAR_AUTH, ADD_MESSENGER and REMOVE_MESSENGER, while NEW_ORDER,
     * CHANGE_ORDER, PAYED and AUTH_EXPIRED are sent out to clients.
     */
    public final static int RESET_TOKEN = 1;
    public final static int RESET_CABTYPE = 2;
    public final static int NEW_ORDER = 3;
    public final static int CLEAR_AUTH = 3;
    public final static int ADD_MESSENGER = 4;
    public final static int REMOVE_MESSENGER = 5;
    public final static int AUTH_EXPIRED = 6;
    public final static int CHANGE_ORDER = 7;
    public static final int PAYED = 8;

    /**
     * -1 means no cab type has been loaded or set; initConnection abandons the attempt while it
     * stays -1.
     */
    private int cabType = -1;
    private String token = null;

    private SplConnection mSplConnection = null;

    /**
     * Becomes true only when the server echoes the token back; location fixes are written only
     * while it is true, and every connection attempt or reconnect clears it.
     */
    private boolean registered = false;

    /**
     * Reply messengers of bound clients. The copy-on-write list lets onOrder and onAuthExpired
     * iterate while the service handler adds or removes entries, without a concurrent modification
     * failure.
     */
    private CopyOnWriteArrayList<Messenger> mMessengers = new CopyOnWriteArrayList<>();
    private Messenger mMessengerService = null;
    private Handler mHandlerService = null;
    private AMapLocationClient mLocationClient = null;
    private CAsyncRunner mCAsyncRunner = null;
    private RegisteringTimer mRegisteringTimer = null;
    private LocatingTimer mLocatingTimer = null;
    private BroadcastReceiver mCnnChangeReceiver = null;
    /**
     * Created together with the service on the main thread, so it runs on the main looper; timers,
     * the start of locating and deferred reconnects are posted to it.
     */
    private Handler mHandler = new Handler();

    /**
     * Set by an auth-expired message or by CLEAR_AUTH. While it is true initConnection returns at
     * once, and only resetToken with a new token clears it.
     */
    private boolean isAuthExpired = false;
    /**
     * True from the start of an attempt until onConnected, onDisconnected or an exception arrives;
     * while it is set, further initConnection calls do nothing.
     */
    private boolean isConnecting = false;
    /**
     * Wall-clock time of the previous initConnectionDelay call; starts at 0, so the first call
     * always connects at once.
     */
    private long timeLast = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        ExceptionManager.getManager(this).upload();
        ExceptionManager.getManager(this).setUncaughtExceptionHandler();
        CLogger.d("log.test", "Service Creating");
        startNetStateMonitor();
        // Must run here, before any client binds, because onBind returns the binder of the
        // messenger this creates.
        initCommunication();
        CLogger.d("log.test", "Prepare Init Connection From Service Creating");
        initConnection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopNetStateMonitor();
        // Pending reconnects and timers are dropped, and the connection is closed quietly, so
        // nothing connects again once the service is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (mRegisteringTimer != null) {
            mRegisteringTimer.cancel();
        }
        if (mLocatingTimer != null) {
            mLocatingTimer.cancel();
        }
        if (mSplConnection != null) {
            mSplConnection.destroy();
        }
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients send the command codes through this binder; to receive orders they must first
        // send ADD_MESSENGER with replyTo set.
        return mMessengerService.getBinder();
    }

    /**
     * Callbacks for Connection.java {{{
     */

    @Override
    public void onConnected() {
        CLogger.d("log.test", "Connection Connected");
        CLogger.d("log.test", mSplConnection == null ? "mSplConnection is null"
                : "mSplConnection is Not null");
        CLogger.d("log.test", mSplConnection.getReadingManager() == null ?
                "mSplConnection.getReadingManager() is null"
                : "mSplConnection.getReadingManager() is Not null");
        // The service is added as reading callback and listening starts before registerConnection
        // writes the token, so the server's echo has a listener when it arrives.
        ReadingManager readingManager = mSplConnection.getReadingManager();
        if (readingManager != null) {
            readingManager.addCallback(this);
            readingManager.startListening();
        }
        isConnecting = false;
        registerConnection();
    }

    @Override
    public void onDisconnected() {
        isConnecting = false;
    }

    @Override
    public void onReconnected() {
        CLogger.d("log.test", "Connection Reconnected");
        // A reconnect keeps the connection object but needs a fresh handshake, so registered is
        // cleared and the token is written again.
        registered = false;
        registerConnection();
    }

    @Override
    public void onException(Exception e) {
        isConnecting = false;
        // Only I/O and connect failures stop locating and schedule a throttled reconnect; other
        // exceptions are just logged and change nothing but isConnecting.
        if (e instanceof IOException || e instanceof ConnectException) {
            stopLocating();
            initConnectionDelay();
            CLogger.d("log.test", "Prepare Init Connection From " +
                    "Exception Found.Got Exception :" + e.getMessage());
        }
        CLogger.d("log.test", "Got Exception On Connection:"
                + e.getMessage());
    }

    /**
     * }}}
     *
     * Callback for ReadingManager.java {{{
     */

    @Override
    public void onReceived(MessageUnit messageUnit) {
        CLogger.d("log.test", "Received Message");
        if (messageUnit != null) {
            String content = messageUnit.getContent();
            // Empty content is ignored. Content equal to the current token is the server
            // confirming registration; anything else goes to the JSON dispatcher.
            if (content != null && content.length() >= 1) {
                if (content.equals(token)) {
                    stopRegisteringTimer();
                    registered = true;
                    // startLocating is posted so the location client is created and started on the
                    // main thread, whichever thread delivered the read.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startLocating();
                        }
                    });
                } else {
                    parseNotRegisterData(content);
                }
            }
        }
    }

    @Override
    public void onReadingException(Exception e) {
        isConnecting = false;
        // Handled like onException: an I/O or connect failure stops locating and schedules a
        // throttled reconnect.
        if (e instanceof IOException || e instanceof ConnectException) {
            stopLocating();
            CLogger.d("log.test", "Prepare Init Connection From Reading" +
                    " Exception Found.Got Exception :" + e.getMessage());
            initConnectionDelay();
        }
        CLogger.d("log.test", "Got Reading Exception On Connection:"
                + e.getMessage());
    }

    /**
     * }}}
     * <p>
     * Callback for Location mLocationClient}}}
     */

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // Fixes with an error code are dropped and do not restart the locating timer.
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                sendLocation(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            }
        }
    }


    /**
     * Spaces reconnects about 3000 ms apart. Example: with the previous call at t=10000, a call at
     * t=20000 connects at once, while a call at t=21000 posts the attempt to t=24000. timeLast is
     * updated even when deferring, and the surplus posted attempts of a burst are turned away by
     * isConnecting.
     */
    private void initConnectionDelay() {
        long timeCur = System.currentTimeMillis();
        if (timeCur - timeLast > 3000) {
            initConnection();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initConnection();
                }
            }, 3000);
        }
        timeLast = timeCur;
    }

    private void initCommunication() {
        //init Handler
        mHandlerService = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case RESET_TOKEN:
                        CLogger.d("log.test", "RESET_TOKEN");
                        resetToken(msg.getData().getString("token"));
                        break;
                    case RESET_CABTYPE:
                        CLogger.d("log.test", "RESET_CABTYPE");
                        resetCabType(msg.getData().getInt("cab_type"));
                        break;
                    // Drops the token in memory only, so the preferences still hold it.
                    // isAuthExpired is set so that the disconnect does not lead to a new attempt
                    // until resetToken brings a new token.
                    case CLEAR_AUTH:
                        CLogger.d("log.test", "CLEAR_AUTH");
                        token = null;
                        isAuthExpired = true;
                        if (mSplConnection != null) {
                            mSplConnection.disconnect();
                        }
                        break;
                    case ADD_MESSENGER:
                        CLogger.d("log.test", "ADD_MESSENGER");
                        // Duplicates are not checked; a client that adds itself twice receives
                        // each order twice, and one REMOVE_MESSENGER takes away only one entry.
                        mMessengers.add(msg.replyTo);
                        break;
                    case REMOVE_MESSENGER:
                        CLogger.d("log.test", "REMOVE_MESSENGER");
                        mMessengers.remove(msg.replyTo);
                        break;
                    default:
                }
                return false;
            }
        });
        mMessengerService = new Messenger(mHandlerService);
    }

    private synchronized void initConnection() {
        // Locating stops first, so no fixes are written while the connection is rebuilt; this
        // happens even when the attempt is refused below.
        stopLocating();
        CLogger.d("log.test", "Start Init Connection");
        if (isAuthExpired) {
            CLogger.d("log.test", "Is Auth Expired");
            return;
        }
        if (isConnecting) {
            CLogger.d("log.test", "Is Connecting. Ignore...");
            return;
        } else {
            isConnecting = true;
        }
        registered = false;
        // Token and cab type are reread on each attempt, so values set through the handler apply;
        // if either is missing, isConnecting is cleared and nothing connects.
        token = getSharedPreferences(SERVICE_FILE, MODE_PRIVATE).getString(
                TOKEN_NAME, null);
        cabType = getSharedPreferences(SERVICE_FILE, MODE_PRIVATE).getInt(
                CABTYPE_NAME, -1);
        if (token == null || cabType == -1) {
            isConnecting = false;
            return;
        } else {
            if (mSplConnection == null) {
                CLogger.d("log.test", "First Init Connection");
                this.initConnection0();
            } else {
                CLogger.d("log.test", "Reconnect Connection");
                // The old connection is destroyed before a new one is requested; mSplConnection
                // still points at it until onCreated replaces the reference.
                mSplConnection.destroy();
                this.initConnection0();
            }
        }
    }

    /**
     * Creation is asynchronous: mSplConnection is assigned only in onCreated, and the connection's
     * callbacks are set before connect so that onConnected or onException is delivered here.
     */
    private void initConnection0() {
        SplConnection.forConnection(new Conf(),
                new SplConnection.ConnCallback() {
                    @Override
                    public void onCreated(SplConnection conn) {
                        mSplConnection = conn;
                        mSplConnection.setCallback(DriverService.this);
                        mSplConnection.connect();
                    }
                });
    }

    /**
     * Messages other than the token echo must be JSON with a type field; content without a type is
     * ignored, and content that cannot be parsed is only logged.
     */
    private void parseNotRegisterData(String json) {
        try {
            JSONObject jData = new JSONObject(json);
            if (jData.has("type")) {
                int type = jData.getInt("type");
                switch (type) {
                    case JSONMsg.TYPE_CLIENT_ORDER:
                        onClientOrder(jData);
                        break;
                    case JSONMsg.TYPE_CLIENT_CHANGE_ORDER:
                        onClientChangeOrder(jData);
                        break;
                    case JSONMsg.TYPE_AUTH_EXPIRED:
                        // isAuthExpired is set before the disconnect, so the disconnect does not
                        // start a reconnect; clients are told through AUTH_EXPIRED.
                        isAuthExpired = true;
                        token = null;
                        onAuthExpired();
                        if (mSplConnection != null) {
                            mSplConnection.disconnect();
                        }
                        break;
                    case JSONMsg.TYPE_RESPONSE:
                        // A response-type message cancels the locating timer; this answer to a
                        // location write keeps the connection from being rebuilt.
                        stopLocatingTimer();
                        break;
                    case JSONMsg.TYPE_CLIENT_PAYED_ORDER:
                        onOrderPayed(jData);
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            CLogger.e(e.getMessage());
        }
    }

    /**
     * The order is parsed first and then acknowledged with a RespMsg carrying the message id. A
     * parse failure or a failed acknowledgement write silently skips delivery of the order.
     */
    private void onClientChangeOrder(JSONObject jData) throws JSONException {
        if (jData.has("data") && jData.has("id")) {
            try {
                String data = jData.getJSONObject("data").toString();
                String id = jData.getString("id");
                CLogger.d("log.test", data);
                Order order = new Gson().fromJson(data, Order.class);
                if (mSplConnection != null &&
                        mSplConnection.getWritingManager() != null) {
                    mSplConnection.getWritingManager().write(new Gson().toJson(new RespMsg(id)));
                }
                onOrder(DriverService.CHANGE_ORDER, order);
            } catch (JsonSyntaxException | IOException e) {
            }
        }
    }

    /**
     * Same pattern for a new order: parse, acknowledge by id, then deliver as NEW_ORDER; a parse
     * or write error drops the order without delivery.
     */
    private void onClientOrder(JSONObject jData) throws JSONException {
        if (jData.has("data") && jData.has("id")) {
            try {
                String data = jData.getJSONObject("data").toString();
                String id = jData.getString("id");
                CLogger.d("log.test", data);
                Order order = new Gson().fromJson(data, Order.class);
                if (mSplConnection != null &&
                        mSplConnection.getWritingManager() != null) {
                    mSplConnection.getWritingManager().write(new Gson().toJson(new RespMsg(id)));
                }
                onOrder(DriverService.NEW_ORDER, order);
            } catch (JsonSyntaxException | IOException e) {
            }
        }
    }

    /**
     * Paid-order notices follow the same parse, acknowledge and deliver steps, reaching clients as
     * PAYED.
     */
    private void onOrderPayed(JSONObject jData) throws JSONException {
        if (jData.has("data") && jData.has("id")) {
            try {
                String data = jData.getJSONObject("data").toString();
                String id = jData.getString("id");
                CLogger.d("log.test", data);
                Order order = new Gson().fromJson(data, Order.class);
                if (mSplConnection != null &&
                        mSplConnection.getWritingManager() != null) {
                    mSplConnection.getWritingManager().write(new Gson().toJson(new RespMsg(id)));
                }
                onOrder(DriverService.PAYED, order);
            } catch (JsonSyntaxException | IOException e) {
            }
        }
    }

    /**
     * With no clients registered nothing happens, unlike orders, which fall back to a
     * notification. Each client gets its own copy of the message, and send failures are ignored.
     */
    private void onAuthExpired() {
        if (mMessengers.size() >= 1) {
            Message msg = Message.obtain();
            msg.what = DriverService.AUTH_EXPIRED;
            for (Messenger messenger : mMessengers) {
                try {
                    messenger.send(Message.obtain(msg));
                } catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * With no clients registered, the order is stored and a notification is raised on the main
     * thread; the order travels in the Bundle under the key "order".
     */
    private void onOrder(int what, final Order order) {
        if (mMessengers.size() < 1) {
            CLogger.d("log.test", "Received One Order. Order Id = "
                    + order.getId());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onNotification(order);
                }
            });
        } else {
            Message msg = Message.obtain();
            msg.what = what;
            Bundle data = new Bundle();
            data.putSerializable("order", order);
            msg.setData(data);
            // Each registered messenger gets its own copy of the Message, because one Message
            // cannot be queued twice. A client whose send fails gets the status bar fallback, so
            // one order can produce both delivery and a notification.
            for (Messenger messenger : mMessengers) {
                try {
                    messenger.send(Message.obtain(msg));
                    CLogger.d("log.test", "Sent Order Main Process");
                } catch (RemoteException e) {
                    CLogger.d("log.test", "Notify Order On State Bar");
                    onNotification(order);
                }
            }
        }
    }

    /**
     * The notification shows the order target once the order is saved; if saving fails, it asks
     * the user to check the SD card instead.
     */
    private void onNotification(final Order order) {
        OrderManager.getManager().saveOrder(this, order,
                new UICallback() {
                    @Override
                    public void onFinished(Object result) {
                        NotificationUtil.sendNotification(DriverService.this,
                                0, 0, R.drawable.ic_cab,
                                getString(space.cymeria.clib.R.string.app_name),
                                order.getTarget());
                    }

                    @Override
                    public void onException(Exception e) {
                        NotificationUtil.sendNotification(DriverService.this,
                                0, 0, R.drawable.ic_cab,
                                getString(space.cymeria.clib.R.string.app_name),
                                getString(R.string.make_sure_your_sdcard_is_ok));
                    }
                });
    }

    /**
     * Writes the token on the shared runner, which forPreparedRunner reuses once it is stored in
     * mCAsyncRunner. The server must echo the token back before the registering timer ends.
     */
    private void registerConnection() {
        CAsyncRunner.forPreparedRunner(mCAsyncRunner, new CAsyncRunner
                .RunnerCallback() {
            @Override
            public void onPrepared(CAsyncRunner
                                           cAsyncRunner) {
                DriverService.this.mCAsyncRunner =
                        cAsyncRunner;
                DriverService.this.mCAsyncRunner
                        .run(new CAsyncRunner
                                .ResultCallback() {
                            @Override
                            public Object getResult() {
                                CLogger.d("log.test", "Start Registering Connection");
                                // Nothing is written unless a token is held and the cab type is
                                // positive.
                                if (token != null && cabType > 0) {
                                    CLogger.d("log.test", "Token or CabType is available");
                                    try {
                                        if (mSplConnection != null &&
                                                mSplConnection.getWritingManager() != null) {
                                            mSplConnection.getWritingManager()
                                                    .write(token);
                                        }
                                        CLogger.d("log.test", "Write Registed" +
                                                " Token.");
                                    } catch (IOException e) {
                                        CLogger.d("log.test", "Write" +
                                                " Register -> Got Exception:" +
                                                e.getMessage());
                                        // A failed token write rebuilds the connection directly,
                                        // without the 3000 ms spacing of initConnectionDelay.
                                        initConnection();
                                    }
                                }
                                return null;
                            }

                            @Override
                            public void setResult(
                                    Object result) {
                                // The timer starts after the write attempt, giving the server
                                // 10000 ms to echo the token before onFinish reconnects.
                                startRegisteringTimer();
                            }
                        });
            }
        });
    }

    /**
     * The token is stored synchronously with commit. A reconnect follows only when the old token
     * was missing or empty or differs from the new one. Resending the same token keeps the
     * connection and leaves isAuthExpired as it is.
     */
    private void resetToken(String token) {
        String oldToken = this.token;
        this.token = token;
        getSharedPreferences(SERVICE_FILE, MODE_PRIVATE).edit().putString(
                TOKEN_NAME, token).commit();
        if (oldToken == null || oldToken.length() < 1 ||
                !oldToken.equals(token)) {
            CLogger.d("log.test", "Prepare Init Connection From Reseting " +
                    "Token");
            isAuthExpired = false;
            initConnection();
        }
    }

    /**
     * Only stored; there is no reconnect. The new value goes into the next LocMsg and into the
     * next initConnection reread.
     */
    private void resetCabType(int cabType) {
        getSharedPreferences(SERVICE_FILE, MODE_PRIVATE).edit().putInt(
                CABTYPE_NAME, cabType).commit();
        this.cabType = cabType;
    }

    /**
     * Runs on the shared runner so that the socket write stays off the main thread; a failed write
     * rebuilds the connection at once.
     */
    private void sendLocation(final double lat, final double lng) {
        CAsyncRunner.forPreparedRunner(mCAsyncRunner, new
                CAsyncRunner
                        .RunnerCallback() {
                    @Override
                    public void onPrepared(CAsyncRunner cAsyncRunner) {
                        DriverService.this.mCAsyncRunner =
                                cAsyncRunner;

                        DriverService.this.mCAsyncRunner.run(
                                new CAsyncRunner
                                        .ResultCallback() {

                                    @Override
                                    public Object getResult() {
                                        CLogger.d("log.test", lat + "," + lng);
                                        // Fixes arriving before registration are dropped, but the
                                        // locating timer is still restarted. It is started before
                                        // the write, so a type 2 answer that comes at once stops it.
                                        startLocatingTimer();
                                        if (registered) {
                                            LocMsg locMsg = new LocMsg(token, lat,
                                                    lng, cabType);
                                            try {
                                                if (mSplConnection != null &&
                                                        mSplConnection.getWritingManager() != null) {
                                                    mSplConnection.getWritingManager().write(new
                                                            Gson().toJson(locMsg));
                                                }
                                            } catch (IOException e) {
                                                CLogger.d("log.test", "Prepare" +
                                                        " Init Connection From " +
                                                        "Locationg Changed");
                                                initConnection();
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    public void setResult(Object result) {
                                    }
                                });
                    }
                });
    }

    /**
     * }}}
     * <p>
     * Timer{{{
     */

    private class RegisteringTimer extends CountDownTimer {
        public RegisteringTimer() {
            // 10000 ms in total with 1000 ms ticks that do nothing; one instance is reused, and
            // each start moves the deadline to 10000 ms from then.
            super(10000, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // If the echo arrived in the meantime, nothing happens.
            if (!registered) {
                CLogger.d("log.test", "No Registered Message Received, " +
                        "Reconnect...");
                initConnection();
            }
        }
    }

    private class LocatingTimer extends CountDownTimer {
        public LocatingTimer() {
            super(10000, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        /**
         * Started with each location write and cancelled by a type 2 message. If none arrives
         * within 10000 ms, the connection is rebuilt.
         */
        @Override
        public void onFinish() {
            CLogger.d("log.test", "Locating No Response");
            initConnection();
        }
    }

    /**
     * }}}
     * <p>
     * Locating and Registering Time Counter{{{
     */

    private void startLocatingTimer() {
        // CountDownTimer posts to the looper of the thread that creates it. The timers are
        // therefore created and started through mHandler, because this method is called from the
        // runner's worker thread.
        CLogger.d("log.test", "Start Locating Timer");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLocatingTimer == null) {
                    mLocatingTimer = new LocatingTimer();
                }
                // Reusing the instance means every location write moves the deadline forward, so
                // only 10000 ms without any response ends in a reconnect.
                mLocatingTimer.start();
            }
        });

        CLogger.d("log.test", "Started Locating Timer");
    }

    private void stopLocatingTimer() {
        CLogger.d("log.test", "Stop Locating Timer");
        // Cancelling is posted as well, so it runs on the main looper after any start posted
        // earlier and cannot be overtaken by it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLocatingTimer != null) {
                    mLocatingTimer.cancel();
                }
            }
        });

        CLogger.d("log.test", "Stopped Locating Timer");
    }

    private void startRegisteringTimer() {
        CLogger.d("log.test", "Start Registering Timer");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRegisteringTimer == null) {
                    mRegisteringTimer = new RegisteringTimer();
                }
                mRegisteringTimer.start();
            }
        });

        CLogger.d("log.test", "Started Registering Timer");
    }

    private void stopRegisteringTimer() {
        CLogger.d("log.test", "Stop Registering Timer");
        // Posted for the same reason as stopLocatingTimer: a start that is still queued must not
        // run after the cancel.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRegisteringTimer != null) {
                    mRegisteringTimer.cancel();
                }
            }
        });

        CLogger.d("log.test", "Stopped Registering Timer");
    }

    /**
     * }}}
     * <p>
     * Locating{{{
     */

    private void startLocating() {
        CLogger.d("log.test", "Start Locating");
        // The location client is created once, with this service as listener and 30 * 1000 as its
        // interval argument, and is then reused across restarts.
        if (mLocationClient == null) {
            mLocationClient = AMapUtil.newClient(
                    getApplicationContext(), this, 30 * 1000);
        }
        mLocationClient.startLocation();
        CLogger.d("log.test", "Started Locating");
    }

    private void stopLocating() {
        CLogger.d("log.test", "Stop Locating");
        // Stopping only a client that has started avoids a stop call on one that was never created
        // or is already stopped.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stopLocation();
        }
        CLogger.d("log.test", "Stopping Locating");
    }

    private class Conf implements ConnConf {

        /**
         * Connection settings handed to SplConnection.forConnection: a heartbeat interval of 10000
         * ms, plus the host and port that follow.
         */
        @Override
        public long getHeartbeatInterval() {
            return 10 * 1000;
        }

        @Override
        public String getIP() {
            return "driver-hub.example";
        }

        @Override
        public int getPort() {
            return 8889;
        }
    }


    /**
     * }}}
     * <p>
     * Monitor Net State{{{
     */

    private void startNetStateMonitor() {
        CLogger.d("log.test", "Start Net State Monitor");
        IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        // Every connectivity change calls initConnection. An existing connection is then destroyed
        // and rebuilt unless an attempt is in progress or auth has expired.
        mCnnChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CLogger.d("log.test", "Net State Changed");
                initConnection();
            }
        };
        registerReceiver(mCnnChangeReceiver, intentFilter);
        CLogger.d("log.test", "Started Net State Monitor");
    }

    private void stopNetStateMonitor() {
        CLogger.d("log.test", "Stop Net State Monitor");
        // Unregistered only if it was created; onDestroy calls this before tearing down the timers
        // and the connection.
        if (mCnnChangeReceiver != null) {
            unregisterReceiver(mCnnChangeReceiver);
        }
        CLogger.d("log.test", "Stopped Net State Monitor");
    }
}
