package space.cymeria.cab.api;

import android.content.Context;

import java.io.IOException;

import space.cymeria.cab.api.spe.AuthAPI;
import space.cymeria.cab.exception.AuthExpiredException;
import space.cymeria.cab.exception.CodingException;

/**
 * 司机相关接口
 */
public class DriverAPI extends API {
	
	public static final int CAB_TYPE_CAB = 1;
	public static final int CAB_TYPE_PEDICAB = 2;
	
	/** 
	 * 获取附近司机的坐标
	 * 
	 * @param lat
	 * @param lng
	 * @param radius
	 * @param cabType CAB_TYPE_CAB or CAB_TYPE_PEDICAB
	 * @return
	 * @throws CodingException
	 * @throws IOException 
	 */
	public static String driverNearby(Double lat, Double lng, 
			Integer radius, Integer cabType) throws CodingException, IOException {
		return get(DRIVER_NEARBY, 
				LAT, lat, 
				LNG, lng, 
				RADIUS, radius,
				CAB_TYPE, cabType
				);
	}
	
	/** 
	 * 司机获取订单支付信息
	 * 
	 * @param context
	 * @param oid
	 * @return
	 * @throws AuthExpiredException
	 * @throws IOException 
	 */
	public static String getPay(Context context, String oid) 
			throws AuthExpiredException, IOException {
		return AuthAPI.postWithToken(context, DRIVER_GETPAY, OID, oid);
	}
	
	/** 
	 * 获取司机评分
	 * 
	 * @param uid
	 * @return
	 * @throws IOException 
	 */
	public static String getRating(long uid) throws IOException {
		return get(DRIVER_RATING, UID, uid);
	}
	
	/**
	 * 清除司机{token}绑定的位置信息
	 * 
	 * @param context
	 * @return
	 * @throws IOException
	 * @throws AuthExpiredException
	 */
	public static String clearLoc(Context context) 
			throws IOException, AuthExpiredException {
		return AuthAPI.postWithToken(context, DRIVER_CLEARLOC);
	}
	
	/** 
	 * 获取司机位置
	 * 
	 * @param uid
	 * @return
	 * @throws CodingException
	 * @throws IOException 
	 */
	public static String loc(Long uid) throws CodingException, IOException {
		return get(DRIVER_LOC,
				UID, uid
				);
	}
	
	/** 
	 * 
	 * 司机状态：出勤、上线
	 * 
	 * @param context
	 * @param isWorking
	 * @return
	 * @throws IOException 
	 * @throws AuthExpiredException 
	 */
	public static String onWorking(Context context, 
			boolean isWorking) 
					throws IOException, AuthExpiredException {
		return AuthAPI.postWithToken(context, DRIVER_ONWORKING,
				IS_WORKING, isWorking ? IS_WORKING : null
				);
	}
	
	/** 
	 * 
	 * 获取当前司机的上线（出勤）状态
	 * 
	 * @param context
	 * @return
	 * @throws IOException
	 * @throws AuthExpiredException
	 */
	public static String isWorking(Context context) 
			throws IOException, AuthExpiredException {
		return AuthAPI.getWithToken(context, DRIVER_ISWORKING);
	}
	
}
