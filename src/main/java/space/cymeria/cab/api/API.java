/*
 * Base for the HTTP endpoint classes: it holds the server root, the request parameter keys and the
 * endpoint paths, and wraps HttpUtil calls. Subclasses call get or post with a relative path;
 * createURI prefixes the root, and each wrapper logs URI syntax and client protocol failures and
 * returns an empty string instead, while IOException reaches the caller. There are two overload
 * pairs: one takes header and parameter Bundles, the other alternating key and value arguments as
 * the subclasses pass them.
 */
package space.cymeria.cab.api;

import android.os.Bundle;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.zip.DataFormatException;

import space.cymeria.clib.net.http.HttpUtil;
import space.cymeria.clib.util.CLogger;

public class API {
	
	// 域名，对外公开
	public static final String DOMAIN = "ride-service.example";
	
	// 前缀
	public static final String HOST_PRE = "https://" + DOMAIN;
	
	// 协议+域名+端口+版本
	private static final String HOST = HOST_PRE + ":8888" + "/v1/";
	
	// key
	protected final static String JSON = "json";
	protected final static String JSON_DATA = "json_data";
	protected final static String UIDS = "uids";
	protected final static String UID = "uid";
	protected final static String TYPE = "type";
	protected final static String ACCOUNT = "account";
	protected final static String PASSWORD = "password";
	protected final static String TOKEN = "token";
	protected final static String VERSION = "version";
	protected final static String LAT = "lat";
	protected final static String LNG = "lng";
	protected final static String OID = "oid";
	
	// paging
	protected final static String OFFSET_ID = "offset_id";
	protected final static String COUNT = "count";
	protected final static String INDEX = "index";

	// vcode
	protected final static String MOBILE = "mobile";
	protected final static String VCODE = "vcode";
	
	// coin
	protected final static String COIN = "coin";
	
	// post
	protected final static String POST_ID = "post_id";
	
	// content
	protected final static String CONTENT = "content";
	protected final static String AT_UID = "at_uid";
	protected final static String REASON_ID = "reason_id";
	
	// boolean
	protected final static String IS_WORKING = "is_working";
	/**
	 * Besides serving as keys, IS_WORKING and IS_DRIVER are also sent as their own values by some
	 * subclass calls to mean true, with null passed for false.
	 */
	protected final static String IS_DRIVER = "is_driver";
	protected final static String DESCRIPTION = "description";
	
	protected final static String RADIUS = "radius";
	protected final static String DISTANCE = "distance";
	protected final static String CAB_TYPE = "cab_type";
	protected final static String BID_PRICE = "bid_price";
	protected final static String POSITION = "position";
	
	/**
	 * Endpoint paths are relative to HOST; createURI joins them directly, so they carry no leading
	 * slash.
	 */
	protected final static String USER_REGISTER = "user/register";
	protected final static String USER_LOGIN = "user/login";
	protected final static String USER_VLOGIN = "user/vlogin";
	protected final static String USER_RESET_PW = "user/reset_pw";
	protected final static String USER_PROFILE = "user/profile";
	protected final static String USER_LOGOUT = "user/logout";
	protected final static String USER_COIN = "user/coin";

	protected final static String ANNOUNCE_ANN = "announce/ann";
	protected final static String ANNOUNCE_ABOUT = "announce/about";
	protected final static String ANNOUNCE_UP = "announce/up";
	
	protected final static String APP_REPORTEXCEPTION = "app/report_exception";
	
	protected final static String DRIVER_NEARBY = "driver/nearby";
	protected final static String DRIVER_GETPAY = "driver/get_pay";
	protected final static String DRIVER_RATING = "driver/rating";
	protected final static String DRIVER_CLEARLOC = "driver/clear_loc";
	protected final static String DRIVER_LOC = "driver/loc";
	protected final static String DRIVER_ONWORKING = "driver/on_working";
	protected final static String DRIVER_ISWORKING = "driver/is_working";
	
	protected final static String ORDER_REQUEST = "order/request";
	protected final static String ORDER_ACCEPT = "order/accept";
	protected final static String ORDER_CANCEL = "order/cancel";
	protected final static String ORDER_GET = "order/get";
	protected final static String ORDER_PICKEDUP = "order/picked_up";
	protected final static String ORDER_FINISHED = "order/finished";
	protected final static String ORDER_UNFINISHED = "order/unfinished";
	protected final static String ORDER_ACCEPTABLE = "order/acceptable";
	protected final static String ORDER_PAYMENT = "order/payment";
	protected final static String ORDER_D_FORCE_CANCEL = "order/d_force_cancel";
	
	
	/**
	 * Plain concatenation: USER_LOGIN becomes HOST followed by user/login, landing under the v1
	 * version segment.
	 */
	private static String createURI(String uri) {
		return HOST + uri;
	}

	/**
	 * Sends the headers and params Bundles; on URISyntaxException or ClientProtocolException the
	 * message is logged and an empty string returned, while IOException is declared and
	 * propagates.
	 */
	protected static String get(String uri, Bundle headers, Bundle params) throws IOException {
		try {
			return HttpUtil.getString(createURI(uri), headers, params);
		} catch (URISyntaxException e) {
			CLogger.e(e.getMessage());
		} catch (ClientProtocolException e) {
			CLogger.e(e.getMessage());
		}
		return "";
	}
	
	/**
	 * Same handling as the Bundle get, but sent through HttpUtil.postForString.
	 */
	protected static String post(String uri, Bundle headers, Bundle params) throws IOException {
		try {
			return HttpUtil.postForString(createURI(uri), headers, params);
		} catch (URISyntaxException e) {
			CLogger.e(e.getMessage());
		} catch (ClientProtocolException e) {
			CLogger.e(e.getMessage());
		}
		return "";
	}
	
	/**
	 * keyValues alternate key and value, as in get(DRIVER_LOC, UID, uid); DataFormatException from
	 * HttpUtil is also caught here, logged and turned into an empty string.
	 */
	protected static String get(String uri, Object... keyValues) throws IOException {
		try {
			return HttpUtil.getStringWithParams(createURI(uri), keyValues);
		} catch (URISyntaxException e) {
			CLogger.e(e.getMessage());
		} catch (ClientProtocolException e) {
			CLogger.e(e.getMessage());
		} catch (DataFormatException e) {
			CLogger.e(e.getMessage());
		}
		return "";
	}
	
	/**
	 * POST counterpart taking the same alternating arguments and catching the same three
	 * exceptions.
	 */
	protected static String post(String uri, Object... keyValues) throws IOException {
		try {
			return HttpUtil.postForStringWithParams(createURI(uri), keyValues);
		} catch (URISyntaxException e) {
			CLogger.e(e.getMessage());
		} catch (ClientProtocolException e) {
			CLogger.e(e.getMessage());
		} catch (DataFormatException e) {
			CLogger.e(e.getMessage());
		}
		return "";
	}

}
