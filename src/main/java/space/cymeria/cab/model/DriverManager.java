/*
 * Wraps driver-related server calls, each run as one RespCheckingTask. In every task, onResponse
 * calls a DriverAPI method and parses its JSON with Gson, onResult extracts the value the caller
 * wants, and onFinished hands that value to the UICallback. Request data either travels through
 * execute and is read back from the cookies array in the same order, or is captured straight from
 * the method parameters. Calls that only report completion, such as clearLoc and setOnWorking,
 * deliver null. The manager is a lazily created singleton with no other state.
 */
package space.cymeria.cab.model;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;

import space.cymeria.cab.api.DriverAPI;
import space.cymeria.cab.exception.EmptyResultException;
import space.cymeria.cab.model.entity.DriverLoc;
import space.cymeria.cab.model.entity.Payment;
import space.cymeria.cab.model.resp.BaseResp;
import space.cymeria.cab.model.resp.DriverLocResp;
import space.cymeria.cab.model.resp.PaymentResp;
import space.cymeria.cab.model.resp.RatingResp;
import space.cymeria.cab.model.resp.WorkingStateResp;
import space.cymeria.cab.util.RespCheckingTask;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.CAppEnv;
import space.cymeria.clib.common.UICallback;

public class DriverManager extends BaseManager {
    private static DriverManager mDriverManager = null;

    private DriverManager() {
    }

    public static DriverManager getManager() {
        if (mDriverManager == null) {
            mDriverManager = new DriverManager();
        }
        return mDriverManager;
    }

    /**
     * 附近的司机.
     *
     * @param lat
     * @param lng
     * @param radius
     * @param callback
     */
    public void getDriverNearby(Double lat, Double lng, Integer radius, Integer cabType, UICallback<ArrayList<DriverLoc>> callback) {
        // Arguments go through execute in the order lat, lng, radius, cabType, and the casts in
        // onResponse depend on that order.
        new RespCheckingTask<DriverLocResp, ArrayList<DriverLoc>>(
                callback) {
            @Override
            public DriverLocResp onResponse(Object... cookies) throws Exception {
                Double lat = (Double) cookies[0];
                Double lng = (Double) cookies[1];
                Integer radius = (Integer) cookies[2];
                Integer cabType = (Integer) cookies[3];
                DriverLocResp resp = new Gson().fromJson(DriverAPI.driverNearby(
                        lat, lng, radius, cabType),
                        DriverLocResp.class);
                ArrayList<DriverLoc> data = resp.getLocs();
                // A response with no location list is recorded as an EmptyResultException with a
                // localized no-car message. Null is returned instead of the response.
                if (data == null) {
                    setException(new EmptyResultException(CAppEnv.getString(R.string.no_car_available)));
                    resp = null;
                }
                return resp;
            }

            @Override
            public ArrayList<DriverLoc> onResult(DriverLocResp resp) throws Exception {
                // A list that is present but empty is returned as is, not treated as an error.
                return resp.getLocs();
            }

            @Override
            protected void onFinished(ArrayList<DriverLoc> driverLocs) {
                callback.onFinished(driverLocs);
            }
        }.execute(lat, lng, radius, cabType);
    }

    /**
     * 获取支付信息.
     *
     * @param context
     * @param oid
     * @param callback
     */
    public void getPay(Context context, String oid, UICallback<Payment> callback) {
        // context and oid are captured from the method parameters rather than passed through
        // execute.
        new RespCheckingTask<PaymentResp, Payment>(
                callback) {
            @Override
            public PaymentResp onResponse(Object... cookies) throws Exception {
                return new Gson().fromJson(DriverAPI.getPay(
                        context, oid),
                        PaymentResp.class);
            }

            @Override
            public Payment onResult(PaymentResp resp) throws Exception {
                return resp.getPayment();
            }

            @Override
            protected void onFinished(Payment payment) {
                callback.onFinished(payment);
            }
        }.execute();
    }

    /**
     * 获取评分.
     *
     * @param uid
     * @param callback
     */
    public void getRating(long uid, UICallback<Float> callback) {
        new RespCheckingTask<RatingResp, Float>(
                callback) {
            @Override
            public RatingResp onResponse(Object... cookies) throws Exception {
                // execute boxed the long uid into a Long, and it is unboxed here.
                long uid = (Long) cookies[0];
                return new Gson().fromJson(DriverAPI.getRating(uid), RatingResp.class);
            }

            @Override
            public Float onResult(RatingResp resp) throws Exception {
                return resp.getRating();
            }

            @Override
            protected void onFinished(Float aFloat) {
                callback.onFinished(aFloat);
            }
        }.execute(uid);
    }

    /**
     * 获取司机位置.
     */
    public void loc(Long uid, UICallback<DriverLoc> callback) {
        new RespCheckingTask<DriverLocResp, DriverLoc>(
                callback) {
            @Override
            public DriverLocResp onResponse(Object... cookies) throws Exception {
                Long uid = (Long) cookies[0];
                return new Gson().fromJson(DriverAPI.loc(uid), DriverLocResp.class);
            }

            @Override
            public DriverLoc onResult(DriverLocResp resp) throws Exception {
                // Only the first location is used. An empty or missing list gives null rather than
                // an error, unlike getDriverNearby.
                ArrayList<DriverLoc> list = resp.getLocs();
                return (list != null && list.size() > 0) ? list.get(0) : null;
            }

            @Override
            protected void onFinished(DriverLoc driverLoc) {
                callback.onFinished(driverLoc);
            }
        }.execute(uid);
    }

    /**
     * 清除位置.
     */
    public void clearLoc(Context context, UICallback<Void> callback) {
        new RespCheckingTask<BaseResp, Void>(
                callback) {
            @Override
            public BaseResp onResponse(Object... cookies) throws Exception {
                return new Gson().fromJson(DriverAPI.clearLoc(context), BaseResp.class);
            }

            @Override
            public Void onResult(BaseResp resp) throws Exception {
                // These endpoints carry no payload, so the callback receives null once the task
                // finishes.
                return null;
            }

            @Override
            protected void onFinished(Void v) {
                callback.onFinished(v);
            }
        }.execute();
    }

    /**
     * 获取供应状态.
     */
    public void isWorking(Context context, UICallback<Boolean> callback) {
        new RespCheckingTask<WorkingStateResp, Boolean>(
                callback) {
            @Override
            public WorkingStateResp onResponse(Object... cookies) throws Exception {
                return new Gson().fromJson(DriverAPI.isWorking(context), WorkingStateResp.class);
            }

            @Override
            public Boolean onResult(WorkingStateResp resp) throws Exception {
                return resp.isWorking();
            }

            @Override
            protected void onFinished(Boolean aBoolean) {
                callback.onFinished(aBoolean);
            }
        }.execute();
    }

    /**
     * 设置供应状态.
     *
     * @param context
     * @param isWorking
     * @param callback
     */
    public void setOnWorking(Context context, boolean isWorking, UICallback callback) {
        // The requested state is sent exactly as given, and the callback receives null on
        // completion.
        new RespCheckingTask<BaseResp, Void>(callback) {
            @Override
            public BaseResp onResponse(Object... cookies) throws Exception {
                return new Gson().fromJson(DriverAPI.onWorking(context, isWorking), BaseResp.class);
            }

            @Override
            public Void onResult(BaseResp resp) throws Exception {
                return null;
            }

            @Override
            protected void onFinished(Void v) {
                callback.onFinished(v);
            }
        }.execute();
    }
}
