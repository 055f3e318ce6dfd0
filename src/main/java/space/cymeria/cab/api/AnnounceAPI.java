package space.cymeria.cab.api;

import java.io.IOException;

/**
 * 运营公告相关接口
 */
public class AnnounceAPI extends API {

	/** 
	 * 运营系统公告
	 * 
	 * @param type
	 * @return
	 * @throws IOException 
	 */
	public static String ann(int type) throws IOException {
		return get(ANNOUNCE_ANN, TYPE, type);
	}
	
	/** 
	 * 关于页面信息
	 * 
	 * @return
	 * @throws IOException 
	 */
	public static String about() throws IOException {
		return get(ANNOUNCE_ABOUT);
	}
	
	/** 
	 * 获取用户协议文本
	 * 
	 * @return
	 * @throws IOException 
	 */
	public static String userProtocol() throws IOException {
		return get(ANNOUNCE_UP);
	}
}
