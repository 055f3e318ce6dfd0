package space.cymeria.cab.api;

import java.io.IOException;

/**
 * 应用相关
 */
public class AppAPI extends API {
	
	/** 
	 * 上报异常信息
	 * 
	 * @param jsonData
	 * @return
	 * @throws IOException 
	 */
	public static String reportException(String jsonData) throws IOException {
		return post(APP_REPORTEXCEPTION, JSON, jsonData);
	}
	
}
