package space.cymeria.cab.api;

import android.content.Context;

import java.io.IOException;

import space.cymeria.cab.api.spe.AuthAPI;
import space.cymeria.cab.exception.AuthExpiredException;

/**
 * 订单相关
 */
public class OrderAPI extends API {

	/** 
	 * 
	 * 下单
	 * 
	 * @param context
	 * @param jsonData
	 * @return
	 * @throws IOException
	 * @throws AuthExpiredException
	 */
	public static String request(Context context, String jsonData)
			throws IOException, AuthExpiredException {
		return AuthAPI.postWithToken(context, ORDER_REQUEST, JSON_DATA, jsonData);
	}
	
	/** 
	 * 
	 * 接单
	 * 
	 * @param context
	 * @param oid order id
	 * @return
	 * @throws IOException
	 * @throws AuthExpiredException
	 */
	public static String accept(Context context, String oid) 
			throws IOException, AuthExpiredException {
		return AuthAPI.postWithToken(context, ORDER_ACCEPT, OID, oid);
	}
	
	/** 
	 * 
	 * 取消订单
	 * 
	 * @param context
	 * @param oid order id
	 * @return
	 * @throws IOException
	 * @throws AuthExpiredException
	 */
	public static String cancel(Context context, String oid)
			throws IOException, AuthExpiredException {
		return AuthAPI.postWithToken(context, ORDER_CANCEL, OID, oid);
	}
	
	/** 
	 * 
	 * 分页获取订单
	 * 
	 * @param context
	 * @param index
	 * @param count
	 * @param isDriver
	 * @return
	 * @throws IOException
	 * @throws AuthExpiredException
	 */
	public static String get(Context context, 
			Integer index, 
			Integer count,
			Boolean isDriver) 
			throws IOException, AuthExpiredException {
		return AuthAPI.getWithToken(context, ORDER_GET,
				INDEX, index,
				COUNT, count,
				IS_DRIVER, (isDriver != null && isDriver) ? "isDriver" : null
				);
	}
	
	/** 
	 * 
	 * 司机已接到乘客，行驶中
	 * 
	 * @param context
	 * @param oid
	 * @return
	 * @throws IOException
	 * @throws AuthExpiredException
	 */
	public static String pickedup(Context context, String oid) 
			throws IOException, AuthExpiredException {
		return AuthAPI.postWithToken(context, ORDER_PICKEDUP, OID, oid);
	}
	
	/** 
	 * 
	 * 结束订单
	 * 
	 * @param context
	 * @param oid
	 * @return
	 * @throws IOException
	 * @throws AuthExpiredException
	 */
	public static String finished(Context context, String oid) 
			throws IOException, AuthExpiredException {
		return AuthAPI.postWithToken(context, ORDER_FINISHED, OID, oid);
	}
	
	/** 
	 * 
	 * 获取未完成订单
	 * 
	 * @param context
	 * @param isDriver
	 * @return
	 * @throws IOException
	 * @throws AuthExpiredException
	 */
	public static String unfinished(Context context, boolean isDriver) 
			throws IOException, AuthExpiredException {
		return AuthAPI.getWithToken(context, ORDER_UNFINISHED, IS_DRIVER, isDriver ? IS_DRIVER : null);
	}
	
	/** 
	 * 获取可接订单
	 * 
	 * @param lat
	 * @param lng
	 * @param distance
	 * @return
	 * @throws IOException
	 */
	public static String acceptable(double lat, double lng, Integer distance) throws IOException {
		return get(ORDER_ACCEPTABLE,
				LAT, lat,
				LNG, lng,
				DISTANCE, distance
				);
	}
	
	/** 
	 * <code>GET /v1/order/payment</code>
	 * 
	 * 获取订单支付信息
	 * 
	 * @param context
	 * @param oid
	 * @param isDriver
	 * @return
	 * @throws IOException
	 * @throws AuthExpiredException
	 */
	public static String payment(Context context, String oid, boolean isDriver) 
			throws IOException, AuthExpiredException {
		return AuthAPI.getWithToken(context, ORDER_PAYMENT,
				OID, oid,
				IS_DRIVER, isDriver ? IS_DRIVER : null
				);
	}
	
	/**
	 * <code> POST /v1/order/d_force_cancel</code>
	 * 
	 * 司机强制取消已经接单的订单
	 *
	 * @param context
	 * @param oid
	 * @return
	 * @throws IOException 
	 * @throws AuthExpiredException 
	 */
	public static String dForceCancel(Context context, String oid) 
			throws IOException, AuthExpiredException {
		return AuthAPI.postWithToken(context, ORDER_D_FORCE_CANCEL,
				OID, oid
				);
	}
}
