package space.cymeria.cab.api;

import android.content.Context;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

import space.cymeria.cab.api.spe.AuthAPI;
import space.cymeria.cab.exception.AuthExpiredException;
import space.cymeria.clib.util.CStringUtil;

/**
 * 用户相关接口
 */
public class UserAPI extends API {
	
	/** 
	 * 用户登录
	 * 
	 * @param account
	 * @param password
	 * @return
	 */
	public static String login(String account, String password) 
			throws DataFormatException, URISyntaxException, ClientProtocolException, IOException {
		return post(USER_LOGIN, 
				ACCOUNT, account,
				PASSWORD, password);
	}
	
	/** 
	 * 验证码登录
	 * 
	 * @param mobile
	 * @param vcode
	 * @return
	 */
	public static String vlogin(String mobile, String vcode) 
			throws DataFormatException, URISyntaxException, ClientProtocolException, IOException {
		return post(USER_VLOGIN, 
				VCODE, vcode,
				MOBILE, mobile);
	}
	
	/** 
	 * 用户注册
	 * 
	 * @param mobile
	 * @param vcode
	 * @param password
	 * @return
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws ClientProtocolException
	 * @throws DataFormatException
	 */
	public static String register(String mobile, String vcode, String password) 
			throws DataFormatException, URISyntaxException, ClientProtocolException, IOException {
			return post(USER_REGISTER, 
					MOBILE, mobile, 
					VCODE, vcode,
					PASSWORD, password);
	}
	
	/** 
	 * 重置密码
	 * 
	 * @param mobile
	 * @param vcode
	 * @param password
	 * @return
	 * @throws DataFormatException
	 * @throws URISyntaxException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String resetPW(String mobile, String vcode, String password) 
			throws DataFormatException, URISyntaxException, ClientProtocolException, IOException {
		return post(USER_RESET_PW, 
				MOBILE, mobile,
				VCODE, vcode, 
				PASSWORD, password
			);
	}
	
	/**
	 * 登出当前token用户（使其不可用）
	 * 
	 * @param token
	 * @return
	 * @throws DataFormatException
	 * @throws URISyntaxException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String logout(String token) 
			throws DataFormatException, URISyntaxException, ClientProtocolException, IOException {
		return post(USER_LOGOUT, 
				TOKEN, token);
	}
	
	/**
	 * 获取用户信息
	 * 
	 * @param uids
	 * @return
	 * @throws DataFormatException
	 * @throws URISyntaxException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String profiles(ArrayList<Object> uids)
			throws DataFormatException, URISyntaxException, ClientProtocolException, IOException {
		return get(USER_PROFILE, UIDS, CStringUtil.join(uids, ","));
	}
	
	/**
	 * get user profile by uid
	 * 
	 * @param uid
	 * @return
	 * @throws DataFormatException
	 * @throws URISyntaxException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String profile(Long uid)
			throws DataFormatException, URISyntaxException, ClientProtocolException, IOException {
		return get(USER_PROFILE, UID, uid);
	}
	
	/**
	 * 获取用户 coin
	 * 
	 * @return
	 * @throws IOException
	 * @throws AuthExpiredException
	 */
	public static String coin(Context context) throws IOException, AuthExpiredException {
		return AuthAPI.getWithToken(context, USER_COIN);
	}
	
}
