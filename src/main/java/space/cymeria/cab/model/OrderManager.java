/*
 * Wraps the order calls to the server and keeps a list of saved orders in a file under external
 * storage. Each network method builds a RespCheckingTask with three overrides: onResponse calls
 * OrderAPI with the values passed to execute and parses the JSON with Gson, onResult turns the
 * parsed response into the callback's value, and onFinished forwards that value to the UICallback.
 * Saved orders are used up once read: acceptable, acceptableOrders and getOrderItems read the file
 * and then delete it. acceptable and acceptableOrders also put the saved orders ahead of the
 * server's orders and record the ids shown in acceptableIdSet, which acceptableShowedAlready
 * checks.
 */
package space.cymeria.cab.model;

import android.content.Context;
import android.os.AsyncTask;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;

import space.cymeria.cab.AppConf;
import space.cymeria.cab.api.OrderAPI;
import space.cymeria.cab.exception.AuthExpiredException;
import space.cymeria.cab.model.entity.GrabableOrderItem;
import space.cymeria.cab.model.entity.Order;
import space.cymeria.cab.model.entity.OrderItem;
import space.cymeria.cab.model.entity.Payment;
import space.cymeria.cab.model.resp.BaseResp;
import space.cymeria.cab.model.resp.OrderResp;
import space.cymeria.cab.model.resp.OrdersResp;
import space.cymeria.cab.model.resp.PaymentResp;
import space.cymeria.cab.util.ExStorageUtil;
import space.cymeria.cab.util.RespCheckingTask;
import space.cymeria.cab.util.TTSUtil;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.CAppEnv;
import space.cymeria.clib.common.UICallback;

public class OrderManager extends BaseManager {

    /**
     * File name of the saved order list inside the folder from ExStorageUtil.getExStorageFolder,
     * shared by saveOrders, getOrders and removeOrders.
     */
    private static final String NAME_ORDERS = "Orders";

    /**
     * Shared instance, set on the first getManager call and reused after that.
     */
    private static OrderManager mOrderManager = null;

    /**
     * Ids of the orders in the most recent acceptable or acceptableOrders result. It stays null
     * until one of their onResult steps runs, and each run replaces it with a new set.
     */
    private HashSet<String> acceptableIdSet = null;

    /**
     * Private, so instances come only through getManager.
     */
    private OrderManager() {
    }

    public static OrderManager getManager() {
        if (mOrderManager == null) {
            mOrderManager = new OrderManager();
        }

        return mOrderManager;
    }


    /**
     * Tells the server the order oid is accepted. The parsed BaseResp is not used here and the
     * callback receives null. The callback is also handed to the task's constructor.
     */
    public void accept(final Context context, String oid, final UICallback<Void> callback) {
        new RespCheckingTask<BaseResp, Void>(callback) {
            @Override
            public BaseResp onResponse(Object... params) throws Exception {
                // Taken from params[0], which is the oid passed to execute below. It shadows the
                // method parameter.
                String oid = (String) params[0];

                String resp = OrderAPI.accept(context, oid);

                return new Gson().fromJson(resp, BaseResp.class);
            }

            @Override
            public Void onResult(BaseResp resp) throws Exception {
                return null;
            }

            @Override
            protected void onFinished(Void aVoid) {
                callback.onFinished(aVoid);
            }
        }.execute(oid);
    }

    /**
     * Same pattern as accept, sent through OrderAPI.cancel; the callback receives null.
     */
    public void cancel(final Context context, String oid, final UICallback<Void> callback) {
        new RespCheckingTask<BaseResp, Void>(callback) {
            @Override
            public BaseResp onResponse(Object... params) throws Exception {
                String oid = (String) params[0];

                String resp = OrderAPI.cancel(context, oid);

                return new Gson().fromJson(resp, BaseResp.class);
            }

            @Override
            public Void onResult(BaseResp resp) throws Exception {
                return null;
            }

            @Override
            protected void onFinished(Void aVoid) {
                callback.onFinished(aVoid);
            }
        }.execute(oid);
    }

    /**
     * Sends a new order to the server and delivers the Order carried in the OrderResp reply, not
     * the one passed in.
     */
    public void request(final Context context, final Order order, final UICallback<Order> callback) {
        new RespCheckingTask<OrderResp, Order>(callback) {
            @Override
            public OrderResp onResponse(Object... params) throws Exception {
                Order order = (Order) params[0];

                // The whole Order object is serialized to JSON by Gson and sent as the request
                // body.
                String resp = OrderAPI.request(context, new Gson().toJson(order));

                return new Gson().fromJson(resp, OrderResp.class);
            }

            @Override
            public Order onResult(OrderResp resp) throws Exception {
                return resp.getOrder();
            }

            @Override
            protected void onFinished(Order order) {
                callback.onFinished(order);
            }
        }.execute(order);
    }

    /**
     * Fetches a page of orders and wraps each one as an OrderItem. index, count and isDriver go
     * through to OrderAPI.get unchanged.
     */
    public void get(final Context context, final Integer index, final Integer count,
                    final Boolean isDriver, final UICallback<ArrayList<OrderItem>> callback) {
        new RespCheckingTask<OrdersResp, ArrayList<OrderItem>>(callback) {
            @Override
            public OrdersResp onResponse(Object... params) throws Exception {
                // The casts depend on the argument order of execute(index, count, isDriver), so
                // the two must change together.
                Integer index = (Integer) params[0];
                Integer count = (Integer) params[1];
                Boolean isDriver = (Boolean) params[2];

                String resp = OrderAPI.get(context, index, count, isDriver);

                return new Gson().fromJson(resp, OrdersResp.class);
            }

            @Override
            public ArrayList<OrderItem> onResult(OrdersResp resp) throws Exception {
                ArrayList<Order> orderList = resp.getOrders();

                ArrayList<OrderItem> orderItemList = new ArrayList<>();

                // Keeps the server's order, one OrderItem per Order.
                for (Order order : orderList) {
                    orderItemList.add(OrderItem.wrap(order));
                }

                return orderItemList;
            }

            @Override
            protected void onFinished(ArrayList<OrderItem> orderItems) {
                callback.onFinished(orderItems);
            }
        }.execute(index, count, isDriver);
    }

    /**
     * Reports that the passenger of order oid was picked up; the callback receives null.
     */
    public void pickedup(final Context context, String oid, final UICallback<Void> callback) {
        new RespCheckingTask<BaseResp, Void>(callback) {
            @Override
            public BaseResp onResponse(Object... params) throws Exception {
                String oid = (String) params[0];

                String resp = OrderAPI.pickedup(context, oid);

                return new Gson().fromJson(resp, BaseResp.class);
            }

            @Override
            public Void onResult(BaseResp resp) throws Exception {
                return null;
            }

            @Override
            protected void onFinished(Void aVoid) {
                callback.onFinished(aVoid);
            }
        }.execute(oid);
    }

    /**
     * Reports that order oid is finished; the callback receives null.
     */
    public void finished(final Context context, String oid, final UICallback<Void> callback) {
        new RespCheckingTask<BaseResp, Void>(callback) {
            @Override
            public BaseResp onResponse(Object... params) throws Exception {
                String oid = (String) params[0];

                String resp = OrderAPI.finished(context, oid);

                return new Gson().fromJson(resp, BaseResp.class);
            }

            @Override
            public Void onResult(BaseResp resp) throws Exception {
                return null;
            }

            @Override
            protected void onFinished(Void aVoid) {
                callback.onFinished(aVoid);
            }
        }.execute(oid);
    }

    /**
     * Fetches the caller's unfinished orders. An expired login gives an empty list.
     */
    public void unfinished(final Context context, final UICallback<ArrayList<Order>> callback) {

        new RespCheckingTask<OrdersResp, ArrayList<Order>>(callback) {
            @Override
            public OrdersResp onResponse(Object... params) throws Exception {
                String resp;
                OrdersResp ordersResp = null;
                try {
                    // The flag passed as true is fixed here; it is not taken from AppConf.isDriver
                    // as in payment.
                    resp = OrderAPI.unfinished(context, true);
                    ordersResp = new Gson().fromJson(resp, OrdersResp.class);
                } catch (AuthExpiredException e) {
                    // an expired login yields an empty order list
                }

                // Null when AuthExpiredException was caught. Any other exception still propagates
                // out of onResponse.
                return ordersResp;
            }

            @Override
            public ArrayList<Order> onResult(OrdersResp resp) throws Exception {
                // Starts from an empty list, so onResult never returns null. It stays empty when
                // the response or its order list is null.
                ArrayList<Order> orders = new ArrayList<>();

                if (resp != null) {
                    ArrayList<Order> tOrders = resp.getOrders();
                    if (tOrders != null) {
                        orders.addAll(tOrders);
                    }
                }

                return orders;
            }

            @Override
            protected void onFinished(ArrayList<Order> orders) {
                callback.onFinished(orders);
            }
        }.execute();
    }

    /**
     * True only when order is non-null, a listing has already run, and the order's id was in that
     * listing. It is false in every other case, including before any listing.
     */
    public boolean acceptableShowedAlready(Order order) {
        return (order != null && acceptableIdSet != null) ? acceptableIdSet.contains(order.getId()) : false;
    }

    /**
     * Lists orders the caller can grab within distance of (lat, lng), as GrabableOrderItem. Saved
     * orders come first, then server orders whose ids are not already present.
     */
    public void acceptable(final Context context, double lat, double lng, Integer distance,
                           final UICallback<ArrayList<GrabableOrderItem>> callback) {

        new RespCheckingTask<OrdersResp, ArrayList<GrabableOrderItem>>(callback) {
            @Override
            public OrdersResp onResponse(Object... params) throws Exception {
                // The double and Integer passed to execute arrive boxed as Object, and these casts
                // unbox them in the same order.
                double lat = (double) params[0];
                double lng = (double) params[1];
                Integer dis = (Integer) params[2];

                String resp = OrderAPI.acceptable(lat, lng, dis);

                return new Gson().fromJson(resp, OrdersResp.class);
            }

            @Override
            public ArrayList<GrabableOrderItem> onResult(OrdersResp resp) throws Exception {

                // A new set each time, so ids from earlier listings are forgotten.
                // acceptableShowedAlready then reflects only this result.
                acceptableIdSet = new HashSet<>();

                // Saved orders keep their file order. That order is newest first, because
                // saveOrder inserts at index 0.
                ArrayList<Order> orders = getOrders(context);

                ArrayList<GrabableOrderItem> orderItems = new ArrayList<>();

                if (orders != null) {
                    for (Order order : orders) {
                        acceptableIdSet.add(order.getId());
                        orderItems.add(GrabableOrderItem.wrap(order));
                    }
                }

                // The file is deleted after reading, even when it was missing or empty. Saved
                // orders therefore appear in only one listing.
                removeOrders(context);

                ArrayList<Order> ordersNet = resp.getOrders();

                if (ordersNet != null) {
                    for (Order order : ordersNet) {
                        // Skips server orders whose id already came from the file or from an
                        // earlier server entry. For example, file [A] and server [A, B, B] give
                        // [A, B], with this A taken from the file.
                        if (!acceptableIdSet.contains(order.getId())) {
                            acceptableIdSet.add(order.getId());
                            orderItems.add(GrabableOrderItem.wrap(order));
                        }
                    }
                }

                return orderItems;
            }

            @Override
            protected void onFinished(ArrayList<GrabableOrderItem> orders) {
                callback.onFinished(orders);
            }
        }.execute(lat, lng, distance);
    }

    /**
     * Same merge as acceptable, but it returns the raw Order objects instead of wrapping them.
     */
    public void acceptableOrders(final Context context, double lat, double lng, Integer distance,
                            final UICallback<ArrayList<Order>> callback) {

        new RespCheckingTask<OrdersResp, ArrayList<Order>>(callback) {
            @Override
            public OrdersResp onResponse(Object... params) throws Exception {
                double lat = (double) params[0];
                double lng = (double) params[1];
                Integer dis = (Integer) params[2];

                String resp = OrderAPI.acceptable(lat, lng, dis);

                return new Gson().fromJson(resp, OrdersResp.class);
            }

            @Override
            public ArrayList<Order> onResult(OrdersResp resp) throws Exception {

                // Replaced on every call, the same as in acceptable.
                acceptableIdSet = new HashSet<>();

                ArrayList<Order> orderItems = new ArrayList<>();

                ArrayList<Order> orders = getOrders(context);

                if (orders != null) {
                    for (Order order : orders) {
                        acceptableIdSet.add(order.getId());
                        orderItems.add(order);
                    }
                }

                // Consumes the saved orders, so a second call sees only server orders.
                removeOrders(context);

                ArrayList<Order> ordersNet = resp.getOrders();

                if (ordersNet != null) {
                    for (Order order : ordersNet) {
                        // Drops duplicate ids, so each id appears at most once in the result.
                        if (!acceptableIdSet.contains(order.getId())) {
                            acceptableIdSet.add(order.getId());
                            orderItems.add(order);
                        }
                    }
                }

                return orderItems;
            }

            @Override
            protected void onFinished(ArrayList<Order> orders) {
                callback.onFinished(orders);
            }
        }.execute(lat, lng, distance);
    }

    /**
     * Adds one order to the front of the saved list and rewrites the file in the background. The
     * callback receives null afterwards.
     */
    public void saveOrder(final Context context, final Order order, final UICallback callback) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                Order order = (Order) params[0];
                // getOrders and saveOrders each lock separately, so this read and the later write
                // are two separate locked steps.
                ArrayList<Order> orders = getOrders(context);

                // A missing or unreadable file gives null, so the list starts with just this
                // order.
                if (orders == null) {
                    orders = new ArrayList<>();
                    orders.add(order);
                } else {
                    // Index 0 keeps the newest order first in the file and in the merged listings.
                    orders.add(0, order);
                }

                saveOrders(context, orders);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                callback.onFinished(null);
            }
        }.execute(order);
    }

    /**
     * Replaces the whole file with the list as a JSON array. It locks on the manager so getOrders
     * cannot read a file that is half written. IOException is swallowed, so a failed write is
     * silent.
     */
    public void saveOrders(Context context, ArrayList<Order> orders) {
        synchronized (this) {
            try {

                File f = new File(ExStorageUtil.getExStorageFolder(context), NAME_ORDERS);

                Writer output = new OutputStreamWriter(
                        new FileOutputStream(f), "UTF-8");

                // Gson streams straight into the UTF-8 writer; flush pushes out what is buffered
                // before close.
                new Gson().toJson(orders, output);
                output.flush();
                output.close();

            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the saved list, or returns null when the file is missing or any exception occurs while
     * reading or parsing. Callers treat null as no saved orders.
     */
    public ArrayList<Order> getOrders(Context context) {
        synchronized (this) {
            ArrayList<Order> orders = null;

            try {
                File f = new File(ExStorageUtil.getExStorageFolder(context), NAME_ORDERS);

                Reader input = new InputStreamReader(new FileInputStream(f), "UTF-8");

                // The TypeToken keeps the element type, so the items come back as Order objects
                // instead of generic maps.
                orders = new Gson().fromJson(input, new TypeToken<ArrayList<Order>>() {
                }.getType());

                input.close();
            } catch (Exception e) {
            }

            return orders;
        }
    }

    /**
     * Deletes the saved-order file if it exists; the result of delete is not checked.
     */
    public void removeOrders(Context context) {
        File f = new File(ExStorageUtil.getExStorageFolder(context), NAME_ORDERS);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Delivers the saved orders as GrabableOrderItem without calling the server, then deletes the
     * file. With nothing saved, the callback receives an empty list.
     */
    public void getOrderItems(final Context context, final UICallback<ArrayList<GrabableOrderItem>> callback) {
        new AsyncTask<Void, Void, ArrayList<GrabableOrderItem>>() {
            @Override
            protected ArrayList<GrabableOrderItem> doInBackground(Void... params) {
                ArrayList<Order> orders = getOrders(context);
                ArrayList<GrabableOrderItem> orderItems = new ArrayList<>();
                if (orders != null) {
                    for (Order order : orders) {
                        orderItems.add(GrabableOrderItem.wrap(order));
                    }
                }

                removeOrders(context);

                return orderItems;
            }

            @Override
            protected void onPostExecute(ArrayList<GrabableOrderItem> orderItems) {
                callback.onFinished(orderItems);
            }
        }.execute();
    }

    /**
     * Builds spoken text for an order and plays it through TTSUtil once the text is ready.
     */
    public void readOrder(final LatLng curLatLng, final Order order) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String text;

                // A rideTime of -1 selects the new-order phrase; any other value selects the
                // booking phrase.
                if (order.getRideTime() == -1) {
                    text = CAppEnv.getString(R.string.you_have_new_order);
                } else {
                    text = CAppEnv.getString(R.string.you_have_booking_order);
                }

                OrderItem oPre = OrderItem.wrap(order);

                // The path text comes from the OrderItem wrapper of the same order.
                text += "," + oPre.getOrderPath().toString();

                // Straight-line distance from curLatLng to the order's start point.
                float dis = AMapUtils.calculateLineDistance(
                        curLatLng,
                        new LatLng(order.getStartLat(), order.getStartLng()));

                // Each "n" in the template becomes the distance cut to an int, so 1234.7 is spoken
                // as 1234.
                text += "," + CAppEnv.getString(R.string.distance_between_you_n_start_point)
                        .replace("n", String.valueOf((int) dis));

                return text;
            }

            @Override
            protected void onPostExecute(String text) {
                TTSUtil.getUtil().playText(text);
            }
        }.execute();
    }

    /**
     * Fetches the payment for order oid and delivers the Payment from the reply. AppConf.isDriver
     * is sent along with the request.
     */
    public void payment(final Context context, String oid, final UICallback<Payment> callback) {
        new RespCheckingTask<PaymentResp, Payment>(callback) {
            @Override
            public PaymentResp onResponse(Object... params) throws Exception {
                String oid = (String) params[0];

                String resp = OrderAPI.payment(context, oid, AppConf.isDriver);

                return new Gson().fromJson(resp, PaymentResp.class);
            }

            @Override
            public Payment onResult(PaymentResp resp) throws Exception {
                return resp.getPayment();
            }

            @Override
            protected void onFinished(Payment payment) {
                callback.onFinished(payment);
            }
        }.execute(oid);
    }

    /**
     * Formats the advised price text from the order's future price and distance, then delivers the
     * string.
     */
    public void getOrderEstimate(final Order order, final UICallback<String> callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                float distance = order.getFutureDistance();
                float price = order.getFuturePrice();

                // "p" is replaced first with String.valueOf(price), so 12.5f gives "12.5". Then
                // "n" is replaced with the distance at one decimal, so 3.14 gives "3.1".
                return CAppEnv.getString(R.string.price_advised_sign)
                        .replace("p", String.valueOf(price))
                        .replace("n", String.format("%.1f", distance));
            }

            @Override
            protected void onPostExecute(String s) {
                callback.onFinished(s);
            }
        }.execute();

    }

    /**
     * Calls OrderAPI.dForceCancel for oid. It follows the cancel pattern and the callback receives
     * null.
     */
    public void dForceCancel(final Context context, String oid, final UICallback<Void> callback) {
        new RespCheckingTask<BaseResp, Void>(callback) {
            @Override
            public BaseResp onResponse(Object... params) throws Exception {
                String oid = (String) params[0];

                String resp = OrderAPI.dForceCancel(context, oid);

                return new Gson().fromJson(resp, BaseResp.class);
            }

            @Override
            public Void onResult(BaseResp resp) throws Exception {
                return null;
            }

            @Override
            protected void onFinished(Void aVoid) {
                callback.onFinished(aVoid);
            }
        }.execute(oid);
    }

}
